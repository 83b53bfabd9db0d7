/*
 * Edit-form plugin for project team templates: it cancels opening and shows the license check's
 * message and replacement form when the pmpd license check fails for this form's id.
 */
package kd.pmc.pmpd.formplugin.base.team;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.pmc.pmpd.formplugin.license.BaseDataLicenseCheck;

/**
 * 项目团队模板 表单界面，打开前校验许可
 */
public class ProjectTeamTplEdit extends AbstractFormPlugin {
    

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		BillShowParameter bsp = (BillShowParameter)e.getFormShowParameter();
		LicenseCheckResult lr = BaseDataLicenseCheck.checkLicense("pmpd",bsp.getFormId());
		if(!lr.getHasLicense()){
	        e.setCancelMessage(lr.getMsg());
	        e.setCancelFormShowParameter(lr.getCancelFormShowParameter()); 
	        e.setCancel(true);
		}
	}
}
