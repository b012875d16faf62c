// Stand-in for the host platform: the in-memory data behind every stand-in service.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Rows by entity name, plus the settings that the host platform keeps: which entities are in the
 * base-data new model, which rows are assigned to which orgs, and which fields a save requires.
 */
public final class MemoryDb {

    private static final Map<String, List<DynamicObject>> TABLES = new HashMap<>();
    private static final Set<String> NEW_MODEL = new HashSet<>();
    private static final Map<String, Map<Long, Set<Long>>> ASSIGNED = new HashMap<>();
    private static final Map<String, Set<String>> REQUIRED = new HashMap<>();
    private static long lastId = 900000L;

    private MemoryDb() {
    }

    public static synchronized void clear() {
        TABLES.clear();
        NEW_MODEL.clear();
        ASSIGNED.clear();
        REQUIRED.clear();
    }

    /** Stores a row given as property, value, property, value... */
    public static synchronized DynamicObject insert(String entity, Object... propertyValues) {
        DynamicObject row = new DynamicObject(entity);
        for (int i = 0; i < propertyValues.length; i += 2) {
            row.set((String) propertyValues[i], propertyValues[i + 1]);
        }
        rows(entity).add(row);
        return row;
    }

    /** The stored rows of an entity, live. */
    public static synchronized List<DynamicObject> rows(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    /** The stored rows that every filter holds for. */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : rows(entity)) {
            if (filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(row))) {
                found.add(row);
            }
        }
        return found;
    }

    public static synchronized long newId() {
        return ++lastId;
    }

    public static synchronized void markNewModel(String entity) {
        NEW_MODEL.add(entity);
    }

    public static synchronized boolean isNewModel(String entity) {
        return NEW_MODEL.contains(entity);
    }

    /** Assigns rows, by id, to an org for its use. */
    public static synchronized void assign(String entity, long orgId, Long... rowIds) {
        ASSIGNED.computeIfAbsent(entity, k -> new HashMap<>()).computeIfAbsent(orgId, k -> new HashSet<>())
                .addAll(Arrays.asList(rowIds));
    }

    public static synchronized Set<Long> assignedRows(String entity, Long orgId) {
        return ASSIGNED.getOrDefault(entity, Collections.emptyMap()).getOrDefault(orgId, Collections.emptySet());
    }

    /** Declares fields that a save of the entity requires. */
    public static synchronized void require(String entity, String... fields) {
        REQUIRED.computeIfAbsent(entity, k -> new HashSet<>()).addAll(Arrays.asList(fields));
    }

    public static synchronized Set<String> required(String entity) {
        return REQUIRED.getOrDefault(entity, Collections.emptySet());
    }
}
