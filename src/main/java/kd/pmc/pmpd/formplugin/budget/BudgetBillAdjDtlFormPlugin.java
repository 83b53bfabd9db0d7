/*
 * Drives the detail grid of a project budget adjustment bill, whose rows mirror rows of the main
 * bill's entryentity. ADD rows are entered by hand, and each one is copied at once into a new
 * parent row whose key is written back into detailentryid. MODIFY and DELETE rows come from
 * entries picked from the linked pmpd_budgetbill in a list dialog; the picked entries are pushed
 * through BOTP to pmpd_xbudgetbill, and the converted entries are merged straight into the parent
 * grid. The parent view is the state that every sync, delete and filter reads: it is found by
 * findMainBillView, or else by the plain parent view. Its billstatus gates every edit. Field locks
 * are recomputed after entries load and whenever adjusttype changes.
 */
package kd.pmc.pmpd.formplugin.budget;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.productdept.ProductDeptQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.pmc.pmpd.common.consts.BudgetBillConsts;
import kd.pmc.pmpd.common.helper.WbsQueryHelper;

/**
 * 项目预算调整单分录插件
 *
 * adjusttype 类型：ADD / MODIFY / DELETE
 * - ADD：新增行，可编辑
 * - MODIFY/DELETE：从项目预算分录选行，BOTP 下推后写入父分录（只读）
 * - DELETE：新值字段清0，netadjust = -beforebudgetamt
 * - MODIFY/ADD：netadjust = budgetamt - beforebudgetamt
 */
public class BudgetBillAdjDtlFormPlugin extends AbstractBudgetDtlFormPlugin
        implements BeforeF7SelectListener {

    /**
     * Key of the cost item field, and the itemtype values that narrow its F7 list by budget type
     * in beforeF7Select.
     */
    private static final String FIELD_COST_ITEM_ID = "costitemid";
    private static final String EXPENSE_ITEM_FIELD_TYPE = "itemtype";
    private static final String EXPENSE_ITEM_TYPE_MFGCOST = "mfgcost";
    private static final String EXPENSE_ITEM_TYPE_PROJEXP = "projexp";

    /**
     * Hooks this plugin as the F7 listener of wbsid, costitemid and deptid, so beforeF7Select runs
     * for all three. A control that is absent from the layout is skipped.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit wbsEdit = (BasedataEdit) this.getView().getControl("wbsid");
        if (wbsEdit != null) {
            wbsEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit costItemEdit = (BasedataEdit) this.getView().getControl(FIELD_COST_ITEM_ID);
        if (costItemEdit != null) {
            costItemEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit deptEdit = (BasedataEdit) this.getView().getControl("deptid");
        if (deptEdit != null) {
            deptEdit.addBeforeF7SelectListener(this);
        }
        // 注册工具栏按钮（bar_adjust=选行调整, bar_delete=选行删除）
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterBindData(EventObject e) {
        // The base binding runs first; org is then set from the caller's orgId so that the
        // department F7 can read it later.
        super.afterBindData(e);
        // 从 customParam 取 orgId 设定 org 字段
        setOrgFromCustomParam();
    }

    /**
     * 从 customParam 中读取 orgId，设到 org 引用字段
     */
    private void setOrgFromCustomParam() {
        // orgId is used only when it arrives as a Number greater than zero and loads as a bos_org
        // record; otherwise org is left as it was.
        Object orgIdObj = this.getView().getFormShowParameter().getCustomParam("orgId");
        if (orgIdObj instanceof Number) {
            long orgId = ((Number) orgIdObj).longValue();
            if (orgId > 0) {
                DynamicObject orgObj = BusinessDataServiceHelper.loadSingle(
                        orgId, "bos_org");
                if (orgObj != null) {
                    this.getModel().setValue("org", orgObj);
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The draft check comes after the base handler, so super.itemClick runs even on a
        // non-draft bill; only the two picking buttons below are blocked.
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (!this.isParentBillDraft()) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "当前单据非暂存状态，不允许操作。",
                    "BudgetBillAdjDtlFormPlugin_3", "mmc-pmpd-formplugin", new Object[0]));
            return;
        }
        // bar_adjust opens the picker for MODIFY and bar_delete for DELETE. The chosen type
        // travels on as the close callback id.
        if ("bar_adjust".equals(key)) {
            this.openBudgetEntryList("MODIFY");
        } else if ("bar_delete".equals(key)) {
            this.openBudgetEntryList("DELETE");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        if ("wbsid".equals(fieldKey)) {
            // WBS：按父单据 project 过滤
            Object projectId = this.getProjectIdFromParent();
            // When no project is found, no filter is added and the WBS list is not restricted.
            if (projectId != null) {
                // A project key that is not numeric falls back to 0 for the WBS query.
                long pid = (projectId instanceof Number) ? ((Number) projectId).longValue() : 0L;
                List<Map<String, Object>> wbsList = WbsQueryHelper.queryWbsByProjectId(pid);
                Set<Long> wbsIds = new HashSet<>(wbsList.size());
                for (Map<String, Object> row : wbsList) {
                    // Only numeric fwbsid values are collected; rows without one are skipped.
                    Object wbsId = row.get("fwbsid");
                    if (wbsId instanceof Number) {
                        wbsIds.add(((Number) wbsId).longValue());
                    }
                }
                // When the project has no WBS, the filter id = 0 matches nothing, so the list
                // shows no rows instead of every WBS.
                if (!wbsIds.isEmpty()) {
                    e.addCustomQFilter(new QFilter("id", "in", wbsIds));
                } else {
                    // 无数据时限制不可选择
                    e.addCustomQFilter(new QFilter("id", "=", 0L));
                }
            }
        } else if (FIELD_COST_ITEM_ID.equals(fieldKey)) {
            // 费用项目：按预算类型过滤费用项目类型
            String innerBillType = this.getCurrentInnerBillType();
            // Only the two expense budget types narrow itemtype. Material budgets and any other
            // type see all cost items.
            if ("pmpd_mfgcostbudget".equals(innerBillType)) {
                e.addCustomQFilter(new QFilter(EXPENSE_ITEM_FIELD_TYPE, "=", EXPENSE_ITEM_TYPE_MFGCOST));
            } else if ("pmpd_projexpbudget".equals(innerBillType)) {
                e.addCustomQFilter(new QFilter(EXPENSE_ITEM_FIELD_TYPE, "=", EXPENSE_ITEM_TYPE_PROJEXP));
            }
        } else if ("deptid".equals(fieldKey)) {
            // 部门：按 org 过滤生产部门
            Long orgId = this.getOrgIdFromModel();
            // Without an org id greater than zero, department choices are not filtered.
            if (orgId != null && orgId > 0) {
                // Zero is removed before the emptiness check, so a result that holds only 0 leaves
                // the list unfiltered rather than restricted to nothing.
                Set<Long> deptIds = ProductDeptQueryHelper.getProductDeptIds(orgId);
                // 去掉无效的 0
                deptIds.remove(0L);
                if (!deptIds.isEmpty()) {
                    e.addCustomQFilter(new QFilter("id", "in", deptIds));
                }
            }
            // 部门单选
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            // Single select is set on every department F7, whether or not a filter was added.
            listShowParameter.setMultiSelect(false);
        }
    }

    /**
     * 从父单据（主表单）获取项目ID
     *
     * 优先取 findMainBillView()，否则取父视图，再获取 project 字段值
     */
    private Object getProjectIdFromParent() {
        // Returns the project primary key, or null when no view or no project is found. The WBS F7
        // treats null as "add no filter".
        IFormView mainView = this.findMainBillView();
        if (mainView == null) {
            mainView = this.getView().getParentView();
        }
        if (mainView == null) {
            return null;
        }
        DynamicObject projectObj = (DynamicObject) mainView.getModel().getValue("project");
        return projectObj != null ? projectObj.getPkValue() : null;
    }

    /**
     * 从 org 字段获取组织ID
     */
    private Long getOrgIdFromModel() {
        Object orgObj = this.getModel().getValue("org");
        if (orgObj instanceof DynamicObject) {
            // Only an id greater than zero counts. A zero or missing id yields null, and the
            // department F7 then skips its filter.
            long orgId = ((DynamicObject) orgObj).getLong("id");
            if (orgId > 0) {
                return orgId;
            }
        }
        return null;
    }

    @Override
    protected void onAfterLoadEntry() {
        // 加载分录数据后，根据单据状态及 adjusttype 控制字段可编辑性
        applyAdjustTypeEditable();
        // Both steps read the parent bill status, so every entry load picks up the current status
        // of the main bill.
        refreshToolbarVisibility();
    }

    /**
     * 新增/删除/选行操作前，非暂存状态阻止
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // A null source means there is nothing to check.
        FormOperate operate = (FormOperate) e.getSource();
        if (operate == null) {
            return;
        }
        // Unlike itemClick, this check also blocks add and deleteentry. Other operations pass even
        // on a non-draft bill.
        String operateKey = operate.getOperateKey();
        // 非暂存状态禁止新增/删除/选行(MODIFY/DELETE)操作
        if (!this.isParentBillDraft()
                && ("add".equals(operateKey)
                || "deleteentry".equals(operateKey)
                || "bar_adjust".equals(operateKey)
                || "bar_delete".equals(operateKey))) {
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString(
                    "当前单据非暂存状态，不允许操作。",
                    "BudgetBillAdjDtlFormPlugin_2", "mmc-pmpd-formplugin", new Object[0]));
        }
    }

    /**
     * 判断父单据（主表单）是否为暂存状态
     */
    private boolean isParentBillDraft() {
        // A missing view counts as not draft, which closes every gate. An empty or absent
        // billstatus counts as draft, so a new unsaved bill stays editable. Otherwise only status
        // A is draft.
        IFormView parentView = this.findMainBillView();
        if (parentView == null) {
            parentView = this.getView().getParentView();
        }
        if (parentView == null) {
            return false;
        }
        String billStatus = parentView.getModel().getDataEntity()
                .getString("billstatus");
        if (billStatus == null || billStatus.isEmpty()) {
            return true;
        }
        return "A".equals(billStatus);
    }

    /**
     * 刷新工具栏按钮可见性
     */
    private void refreshToolbarVisibility() {
        // Shows the add, baritemap3 and picking buttons only while the bill is draft; all four are
        // hidden together otherwise.
        boolean isDraft = this.isParentBillDraft();
        this.getView().setVisible(isDraft,
                "bar_add", "baritemap3", "bar_adjust", "bar_delete");
    }

    /**
     * 新增行后处理：新增行 adjusttype 默认=ADD；删除行后同步删除父分录行
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        if ("add".equals(opKey)) {
            // 新增行默认 adjusttype=ADD
            int rowCount = this.getModel().getEntryRowCount("entryentity");
            if (rowCount > 0) {
                // Order matters here. adjusttype and innerbillentityid are set before the sync
                // copies them into the new parent row, and the sync writes back the detailentryid
                // that later parent-row deletion depends on.
                int newRowIndex = rowCount - 1;
                this.getModel().setValue("adjusttype",
                        "ADD", newRowIndex);
                // 设置 innerbillentityid（当前分页类型对应的分录定义）
                String innerBillType = this.getCurrentInnerBillType();
                // innerbillentityid is filled from the parent's record for the current budget
                // type, because syncSingleRowToParent reads it from this row.
                if (innerBillType != null) {
                    DynamicObject dtlRow = this.getModel()
                            .getEntryRowEntity("entryentity", newRowIndex);
                    if (dtlRow != null) {
                        DynamicObject innerBillObj = this.findInnerBillObjFromParent(innerBillType);
                        if (innerBillObj != null) {
                            this.getModel().setValue("innerbillentityid",
                                    innerBillObj, newRowIndex);
                        }
                    }
                }
                // 新增行立即同步到父分录并回写 detailentryid
                this.syncSingleRowToParent(newRowIndex);
                // 新增行可编辑
                this.setRowEditable(newRowIndex, true);
            }
        } else if ("deleteentry".equals(opKey)) {
            // 删除分录行后：同步删除父主表对应行
            this.deleteParentRowsByDeletedDtl();
        }
    }

    /**
     * 删除分录行后：比对分录与父主表的 detailentryid，删除父主表中不存在于分录的行
     */
    private void deleteParentRowsByDeletedDtl() {
        // Works by difference rather than by the deleted rows: every detailentryid still present
        // in this grid marks a parent row to keep.
        IFormView parentView = this.findMainBillView();
        if (parentView == null) {
            parentView = this.getView().getParentView();
        }
        if (parentView == null) {
            return;
        }
        IDataModel dtlModel = this.getModel();
        IDataModel parentModel = parentView.getModel();

        // Detail rows without a detailentryid add nothing, so they protect no parent row.
        Set<Object> activeParentPks = new HashSet<>(dtlModel.getEntryRowCount("entryentity"));
        for (int i = 0; i < dtlModel.getEntryRowCount("entryentity"); i++) {
            Object detailEntryId = dtlModel.getValue(FIELD_DETAIL_ENTRY_ID, i);
            if (detailEntryId != null) {
                activeParentPks.add(detailEntryId);
            }
        }

        List<Integer> deleteIndexes = new ArrayList<>();
        for (int i = 0; i < parentModel.getEntryRowCount("entryentity"); i++) {
            DynamicObject parentRow = parentModel.getEntryRowEntity("entryentity", i);
            if (parentRow == null) {
                continue;
            }
            Object parentPk = parentRow.getPkValue();
            if (parentPk == null) {
                continue;
            }
            // A parent row is removed only when its key is unmatched and its innerbillentityid
            // number equals the current budget type. Rows of other types, and rows with no type,
            // are always kept.
            if (!activeParentPks.contains(parentPk)) {
                DynamicObject innerBillObj = parentRow.getDynamicObject("innerbillentityid");
                String innerBillType = this.getCurrentInnerBillType();
                if (innerBillType != null && innerBillObj != null
                        && innerBillType.equals(innerBillObj.getString("number"))) {
                    deleteIndexes.add(i);
                }
            }
        }

        if (!deleteIndexes.isEmpty()) {
            // Indexes are gathered in one ascending pass and handed to deleteEntryRows in a single
            // call.
            int[] indexes = new int[deleteIndexes.size()];
            for (int i = 0; i < deleteIndexes.size(); i++) {
                indexes[i] = deleteIndexes.get(i);
            }
            parentModel.deleteEntryRows("entryentity", indexes);
            // Sends the parent view's changes to its page, since this plugin's own view does not
            // show the parent grid.
            this.getView().sendFormAction(parentView);
            LOG.info("deleteParentRowsByDeletedDtl: 同步删除父分录行, count={}", indexes.length);
        }
    }

    /**
     * 从调整单分录行同步数据到父主表（新增一行父分录）
     *
     * 并额外填充 srcbudgetid/srcbilltype/srcbillno/innerbillentityid/adjusttype
     */
    @Override
    protected void syncSingleRowToParent(int dtlRowIndex) {
        IFormView parentView = this.findMainBillView();
        if (parentView == null) {
            parentView = this.getView().getParentView();
        }
        if (parentView == null) {
            return;
        }

        DynamicObject dtlRow = this.getModel().getEntryRowEntity(
                "entryentity", dtlRowIndex);
        if (dtlRow == null) {
            return;
        }

        IDataModel parentModel = parentView.getModel();
        // Each call appends exactly one parent row. Calling it twice for the same detail row gives
        // two parent rows, and only the second key stays in detailentryid.
        int newParentRowIdx = parentModel.createNewEntryRow("entryentity");
        DynamicObject newParentRow = parentModel.getEntryRowEntity("entryentity", newParentRowIdx);
        Object parentRowPk = newParentRow.getPkValue();
        // A key that is null or not positive is replaced with a fresh id from
        // T_PMPD_XBUDGET_ENTRY. This gives the row a positive key before that key is written back
        // to detailentryid.
        if (parentRowPk == null || (parentRowPk instanceof Number && ((Number) parentRowPk).longValue() <= 0)) {
            parentRowPk = DB.genLongId("T_PMPD_XBUDGET_ENTRY");
            newParentRow.set("id", parentRowPk);
        }
        // 复制分录行字段到父分录行
        copyDtlRowToParentRow(parentModel, newParentRowIdx, dtlRow, newParentRow);

        // 填充 srcbudgetid/srcbilltype/srcbillno：从主表单获取 budgetid 和 budgetno
        IFormView mainView = this.findMainBillView();
        // Only the main bill view supplies budgetid and budgetno. When only the plain parent view
        // was found, the three source fields stay unset.
        if (mainView != null) {
            // budgetid may hold a base data object or a raw key; either way, the primary key is
            // what gets stored.
            Object srcBudgetId = mainView.getModel().getValue("budgetid");
            if (srcBudgetId instanceof DynamicObject) {
                srcBudgetId = ((DynamicObject) srcBudgetId).getPkValue();
            }
            safeSetValue(parentModel, newParentRowIdx, "srcbudgetid", srcBudgetId);
            safeSetValue(parentModel, newParentRowIdx, "srcbilltype",
                    "pmpd_budgetbill");
            Object budgetNo = mainView.getModel().getValue("budgetno");
            safeSetValue(parentModel, newParentRowIdx, "srcbillno", budgetNo);
        }

        // innerbillentityid：从调整单分录行取值
        Object innerBillTypeVal = this.getModel().getValue("innerbillentityid", dtlRowIndex);
        safeSetValue(parentModel, newParentRowIdx, "innerbillentityid", innerBillTypeVal);

        // adjusttype：从分录行取值
        Object adjustTypeVal = this.getModel().getValue("adjusttype", dtlRowIndex);
        // A detail row whose adjusttype is still empty is recorded in the parent as ADD.
        if (adjustTypeVal == null) {
            adjustTypeVal = "ADD";
        }
        safeSetValue(parentModel, newParentRowIdx, "adjusttype", adjustTypeVal);

        // 将父分录行 pk 写回分录行的 detailentryid
        if (parentRowPk != null) {
            // This write-back links the detail row to its parent row; deleteParentRowsByDeletedDtl
            // matches rows by this link.
            this.getModel().setValue(FIELD_DETAIL_ENTRY_ID, parentRowPk, dtlRowIndex);
        }

        LOG.info("syncSingleRowToParent: 新增父分录行, pk={}, detailentryid set to dtlRow[{}]", parentRowPk, dtlRowIndex);
        // Sent last, after all values and the write-back are set, so the parent page shows the
        // finished row.
        this.getView().sendFormAction(parentView);
    }

    /**
     * 字段联动处理
     *
     * adjusttype 变化时动态控制字段可编辑性
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("adjusttype".equals(e.getProperty().getName())) {
            // Only the first change in the set is read, so a change that spans several rows
            // relocks just one row.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            Object newVal = e.getChangeSet()[0].getNewValue();

            // 所有 adjusttype 变化：先锁定所有字段，再按新类型解锁
            this.setAllFieldsLocked(rowIndex);
            // Locking first and then unlocking makes the row's state depend only on the new value.
            // Switching from ADD to MODIFY leaves the row fully read-only, and switching back to
            // ADD reopens the ADD_TYPE_EDITABLE_FIELDS.
            if ("ADD".equals(newVal)) {
                this.setRowEditable(rowIndex, true);
            }
            // MODIFY/DELETE：保持全锁定（只读）
        } else if ("budgetamt".equals(e.getProperty().getName())) {
            // The net change of a MODIFY or ADD row follows its amount; a DELETE row keeps its
            // -beforebudgetamt.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            Object adjustType = this.getModel().getValue("adjusttype", rowIndex);
            if ("MODIFY".equals(adjustType) || "ADD".equals(adjustType)) {
                this.getModel().setValue("netadjust", netAdjust((BigDecimal) this.getModel().getValue("budgetamt", rowIndex),
                        (BigDecimal) this.getModel().getValue("beforebudgetamt", rowIndex)), rowIndex);
            }
        }
    }

    /**
     * The net change of a row: budgetamt less beforebudgetamt, an empty value counting as 0.
     */
    private static BigDecimal netAdjust(BigDecimal budgetAmt, BigDecimal beforeBudgetAmt) {
        return (budgetAmt == null ? BigDecimal.ZERO : budgetAmt).subtract(beforeBudgetAmt == null ? BigDecimal.ZERO : beforeBudgetAmt);
    }

    /**
     * 所有前值字段（调整单专属）
     */
    private static final String[] ALL_BEFORE_FIELDS = {
            "beforeqty", "beforeprice", "beforerate", "beforestdhours", "beforebudgetamt", "netadjust"
    };

    /**
     * 材料预算前值字段
     */
    private static final String[] MAT_BEFORE_FIELDS = {
            "beforeqty", "beforeprice"
    };

    /**
     * 制造费用前值字段
     */
    private static final String[] MFG_BEFORE_FIELDS = {
            "beforerate", "beforestdhours"
    };

    /**
     * 通用前值字段（所有类型都显示）
     */
    private static final String[] COMMON_BEFORE_FIELDS = {
            "beforebudgetamt", "netadjust"
    };

    /**
     * 按预算类型控制调整单专属字段可见性
     *
     * 调用父类处理通用字段，然后按分页类型处理调整单专属字段：
     * - 全部 before 字段默认不可见
     * - 按预算类型显示对应字段
     */
    @Override
    protected void applyFieldVisibility(String innerBillType) {
        // The base class handles the shared fields first. The before-value fields are then hidden
        // and reshown here, so the settings made here win.
        super.applyFieldVisibility(innerBillType);

        // 默认隐藏所有 before 字段
        for (String field : ALL_BEFORE_FIELDS) {
            this.getView().setVisible(false, field);
        }

        // 按预算类型显示对应 before 字段
        if ("pmpd_materialbudget".equals(innerBillType)) {
            // Material shows beforeqty and beforeprice, and manufacturing cost shows beforerate
            // and beforestdhours. Any other type, such as project expense, shows only the common
            // pair.
            for (String field : MAT_BEFORE_FIELDS) {
                this.getView().setVisible(true, field);
            }
        } else if ("pmpd_mfgcostbudget".equals(innerBillType)) {
            for (String field : MFG_BEFORE_FIELDS) {
                this.getView().setVisible(true, field);
            }
        }

        // 通用 before 字段始终显示
        for (String field : COMMON_BEFORE_FIELDS) {
            // beforebudgetamt and netadjust are shown for every type, including a null type.
            this.getView().setVisible(true, field);
        }
    }

    /**
     * 所有需要控制可编辑性的数据字段（含 adjusttype 与前值字段）
     */
    private static final String[] ALL_DTL_EDITABLE_FIELDS = {
            "wbsid", "materialid", "costitemid", "deptid", "unitid", "pricesource", "year",
            "qty", "price", "budgetamt", "rate", "stdhours",
            "adjusttype", "beforeqty", "beforeprice", "beforerate", "beforestdhours",
            "beforebudgetamt", "netadjust"
    };

    /**
     * 根据单据状态和 adjusttype 控制字段可编辑性
     *
     * - 暂存状态 + ADD 类型：设为可编辑
     * - 非暂存状态：全字段不可编辑
     */
    private void applyAdjustTypeEditable() {
        // On a draft bill, only ADD rows are unlocked. MODIFY and DELETE rows are not touched here
        // and keep whatever lock state they already have.
        boolean isDraft = this.isParentBillDraft();
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        if (!isDraft) {
            // 非暂存状态：全部行全部数据字段不可编辑
            for (int i = 0; i < rowCount; i++) {
                // On a non-draft bill, every field of every row is locked, adjusttype included.
                this.setAllFieldsLocked(i);
            }
            return;
        }
        // 暂存状态：ADD 行可编辑
        for (int i = 0; i < rowCount; i++) {
            Object adjustType = this.getModel().getValue("adjusttype", i);
            if ("ADD".equals(adjustType)) {
                this.setRowEditable(i, true);
            }
        }
    }

    /**
     * 锁定指定行的所有数据字段
     */
    private void setAllFieldsLocked(int rowIndex) {
        // Works on the given row only, one setEnable call per field. The list includes adjusttype
        // and all before-value fields.
        for (String field : ALL_DTL_EDITABLE_FIELDS) {
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{field});
        }
    }

    /**
     * 按行设置字段可编辑性
     *
     * @param rowIndex 行索引
     * @param editable true-可编辑, false-只读
     */
    private void setRowEditable(int rowIndex, boolean editable) {
        // The fields that reopen come from BudgetBillConsts.ADD_TYPE_EDITABLE_FIELDS, not from the
        // lock list. A field missing from that constant stays locked after setAllFieldsLocked.
        for (String field : BudgetBillConsts.ADD_TYPE_EDITABLE_FIELDS) {
            this.getView().setEnable(Boolean.valueOf(editable), rowIndex, new String[]{field});
        }
    }

    // ==================== MODIFY/DELETE 选行流程 ====================

    /**
     * 打开项目预算单列表选择分录（多选）
     *
     * 按关联的预算单、当前预算类型过滤，并排除已选分录
     */
    private void openBudgetEntryList(String adjustType) {
        // Needs the main bill view itself; the plain parent view fallback used elsewhere is not
        // accepted, and the user gets a tip instead.
        IFormView mainView = this.findMainBillView();
        if (mainView == null) {
            this.getView().showTipNotification(ResManager.loadKDString("无法定位项目预算调整单主页面。",
                    "BudgetBillAdjDtlFormPlugin_0", "mmc-pmpd-formplugin", new Object[0]));
            return;
        }

        // 获取当前单据的预算单 ID
        Object budgetBillId = mainView.getModel().getValue("budgetid");
        if (budgetBillId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前调整单未关联项目预算单，无法选择分录。",
                    "BudgetBillAdjDtlFormPlugin_1", "mmc-pmpd-formplugin", new Object[0]));
            return;
        }
        if (budgetBillId instanceof DynamicObject) {
            // budgetid may be a base data object or a raw key; the id filter below needs the key.
            budgetBillId = ((DynamicObject) budgetBillId).getPkValue();
        }

        // 预算类型（当前分页对应的 innerbillentityid）
        String innerBillType = this.getCurrentInnerBillType();
        // 已关联的源预算分录ID（排除掉已选过的）
        Set<Object> existingSourceEntryIds = this.collectExistingSourceEntryIds(innerBillType);

        // 构建过滤条件
        List<QFilter> filters = new ArrayList<>(4);
        // The list is limited to the one linked budget bill. With a null innerBillType, entries of
        // every type are offered.
        filters.add(new QFilter("id", "=", budgetBillId));
        // 按预算类型过滤
        if (innerBillType != null) {
            filters.add(new QFilter(
                    "entryentity.innerbillentityid.number",
                    "=", innerBillType));
        }
        // 排除已选分录
        if (!existingSourceEntryIds.isEmpty()) {
            // Entries that the parent already references through srcbudgetentryid for this type
            // are not offered again. An empty set adds no filter.
            filters.add(new QFilter(
                    "entryentity.id",
                    "not in", existingSourceEntryIds.toArray()));
        }

        // 打开项目预算单据列表
        ListShowParameter showParam = ShowFormHelper.createShowListForm(
                "pmpd_budgetbill", true);
        // Uses a layout form with entryentity as the selected entity, so the returned rows are
        // entry rows. ismergerows set to false keeps each entry on its own list line.
        showParam.setBillFormId("pmpd_budgetbill_layout");
        showParam.setSelectedEntity("entryentity");
        // 不合并行
        showParam.setCustomParam("ismergerows", Boolean.FALSE);
        showParam.getListFilterParameter().setQFilters(filters);

        // 按调整类型区分回调标识
        String callbackId = "MODIFY".equals(adjustType)
                ? "adjust_callback" : "delete_callback";
        // The callback id carries the adjust type to closedCallBack: adjust_callback for MODIFY,
        // and delete_callback for any other value.
        showParam.setCloseCallBack(new CloseCallBack(this, callbackId));

        this.getView().showForm(showParam);
    }

    /**
     * 收集父分录中已存在的源分录ID（按预算类型过滤），用于弹框排除已选行
     *
     * 遍历主表单 entryentity 分录行，按 innerbillentityid 过滤，
     * 收集 srcbudgetentryid 值（即源预算分录ID）
     */
    private Set<Object> collectExistingSourceEntryIds(String innerBillType) {
        // With a null type, every parent row counts; otherwise, rows without innerbillentityid or
        // of another type are skipped. Example: parent rows of types pmpd_materialbudget and
        // pmpd_mfgcostbudget with source ids 11 and 22 give {11} on the material tab.
        Set<Object> result = new HashSet<>();
        IFormView parentView = this.findMainBillView();
        if (parentView == null) {
            parentView = this.getView().getParentView();
        }
        if (parentView == null) {
            return result;
        }
        IDataModel parentModel = parentView.getModel();
        int rowCount = parentModel.getEntryRowCount("entryentity");
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = parentModel.getEntryRowEntity("entryentity", i);
            if (row == null) {
                continue;
            }
            // 按预算类型过滤
            if (innerBillType != null) {
                DynamicObject innerBillObj = row.getDynamicObject(
                        "innerbillentityid");
                if (innerBillObj == null || !innerBillType.equals(innerBillObj.getString("number"))) {
                    continue;
                }
            }
            // 收集 srcbudgetentryid（源预算分录ID）
            Object sourceEntryId = row.get("srcbudgetentryid");
            if (sourceEntryId != null) {
                result.add(sourceEntryId);
            }
        }
        return result;
    }

    /**
     * 弹框关闭回调：处理 adjust_callback/delete_callback 选行结果
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // A dialog closed without a selection returns null data and changes nothing. Action ids
        // other than the two picker ids are ignored here.
        String actionId = event.getActionId();
        if (event.getReturnData() == null) {
            return;
        }

        if ("adjust_callback".equals(actionId) || "delete_callback".equals(actionId)) {
            handleBudgetAdjustCallBack(event, actionId);
        }
    }

    /**
     * 处理 MODIFY/DELETE 选行回调（统一流程，仅 adjusttype 不同）
     */
    private void handleBudgetAdjustCallBack(ClosedCallBackEvent event, String actionId) {
        // Any id other than adjust_callback becomes DELETE; closedCallBack passes only the two
        // known ids.
        String adjustType = "adjust_callback".equals(actionId)
                ? "MODIFY" : "DELETE";

        // 从回调参数中获取选中的行
        SelectedEntryContext ctx = this.collectSelectedEntryContext(event);
        // Nothing is pushed when no row was picked.
        if (ctx.selectedRows.isEmpty()) {
            return;
        }

        // BOTP 下推
        ConvertOperationResult pushResult = this.executeBotpPushForAdjust(ctx.selectedRows);
        // A failed push stops before the parent is touched. A null result shows the message with
        // an empty detail.
        if (pushResult == null || !pushResult.isSuccess()) {
            String detail = pushResult != null ? pushResult.getMessage() : "";
            this.getView().showTipNotification(String.format(ResManager.loadKDString("BOTP下推失败：%1$s",
                    "BudgetBillAdjDtlFormPlugin_4", "mmc-pmpd-formplugin", new Object[0]), detail));
            return;
        }

        // 将下推结果合并进主表单 entryentity
        IFormView parentView = this.findMainBillView();
        if (parentView == null) {
            parentView = this.getView().getParentView();
        }
        if (parentView == null) {
            return;
        }
        IDataModel parentModel = parentView.getModel();

        // 当前分页对应的 innerbillentityid
        String innerBillType = this.getCurrentInnerBillType();
        // An empty string is passed when no type is set, so the lookup gets a value rather than
        // null.
        DynamicObject innerBillObj = this.findInnerBillObjFromParent(innerBillType != null ? innerBillType : "");

        // 将下推结果中的分录按 adjusttype 逐行写入父分录
        int addedCount = this.extractAndMergeEntries(parentModel, pushResult, adjustType, innerBillObj);
        // Only when rows were added is this grid reloaded and the parent page refreshed.
        if (addedCount > 0) {
            this.loadEntryData();
            this.getView().sendFormAction(parentView);
            LOG.info("handleBudgetAdjustCallBack: {} 类型新增 {} 行分录", adjustType, addedCount);
        }
    }

    /**
     * 从弹框回调事件中收集选中的行（ListSelectedRow 格式，供 BOTP 下推使用）
     */
    private SelectedEntryContext collectSelectedEntryContext(ClosedCallBackEvent event) {
        // Copies the returned rows into a fresh context and drops nulls; a null or empty return
        // gives an empty list.
        ListSelectedRowCollection selectedRows =
                (ListSelectedRowCollection) event.getReturnData();
        SelectedEntryContext ctx = new SelectedEntryContext();
        if (selectedRows == null || selectedRows.isEmpty()) {
            return ctx;
        }
        for (int i = 0; i < selectedRows.size(); i++) {
            ListSelectedRow row = selectedRows.get(i);
            if (row != null) {
                ctx.selectedRows.add(row);
            }
        }
        return ctx;
    }

    /**
     * 执行 BOTP 下推（调整单场景）：pmpd_budgetbill → pmpd_xbudgetbill
     */
    private ConvertOperationResult executeBotpPushForAdjust(List<ListSelectedRow> selectedRows) {
        // Pushes the picked budget bill entries to pmpd_xbudgetbill under a fixed rule id. The
        // target bills are read back from the result in extractAndMergeEntries.
        PushArgs pushArgs = new PushArgs();
        // 源实体
        pushArgs.setSourceEntityNumber("pmpd_budgetbill");
        // 目标实体
        pushArgs.setTargetEntityNumber("pmpd_xbudgetbill");
        pushArgs.setBuildConvReport(true);
        // 转换规则 ID
        pushArgs.setRuleId("2484255900559224832");
        pushArgs.setSelectedRows(selectedRows);
        return ConvertServiceHelper.push(pushArgs);
    }

    /**
     * 从下推结果中提取分录，按 adjusttype 写入父主表分录
     *
     * - MODIFY：直接读取下推结果写入，netadjust=budgetamt-beforebudgetamt
     * - DELETE：读取下推结果后，qty/price/budgetamt/rate/stdhours=0，netadjust=-beforebudgetamt
     */
    private int extractAndMergeEntries(IDataModel parentModel,
                                       ConvertOperationResult pushResult,
                                       String adjustType,
                                       DynamicObject innerBillObj) {
        // 加载下推生成的目标单据
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("pmpd_xbudgetbill");
        // Target bills are loaded with loadRefence against the pmpd_xbudgetbill metadata. When
        // there are no targets, zero rows are added.
        List<DynamicObject> targetBills = pushResult.loadTargetDataObjects(
                BusinessDataServiceHelper::loadRefence, targetMainType);
        if (targetBills == null || targetBills.isEmpty()) {
            return 0;
        }

        int totalAdded = 0;
        // The fallback source budget id is read once and used for every target bill.
        Object srcBudgetId = this.getSourceBudgetId();
        for (DynamicObject targetBill : targetBills) {
            if (targetBill == null) {
                continue;
            }
            DynamicObjectCollection pushEntries = targetBill.getDynamicObjectCollection(
                    "entryentity");
            if (pushEntries == null || pushEntries.isEmpty()) {
                continue;
            }
            // 批量新增行并批量生成 pk
            int count = pushEntries.size();
            // Rows are built in two passes. First, all parent rows are appended and those without
            // a positive key are noted; then keys for those rows are fetched in one genLongIds
            // call.
            int[] rowIndices = new int[count];
            List<Integer> needGenIdxList = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                rowIndices[i] = parentModel.createNewEntryRow("entryentity");
                DynamicObject newRow = parentModel.getEntryRowEntity("entryentity", rowIndices[i]);
                Object pk = newRow.getPkValue();
                if (pk == null || (pk instanceof Number && ((Number) pk).longValue() <= 0)) {
                    needGenIdxList.add(rowIndices[i]);
                }
            }
            if (!needGenIdxList.isEmpty()) {
                // generatedIds[k] pairs with needGenIdxList[k]. For example, if rows 5 and 7 lack
                // keys, two ids are fetched and the first goes to row 5.
                long[] generatedIds = DB.genLongIds("T_PMPD_XBUDGET_ENTRY", needGenIdxList.size());
                for (int k = 0; k < needGenIdxList.size(); k++) {
                    int rowIdx = needGenIdxList.get(k);
                    DynamicObject row = parentModel.getEntryRowEntity("entryentity", rowIdx);
                    row.set("id", generatedIds[k]);
                }
            }
            // 逐行复制字段
            for (int i = 0; i < count; i++) {
                DynamicObject pushEntry = pushEntries.get(i);
                int rowIdx = rowIndices[i];
                // The copy runs first, so the values set after it override any same-named value
                // from the pushed entry: adjusttype, innerbillentityid, the source fields and the
                // DELETE zeroing.
                this.copyPushEntryToParentRow(parentModel, rowIdx, pushEntry);
                // 填充调整单专属字段
                safeSetValue(parentModel, rowIdx, "adjusttype", adjustType);
                safeSetValue(parentModel, rowIdx, "innerbillentityid", innerBillObj);
                // srcbudgetid/srcbilltype/srcbillno 优先从下推结果取值
                this.setSourceBillFieldsFromPush(parentModel, rowIdx, pushEntry, srcBudgetId);
                // DELETE 类型：新值字段清0，前值字段保留
                if ("DELETE".equals(adjustType)) {
                    // 数量、单价、预算金额清0
                    safeSetValue(parentModel, rowIdx, "qty", BigDecimal.ZERO);
                    // The before-value fields copied from the pushed entry are left untouched;
                    // only the new values are cleared.
                    safeSetValue(parentModel, rowIdx, "price", BigDecimal.ZERO);
                    safeSetValue(parentModel, rowIdx, "budgetamt", BigDecimal.ZERO);
                    // rate/stdhours 清0
                    safeSetValue(parentModel, rowIdx, "rate", BigDecimal.ZERO);
                    safeSetValue(parentModel, rowIdx, "stdhours", BigDecimal.ZERO);
                    // 调整金额 = -beforebudgetamt
                    BigDecimal beforeBudgetAmt = pushEntry.getBigDecimal("beforebudgetamt");
                    if (beforeBudgetAmt != null) {
                        safeSetValue(parentModel, rowIdx, "netadjust",
                                beforeBudgetAmt.negate());
                    }
                } else if ("MODIFY".equals(adjustType)) {
                    // 调整金额 = budgetamt - beforebudgetamt
                    safeSetValue(parentModel, rowIdx, "netadjust",
                            netAdjust(pushEntry.getBigDecimal("budgetamt"), pushEntry.getBigDecimal("beforebudgetamt")));
                }
            }
            // count is the number of pushed entries, so the total equals the rows appended to the
            // parent across all target bills.
            totalAdded += count;
        }
        return totalAdded;
    }

    /**
     * 复制 pushEntry 字段到父主表行（按字段名逐个赋值）
     */
    private void copyPushEntryToParentRow(IDataModel parentModel, int parentRowIdx,
                                          DynamicObject pushEntry) {
        // Copies by matching property name. Only field properties are taken; id and seq are
        // skipped, so the parent row keeps its own key and order. Collections are skipped as well.
        DynamicObject parentRow = parentModel.getEntryRowEntity("entryentity", parentRowIdx);
        if (parentRow == null) {
            return;
        }
        // 仅复制字段属性
        Iterator<?> it = pushEntry.getDynamicObjectType().getProperties().iterator();
        while (it.hasNext()) {
            Object prop = it.next();
            if (!(prop instanceof IFieldHandle)) {
                continue;
            }
            String propName = ((IDataEntityProperty) prop).getName();
            // 跳过系统字段
            if ("id".equals(propName) || "seq".equals(propName)
                    || "dynamicProperty".equals(propName)
                    || "dynamicObjectType".equals(propName)) {
                continue;
            }
            Object val = pushEntry.get(propName);
            // 跳过子分录集合
            if (val instanceof DynamicObjectCollection) {
                continue;
            }
            if (parentRow.getDynamicObjectType().getProperties()
                    .containsKey(propName)) {
                // Set through the model's setValue with the row index, unlike the direct row.set
                // used for generated ids, and only when the parent row type has a property of that
                // name.
                parentModel.setValue(propName, val, parentRowIdx);
            }
        }
    }

    /**
     * 从下推结果 pushEntry 设置源单据字段到父分录行
     *
     * - srcbudgetid：下推结果有值则使用，否则取源预算单 id
     * - srcbilltype：下推结果有值则使用，否则为 pmpd_budgetbill
     * - srcbillno：下推结果有值时赋值
     */
    private void setSourceBillFieldsFromPush(IDataModel parentModel, int rowIdx,
                                             DynamicObject pushEntry, Object fallbackSrcBudgetId) {
        // srcbudgetid：下推结果优先，fallback 源预算 id
        Object srcBudgetId = pushEntry.get("srcbudgetid");
        if (srcBudgetId == null && fallbackSrcBudgetId != null) {
            srcBudgetId = fallbackSrcBudgetId;
        }
        if (srcBudgetId != null) {
            safeSetValue(parentModel, rowIdx, "srcbudgetid", srcBudgetId);
        }
        // srcbilltype：下推结果优先，否则默认 pmpd_budgetbill
        Object srcBillType = pushEntry.get("srcbilltype");
        // srcbilltype is always written, defaulting to pmpd_budgetbill. srcbillno is written only
        // when the pushed entry has one.
        if (srcBillType != null) {
            safeSetValue(parentModel, rowIdx, "srcbilltype", srcBillType);
        } else {
            safeSetValue(parentModel, rowIdx, "srcbilltype",
                    "pmpd_budgetbill");
        }
        // srcbillno：下推结果优先
        Object srcBillNo = pushEntry.get("srcbillno");
        if (srcBillNo != null) {
            safeSetValue(parentModel, rowIdx, "srcbillno", srcBillNo);
        }
    }

    /**
     * 获取源预算单 id
     */
    private Object getSourceBudgetId() {
        // Returns null when the main bill view is missing; a budget id stored as base data is
        // reduced to its primary key.
        IFormView mainView = this.findMainBillView();
        if (mainView == null) {
            return null;
        }
        Object srcBudgetId = mainView.getModel().getValue("budgetid");
        if (srcBudgetId instanceof DynamicObject) {
            return ((DynamicObject) srcBudgetId).getPkValue();
        }
        return srcBudgetId;
    }

    /**
     * 选中行上下文（用于 BOTP 下推）
     */
    private static class SelectedEntryContext {
        /**
         * Holds only non-null picked rows, which are handed to the BOTP push as its selected rows.
         */
        final List<ListSelectedRow> selectedRows = new ArrayList<>();
    }
}
