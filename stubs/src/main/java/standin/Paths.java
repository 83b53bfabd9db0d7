/*
 * Stand-in for the host platform: resolves dotted property paths ("org.number",
 * "entryentity.skill.id") on dynamic objects, through base-data references and entry rows.
 */
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public final class Paths {

    private Paths() {
    }

    /**
     * Every value at the path; an entry on the way gives the values of all its rows, unless the
     * context fixes one row of that entry (entry name to row).
     */
    public static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> context) {
        List<Object> current = new ArrayList<>(Collections.singletonList(obj));
        for (String segment : path.trim().split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                if (!(o instanceof DynamicObject)) {
                    continue;
                }
                DynamicObject d = (DynamicObject) o;
                if (context != null && context.containsKey(segment) && d.getDataEntityType().getProperty(segment) != null) {
                    next.add(context.get(segment));
                    continue;
                }
                Object v = d.get(segment);
                if (v instanceof Collection) {
                    next.addAll((Collection<?>) v);
                } else {
                    next.add(v);
                }
            }
            current = next;
        }
        return current;
    }

    /** The single value at the path (the first one), a base-data value as its id. */
    public static Object value(DynamicObject obj, String path, Map<String, DynamicObject> context) {
        List<Object> values = values(obj, path, context);
        Object v = values.isEmpty() ? null : values.get(0);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /** The first segment of the path when it names an entry of the object's type. */
    public static String entryOf(DynamicObject obj, String path) {
        String first = path.trim().split("\\.")[0];
        return obj.getDataEntityType().getProperty(first) instanceof kd.bos.entity.property.EntryProp ? first : null;
    }
}
