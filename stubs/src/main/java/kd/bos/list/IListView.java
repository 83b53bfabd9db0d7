/* Stand-in for the host platform: the view of a list. */
package kd.bos.list;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    /** The list's model, whose entity type is the listed entity's. */
    IDataModel getListModel();

    ListSelectedRowCollection getSelectedRows();
}
