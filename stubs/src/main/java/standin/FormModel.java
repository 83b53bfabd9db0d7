/* Stand-in for the host platform: the data model of a form that is not a bill. */
package standin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public class FormModel extends AbstractFormDataModel {

    public FormModel(MainEntityType type) {
        super(type);
    }
}
