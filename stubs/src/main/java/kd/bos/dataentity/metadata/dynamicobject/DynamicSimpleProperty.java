/* Stand-in for the host platform: a plain value property. */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty extends DynamicProperty {

    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name) {
        super(name);
    }

    /** A property of the given value type and default value. */
    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name);
        setKind(propertyType == java.math.BigDecimal.class ? "decimal" : propertyType == Integer.class ? "int"
                : propertyType == Long.class ? "long" : propertyType == Boolean.class ? "bool" : "text");
        setColumn("f" + name);
        setDefaultValue(defaultValue);
    }
}
