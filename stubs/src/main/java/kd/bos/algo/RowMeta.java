// Stand-in for the host platform: the selected fields of a data set.
package kd.bos.algo;

import java.util.List;

public class RowMeta {

    private final List<String> fieldNames;

    public RowMeta(List<String> fieldNames) {
        this.fieldNames = fieldNames;
    }

    /** The field, or null where it was not selected. */
    public Field getField(String name) {
        return fieldNames.contains(name) ? new Field(name) : null;
    }

    public Field getField(String name, boolean throwOnMissing) {
        Field field = getField(name);
        if (field == null && throwOnMissing) {
            throw new IllegalArgumentException("field not selected: " + name);
        }
        return field;
    }
}
