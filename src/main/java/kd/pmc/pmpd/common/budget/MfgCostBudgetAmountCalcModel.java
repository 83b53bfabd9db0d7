/*
 * The manufacturing cost budget's amount: allocation rate times standard hours, rounded to the
 * currency's precision.
 */
package kd.pmc.pmpd.common.budget;

/**
 * 制造费用预算金额 = 分摊费率 × 工时标准。
 */
public class MfgCostBudgetAmountCalcModel extends AmountCalcModel {

    @Override
    public String getPriceField() {
        return "rate";
    }

    @Override
    protected String getFactorField() {
        return "stdhours";
    }
}
