// Stand-in for the host platform: writes rows back into MemoryDb by id.
package kd.bos.servicehelper.operation;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.MemoryDb;

public class SaveServiceHelper {

    public static void update(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            List<DynamicObject> rows = MemoryDb.rows(dataEntity.getEntityName());
            rows.replaceAll(row -> Objects.equals(row.get("id"), dataEntity.get("id")) ? dataEntity.copy() : row);
        }
    }
}
