/* Stand-in for the host platform: the type of a form's main entity. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** The main entity and every entry (entries of entries too), by name. */
    public Map<String, DynamicObjectType> getAllEntities() {
        Map<String, DynamicObjectType> result = new LinkedHashMap<>();
        result.put(getName(), this);
        addEntries(this, result);
        return result;
    }

    private static void addEntries(DynamicObjectType type, Map<String, DynamicObjectType> result) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                result.put(p.getName(), itemType);
                addEntries(itemType, result);
            }
        }
    }

    /** The application of the entity: the prefix of its id (pmpd_budgetbill: pmpd). */
    public String getAppId() {
        String name = getName();
        return name == null || name.indexOf('_') < 0 ? name : name.substring(0, name.indexOf('_'));
    }
}
