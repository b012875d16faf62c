// Stand-in for the host platform: numbers from a per-entity sequence, unique within the entity.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.MemoryDb;

public class CodeRuleServiceHelper {

    private static final Map<String, Integer> SEQUENCES = new HashMap<>();

    /**
     * Ignores dataEntity and orgId, while the platform builds the number from the entity's code
     * rule.
     */
    public static synchronized String getNumber(String entityName, DynamicObject dataEntity, String orgId) {
        String number;
        do {
            number = String.format("%s-%06d", entityName, SEQUENCES.merge(entityName, 1, Integer::sum));
        } while (!MemoryDb.find(entityName, new QFilter[]{new QFilter("number", "=", number)}).isEmpty());
        return number;
    }
}
