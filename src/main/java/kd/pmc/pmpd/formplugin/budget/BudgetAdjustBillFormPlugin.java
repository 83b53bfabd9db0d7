/*
 * Resets a budget adjustment bill's entry state. When the form opens as a new record, every entry
 * row is deleted. After a successful save, submit, audit, unsubmit or unaudit, the form is
 * refreshed. Both paths first clear the "budget_loaded_tabs" page-cache value.
 */
package kd.pmc.pmpd.formplugin.budget;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 预算调整单 FormPlugin（xbudgetbill）
 *
 * <p>在 afterBindData 阶段检测操作状态，新增时清空单据体 entry 初始数据。
 */
public class BudgetAdjustBillFormPlugin extends AbstractBillPlugIn {

    private static final Log LOG = LogFactory.getLog(BudgetAdjustBillFormPlugin.class);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Only the new-record status clears rows; opening an existing bill keeps its entries.
        if (OperationStatus.ADDNEW == getView().getFormShowParameter().getStatus()) {
            clearEntryEntity();
        }
    }

    /** 清空 entry 分录并清除页签加载缓存。 */
    private void clearEntryEntity() {
        // The cache is reset before the row check, so it is cleared even when there are no rows.
        getView().getPageCache().put("budget_loaded_tabs", "");

        int rowCount = getModel().getEntryRowCount("entryentity");
        if (rowCount <= 0) return;

        int[] indexes = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            indexes[i] = i;
        }
        getModel().deleteEntryRows("entryentity", indexes);
        getView().updateView("entryentity");
        LOG.info("BudgetAdjustBillFormPlugin: 选单后清空 entryentity 分录并清除页签缓存，共清除 {} 行", rowCount);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        // A missing or failed operation result leaves the cache and the form untouched.
        if (e.getOperationResult() == null || !e.getOperationResult().isSuccess()) return;

        if ("save".equals(opKey) || "submit".equals(opKey) || "audit".equals(opKey)
                || "unsubmit".equals(opKey) || "unaudit".equals(opKey)) {
            getView().getPageCache().put("budget_loaded_tabs", "");
            LOG.info("BudgetAdjustBillFormPlugin: {} 操作成功，清除页签缓存并触发页面刷新", opKey);
            // The cache is cleared before the refresh so the reload starts with no tabs marked as
            // loaded.
            getView().invokeOperation("refresh");
        }
    }
}
