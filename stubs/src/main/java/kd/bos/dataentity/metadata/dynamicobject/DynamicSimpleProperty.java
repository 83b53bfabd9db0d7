/* Stand-in for the host platform: a plain value property. */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty extends DynamicProperty {

    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name) {
        super(name);
    }
}
