/* Stand-in for the host platform: a multi-select base-data property; its rows hold fbasedataid. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {

    private DynamicObjectType itemType;

    public String getBaseEntityId() {
        return getRefEntity();
    }

    /** Stand-in: the type of the value's rows. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }
}
