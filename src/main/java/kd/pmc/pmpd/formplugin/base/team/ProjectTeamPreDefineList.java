/*
 * List plugin for project team predefinitions. It cancels opening when the pmpd license check
 * fails for the bill form behind the list, and before binding it caches the login org id under
 * "createOrg" in the page cache.
 */
package kd.pmc.pmpd.formplugin.base.team;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.pmc.pmpd.formplugin.license.BaseDataLicenseCheck;

/**
 * 项目团队预定义 的列表界面
 */
public class ProjectTeamPreDefineList extends AbstractListPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 缓存当前登录组织作为创建组织
        getPageCache().put("createOrg", String.valueOf(RequestContext.get().getOrgId()));
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        ListShowParameter ls = (ListShowParameter) e.getFormShowParameter();
        // The check uses the bill form id behind the list, not the list's own form id.
        LicenseCheckResult lr = BaseDataLicenseCheck.checkLicense("pmpd", ls.getBillFormId());
        if (!lr.getHasLicense()) {
            e.setCancelMessage(lr.getMsg());
            e.setCancelFormShowParameter(lr.getCancelFormShowParameter());
            e.setCancel(true);
        }
    }
}
