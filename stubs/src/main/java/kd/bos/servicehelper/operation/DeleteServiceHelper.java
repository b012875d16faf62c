// Stand-in for the host platform: removes matching rows from MemoryDb.
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.MemoryDb;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        List<DynamicObject> found = MemoryDb.find(entityName, filters);
        MemoryDb.rows(entityName).removeAll(found);
        return found.size();
    }
}
