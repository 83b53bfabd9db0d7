/*
 * Asks for confirmation before the one-click quote operation overwrites purchase prices that
 * already hold values. On quoteop, if latest, max or min price on the loaded entity is nonzero,
 * the operation is cancelled and a Yes/No box is shown. Choosing Yes re-invokes quoteop with the
 * afterconfirm variable set, so the second pass skips the check and runs. Choosing No does nothing
 * further, leaving the operation cancelled.
 */
package kd.pmc.pmpd.formplugin.budget;

import java.math.BigDecimal;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * “采购价编辑页面”插件类
 * 拦截 quoteop，若"最新采购价/最高采购价/最低采购价"中任一非 0（即当前单据已有数据），
 *   则弹出 showConfirm 提示"最新采购价、最高采购价、最低采购价存在不为空的值，继续同步则覆盖原有值。"
 *   用户确认后重新触发该操作；取消则中止操作。
 *
 */
public class PurchasePriceEditPlugin extends AbstractBillPlugIn {
    private static final Log logger = LogFactory.getLog(PurchasePriceEditPlugin.class);
    private static final String OP_QUOTE = "quoteop";
    private static final String CONFIRM_CALLBACK = "confirmQuoteop";
    /**
     * Marks a re-invoked quoteop; the check only tests whether this variable is present, not the
     * value stored in it.
     */
    private static final String VAR_AFTER_CONFIRM = "afterconfirm";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // quoteop 前确认（仅在用户尚未确认且满足覆盖条件时拦截）
        this.handleBeforeQuoteop(e);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Callbacks with other IDs are ignored, so confirm boxes opened elsewhere on this form do
        // not trigger a quote.
        if (CONFIRM_CALLBACK.equals(messageBoxClosedEvent.getCallBackId())) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            if (MessageBoxResult.Yes.equals(result)) {
                // 用户确认后，重新触发 quoteop，并带上 afterconfirm 标识避免死循环
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(VAR_AFTER_CONFIRM, "true");
                // Re-invoking goes through beforeDoOperation again; without the marker the same
                // confirm would appear on every pass.
                this.getView().invokeOperation(OP_QUOTE, operateOption);
                logger.info("PurchasePriceEditPlugin-confirmCallBack==>用户确认覆盖，重新触发quoteop");
            }
        }
    }

    /**
     * 拦截 quoteop，已有价格数据时先弹出覆盖确认
     *
     * @param e
     */
    private void handleBeforeQuoteop(BeforeDoOperationEventArgs e) {
        FormOperate formOperate = (FormOperate) e.getSource();
        String operationKey = formOperate.getOperateKey();
        if (!OP_QUOTE.equals(operationKey)) {
            return;
        }
        // 确认后重新触发的操作直接放行
        RefObject<String> afterConfirm = new RefObject<String>();
        // Any presence of afterconfirm lets the operation through, whatever value it holds.
        if (formOperate.getOption().tryGetVariableValue(VAR_AFTER_CONFIRM, afterConfirm)) {
            return;
        }
        if (!this.needQuoteConfirm()) {
            return;
        }
        // The first attempt is always cancelled when prices exist; the quote runs only through the
        // re-invocation after Yes.
        e.setCancel(true);
        ConfirmCallBackListener listener = new ConfirmCallBackListener(CONFIRM_CALLBACK, this);
        getView().showConfirm(
                ResManager.loadKDString("最新采购价、最高采购价、最低采购价存在不为空的值，继续同步则覆盖原有值。",
                        "PurchasePriceEditPlugin_0", "mmc-pmpd-formplugin", new Object[0]),
                MessageBoxOptions.YesNo, listener);
    }

    /**
     * 判断是否需要提示：三个单价字段（基于已加载数据实体读取）中任一非 0 即视为已有数据
     */
    private boolean needQuoteConfirm() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        if (dataEntity == null) {
            return false;
        }
        if (this.isPriceNonZero(dataEntity, "latestprice")) {
            return true;
        }
        if (this.isPriceNonZero(dataEntity, "maxprice")) {
            return true;
        }
        // Returns true as soon as one price is nonzero; the fields are checked in the order
        // latest, max, min.
        return this.isPriceNonZero(dataEntity, "minprice");
    }

    /**
     * 判断单价字段是否为非 0 值（用 compareTo 判 0，避免 scale 影响）
     */
    private boolean isPriceNonZero(DynamicObject dataEntity, String fieldKey) {
        BigDecimal price = dataEntity.getBigDecimal(fieldKey);
        // compareTo ignores scale, so 0.00 counts as zero, whereas equals would treat 0.00 and 0
        // as different; null also counts as zero.
        return price != null && price.compareTo(BigDecimal.ZERO) != 0;
    }
}
