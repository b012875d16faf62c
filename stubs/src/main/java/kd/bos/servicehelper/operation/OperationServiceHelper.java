// Stand-in for the host platform: the save operation, checking the fields that MemoryDb declares
// required and storing each valid row under a new id.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.MemoryDb;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] dataEntities,
            OperateOption option) {
        // Only save is handled here, and option is ignored, while the platform runs any operation
        // the entity defines, with its validations.
        if (!"save".equals(operationKey)) {
            throw new UnsupportedOperationException("operation " + operationKey);
        }
        OperationResult result = new OperationResult();
        for (DynamicObject dataEntity : dataEntities) {
            String missing = MemoryDb.required(entityName).stream().filter(f -> dataEntity.get(f) == null)
                    .sorted().findFirst().orElse(null);
            if (missing != null) {
                result.getAllErrorOrValidateInfo().add(() -> missing + " is required. ");
                continue;
            }
            dataEntity.set("id", MemoryDb.newId());
            MemoryDb.rows(entityName).add(dataEntity);
            result.getSuccessPkIds().add(dataEntity.get("id"));
        }
        return result;
    }
}
