// Stand-in for the host platform: use-relation bitmaps from the assignments held in MemoryDb.
package kd.bos.bd.engine;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.MemoryDb;
import org.roaringbitmap.RoaringBitmap;

public class BaseDataUseRelQueryEngine {

    /** For each org with assigned rows, the bitmap of those rows' bitindex. */
    public static Map<Long, BaseDataUseRelBit> getRelBitMapByOrgIds(Collection<Long> orgIds, String entityName) {
        Map<Long, BaseDataUseRelBit> result = new HashMap<>();
        for (Long orgId : orgIds) {
            Set<Long> rowIds = MemoryDb.assignedRows(entityName, orgId);
            if (rowIds.isEmpty()) {
                continue;
            }
            RoaringBitmap bit = new RoaringBitmap();
            for (DynamicObject row : MemoryDb.find(entityName, new QFilter[]{new QFilter("id", "in", rowIds)})) {
                Long bitIndex = DynamicObject.toLong(row.get("bitindex"));
                if (bitIndex != null) {
                    bit.add(bitIndex.intValue());
                }
            }
            result.put(orgId, new BaseDataUseRelBit(bit));
        }
        return result;
    }
}
