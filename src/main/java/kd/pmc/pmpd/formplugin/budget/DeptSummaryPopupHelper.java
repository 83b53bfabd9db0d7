/*
 * Prepares and opens the pmpd_budgetdeptsummary sub-form inside the deptpanel container of the
 * calling view. It reads the caller's entryentity rows and can keep only the rows whose wbsid is
 * in the given WBS id list. From those rows it derives a de-duplicated list of cost items and a
 * map from department id to name. Both results go to the sub-form as custom parameters and are
 * also stored in per-thread holders that code on the same thread can read. The class has no
 * instance state and is used only through its static methods.
 */
package kd.pmc.pmpd.formplugin.budget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 预算汇总表 — 辅助类.
 * <p>
 * 负责从预算单模型中提取查询所需的过滤条件 (费用科目 / 部门),
 * 并将结果通过 ThreadLocal 缓存和自定义参数传递给汇总子表单.
 * <p>
 * 本类作为子表单打开前的"数据准备层"调用, 确保查询条件和缓存同时就绪.
 */
public final class DeptSummaryPopupHelper {

    private static final Log log = LogFactory.getLog(DeptSummaryPopupHelper.class);

    /** 缓存:从预算单模型提取后暂存,供子表单读取 */
    static final ThreadLocal<List<Map<String, String>>> EXPENSE_ITEMS_CACHE = new ThreadLocal<>();
    /**
     * Set only when a non-empty department map was extracted on this thread, so an empty result
     * does not overwrite a value set earlier.
     */
    static final ThreadLocal<Map<Long, String>> DEPT_NAMES_CACHE = new ThreadLocal<>();

    private DeptSummaryPopupHelper() {
    }

    /**
     * 在指定容器内打开预算汇总子表单.
     * <p>
     * 从预算单模型提取费用科目和部门,通过参数传递给子表单.
     *
     * @param view      当前表单视图
     * @param wbsIds    当前选中的WBS节点ID (可为 null)
     */
    public static void showDeptSummaryPopup(IFormView view, List<Long> wbsIds) {
        // A null view returns without opening anything.
        if (view == null) {
            return;
        }

        FormShowParameter param = new FormShowParameter();
        param.setFormId("pmpd_budgetdeptsummary");

        OpenStyle openStyle = param.getOpenStyle();
        openStyle.setShowType(ShowType.InContainer);
        openStyle.setTargetKey("deptpanel");

        // 传递 WBS 参数 (可为 null 或空列表)
        if (wbsIds != null && !wbsIds.isEmpty()) {
            // A null or empty wbsIds leaves the parameter unset, which means no WBS filter.
            param.setCustomParam("wbsIds", wbsIds);
        }

        // ---- 从预算单模型提取费用科目 (WBS 过滤后) ----
        List<Map<String, String>> expenseItems = extractExpenseItems(view, wbsIds);
        // An empty result sets neither the thread holder nor the parameter.
        if (!expenseItems.isEmpty()) {
            EXPENSE_ITEMS_CACHE.set(expenseItems);
            // 同时通过参数传递
            param.setCustomParam("expenseItems", new ArrayList<>(expenseItems));
        }

        // ---- 从预算单模型提取部门信息 (WBS 过滤后) ----
        Map<Long, String> deptNames = extractDeptNames(view, wbsIds);
        if (!deptNames.isEmpty()) {
            DEPT_NAMES_CACHE.set(deptNames);
            param.setCustomParam("deptNames", new HashMap<>(deptNames));
        }

        view.showForm(param);
    }

    /**
     * 从预算单模型的 entryentity 中提取费用科目.
     * <p>
     * 按 WBS 过滤后按科目ID去重.
     *
     * @param view    表单视图
     * @param wbsIds  WBS 节点ID过滤列表 (可为 null = 不过滤)
     * @return 费用科目列表, 每条含 id 和 name
     */
    private static List<Map<String, String>> extractExpenseItems(IFormView view, List<Long> wbsIds) {
        IDataModel model = view.getModel();
        if (model == null) {
            return new ArrayList<>(0);
        }

        // No model or no rows gives an empty list, which the caller then does not pass on.
        int rowCount = model.getEntryRowCount("entryentity");
        if (rowCount <= 0) {
            return new ArrayList<>(0);
        }

        Set<String> seen = new LinkedHashSet<>();
        List<Map<String, String>> items = new ArrayList<>();
        // 将 WBS ID 列表转为 Set 以便高效查找 (null = 不过滤)
        Set<Long> wbsFilter = (wbsIds != null && !wbsIds.isEmpty()) ? new LinkedHashSet<>(wbsIds) : null;
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = model.getEntryRowEntity("entryentity", i);
            if (row == null) {
                continue;
            }
            // WBS 过滤: 指定了 wbsIds 则只提取匹配的分录行
            if (wbsFilter != null) {
                DynamicObject wbsObj = row.getDynamicObject("wbsid");
                // While filtering, rows with no WBS or with a WBS id outside the set are skipped.
                if (wbsObj == null || !wbsFilter.contains(wbsObj.getLong("id"))) {
                    continue;
                }
            }
            DynamicObject costItem = row.getDynamicObject("costitemid");
            if (costItem == null) {
                continue;
            }
            long idLong = costItem.getLong("id");
            // Cost items with id 0 count as unset and are dropped.
            if (idLong == 0L) {
                continue;
            }
            String id = String.valueOf(idLong);
            // seen is keyed by the id string, so the first row for an id supplies its name and
            // later rows are ignored; the insertion order is kept, so rows A, B, A give [A, B].
            if (seen.add(id)) {
                Map<String, String> item = new HashMap<>(4);
                item.put("id", id);
                item.put("name", costItem.getString("name"));
                items.add(item);
            }
        }

        log.debug("[DeptSummaryHelper] extractExpenseItems: {} items from {} rows", items.size(), rowCount);
        return items;
    }

    /**
     * 从预算单模型提取部门名称映射.
     * <p>
     * 同时从分录实体 {@code entryentity.deptid} 和字段值 {@code model.getValue("deptid", i)}
     * 提取部门信息: 分录实体未取到有效 id 时用字段值补充, 名称取自字段值.
     *
     * @param view    表单视图
     * @param wbsIds  WBS 节点ID过滤列表 (可为 null = 不过滤)
     * @return key=部门ID, value=部门名称
     */
    private static Map<Long, String> extractDeptNames(IFormView view, List<Long> wbsIds) {
        IDataModel model = view.getModel();
        if (model == null) {
            return new HashMap<>(0);
        }

        int rowCount = model.getEntryRowCount("entryentity");
        if (rowCount <= 0) {
            return new HashMap<>(0);
        }

        Map<Long, String> deptNames = new HashMap<>(rowCount);
        // 将 WBS ID 列表转为 Set 以便高效查找 (null = 不过滤)
        Set<Long> wbsFilter = (wbsIds != null && !wbsIds.isEmpty()) ? new LinkedHashSet<>(wbsIds) : null;
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = model.getEntryRowEntity("entryentity", i);
            if (row == null) {
                continue;
            }
            // WBS 过滤: 指定了 wbsIds 则只提取匹配的分录行
            if (wbsFilter != null) {
                DynamicObject wbsObj = row.getDynamicObject("wbsid");
                if (wbsObj == null || !wbsFilter.contains(wbsObj.getLong("id"))) {
                    continue;
                }
            }
            // ---- 同时从分录实体和字段值双重提取 ----
            // 主路径: 从分录实体提取 deptid
            DynamicObject dept = row.getDynamicObject("deptid");
            // Id taken from the row entity; it is 0 when the row has no department.
            long deptId = (dept != null) ? dept.getLong("id") : 0L;
            String name = "";
            // 辅助路径: 从 model.getValue("deptid", i) 提取
            Object valObj = model.getValue("deptid", i);
            if (valObj instanceof DynamicObject) {
                DynamicObject deptVal = (DynamicObject) valObj;
                long valId = deptVal.getLong("id");
                String objName = deptVal.getString("name");
                if (objName != null && !objName.isEmpty()) {
                    name = objName;
                }
                // 若分录实体未找到有效 id, 用字段值补充
                if (deptId == 0L && valId != 0L) {
                    deptId = valId;
                }
            }
            // 跳过 id 为 0 的数据
            if (deptId == 0L) {
                continue;
            }
            // 去重 (同一部门只取第一条)
            if (!deptNames.containsKey(deptId)) {
                deptNames.put(deptId, name);
            }
        }

        log.debug("[DeptSummaryHelper] extractDeptNames: {} depts from {} rows", deptNames.size(), rowCount);
        return deptNames;
    }

}
