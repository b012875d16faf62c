// Stand-in for the host platform: the base-data visibility filter, from the rows' create org,
// control strategy and the assignments held in MemoryDb.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.MemoryDb;

public class BaseDataServiceHelper {

    /** Rows the org may use: created by it, public (control strategy "5"), or assigned to it. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("createorg", "=", orgId).or(new QFilter("ctrlstrategy", "=", "5"))
                .or(new QFilter("id", "in", MemoryDb.assignedRows(entityName, orgId)));
    }
}
