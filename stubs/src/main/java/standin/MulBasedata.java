/*
 * Stand-in for the host platform: the value of a multi-select base-data field (kind mulbasedata),
 * a collection of rows whose fbasedataid is the referenced object. Its column holds the ids as a
 * comma list.
 */
package standin;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;

public final class MulBasedata {

    private static final Map<DynamicProperty, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    private MulBasedata() {
    }

    private static DynamicObjectType itemType(DynamicProperty prop) {
        return TYPES.computeIfAbsent(prop, p -> {
            DynamicObjectType type = new DynamicObjectType(p.getName());
            DynamicSimpleProperty pk = new DynamicSimpleProperty("id");
            pk.setKind("long");
            type.addProperty(pk);
            BasedataProp id = new BasedataProp();
            id.setName("fbasedataid");
            id.setKind("basedata");
            id.setRefEntity(p.getRefEntity());
            id.setColumn("fbasedataid");
            type.addProperty(id);
            return type;
        });
    }

    /** The rows of the value: a collection of rows, of ids or objects, a comma list or one id. */
    public static DynamicObjectCollection of(DynamicProperty prop, Object parent, Object value) {
        if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).getDynamicObjectType() == itemType(prop)) {
            return (DynamicObjectCollection) value;
        }
        Collection<?> items = value == null ? Collections.emptyList()
                : value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value)
                : value instanceof String ? Arrays.asList(((String) value).isEmpty() ? new String[0] : ((String) value).split(","))
                : Collections.singletonList(value);
        DynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(itemType(prop), parent);
        for (Object item : items) {
            Object id = item instanceof DynamicObject && ((DynamicObject) item).getDataEntityType().getProperty("fbasedataid") != null
                    ? ((DynamicObject) item).get("fbasedataid") : item;
            rows.addNew().set("fbasedataid", id);
        }
        return rows;
    }

    /** The ids of the rows as a comma list. */
    public static String ids(DynamicObjectCollection rows) {
        StringJoiner ids = new StringJoiner(",");
        for (DynamicObject row : rows) {
            Object id = row.get("fbasedataid_id");
            if (id != null && !Long.valueOf(0L).equals(id)) {
                ids.add(id.toString());
            }
        }
        return ids.toString();
    }
}
