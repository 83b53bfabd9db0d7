/*
 * Stand-in for the host platform: the ordered properties of an entity type. A collection got from
 * a type adds the properties added to it to that type.
 */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType owner;

    public DataEntityPropertyCollection() {
        this(null, new ArrayList<>());
    }

    /** Stand-in: the properties of the owner type, which an add also registers on. */
    public DataEntityPropertyCollection(DynamicObjectType owner, Collection<IDataEntityProperty> properties) {
        super(properties);
        this.owner = owner;
    }

    @Override
    public boolean add(IDataEntityProperty property) {
        if (owner != null) {
            owner.addProperty(property);
        }
        return super.add(property);
    }

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty property : this) {
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    /** The properties of plain values (no entries, no base-data references); all are stored here. */
    public List<IDataEntityProperty> getSimpleProperties(boolean onlyDbProperty) {
        List<IDataEntityProperty> result = new ArrayList<>();
        for (IDataEntityProperty p : this) {
            if (!(p instanceof EntryProp) && !(p instanceof BasedataProp)) {
                result.add(p);
            }
        }
        return result;
    }
}
