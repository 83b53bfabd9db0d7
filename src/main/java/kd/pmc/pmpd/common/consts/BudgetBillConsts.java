/*
 * Constants of the project budget bill and its adjustment bill: the detail fields that a row of
 * adjust type ADD unlocks. These are the data fields of the detail rows; the adjust type, the
 * before values and the net change stay locked.
 */
package kd.pmc.pmpd.common.consts;

/**
 * 项目预算单常量
 */
public final class BudgetBillConsts {

    /**
     * 调整类型为新增（ADD）的调整单分录行可编辑的数据字段
     */
    public static final String[] ADD_TYPE_EDITABLE_FIELDS = {
            "wbsid", "materialid", "costitemid", "deptid", "unitid", "pricesource", "year",
            "qty", "price", "budgetamt", "rate", "stdhours"
    };

    private BudgetBillConsts() {
    }
}
