/*
 * Shows a popup with one entry grid that totals budget amounts per department, with one column per
 * expense item and a final total column. Every hook rebuilds the same column list from the
 * resolved expense items. That list drives the registered entity properties, the front-end column
 * metas, the runtime grid controls and the values in each row. On new data, the amount precision
 * is read from the nearest budget bill ancestor and the columns are pushed to the grid. The parent
 * view's entry rows, filtered by wbsIds, are then summed per department and cost item and written
 * as formatted strings. The thread-local caches are cleared at the end.
 */
package kd.pmc.pmpd.formplugin.budget;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 按部门汇总的预算明细弹窗 formplugin。
 *
 * <p>只构建一个 EntryGrid，里面的每一列都是动态列。</p>
 *
 * <p>载入流程：</p>
 * <ol>
 *   <li>{@link #getEntityType} 注册 deptname / fee_0..N / total_amt 三批动态字段</li>
 *   <li>{@link #loadCustomControlMetas} 在 load_control_meta 阶段把分录 metas 推给前端</li>
 *   <li>{@link #beforeBindData} 把 EntryAp 生成的运行时列控件填进 EntryGrid</li>
 *   <li>{@link #onGetControl} 返回每一列（主要是 Entry Grid 本身）</li>
 *   <li>{@link #afterCreateNewData} 从父视图分录读取数据、按部门聚合并写入模型</li>
 * </ol>
 *
 * <p>配置化：在其它表单触发本弹窗时，通过 setCustomParam("expenseItems", List&lt;Map&gt;)
 * 传入要展示的费用项名单（插件内动态生成 fee_0..fee_{N-1} 列），不传时依次取 ThreadLocal 缓存、
 * 父视图分录推导。</p>
 */
public class BudgetDeptSummaryPopupPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(BudgetDeptSummaryPopupPlugin.class);

    private static final String ENTRY_ENTITY_KEY = "entryentity_dept";
    private static final String COL_DEPT = "deptname";
    private static final String COL_TOTAL = "total_amt";
    private static final String COL_FEE_PREFIX = "fee_";
    /**
     * Caps the number of expense columns. registerDynamicPropertiesOnType registers exactly this
     * many fee_ properties up front, and every expense list is cut to this length, so fee_0 to
     * fee_49 always have a registered property.
     */
    private static final int MAX_EXPENSE_COLS = 50;

    /** WBS 节点 ID 集合（从 formShowParameter 读） */
    private Set<Long> wbsIds;
    /** 金额精度，由父表单币种决定，默认 4 */
    private int amtPrecision = 4;
    // ================================================================
    //  getEntityType — 注册动态实体类型
    // ================================================================

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // parseCustomParams is called only here. If this hook never runs, wbsIds stays null and
        // loadEntryRowsFromParent keeps every parent row.
        parseCustomParams();
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            // The dynamic fields are registered on the clone, and the clone is what
            // setNewEntityType hands back as the entity type for this form.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(
                    ResManager.loadKDString("克隆 MainEntityType 失败",
                            "BudgetDeptSummaryPopupPlugin_0", "mmc-pmpd-formplugin", new Object[0]), ex);
        }
        // 注册三批动态字段：deptname / fee_0..N / total_amt
        registerDynamicProperties(newMainType);
        e.setNewEntityType(newMainType);
    }

    // ================================================================
    //  生命周期：在 load_control_meta 阶段把分录 metas 推给前端
    // ================================================================

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        // Sends the grid's column layout to the front end. Only the columns part of the generated
        // control description is sent, paired with the grid id.
        super.loadCustomControlMetas(e);
        List<DynamicColumnDef> allDefs = getDynamicColumnDefs();
        // getDynamicColumnDefs always returns at least the department and total columns, so this
        // list is never empty.
        if (allDefs.isEmpty()) {
            return;
        }
        EntryAp entryAp = buildEntryAp(allDefs);
        Map<String, Object> mapEntry = new java.util.HashMap<>(4);
        mapEntry.put("id", ENTRY_ENTITY_KEY);
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        e.getItems().add(mapEntry);
    }

    /**
     * Rebuilds the runtime column controls from the same EntryAp used for the metas and appends
     * them to the grid's item list, attaching this view to each.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The column list is resolved again here, which may read the parent view's rows again when
        // no custom param or cache supplies expense items.
        List<DynamicColumnDef> allDefs = getDynamicColumnDefs();
        if (allDefs.isEmpty()) {
            return;
        }
        EntryGrid entryGrid = (EntryGrid) getView().getControl(ENTRY_ENTITY_KEY);
        if (entryGrid == null) {
            return;
        }
        EntryAp entryAp = buildEntryAp(allDefs);
        List<Control> fieldEdits = entryAp.buildRuntimeControl().getItems();

        for (Control fieldEdit : fieldEdits) {
            fieldEdit.setView(getView());
            entryGrid.getItems().add(fieldEdit);
            // Children of container controls are flattened into the grid as well, but only one
            // level deep.
            if (fieldEdit instanceof Container) {
                for (Control child : ((Container) fieldEdit).getItems()) {
                    child.setView(getView());
                    entryGrid.getItems().add(child);
                }
            }
        }
    }

    /**
     * For the grid key, a BasedataEdit is appended for every column, either to the supplied grid
     * or to a newly built one keyed by the entry key. For a column key (deptname, fee_i,
     * total_amt), a single fresh BasedataEdit is returned. Any other key goes to the base class.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        List<DynamicColumnDef> allDefs = getDynamicColumnDefs();
        if (ENTRY_ENTITY_KEY.equals(key)) {
            EntryGrid oGrid = (EntryGrid) e.getControl();
            if (oGrid != null) {
                for (DynamicColumnDef colDef : allDefs) {
                    Control colControl = createControlForColumn(colDef);
                    colControl.setView(getView());
                    oGrid.getItems().add(colControl);
                }
            } else {
                EntryGrid entryGrid = new EntryGrid();
                entryGrid.setView(getView());
                entryGrid.setKey(key);
                entryGrid.setEntryKey(key);
                for (DynamicColumnDef colDef : allDefs) {
                    Control colControl = createControlForColumn(colDef);
                    colControl.setView(getView());
                    entryGrid.getItems().add(colControl);
                }
                e.setControl(entryGrid);
            }
            return;
        }
        // Matches the key exactly against the current column list. For example, fee_3 is only
        // found when at least four expense items were resolved.
        Optional<DynamicColumnDef> matched = allDefs.stream()
                .filter(def -> def.getKey().equals(key)).findFirst();
        if (matched.isPresent()) {
            e.setControl(createControlForColumn(matched.get()));
            return;
        }
        super.onGetControl(e);
    }

    // ================================================================
    //  视图生命周期
    // ================================================================

    @Override
    public void createNewData(BizDataEventArgs e) {
        // Builds an empty data entity from the model's current entity type, which includes the
        // fields registered in getEntityType.
        super.createNewData(e);
        IDataEntityType entityType = this.getModel().getDataEntityType();
        DynamicObject dynamicObject = new DynamicObject((DynamicObjectType) entityType);
        // The returned collection is discarded. The call is made only to touch the entry
        // collection before the entity is handed to the model.
        dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY_KEY);
        e.setDataEntity(dynamicObject);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The order matters. Precision must be resolved before buildSummaryRows calls formatAmt,
        // otherwise the default of 4 decimals is used, and the grid columns are pushed before rows
        // are written to them.
        super.afterCreateNewData(e);
        try {
            // 先解析 amtPrecision（取主单据币种精度）
            resolveAmtPrecision();
            // 推送动态列 metas
            pushColumnMetadata();
            buildSummaryRows();
        } finally {
            // Both caches are cleared after the last read in this method, even when a step
            // throws. Because they are thread-local, a later popup handled on the same thread
            // will not pick up this popup's lists.
            DeptSummaryPopupHelper.EXPENSE_ITEMS_CACHE.remove();
            DeptSummaryPopupHelper.DEPT_NAMES_CACHE.remove();
        }
        log.info("[DeptSummaryPopup] afterCreateNewData: rowCount={}",
                getModel().getEntryRowCount(ENTRY_ENTITY_KEY));
    }

    // ================================================================
    //  WBS 范围参数
    // ================================================================

    /**
     * 解析调用参数（FormShowParameter）中的 WBS 范围参数，只解析一次。
     */
    private void parseCustomParams() {
        // A Set is used as is. A List is converted by keeping only Number elements as long values
        // in order, with duplicates merged. For example, [101, "x", 102L, 101] becomes {101, 102}.
        // Any other type leaves wbsIds null, which disables filtering.
        if (this.wbsIds != null) return;
        FormShowParameter fsp = this.getView() != null
                ? this.getView().getFormShowParameter() : null;
        // Without a view or show parameter the field stays null, so a later call would try again.
        if (fsp == null) {
            return;
        }
        Object wbsIdsParam = fsp.getCustomParam("wbsIds");
        if (wbsIdsParam instanceof Set) {
            @SuppressWarnings("unchecked")
            Set<Long> s = (Set<Long>) wbsIdsParam;
            this.wbsIds = s;
        } else if (wbsIdsParam instanceof List) {
            @SuppressWarnings("unchecked")
            List<Object> list = (List<Object>) wbsIdsParam;
            this.wbsIds = new LinkedHashSet<>();
            for (Object o : list) {
                if (o instanceof Number) {
                    this.wbsIds.add(((Number) o).longValue());
                }
            }
        }
        log.debug("[DeptSummaryPopup] parseCustomParams: wbsIds={}",
                wbsIds != null ? wbsIds.size() : "null");
    }

    // ================================================================
    //  数据加载：从父视图表单获取分录数据
    // ================================================================

    /**
     * 从父视图获取 entryentity 数据，按 wbsIds 过滤。
     */
    private List<DynamicObject> loadEntryRowsFromParent() {
        // Reads every "entryentity" row of the nearest ancestor view that is not this popup. Any
        // exception while reading is logged and turned into an empty list, so callers see no data
        // rather than an error.
        IFormView entryParentView = findEntryParentView();
        if (entryParentView == null) {
            log.debug("[DeptSummaryPopup] loadEntryRowsFromParent: entryParentView is null");
            return Collections.emptyList();
        }
        try {
            IDataModel parentModel = entryParentView.getModel();
            int rowCount = parentModel.getEntryRowCount("entryentity");
            if (rowCount <= 0) {
                return Collections.emptyList();
            }
            List<DynamicObject> filtered = new java.util.ArrayList<>(rowCount);
            for (int i = 0; i < rowCount; i++) {
                DynamicObject row = parentModel.getEntryRowEntity("entryentity", i);
                if (row == null) continue;
                // 按 wbsIds 过滤
                if (wbsIds != null && !wbsIds.isEmpty()) {
                    DynamicObject wbsObj = row.getDynamicObject("wbsid");
                    if (wbsObj == null || !wbsIds.contains(wbsObj.getLong("id"))) {
                        continue;
                    }
                }
                filtered.add(row);
            }
            log.debug("[DeptSummaryPopup] loadEntryRowsFromParent: total={}, filtered={}", rowCount, filtered.size());
            return filtered;
        } catch (Exception ex) {
            log.error("[DeptSummaryPopup] loadEntryRowsFromParent failed", ex);
            return Collections.emptyList();
        }
    }

    /**
     * 沿 parentView 链查找主单据视图（pmpd_budgetbill / pmpd_xbudgetbill）。
     *
     * @return 主单据 IFormView，找不到返回 null
     */
    private IFormView findMainBillView() {
        // Walks up from the direct parent until the form id is one of the two budget bill ids.
        // This can be a different view from the one findEntryParentView returns, so precision and
        // entry rows may come from different levels.
        IFormView view = (this.getView() != null) ? this.getView().getParentView() : null;
        while (view != null) {
            FormShowParameter fsp = view.getFormShowParameter();
            if (fsp != null) {
                String formId = fsp.getFormId();
                if ("pmpd_budgetbill".equals(formId)
                        || "pmpd_xbudgetbill".equals(formId)) {
                    return view;
                }
            }
            view = view.getParentView();
        }
        return null;
    }

    /**
     * 沿 parentView 链向上查找第一个不是本弹窗（pmpd_budgetdeptsummary）的父视图（用于读取分录数据）。
     * 从直接父视图开始逐层向上搜索。
     */
    private IFormView findEntryParentView() {
        // Returns the first ancestor whose form id differs from this popup's. That skips nested
        // instances of the popup itself, but an ancestor with no show parameter is also skipped.
        IFormView view = (this.getView() != null) ? this.getView().getParentView() : null;
        while (view != null) {
            FormShowParameter fsp = view.getFormShowParameter();
            if (fsp != null && !"pmpd_budgetdeptsummary".equals(fsp.getFormId())) {
                return view;
            }
            view = view.getParentView();
        }
        return null;
    }

    /**
     * 从主单据币种读取金额精度。
     */
    private void resolveAmtPrecision() {
        // Starts from the bill head's currency. If its amtprecision is 0 or negative, the currency
        // is reloaded from bd_currency by id. For example, a cached value of 0 and a stored value
        // of 2 gives amtPrecision 2. If both are non-positive, or anything throws, the default of
        // 4 is kept.
        IFormView parentView = findMainBillView();
        if (parentView == null) return;
        try {
            DynamicObject billHead = parentView.getModel().getDataEntity();
            DynamicObject currencyObj = billHead.getDynamicObject("currencyid");
            if (currencyObj == null) return;
            int precision = currencyObj.getInt("amtprecision");
            if (precision <= 0) {
                long currencyId = currencyObj.getLong("id");
                DynamicObject loaded = BusinessDataServiceHelper.loadSingle(currencyId, "bd_currency", "amtprecision");
                if (loaded != null) {
                    precision = loaded.getInt("amtprecision");
                }
            }
            if (precision > 0) {
                this.amtPrecision = precision;
            }
            log.debug("[DeptSummaryPopup] resolveAmtPrecision: amtPrecision={}", this.amtPrecision);
        } catch (Exception e) {
            log.warn("[DeptSummaryPopup] resolveAmtPrecision failed", e);
        }
    }

    /**
     * 解析费用项名单：
     * <ol>
     *   <li>formShowParameter.getCustomParam("expenseItems")</li>
     *   <li>（保底）DeptSummaryPopupHelper.EXPENSE_ITEMS_CACHE — ThreadLocal</li>
     *   <li>（兜底）从父视图的 entryentity 动态推导</li>
     * </ol>
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, String>> resolveExpenseItems() {
        // The sources are tried in order, and a source is used only when it yields a non-empty
        // list. Each source is cut to MAX_EXPENSE_COLS items.
        FormShowParameter fsp = this.getView() != null
                ? this.getView().getFormShowParameter() : null;
        if (fsp != null) {
            Object param = fsp.getCustomParam("expenseItems");
            if (param instanceof List) {
                List<Map<String, String>> items = (List<Map<String, String>>) param;
                if (!items.isEmpty()) {
                    if (items.size() > MAX_EXPENSE_COLS) {
                        // subList returns a view of the first 50 items of the caller's list, not a
                        // new list.
                        items = items.subList(0, MAX_EXPENSE_COLS);
                    }
                    log.debug("[DeptSummaryPopup] resolveExpenseItems from customParam: {} items", items.size());
                    return items;
                }
            }
        }
        // 保底：从 ThreadLocal 读取
        List<Map<String, String>> cached = DeptSummaryPopupHelper.EXPENSE_ITEMS_CACHE.get();
        // An empty or null cache falls through to deriving items from the parent rows.
        if (cached != null && !cached.isEmpty()) {
            if (cached.size() > MAX_EXPENSE_COLS) {
                cached = cached.subList(0, MAX_EXPENSE_COLS);
            }
            log.debug("[DeptSummaryPopup] resolveExpenseItems from ThreadLocal: {} items", cached.size());
            return cached;
        }
        // 兜底：从父视图的 entryentity 动态推导费用项
        List<DynamicObject> rows = loadEntryRowsFromParent();
        if (rows.isEmpty()) {
            return Collections.emptyList();
        }
        // 去重：用 LinkedHashSet 保序
        int capacity = (int) (rows.size() / 0.75) + 1;
        Set<String> seen = new LinkedHashSet<>(capacity);
        List<Map<String, String>> items = new java.util.ArrayList<>(rows.size());
        // Keeps each distinct cost item id once, in first-seen row order, and skips rows with no
        // cost item or id 0. For example, rows with items 7, 9, 7 give [{id "7"}, {id "9"}], which
        // become fee_0 and fee_1.
        for (DynamicObject row : rows) {
            DynamicObject costItem = row.getDynamicObject("costitemid");
            if (costItem == null) continue;
            long idLong = costItem.getLong("id");
            if (idLong == 0) continue;
            String id = String.valueOf(idLong);
            if (seen.add(id)) {
                Map<String, String> item = new java.util.HashMap<>(4);
                item.put("id", id);
                item.put("name", costItem.getString("name"));
                items.add(item);
            }
        }
        if (items.size() > MAX_EXPENSE_COLS) {
            items = items.subList(0, MAX_EXPENSE_COLS);
        }
        log.debug("[DeptSummaryPopup] resolveExpenseItems from parentView: {} items from {} rows",
                items.size(), rows.size());
        return items;
    }

    // ================================================================
    //  动态列定义
    // ================================================================

    /**
     * 职责：拼装完整的动态列列表。columns[0] 是部门列，
     * columns[1..N] 是费用项列（fee_0..fee_{N-1}），最后一列是合计。
     *
     * @return 完整的动态列定义列表
     */
    private List<DynamicColumnDef> getDynamicColumnDefs() {
        // Recomputed on every call, so each hook sees the current expense list. Each item's "name"
        // becomes a column caption, and DynamicColumnDef rejects blank names, so an item without a
        // name throws IllegalArgumentException here.
        List<Map<String, String>> expenseItems = resolveExpenseItems();
        List<DynamicColumnDef> defs = new java.util.ArrayList<>(expenseItems.size() + 2);
        // 第一列：部门名称
        defs.add(DynamicColumnDef.builder(COL_DEPT,
                        ResManager.loadKDString("部门", "BudgetDeptSummaryPopupPlugin_2", "mmc-pmpd-formplugin", new Object[0]))
                .fieldType(DynamicColumnDef.FieldType.TEXT)
                .width("150px")
                .build());
        // 中间列：根据 resolveExpenseItems 生成
        for (int i = 0; i < expenseItems.size(); i++) {
            // The column key uses the list position, and buildSummaryRows uses the same position
            // in expenseIds. For example, the third item always maps to fee_2.
            String colKey = COL_FEE_PREFIX + i;
            String colName = expenseItems.get(i).get("name");
            defs.add(DynamicColumnDef.builder(colKey, colName)
                    .fieldType(DynamicColumnDef.FieldType.TEXT)
                    .width("120px")
                    .build());
        }
        // 最后一列：合计
        defs.add(DynamicColumnDef.builder(COL_TOTAL,
                        ResManager.loadKDString("合计", "BudgetDeptSummaryPopupPlugin_3", "mmc-pmpd-formplugin", new Object[0]))
                .fieldType(DynamicColumnDef.FieldType.TEXT)
                .width("120px")
                .build());
        return defs;
    }

    // ================================================================
    //  EntryAp 构建（生成动态列 metas）
    // ================================================================

    private EntryAp buildEntryAp(List<DynamicColumnDef> columnDefs) {
        // Creates one EntryFieldAp per definition in list order, with the row sequence number
        // shown.
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(ENTRY_ENTITY_KEY);
        entryAp.setShowSeq(true);
        for (DynamicColumnDef def : columnDefs) {
            entryAp.getItems().add(buildEntryFieldAp(def));
        }
        return entryAp;
    }

    /**
     * Id and key are both the column key, so the generated columns line up with the registered
     * property names. Every column is built as a TextField whatever its fieldType, and width is
     * set only when the definition has one.
     */
    private EntryFieldAp buildEntryFieldAp(DynamicColumnDef def) {
        EntryFieldAp ap = new EntryFieldAp();
        ap.setId(def.getKey());
        ap.setKey(def.getKey());
        ap.setName(new LocaleString(def.getName()));
        if (def.getWidth() != null) {
            ap.setWidth(new LocaleString(def.getWidth()));
        }
        ap.setField(new TextField());
        return ap;
    }

    /**
     * Every column, including the department and total text columns, is represented by a
     * BasedataEdit bound to the popup's entry key.
     */
    private Control createControlForColumn(DynamicColumnDef def) {
        BasedataEdit edit = new BasedataEdit();
        edit.setKey(def.getKey());
        edit.setEntryKey(ENTRY_ENTITY_KEY);
        edit.setView(this.getView());
        return edit;
    }

    // ================================================================
    //  动态属性注册（getEntityType 阶段）
    // ================================================================

    private void registerDynamicProperties(MainEntityType mainType) {
        // If the entry is not in the cloned type, the type is left without dynamic fields and a
        // warning is logged.
        EntryType entryType = (EntryType) mainType.getAllEntities().get(ENTRY_ENTITY_KEY);
        if (entryType == null) {
            log.warn("[DeptSummaryPopup] registerDynamicProperties: entryType not found for {}", ENTRY_ENTITY_KEY);
            return;
        }
        registerDynamicPropertiesOnType(entryType);
    }

    /**
     * 注册分录属性到任意分录类型（entryType 或 rowObj.getDynamicObjectType()），
     * 类型不可修改时只记录警告。
     */
    private void registerDynamicPropertiesOnType(DynamicObjectType type) {
        // Registers deptname, all MAX_EXPENSE_COLS fee_ keys and total_amt, skipping any key
        // already present, so repeated calls add nothing new. A RuntimeException from an
        // unmodifiable type is only logged, and any properties registered before it stay in place.
        try {
            if (type.getProperty(COL_DEPT) == null) {
                type.registerSimpleProperty(new DynamicSimpleProperty(COL_DEPT, String.class, null));
            }
            for (int i = 0; i < MAX_EXPENSE_COLS; i++) {
                String key = COL_FEE_PREFIX + i;
                if (type.getProperty(key) == null) {
                    type.registerSimpleProperty(new DynamicSimpleProperty(key, String.class, null));
                }
            }
            if (type.getProperty(COL_TOTAL) == null) {
                type.registerSimpleProperty(new DynamicSimpleProperty(COL_TOTAL, String.class, null));
            }
        } catch (RuntimeException ex) {
            log.warn("[DeptSummaryPopup] registerDynamicPropertiesOnType: type {} is unmodifiable, {}",
                    type.getName(), ex.getMessage());
        }
    }

    // ================================================================
    //  数据填值（afterCreateNewData 阶段）
    // ================================================================

    /**
     * 从父视图 entryentity 按部门汇总。
     */
    private void buildSummaryRows() {
        // 从父视图获取分录数据
        List<DynamicObject> rows = loadEntryRowsFromParent();
        if (rows.isEmpty()) {
            return;
        }
        // Expense items are resolved again here. When the cache was used earlier, it is still
        // present because afterCreateNewData clears it only after this method returns.
        List<Map<String, String>> expenseItems = resolveExpenseItems();
        if (expenseItems.isEmpty()) {
            return;
        }
        // The position i in this list corresponds to column fee_i.
        List<String> expenseIds = new java.util.ArrayList<>(expenseItems.size());
        for (Map<String, String> item : expenseItems) {
            expenseIds.add(item.get("id"));
        }
        // 部门名称：优先取 customParam "deptNames"，为空时取 ThreadLocal 缓存
        Map<Long, String> deptNameCache = null;
        FormShowParameter fsp = this.getView() != null
                ? this.getView().getFormShowParameter() : null;
        if (fsp != null) {
            // Keys may be numbers or strings; string keys go through Long.parseLong, so a
            // non-numeric key throws NumberFormatException out of this method. Values are
            // converted with String.valueOf, so a null value becomes the text "null".
            Object param = fsp.getCustomParam("deptNames");
            if (param instanceof Map) {
                Map<?, ?> rawMap = (Map<?, ?>) param;
                deptNameCache = new java.util.HashMap<>(rawMap.size());
                for (Map.Entry<?, ?> entry : rawMap.entrySet()) {
                    long key;
                    if (entry.getKey() instanceof Number)
                        key = ((Number) entry.getKey()).longValue();
                    else
                        key = Long.parseLong(String.valueOf(entry.getKey()));
                    deptNameCache.put(key, String.valueOf(entry.getValue()));
                }
            }
        }
        // Falls back to the thread-local map when the custom param is absent, not a Map, or empty.
        if (deptNameCache == null || deptNameCache.isEmpty()) {
            deptNameCache = DeptSummaryPopupHelper.DEPT_NAMES_CACHE.get();
        }
        log.debug("[DeptSummaryPopup] buildSummaryRows: deptCount={}, rows.size={}",
                deptNameCache != null ? deptNameCache.size() : 0, rows.size());

        Map<Long, DeptSummary> deptMap = new LinkedHashMap<>();
        // Skips rows with no department, department id 0, no cost item, or a cost item not in the
        // expense list. The name comes from the deptNames map if present, otherwise from the
        // department's own name, otherwise an empty string.
        for (DynamicObject row : rows) {
            DynamicObject dept = row.getDynamicObject("deptid");
            if (dept == null) continue;
            long deptId = dept.getLong("id");
            if (deptId == 0) continue;

            String deptName = deptNameCache != null ? deptNameCache.get(deptId) : null;
            if (deptName == null) {
                deptName = dept.getString("name");
                if (deptName == null) deptName = "";
            }

            DynamicObject costItem = row.getDynamicObject("costitemid");
            if (costItem == null) continue;
            String costItemId = String.valueOf(costItem.getLong("id"));
            // Ids are compared as decimal strings of the long id, so expense item ids supplied by
            // a caller must use that form to match. indexOf is a linear search over the list.
            int feeIndex = expenseIds.indexOf(costItemId);
            if (feeIndex < 0) continue;

            BigDecimal amt = row.getBigDecimal("budgetamt");
            if (amt == null) amt = BigDecimal.ZERO;

            // 需要 lambda 捕获，用 final 局部变量 copy
            String resolvedDeptName = deptName;
            // The summary is created on the first row seen for a department, so the name and array
            // size are fixed from that row. The array has one zero slot per expense item.
            DeptSummary summary = deptMap.computeIfAbsent(deptId, k -> {
                DeptSummary ds = new DeptSummary();
                ds.deptName = resolvedDeptName;
                ds.feeAmounts = new BigDecimal[expenseItems.size()];
                java.util.Arrays.fill(ds.feeAmounts, BigDecimal.ZERO);
                return ds;
            });
            // For example, department 10 with rows (item A, 100), (item B, 50), (item A, 25),
            // where A is index 0 and B is index 1, ends with feeAmounts [125, 50].
            summary.feeAmounts[feeIndex] = summary.feeAmounts[feeIndex].add(amt);
        }

        if (deptMap.isEmpty()) {
            log.warn("[DeptSummaryPopup] buildSummaryRows: deptMap is empty");
            return;
        }
        log.debug("[DeptSummaryPopup] buildSummaryRows: deptMap.size={}", deptMap.size());

        // Makes sure the model's current entry type has the dynamic fields before any rows are
        // created on it.
        ensureModelEntryTypeRegistered();

        int oldCount = getModel().getEntryRowCount(ENTRY_ENTITY_KEY);
        // Deletes from the last index down, so the indices still to be deleted do not shift.
        for (int i = oldCount - 1; i >= 0; i--) {
            getModel().deleteEntryRow(ENTRY_ENTITY_KEY, i);
        }

        List<DeptSummary> summaries = new java.util.ArrayList<>(deptMap.values());
        int[] rowIndices = new int[summaries.size()];
        for (int i = 0; i < summaries.size(); i++) {
            // Each new row's actual type gets deptname, the first feeAmounts.length fee columns
            // and total_amt, so the setValue calls below find those properties.
            rowIndices[i] = getModel().createNewEntryRow(ENTRY_ENTITY_KEY);
            // 将 total_amt / deptname / fee_N 注册到 row 实际类型
            DynamicObject newRow = getModel().getEntryRowEntity(ENTRY_ENTITY_KEY, rowIndices[i]);
            if (newRow != null) {
                ensureDeptEntryPropsRegistered(newRow.getDynamicObjectType(), summaries.get(i).feeAmounts.length);
            }
        }

        // All values are written between beginInit and endInit. The finally block ensures endInit
        // runs even if a write throws.
        getModel().beginInit();
        try {
            for (int i = 0; i < summaries.size(); i++) {
                DeptSummary summary = summaries.get(i);
                int newIdx = rowIndices[i];
                getModel().setValue(COL_DEPT, summary.deptName, newIdx);
                BigDecimal rowTotal = BigDecimal.ZERO;
                for (int j = 0; j < summary.feeAmounts.length; j++) {
                    // Zero amounts are not written, so those cells stay empty. The total is
                    // written only when non-zero. For example, fees [125, 0] at precision 2 set
                    // fee_0 to "125.00", leave fee_1 unset and set total_amt to "125.00". Amounts
                    // of 100 and -100 leave the total empty.
                    if (summary.feeAmounts[j].signum() != 0) {
                        getModel().setValue(COL_FEE_PREFIX + j, formatAmt(summary.feeAmounts[j]), newIdx);
                    }
                    rowTotal = rowTotal.add(summary.feeAmounts[j]);
                }
                if (rowTotal.signum() != 0) {
                    getModel().setValue(COL_TOTAL, formatAmt(rowTotal), newIdx);
                }
            }
        } finally {
            getModel().endInit();
        }

        // 手动同步 entryCache 并刷新分录
        DynamicObjectCollection entryColl = getModel().getDataEntity(true)
                .getDynamicObjectCollection(ENTRY_ENTITY_KEY);
        // The rows are read back from the data entity and fed into the entry cache, then the grid
        // is refreshed so the values written above appear.
        getModel().updateEntryCache(entryColl);
        getView().updateView(ENTRY_ENTITY_KEY);

        log.info("[DeptSummaryPopup] afterBuildRows: entryRowCount={}",
                getModel().getEntryRowCount(ENTRY_ENTITY_KEY));
    }

    // ================================================================
    //  前端列控件填充（afterCreateNewData 阶段）
    // ================================================================

    /**
     * 把当前定义的完整列推给前端 EntryGrid，确保控件末端有所有动态列。
     */
    private void pushColumnMetadata() {
        // A list of two columns means only department and total, that is no expense items, and
        // nothing is pushed.
        List<DynamicColumnDef> allDefs = getDynamicColumnDefs();
        if (allDefs.size() <= 2) {
            return;
        }
        EntryAp entryAp = buildEntryAp(allDefs);
        Map<String, Object> features = entryAp.createControl();
        // Sends the full control description, not just the columns, to replace the grid's
        // front-end metadata.
        getView().updateControlMetadata(ENTRY_ENTITY_KEY, features);
        log.debug("[DeptSummaryPopup] pushColumnMetadata: pushed {} columns", allDefs.size());

        // 通过 getControl() 获取控件并直接填充 items
        EntryGrid entryGrid = (EntryGrid) getControl(ENTRY_ENTITY_KEY);
        // The server-side grid items are cleared and rebuilt from the same EntryAp, following the
        // same flattening as beforeBindData, so they match the metadata just pushed.
        if (entryGrid != null) {
            // 清空旧列
            entryGrid.getItems().clear();
            // 生成新列并添加到 EntryGrid
            List<Control> fieldEdits = entryAp.buildRuntimeControl().getItems();
            for (Control fieldEdit : fieldEdits) {
                fieldEdit.setView(getView());
                entryGrid.getItems().add(fieldEdit);
                if (fieldEdit instanceof Container) {
                    for (Control child : ((Container) fieldEdit).getItems()) {
                        child.setView(getView());
                        entryGrid.getItems().add(child);
                    }
                }
            }
        }
    }

    /**
     * 确保模型分录类型包含动态字段（部门/费用项/合计）。
     */
    private void ensureModelEntryTypeRegistered() {
        // Does nothing unless the model type is a MainEntityType that contains the popup's entry.
        // Otherwise it applies the same registration used in getEntityType.
        IDataEntityType dataEntityType = getModel().getDataEntityType();
        if (!(dataEntityType instanceof MainEntityType)) {
            return;
        }
        MainEntityType mainType = (MainEntityType) dataEntityType;
        DynamicObjectType entryType = mainType.getAllEntities().get(ENTRY_ENTITY_KEY);
        if (entryType == null) {
            return;
        }
        registerDynamicPropertiesOnType(entryType);
    }

    /**
     * 确保行的实际类型包含部门、前 feeColCount 个费用项及合计字段。
     */
    private void ensureDeptEntryPropsRegistered(DynamicObjectType itemType, int feeColCount) {
        // Unlike registerDynamicPropertiesOnType, this has no catch, so a failure to register a
        // property propagates to buildSummaryRows. Only the first feeColCount fee columns are
        // added.
        if (itemType == null) return;
        if (itemType.getProperty(COL_DEPT) == null) {
            itemType.registerSimpleProperty(new DynamicSimpleProperty(COL_DEPT, String.class, null));
        }
        for (int i = 0; i < feeColCount; i++) {
            String key = COL_FEE_PREFIX + i;
            if (itemType.getProperty(key) == null) {
                itemType.registerSimpleProperty(new DynamicSimpleProperty(key, String.class, null));
            }
        }
        if (itemType.getProperty(COL_TOTAL) == null) {
            itemType.registerSimpleProperty(new DynamicSimpleProperty(COL_TOTAL, String.class, null));
        }
    }

    // ================================================================
    //  格式化辅助
    // ================================================================

    /**
     * 按精度格式化金额。amtPrecision 在 afterCreateNewData 开头已解析。
     */
    private String formatAmt(BigDecimal value) {
        // Rounds half up to amtPrecision and avoids exponent notation. For example, 1234.5 at
        // precision 2 gives "1234.50", 1.23456 at 4 gives "1.2346", and 1E+3 at 4 gives
        // "1000.0000". A null value gives "0" without any scale.
        if (value == null) {
            return "0";
        }
        return value.setScale(amtPrecision, RoundingMode.HALF_UP).toPlainString();
    }

    // ================================================================
    //  内部工具类
    // ================================================================

    /** 部门汇总行（与数组下标对齐动态字段） */
    private static class DeptSummary {
        /**
         * feeAmounts has one slot per expense item and every slot starts at BigDecimal.ZERO, so
         * the add in buildSummaryRows never sees null.
         */
        String deptName;
        BigDecimal[] feeAmounts;  // 与费用项列表下标对齐
    }

    /**
     * 动态列定义。
     */
    public static class DynamicColumnDef {
        /**
         * The key and name are checked as non-blank when the object is constructed. Width and
         * fieldType can only be changed through the Builder, and fieldType starts as TEXT.
         */
        private final String key;
        private final String name;
        private String width;
        private FieldType fieldType;

        private DynamicColumnDef(String key, String name) {
            if (key == null || key.trim().isEmpty()) {
                throw new IllegalArgumentException(
                        ResManager.loadKDString("列标识 key 不能为空",
                                "BudgetDeptSummaryPopupPlugin_4", "mmc-pmpd-formplugin", new Object[0]));
            }
            if (name == null || name.trim().isEmpty()) {
                throw new IllegalArgumentException(
                        ResManager.loadKDString("列名称 name 不能为空",
                                "BudgetDeptSummaryPopupPlugin_5", "mmc-pmpd-formplugin", new Object[0]));
            }
            this.key = key;
            this.name = name;
            this.fieldType = FieldType.TEXT;
        }

        /**
         * The key and name are validated immediately, because the Builder creates the definition
         * in its constructor.
         */
        public static Builder builder(String key, String name) {
            return new Builder(key, name);
        }

        public String getKey() { return key; }
        public String getName() { return name; }
        public String getWidth() { return width; }
        public FieldType getFieldType() { return fieldType; }

        @Override
        public String toString() {
            return "DynamicColumnDef{key='" + key + "', name='" + name + "', type=" + fieldType + "}";
        }

        /** 列字段类型枚举 */
        public enum FieldType {
            TEXT,
            DECIMAL
        }

        /** Builder，负责链式构建 DynamicColumnDef */
        public static class Builder {
            /**
             * The Builder wraps a single definition, and build returns that same instance rather
             * than a copy.
             */
            private final DynamicColumnDef def;

            private Builder(String key, String name) {
                this.def = new DynamicColumnDef(key, name);
            }

            public Builder width(String width) {
                def.width = width;
                return this;
            }

            public Builder fieldType(FieldType fieldType) {
                def.fieldType = fieldType;
                return this;
            }

            public DynamicColumnDef build() {
                return def;
            }
        }
    }
}
