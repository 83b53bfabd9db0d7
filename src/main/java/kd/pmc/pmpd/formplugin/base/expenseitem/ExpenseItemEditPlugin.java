/*
 * Drives the expense item edit form. The resource field is made mandatory only while the item type
 * is mfgcost, and this is re-evaluated on bind, on new data and on every item type change. New
 * records get createorg preset from the form's custom parameters. Clicking the mapped-item text
 * field opens the er_expenseitemedit list. Its close callback loads the chosen record and writes
 * back name, id and number. Clearing the text clears the stored id.
 */
package kd.pmc.pmpd.formplugin.base.expenseitem;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * <p>费用项编辑插件</p>
 */
public class ExpenseItemEditPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(ExpenseItemEditPlugin.class);
    private static final String MAPPED_ITEM_STR = "mappeditemstr";
    private static final String MAPPED_ITEM = "mappeditem";
    private static final String MAPPED_ITEM_NUMBER = "mappeditemnumber";
    /**
     * Used both as the list form opened in beforeClick and as the entity loaded in closedCallBack.
     */
    private static final String ER_EXPENSE_ITEM_ENTITY = "er_expenseitemedit";
    /**
     * Action id that links the CloseCallBack created in beforeClick to the check in
     * closedCallBack.
     */
    private static final String ACTION_SELECT_EXPENSE_ITEM = "selectExpenseItem";
    private static final String CREATE_ORG = "createorg";
    private static final String ITEM_TYPE = "itemtype";
    private static final String RESOURCE = "resource";
    /**
     * Item type value that makes the resource field mandatory; any other value, including null,
     * makes it optional.
     */
    private static final String ITEM_TYPE_MFGCOST = "mfgcost";

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // The field may be absent from the layout, so the listener is added only when the control
        // exists.
        final TextEdit mappedItemStr = this.getView().getControl(MAPPED_ITEM_STR);
        if (mappedItemStr != null) {
            // Without this listener, beforeClick never fires for the text field.
            mappedItemStr.addClickListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The mandatory flag lives on the control, not in the model, so it is recomputed each time
        // data is bound.
        final String itemTypeValue = (String) this.getModel().getValue(ITEM_TYPE);
        updateResourceRequired(itemTypeValue);
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);

        final String itemTypeValue = (String) this.getModel().getValue(ITEM_TYPE);
        // New data carries its default item type, which needs the same mandatory check.
        updateResourceRequired(itemTypeValue);

        // 优先取 createorg，其次取 useorgId
        Object createorgParam = this.getView().getFormShowParameter().getCustomParam(CREATE_ORG);
        Object useorgIdParam = this.getView().getFormShowParameter().getCustomParam("useorgId");

        // createorg wins over useorgId. For example, createorg=null and useorgId="1001" gives
        // 1001.
        Object orgParam = createorgParam != null ? createorgParam : useorgIdParam;
        logger.debug("[ExpenseItemEdit] afterCreateNewData: customParam createorg={}, useorgId={}", createorgParam, useorgIdParam);

        if (orgParam != null) {
            try {
                // toString accepts either a Long or a numeric String. A value like "abc" only logs
                // a warning and leaves createorg as it was.
                long orgId = Long.parseLong(orgParam.toString());
                this.getModel().setItemValueByID(CREATE_ORG, orgId);
                logger.debug("[ExpenseItemEdit] 已设置 createorg={}", orgId);
            } catch (NumberFormatException ex) {
                logger.warn("[ExpenseItemEdit] customParam 中 createOrg 值无效: {}", orgParam, ex);
            }
        }
    }

    /**
     * <p>匹配财务费用项，拉起表单插件</p>
     *
     * @param evt
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // This listener may receive clicks from other controls, so only mappeditemstr opens the
        // list.
        final String key = ((Control) evt.getSource()).getKey();
        if (!MAPPED_ITEM_STR.equals(key)) {
            return;
        }
        // The selection comes back as a ListSelectedRowCollection, which closedCallBack reads.
        final ListShowParameter showParameter = ShowFormHelper.createShowListForm(ER_EXPENSE_ITEM_ENTITY, false);
        final CloseCallBack closeCallBack = new CloseCallBack(this, ACTION_SELECT_EXPENSE_ITEM);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * <p>窗口关闭回调，回填财务费用项</p>
     *
     * @param closedCallBackEvent 窗口关闭回调事件
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Callbacks from other forms opened by this view are ignored.
        if (!ACTION_SELECT_EXPENSE_ITEM.equals(closedCallBackEvent.getActionId())) {
            return;
        }
        final Object returnData = closedCallBackEvent.getReturnData();
        // A null return leaves all mapped fields unchanged.
        if (returnData == null) {
            return;
        }
        try {
            // A cast failure here or on the key below is caught by the outer catch and only
            // logged.
            final ListSelectedRowCollection lsc = (ListSelectedRowCollection) returnData;
            if (lsc.getPrimaryKeyValues() == null || lsc.getPrimaryKeyValues().length == 0) {
                return;
            }
            // Only the first selected key is used, and it must be a Long.
            final Long selectedId = (Long) lsc.getPrimaryKeyValues()[0];
            // The record is reloaded because the selection carries only keys, not name or number.
            final DynamicObject expenseItem = BusinessDataServiceHelper.loadSingle(selectedId, ER_EXPENSE_ITEM_ENTITY);
            if (expenseItem == null) {
                logger.warn("[ExpenseItemEdit] closedCallBack: 未找到财务费用项, id={}", selectedId);
                return;
            }
            final String itemName = expenseItem.getString("name");
            // A change to mappeditemstr runs propertyChanged, which nulls mappeditem when the name
            // is empty. The id is therefore written after the name so it is not wiped.
            this.getModel().setValue(MAPPED_ITEM_STR, itemName);
            this.getModel().setValue(MAPPED_ITEM, selectedId);
            this.getModel().setValue(MAPPED_ITEM_NUMBER, expenseItem.getString("number"));
        } catch (final Exception ex) {
            logger.error("[ExpenseItemEdit] closedCallBack: 回填财务费用项失败", ex);
        }
    }

    /**
     * <p>清空匹配费用项时，同时清空实际ID</p>
     *
     * @param e
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String key = e.getProperty().getName();

        // Reacts to the user typing over or clearing the display text.
        if (MAPPED_ITEM_STR.equals(key)) {
            final ChangeData[] changeSet = e.getChangeSet();
            if (changeSet == null || changeSet.length == 0) {
                return;
            }
            for (final ChangeData cd : changeSet) {
                final Object value = cd.getNewValue();
                // A null or empty new value drops the stored id. Non-empty text leaves the id as
                // it is.
                if (value == null || value.toString().isEmpty()) {
                    this.getModel().setValue(MAPPED_ITEM, null);
                }
            }
        } else if (ITEM_TYPE.equals(key)) {
            final ChangeData[] changeSet = e.getChangeSet();
            if (changeSet == null || changeSet.length == 0) {
                return;
            }
            for (final ChangeData cd : changeSet) {
                final Object newValue = cd.getNewValue();
                // A null new value is passed as null, which makes the resource optional.
                updateResourceRequired(newValue == null ? null : newValue.toString());
            }
        }
    }

    private void updateResourceRequired(final String itemTypeValue) {
        // Calling equals on the constant tolerates a null item type, which yields false.
        final boolean isRequired = ITEM_TYPE_MFGCOST.equals(itemTypeValue);
        final BasedataEdit resourceEdit = this.getView().getControl(RESOURCE);
        if (resourceEdit == null) {
            return;
        }
        resourceEdit.setMustInput(isRequired);
        // Pushes the changed mandatory flag to the client.
        this.getView().updateView(RESOURCE);
    }
}
