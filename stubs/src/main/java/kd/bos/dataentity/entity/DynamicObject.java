/* Stand-in for the host platform: a row of an entity, a map of values typed by the metadata. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import standin.Store;

public class DynamicObject extends DataEntityBase {

    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState(this);
    private Object parent;

    public DynamicObject() {
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return get("id");
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type == null || type.getProperty(name) != null || values.containsKey(name);
    }

    private IDataEntityProperty property(String name) {
        IDataEntityProperty prop = type == null ? null : type.getProperty(name);
        if (prop == null && !values.containsKey(name) && type != null) {
            throw new IllegalArgumentException("property " + name + " not found in " + type.getName());
        }
        return prop;
    }

    public Object get(IDataEntityProperty prop) {
        return get(prop.getName());
    }

    /** The value of the type's property at that index (0: id; an entry row's 1: seq). */
    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public Object get(String name) {
        if (name.endsWith("_id") && type != null && type.getProperty(name) == null && !values.containsKey(name)) {
            String ref = name.substring(0, name.length() - 3);
            IDataEntityProperty prop = type.getProperty(ref);
            if (prop instanceof DynamicProperty && ((DynamicProperty) prop).getRefEntity() != null) {
                Object value = values.get(ref);
                if (value instanceof Store.Ref) {
                    return ((Store.Ref) value).id;
                }
                return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : 0L;
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0 && type != null && type.getProperty(name) == null && !values.containsKey(name)
                && type.getProperty(name.substring(0, dot)) != null) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        IDataEntityProperty prop = property(name);
        Object value = values.get(name);
        if (value instanceof Store.Ref) {
            value = Store.get().loadRef((Store.Ref) value);
            values.put(name, value);
        }
        if (value == null && prop instanceof EntryProp) {
            value = new DynamicObjectCollection(((EntryProp) prop).getDynamicCollectionItemPropertyType(), this);
            values.put(name, value);
        }
        if (value == null && prop instanceof DynamicProperty && "mulbasedata".equals(((DynamicProperty) prop).getKind())) {
            value = standin.MulBasedata.of((DynamicProperty) prop, this, null);
            values.put(name, value);
        }
        if (value == null && "id".equals(name)) {
            return 0L;
        }
        return value;
    }

    public void set(String name, Object value) {
        IDataEntityProperty prop = property(name);
        if (prop instanceof DynamicProperty) {
            value = Store.get().convert((DynamicProperty) prop, value);
        }
        values.put(name, value);
        state.setDirty(name, true);
    }

    public void set(IDataEntityProperty prop, Object value) {
        set(prop.getName(), value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public int getInt(String name) {
        Object value = get(name);
        return value instanceof Number ? ((Number) value).intValue() : value == null || "".equals(value) ? 0 : Integer.parseInt(value.toString());
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value instanceof Number ? ((Number) value).longValue() : value == null || "".equals(value) ? 0L : Long.parseLong(value.toString());
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** The state of the object: which of its values were set since it was loaded or saved. */
    public DataEntityState getDataEntityState() {
        return state;
    }

    /** Stand-in: the raw values, references not loaded. */
    public Map<String, Object> rawValues() {
        return values;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
