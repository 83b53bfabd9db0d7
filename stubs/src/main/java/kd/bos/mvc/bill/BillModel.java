/* Stand-in for the host platform: the data model of a bill or base-data form. */
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public class BillModel extends AbstractFormDataModel {

    public BillModel(MainEntityType type) {
        super(type);
    }

    /** New data made of the given object: the form shows it as the data it is editing. */
    public void createNewData(Object dataEntity) {
        setDataEntity((DynamicObject) dataEntity);
    }
}
