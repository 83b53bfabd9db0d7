/*
 * The material budget's amount: quantity times price, rounded to the currency's precision.
 */
package kd.pmc.pmpd.common.budget;

/**
 * 材料预算金额 = 数量 × 单价。
 */
public class MaterialBudgetAmountCalcModel extends AmountCalcModel {

    @Override
    public String getPriceField() {
        return "price";
    }

    @Override
    protected String getFactorField() {
        return "qty";
    }
}
