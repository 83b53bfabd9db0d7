/*
 * Limits the project organization F7 picker to the organizations matched by
 * ProjectOrgManageTplHelper.getAllManageOrgFilter. It also sets an isIncludeAllSub custom
 * parameter on the picker's list.
 */
package kd.pmc.pmpd.formplugin.base.predict;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.pmc.pmps.business.common.ProjectOrgManageTplHelper;

/**
 * <p>项目组织选择过滤插件。</p>
 */
public class ProjectOrgPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String PROJECT_ORG = "projectorg";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The cast requires projectorg to be a basedata field on this form; registering here makes
        // beforeF7Select fire for it.
        final BasedataEdit orgField = (BasedataEdit) this.getControl(PROJECT_ORG);
        orgField.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent evt) {
        Control source = (Control) evt.getSource();
        if (source.getKey().equals(PROJECT_ORG)) {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            param.setCustomParam("isIncludeAllSub", true);
            // The filter is appended, so it narrows any filters already on the list.
            param.getListFilterParameter().getQFilters().add(ProjectOrgManageTplHelper.getAllManageOrgFilter());
        }
    }


}
