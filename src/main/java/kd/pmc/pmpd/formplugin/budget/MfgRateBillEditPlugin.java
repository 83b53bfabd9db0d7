/*
 * Before the one-click quote operation, fills the header's cost type and resource fields from
 * helper lookups, so that quoteop runs with both already set. The cost type is looked up from the
 * accounting organization, and the resource is derived from the cost item. The operation itself is
 * never cancelled here.
 */
package kd.pmc.pmpd.formplugin.budget;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.pmc.pmpd.common.budget.MfgrateFillBackHelper;

/**
 * “分摊费率编辑页面”插件类
 *
 */
public class MfgRateBillEditPlugin extends AbstractBillPlugIn {
    private static final Log logger = LogFactory.getLog(MfgRateBillEditPlugin.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // 一键引用
        handleBeforeQuoteop(e);
    }

    /**
     * 拦截一键引用（quoteop），回填成本类型与资源
     *
     * @param e
     */
    private void handleBeforeQuoteop(BeforeDoOperationEventArgs e) {
        FormOperate formOperate = (FormOperate) e.getSource();
        String operationKey = formOperate.getOperateKey();
        if (!"quoteop".equals(operationKey)) {
            return;
        }
        // The two fills are independent; a missing organization or cost type skips only the
        // cost-type step.
        this.fillCostType();
        this.fillResource();
    }

    /**
     * 按核算组织填充成本类型
     */
    private void fillCostType() {
        DynamicObject acctorgObj = (DynamicObject) this.getModel().getValue("acctorg");
        // With no accounting organization there is nothing to look up, so the current cost type
        // stays as it is.
        if (acctorgObj == null) {
            return;
        }
        long acctorgId = acctorgObj.getLong("id");

        // A null result leaves the existing cost type unchanged instead of clearing it.
        Long costtypeId = MfgrateFillBackHelper.findCosttypeIdByOrg(acctorgId);
        if (costtypeId == null) {
            return;
        }
        this.getModel().setValue("costtype", costtypeId);
        logger.info("MfgRateBillEditPlugin-fillCostType==>acctorgId={}, costtypeId={}", acctorgId, costtypeId);
    }

    /**
     * 按费用项填充资源信息
     */
    private void fillResource() {
        DynamicObject costitemidObj = (DynamicObject) this.getModel().getValue("costitemid");
        // The helper's result is written as it is, including null, and there is no early return
        // here as there is for the cost type.
        Long resourceId = MfgrateFillBackHelper.getResourceIdFromCostitem(costitemidObj);
        this.getModel().setValue("resource", resourceId);
        logger.info("MfgRateBillEditPlugin-fillResource==>resourceId={}", resourceId);
    }
}
