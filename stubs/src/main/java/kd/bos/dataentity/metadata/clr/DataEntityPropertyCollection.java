/*
 * Stand-in for the host platform: the ordered properties of an entity type. A collection got from
 * a type adds the properties added to it to that type.
 */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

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
}
