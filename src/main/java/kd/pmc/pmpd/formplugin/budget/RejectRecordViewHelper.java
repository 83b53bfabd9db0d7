/*
 * Static entry point that opens the reject-record viewer as a modal form from any view, passing
 * the budget bill id and an optional entity-type number that RejectRecordViewPlugin reads back as
 * custom parameters.
 */
package kd.pmc.pmpd.formplugin.budget;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 预算打回记录查看器。
 *
 * 调用方式：
 * <pre>
 * RejectRecordViewHelper.showRejectRecordView(view, budgetBillId, innerBillTypeEntity);
 * </pre>
 */
public final class RejectRecordViewHelper {

    private RejectRecordViewHelper() {}

    /**
     * 以模态方式显示打回记录查看弹窗。
     *
     * @param view                 当前表单视图
     * @param budgetBillId         预算单据 ID
     * @param innerBillTypeEntity  明细实体类型（对应 pmpd_budgetrejectrecord.innerbilltypeentity），可传 null 表示不过滤类型
     */
    public static void showRejectRecordView(IFormView view, Object budgetBillId,
                                             String innerBillTypeEntity) {
        // With no bill id or no view there is nothing to show, so no form is opened.
        if (budgetBillId == null || view == null) {
            return;
        }

        FormShowParameter param = new FormShowParameter();
        param.setFormId("pmpd_budgetrejectrecord_v");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("budgetBillId", budgetBillId);
        // A blank type is not passed at all, and the viewer then lists every record of the bill.
        if (StringUtils.isNotBlank(innerBillTypeEntity)) {
            param.setCustomParam("innerBillTypeEntity", innerBillTypeEntity);
        }
        view.showForm(param);
    }
}
