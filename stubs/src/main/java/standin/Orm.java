/*
 * Stand-in for the host platform: the ORM queries behind the service helpers. Rows are loaded
 * from the store, filtered with their QFilters and, for a query, flattened to the selected fields.
 */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.query.QFilter;

public final class Orm {

    private Orm() {
    }

    /** Whole objects of the entity that meet every filter. */
    public static List<DynamicObject> select(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        // Every stored row of the entity is loaded and each filter is tested in memory by the
        // filter's own test. The platform turns filters into SQL run by the database.
        for (DynamicObject obj : Store.get().loadAll(entity)) {
            if (matches(obj, filters, null)) {
                result.add(obj);
            }
        }
        return result;
    }

    public static boolean matches(DynamicObject obj, QFilter[] filters, Map<String, DynamicObject> context) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj, context)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The selected fields ("a, b.c, entry.d as e") of the matching rows, one row per entry row where an entry is named. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String[]> selects = selects(selectFields);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String[] select : selects) {
            DynamicSimpleProperty prop = new DynamicSimpleProperty(select[1]);
            prop.setKind("raw");
            rowType.addProperty(prop);
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject obj : Store.get().loadAll(entity)) {
            String entry = entryOf(obj, selects, filters);
            List<Map<String, DynamicObject>> contexts = new ArrayList<>();
            if (entry == null) {
                contexts.add(null);
            } else {
                for (DynamicObject row : obj.getDynamicObjectCollection(entry)) {
                    contexts.add(Collections.singletonMap(entry, row));
                }
                if (contexts.isEmpty()) {
                    contexts.add(Collections.singletonMap(entry, null));
                }
            }
            for (Map<String, DynamicObject> context : contexts) {
                if (!matches(obj, filters, context)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (String[] select : selects) {
                    row.set(select[1], Paths.value(obj, select[0], context));
                }
                rows.add(row);
            }
        }
        sort(rows, aliased(orderBy, selects));
        if (top > 0 && rows.size() > top) {
            rows = rows.subList(0, top);
        }
        return new DynamicObjectCollection(rowType, null, rows);
    }

    private static String entryOf(DynamicObject obj, List<String[]> selects, QFilter[] filters) {
        for (String[] select : selects) {
            String entry = Paths.entryOf(obj, select[0]);
            if (entry != null) {
                return entry;
            }
        }
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            for (String property : f == null ? Collections.<String>emptyList() : f.properties()) {
                String entry = Paths.entryOf(obj, property);
                if (entry != null) {
                    return entry;
                }
            }
        }
        return null;
    }

    /** The order by the aliases of the selected paths that it names. */
    private static String aliased(String orderBy, List<String[]> selects) {
        if (orderBy == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+", 2);
            for (String[] select : selects) {
                if (select[0].equals(words[0])) {
                    words[0] = select[1];
                    break;
                }
            }
            parts.add(String.join(" ", words));
        }
        return String.join(",", parts);
    }

    /** Pairs of path and alias. */
    private static List<String[]> selects(String selectFields) {
        List<String[]> result = new ArrayList<>();
        for (String part : selectFields.split(",")) {
            String s = part.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] words = s.split("\\s+");
            if (words.length == 3 && "as".equalsIgnoreCase(words[1])) {
                result.add(new String[] {words[0], words[2]});
            } else if (words.length == 2) {
                result.add(new String[] {words[0], words[1]});
            } else {
                result.add(new String[] {s, s});
            }
        }
        return result;
    }

    /** Sorts rows by "field [asc|desc], ..." where the fields are paths on the rows. */
    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> comparator = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> c = (a, b) -> compare(Paths.value(a, words[0], null), Paths.value(b, words[0], null));
            if (desc) {
                c = c.reversed();
            }
            comparator = comparator == null ? c : comparator.thenComparing(c);
        }
        rows.sort(comparator);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        // Here a null sorts before every value when ascending and after when descending. In SQL
        // the place of nulls in a sort depends on the database.
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString()));
        }
        return ((Comparable) a).compareTo(b);
    }

    /** Whole objects keyed by id, in id order. */
    public static Map<Object, DynamicObject> byId(List<DynamicObject> objects) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : objects) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }

}
