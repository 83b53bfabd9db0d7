/* Stand-in for the host platform: the type of a dynamic object, built from the metadata. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectType implements IDataEntityType {

    private String name;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();
    private DynamicObjectType parent;
    /** Stand-in: where the rows of this type are stored. */
    private String table;
    private String keyColumn = "fid";
    private String parentColumn;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addProperty(IDataEntityProperty property) {
        properties.put(property.getName(), property);
        if (property instanceof DynamicProperty) {
            ((DynamicProperty) property).setParent(this);
        }
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(this, properties.values());
    }

    public void registerSimpleProperty(DynamicSimpleProperty property) {
        addProperty(property);
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getKeyColumn() {
        return keyColumn;
    }

    public void setKeyColumn(String keyColumn) {
        this.keyColumn = keyColumn;
    }

    public String getParentColumn() {
        return parentColumn;
    }

    public void setParentColumn(String parentColumn) {
        this.parentColumn = parentColumn;
    }

    /** Stand-in: a copy with the same properties, to which a form may add its own. */
    public DynamicObjectType copyType() {
        DynamicObjectType copy;
        try {
            copy = getClass().newInstance();
        } catch (ReflectiveOperationException e) {
            copy = new DynamicObjectType();
        }
        copy.name = name;
        copy.properties.putAll(properties);
        copy.parent = parent;
        copy.table = table;
        copy.keyColumn = keyColumn;
        copy.parentColumn = parentColumn;
        return copy;
    }

    /** A copy whose entry types are copies too, so that properties added to it stay its own. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = copyType();
        for (IDataEntityProperty p : properties.values()) {
            if (p instanceof EntryProp) {
                EntryProp entry = new EntryProp();
                entry.setName(p.getName());
                entry.setKind("entry");
                DynamicObjectType itemType = (DynamicObjectType) ((EntryProp) p).getDynamicCollectionItemPropertyType().clone();
                itemType.setParent(copy);
                entry.setItemType(itemType);
                copy.addProperty(entry);
            }
        }
        return copy;
    }
}
