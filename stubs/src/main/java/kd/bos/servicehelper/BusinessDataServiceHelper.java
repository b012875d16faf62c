// Stand-in for the host platform: loads copies of the rows held in MemoryDb.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.MemoryDb;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return MemoryDb.find(entityName, filters).stream().map(DynamicObject::copy).toArray(DynamicObject[]::new);
    }

    /** A new row, not yet saved. */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }
}
