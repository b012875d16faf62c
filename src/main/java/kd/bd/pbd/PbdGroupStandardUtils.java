/*
 * Looks up the material group standard id for a business entity. A standard whose entry lists the
 * entity key comes first, then the standard flagged isdefault, and 0L when neither exists.
 */
package kd.bd.pbd;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料分类标准
 */
public class PbdGroupStandardUtils {

    private static final String STANDARD_ENTITY = "bd_materialgroupstandard";

    private PbdGroupStandardUtils() {
    }

    /**
     * 业务实体使用的物料分类标准；该实体未设置时取默认标准，都没有时为 0。
     */
    public static Long getMaterialGroupType(String entityKey) {
        DynamicObject standard = QueryServiceHelper.queryOne(STANDARD_ENTITY, "id",
                new QFilter[]{new QFilter("entryentity.entitykey", "=", entityKey)});
        if (standard == null) {
            standard = QueryServiceHelper.queryOne(STANDARD_ENTITY, "id",
                    new QFilter[]{new QFilter("isdefault", "=", Boolean.TRUE)});
        }
        return standard == null ? 0L : standard.getLong("id");
    }
}
