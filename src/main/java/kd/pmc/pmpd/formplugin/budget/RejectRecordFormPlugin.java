/*
 * Runs the dialog in which a user enters the reason for rejecting a budget bill, and saves that
 * reason as one pmpd_budgetrejectrecord. When the form opens, afterBindData copies the bill
 * identifiers passed by the parent form into header fields and stamps the current user and date.
 * Confirm checks that a reason was entered, builds the record from those header values, saves it,
 * hands Boolean.TRUE back to the parent and closes. Cancel hands back Boolean.FALSE, so the parent
 * can tell whether a record was written.
 */
package kd.pmc.pmpd.formplugin.budget;

import java.util.Date;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 预算打回记录-打回原因录入弹窗
 */
public class RejectRecordFormPlugin extends AbstractFormPlugin {

    private static final Log LOG = LogFactory.getLog(RejectRecordFormPlugin.class);

    /**
     * Header field keys of this dialog; the same keys are reused as field names of the saved
     * record, so the dialog and the record line up field for field.
     */
    private static final String FIELD_BUDGET_BILL_ID = "budgetbillid";
    private static final String FIELD_BUDGET_BILL_NO = "budgetbillno";
    private static final String FIELD_INNER_BILL_ENTITY_ID = "innerbillentityid";
    private static final String FIELD_INNER_BILL_ID = "innerbillid";
    private static final String FIELD_INNER_BILL_NO = "innerbillno";
    private static final String FIELD_CREATER = "creater";
    private static final String FIELD_CREATEDATE = "createdate";
    private static final String FIELD_REJECT_REASON = "rejectreason";

    /** pmpd_budgetrejectrecord 实体字段 */
    private static final String LOG_FIELD_INNER_BILL_ENTITY_ID = "innerbillentityid";
    /**
     * Record-only field that holds the number of the inner bill's entity object, which the viewer
     * later filters on and uses to look up a missing entity id.
     */
    private static final String LOG_FIELD_INNER_BILL_TYPE_ENTITY = "innerbilltypeentity";
    private static final String LOG_FIELD_USERNAME = "username";
    private static final String LOG_FIELD_OPNAME = "opname";
    private static final String LOG_FIELD_OPDATE = "opdate";

    private static final String KEY_BTN_OK = "btnok";
    private static final String KEY_BTN_CANCEL = "btncancel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The OK key is registered both as an item and as a plain click, and both the itemClick
        // and click handlers lead to doConfirm.
        addItemClickListeners(KEY_BTN_OK);
        addClickListeners(KEY_BTN_OK, KEY_BTN_CANCEL);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        prefillFields();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        // Only Control sources carry a key, so events from any other source are ignored.
        if (source instanceof Control) {
            String key = ((Control) source).getKey();
            if (KEY_BTN_OK.equals(key)) {
                doConfirm();
            } else if (KEY_BTN_CANCEL.equals(key)) {
                doCancel();
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (KEY_BTN_OK.equals(evt.getItemKey())) {
            doConfirm();
        }
    }

    /**
     * 从父页面传入的参数中填充字段
     */
    private void prefillFields() {
        FormShowParameter showParam = getView().getFormShowParameter();
        // These keys must match the names the parent sets; an absent parameter comes back null and
        // leaves the field's default untouched.
        Object budgetBillId = showParam.getCustomParam("budgetBillId");
        // The two bill numbers are cast to String, so the parent must pass them as strings.
        String budgetBillNo = (String) showParam.getCustomParam("budgetBillNo");
        Object innerBillEntityId = showParam.getCustomParam("innerBillEntityId");
        Object innerBillId = showParam.getCustomParam("innerBillId");
        String innerBillNo = (String) showParam.getCustomParam("innerBillNo");
        // Each value is written only when present, so a missing parameter never blanks a field
        // that the bound data already filled.
        if (budgetBillId != null) {
            getModel().setValue(FIELD_BUDGET_BILL_ID, budgetBillId);
        }
        if (StringUtils.isNotBlank(budgetBillNo)) {
            getModel().setValue(FIELD_BUDGET_BILL_NO, budgetBillNo);
        }
        if (innerBillEntityId != null) {
            getModel().setValue(FIELD_INNER_BILL_ENTITY_ID, innerBillEntityId);
        }
        if (innerBillId != null) {
            getModel().setValue(FIELD_INNER_BILL_ID, innerBillId);
        }
        if (StringUtils.isNotBlank(innerBillNo)) {
            getModel().setValue(FIELD_INNER_BILL_NO, innerBillNo);
        }
        // 创建人：当前用户，日期：今天
        long currentUserId = RequestContext.get().getCurrUserId();
        // The creator field gets the user id as a Long, and doConfirm later reads the same field
        // back as a DynamicObject to get the user's name.
        getModel().setValue(FIELD_CREATER, Long.valueOf(currentUserId));
        getModel().setValue(FIELD_CREATEDATE, new Date());
        // Pushes the new model values to the visible controls.
        getView().updateView(FIELD_BUDGET_BILL_NO);
        getView().updateView(FIELD_INNER_BILL_ENTITY_ID);
        getView().updateView(FIELD_INNER_BILL_NO);
        getView().updateView(FIELD_CREATER);
        getView().updateView(FIELD_CREATEDATE);
    }

    /**
     * 点击确定：校验 → 写入 pmpd_budgetrejectrecord → 关闭窗体
     */
    private void doConfirm() {
        Object reason = getModel().getValue(FIELD_REJECT_REASON);
        // A null or whitespace-only reason shows a tip and returns, so the dialog stays open and
        // nothing is saved.
        if (reason == null || StringUtils.isBlank(reason.toString())) {
            getView().showTipNotification(
                    ResManager.loadKDString("请填写打回原因。", "RejectRecordFormPlugin_0", "mmc-pmpd-formplugin", new Object[0]));
            return;
        }
        // 取表头值
        Object budgetBillId = getModel().getValue(FIELD_BUDGET_BILL_ID);
        Object budgetBillNo = getModel().getValue(FIELD_BUDGET_BILL_NO);
        // The entity id given at open is read back as a referenced object, so its id and its
        // number can be copied into two separate record fields.
        DynamicObject innerBillEntityObj = (DynamicObject) getModel().getValue(FIELD_INNER_BILL_ENTITY_ID);
        Object innerBillId = getModel().getValue(FIELD_INNER_BILL_ID);
        Object innerBillNo = getModel().getValue(FIELD_INNER_BILL_NO);
        DynamicObject createrObj = (DynamicObject) getModel().getValue(FIELD_CREATER);
        // The record keeps the creator's name as plain text; with no creator it stores an empty
        // string.
        String username = createrObj != null ? createrObj.getString("name") : "";
        Object createdate = getModel().getValue(FIELD_CREATEDATE);
        // 创建 pmpd_budgetrejectrecord 单据记录
        DynamicObject logEntity = BusinessDataServiceHelper.newDynamicObject("pmpd_budgetrejectrecord");
        logEntity.set(FIELD_BUDGET_BILL_ID, budgetBillId);
        logEntity.set(FIELD_BUDGET_BILL_NO, budgetBillNo);
        if (innerBillEntityObj != null) {
            Object entityId = innerBillEntityObj.get("id");
            // Only a numeric id is stored, as a long; otherwise the record's entity id stays unset
            // and the viewer falls back to finding it by the type number.
            if (entityId instanceof Number) {
                logEntity.set(LOG_FIELD_INNER_BILL_ENTITY_ID, ((Number) entityId).longValue());
            }
            // The number is copied whenever the entity object exists, even if its id was not
            // numeric.
            logEntity.set(LOG_FIELD_INNER_BILL_TYPE_ENTITY, innerBillEntityObj.getString("number"));
        }
        logEntity.set(FIELD_INNER_BILL_ID, innerBillId);
        logEntity.set(FIELD_INNER_BILL_NO, innerBillNo);
        logEntity.set(LOG_FIELD_USERNAME, username);
        // The operation name is the localized reject label from the resource bundle.
        logEntity.set(LOG_FIELD_OPNAME, ResManager.loadKDString("打回", "RejectRecordFormPlugin_1", "mmc-pmpd-formplugin", new Object[0]));
        // Falls back to the current time if the create date was cleared.
        logEntity.set(LOG_FIELD_OPDATE, createdate != null ? createdate : new Date());
        logEntity.set(FIELD_REJECT_REASON, reason);
        // Saves before returning data and closing, so the parent gets TRUE only after the save
        // call returns; if it throws, the dialog stays open and returns nothing.
        SaveServiceHelper.save(new DynamicObject[]{logEntity});
        getView().returnDataToParent(Boolean.TRUE);
        getView().close();
    }

    /**
     * 点击取消：返回 false 并关闭
     */
    private void doCancel() {
        // FALSE lets the parent tell a cancel apart from a confirmed save.
        getView().returnDataToParent(Boolean.FALSE);
        getView().close();
    }
}
