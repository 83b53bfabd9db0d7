/* Stand-in for the host platform: the type of a form's main entity. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** The application of the entity: the prefix of its id (pmpd_budgetbill: pmpd). */
    public String getAppId() {
        String name = getName();
        return name == null || name.indexOf('_') < 0 ? name : name.substring(0, name.indexOf('_'));
    }
}
