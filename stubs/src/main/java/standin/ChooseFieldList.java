/*
 * Stand-in for the host platform: the field picker (perm_choosefieldpage) lists the fields of the
 * entity named by its paramEntityName parameter only.
 */
package standin;

import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class ChooseFieldList extends AbstractListPlugin {

    @Override
    public void initialize() {
        ListShowParameter parameter = (ListShowParameter) getView().getFormShowParameter();
        parameter.getListFilterParameter().getQFilters().add(new QFilter("entity", "=", parameter.getCustomParam("paramEntityName")));
    }
}
