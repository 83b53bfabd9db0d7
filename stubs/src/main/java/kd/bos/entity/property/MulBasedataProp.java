/* Stand-in for the host platform: a multi-select base-data property; its value's rows hold fbasedataid. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {

    public String getBaseEntityId() {
        return getRefEntity();
    }
}
