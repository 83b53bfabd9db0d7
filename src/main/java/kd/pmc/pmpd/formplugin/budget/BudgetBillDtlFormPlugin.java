/*
 * Form plugin for a budget detail page that sits under a main budget bill view, found through
 * findMainBillView or else the parent view. It can switch between the normal cost-item grid and a
 * department grid whose columns are built at runtime. It also writes saved detail rows back into
 * the main bill and recomputes its totals, and runs a reject flow through a modal form.
 * getEntityType registers the runtime fields once per plugin instance, and updateDeptEntryColumns
 * records the column keys that onGetControl then uses. buildAndBindDeptRows fills the department
 * rows from the parent's entry data.
 */
package kd.pmc.pmpd.formplugin.budget;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.BindingContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class BudgetBillDtlFormPlugin extends AbstractBudgetDtlFormPlugin {

    private static final Log log = LogFactory.getLog(BudgetBillDtlFormPlugin.class);

    private static final String FIELD_VIEW_MODE = "viewmode";

    private static final String VIEW_MODE_NORMAL = "normal";

    private static final String VIEW_MODE_DEPT = "dept";

    private static final String DEPT_ENTRY_ENTITY = "entryentity_dept";

    /**
     * Upper bound on cost-item columns in the department grid: getEntityType pre-registers fee_0
     * to fee_99, and loadDeptViewData cuts the expense list to this size so every fee_i it uses
     * already exists.
     */
    private static final int MAX_EXPENSE_COLS = 100;

    /**
     * Layout of the department grid last built by updateDeptEntryColumns. onGetControl builds
     * custom controls only while this is non-null, and switchViewMode resets it to null when
     * returning to normal mode.
     */
    private EntryAp currentDeptEntryAp = null;

    /**
     * Column keys of the current department grid in display order (deptname, fee_0..fee_n-1,
     * total_amt). onGetControl matches requested keys against this list.
     */
    private List<String> currentDeptColumnKeys = new ArrayList<>();

    /**
     * Every inner bill type except pmpd_materialbudget supports the department view, including a
     * null type, because the comparison is made on the literal.
     */
    private boolean isDeptViewSupported() {
        String innerBillType = getCurrentInnerBillType();
        return !"pmpd_materialbudget".equals(innerBillType);
    }

    /**
     * Entity type built on the first getEntityType call for this plugin instance and returned
     * unchanged on later calls. The per-column fields are then added only once.
     */
    private MainEntityType cachedMainEntityType = null;

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        if (!isDeptViewSupported()) {
            super.getEntityType(e);
            return;
        }
        if (cachedMainEntityType != null) {
            log.info("[DeptView] getEntityType: reuse cached MainEntityType");
            e.setNewEntityType(cachedMainEntityType);
            return;
        }
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
        EntryType entryType = (EntryType) newMainType.getAllEntities().get(DEPT_ENTRY_ENTITY);
        log.info("[DeptView] getEntityType: allEntities={}, entryType={}",
                newMainType.getAllEntities().keySet(),
                entryType == null ? "null" : "found");
        if (entryType != null) {
            if (entryType.getProperties().get("deptname") == null) {
                entryType.getProperties().add(
                        new DynamicSimpleProperty("deptname", String.class, null));
            }
            for (int i = 0; i < MAX_EXPENSE_COLS; i++) {
                String key = "fee_" + i;
                if (entryType.getProperties().get(key) == null) {
                    DecimalProp prop = new DecimalProp();
                    prop.setName(key);
                    prop.setDbIgnore(true);
                    entryType.getProperties().add(prop);
                }
            }
            if (entryType.getProperties().get("total_amt") == null) {
                DecimalProp totalProp = new DecimalProp();
                totalProp.setName("total_amt");
                totalProp.setDbIgnore(true);
                entryType.getProperties().add(totalProp);
            }
        }
        cachedMainEntityType = newMainType;
        e.setNewEntityType(newMainType);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        addClickListeners("save", "sentback");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (isDeptViewSupported()) {
            Object currentMode = getModel().getValue(FIELD_VIEW_MODE);
            if (currentMode == null || StringUtils.isBlank(String.valueOf(currentMode))) {
                getModel().beginInit();
                try {
                    getModel().setValue(FIELD_VIEW_MODE, VIEW_MODE_NORMAL);
                } finally {
                    getModel().endInit();
                }
            }
            getView().setVisible(true, "entryentity");
            getView().setVisible(false, DEPT_ENTRY_ENTITY);
        } else {
            getView().setVisible(false, FIELD_VIEW_MODE, "normal", "dept");
            getView().setVisible(true, "entryentity");
            getView().setVisible(false, DEPT_ENTRY_ENTITY);
        }
    }

    @Override
    protected void onAfterLoadEntry() {
        boolean buttonsVisible = isButtonVisible();
        refreshButtonVisibility(buttonsVisible);
        if (!buttonsVisible) {
            lockAllEntryFields();
        }
    }

    /**
     * Detail fields locked per row by lockAllEntryFields. A new editable column on entryentity
     * must be added here to be locked as well.
     */
    private static final String[] BUDGET_DTL_EDITABLE_FIELDS = {
            "qty", "price", "budgetamt", "rate", "stdhours",
            "materialid", "costitemid", "deptid", "unitid"
    };

    /**
     * Disables each listed field cell by cell on every current row of entryentity. Rows added
     * later are not covered, and the department grid is never touched.
     */
    private void lockAllEntryFields() {
        int rowCount = getModel().getEntryRowCount("entryentity");
        for (int i = 0; i < rowCount; i++) {
            for (String field : BUDGET_DTL_EDITABLE_FIELDS) {
                getView().setEnable(Boolean.FALSE, i, new String[] {field});
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("save".equals(args.getOperateKey())
                && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            doSaveCurrentTab();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldName = e.getProperty().getName();
        if (FIELD_VIEW_MODE.equals(fieldName) && isDeptViewSupported()) {
            String mode = String.valueOf(e.getChangeSet()[0].getNewValue());
            switchViewMode(mode);
            return;
        }
        super.propertyChanged(e);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        if (!isDeptViewSupported()) {
            super.onGetControl(e);
            return;
        }
        String key = e.getKey();
        if (DEPT_ENTRY_ENTITY.equals(key) && currentDeptEntryAp != null) {
            EntryGrid entryGrid = new EntryGrid();
            entryGrid.setView(getView());
            entryGrid.setKey(key);
            entryGrid.setEntryKey(key);
            EntryGrid oGrid = (EntryGrid) e.getControl();
            if (null == oGrid) {
                oGrid = (EntryGrid) getControl(DEPT_ENTRY_ENTITY);
            }
            for (String colKey : currentDeptColumnKeys) {
                BasedataEdit colEdit = new BasedataEdit();
                colEdit.setKey(colKey);
                colEdit.setEntryKey(DEPT_ENTRY_ENTITY);
                colEdit.setView(getView());
                if (null != oGrid) {
                    oGrid.getItems().add(colEdit);
                }
                entryGrid.getItems().add(colEdit);
            }
            e.setControl(entryGrid);
            return;
        }
        if (currentDeptColumnKeys.contains(key)) {
            BasedataEdit edit = new BasedataEdit();
            edit.setKey(key);
            edit.setEntryKey(DEPT_ENTRY_ENTITY);
            edit.setView(getView());
            e.setControl(edit);
            return;
        }
        super.onGetControl(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (("save".equals(key) || "sentback".equals(key)) && isParentBillApproved()) {
            getView().showTipNotification(
                    ResManager.loadKDString("项目预算单已审核，不允许执行此操作。",
                            "BudgetBillDtlFormPlugin_5", "mmc-pmpd-formplugin",
                            new Object[0]));
            return;
        }
        if ("sentback".equals(key)) {
            doReject();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("reject_callback".equals(e.getActionId())) {
            Object returnData = e.getReturnData();
            if (returnData != null && Boolean.TRUE.equals(returnData)) {
                doRejectStatusUpdate();
            }
        }
    }

    /**
     * Department mode shows the department grid and rebuilds its columns and rows from the
     * parent's current data each time. Any other value restores the normal grid and clears the
     * recorded layout, column keys and grid items, so onGetControl falls back to super.
     */
    private void switchViewMode(String mode) {
        if (VIEW_MODE_DEPT.equals(mode)) {
            getView().setVisible(false, "entryentity");
            getView().setVisible(true, DEPT_ENTRY_ENTITY);
            loadDeptViewData();
        } else {
            getView().setVisible(true, "entryentity");
            getView().setVisible(false, DEPT_ENTRY_ENTITY);
            this.currentDeptEntryAp = null;
            this.currentDeptColumnKeys.clear();
            EntryGrid deptGrid = (EntryGrid) getControl(DEPT_ENTRY_ENTITY);
            if (null != deptGrid) {
                deptGrid.getItems().clear();
            }
        }
    }

    /**
     * When no cost items are found, a tip is shown and the department grid is left visible with
     * its previous content. With 120 distinct cost items, only the first 100 in first-seen order
     * become columns, and rows for the rest are skipped later in buildAndBindDeptRows.
     */
    private void loadDeptViewData() {
        List<Map<String, String>> expenseItems = resolveExpenseItems();
        if (expenseItems.isEmpty()) {
            getView().showTipNotification(
                    ResManager.loadKDString("当前无费用项数据，无法展示部门视图。",
                            "BudgetBillDtlFormPlugin_nodept",
                            "mmc-pmpd-formplugin", new Object[0]));
            return;
        }
        if (expenseItems.size() > MAX_EXPENSE_COLS) {
            expenseItems = expenseItems.subList(0, MAX_EXPENSE_COLS);
        }
        updateDeptEntryColumns(expenseItems);
        buildAndBindDeptRows(expenseItems);
    }

    /**
     * Collects distinct cost items from the parent's entryentity, keeping only rows whose inner
     * bill type number equals the current type when one is set. Items keep the order in which they
     * are first seen, and a cost item with id 0 is dropped. For example, rows with cost items 5,
     * 7, 5 give [5, 7], which later become fee_0 and fee_1. A missing parent view or empty entry
     * gives an empty list.
     */
    private List<Map<String, String>> resolveExpenseItems() {
        IFormView parentView = findMainBillView();
        if (parentView == null) {
            parentView = getView().getParentView();
        }
        if (parentView == null) {
            return Collections.emptyList();
        }
        IDataModel parentModel = parentView.getModel();
        int rowCount = parentModel.getEntryRowCount("entryentity");
        if (rowCount <= 0) {
            return Collections.emptyList();
        }
        String innerBillType = getCurrentInnerBillType();
        Set<String> seen = new LinkedHashSet<>();
        List<Map<String, String>> items = new ArrayList<>();
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = parentModel.getEntryRowEntity("entryentity", i);
            if (row == null) {
                continue;
            }
            if (innerBillType != null) {
                DynamicObject innerBillObj = row.getDynamicObject("innerbillentityid");
                String rowType = innerBillObj != null ? innerBillObj.getString("number") : null;
                if (!innerBillType.equals(rowType)) {
                    continue;
                }
            }
            DynamicObject costItem = row.getDynamicObject("costitemid");
            if (costItem != null) {
                long idLong = costItem.getLong("id");
                if (idLong != 0) {
                    String id = String.valueOf(idLong);
                    if (seen.add(id)) {
                        Map<String, String> item = new HashMap<>();
                        item.put("id", id);
                        item.put("name", costItem.getString("name"));
                        items.add(item);
                    }
                }
            }
        }
        return items;
    }

    /**
     * Builds a new grid layout with a sequence column, a department text column, one decimal
     * column per expense item captioned with its name, and a total column. It sends the layout to
     * the client with updateControlMetadata, then records the same keys for onGetControl. The
     * server-side grid's items are rebuilt from the runtime control, and the children of nested
     * containers are added one level deep so every column edit has the view set.
     */
    private void updateDeptEntryColumns(List<Map<String, String>> expenseItems) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(DEPT_ENTRY_ENTITY);
        entryAp.setShowSeq(true);
        addTextColumn(entryAp, "deptname",
                ResManager.loadKDString("部门", "BudgetBillDtlFormPlugin_dept",
                        "mmc-pmpd-formplugin", new Object[0]));
        for (int i = 0; i < expenseItems.size(); i++) {
            addDecimalColumn(entryAp, "fee_" + i,
                    expenseItems.get(i).get("name"));
        }
        addDecimalColumn(entryAp, "total_amt",
                ResManager.loadKDString("合计", "BudgetBillDtlFormPlugin_total",
                        "mmc-pmpd-formplugin", new Object[0]));
        Map<String, Object> features = entryAp.createControl();
        getView().updateControlMetadata(DEPT_ENTRY_ENTITY, features);
        this.currentDeptEntryAp = entryAp;
        this.currentDeptColumnKeys.clear();
        this.currentDeptColumnKeys.add("deptname");
        for (int i = 0; i < expenseItems.size(); i++) {
            this.currentDeptColumnKeys.add("fee_" + i);
        }
        this.currentDeptColumnKeys.add("total_amt");
        EntryGrid entryGrid = (EntryGrid) getControl(DEPT_ENTRY_ENTITY);
        if (null != entryGrid) {
            entryGrid.getItems().clear();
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
     * Column ids and keys are both the field key, so they match the row properties written in
     * buildAndBindDeptRows.
     */
    private void addTextColumn(EntryAp entryAp, String key, String name) {
        EntryFieldAp fieldAp = new EntryFieldAp();
        fieldAp.setId(key);
        fieldAp.setKey(key);
        fieldAp.setName(new LocaleString(name));
        fieldAp.setField(new TextField());
        entryAp.getItems().add(fieldAp);
    }

    private void addDecimalColumn(EntryAp entryAp, String key, String name) {
        EntryFieldAp fieldAp = new EntryFieldAp();
        fieldAp.setId(key);
        fieldAp.setKey(key);
        fieldAp.setName(new LocaleString(name));
        fieldAp.setField(new DecimalField());
        entryAp.getItems().add(fieldAp);
    }

    /**
     * Sums budgetamt for each department and cost-item column over parent rows of the current
     * inner bill type. Rows are skipped when they have no department, department id 0, no cost
     * item, or a cost item outside the column list. Example: department 10 with rows (item 5,
     * 100), (item 7, 50), (item 5, 30) and columns [5, 7] gives fee_0 = 130, fee_1 = 50, total_amt
     * = 180. Departments keep first-seen order through the LinkedHashMap.
     */
    private void buildAndBindDeptRows(List<Map<String, String>> expenseItems) {
        IFormView parentView = findMainBillView();
        if (parentView == null) {
            parentView = getView().getParentView();
        }
        if (parentView == null) {
            log.warn("[DeptView] buildAndBindDeptRows: parentView is null, abort");
            return;
        }
        IDataModel parentModel = parentView.getModel();
        int parentRowCount = parentModel.getEntryRowCount("entryentity");
        log.info("[DeptView] buildAndBindDeptRows: parentRowCount={}, expenseItems={}", parentRowCount, expenseItems.size());
        if (parentRowCount <= 0) {
            return;
        }
        // Column index lookup uses string ids, matching the String.valueOf form produced by
        // resolveExpenseItems.
        List<String> expenseIds = new ArrayList<>(expenseItems.size());
        for (Map<String, String> item : expenseItems) {
            expenseIds.add(item.get("id"));
        }
        Map<Long, DeptSummary> deptMap = new LinkedHashMap<>();
        String innerBillType = getCurrentInnerBillType();
        for (int i = 0; i < parentRowCount; i++) {
            DynamicObject row = parentModel.getEntryRowEntity("entryentity", i);
            if (row == null) {
                continue;
            }
            if (innerBillType != null) {
                DynamicObject innerBillObj = row.getDynamicObject("innerbillentityid");
                String rowType = innerBillObj != null
                        ? innerBillObj.getString("number") : null;
                if (!innerBillType.equals(rowType)) {
                    continue;
                }
            }
            DynamicObject dept = row.getDynamicObject("deptid");
            if (dept == null) {
                continue;
            }
            Long deptId = dept.getLong("id");
            if (null == deptId || deptId == 0) {
                continue;
            }
            DynamicObject costItem = row.getDynamicObject("costitemid");
            if (costItem == null) {
                continue;
            }
            String costItemId = String.valueOf(costItem.getLong("id"));
            int feeIndex = expenseIds.indexOf(costItemId);
            if (feeIndex < 0) {
                continue;
            }
            // A null amount counts as zero, so a row can still create its department row without
            // changing any sums.
            BigDecimal amt = row.getBigDecimal("budgetamt");
            if (amt == null) {
                amt = BigDecimal.ZERO;
            }
            final DynamicObject deptRef = dept;
            final int colCount = expenseItems.size();
            // Each fee array is sized to the column count and zero-filled, so every fee_i later
            // written has a value even when that department has no row for that cost item.
            DeptSummary summary = deptMap.computeIfAbsent(deptId, k -> {
                DeptSummary ds = new DeptSummary();
                ds.deptName = deptRef.getString("name");
                ds.feeAmounts = new BigDecimal[colCount];
                Arrays.fill(ds.feeAmounts, BigDecimal.ZERO);
                return ds;
            });
            summary.feeAmounts[feeIndex] = summary.feeAmounts[feeIndex].add(amt);
        }
        log.info("[DeptView] deptMap.size={}", deptMap.size());
        // When no row qualifies, the existing department rows stay as they are.
        if (deptMap.isEmpty()) {
            return;
        }
        // Old rows are deleted from the last index down so earlier indexes stay valid. New rows
        // get their values inside beginInit/endInit, and the grid is bound explicitly afterwards.
        getModel().beginInit();
        try {
            int oldCount = getModel().getEntryRowCount(DEPT_ENTRY_ENTITY);
            for (int i = oldCount - 1; i >= 0; i--) {
                getModel().deleteEntryRow(DEPT_ENTRY_ENTITY, i);
            }
            for (DeptSummary summary : deptMap.values()) {
                int idx = getModel().createNewEntryRow(DEPT_ENTRY_ENTITY);
                DynamicObject row = getModel().getEntryRowEntity(DEPT_ENTRY_ENTITY, idx);
                if (row == null) {
                    log.warn("[DeptView] getEntryRowEntity returned null at idx={}", idx);
                    continue;
                }
                // The runtime row type may not carry the fields added in getEntityType, so they
                // are registered on it before any set call.
                ensureDeptEntryPropsRegistered(row.getDynamicObjectType(),
                        summary.feeAmounts.length);
                row.set("deptname", summary.deptName);
                BigDecimal total = BigDecimal.ZERO;
                for (int i = 0; i < summary.feeAmounts.length; i++) {
                    row.set("fee_" + i, summary.feeAmounts[i]);
                    total = total.add(summary.feeAmounts[i]);
                }
                row.set("total_amt", total);
                log.info("[DeptView] row[{}] set: deptname={}, total={}",
                        idx, summary.deptName, total);
            }
        } finally {
            getModel().endInit();
        }
        EntryGrid entryGrid = (EntryGrid) getControl(DEPT_ENTRY_ENTITY);
        if (null != entryGrid) {
            entryGrid.bindData(new BindingContext(getModel().getDataEntity(true)));
        }
        log.info("[DeptView] bindData done, rowCount={}",
                getModel().getEntryRowCount(DEPT_ENTRY_ENTITY));
    }

    /**
     * Accumulator for one department row. feeAmounts is indexed like the fee_i columns.
     */
    private static class DeptSummary {
        String deptName;
        BigDecimal[] feeAmounts;
    }

    /**
     * Adds only the properties that are missing, so calling this for every row is harmless. Fee
     * fields are registered up to the current column count, and deptname uses
     * registerSimpleProperty where the fee and total fields are appended to the property list.
     */
    private void ensureDeptEntryPropsRegistered(DynamicObjectType itemType, int feeColCount) {
        if (itemType == null) {
            return;
        }
        if (itemType.getProperty("deptname") == null) {
            itemType.registerSimpleProperty(
                    new DynamicSimpleProperty("deptname", String.class, null));
        }
        for (int i = 0; i < feeColCount; i++) {
            String key = "fee_" + i;
            if (itemType.getProperty(key) == null) {
                DecimalProp prop = new DecimalProp();
                prop.setName(key);
                prop.setDbIgnore(true);
                itemType.getProperties().add(prop);
            }
        }
        if (itemType.getProperty("total_amt") == null) {
            DecimalProp totalProp = new DecimalProp();
            totalProp.setName("total_amt");
            totalProp.setDbIgnore(true);
            itemType.getProperties().add(totalProp);
        }
    }

    /**
     * Buttons show only when the main bill's billstatus is not C, the user passes the permission
     * check, and the current scope's budget status is C. All three must hold.
     */
    private boolean isButtonVisible() {
        return !isParentBillApproved() && hasAuditPermission()
                && "C".equals(getCurrentScopeBudgetStatus());
    }

    private void refreshButtonVisibility(boolean visible) {
        getView().setVisible(visible, "save", "sentback");
    }

    private boolean isParentBillApproved() {
        IFormView parentView = findMainBillView();
        if (parentView == null) {
            parentView = getView().getParentView();
        }
        if (parentView == null) {
            return false;
        }
        String billStatus = parentView.getModel().getDataEntity().getString("billstatus");
        return "C".equals(billStatus);
    }

    /**
     * Any exception during the permission check is logged at debug level and treated as no
     * permission.
     */
    private boolean hasAuditPermission() {
        try {
            long userId = RequestContext.get().getCurrUserId();
            return PermissionServiceHelper.checkPermission(
                    userId, "pmpd", "pmpd_budgetbill", "4715a0df000000ac");
        } catch (Exception ex) {
            LOG.debug("Permission check failed", ex);
            return false;
        }
    }

    /**
     * Returns the scopebudgetstatus of the first scope row whose budget type number equals the
     * current inner bill type, or "A" in every fallback case. The fallbacks are a blank type, no
     * parent view, no scope rows, no match, or a null status. When the parent's in-memory scope
     * rows are empty, they are loaded from the database unless the bill has no PK or the entity is
     * pmpd_xbudgetbill.
     */
    private String getCurrentScopeBudgetStatus() {
        String innerBillType = getCurrentInnerBillType();
        if (StringUtils.isBlank(innerBillType)) {
            return "A";
        }
        IFormView parentView = findMainBillView();
        if (parentView == null) {
            parentView = getView().getParentView();
        }
        if (parentView == null) {
            return "A";
        }
        DynamicObjectCollection scopeEntries = parentView.getModel().getDataEntity()
                .getDynamicObjectCollection("scopeentryentity");
        if (scopeEntries == null || scopeEntries.isEmpty()) {
            Object billPK = parentView.getModel().getDataEntity().getPkValue();
            String entityName = getMainEntityName(parentView);
            boolean skipDbLoad = billPK == null
                    || "pmpd_xbudgetbill".equals(entityName);
            if (!skipDbLoad) {
                DynamicObject fullBill = BusinessDataServiceHelper.loadSingle(
                        billPK, entityName);
                if (fullBill != null) {
                    scopeEntries = fullBill.getDynamicObjectCollection("scopeentryentity");
                }
            }
        }
        if (scopeEntries == null || scopeEntries.isEmpty()) {
            return "A";
        }
        for (DynamicObject row : scopeEntries) {
            DynamicObject budgetTypeObj = row.getDynamicObject("scopebudgeteneityid");
            String budgetType = budgetTypeObj != null
                    ? budgetTypeObj.getString("number") : null;
            if (innerBillType.equals(budgetType)) {
                String status = row.getString("scopebudgetstatus");
                return status != null ? status : "A";
            }
        }
        return "A";
    }

    /**
     * Writes the detail rows back into a fresh database copy of the main bill. Each detail row is
     * matched by its detailentryid against entry PKs, and rows without one, or with no match, are
     * skipped. Totals are recomputed and the bill is saved. A bill without a PK is skipped
     * silently, and any exception is logged and shown as an error notification instead of being
     * thrown.
     */
    private void doSaveCurrentTab() {
        IFormView parentView = findMainBillView();
        if (parentView == null) {
            parentView = getView().getParentView();
        }
        if (parentView == null) {
            return;
        }
        Object billPK = parentView.getModel().getDataEntity().getPkValue();
        if (billPK == null) {
            return;
        }
        try {
            String entityName = getMainEntityName(parentView);
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billPK, entityName);
            if (bill == null) {
                return;
            }
            DynamicObjectCollection dbEntries = bill.getDynamicObjectCollection("entryentity");
            int dtlRowCount = getModel().getEntryRowCount("entryentity");
            for (int i = 0; i < dtlRowCount; i++) {
                Object detailEntryId = getModel().getValue(FIELD_DETAIL_ENTRY_ID, i);
                if (detailEntryId == null) {
                    continue;
                }
                DynamicObject targetRow = findEntryRowByPk(dbEntries, detailEntryId);
                if (targetRow != null) {
                    DynamicObject dtlRow = getModel().getEntryRowEntity("entryentity", i);
                    copyDtlRowToDbEntry(dtlRow, targetRow);
                }
            }
            recalcBudgetTotals(bill);
            SaveServiceHelper.update(new DynamicObject[] {bill});
            getView().showSuccessNotification(
                    ResManager.loadKDString("保存成功。",
                            "BudgetBillDtlFormPlugin_0",
                            "mmc-pmpd-formplugin", new Object[0]));
        } catch (Exception ex) {
            LOG.error("Save current tab failed, billPK={}", billPK, ex);
            getView().showErrorNotification(
                    String.format(ResManager.loadKDString("保存失败：%1$s",
                                    "BudgetBillDtlFormPlugin_1",
                                    "mmc-pmpd-formplugin", new Object[0]),
                            ex.getMessage()));
        }
    }

    /**
     * Sums budgetamt into three totals by the row's inner bill type number, ignoring rows with no
     * type, no amount or another type, and overwrites the bill's total fields. Example: material
     * 100, manufacturing cost 40 and project expense 10 give a grand total of 150.
     */
    private void recalcBudgetTotals(DynamicObject bill) {
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        BigDecimal materialTotal = BigDecimal.ZERO;
        BigDecimal costTotal = BigDecimal.ZERO;
        BigDecimal expenseTotal = BigDecimal.ZERO;
        if (entries != null) {
            for (DynamicObject row : entries) {
                DynamicObject innerBillTypeObj = row.getDynamicObject("innerbillentityid");
                String innerBillType = innerBillTypeObj != null
                        ? innerBillTypeObj.getString("number") : null;
                BigDecimal amt = row.getBigDecimal("budgetamt");
                if (amt == null || innerBillType == null) {
                    continue;
                }
                switch (innerBillType) {
                    case "pmpd_materialbudget":
                        materialTotal = materialTotal.add(amt);
                        break;
                    case "pmpd_mfgcostbudget":
                        costTotal = costTotal.add(amt);
                        break;
                    case "pmpd_projexpbudget":
                        expenseTotal = expenseTotal.add(amt);
                        break;
                    default:
                        break;
                }
            }
        }
        BigDecimal grandTotal = materialTotal.add(costTotal).add(expenseTotal);
        bill.set("materialtotal", materialTotal);
        bill.set("costtotal", costTotal);
        bill.set("expensetotal", expenseTotal);
        bill.set("budgetgrandtotal", grandTotal);
    }

    private DynamicObject findEntryRowByPk(DynamicObjectCollection entries, Object pk) {
        if (entries == null || pk == null) {
            return null;
        }
        for (DynamicObject row : entries) {
            if (pk.equals(row.getPkValue())) {
                return row;
            }
        }
        return null;
    }

    /**
     * Copies only field-backed properties that also exist on the target row, skipping id, seq and
     * nested collections, so the target row keeps its own PK, position and sub-entries.
     */
    private void copyDtlRowToDbEntry(DynamicObject dtlRow, DynamicObject dbRow) {
        if (dtlRow == null || dbRow == null) {
            return;
        }
        for (Object prop : dtlRow.getDynamicObjectType().getProperties()) {
            if (!(prop instanceof IFieldHandle)) {
                continue;
            }
            String propName = ((IDataEntityProperty) prop).getName();
            if ("id".equals(propName) || "seq".equals(propName) || "dynamicProperty".equals(propName)
                    || "dynamicObjectType".equals(propName)) {
                continue;
            }
            Object val = dtlRow.get(propName);
            if (val instanceof DynamicObjectCollection) {
                continue;
            }
            if (dbRow.getDynamicObjectType().getProperties().containsKey(propName)) {
                dbRow.set(propName, val);
            }
        }
    }

    /**
     * The bill PK comes from the budgetBillId custom parameter, or else from the main bill view.
     * Without either it logs and returns. The reject form opens modally with bill numbers and
     * inner bill ids as parameters. Its close callback id reject_callback is what closedCallBack
     * listens for.
     */
    public void doReject() {
        FormShowParameter showParam = getView().getFormShowParameter();
        Object billPK = showParam.getCustomParam("budgetBillId");
        LOG.debug("[doReject] PARAM_BUDGET_BILL_ID from showParam: {}", billPK);
        if (billPK == null) {
            IFormView mainView = findMainBillView();
            if (mainView != null) {
                billPK = mainView.getModel().getDataEntity().getPkValue();
                LOG.debug("[doReject] billPK from findMainBillView: {}", billPK);
            } else {
                LOG.warn("[doReject] findMainBillView returned null, abort");
            }
        }
        if (billPK == null) {
            LOG.warn("[doReject] billPK is null, abort");
            return;
        }
        String innerBillType = getCurrentInnerBillType();
        LOG.debug("[doReject] innerBillType: {}", innerBillType);
        IFormView mainBillView = findMainBillView();
        String entityName = getMainEntityName(mainBillView);
        DynamicObject mainBill = BusinessDataServiceHelper.loadSingle(billPK, entityName);
        if (mainBill == null) {
            LOG.warn("[doReject] mainBill is null for billPK={}", billPK);
            return;
        }
        String budgetBillNo = mainBill.getString("billno");
        Object[] innerBillInfo = getInnerBillInfoFromBill(mainBill, innerBillType);
        Object innerBillId = innerBillInfo[0];
        Object innerBillEntityId = innerBillInfo[1];
        String innerBillNo = getInnerBillNo(innerBillType, innerBillId);
        LOG.debug("[doReject] budgetBillNo={}, innerBillType={}, innerBillId={}, innerBillEntityId={}, innerBillNo={}",
                budgetBillNo, innerBillType, innerBillId, innerBillEntityId, innerBillNo);
        FormShowParameter param = new FormShowParameter();
        param.setFormId("pmpd_budgetrejectrecord_f");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(this, "reject_callback"));
        param.setCustomParam("budgetBillId", billPK);
        param.setCustomParam("budgetBillNo", budgetBillNo);
        param.setCustomParam("innerBillType", innerBillType);
        param.setCustomParam("innerBillEntityId", innerBillEntityId);
        param.setCustomParam("innerBillId", innerBillId);
        param.setCustomParam("innerBillNo", innerBillNo);
        getView().showForm(param);
    }

    /**
     * Returns a two-element array: the matching scope row's scopesubbillid and the PK of its
     * budget type object. Both are null when the bill is null, the type is blank, there are no
     * scope rows or nothing matches, so callers can always index [0] and [1].
     */
    private Object[] getInnerBillInfoFromBill(DynamicObject bill, String innerBillType) {
        if (bill == null || StringUtils.isBlank(innerBillType)) {
            return new Object[] {null, null};
        }
        DynamicObjectCollection scopeEntries = bill.getDynamicObjectCollection("scopeentryentity");
        if (scopeEntries == null) {
            return new Object[] {null, null};
        }
        for (DynamicObject row : scopeEntries) {
            DynamicObject budgetTypeObj = row.getDynamicObject("scopebudgeteneityid");
            String budgetType = budgetTypeObj != null ? budgetTypeObj.getString("number") : null;
            if (innerBillType.equals(budgetType)) {
                Object innerBillId = row.get("scopesubbillid");
                Object innerBillEntityId = budgetTypeObj != null ? budgetTypeObj.getPkValue() : null;
                return new Object[] {innerBillId, innerBillEntityId};
            }
        }
        return new Object[] {null, null};
    }

    /**
     * An empty string stands for no inner bill number: blank type, null or Long zero id, or a bill
     * that cannot be loaded.
     */
    private String getInnerBillNo(String innerBillType, Object innerBillId) {
        if (StringUtils.isBlank(innerBillType) || innerBillId == null || Long.valueOf(0L).equals(innerBillId)) {
            return "";
        }
        DynamicObject innerBill = BusinessDataServiceHelper.loadSingle(innerBillId, innerBillType);
        if (innerBill == null) {
            return "";
        }
        String billno = innerBill.getString("billno");
        return billno != null ? billno : "";
    }

    /**
     * Runs after the reject form confirms. It sets the matching scope row's status to B in a
     * database copy, unaudits the inner bill, saves the copy and flags the inner bill as
     * rejected. The same status is mirrored into the parent's in-memory scope rows and the
     * parent is refreshed. Clearing budget_loaded_tabs in the parent's page cache and reloading
     * its entries follow, and finally this page's buttons are hidden and its fields locked. Any
     * exception is shown as an error notification.
     */
    private void doRejectStatusUpdate() {
        IFormView mainView = findMainBillView();
        if (mainView == null) {
            return;
        }
        Object billPK = mainView.getModel().getDataEntity().getPkValue();
        String innerBillType = getCurrentInnerBillType();
        if (billPK == null || StringUtils.isBlank(innerBillType)) {
            return;
        }
        try {
            String entityName = getMainEntityName(mainView);
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billPK, entityName);
            if (bill == null) {
                return;
            }
            Object innerBillId = null;
            DynamicObjectCollection scopeEntries = bill.getDynamicObjectCollection("scopeentryentity");
            if (scopeEntries != null) {
                for (DynamicObject row : scopeEntries) {
                    DynamicObject budgetTypeObj = row.getDynamicObject("scopebudgeteneityid");
                    String type = budgetTypeObj != null
                            ? budgetTypeObj.getString("number") : null;
                    if (innerBillType.equals(type)) {
                        row.set("scopebudgetstatus", "B");
                        innerBillId = row.get("scopesubbillid");
                        break;
                    }
                }
            }
            // The inner bill is unaudited before this save, so an unaudit failure reaches the
            // catch below with the scope status still unchanged in the database.
            unauditInnerBill(innerBillType, innerBillId);
            SaveServiceHelper.update(bill);

            updateInnerBillRejectStatus(innerBillType, innerBillId);

            DynamicObject parentDataEntity = mainView.getModel().getDataEntity();
            DynamicObjectCollection parentScope = parentDataEntity.getDynamicObjectCollection("scopeentryentity");
            if (parentScope != null) {
                for (DynamicObject row : parentScope) {
                    DynamicObject budgetTypeObj = row.getDynamicObject("scopebudgeteneityid");
                    String type = budgetTypeObj != null
                            ? budgetTypeObj.getString("number") : null;
                    if (innerBillType.equals(type)) {
                        row.set("scopebudgetstatus", "B");
                        break;
                    }
                }
            }
            mainView.updateView();
            getView().sendFormAction(mainView);

            mainView.getPageCache().put("budget_loaded_tabs", "");

            reloadParentEntriesAndRefreshDtl(mainView, billPK, entityName);

            getView().setVisible(false, "save", "sentback");
            lockAllEntryFields();

            getView().showSuccessNotification(
                    ResManager.loadKDString("打回成功。",
                            "BudgetBillDtlFormPlugin_2",
                            "mmc-pmpd-formplugin", new Object[0]));
        } catch (Exception ex) {
            LOG.error("Reject status update failed, billPK={}", billPK, ex);
            getView().showErrorNotification(
                    String.format(ResManager.loadKDString("打回状态更新失败：%1$s",
                                    "BudgetBillDtlFormPlugin_3",
                                    "mmc-pmpd-formplugin", new Object[0]),
                            ex.getMessage()));
        }
    }

    /**
     * Runs the unaudit operation on the inner bill. A null or unsuccessful result raises a
     * KDBizException carrying the first error message, if any. The exception is logged and
     * rethrown, so doRejectStatusUpdate stops and reports it. A blank type, null id or Long zero
     * id skips the call.
     */
    private void unauditInnerBill(String innerBillType, Object innerBillId) {
        if (StringUtils.isBlank(innerBillType) || innerBillId == null || Long.valueOf(0L).equals(innerBillId)) {
            return;
        }
        try {
            OperateOption option = OperateOption.create();
            OperationResult result = OperationServiceHelper.executeOperate(
                    "unaudit", innerBillType,
                    new Object[] {innerBillId}, option);
            if (result == null || !result.isSuccess()) {
                String errorDetail = "";
                if (result != null && result.getAllErrorInfo() != null
                        && !result.getAllErrorInfo().isEmpty()) {
                    errorDetail = result.getAllErrorInfo().get(0).getMessage();
                }
                throw new KDBizException(
                        String.format(ResManager.loadKDString(
                                        "内部预算单反审核失败: %1$s",
                                        "BudgetBillDtlFormPlugin_4",
                                        "mmc-pmpd-formplugin", new Object[0]),
                                errorDetail));
            }
        } catch (Exception ex) {
            LOG.error("Unaudit inner bill failed, innerBillType={}, innerBillId={}", innerBillType, innerBillId, ex);
            throw ex;
        }
    }

    /**
     * Marks the inner bill as rejected by setting isrejected and saving it. It is skipped under
     * the same id checks as unauditInnerBill, and when the bill cannot be loaded.
     */
    private void updateInnerBillRejectStatus(String innerBillType, Object innerBillId) {
        if (StringUtils.isBlank(innerBillType) || innerBillId == null || Long.valueOf(0L).equals(innerBillId)) {
            return;
        }
        DynamicObject innerBill = BusinessDataServiceHelper.loadSingle(innerBillId, innerBillType);
        if (innerBill == null) {
            return;
        }
        innerBill.set("isrejected", true);
        SaveServiceHelper.update(innerBill);
    }

    /**
     * Brings the parent's entry rows of the current inner bill type in line with the database.
     * Rows of that type whose PK is no longer stored are deleted, and field values of rows still
     * present are copied over. The parent and this page's entries are then refreshed. The only
     * caller has already returned on a blank inner bill type. Failures are logged and not shown to
     * the user.
     */
    private void reloadParentEntriesAndRefreshDtl(IFormView mainView, Object billPK, String entityName) {
        try {
            DynamicObject billFromDb = BusinessDataServiceHelper.loadSingle(billPK, entityName);
            if (billFromDb == null) {
                return;
            }
            String innerBillType = getCurrentInnerBillType();
            DynamicObjectCollection dbEntries = billFromDb.getDynamicObjectCollection("entryentity");
            // Build set of PKs from database truth
            Set<Object> dbEntryPks = new HashSet<>();
            if (dbEntries != null) {
                for (DynamicObject dbRow : dbEntries) {
                    Object pk = dbRow.getPkValue();
                    if (pk != null) {
                        dbEntryPks.add(pk);
                    }
                }
            }

            IDataModel parentModel = mainView.getModel();
            int parentRowCount = parentModel.getEntryRowCount("entryentity");

            // Step 1: delete stale rows from parent model (reverse order), for current innerBillType only
            List<Integer> rowsToDelete = new ArrayList<>();
            // Collecting from the last row down gives descending indexes, so the batch delete does
            // not shift rows still waiting to be removed.
            for (int i = parentRowCount - 1; i >= 0; i--) {
                DynamicObject parentRow = parentModel.getEntryRowEntity("entryentity", i);
                if (parentRow == null) {
                    continue;
                }
                DynamicObject innerBillObj = parentRow.getDynamicObject("innerbillentityid");
                String rowType = innerBillObj != null ? innerBillObj.getString("number") : null;
                if (!innerBillType.equals(rowType)) {
                    continue;
                }
                Object rowPk = parentRow.getPkValue();
                if (!dbEntryPks.contains(rowPk)) {
                    rowsToDelete.add(i);
                }
            }
            if (!rowsToDelete.isEmpty()) {
                int[] deleteIndexes = new int[rowsToDelete.size()];
                for (int i = 0; i < rowsToDelete.size(); i++) {
                    deleteIndexes[i] = rowsToDelete.get(i);
                }
                parentModel.deleteEntryRows("entryentity", deleteIndexes);
            }

            // Step 2: sync field values of surviving rows from dbEntries
            if (dbEntries != null) {
                // The row count is read again because the deletions above shortened the entry.
                parentRowCount = parentModel.getEntryRowCount("entryentity");
                for (DynamicObject dbRow : dbEntries) {
                    Object dbRowPk = dbRow.getPkValue();
                    if (dbRowPk == null) {
                        continue;
                    }
                    for (int i = 0; i < parentRowCount; i++) {
                        DynamicObject parentRow = parentModel.getEntryRowEntity("entryentity", i);
                        if (parentRow == null) {
                            continue;
                        }
                        if (dbRowPk.equals(parentRow.getPkValue())) {
                            // Field copy
                            for (Object prop : dbRow.getDynamicObjectType().getProperties()) {
                                if (!(prop instanceof IFieldHandle)) {
                                    continue;
                                }
                                String propName = ((IDataEntityProperty) prop).getName();
                                // id and seq are skipped so each parent row keeps its own key and
                                // position. Nested collections are skipped, and only properties
                                // the parent row type also has are written through setValue.
                                if ("dynamicProperty".equals(propName) || "dynamicObjectType".equals(propName)
                                        || "id".equals(propName) || "seq".equals(propName)) {
                                    continue;
                                }
                                Object val = dbRow.get(propName);
                                if (val instanceof DynamicObjectCollection) {
                                    continue;
                                }
                                if (parentRow.getDynamicObjectType().getProperties().containsKey(propName)) {
                                    parentModel.setValue(propName, val, i);
                                }
                            }
                            break;
                        }
                    }
                }
            }

            // The parent view is refreshed and pushed to the client first, so loadEntryData reads
            // the updated parent rows.
            mainView.updateView("entryentity");
            getView().sendFormAction(mainView);
            loadEntryData();
        } catch (Exception ex) {
            LOG.error("Reload parent entries and refresh dtl failed", ex);
        }
    }
}
