/*
 * Compares two project budget bills (two versions of one project's budget). The summary gives,
 * per budget type (the inner bill type of the bill's rows) and for all types together, the base
 * and comparison amounts, the change (comparison less base) and the change rate as a fraction of
 * the base. The entry comparison matches one type's rows of the two bills by their dimensions
 * (WBS, material, cost item, department), row for row in order, and marks each pair as added,
 * deleted, modified or unchanged, with both amounts, the difference and the names to show.
 */
package kd.pmc.pmpd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 项目预算版本对比服务：分类汇总对比与分录明细对比。
 */
public class BudgetCmpService {

    /** 合计行的预算类型 */
    private static final String TOTAL = "total";

    private static final String ENTITY_BUDGET_BILL = "pmpd_budgetbill";
    private static final String ENTRY = "entryentity";
    private static final String SCOPE_ENTRY = "scopeentryentity";
    private static final String FIELD_INNER_BILL = "innerbillentityid";
    private static final String FIELD_SCOPE_TYPE = "scopebudgeteneityid";
    private static final String FIELD_AMOUNT = "budgetamt";
    /** 分录匹配维度 */
    private static final String[] KEY_FIELDS = {"wbsid", "materialid", "costitemid", "deptid"};
    /** 变化率小数位 */
    private static final int RATE_SCALE = 4;

    /** 一个预算类型（或合计）的对比结果 */
    public static class CategoryCmpResult {
        /** 预算类型编码（内部单据实体标识），合计行为 total */
        public String budgetType;
        public BigDecimal baseAmt = BigDecimal.ZERO;
        public BigDecimal compAmt = BigDecimal.ZERO;
        /** 对比 - 基准 */
        public BigDecimal changeAmt = BigDecimal.ZERO;
        /** 变化额 / 基准金额（小数）；基准金额为 0 时为 null */
        public BigDecimal changeRate;
    }

    /** 一条预算分录的快照 */
    public static class EntrySnapshot {
        public final DynamicObject row;

        EntrySnapshot(DynamicObject row) {
            this.row = row;
        }
    }

    /** 一对分录的对比结果 */
    public static class EntryCmpResult {
        /** add / delete / modify / none */
        public String changeType;
        /** 基准金额，基准无此行时为 null */
        public BigDecimal baseAmt;
        /** 对比金额，对比无此行时为 null */
        public BigDecimal compAmt;
        public BigDecimal diffAmt;
        public EntrySnapshot baseSnap;
        public EntrySnapshot compSnap;
        public String wbsName;
        /** 物料名称（材料行）或费用项名称 */
        public String costItemName;
        public String deptName;
    }

    /**
     * A row per budget type of either bill, in the order they first appear (the bills' budget
     * scope first, then their rows), then the total row; empty when either bill is not found.
     */
    public List<CategoryCmpResult> compareSummary(Object baseBillId, Object compBillId) {
        DynamicObject base = loadBill(baseBillId);
        DynamicObject comp = loadBill(compBillId);
        if (base == null || comp == null) {
            return Collections.emptyList();
        }
        Set<String> types = new LinkedHashSet<>();
        collectTypes(base, types);
        collectTypes(comp, types);
        List<CategoryCmpResult> results = new ArrayList<>(types.size() + 1);
        CategoryCmpResult total = new CategoryCmpResult();
        total.budgetType = TOTAL;
        for (String type : types) {
            CategoryCmpResult r = new CategoryCmpResult();
            r.budgetType = type;
            r.baseAmt = sumAmount(base, type);
            r.compAmt = sumAmount(comp, type);
            finish(r);
            results.add(r);
            total.baseAmt = total.baseAmt.add(r.baseAmt);
            total.compAmt = total.compAmt.add(r.compAmt);
        }
        finish(total);
        results.add(total);
        return results;
    }

    /**
     * The rows of one budget type of the two bills matched by dimensions: the base rows in order
     * (modified, unchanged or deleted), then the comparison rows left over (added); empty when
     * either bill is not found.
     */
    public List<EntryCmpResult> compareEntries(Object baseBillId, Object compBillId, String typeCode) {
        DynamicObject base = loadBill(baseBillId);
        DynamicObject comp = loadBill(compBillId);
        if (base == null || comp == null) {
            return Collections.emptyList();
        }
        Map<String, Deque<DynamicObject>> compRows = new LinkedHashMap<>();
        for (DynamicObject row : rowsOfType(comp, typeCode)) {
            compRows.computeIfAbsent(keyOf(row), k -> new ArrayDeque<>()).add(row);
        }
        List<EntryCmpResult> results = new ArrayList<>();
        for (DynamicObject baseRow : rowsOfType(base, typeCode)) {
            Deque<DynamicObject> matches = compRows.get(keyOf(baseRow));
            results.add(pair(baseRow, matches == null ? null : matches.poll()));
        }
        for (Deque<DynamicObject> left : compRows.values()) {
            for (DynamicObject compRow : left) {
                results.add(pair(null, compRow));
            }
        }
        return results;
    }

    /** The version numbers of the two bills ("" where a bill or its version is missing). */
    public String[] getVersionLabels(Object baseBillId, Object compBillId) {
        return new String[] {versionLabel(loadBill(baseBillId)), versionLabel(loadBill(compBillId))};
    }

    private static DynamicObject loadBill(Object billId) {
        return billId == null ? null : BusinessDataServiceHelper.loadSingle(billId, ENTITY_BUDGET_BILL);
    }

    private static String versionLabel(DynamicObject bill) {
        DynamicObject version = bill == null ? null : bill.getDynamicObject("versionid");
        String number = version == null ? null : version.getString("number");
        return number == null ? "" : number;
    }

    private static void collectTypes(DynamicObject bill, Set<String> types) {
        if (bill.containsProperty(SCOPE_ENTRY)) {
            for (DynamicObject scope : bill.getDynamicObjectCollection(SCOPE_ENTRY)) {
                String type = numberOf(scope.getDynamicObject(FIELD_SCOPE_TYPE));
                if (type != null) {
                    types.add(type);
                }
            }
        }
        for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY)) {
            String type = numberOf(row.getDynamicObject(FIELD_INNER_BILL));
            if (type != null) {
                types.add(type);
            }
        }
    }

    private static List<DynamicObject> rowsOfType(DynamicObject bill, String type) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(ENTRY);
        List<DynamicObject> result = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            if (type != null && type.equals(numberOf(row.getDynamicObject(FIELD_INNER_BILL)))) {
                result.add(row);
            }
        }
        return result;
    }

    private static BigDecimal sumAmount(DynamicObject bill, String type) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : rowsOfType(bill, type)) {
            sum = sum.add(amountOf(row));
        }
        return sum;
    }

    private static void finish(CategoryCmpResult r) {
        r.changeAmt = r.compAmt.subtract(r.baseAmt);
        r.changeRate = r.baseAmt.signum() == 0 ? null : r.changeAmt.divide(r.baseAmt, RATE_SCALE, RoundingMode.HALF_UP);
    }

    private static EntryCmpResult pair(DynamicObject baseRow, DynamicObject compRow) {
        EntryCmpResult r = new EntryCmpResult();
        r.baseSnap = baseRow == null ? null : new EntrySnapshot(baseRow);
        r.compSnap = compRow == null ? null : new EntrySnapshot(compRow);
        r.baseAmt = baseRow == null ? null : amountOf(baseRow);
        r.compAmt = compRow == null ? null : amountOf(compRow);
        BigDecimal baseAmt = r.baseAmt == null ? BigDecimal.ZERO : r.baseAmt;
        BigDecimal compAmt = r.compAmt == null ? BigDecimal.ZERO : r.compAmt;
        r.diffAmt = compAmt.subtract(baseAmt);
        if (baseRow == null) {
            r.changeType = "add";
        } else if (compRow == null) {
            r.changeType = "delete";
        } else {
            r.changeType = r.diffAmt.signum() == 0 ? "none" : "modify";
        }
        DynamicObject row = baseRow != null ? baseRow : compRow;
        r.wbsName = nameOf(row, "wbsid");
        r.costItemName = nameOf(row, "materialid") != null ? nameOf(row, "materialid") : nameOf(row, "costitemid");
        r.deptName = nameOf(row, "deptid");
        return r;
    }

    private static String keyOf(DynamicObject row) {
        StringBuilder key = new StringBuilder();
        for (String field : KEY_FIELDS) {
            DynamicObject ref = row.containsProperty(field) ? row.getDynamicObject(field) : null;
            key.append(ref == null ? 0L : ref.getLong("id")).append('|');
        }
        return key.toString();
    }

    private static BigDecimal amountOf(DynamicObject row) {
        BigDecimal amt = row.getBigDecimal(FIELD_AMOUNT);
        return amt == null ? BigDecimal.ZERO : amt;
    }

    private static String nameOf(DynamicObject row, String field) {
        DynamicObject ref = row.containsProperty(field) ? row.getDynamicObject(field) : null;
        return ref == null ? null : ref.getString("name");
    }

    private static String numberOf(DynamicObject obj) {
        return obj == null ? null : obj.getString("number");
    }
}
