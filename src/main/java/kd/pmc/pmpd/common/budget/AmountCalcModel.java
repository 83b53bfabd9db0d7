/*
 * The amount formula of an inner budget bill's rows: two input fields multiplied, one of them the
 * price-like field that a price fetch fills, rounded half-up to the amount precision of the bill's
 * currency. Each bill type with a formula has its own subclass; the static converters read a
 * field value as a number, or null where it is not one.
 */
package kd.pmc.pmpd.common.budget;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * 内部预算单金额计算模型：金额 = 因子 × 单价类字段，按币别金额精度四舍五入。
 */
public abstract class AmountCalcModel {

    /** 币别字段（单据头） */
    protected static final String FIELD_CURRENCY = "currencyid";

    /** 没有币别或币别无精度时的金额精度 */
    protected static final int DEFAULT_SCALE = 2;

    /** 预算金额字段 */
    private static final String FIELD_AMOUNT = "budgetamt";

    /** The field whose value a price fetch changes (price, rate). */
    public abstract String getPriceField();

    /** The other factor of the amount (quantity, standard hours). */
    protected abstract String getFactorField();

    /** The field that holds the row's amount. */
    public String getAmountField() {
        return FIELD_AMOUNT;
    }

    /**
     * The amount of a saved-grid row, factor x price rounded to its bill's currency precision;
     * null when either input is missing.
     */
    public BigDecimal calculate(DynamicObject backendRow) {
        BigDecimal factor = getBigDecimal(backendRow, getFactorField());
        BigDecimal price = getBigDecimal(backendRow, getPriceField());
        if (factor == null || price == null) {
            return null;
        }
        Object bill = backendRow.getParent();
        int scale = bill instanceof DynamicObject ? scaleOf((DynamicObject) bill) : DEFAULT_SCALE;
        return factor.multiply(price).setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * The amount precision of the bill's currency, which every row of the form shares.
     */
    public int getScale(IFormView view, int row) {
        return view == null || view.getModel() == null ? DEFAULT_SCALE : scaleOf(view.getModel().getDataEntity());
    }

    private static int scaleOf(DynamicObject bill) {
        if (bill == null || !bill.containsProperty(FIELD_CURRENCY)) {
            return DEFAULT_SCALE;
        }
        DynamicObject currency = bill.getDynamicObject(FIELD_CURRENCY);
        if (currency == null || !currency.containsProperty("amtprecision") || currency.get("amtprecision") == null) {
            return DEFAULT_SCALE;
        }
        return currency.getInt("amtprecision");
    }

    /** A number, a numeric text or null: the value as a BigDecimal, null where it is none. */
    public static BigDecimal getBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            try {
                return new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** The field of the row as a BigDecimal; null when the row, the field or a number is missing. */
    public static BigDecimal getBigDecimal(DynamicObject row, String field) {
        if (row == null || field == null || !row.containsProperty(field)) {
            return null;
        }
        return getBigDecimal(row.get(field));
    }
}
