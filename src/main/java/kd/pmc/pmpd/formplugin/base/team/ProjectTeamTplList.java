/*
 * List plugin for project team templates: it cancels opening when the pmpd license check fails for
 * the bill behind the list. It must be attached to a list, because the show parameter is cast to
 * ListShowParameter.
 */
package kd.pmc.pmpd.formplugin.base.team;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.pmc.pmpd.formplugin.license.BaseDataLicenseCheck;

/**
 * 项目团队模板 列表界面，打开前校验许可
 */
public class ProjectTeamTplList extends AbstractFormPlugin {
    
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		ListShowParameter ls = (ListShowParameter)e.getFormShowParameter();
		LicenseCheckResult lr = BaseDataLicenseCheck.checkLicense("pmpd",ls.getBillFormId());
		if(!lr.getHasLicense()){
	        e.setCancelMessage(lr.getMsg());
	        e.setCancelFormShowParameter(lr.getCancelFormShowParameter()); 
	        e.setCancel(true);
		}
	}
}
