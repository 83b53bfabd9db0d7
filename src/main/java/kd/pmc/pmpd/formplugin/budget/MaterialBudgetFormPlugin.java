/*
 * Keeps material budget entry rows consistent while they are edited, and checks the selected rows
 * before the one-click quote operation runs. Editing quantity or price recomputes that row's
 * budget amount, rounded half-up to a scale supplied by the shared calculation model. Changing the
 * material fills or clears the row's base unit. Before quoteop, the selected rows of entryentity_v
 * are scanned for a missing WBS, or a missing material under a WBS; any finding cancels the
 * operation and all problems appear together in one tip.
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
import kd.pmc.pmpd.common.budget.MaterialBudgetAmountCalcModel;

/**
 * 物料预算单表单插件。
 * <ul>
 *   <li>字段变动时自动计算预算金额（数量 × 单价）并更新。</li>
 *   <li>物料编码变动时，根据基本单位基础资料中的单位 ID 自动填充基本单位字段。</li>
 *   <li>一键引用时，若存在 WBS 编码为空的分录行或物料编码为空的分录行，则中止操作并给出提示。</li>
 * </ul>
 *
 */
public class MaterialBudgetFormPlugin extends AbstractBillPlugIn {

    private static final Log LOG = LogFactory.getLog(MaterialBudgetFormPlugin.class);
    /**
     * One static instance is shared by every form instance; only its getScale is used here, to
     * choose the rounding scale for a given row.
     */
    private static final MaterialBudgetAmountCalcModel CALC_MODEL = new MaterialBudgetAmountCalcModel();

    private static final String FIELD_SUFFIX = "_v";
    private static final String FIELD_MATERIALID_V = "materialid_v";
    private static final String FIELD_WBSID_V = "wbsid_v";
    private static final String FIELD_UNITID_V = "unitid_v";
    private static final String FIELD_QTY_V = "qty_v";
    private static final String FIELD_PRICE_V = "price_v";
    private static final String FIELD_BUDGETAMT_V = "budgetamt_v";

    /**
     * Names of the fields whose change triggers recalcBudgetAmount; it is filled once in the
     * static block and only read afterwards.
     */
    private static final Set<String> AMOUNT_CALC_FIELDS = new HashSet<>(2);

    static {
        AMOUNT_CALC_FIELDS.add(FIELD_QTY_V);
        AMOUNT_CALC_FIELDS.add(FIELD_PRICE_V);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        this.handleBeforeQuoteop(e);
    }

    /**
     * 拦截一键引用（quoteop）操作，检查两类空值问题：
     * <ol>
     *   <li>WBS 编码为空的分录行（统一提示切换 WBS 树进行补全）。</li>
     *   <li>同一 WBS 编码下物料编码为空的分录行（逐一列出所有问题 WBS 编码）。</li>
     * </ol>
     * 若存在任一问题，则取消操作并通过 showTipNotification 提示全部问题。
     *
     * @param e 操作参数
     */
    private void handleBeforeQuoteop(BeforeDoOperationEventArgs e) {
        FormOperate operate = (FormOperate) e.getSource();
        // Every other operation key passes through unchanged; the null check covers an event whose
        // source is not a form operation.
        if (operate == null || !"quoteop".equals(operate.getOperateKey())) {
            return;
        }

        EntryGrid dtlGrid = (EntryGrid) getControl("entryentity_v");
        // Only the rows the user selected are validated; with no grid or an empty selection, the
        // quote proceeds without any check.
        int[] selectedRows = dtlGrid == null ? null : dtlGrid.getSelectRows();
        if (selectedRows == null || selectedRows.length == 0) {
            return;
        }

        boolean hasEmptyWbs = false;
        // Keeps each WBS number once, in first-seen order, so several selected rows under the same
        // WBS yield a single message line.
        List<String> emptyMaterialWbsCodes = new ArrayList<>(selectedRows.length);

        for (int rowIndex : selectedRows) {
            Object wbsObj = this.getModel().getValue(FIELD_WBSID_V, rowIndex);
            // A row without a WBS object is only flagged; its material is not checked because
            // there is no WBS number to report it under.
            if (!(wbsObj instanceof DynamicObject)) {
                hasEmptyWbs = true;
                continue;
            }
            Object materialObj = this.getModel().getValue(FIELD_MATERIALID_V, rowIndex);
            if (!(materialObj instanceof DynamicObject)) {
                String wbsCode = ((DynamicObject) wbsObj).getString("number");
                if (!emptyMaterialWbsCodes.contains(wbsCode)) {
                    emptyMaterialWbsCodes.add(wbsCode);
                }
            }
        }

        // The empty-WBS notice comes first if present, then one line per WBS number, joined by
        // newlines; for example, one empty-WBS row plus rows under W1 and W2 lacking material
        // gives three lines.
        StringBuilder msgSB = new StringBuilder();
        if (hasEmptyWbs) {
            msgSB.append(ResManager.loadKDString("存在WBS编码为空的分录，请切换WBS树到全部节点进行补全。",
                "MaterialBudgetFormPlugin_1", "mmc-pmpd-formplugin", new Object[0]));
        }
        for (String wbsCode : emptyMaterialWbsCodes) {
            if (msgSB.length() > 0) {
                msgSB.append("\n");
            }
            msgSB.append(String.format(
                ResManager.loadKDString("WBS编码为“%1$s”的分录，字段“物料编码”不允许为空。",
                    "MaterialBudgetFormPlugin_0", "mmc-pmpd-formplugin", new Object[0]),
                wbsCode));
        }

        // The operation is cancelled only after every selected row has been examined, so the user
        // sees all problems at once instead of one at a time.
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
        // Only the first change-set entry's row index is used, so the recalculation and the unit
        // fill act on that single row.
        int rowIndex = e.getChangeSet()[0].getRowIndex();

        if (AMOUNT_CALC_FIELDS.contains(fieldName)) {
            this.recalcBudgetAmount(rowIndex);
        }

        if (FIELD_MATERIALID_V.equals(fieldName)) {
            this.autoFillBaseUnit(rowIndex);
        }
    }

    /**
     * 重新计算指定分录行的预算金额（数量 × 单价）。
     *
     * @param rowIndex 需要计算的分录行索引（从 0 开始）。
     */
    private void recalcBudgetAmount(int rowIndex) {
        Object qtyObj   = this.getModel().getValue(FIELD_QTY_V,   rowIndex);
        Object priceObj = this.getModel().getValue(FIELD_PRICE_V, rowIndex);

        BigDecimal qty   = AmountCalcModel.getBigDecimal(qtyObj);
        BigDecimal price = AmountCalcModel.getBigDecimal(priceObj);

        // If either value does not convert to a number, the existing amount is left as it is
        // rather than cleared.
        if (qty != null && price != null) {
            int scale = CALC_MODEL.getScale(this.getView(), rowIndex);
            // Example: qty 3 and price 2.345 at scale 2 give 7.035, which HALF_UP rounds to 7.04
            // before it is written to budgetamt_v.
            BigDecimal amount = qty.multiply(price).setScale(scale, RoundingMode.HALF_UP);
            LOG.debug("MaterialBudgetFormPlugin-recalcBudgetAmount: rowIndex={}, qty={}, price={}, amount={}",
                rowIndex, qty, price, amount);
            this.getModel().setValue(FIELD_BUDGETAMT_V, amount, rowIndex);
        } else {
            LOG.debug("MaterialBudgetFormPlugin-recalcBudgetAmount: skip, rowIndex={}, qty={}, price={}",
                rowIndex, qty, price);
        }
    }

    /**
     * 根据物料字段的变动，自动填充对应分录行的基本单位字段（unitid_v）。
     *
     * @param rowIndex 物料字段变动的分录行索引（从 0 开始）。
     */
    private void autoFillBaseUnit(int rowIndex) {
        Object materialObj = this.getModel().getValue(FIELD_MATERIALID_V, rowIndex);
        // A cleared or non-object material also clears the unit, so the row never keeps the unit
        // of a previously chosen material.
        if (!(materialObj instanceof DynamicObject)) {
            this.getModel().setValue(FIELD_UNITID_V, null, rowIndex);
            LOG.debug("MaterialBudgetFormPlugin-autoFillBaseUnit: material cleared, rowIndex={}", rowIndex);
            return;
        }

        DynamicObject material = (DynamicObject) materialObj;
        // The unit comes from the material's baseunit reference and is written to unitid_v by its
        // primary key value, not as the object itself.
        DynamicObject baseUnit = material.getDynamicObject("baseunit");
        if (baseUnit == null) {
            LOG.debug("MaterialBudgetFormPlugin-autoFillBaseUnit: baseunit is null, materialId={}",
                material.getPkValue());
            this.getModel().setValue(FIELD_UNITID_V, null, rowIndex);
            return;
        }

        Object baseUnitId = baseUnit.getPkValue();
        this.getModel().setValue(FIELD_UNITID_V, baseUnitId, rowIndex);
        LOG.debug("MaterialBudgetFormPlugin-autoFillBaseUnit: baseunit set, materialId={}, baseUnitId={}, rowIndex={}",
            material.getPkValue(), baseUnitId, rowIndex);
    }
}
