/*
 * Form plugin for a skill definition editor: new records start with the current org as both
 * creating and using org, that org id is placed in the view's show parameters before a delete, and
 * the view closes after a delete.
 */
package kd.pmc.pmpd.formplugin.base.skill;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class SkillDefineEditPlugin extends AbstractFormPlugin {

    /**
     * Only the delete key is handled; the deleted record can no longer be shown, so the form
     * closes.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "delete":
                getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Both org fields get the same request-context id, so new definitions start owned and used
        // locally.
        RequestContext context = RequestContext.get();
        long orgId = context.getOrgId();
        getModel().setItemValueByID("createorg", orgId);
        getModel().setItemValueByID("useorg", orgId);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "delete":
                getView().getFormShowParameter().setCustomParam("useorgId", String.valueOf(RequestContext.get().getOrgId()));
                break;
            default:
                break;
        }
    }
}
