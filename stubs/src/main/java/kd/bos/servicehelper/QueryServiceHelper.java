// Stand-in for the host platform: queries over the rows held in MemoryDb.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.MemoryDb;

public class QueryServiceHelper {

    /**
     * selectFields is comma-separated "property", "property alias" or "property as alias";
     * orderBy is "field asc|desc" or null.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        // The algoKey is ignored here, while the platform hands it to the data set engine as the
        // query's key.
        List<String[]> fields = parseFields(selectFields);
        List<String> aliases = new ArrayList<>();
        for (String[] field : fields) {
            aliases.add(field[1]);
        }
        List<Row> rows = new ArrayList<>();
        for (DynamicObject values : select(entityName, fields, filters, orderBy)) {
            rows.add(new Row(values));
        }
        return new DataSet(new RowMeta(aliases), rows);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        result.addAll(select(entityName, parseFields(selectFields), filters, null));
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = query(entityName, selectFields, filters);
        return result.isEmpty() ? null : result.get(0);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<DynamicObject> select(String entityName, List<String[]> fields, QFilter[] filters,
            String orderBy) {
        List<DynamicObject> rows = MemoryDb.find(entityName, filters);
        if (orderBy != null) {
            // Only the first field is sorted on here, while the platform takes a comma-separated
            // list such as "number asc, name desc".
            String[] order = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> comparator = Comparator.comparing(row -> (Comparable) row.get(order[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            rows.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
        }
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : rows) {
            DynamicObject values = new DynamicObject(entityName);
            for (String[] field : fields) {
                values.set(field[1], row.get(field[0]));
            }
            result.add(values);
        }
        return result;
    }

    /** Each field as {property, alias}. */
    private static List<String[]> parseFields(String selectFields) {
        List<String[]> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("\\s+");
            fields.add(new String[]{parts[0], parts[parts.length - 1]});
        }
        return fields;
    }
}
