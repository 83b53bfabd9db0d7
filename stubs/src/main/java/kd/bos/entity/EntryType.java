/* Stand-in for the host platform: the type of an entry's rows. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {

    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }
}
