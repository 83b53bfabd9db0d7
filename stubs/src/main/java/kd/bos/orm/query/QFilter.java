/* Stand-in for the host platform: a query condition, evaluated on the loaded rows. */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Paths;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /** Stand-in: every property path the filter reads. */
    public List<String> properties() {
        List<String> result = new ArrayList<>(Collections.singletonList(property));
        for (Object[] nest : nests) {
            result.addAll(((QFilter) nest[1]).properties());
        }
        return result;
    }

    /** Stand-in: true when the row meets the filter (and/or applied left to right). */
    public boolean test(DynamicObject row, Map<String, DynamicObject> context) {
        boolean result = testOwn(row, context);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(row, context);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testOwn(DynamicObject row, Map<String, DynamicObject> context) {
        if ("1".equals(property) && ("=".equals(cp) || "!=".equals(cp))) {
            return "=".equals(cp) == (value != null && "1".equals(value.toString()));
        }
        List<Object> values = Paths.values(row, property, context);
        if (values.isEmpty()) {
            values = Collections.singletonList(null);
        }
        switch (cp) {
            case "=":
                return values.stream().anyMatch(v -> same(v, value));
            case "!=":
            case "<>":
                return values.stream().noneMatch(v -> same(v, value));
            case "in":
                return values.stream().anyMatch(v -> items(value).stream().anyMatch(i -> same(v, i)));
            case "not in":
                return values.stream().noneMatch(v -> items(value).stream().anyMatch(i -> same(v, i)));
            case "like":
                // Other regex characters in the pattern act as regex in this stub, unlike SQL
                // LIKE, where only % and _ are wildcards.
                return values.stream().anyMatch(v -> v != null && v.toString().matches(
                        value.toString().replace("%", ".*").replace("_", ".")));
            case "is null":
                return values.stream().anyMatch(v -> v == null || "".equals(v) || same(v, 0));
            case "is not null":
                return values.stream().anyMatch(v -> v != null && !"".equals(v));
            case ">":
                return values.stream().anyMatch(v -> compare(v, value) > 0);
            case ">=":
                return values.stream().anyMatch(v -> compare(v, value) >= 0);
            case "<":
                return values.stream().anyMatch(v -> compare(v, value) < 0);
            case "<=":
                return values.stream().anyMatch(v -> compare(v, value) <= 0);
            default:
                throw new UnsupportedOperationException("compare " + cp);
        }
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long l : (long[]) value) {
                list.add(l);
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    private static Object plain(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /** Stand-in: equality across number types, booleans written as 1/0 and base data as ids. */
    public static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b || "".equals(a) || "".equals(b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return truth(a) == truth(b);
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        if (a instanceof java.util.Date && b instanceof java.util.Date) {
            return ((java.util.Date) a).getTime() == ((java.util.Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    private static boolean truth(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number || b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return ((Comparable) a).compareTo(b);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
