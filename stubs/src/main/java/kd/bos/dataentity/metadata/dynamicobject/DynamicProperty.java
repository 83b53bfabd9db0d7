/* Stand-in for the host platform: a property of a dynamic entity type, read from the metadata. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {

    private String name;
    /** Stand-in: the metadata's field type (text, int, long, decimal, bool, date, combo, basedata, ...). */
    private String kind = "text";
    /** Stand-in: the table column. */
    private String column;
    /** Stand-in: the referenced entity of a base-data field. */
    private String refEntity;
    private Object defaultValue;
    private boolean dbIgnore;
    private IDataEntityType parent;
    private String displayName;

    public DynamicProperty() {
    }

    public DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Class<?> getPropertyType() {
        switch (kind) {
            case "int":
                return Integer.class;
            case "long":
                return Long.class;
            case "decimal":
                return java.math.BigDecimal.class;
            case "bool":
                return Boolean.class;
            case "date":
                return java.util.Date.class;
            default:
                return String.class;
        }
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    /** The caption of the field: the metadata's name, else its key. */
    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(displayName == null ? name : displayName);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }
}
