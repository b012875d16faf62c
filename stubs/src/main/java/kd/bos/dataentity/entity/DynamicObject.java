// Stand-in for the host platform: a data row, a map of property -> value.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DynamicObject {

    private final String entityName;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    /** A reference's id: "createorg_id", "createorg.id" and "createorg" name one value. */
    private static String key(String name) {
        // A reference and its id share one stored value here, while on the platform a loaded
        // reference property holds a DynamicObject rather than its id.
        return name.endsWith(".id") || name.endsWith("_id") ? name.substring(0, name.length() - 3) : name;
    }

    public static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(String.valueOf(value));
    }

    public String getEntityName() {
        return entityName;
    }

    public Object get(String name) {
        return values.get(key(name));
    }

    public void set(String name, Object value) {
        values.put(key(name), value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        Long value = toLong(get(name));
        return value == null ? 0L : value;
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(entityName);
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
