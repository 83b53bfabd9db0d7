/*
 * Keeps two entry grids in step: a backend entry holding the persisted budget rows, and a display
 * entry whose fields carry a "_v" suffix and mirror a filtered subset of those rows. A WBS tree,
 * built from the project's WBS list and kept in a hidden WBS entry, drives the filter. Clicking or
 * searching a node writes the node id and its id set into the page cache, and doLoadBackendToDtl
 * rebuilds the display entry from the backend rows whose WBS is in that set. Edits, added rows and
 * deletions on the display entry are pushed back to the backend through BudgetBillEntrySyncHelper,
 * matched by the row id copied across. Around the price-fetch operation, prices are cached before
 * it runs and compared afterwards, so only rows whose price changed get their amount recalculated.
 */
package kd.pmc.pmpd.formplugin.budget;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.productdept.ProductDeptQueryHelper;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmc.pmpd.business.helper.BudgetBillEntrySyncHelper;
import kd.pmc.pmpd.common.budget.AmountCalcModel;
import kd.pmc.pmpd.common.helper.WbsQueryHelper;

/**
 * Bill plugin that also listens to WBS tree clicks, search-box Enter, and the F7 pickers of the
 * wbsid_v and deptid_v display fields. Most state lives in the page cache under string keys:
 * "wbs_selected_node_id" (the clicked or found node), "wbs_selected_ids" (JSON list of WBS ids
 * used to filter the display rows), the search keys below, and "fetchprice_entry_ids" (prices
 * cached across the fetch-price operation).
 */
public class IntBudgetTplFormPlugin extends AbstractBillPlugIn implements TreeNodeClickListener, SearchEnterListener, BeforeF7SelectListener {
    private static final Log LOG = LogFactory.getLog(IntBudgetTplFormPlugin.class);
    private static final String KEY_SEARCH = "searchap";
    /**
     * Page cache key under which saveRootNode stores the JSON of the whole tree, starting at the
     * virtual root.
     */
    private static final String CACHE_ROOT_NODE = "wbs_root_node";
    /**
     * The last search text. When the same text is entered again, the cached match list is reused
     * so that repeated Enter presses step through the matches instead of searching again.
     */
    private static final String CACHE_OLD_SEARCH_TEXT = "old_searchtext";
    /**
     * Index of the next match to focus in the cached match list, stored as a decimal string; it
     * wraps to the start once it passes the end.
     */
    private static final String CACHE_SEARCH_INDEX = "search_index";
    /**
     * JSON list of the TreeNode matches found for the text stored under CACHE_OLD_SEARCH_TEXT.
     */
    private static final String CACHE_SEARCH_NODES = "search_nodes";
    /**
     * Depth limit passed to TreeNode.getTreeNode when expandAncestors looks nodes up in the
     * in-memory tree.
     */
    private static final int MAX_LEVEL = 50;
    private static final String KEY_LABEL_AP = "labelap";
    /**
     * Persisted budget detail entry, the source of truth that gets saved.
     */
    private static final String BACKEND_ENTRY = "entryentity";
    /**
     * Display entry shown to the user; each of its rows mirrors one backend row and carries that
     * row's id.
     */
    private static final String DTL_ENTRY = "entryentity_v";

    /**
     * The display field key is the backend field key plus this suffix, for example "qty" on the
     * backend and "qty_v" on the display; both sync directions rely on this naming.
     */
    private static final String DTL_SUFFIX = "_v";

    private static final String FIELD_WBS_ID_V = "wbsid_v";
    private static final String FIELD_DEPTID_V = "deptid_v";

    /**
     * Virtual root with id "0", built by buildTreeView or rebuildSearchTreeFromEntry. When it is
     * null or has no children, loadRootNode rebuilds it from the WBS entry instead of relying on
     * earlier state.
     */
    private TreeNode rootNode;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each control is looked up and null-checked, so registration still works on a layout
        // without that control.
        TreeView treeView = this.getControl("treeviewap");
        if (treeView != null) {
            treeView.addTreeNodeClickListener(this);
        }
        Search search = this.getControl(KEY_SEARCH);
        if (search != null) {
            search.addEnterListener(this);
        }
        // Handled in itemClick, which opens the reject-record list.
        this.addItemClickListeners("btnrejectrecord");

        // Both display pickers share one listener; beforeF7Select tells them apart by property
        // name.
        BasedataEdit wbsIdVEdit = this.getControl(FIELD_WBS_ID_V);
        if (wbsIdVEdit != null) {
            wbsIdVEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit deptIdVEdit = this.getControl(FIELD_DEPTID_V);
        if (deptIdVEdit != null) {
            deptIdVEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 页面数据绑定完成后，加载 WBS 树并填充 DTL 明细，更新节点标签
     * Load WBS tree and populate DTL entries after data binding, update node label
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Order matters. The tree is built first, which may restore the cached selection. The
        // display rows are then loaded using the cached WBS ids, and finally the label is
        // refreshed from the cached node id.
        loadWbsTreeFromEntry();
        doLoadBackendToDtl();
        updateNodeLabel();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();

        // A project change rebuilds the WBS entry and the tree and reloads the display rows; it
        // returns at once because "project" is not a display field.
        if ("project".equals(propName)) {
            fillWbsByProject();
            return;
        }

        // Toggling "include lower levels" recomputes the id set of the current node, which may
        // widen or narrow the visible rows.
        if ("iscontainlower".equals(propName)) {
            onIsContainLowerChanged();
            return;
        }

        // From here on only display fields ("_v" suffix) are synced; every other property change
        // stops here.
        if (!propName.endsWith(DTL_SUFFIX)) {
            return;
        }

        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet == null || changeSet.length == 0) {
            return;
        }
        // Only the first change's row type is checked. A "_v" field that belongs to some other
        // entity stops the sync. When the change has no data entity, the check is skipped and the
        // sync goes ahead.
        ChangeData firstChange = changeSet[0];
        if (firstChange.getDataEntity() != null) {
            String entityName = firstChange.getDataEntity().getDynamicObjectType().getName();
            if (!DTL_ENTRY.equals(entityName)) {
                return;
            }
        }
        // Strips the suffix to get the backend key, for example "price_v" becomes "price".
        String backendFieldKey = propName.substring(0, propName.length() - DTL_SUFFIX.length());
        // Each changed display row index is passed with the model to the helper, which locates the
        // matching backend row and writes the new value there.
        for (ChangeData change : changeSet) {
            int dtlIdx = change.getRowIndex();
            Object newValue = change.getNewValue();
            BudgetBillEntrySyncHelper.syncFieldToBackend(this.getModel(), dtlIdx, backendFieldKey, newValue);
        }
        // The backend grid is refreshed once, after all rows in the change set are written.
        this.getView().updateView(BACKEND_ENTRY);
    }

    /**
     * 操作执行前：保存/提交前清理空行，删除行前同步后台，取价前缓存单价并同步行选择状态
     * Before operation: remove empty rows on save/submit, sync backend on delete,
     * cache prices and sync selection state before price fetch
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Cast from the event source; a null operation means there is nothing to inspect.
        FormOperate operate = (FormOperate) e.getSource();
        if (operate == null) {
            return;
        }
        String opKey = operate.getOperateKey();
        // On save or submit, display rows whose "_v" fields are all empty are dropped together
        // with their backend rows, so blank rows are not persisted.
        if ("save".equals(opKey) || "submit".equals(opKey)) {
            removeEmptyDtlRows();
        }
        // Backend rows are deleted by primary key here, before the operation removes the display
        // rows, while the selected rows and their ids can still be read.
        if ("deleteentry_v".equals(opKey)) {
            handleDtlDeleteRows();
        }
        // The fetch-price operation needs at least one selected display row; without one it is
        // cancelled with a tip.
        if ("quoteop".equals(opKey)) {
            EntryGrid dtlGrid = this.getControl(DTL_ENTRY);
            int[] selectedRows = dtlGrid == null ? null : dtlGrid.getSelectRows();
            if (selectedRows == null || selectedRows.length == 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择预算详情记录。", "IntBudgetTplFormPlugin_2",
                        "mmc-pmpd-formplugin"));
                e.setCancel(true);
                return;
            }
            // Prices must be cached before the fetch changes them. The backend selection is then
            // set to match, so the operation works on the backend rows that mirror the chosen
            // display rows.
            cachePreFetchPrices(selectedRows);
            syncDtlSelectionToBackend();
        }
    }

    /**
     * 窗口关闭前，防止 _v 字段修改误标记 DataChanged 导致关闭提示
     * Before close, prevent _v field modifications from setting DataChanged to avoid close prompt
     */
    @Override
    public void beforeClosed(kd.bos.form.events.BeforeClosedEvent e) {
        // Every display reload and "_v" edit marks the model as changed. When no persisted simple
        // field of a stored header or of any backend row is dirty and no stored backend row was
        // deleted, the flag is cleared so that closing does not show the unsaved-changes prompt.
        super.beforeClosed(e);
        if (!hasPersistedFieldChanges()) {
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * 操作执行后：刷新分解结构时填充 WBS，取价操作成功后按差异重新计算金额
     * After operation: fill WBS on structure refresh, recalculate amount after fetch price
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Refreshing the WBS structure re-queries the project's WBS list and rebuilds the entry,
        // the tree and the display rows.
        if ("refreshwbsstruct".equals(operateKey)) {
            fillWbsByProject();
        }
        // The price-change pass runs only when the fetch operation reports success.
        if ("quoteop".equals(operateKey)
            && afterDoOperationEventArgs.getOperationResult() != null
            && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            onFetchPriceFinished();
        }
    }

    /**
     * 取价完成：比较取价前后价格差异，仅对差异行重算金额
     * On fetch price finished: compare pre/post prices, recalculate amount for changed rows only
     */
    private void onFetchPriceFinished() {
        // Chain of steps. The cached prices are parsed (null if none were cached). The changed row
        // ids are found (null if no map or no calc model). Those rows are recalculated, their new
        // prices are copied to the display rows, and the cache key is dropped so the next fetch
        // starts clean. Example: row 101 priced 10 before and 12 after is recalculated, while row
        // 102 priced 10 before and after is left alone.
        Map<Long, BigDecimal> preFetchPriceMap = parsePreFetchPriceMap();
        Set<Long> priceChangedIds = filterPriceChangedEntries(preFetchPriceMap);
        calcAmountByCalcModel(priceChangedIds);
        BudgetBillEntrySyncHelper.syncBackendPriceToDtl(this.getView(), priceChangedIds);
        this.getView().updateView(BACKEND_ENTRY);
        this.getView().getPageCache().remove("fetchprice_entry_ids");
    }

    /**
     * 对指定 ID 集合的行遍历重算，根据单据类型分发到对应公式
     * Iterate over given entry IDs and recalculate using the form-specific AmountCalcModel
     *
     * @param priceChangedIds 需要重算的后台行 ID 集合, null 或空则不重算
     */
    private void calcAmountByCalcModel(Set<Long> priceChangedIds) {
        if (priceChangedIds == null || priceChangedIds.isEmpty()) {
            return;
        }
        // The formula is chosen by the bill's entity type name; a null model means this bill type
        // has no formula, so nothing is recalculated.
        String entityType = this.getModel().getDataEntityType().getName();
        AmountCalcModel calcModel = BudgetBillEntrySyncHelper.createCalcModel(entityType);
        if (calcModel == null) {
            return;
        }

        int rowCount = this.getModel().getEntryRowCount(BACKEND_ENTRY);
        // Scans every backend row and matches by row id, not by display index, so the display
        // filter and display order do not matter.
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = this.getModel().getEntryRowEntity(BACKEND_ENTRY, i);
            if (row == null) {
                continue;
            }
            long rowId = row.getLong("id");
            if (!priceChangedIds.contains(rowId)) {
                continue;
            }
            // A null result keeps the old amount. The value is written on the row entity directly
            // rather than through the model's setValue.
            BigDecimal amount = calcModel.calculate(row);
            if (amount != null) {
                row.set(calcModel.getAmountField(), amount);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Picks the filter by which display field opened the picker.
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if (FIELD_WBS_ID_V.equals(fieldKey)) {
            // wbsid_v，设置过滤为树中的 WBS
            Set<Long> treeWbsIds = collectTreeWbsIds();
            if (treeWbsIds.isEmpty()) {
                return;
            }
            // 取当前选中的 WBS ids 与树中的 WBS ids 取交集
            Set<Long> currentWbsIds = BudgetBillEntrySyncHelper.getCurrentWbsIds(this.getView());

            if (currentWbsIds != null && !currentWbsIds.isEmpty()) {
                treeWbsIds.retainAll(currentWbsIds);
            }

            // An empty intersection adds no filter. Example: tree {1,2,3} with selection {2,9}
            // gives filter id in {2}; selection {9} gives an empty intersection, so the picker is
            // not filtered.
            if(!treeWbsIds.isEmpty()){
                beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", treeWbsIds));
            }

        } else if (FIELD_DEPTID_V.equals(fieldKey)) {
            // deptid_v 字段，根据 org 字段设置过滤
            filterDeptByOrg(beforeF7SelectEvent);
        }


    }

    /**
     * 根据组织过滤部门（按产品部门过滤）
     */
    private void filterDeptByOrg(BeforeF7SelectEvent event) {
        // With no org, or an org id of 0, the picker is left untouched, including its multi-select
        // setting.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            return;
        }

        Long orgId = org.getLong("id");
        if (orgId == 0) {
            return;
        }

        // 获取组织下的产品部门
        Set<Long> deptIds = ProductDeptQueryHelper.getProductDeptIds(orgId);
        // Id 0 is removed so that a placeholder entry does not enter the filter.
        deptIds.remove(0L);
        if (!deptIds.isEmpty()) {
            event.addCustomQFilter(new QFilter("id", "in", deptIds));
        }
        // 设置为非多选
        ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
        listShowParameter.setMultiSelect(false);
    }

    /**
     * 收集 WBS 分录（树）中的 WBS ids
     */
    private Set<Long> collectTreeWbsIds() {
        // Reads the hidden WBS entry rather than the TreeView, so the result matches whatever the
        // tree was built from.
        int wbsCount = this.getModel().getEntryRowCount("wbsentryentity");
        if (wbsCount <= 0) {
            return new HashSet<>(0);
        }
        Set<Long> wbsIds = new HashSet<>(wbsCount);
        for (int i = 0; i < wbsCount; i++) {
            // Accepts either a loaded basedata object or a raw number; rows without a WBS give 0
            // and are skipped.
            long wbsId = getLongFromValue(this.getModel().getValue("wwbsid", i));
            if (wbsId != 0) {
                wbsIds.add(wbsId);
            }
        }
        return wbsIds;
    }

    /**
     * Null or any other type yields 0, which callers treat as "no WBS".
     */
    private static long getLongFromValue(Object value) {
        if (value != null) {
            if (value instanceof DynamicObject) {
                return ((DynamicObject) value).getLong("id");
            }
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
        }
        return 0;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Only the reject-record button is handled; other items fall through to the base class.
        if ("btnrejectrecord".equals(evt.getItemKey())) {
            showRejectRecordView();
        }
    }

    /**
     * 弹出驳回记录列表
     */
    private void showRejectRecordView() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // 获取源预算单据ID字段（字段名：budgetbillid）
        Object budgetBillId = dataEntity.get("budgetbillid");
        // budgetbillid may come back as a basedata object or as a raw value; an object is
        // unwrapped to its primary key so the helper always receives a plain id.
        if (budgetBillId instanceof DynamicObject) {
            budgetBillId = ((DynamicObject) budgetBillId).getPkValue();
        }

        String entityName = this.getModel().getDataEntityType().getName();

        // The bill's own entity name is passed along with the view and the source bill id.
        RejectRecordViewHelper.showRejectRecordView(this.getView(), budgetBillId, entityName);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        // Only rows added to the display entry need a backend twin; other entries are ignored.
        if (!DTL_ENTRY.equals(entryName)) {
            return;
        }
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        if (rowDataEntities == null || rowDataEntities.length == 0) {
            return;
        }
        // 获取 WBS 节点 ID，用于自动填充 wbsid_v
        String selectedNodeId = this.getView().getPageCache().get("wbs_selected_node_id");
        long autoFillWbsId = parseAutoFillWbsId(selectedNodeId);

        // Backend row counts before and after are compared; a mismatch with the number of added
        // rows is only logged, not corrected.
        int backendBefore = this.getModel().getEntryRowCount(BACKEND_ENTRY);
        for (RowDataEntity rowDataEntity : rowDataEntities) {
            int dtlIdx = rowDataEntity.getRowIndex();
            // The WBS is filled first, then one backend row is created for this display row index
            // through the helper.
            if (autoFillWbsId > 0) {
                this.getModel().setValue(FIELD_WBS_ID_V, autoFillWbsId, dtlIdx);
            }

            BudgetBillEntrySyncHelper.addBackendRowForDtl(this.getModel(), dtlIdx);
        }
        int backendAfter = this.getModel().getEntryRowCount(BACKEND_ENTRY);
        if (backendAfter - backendBefore != rowDataEntities.length) {
            LOG.warn(
                "[EntrySync] afterAddRow row count drift: backendBefore={}, added={}, backendAfter={}",
                backendBefore, rowDataEntities.length, backendAfter);
        }
        // The backend grid is refreshed once after all added rows are handled.
        this.getView().updateView(BACKEND_ENTRY);
    }

    /**
     * 阻止 clearNoDataRow() 删除空的 entryentity_v 行
     * Prevent clearNoDataRow() from deleting empty entryentity_v rows
     */
    @Override
    public void beforeDeleteRow(kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs e) {
        // Only display-entry deletions are inspected; deletions on other entries proceed as usual.
        super.beforeDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        if (DTL_ENTRY.equals(entryName)) {
            // 调用栈中含 clearNoDataRow 时取消删除
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            for (StackTraceElement frame : stack) {
                if ("clearNoDataRow".equals(frame.getMethodName())) {
                    e.setCancel(true);
                    LOG.info(
                        "[IntBudgetTpl] beforeDeleteRow(DTL): canceled clearNoDataRow deletion, rows={}",
                        Arrays.toString(e.getRowIndexs()));
                    return;
                }
            }
        }
    }

    /**
     * 更新树面板节点标签，显示当前选中的 WBS 编号和名称
     * Update tree panel node label to show current selected WBS number and name
     */
    private void updateNodeLabel() {
        // Reads the selected node id from the page cache, so the label follows the cached
        // selection rather than the tree control's focus.
        String selectedNodeId = this.getView().getPageCache().get("wbs_selected_node_id");
        updateNodeLabel(selectedNodeId);
    }

    /**
     * 根据节点 ID 更新标签文本，在 wbsentryentity 中查找匹配的 WBS 节点
     * Update label text by node ID by looking up the matching WBS node in wbsentryentity
     */
    private void updateNodeLabel(String nodeId) {
        Label label = this.getControl(KEY_LABEL_AP);
        if (label == null) {
            return;
        }

        // The virtual root "0", or no selection, shows an empty label.
        if (StringUtils.isBlank(nodeId) || "0".equals(nodeId)) {
            label.setText("");
            return;
        }

        long targetId;
        try {
            // A node id that is not numeric cannot match a WBS id, so the label is cleared.
            targetId = Long.parseLong(nodeId);
        } catch (NumberFormatException ex) {
            label.setText("");
            return;
        }

        int rowCount = this.getModel().getEntryRowCount("wbsentryentity");
        // Linear scan of the WBS entry for the row whose WBS id equals the node id; if no row
        // matches, the label is cleared.
        for (int i = 0; i < rowCount; i++) {
            DynamicObject wbsObj = (DynamicObject) this.getModel().getValue("wwbsid", i);
            if (wbsObj != null && wbsObj.getLong("id") == targetId) {
                String wbsNo = wbsObj.getString("number");
                String wbsName = wbsObj.getString("name");

                // Localized prefix loaded through ResManager under this resource key.
                String prefix = ResManager.loadKDString("\u5f53\u524d\u8282\u70b9\uff1a", "IntBudgetTplFormPlugin_0", "mmc-pmpd-formplugin");

                // Example: number "1.2" and name "Design" give prefix + "1.2 - Design"; a blank
                // number drops the " - " separator, and a null name adds nothing.
                String displayText = prefix + (StringUtils.isNotBlank(wbsNo) ? wbsNo + " - " : "") + (wbsName != null ? wbsName : "");
                label.setText(displayText);
                return;
            }
        }
        label.setText("");
    }

    private void clearNodeLabel() {
        Label label = this.getControl(KEY_LABEL_AP);
        if (label != null) {
            label.setText("");
        }
    }

    /**
     * WBS 树节点点击事件，根据选中节点置 WBS 选中状态，过滤明细数据
     * WBS tree node click event, set WBS selection state and filter DTL data by selected node
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // A null node id becomes a blank string and the click is ignored.
        Object nodeIdObj = evt.getNodeId();
        String nodeId = nodeIdObj != null ? nodeIdObj.toString() : "";
        if (StringUtils.isBlank(nodeId)) {
            return;
        }

        // Clicking the virtual root clears the selection, so doLoadBackendToDtl shows every
        // backend row.
        if ("0".equals(nodeId)) {
            this.getView().getPageCache().remove("wbs_selected_ids");
            this.getView().getPageCache().remove("wbs_selected_node_id");
        } else {
            this.getView().getPageCache().put("wbs_selected_node_id", nodeId);
            // Stores the node's id set: only the node itself, or the node and all its descendants
            // when iscontainlower is checked.
            List<Long> wbsIds = collectDescendantWbsIds(nodeId);
            String json = SerializationUtils.toJsonString(wbsIds);
            this.getView().getPageCache().put("wbs_selected_ids", json);
        }

        // The label and display rows are refreshed from the cache just written.
        updateNodeLabel();
        doLoadBackendToDtl();
    }

    /**
     * 搜索事件，模糊匹配 WBS 树节点，找到后聚焦并展开父节点
     * Search event, fuzzy match WBS tree nodes, focus and expand parent nodes on match
     */
    @Override
    public void search(SearchEnterEvent evt) {
        String text = evt.getText();
        // Clearing the search box clears the selection and shows all rows; the previous search
        // text and match list stay cached.
        if (StringUtils.isBlank(text)) {
            this.getView().getPageCache().remove("wbs_selected_ids");
            this.getView().getPageCache().remove("wbs_selected_node_id");
            doLoadBackendToDtl();
            return;
        }
        // Uses the in-memory tree, rebuilding it from the WBS entry if needed; with no tree there
        // is nothing to search.
        TreeNode root = loadRootNode();
        if (root == null) {
            return;
        }
        IPageCache pageCache = this.getView().getPageCache();
        List<TreeNode> treeNodes;
        String oldSearchText = pageCache.get(CACHE_OLD_SEARCH_TEXT);
        // The same text as last time reuses the cached matches, so repeated Enter presses cycle
        // through them.
        if (StringUtils.isNotBlank(oldSearchText) && StringUtils.equals(text, oldSearchText)) {
            String cacheNodes = pageCache.get(CACHE_SEARCH_NODES);
            if (StringUtils.isNotBlank(cacheNodes)) {
                treeNodes = SerializationUtils.fromJsonStringToList(cacheNodes, TreeNode.class);
            } else {
                treeNodes = null;
            }
        } else {
            // New text resets the index to the first match and caches the fresh match list.
            pageCache.put(CACHE_OLD_SEARCH_TEXT, text);
            pageCache.put(CACHE_SEARCH_INDEX, String.valueOf(0));
            treeNodes = fuzzySearchNodes(root, text);
            pageCache.put(CACHE_SEARCH_NODES, SerializationUtils.toJsonString(treeNodes));
        }
        // No matches shows a tip and leaves the current selection unchanged.
        if (treeNodes == null || treeNodes.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("搜索已完成，未找到匹配项。",
                            "BudgetBillWbsTreePlugin_1", "mmc-pmpd-formplugin"));
            return;
        }
        TreeView treeView = this.getControl("treeviewap");
        if (treeView == null) {
            return;
        }
        // Example with matches [A,B,C]: Enter focuses A and stores 1, the next Enter B and stores
        // 2, then C and stores 3; the fourth Enter finds 3 equal to the size and wraps to A,
        // storing 1.
        int searchIndex = parseSearchIndex(pageCache.get(CACHE_SEARCH_INDEX));
        if (searchIndex < treeNodes.size()) {
            TreeNode focusedNode = treeNodes.get(searchIndex);
            // Ancestors are expanded top-down before the parent is shown and the match focused, so
            // a deeply nested node is visible.
            expandAncestors(treeView, root, focusedNode.getId());
            treeView.showNode(focusedNode.getParentid());
            treeView.focusNode(focusedNode);
            searchIndex++;
            pageCache.put(CACHE_SEARCH_INDEX, String.valueOf(searchIndex));

            // A found node becomes the selection just as a click would, so the search also filters
            // the display rows.
            String nodeId = focusedNode.getId();
            pageCache.put("wbs_selected_node_id", nodeId);
            List<Long> wbsIds = collectDescendantWbsIds(nodeId);
            String json = SerializationUtils.toJsonString(wbsIds);
            pageCache.put("wbs_selected_ids", json);

            updateNodeLabel();
            doLoadBackendToDtl();
        } else {
            pageCache.put(CACHE_SEARCH_INDEX, String.valueOf(0));
            if (!treeNodes.isEmpty()) {
                // Wrap-around case: restarts at the first match and stores 1, so the next Enter
                // moves to the second match.
                TreeNode focusedNode = treeNodes.get(0);
                expandAncestors(treeView, root, focusedNode.getId());
                treeView.showNode(focusedNode.getParentid());
                treeView.focusNode(focusedNode);
                pageCache.put(CACHE_SEARCH_INDEX, String.valueOf(1));

                String nodeId = focusedNode.getId();
                pageCache.put("wbs_selected_node_id", nodeId);
                List<Long> wbsIds = collectDescendantWbsIds(nodeId);
                String json = SerializationUtils.toJsonString(wbsIds);
                pageCache.put("wbs_selected_ids", json);

                updateNodeLabel();
                doLoadBackendToDtl();
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("已完成搜索。",
                                "BudgetBillWbsTreePlugin_2", "mmc-pmpd-formplugin"));
            }
        }
    }

    // ============================================================
    // WBS 树填充（基于 WBS 按项目查询构建树）
    // ============================================================

    /**
     * 项目变更或刷新分解结构按钮触发
     * Fills the WBS tree based on the selected project.
     * Called when the project field changes or the refresh structure button is clicked.
     */
    private void fillWbsByProject() {
        // The old selection and search text may refer to WBS nodes outside the new tree, so they
        // are cleared first; this also makes buildTreeView focus the root, and the next search
        // of the same text searches the new tree.
        this.getView().getPageCache().remove("wbs_selected_ids");
        this.getView().getPageCache().remove("wbs_selected_node_id");
        this.getView().getPageCache().remove(CACHE_OLD_SEARCH_TEXT);
        clearNodeLabel();

        long projectId = getProjectId();
        List<Map<String, Object>> wbsList;
        // No project gives an empty list, which empties the WBS entry and the tree.
        if (projectId > 0) {
            wbsList = WbsQueryHelper.queryWbsByProjectId(projectId);
        } else {
            wbsList = Collections.emptyList();
        }

        // 填充 WBS 分录
        fillWbsEntry(wbsList);

        // 构建树结构
        buildTreeView(wbsList);

        // 重新加载明细
        doLoadBackendToDtl();
    }

    /**
     * 处理"包含下层树"字段变更：
     * 若存在当前选中的非叶子节点，则按当前勾选状态重新收集节点 ID 存入 pageCache 并刷新明细
     */
    private void onIsContainLowerChanged() {
        String selectedNodeId = this.getView().getPageCache().get("wbs_selected_node_id");
        // With nothing selected there is no id set to recompute.
        if (selectedNodeId == null || selectedNodeId.isEmpty()) {
            return;
        }

        // 叶子节点不需要扩展
        if (isLeafNode(selectedNodeId)) {
            return;
        }

        // collectDescendantWbsIds reads the new checkbox value, so this returns the node alone or
        // the node plus its descendants.
        List<Long> wbsIds = collectDescendantWbsIds(selectedNodeId);
        String json = SerializationUtils.toJsonString(wbsIds);
        this.getView().getPageCache().put("wbs_selected_ids", json);
        doLoadBackendToDtl();
    }

    /**
     * 判断节点是否为叶子节点（wisleaf=true）
     */
    private boolean isLeafNode(String nodeId) {
        long targetId;
        try {
            targetId = Long.parseLong(nodeId);
        } catch (NumberFormatException ex) {
            // A node id that is not numeric matches no WBS row and is treated as a leaf.
            return true;
        }
        int rowCount = this.getModel().getEntryRowCount("wbsentryentity");
        for (int i = 0; i < rowCount; i++) {
            DynamicObject wbsObj = (DynamicObject) this.getModel().getValue("wwbsid", i);
            if (wbsObj != null && wbsObj.getLong("id") == targetId) {
                Object isLeaf = this.getModel().getValue("wisleaf", i);
                // Only an explicit Boolean TRUE counts as a leaf; a null flag is treated as a
                // non-leaf.
                return Boolean.TRUE.equals(isLeaf);
            }
        }
        return true;
    }

    /**
     * 填充 WBS 分录（wbsentryentity）
     */
    private void fillWbsEntry(List<Map<String, Object>> wbsList) {
        // 清空 WBS 分录
        int rowCount = this.getModel().getEntryRowCount("wbsentryentity");
        // Clears the entry by deleting every index from 0 to count-1 in one call.
        if (rowCount > 0) {
            int[] indexes = new int[rowCount];
            for (int i = 0; i < rowCount; i++) {
                indexes[i] = i;
            }
            this.getModel().deleteEntryRows("wbsentryentity", indexes);
        }

        // An empty list still refreshes the view so the cleared grid is shown.
        if (wbsList.isEmpty()) {
            this.getView().updateView("wbsentryentity");
            return;
        }

        for (Map<String, Object> wbsData : wbsList) {
            int rowIndex = this.getModel().createNewEntryRow("wbsentryentity");
            // The casts assume the query returns these exact boxed types under these keys; any
            // other type would throw ClassCastException.
            Long wbsId = (Long) wbsData.get("fwbsid");
            Integer wbsLevel = (Integer) wbsData.get("fwbslevel");
            Boolean isLeaf = (Boolean) wbsData.get("fisleaf");
            Integer sortOrder = (Integer) wbsData.get("fsortorder");
            Long parentWbsId = (Long) wbsData.get("parentWbsId");

            this.getModel().setValue("wwbsid", wbsId, rowIndex);
            this.getModel().setValue("wwbslevel", wbsLevel, rowIndex);
            this.getModel().setValue("wisleaf", isLeaf, rowIndex);
            this.getModel().setValue("wsortorder", sortOrder, rowIndex);
            // A missing parent is stored as 0, which the tree builders treat as "attach to the
            // virtual root".
            this.getModel().setValue("parentwbsid", parentWbsId != null ? parentWbsId : 0L, rowIndex);
        }

        this.getView().updateView("wbsentryentity");
    }

    /**
     * 从 WBS 分录构建树结构（页面初始或重新加载时使用）
     */
    private void loadWbsTreeFromEntry() {
        TreeView treeView = this.getControl("treeviewap");
        if (treeView == null) {
            return;
        }

        int rowCount = this.getModel().getEntryRowCount("wbsentryentity");
        // The tree is cleared even when the entry has no rows, so a stale tree never remains.
        treeView.deleteAllNodes();
        if (rowCount <= 0) {
            return;
        }

        // 从 WBS 分录收集 WBS 行数据
        List<Map<String, Object>> wbsList = new ArrayList<>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            DynamicObject wbsObj = (DynamicObject) this.getModel().getValue("wwbsid", i);
            // Rows without a WBS are skipped and do not appear in the tree.
            if (wbsObj == null) {
                continue;
            }
            Map<String, Object> rowData = new HashMap<>(8);
            long wbsId = wbsObj.getLong("id");
            rowData.put("fwbsid", wbsId);
            rowData.put("fwbsno", wbsObj.getString("number"));
            rowData.put("fwbsname", wbsObj.getString("name"));
            rowData.put("fwbslevel", this.getModel().getValue("wwbslevel", i));
            rowData.put("fisleaf", this.getModel().getValue("wisleaf", i));
            Object parentWbsIdVal = this.getModel().getValue("parentwbsid", i);
            // The parent counts only when stored as a Long; anything else becomes 0 and the node
            // sits at root level.
            long parentWbsId = parentWbsIdVal instanceof Long ? (Long) parentWbsIdVal : 0L;
            rowData.put("parentWbsId", parentWbsId);
            wbsList.add(rowData);
        }

        // 根据 WBS 数据构建树
        buildTreeView(wbsList);
    }

    /**
     * 根据 WBS 的 parentWbsId 构建树结构
     */
    private void buildTreeView(List<Map<String, Object>> wbsList) {
        TreeView treeView = this.getControl("treeviewap");
        if (treeView == null) {
            return;
        }

        // Clears both the control and the field; an empty list leaves rootNode null, which
        // loadRootNode later handles by rebuilding.
        treeView.deleteAllNodes();
        rootNode = null;

        if (wbsList.isEmpty()) {
            return;
        }

        // 虚拟根节点
        rootNode = new TreeNode("", "0",
                ResManager.loadKDString("全部", "BudgetBillWbsTreePlugin_0", "mmc-pmpd-formplugin"), true);

        Map<String, String> parentIdStrMap = new HashMap<>(wbsList.size());
        Map<String, String> displayTextMap = new HashMap<>(wbsList.size());
        List<String> idOrder = new ArrayList<>(wbsList.size());

        for (Map<String, Object> wbsData : wbsList) {
            Long wbsId = (Long) wbsData.get("fwbsid");
            String wbsNo = (String) wbsData.get("fwbsno");
            String wbsName = (String) wbsData.get("fwbsname");
            Long parentWbsId = (Long) wbsData.get("parentWbsId");

            String idStr = String.valueOf(wbsId);
            // 无上级时挂到虚拟根节点
            String parentIdStr;
            // A null or 0 parent attaches the node to the virtual root.
            if (parentWbsId == null || parentWbsId == 0L) {
                parentIdStr = "0";
            } else {
                parentIdStr = String.valueOf(parentWbsId);
            }

            // Label text is "number name", or just the name when the number is blank.
            String displayText = (StringUtils.isNotBlank(wbsNo) ? wbsNo + " " : "") + wbsName;

            parentIdStrMap.put(idStr, parentIdStr);
            displayTextMap.put(idStr, displayText);
            idOrder.add(idStr);
        }

        // Counts children per parent id. Example: A (parent 0), B (parent A), C (parent A) gives
        // {"0":1, A:2}, so A is built with children and B and C without. Here the flag comes from
        // the parent links, not from the stored leaf flag.
        Map<String, Integer> childCountMap = new HashMap<>(wbsList.size() + 1);
        for (Map.Entry<String, String> entry : parentIdStrMap.entrySet()) {
            childCountMap.merge(entry.getValue(), 1, Integer::sum);
        }

        Map<String, TreeNode> nodeMap = new HashMap<>(wbsList.size() + 1);
        nodeMap.put("0", rootNode);
        for (String idStr : idOrder) {
            String parentIdStr = parentIdStrMap.get(idStr);
            String displayText = displayTextMap.get(idStr);
            boolean hasChildren = childCountMap.getOrDefault(idStr, 0) > 0;
            TreeNode node = new TreeNode(parentIdStr, idStr, displayText, hasChildren);
            nodeMap.put(idStr, node);
        }

        // Children are linked in input order. A node whose parent id is neither "0" nor in the
        // list stays unlinked from rootNode's children, though addNode below still adds it to the
        // control.
        for (String idStr : idOrder) {
            TreeNode node = nodeMap.get(idStr);
            TreeNode parentNode = nodeMap.get(parentIdStrMap.get(idStr));
            if (node != null && parentNode != null) {
                List<TreeNode> children = parentNode.getChildren();
                if (children == null) {
                    children = new ArrayList<>();
                    parentNode.setChildren(children);
                }
                children.add(node);
            }
        }

        // The root goes in first, then every node in list order.
        treeView.addNode(rootNode);
        for (Map<String, Object> wbsData : wbsList) {
            Long wbsId = (Long) wbsData.get("fwbsid");
            TreeNode node = nodeMap.get(String.valueOf(wbsId));
            treeView.addNode(node);
        }

        // 缓存根节点
        saveRootNode(rootNode);

        // 若当前已有选中状态（页面加载恢复 or 刷新），则展开并聚焦到选中节点
        String existingWbsIds = this.getView().getPageCache().get("wbs_selected_ids");
        if (existingWbsIds != null && !existingWbsIds.isEmpty()) {
            String selectedNodeId = this.getView().getPageCache().get("wbs_selected_node_id");
            if (StringUtils.isNotBlank(selectedNodeId)) {
                treeView.showNode(selectedNodeId);
                updateNodeLabel(selectedNodeId);
            } else {
                treeView.showNode("0");
                treeView.focusNode(rootNode);
            }
        } else {
            this.getView().getPageCache().remove("wbs_selected_ids");
            this.getView().getPageCache().remove("wbs_selected_node_id");
            treeView.showNode("0");
            treeView.focusNode(rootNode);
        }
    }

    /**
     * 遍歷 wbsentryentity，構建 parentId → childIds 映射，遞歸收集所有子孫 WBS ID（含自身）
     */
    private List<Long> collectDescendantWbsIds(String nodeId) {
        List<Long> result = new ArrayList<>();
        long targetId;
        try {
            // An unparsable id yields an empty list.
            targetId = Long.parseLong(nodeId);
        } catch (NumberFormatException ex) {
            LOG.warn("Invalid nodeId: {}", nodeId);
            return result;
        }
        // The virtual root "0", which a search can reach, stands for every WBS: an empty list,
        // which means no filter.
        if (targetId == 0L) {
            return result;
        }

        // 只有包含下层树才收集子孙，否则只返回当前节点
        Boolean isContainLower = (Boolean) this.getModel().getValue("iscontainlower");
        // Unchecked or null "include lower levels" returns just the node itself.
        if (!Boolean.TRUE.equals(isContainLower)) {
            result.add(targetId);
            return result;
        }
        // 构建 parentId → childIds 映射（父子散列化，确定子孙树）
        int rowCount = this.getModel().getEntryRowCount("wbsentryentity");
        // An empty WBS entry has no links to follow, so only the node itself is returned.
        if (rowCount <= 0) {
            result.add(targetId);
            return result;
        }
        // Maps each parent id to its children, built from the stored parentwbsid; root-level nodes
        // are filed under key 0.
        Map<Long, List<Long>> childrenMap = new HashMap<>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            DynamicObject wbsObj = (DynamicObject) this.getModel().getValue("wwbsid", i);
            if (wbsObj == null) {
                continue;
            }
            long wbsIdVal = wbsObj.getLong("id");
            Object parentWbsIdVal = this.getModel().getValue("parentwbsid", i);
            long parentWbsId = parentWbsIdVal instanceof Long ? (Long) parentWbsIdVal : 0L;
            childrenMap.computeIfAbsent(parentWbsId, k -> new ArrayList<>()).add(wbsIdVal);
        }

        // DFS 递归收集所有子孙（含自身）
        collectAllDescendants(targetId, childrenMap, result);
        return result;
    }

    // ---------- DFS 递归收集所有子孙节点
    private void collectAllDescendants(long nodeId, Map<Long, List<Long>> childrenMap,
                                        List<Long> result) {
        // Pre-order: the node is added before its children. This expects the parent links to form
        // a tree without cycles.
        result.add(nodeId);
        List<Long> children = childrenMap.get(nodeId);
        if (children != null) {
            for (Long childId : children) {
                collectAllDescendants(childId, childrenMap, result);
            }
        }
    }

    private long getProjectId() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Object projectObj = dataEntity.get("project");
        // Any value that is not a basedata object, including null, yields 0, which callers treat
        // as "no project".
        if (projectObj instanceof DynamicObject) {
            return ((DynamicObject) projectObj).getLong("id");
        }
        return 0L;
    }

    private void saveRootNode(TreeNode node) {
        // Serializes the whole tree, since the children are nested inside the root.
        String json = SerializationUtils.toJsonString(node);
        this.getView().getPageCache().put(CACHE_ROOT_NODE, json);
    }

    private TreeNode loadRootNode() {
        // Rebuilds when the field is null or holds only a childless root, so search always works
        // from the current WBS entry.
        if (rootNode == null || rootNode.getChildren() == null || rootNode.getChildren().isEmpty()) {
            rebuildSearchTreeFromEntry();
        }
        return rootNode;
    }

    private void rebuildSearchTreeFromEntry() {
        int rowCount = this.getModel().getEntryRowCount("wbsentryentity");
        // A root is always created, so a caller never gets null. With no rows the tree is just the
        // root, which a search can still match by its own text.
        rootNode = new TreeNode("", "0",
                ResManager.loadKDString("全部", "BudgetBillWbsTreePlugin_0", "mmc-pmpd-formplugin"), true);
        if (rowCount <= 0) {
            return;
        }

        Map<String, TreeNode> nodeMap = new HashMap<>(rowCount + 1);
        nodeMap.put("0", rootNode);
        Map<String, String> parentIdStrMap = new HashMap<>(rowCount);

        for (int i = 0; i < rowCount; i++) {
            DynamicObject wbsObj = (DynamicObject) this.getModel().getValue("wwbsid", i);
            if (wbsObj == null) {
                continue;
            }
            long wbsId = wbsObj.getLong("id");
            String wbsNo = wbsObj.getString("number");
            String wbsName = wbsObj.getString("name");
            // A null or false leaf flag gives a parent node, unlike buildTreeView, which uses the
            // parent links.
            Boolean isLeaf = (Boolean) this.getModel().getValue("wisleaf", i);
            Object parentWbsIdVal = this.getModel().getValue("parentwbsid", i);
            long parentWbsId = parentWbsIdVal instanceof Long ? (Long) parentWbsIdVal : 0L;

            String idStr = String.valueOf(wbsId);
            // A parent of 0 becomes "0", the virtual root's id.
            String parentIdStr = parentWbsId == 0L ? "0" : String.valueOf(parentWbsId);
            boolean isParent = !Boolean.TRUE.equals(isLeaf);
            String displayText = (StringUtils.isNotBlank(wbsNo) ? wbsNo + " " : "") + wbsName;

            TreeNode node = new TreeNode(parentIdStr, idStr, displayText, isParent);
            nodeMap.put(idStr, node);
            parentIdStrMap.put(idStr, parentIdStr);
        }

        // Links in HashMap order, so sibling order may differ from entry order. This tree is used
        // for search and ancestor lookup only and is never added to the control.
        for (Map.Entry<String, String> entry : parentIdStrMap.entrySet()) {
            TreeNode node = nodeMap.get(entry.getKey());
            TreeNode parentNode = nodeMap.get(entry.getValue());
            if (node != null && parentNode != null) {
                List<TreeNode> children = parentNode.getChildren();
                if (children == null) {
                    children = new ArrayList<>();
                    parentNode.setChildren(children);
                }
                children.add(node);
            }
        }
    }

    private void expandAncestors(TreeView treeView, TreeNode root, String nodeId) {
        if (root == null || StringUtils.isBlank(nodeId)) {
            return;
        }
        // Lookup is bounded by MAX_LEVEL; a node not found within it is not expanded.
        TreeNode target = root.getTreeNode(nodeId, MAX_LEVEL);
        if (target == null) {
            return;
        }

        List<String> ancestorIds = new ArrayList<>();
        TreeNode current = target;
        // Walks upward collecting parent ids until a parent id is not found in the tree. Example:
        // D under B under A under the root collects B, A, "0"; the root's blank parent id is
        // skipped.
        while (current != null) {
            String parentId = current.getParentid();
            if (StringUtils.isNotBlank(parentId)) {
                ancestorIds.add(parentId);
            }
            current = root.getTreeNode(parentId, MAX_LEVEL);
        }
        // Reversed to root-first order, so each level is expanded before its child, for example
        // "0", A, B.
        Collections.reverse(ancestorIds);
        for (String ancestorId : ancestorIds) {
            treeView.expand(ancestorId);
        }
    }

    private List<TreeNode> fuzzySearchNodes(TreeNode root, String keyword) {
        List<TreeNode> result = new ArrayList<>();
        if (root == null || StringUtils.isBlank(keyword)) {
            return result;
        }
        // Case-insensitive substring match on node text, comparing both sides in lower case.
        String lowerKeyword = keyword.toLowerCase();
        fuzzySearchNodesRecursive(root, lowerKeyword, result);
        return result;
    }

    private void fuzzySearchNodesRecursive(TreeNode node, String lowerKeyword, List<TreeNode> result) {
        if (node == null) {
            return;
        }
        String nodeText = node.getText();
        // Pre-order, so matches come in tree order and the virtual root is tested too.
        if (nodeText != null && nodeText.toLowerCase().contains(lowerKeyword)) {
            result.add(node);
        }
        List<TreeNode> children = node.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                fuzzySearchNodesRecursive(child, lowerKeyword, result);
            }
        }
    }

    private int parseSearchIndex(String value) {
        // Blank or non-numeric cached values restart at the first match.
        if (StringUtils.isBlank(value)) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private long parseAutoFillWbsId(String selectedNodeId) {
        // Blank or "0" (the virtual root) means no WBS to auto-fill.
        if (StringUtils.isBlank(selectedNodeId) || "0".equals(selectedNodeId)) {
            return 0L;
        }
        try {
            return Long.parseLong(selectedNodeId);
        } catch (NumberFormatException ex) {
            LOG.warn("parseAutoFillWbsId: invalid nodeId={}", selectedNodeId);
            return 0L;
        }
    }

    /**
     * 核心同步：将后台预算详情按 WBS 选择情况同步到前台明细
     * 1. 过滤：后台行 wbsid 存在于当前选中 wbs_ids 中（无选中时加载全部）
     * 2. 全量加载：按选中集合将后台数据加载到 DTL
     */
    private void doLoadBackendToDtl() {
        // 1. 构建显示用的索引映射（只过滤不排序）/ Build display index mapping (filter only)
        int beCount = this.getModel().getEntryRowCount(BACKEND_ENTRY);
        // A null or empty set means no filter, so every backend row is shown.
        Set<Long> currentWbsIds = BudgetBillEntrySyncHelper.getCurrentWbsIds(this.getView());

        // 确定显示的后台行（过滤，无排序）/ Determine displayed backend rows (filter only, no sorting)
        List<DynamicObject> rowsToLoad = new ArrayList<>(beCount);
        for (int i = 0; i < beCount; i++) {
            DynamicObject backendRow = this.getModel().getEntryRowEntity(BACKEND_ENTRY, i);
            if (backendRow == null) {
                continue;
            }

            // When filtering, backend rows with no WBS or WBS id 0 are hidden.
            if (currentWbsIds != null && !currentWbsIds.isEmpty()) {
                DynamicObject wbsObj = backendRow.getDynamicObject("wbsid");
                if (wbsObj == null) {
                    continue;
                }
                long wbsId = wbsObj.getLong("id");
                if (wbsId == 0 || !currentWbsIds.contains(wbsId)) {
                    continue;
                }
            }
            rowsToLoad.add(backendRow);
        }
        // 2. 清空 DTL / Clear DTL
        DynamicObjectCollection dtlCollection = this.getModel().getEntryEntity(DTL_ENTRY);
        // The display entry is cleared and rebuilt from the backend every time, so any value that
        // exists only on a display row is lost; edits must already have reached the backend
        // through propertyChanged.
        dtlCollection.clear();
        // 3. 按选中集合全量加载到 DTL / Load backend rows to DTL for selected WBS ids
        int loadedCount = 0;
        for (DynamicObject backendRow : rowsToLoad) {
            DynamicObject dtlRow = dtlCollection.addNew();
            // 遍历后台分录所有字段
            for (IDataEntityProperty prop : backendRow.getDynamicObjectType().getProperties()) {
                String backendFieldKey = prop.getName();
                if ("id".equals(backendFieldKey) || "seq".equals(backendFieldKey)) {
                    continue;
                }
                String dtlFieldKey = backendFieldKey + DTL_SUFFIX;
                // Setting a key the display row does not have throws; that field is skipped and
                // logged at debug level.
                try {
                    dtlRow.set(dtlFieldKey, backendRow.get(backendFieldKey));
                } catch (Exception ex) {
                    LOG.debug("doLoadBackendToDtl: skip field {}, no matching _v field",
                            dtlFieldKey, ex); // 字段不存在
                }
            }
            // 显式拷贝 id → dtlRow.id，作为前后台行的映射凭据
            long backendPk = backendRow.getLong("id");
            // The display row takes its backend row's primary key; every later mapping goes
            // through getBackendIdx with this id. A backend id of 0 leaves the display id unset,
            // and the id-based loops later skip such rows.
            if (backendPk > 0) {
                dtlRow.set("id", backendPk);
            }
            loadedCount++;
        }

        // The collection was edited directly, so the model's entry cache is updated before the
        // view refresh.
        getModel().updateEntryCache(dtlCollection);
        this.getView().updateView(DTL_ENTRY);
    }

    /**
     * 判断表头或后台分录持久化字段是否有真实修改（含已删除的后台行），
     * 用于 beforeClosed 中决定是否重置 DataChanged 标志，避免 _v 字段修改触发关闭提示
     */
    private boolean hasPersistedFieldChanges() {
        DynamicObject bill = this.getModel().getDataEntity();
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getDynamicObjectType().getName(),
            "id," + BACKEND_ENTRY + ".id", new QFilter[] {new QFilter("id", "=", bill.getPkValue())});
        if (stored != null) {
            // Header fields of a stored bill count too, except iscontainlower, which only filters
            // the display rows.
            List<? extends IDataEntityProperty> headerProps = bill.getDynamicObjectType().getProperties().getSimpleProperties(true);
            for (IDataEntityProperty dp : bill.getDataEntityState().GetDirtyProperties()) {
                if (headerProps.contains(dp) && !"iscontainlower".equals(dp.getName())) {
                    return true;
                }
            }
            // A stored backend row that is no longer in the entry was deleted.
            Set<Object> rowIds = new HashSet<>();
            for (DynamicObject row : this.getModel().getEntryEntity(BACKEND_ENTRY)) {
                rowIds.add(row.getPkValue());
            }
            for (DynamicObject row : stored.getDynamicObjectCollection(BACKEND_ENTRY)) {
                if (!rowIds.contains(row.getPkValue())) {
                    return true;
                }
            }
        }
        int count = this.getModel().getEntryRowCount(BACKEND_ENTRY);
        for (int i = 0; i < count; i++) {
            DynamicObject row = this.getModel().getEntryRowEntity(BACKEND_ENTRY, i);
            if (row == null) {
                continue;
            }

            // Backend rows are checked one at a time; rows with no dirty properties are
            // skipped.
            List<IDataEntityProperty> dirtyProps = row.getDataEntityState().GetDirtyProperties();
            if (dirtyProps == null || dirtyProps.isEmpty()) {
                continue;
            }

            // Persisted names are the row type's simple properties as returned by
            // getSimpleProperties(true); the first dirty property found among them returns true.
            List<? extends IDataEntityProperty> simpleProps = row.getDynamicObjectType().getProperties().getSimpleProperties(true);
            Set<String> persistedNames = new HashSet<>(simpleProps.size());
            for (IDataEntityProperty sp : simpleProps) {
                persistedNames.add(sp.getName());
            }
            for (IDataEntityProperty dp : dirtyProps) {
                if (persistedNames.contains(dp.getName())) {
                    LOG.debug("[DirtyCheck] persisted field changed: row={}, field={}",
                        i, dp.getName());
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 清理空的 DTL 行。若全零值（null/空串/零）则删除，并删除对应的后台行。
     * Removes empty DTL rows where all _v fields are zero-value (null/empty/zero),
     * together with the corresponding backend rows.
     */
    private void removeEmptyDtlRows() {
        int dtlCount = this.getModel().getEntryRowCount(DTL_ENTRY);
        if (dtlCount == 0) {
            return;
        }

        List<Integer> emptyRowIndexes = new ArrayList<>();
        Set<Long> emptyBackendPks = new HashSet<>();

        for (int i = 0; i < dtlCount; i++) {
            DynamicObject dtlRow = this.getModel().getEntryRowEntity(DTL_ENTRY, i);
            if (dtlRow == null) {
                continue;
            }
            // A row is empty when every "_v" field is empty; other fields such as id are ignored.
            if (isDtlRowEmpty(dtlRow)) {
                emptyRowIndexes.add(i);
                long rowId = dtlRow.getLong("id");
                // The backend primary key is collected only when the id resolves to an existing
                // backend row.
                if (rowId > 0) {
                    int backendIdx = BudgetBillEntrySyncHelper.getBackendIdx(this.getModel(), rowId);
                    if (backendIdx >= 0) {
                        emptyBackendPks.add(rowId);
                    }
                }
            }
        }

        if (emptyRowIndexes.isEmpty()) {
            return;
        }

        if (!emptyBackendPks.isEmpty()) {
            // Backend rows are deleted by primary key, so the display positions do not matter.
            BudgetBillEntrySyncHelper.deleteBackendRowsByPks(this.getModel(), emptyBackendPks);
        }

        // Display indexes are collected in ascending order and deleted in one call.
        int[] indexes = new int[emptyRowIndexes.size()];
        for (int i = 0; i < emptyRowIndexes.size(); i++) {
            indexes[i] = emptyRowIndexes.get(i);
        }
        this.getModel().deleteEntryRows(DTL_ENTRY, indexes);
        this.getView().updateView(DTL_ENTRY);
        LOG.debug(
                "[IntBudgetTpl] removeEmptyDtlRows: removed {} empty DTL rows, {} backend rows",
                emptyRowIndexes.size(), emptyBackendPks.size());
    }

    /**
     * 判断 DTL 行所有 _v 字段是否均为空/零值
     */
    private boolean isDtlRowEmpty(DynamicObject dtlRow) {
        for (IDataEntityProperty prop : dtlRow.getDynamicObjectType().getProperties()) {
            String fieldName = prop.getName();
            // Fields without the suffix are ignored; for example, an auto-filled wbsid_v makes a
            // new row non-empty.
            if (!fieldName.endsWith(DTL_SUFFIX)) {
                continue;
            }
            Object value = dtlRow.get(fieldName);
            if (!isEmptyValue(value)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isEmptyValue(Object value) {
        // Null, an empty string, a zero number, or an empty collection count as empty; anything
        // else, including a Boolean or a basedata object, does not.
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return ((String) value).isEmpty();
        }
        if (value instanceof BigDecimal) {
            // signum ignores scale, so 0.00 counts as empty.
            return ((BigDecimal) value).signum() == 0;
        }
        if (value instanceof Number) {
            // Other numeric types are compared as doubles, for example 0L or 0.0f.
            return ((Number) value).doubleValue() == 0.0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        return false;
    }

    /**
     * 删除行操作执行前，按主键精准删除后台预算详情（通过 pk 删除，与来源行顺序无关）
     */
    private void handleDtlDeleteRows() {
        EntryGrid dtlGrid = this.getControl(DTL_ENTRY);
        if (dtlGrid == null) {
            return;
        }
        // Works from the grid's current selection; with none, nothing is removed from the backend.
        int[] selectedRows = dtlGrid.getSelectRows();
        if (selectedRows == null || selectedRows.length == 0) {
            return;
        }

        Set<Long> pksToDelete = new HashSet<>(selectedRows.length);
        for (int rowIdx : selectedRows) {
            DynamicObject dtlRow = this.getModel().getEntryRowEntity(DTL_ENTRY, rowIdx);
            if (dtlRow == null) {
                continue;
            }
            // Rows without a positive id have no backend twin, so they are skipped.
            long pk = dtlRow.getLong("id");
            if (pk > 0) {
                pksToDelete.add(pk);
            }
        }

        if (!pksToDelete.isEmpty()) {
            // Only the backend rows are removed here; the deleteentry_v operation then removes the
            // display rows.
            BudgetBillEntrySyncHelper.deleteBackendRowsByPks(this.getModel(), pksToDelete);
        }
    }

    /**
     * 同步 DTL 明细回后台预算详情：将每个 _v 字段写回后台同名字段（后台存在该字段时）
     */
    private void syncDtlToBackend() {
        int dtlCount = this.getModel().getEntryRowCount(DTL_ENTRY);
        if (dtlCount == 0) {
            return;
        }
        int syncCount = 0;
        for (int i = 0; i < dtlCount; i++) {
            DynamicObject dtlRow = this.getModel().getEntryRowEntity(DTL_ENTRY, i);
            if (dtlRow == null) {
                continue;
            }
            long rowId = dtlRow.getLong("id");
            if (rowId > 0) {
                // Resolves the backend row by primary key, then writes each "_v" value to the
                // unsuffixed field.
                int backendIdx = BudgetBillEntrySyncHelper.getBackendIdx(this.getModel(), rowId);
                DynamicObject backendRow = this.getModel().getEntryRowEntity(BACKEND_ENTRY, backendIdx);
                if (backendRow == null) {
                    continue;
                }
                for (IDataEntityProperty prop : dtlRow.getDynamicObjectType().getProperties()) {
                    String dtlFieldKey = prop.getName();
                    if (!dtlFieldKey.endsWith(DTL_SUFFIX)) {
                        continue;
                    }
                    String backendFieldKey = dtlFieldKey.substring(0, dtlFieldKey.length() - DTL_SUFFIX.length());

                    // Display fields with no matching backend field are skipped.
                    if (!backendRow.getDynamicObjectType().getProperties().containsKey(backendFieldKey)) {
                        continue;
                    }
                    Object value = dtlRow.get(dtlFieldKey);
                    // Goes through the model's setValue, with the backend row index, unlike the
                    // direct row.set in calcAmountByCalcModel.
                    this.getModel().setValue(backendFieldKey, value, backendIdx);
                }
                syncCount++;
            }
        }
        LOG.debug("[IntBudgetTpl] syncDtlToBackend: dtlRows={}, synced={}", dtlCount, syncCount);

    }

    /**
     * 取价前缓存所有已选行的单价（以后台行 ID 为 key），取价后用于比较差异
     * Caches prices for selected entries (keyed by backend row ID) before fetch, used to detect changes after fetch
     */
    private void cachePreFetchPrices(int[] selectedRows) {
        String entityType = this.getModel().getDataEntityType().getName();
        // Without a calc model nothing is cached, so the later parse returns null and no
        // recalculation happens.
        AmountCalcModel calcModel = BudgetBillEntrySyncHelper.createCalcModel(entityType);
        if (calcModel == null) {
            return;
        }

        String priceField = calcModel.getPriceField();
        // Keys are strings because the map goes through JSON; parsePreFetchPriceMap turns them
        // back into longs.
        Map<String, BigDecimal> priceMap = new HashMap<>(selectedRows.length);

        for (int rowIdx : selectedRows) {
            DynamicObject dtlRow = this.getModel().getEntryRowEntity(DTL_ENTRY, rowIdx);
            if (dtlRow == null) {
                continue;
            }

            // Only display rows with a positive id that resolves to a backend row are cached.
            long rowId = dtlRow.getLong("id");
            if (rowId <= 0) {
                continue;
            }

            int backendIdx = BudgetBillEntrySyncHelper.getBackendIdx(this.getModel(), rowId);
            if (backendIdx < 0) {
                continue;
            }

            DynamicObject row = this.getModel().getEntryRowEntity(BACKEND_ENTRY, backendIdx);
            if (row == null) {
                continue;
            }

            BigDecimal price = AmountCalcModel.getBigDecimal(row, priceField);
            // A null price is stored as zero so the later compareTo never meets a null; for
            // example, null before and 5 after counts as a change.
            priceMap.put(String.valueOf(rowId), price != null ? price : BigDecimal.ZERO);
        }

        // An empty map writes nothing to the page cache.
        if (!priceMap.isEmpty()) {
            String json = SerializationUtils.toJsonString(priceMap);
            this.getView().getPageCache().put("fetchprice_entry_ids", json);
        }
    }

    /**
     * 从 PageCache 解析取价前保存的单价映射
     * Parses the price map serialized into PageCache before fetch price
     */
    @SuppressWarnings("unchecked")
    private Map<Long, BigDecimal> parsePreFetchPriceMap() {
        String json = this.getView().getPageCache().get("fetchprice_entry_ids");
        if (StringUtils.isBlank(json)) {
            return null;
        }

        try {
            // Parsed as a raw Map; the JSON gives the prices back as whatever numbers it reads
            // (10 as an Integer), so each value is turned into a BigDecimal again.
            Map<String, Object> rawMap = (Map<String, Object>) SerializationUtils.fromJsonString(json, Map.class);
            if (rawMap == null || rawMap.isEmpty()) {
                return null;
            }

            Map<Long, BigDecimal> result = new HashMap<>(rawMap.size());
            for (Map.Entry<String, Object> entry : rawMap.entrySet()) {
                try {
                    // Keys that are not numeric are logged and skipped; the other entries still
                    // count.
                    result.put(Long.parseLong(entry.getKey()), AmountCalcModel.getBigDecimal(entry.getValue()));
                } catch (NumberFormatException ex) {
                    LOG.warn("[IntBudgetTpl] parsePreFetchPriceMap: invalid key={}",
                        entry.getKey());
                }
            }
            return result;
        } catch (Exception ex) {
            LOG.warn("[IntBudgetTpl] parsePreFetchPriceMap: parse failed, json={}", json, ex);
            return null;
        }
    }

    /**
     * 比较取价前的单价映射与当前后台单价，找出真正变化了的行 ID
     * Compares pre-fetch price map with current backend prices to find rows whose price actually changed
     *
     * @param preFetchPriceMap 取价前的单价映射（行 ID → 单价），null 时返回 null
     * @return 价格确实变化的后台行 ID 集合, 无映射或无计算模型时为 null
     */
    private Set<Long> filterPriceChangedEntries(Map<Long, BigDecimal> preFetchPriceMap) {
        if (preFetchPriceMap == null) {
            return null;
        }

        String entityType = this.getModel().getDataEntityType().getName();
        AmountCalcModel calcModel = BudgetBillEntrySyncHelper.createCalcModel(entityType);
        if (calcModel == null) {
            return null;
        }

        String priceField = calcModel.getPriceField();
        Set<Long> changedIds = new HashSet<>(preFetchPriceMap.size());

        for (Map.Entry<Long, BigDecimal> entry : preFetchPriceMap.entrySet()) {
            long rowId = entry.getKey();
            BigDecimal oldPrice = entry.getValue();

            // Rows deleted since the cache was written no longer resolve and are skipped.
            int backendIdx = BudgetBillEntrySyncHelper.getBackendIdx(this.getModel(), rowId);
            if (backendIdx < 0) {
                continue;
            }

            DynamicObject backendRow = this.getModel().getEntryRowEntity(BACKEND_ENTRY, backendIdx);
            if (backendRow == null) {
                continue;
            }

            // A missing current price is treated as zero, matching how the old price was cached.
            BigDecimal currentPrice = AmountCalcModel.getBigDecimal(backendRow, priceField);
            if (currentPrice == null) {
                currentPrice = BigDecimal.ZERO;
            }

            // compareTo ignores scale, so 10.0 and 10.00 count as unchanged.
            if (currentPrice.compareTo(oldPrice) != 0) {
                changedIds.add(rowId);
            }
        }

        LOG.info("[IntBudgetTpl] filterPriceChangedEntries: total={}, changed={}",
            preFetchPriceMap.size(), changedIds.size());
        // May be empty but not null; calcAmountByCalcModel returns at once for an empty set.
        return changedIds;
    }

    /**
     * 将 DTL 的选中行同步为后台分录的选中行:
     * 先清空后台分录选中状态，再按 DTL 选中行（无选中则取全部 DTL 行）对应的后台行索引选中
     */
    private void syncDtlSelectionToBackend() {
        EntryGrid backendEntryGrid = this.getControl(BACKEND_ENTRY);
        if (backendEntryGrid == null) {
            return;
        }
        // The backend selection is cleared first, so earlier selections do not carry into the
        // fetch.
        backendEntryGrid.selectRows(new int[0], -1);
        int[] dtlRows = null;
        EntryGrid dtlEntryGrid = this.getControl(DTL_ENTRY);
        if (dtlEntryGrid != null) {
            dtlRows = dtlEntryGrid.getSelectRows();
        }
        // With no display selection, every display row is used.
        if (dtlRows == null || dtlRows.length == 0) {
            int dtlRowCount = this.getModel().getEntryRowCount(DTL_ENTRY);
            dtlRows = new int[dtlRowCount];
            for (int i = 0; i < dtlRowCount; i++) {
                dtlRows[i] = i;
            }
        }
        List<Integer> backendIndices = new ArrayList<>(dtlRows.length);
        for (int dtlRowIdx : dtlRows) {
            DynamicObject dtlRow = this.getModel()
                .getEntryRowEntity(DTL_ENTRY, dtlRowIdx);
            if (dtlRow == null) {
                continue;
            }

            long rowId = dtlRow.getLong("id");
            if (rowId <= 0) {
                continue;
            }

            // Display rows are mapped to backend indexes by primary key; rows that do not resolve
            // are left out.
            int backendIdx = BudgetBillEntrySyncHelper.getBackendIdx(this.getModel(), rowId);
            if (backendIdx >= 0) {
                backendIndices.add(backendIdx);
            }
        }

        // If nothing maps, the backend selection stays empty.
        if (!backendIndices.isEmpty()) {
            int[] selectRows = new int[backendIndices.size()];
            for (int i = 0; i < backendIndices.size(); i++) {
                selectRows[i] = backendIndices.get(i);
            }
            backendEntryGrid.selectRows(selectRows, -1);
        }
    }
}
