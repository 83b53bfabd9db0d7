/*
 * Recalculates each manufacturing cost budget row's amount as allocation rate times standard
 * hours, and checks the selected rows before the one-click quote operation. A change to rate or
 * standard hours recomputes the amount for the changed row, rounded half-up to a scale from the
 * shared calculation model. Before quoteop, selected rows of entryentity_v are scanned for three
 * problems: a missing WBS, a missing cost item under a WBS, and a missing department under a WBS.
 * Any finding cancels the operation, and all findings are reported together in one tip.
 */
package kd.pmc.pmpd.formplugin.budget;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.pmc.pmpd.common.budget.AmountCalcModel;
import kd.pmc.pmpd.common.budget.MfgCostBudgetAmountCalcModel;

/**
 * 制造费用预算单表单插件。
 * <ul>
 *   <li>字段变动时自动计算预算金额（分摊费率 × 工时标准）并更新，精度由 MfgCostBudgetAmountCalcModel 提供。</li>
 *   <li>一键引用时，若存在 WBS 编码为空的分录行，则中止操作并提示切换 WBS 树进行补全。</li>
 *   <li>一键引用时，若存在 WBS 下费用项为空的分录行，则中止操作并列出所有 WBS 编码。</li>
 *   <li>一键引用时，若存在 WBS 下发生部门为空的分录行，则中止操作并列出所有 WBS 编码。</li>
 * </ul>
 *
 */
public class MfgCostBudgetFormPlugin extends AbstractBillPlugIn {

    private static final Log LOG = LogFactory.getLog(MfgCostBudgetFormPlugin.class);
    /**
     * One static instance is shared across form instances; it supplies only the per-row rounding
     * scale.
     */
    private static final MfgCostBudgetAmountCalcModel CALC_MODEL = new MfgCostBudgetAmountCalcModel();

    private static final String FIELD_SUFFIX = "_v";
    private static final String FIELD_COSTITEMID_V = "costitemid_v";
    private static final String FIELD_DEPTID_V = "deptid_v";
    private static final String FIELD_WBSID_V = "wbsid_v";
    private static final String FIELD_RATE_V = "rate_v";
    private static final String FIELD_STD_HOURS_V = "stdhours_v";
    private static final String FIELD_BUDGETAMT_V = "budgetamt_v";

    /**
     * Only rate_v and stdhours_v trigger recalculation; the set is filled once in the static block
     * and never changed later.
     */
    private static final Set<String> AMOUNT_CALC_FIELDS = new HashSet<>(2);

    static {
        AMOUNT_CALC_FIELDS.add(FIELD_RATE_V);
        AMOUNT_CALC_FIELDS.add(FIELD_STD_HOURS_V);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        this.handleBeforeQuoteop(e);
    }

    /**
     * 拦截一键引用（quoteop）操作，分别检查并收集以下三类问题：
     * <ol>
     *   <li>WBS 编码为空的分录行。</li>
     *   <li>同一 WBS 编码下费用项为空的分录行。</li>
     *   <li>同一 WBS 编码下发生部门为空的分录行。</li>
     * </ol>
     * 全部检查完成后，若存在任一问题，一次性通过 showTipNotification 提示全部问题，并取消操作。
     *
     * @param e 操作参数
     */
    private void handleBeforeQuoteop(BeforeDoOperationEventArgs e) {
        FormOperate operate = (FormOperate) e.getSource();
        if (operate == null || !"quoteop".equals(operate.getOperateKey())) {
            return;
        }

        EntryGrid dtlGrid = (EntryGrid) getControl("entryentity_v");
        // Validation covers only the selected rows; with no grid or no selection, quoteop runs
        // without any check.
        int[] selectedRows = dtlGrid == null ? null : dtlGrid.getSelectRows();
        if (selectedRows == null || selectedRows.length == 0) {
            return;
        }

        boolean hasEmptyWbs = false;
        // Two separate lists are kept so that a row missing both cost item and department is
        // reported once in each group.
        List<String> emptyCostItemWbsCodes = new ArrayList<>(selectedRows.length);
        List<String> emptyDeptWbsCodes     = new ArrayList<>(selectedRows.length);

        for (int rowIndex : selectedRows) {
            Object wbsObj = this.getModel().getValue(FIELD_WBSID_V, rowIndex);
            // Rows without a WBS are only flagged, because their other fields have no WBS number
            // to be listed under.
            if (!(wbsObj instanceof DynamicObject)) {
                hasEmptyWbs = true;
                continue;
            }
            String wbsCode = ((DynamicObject) wbsObj).getString("number");

            Object costItemObj = this.getModel().getValue(FIELD_COSTITEMID_V, rowIndex);
            // The contains check keeps each WBS number once per list, so several rows under one
            // WBS give a single message line.
            if (!(costItemObj instanceof DynamicObject) && !emptyCostItemWbsCodes.contains(wbsCode)) {
                emptyCostItemWbsCodes.add(wbsCode);
            }

            Object deptObj = this.getModel().getValue(FIELD_DEPTID_V, rowIndex);
            if (!(deptObj instanceof DynamicObject) && !emptyDeptWbsCodes.contains(wbsCode)) {
                emptyDeptWbsCodes.add(wbsCode);
            }
        }

        // The message order is fixed: the empty-WBS notice first, then all cost-item lines, then
        // all department lines, each separated by a newline.
        StringBuilder msgSB = new StringBuilder();
        if (hasEmptyWbs) {
            msgSB.append(ResManager.loadKDString("存在WBS编码为空的分录，请切换WBS树到全部节点进行补全。",
                "MfgCostBudgetFormPlugin_2", "mmc-pmpd-formplugin", new Object[0]));
        }
        for (String wbsCode : emptyCostItemWbsCodes) {
            if (msgSB.length() > 0) {
                msgSB.append("\n");
            }
            msgSB.append(String.format(
                ResManager.loadKDString("WBS编码为“%1$s”的分录，字段“费用项”不允许为空。",
                    "MfgCostBudgetFormPlugin_0", "mmc-pmpd-formplugin", new Object[0]),
                wbsCode));
        }
        for (String wbsCode : emptyDeptWbsCodes) {
            if (msgSB.length() > 0) {
                msgSB.append("\n");
            }
            msgSB.append(String.format(
                ResManager.loadKDString("WBS编码为“%1$s”的分录，字段“发生部门”不允许为空。",
                    "MfgCostBudgetFormPlugin_1", "mmc-pmpd-formplugin", new Object[0]),
                wbsCode));
        }

        // Cancelling happens only after the whole selection has been scanned, so every problem is
        // shown at once.
        if (msgSB.length() > 0) {
            this.getView().showTipNotification(msgSB.toString());
            e.setCancel(true);
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldName = e.getProperty().getName();
        if (fieldName == null) {
            return;
        }
        // Only the first change-set entry's row index is read, so just that row is recalculated.
        int rowIndex = e.getChangeSet()[0].getRowIndex();

        if (AMOUNT_CALC_FIELDS.contains(fieldName)) {
            this.recalcBudgetAmount(rowIndex);
        }
    }

    private void recalcBudgetAmount(int rowIndex) {
        Object rateObj     = this.getModel().getValue(FIELD_RATE_V,      rowIndex);
        Object stdhoursObj = this.getModel().getValue(FIELD_STD_HOURS_V, rowIndex);

        BigDecimal rate     = AmountCalcModel.getBigDecimal(rateObj);
        BigDecimal stdhours = AmountCalcModel.getBigDecimal(stdhoursObj);

        // When either value fails to convert, the stored amount is left untouched rather than
        // cleared.
        if (rate != null && stdhours != null) {
            int scale = CALC_MODEL.getScale(this.getView(), rowIndex);
            // Example: rate 12.5 and stdhours 1.333 at scale 2 give 16.6625, which HALF_UP rounds
            // to 16.66.
            BigDecimal amount = rate.multiply(stdhours).setScale(scale, RoundingMode.HALF_UP);
            LOG.debug("MfgCostBudgetFormPlugin-recalcBudgetAmount: rowIndex={}, rate={}, stdhours={}, amount={}",
                rowIndex, rate, stdhours, amount);
            this.getModel().setValue(FIELD_BUDGETAMT_V, amount, rowIndex);
        } else {
            LOG.debug("MfgCostBudgetFormPlugin-recalcBudgetAmount: skip, rowIndex={}, rate={}, stdhours={}",
                rowIndex, rate, stdhours);
        }
    }
}
