/*
 * Stand-in for the host platform: the state of a data entity, the properties whose values were
 * set since it was loaded from the store or saved to it.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityState {

    private final DynamicObject owner;
    private final Set<String> dirty = new LinkedHashSet<>();

    DataEntityState(DynamicObject owner) {
        this.owner = owner;
    }

    public List<IDataEntityProperty> GetDirtyProperties() {
        List<IDataEntityProperty> result = new ArrayList<>();
        for (String name : dirty) {
            IDataEntityProperty prop = owner.getDataEntityType() == null ? null : owner.getDataEntityType().getProperty(name);
            if (prop != null) {
                result.add(prop);
            }
        }
        return result;
    }

    /** Stand-in: marks a property as set (or, false, as saved). */
    public void setDirty(String name, boolean isDirty) {
        if (isDirty) {
            dirty.add(name);
        } else {
            dirty.remove(name);
        }
    }

    /** Stand-in: the object is as stored: no property is dirty. */
    public void clearDirty() {
        dirty.clear();
    }
}
