/* Stand-in for the host platform: a base-data reference property. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty implements IFieldHandle {

    public String getBaseEntityId() {
        return getRefEntity();
    }
}
