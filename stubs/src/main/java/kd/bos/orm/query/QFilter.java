// Stand-in for the host platform: a query condition, tested against held rows.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One comparison, then the filters joined to it by and/or, read left to right: a.and(b).or(c) is
 * (a and b) or c. "=" and "in" compare String.valueOf of both sides; "&gt;=" and "&lt;=" compare values.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> joined = new ArrayList<>();
    private final List<Boolean> joinedByAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        return join(true, filter);
    }

    public QFilter and(String property, String cp, Object value) {
        return join(true, new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        return join(false, filter);
    }

    private QFilter join(boolean and, QFilter filter) {
        joinedByAnd.add(and);
        joined.add(filter);
        return this;
    }

    public boolean test(DynamicObject row) {
        boolean result = compare(row.get(property));
        for (int i = 0; i < joined.size(); i++) {
            result = joinedByAnd.get(i) ? result && joined.get(i).test(row) : result || joined.get(i).test(row);
        }
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private boolean compare(Object actual) {
        if (actual == null) {
            return false;
        }
        switch (cp) {
            case "=":
                return String.valueOf(value).equals(String.valueOf(actual));
            case "in":
                Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
                return values.stream().anyMatch(v -> String.valueOf(v).equals(String.valueOf(actual)));
            case ">=":
                return ((Comparable) actual).compareTo(value) >= 0;
            case "<=":
                return ((Comparable) actual).compareTo(value) <= 0;
            default:
                throw new UnsupportedOperationException("QFilter operator " + cp);
        }
    }
}
