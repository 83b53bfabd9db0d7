/*
 * Drives a WBS tree beside the budget bill and uses it to filter the detail form shown in the
 * active tab. WBS rows are queried per project into the wbsentryentity entry, and that entry is
 * the source for both the tree view and the in-memory rootNode. Clicking a node, searching, or
 * toggling iscontainlower writes the chosen node id and its resolved WBS id list to the page cache
 * under wbs_selected_node_id and wbs_selected_ids. refreshActiveDtlForm then reopens
 * pmpd_budgetbill_dtl inside the current tab with those ids. Keyword search keeps its keyword,
 * match list and next index in the page cache, so repeated Enter presses step through the matches,
 * while any tree rebuild clears the selection.
 */
package kd.pmc.pmpd.formplugin.budget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.pmc.pmpd.common.helper.WbsQueryHelper;

/**
 * 预算单主界面 - WBS结构树插件
 * 监听树节点点击和搜索控件输入事件
 * 点击WBS节点时：更新页面缓存中的已选WBS ID集合，刷新当前激活页签中的dtl子表单
 */
public class BudgetBillWbsTreePlugin extends AbstractBillPlugIn
        implements TreeNodeClickListener, SearchEnterListener {

    private static final Log LOG = LogFactory.getLog(BudgetBillWbsTreePlugin.class);

    /**
     * Key of the search box control; it is used both to register the Enter listener and to clear
     * its text.
     */
    private static final String KEY_SEARCH = "searchap";

    /**
     * Page cache key for the root node's JSON, which is written on every tree build.
     */
    private static final String CACHE_ROOT_NODE = "wbs_root_node";
    /**
     * Page cache keys for search state: the last keyword, the index of the next match to focus,
     * and the JSON list of matching nodes. All three are dropped when the project changes.
     */
    private static final String CACHE_OLD_SEARCH_TEXT = "old_searchtext";
    private static final String CACHE_SEARCH_INDEX = "search_index";
    private static final String CACHE_SEARCH_NODES = "search_nodes";

    /** 按ID查找树节点时的最大深度 */
    private static final int MAX_LEVEL = 50;

    /**
     * 树展开的根节点。
     */
    private TreeNode rootNode;

    /**
     * Subscribes to node clicks on treeviewap and to Enter on the search box. Each control is
     * optional, so a layout missing one skips only that listener.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getControl("treeviewap");
        if (treeView != null) {
            treeView.addTreeNodeClickListener(this);
        }
        Search search = this.getControl(KEY_SEARCH);
        if (search != null) {
            search.addEnterListener(this);
        }
    }

    /**
     * 绑定树节点数据 - 从分录数据构建树。
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Rebuilds the tree from entry rows already saved on the bill, so opening an existing bill
        // runs no project query.
        loadWbsTreeFromEntry();
        // 将 dataChanged 设置为 false
        this.getModel().setDataChanged(false);
    }

    /**
     * 树节点点击事件处理。
     */
    public void treeNodeClick(TreeNodeEvent evt) {

        Object nodeIdObj = evt.getNodeId();
        // A null node id becomes an empty string and is ignored by the blank check below.
        String nodeId = nodeIdObj != null ? nodeIdObj.toString() : "";

        if (StringUtils.isBlank(nodeId)) {
            return;
        }

        // 点击根"全部"节点：清空已选WBS IDs
        if ("0".equals(nodeId)) {
            // Removing both keys means refreshActiveDtlForm passes neither wbsIds nor wbsNodeLabel
            // to the detail form.
            this.getView().getPageCache().remove("wbs_selected_ids");
            this.getView().getPageCache().remove("wbs_selected_node_id");
        } else {
            // 记录当前点击的节点ID（用于"是否包含下级"变化时重新计算）
            this.getView().getPageCache().put("wbs_selected_node_id", nodeId);

            // 根据"是否包含下级"设置收集待查询的WBS ID集合
            List<Long> wbsIds = collectDescendantWbsIds(nodeId);
            // 保存到页面缓存
            String json = SerializationUtils.toJsonString(wbsIds);
            // Example: with iscontainlower unchecked, clicking node 10 stores [10]. With it
            // checked, 11 under 10 and 12 under 11, it stores [10,11,12].
            this.getView().getPageCache().put("wbs_selected_ids", json);
        }

        // 清除所有页签的加载标记，触发切换时重新加载
        this.getView().getPageCache().put("budget_loaded_tabs", "");

        // 刷新当前激活页签中的dtl子表单
        refreshActiveDtlForm();
    }

    /**
     * Routes field edits: a new project reloads the entry and tree, and a change to iscontainlower
     * recomputes the ids for the node already selected.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if ("project".equals(propName)) {
            fillWbsByProject();
        } else if ("iscontainlower".equals(propName)) {
            onIsContainLowerChanged();
        }
    }

    /**
     * 项目字段变化时，自动获取项目下的所有WBS放入分录并生成树。
     * 切换项目时清空上一个项目的搜索缓存。
     */
    private void fillWbsByProject() {

        // 清理上一个项目的搜索缓存
        IPageCache pageCache = this.getView().getPageCache();
        // Selection and search state refer to the old project's nodes, so they are dropped before
        // new rows load. Otherwise a repeated keyword would reuse matches from the previous tree.
        pageCache.remove("wbs_selected_ids");
        pageCache.remove("wbs_selected_node_id");
        pageCache.remove(CACHE_OLD_SEARCH_TEXT);
        pageCache.remove(CACHE_SEARCH_INDEX);
        pageCache.remove(CACHE_SEARCH_NODES);

        // 清空搜索控件
        clearSearchControl();

        long projectId = getProjectId();
        // 查询数据
        List<Map<String, Object>> wbsList;
        // A cleared project yields id 0, which empties the entry and the tree instead of querying.
        if (projectId > 0) {
            // The same maps feed fillWbsEntry and buildTreeView. They must carry fwbsid,
            // fwbslevel, fisleaf, fsortorder and parentWbsId, plus fwbsno and fwbsname for node
            // text.
            wbsList = WbsQueryHelper.queryWbsByProjectId(projectId);
        } else {
            wbsList = new ArrayList<>();
        }
        // 同步到分录
        fillWbsEntry(wbsList);
        // 生成树形控件
        buildTreeView(wbsList);

    }

    /**
     * "是否包含下级" 变化时：重新计算已选节点的WBS ID集合并刷新dtl子表单。
     */
    private void onIsContainLowerChanged() {
        // There is nothing to recompute until a non-root node has been clicked or reached by
        // search, because a root click removes this key.
        String selectedNodeId = this.getView().getPageCache().get("wbs_selected_node_id");
        if (selectedNodeId == null || selectedNodeId.isEmpty()) {
            return;
        }

        // 叶子节点不响应
        if (isLeafNode(selectedNodeId)) {
            // A leaf's id set is just itself whether or not lower levels are included, so the
            // refresh is skipped.
            return;
        }

        // Uses the same collection as a click, so the stored ids follow the new checkbox value.
        List<Long> wbsIds = collectDescendantWbsIds(selectedNodeId);
        String json = SerializationUtils.toJsonString(wbsIds);
        this.getView().getPageCache().put("wbs_selected_ids", json);

        // 清除所有页签的加载标记，触发切换时重新加载
        this.getView().getPageCache().put("budget_loaded_tabs", "");

        // 刷新当前激活页签中的dtl子表单
        refreshActiveDtlForm();
    }

    /**
     * 判断指定节点是否为叶子节点（无子级）
     */
    private boolean isLeafNode(String nodeId) {
        long targetId;
        try {
            // A non-numeric id counts as a leaf, so the caller does nothing.
            targetId = Long.parseLong(nodeId);
        } catch (NumberFormatException ex) {
            return true;
        }
        int rowCount = this.getModel().getEntryRowCount("wbsentryentity");
        // Linear scan for the row whose wwbsid matches; the first match decides.
        for (int i = 0; i < rowCount; i++) {
            DynamicObject wbsObj = (DynamicObject) this.getModel().getValue("wwbsid", i);
            if (wbsObj != null && wbsObj.getLong("id") == targetId) {
                Object isLeaf = this.getModel().getValue("wisleaf", i);
                // Only a stored Boolean.TRUE counts as leaf; null or false means the node may have
                // children.
                return Boolean.TRUE.equals(isLeaf);
            }
        }
        // An id with no entry row is also treated as a leaf.
        return true;
    }


    /**
     * 将WBS数据填充到分录中。先清空现有数据再填充。
     */
    private void fillWbsEntry(List<Map<String, Object>> wbsList) {

        // 清空现有WBS节点分录
        int rowCount = this.getModel().getEntryRowCount("wbsentryentity");
        if (rowCount > 0) {
            // Deletes every row in one call by passing all indexes, e.g. [0,1,2] for three rows.
            int[] indexes = new int[rowCount];
            for (int i = 0; i < rowCount; i++) {
                indexes[i] = i;
            }
            this.getModel().deleteEntryRows("wbsentryentity", indexes);
        }

        // With no data, the emptied grid still has to be pushed to the client.
        if (wbsList.isEmpty()) {
            this.getView().updateView("wbsentryentity");
            return;
        }

        for (Map<String, Object> wbsData : wbsList) {
            int rowIndex = this.getModel().createNewEntryRow("wbsentryentity");
            // These casts assume the query's value types; a value of any other type throws
            // ClassCastException here.
            Long wbsId = (Long) wbsData.get("fwbsid");
            Integer wbsLevel = (Integer) wbsData.get("fwbslevel");
            Boolean isLeaf = (Boolean) wbsData.get("fisleaf");
            Integer sortOrder = (Integer) wbsData.get("fsortorder");
            Long parentWbsId = (Long) wbsData.get("parentWbsId");

            this.getModel().setValue("wwbsid", wbsId, rowIndex);
            this.getModel().setValue("wwbslevel", wbsLevel, rowIndex);
            this.getModel().setValue("wisleaf", isLeaf, rowIndex);
            this.getModel().setValue("wsortorder", sortOrder, rowIndex);
            // A missing parent is stored as 0L, which the tree builders and
            // collectDescendantWbsIds read as a top-level node under the root.
            this.getModel().setValue("parentwbsid", parentWbsId != null ? parentWbsId : 0L, rowIndex);
        }

        // One view update after all rows are set, rather than one per row.
        this.getView().updateView("wbsentryentity");
    }

    /**
     * 从WBS分录数据加载树结构。
     */
    private void loadWbsTreeFromEntry() {
        TreeView treeView = this.getControl("treeviewap");
        if (treeView == null) {
            return;
        }

        int rowCount = this.getModel().getEntryRowCount("wbsentryentity");

        // 清除树中现有全部节点
        treeView.deleteAllNodes();

        // With no rows the tree stays empty and buildTreeView is never reached, so selection state
        // is not cleared and the detail form is not refreshed.
        if (rowCount <= 0) {
            return;
        }

        // 收集树数据
        List<Map<String, Object>> wbsList = new ArrayList<>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            DynamicObject wbsObj = (DynamicObject) this.getModel().getValue("wwbsid", i);
            // Rows without a WBS reference are left out of the tree.
            if (wbsObj == null) {
                continue;
            }

            // Converts each row into the same map shape the project query returns, so
            // buildTreeView works for both sources.
            Map<String, Object> rowData = new HashMap<>(8);
            long wbsId = wbsObj.getLong("id");
            rowData.put("fwbsid", wbsId);
            rowData.put("fwbsno", wbsObj.getString("number"));
            rowData.put("fwbsname", wbsObj.getString("name"));
            // Level and leaf flag are copied only to match that shape; buildTreeView derives
            // hasChildren from actual child counts instead.
            rowData.put("fwbslevel", this.getModel().getValue("wwbslevel", i));
            rowData.put("fisleaf", this.getModel().getValue("wisleaf", i));

            // 从分录父级WBS字段获取父节点ID
            Object parentWbsIdVal = this.getModel().getValue("parentwbsid", i);
            // Any parentwbsid value that is not a Long, including null, is treated as 0 and puts
            // the node directly under the root.
            long parentWbsId = (parentWbsIdVal instanceof Long) ? (Long) parentWbsIdVal : 0L;
            rowData.put("parentWbsId", parentWbsId);

            wbsList.add(rowData);
        }

        // 构建树并缓存
        buildTreeView(wbsList);
    }

    /**
     * 在树形控件中构建WBS树。
     */
    private void buildTreeView(List<Map<String, Object>> wbsList) {
        TreeView treeView = this.getControl("treeviewap");
        if (treeView == null) {
            return;
        }

        // Resetting rootNode here means an empty list leaves no old root behind, and loadRootNode
        // will then rebuild from the entry.
        treeView.deleteAllNodes();
        rootNode = null;
        // An empty list leaves the tree without even a root, and the selection and detail form
        // stay as they were.
        if (wbsList.isEmpty()) {
            return;
        }

        // 创建根"全部"节点
        rootNode = new TreeNode("", "0",
                ResManager.loadKDString("全部", "BudgetBillWbsTreePlugin_0", "mmc-pmpd-formplugin"), true);

        // 第一遍：构建扁平映射，以便快速按ID查找
        Map<String, String> parentIdStrMap = new HashMap<>(wbsList.size());
        // Keyed by the id as a string because TreeNode ids and parent ids are strings. idOrder
        // keeps the input order for node creation and linking.
        Map<String, String> displayTextMap = new HashMap<>(wbsList.size());
        List<String> idOrder = new ArrayList<>(wbsList.size());

        for (Map<String, Object> wbsData : wbsList) {
            Long wbsId = (Long) wbsData.get("fwbsid");
            String wbsNo = (String) wbsData.get("fwbsno");
            String wbsName = (String) wbsData.get("fwbsname");
            Long parentWbsId = (Long) wbsData.get("parentWbsId");

            String idStr = String.valueOf(wbsId);
            // 所有顶级节点均使用"0"作为父节点（根"全部"节点之下）
            String parentIdStr = (parentWbsId != null && parentWbsId != 0L)
                    ? String.valueOf(parentWbsId) : "0";
            // Display text is number plus name, e.g. number 1.2 and name Design give "1.2 Design".
            // A blank number leaves just the name.
            String displayText = (StringUtils.isNotBlank(wbsNo) ? wbsNo + " " : "") + wbsName;

            parentIdStrMap.put(idStr, parentIdStr);
            displayTextMap.put(idStr, displayText);
            idOrder.add(idStr);
        }

        // 第二遍：统计每个节点的子节点数
        Map<String, Integer> childCountMap = new HashMap<>(wbsList.size() + 1);
        // Counts children per parent id. For example, rows 10 (parent 0), 11 (parent 10) and 12
        // (parent 10) give {0:1, 10:2}, so only 10 is created with hasChildren true.
        for (Map.Entry<String, String> entry : parentIdStrMap.entrySet()) {
            childCountMap.merge(entry.getValue(), 1, Integer::sum);
        }

        // 第三遍：创建所有树节点（此时hasChildren是准确的）
        Map<String, TreeNode> nodeMap = new HashMap<>(wbsList.size() + 1);
        // The root sits under key 0, so top-level nodes find it as their parent.
        nodeMap.put("0", rootNode);

        for (String idStr : idOrder) {
            String parentIdStr = parentIdStrMap.get(idStr);
            String displayText = displayTextMap.get(idStr);
            boolean hasChildren = childCountMap.getOrDefault(idStr, 0) > 0;

            TreeNode node = new TreeNode(parentIdStr, idStr, displayText, hasChildren);
            nodeMap.put(idStr, node);
        }

        // 第四遍：构建父子关系
        for (String idStr : idOrder) {
            TreeNode node = nodeMap.get(idStr);
            // A parent id that is not in the list finds no node, so that node joins no children
            // list, and fuzzy search, which walks children lists from the root, cannot reach it.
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

        // 将根"全部"节点添加到树形控件
        treeView.addNode(rootNode);
        // 将所有WBS节点添加到树形控件
        for (Map<String, Object> wbsData : wbsList) {
            Long wbsId = (Long) wbsData.get("fwbsid");
            TreeNode node = nodeMap.get(String.valueOf(wbsId));
            // Nodes are added one by one in list order, each carrying its parent id.
            treeView.addNode(node);
        }

        // 保存根节点到页面缓存
        saveRootNode(rootNode);

        // 首次加载或分录更新后，清除旧的选中状态
        this.getView().getPageCache().remove("wbs_selected_ids");
        // Every rebuild resets the selection, so the detail form refreshed below opens without WBS
        // ids.
        this.getView().getPageCache().remove("wbs_selected_node_id");

        // 树形控件加载时默认显示并聚焦根"全部"节点；刷新表单
        treeView.showNode("0");
        // Showing and focusing the root makes the tree's visible selection match the cleared page
        // cache before the detail form reloads.
        treeView.focusNode(rootNode);

        refreshActiveDtlForm();
    }

    /**
     * 收集给定节点ID及其所有子孙节点的ID。
     * 如果包含下级为false，则仅返回该节点的ID。
     */
    private List<Long> collectDescendantWbsIds(String nodeId) {
        List<Long> result = new ArrayList<>();
        long targetId;
        try {
            targetId = Long.parseLong(nodeId);
        } catch (NumberFormatException ex) {
            // A non-numeric id yields an empty list, which refreshActiveDtlForm treats like no
            // selection.
            LOG.warn("Invalid nodeId: {}", nodeId);
            return result;
        }
        // The root "0", which a search can reach, stands for every WBS: an empty list, as above.
        if (targetId == 0L) {
            return result;
        }

        // 检查是否包含下级 - 未设置时视为false
        Boolean isContainLower = (Boolean) this.getModel().getValue("iscontainlower");
        // Unchecked or unset returns only the target, e.g. node 10 gives [10].
        if (!Boolean.TRUE.equals(isContainLower)) {
            result.add(targetId);  // 仅包含所选节点
            return result;
        }

        // 包含下级是 - 从分录构建父子映射以递归收集所有子孙节点
        int rowCount = this.getModel().getEntryRowCount("wbsentryentity");
        // With an empty entry, the target is returned alone.
        if (rowCount <= 0) {
            result.add(targetId);
            return result;
        }

        // 构建parentId -> [childIds]映射
        Map<Long, List<Long>> childrenMap = new HashMap<>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            DynamicObject wbsObj = (DynamicObject) this.getModel().getValue("wwbsid", i);
            if (wbsObj == null) {
                continue;
            }
            long wbsId = wbsObj.getLong("id");
            Object parentWbsIdVal = this.getModel().getValue("parentwbsid", i);
            long parentWbsId = (parentWbsIdVal instanceof Long) ? (Long) parentWbsIdVal : 0L;
            // Rows without a WBS reference are skipped, so they never appear as children in the
            // depth-first walk that follows.
            childrenMap.computeIfAbsent(parentWbsId, k -> new ArrayList<>()).add(wbsId);
        }

        // DFS 收集 targetId 的所有子孙节点
        collectAllDescendants(targetId, childrenMap, result);
        return result;
    }

    /**
     * 递归收集所有子孙节点的ID（包含起始节点本身）。
     */
    private void collectAllDescendants(long nodeId, Map<Long, List<Long>> childrenMap, List<Long> result) {
        // Pre-order: a node is added before its children. For 10 with children 11 and 13, and 12
        // under 11, the result is [10,11,12,13].
        result.add(nodeId);
        List<Long> children = childrenMap.get(nodeId);
        if (children != null) {
            for (Long childId : children) {
                collectAllDescendants(childId, childrenMap, result);
            }
        }
    }

    /**
     * 刷新当前激活页签中的dtl子表单（通过内部单据类型标识key）。
     */
    public void refreshActiveDtlForm() {
        Tab tab = this.getControl("tabap");
        if (tab == null) {
            return;
        }

        // The current tab's key is used both as the inner bill type passed to the detail form and
        // as the container key the form is shown in, so each tab key must be an inner bill entity
        // id.
        String innerBillType = tab.getCurrentTab();
        if (StringUtils.isBlank(innerBillType)) {
            return;
        }

        // 参数：内部单据类型、所属父表单ID、主表单ID、原币id、单据id、已选WBS、节点标签

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pmpd_budgetbill_dtl");
        // The parent form id is taken from this view's own show parameter.
        showParameter.setParentFormId(this.getView().getFormShowParameter().getFormId());
        showParameter.setCustomParam("innerBillEntityId", innerBillType);
        showParameter.setCustomParam("mainFormId", "pmpd_budgetbill");

        DynamicObject dataEntity = this.getModel().getDataEntity();
        // 从主单获取原币id传递给dtl子表单
        DynamicObject currency = dataEntity.getDynamicObject("currencyid");
        if (currency != null) {
            // currencyId and budgetBillId are set only when present, so a bill with no currency
            // sends no currencyId parameter.
            showParameter.setCustomParam("currencyId", currency.getPkValue());
        }

        // 从主单获取单据id传递给dtl子表单
        Object budgetBillId = dataEntity.getPkValue();
        if (budgetBillId != null) {
            showParameter.setCustomParam("budgetBillId", budgetBillId);
        }

        // The id list is read back from the JSON written by click, search or checkbox handling. An
        // absent or empty list adds no wbsIds parameter.
        String wbsJson = this.getView().getPageCache().get("wbs_selected_ids");
        if (wbsJson != null && !wbsJson.isEmpty()) {
            @SuppressWarnings("unchecked")
            List<Long> wbsIds = SerializationUtils.fromJsonString(wbsJson, List.class);
            if (wbsIds != null && !wbsIds.isEmpty()) {
                showParameter.setCustomParam("wbsIds", wbsIds);
            }
        }

        // 传递所选WBS节点号/名称，用于dtl表单的匹配标签显示
        String nodeLabel = getSelectedWbsNodeLabel();
        if (StringUtils.isNotBlank(nodeLabel)) {
            showParameter.setCustomParam("wbsNodeLabel", nodeLabel);
        }

        // Showing in a container with the tab key as target places the form inside the active tab,
        // and each refresh reopens it there with the current parameters.
        OpenStyle openStyle = showParameter.getOpenStyle();
        openStyle.setShowType(ShowType.InContainer);
        openStyle.setTargetKey(innerBillType);
        this.getView().showForm(showParameter);
    }

    /**
     * 根据主单中的项目id获取项目字段的值。
     */
    private long getProjectId() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Object projectObj = dataEntity.get("project");
        // An empty project field is not a DynamicObject and yields 0.
        if (projectObj instanceof DynamicObject) {
            return ((DynamicObject) projectObj).getLong("id");
        }
        return 0;
    }

    /**
     * 获取当前所选WBS节点号/名称（用于dtl表单的匹配标签显示）。
     * 从缓存的节点ID在分录中查找节点并构建标签。
     * 当未选择任何节点（默认）或选择"全部"时，返回空字符串。
     */
    private String getSelectedWbsNodeLabel() {
        String selectedNodeId = this.getView().getPageCache().get("wbs_selected_node_id");
        // Root or no selection gives an empty label, which the caller leaves out.
        if (StringUtils.isBlank(selectedNodeId) || "0".equals(selectedNodeId)) {
            return "";  // 默认无匹配标签
        }

        long targetId;
        try {
            targetId = Long.parseLong(selectedNodeId);
        } catch (NumberFormatException ex) {
            return "";
        }

        int rowCount = this.getModel().getEntryRowCount("wbsentryentity");
        for (int i = 0; i < rowCount; i++) {
            DynamicObject wbsObj = (DynamicObject) this.getModel().getValue("wwbsid", i);
            if (wbsObj != null && wbsObj.getLong("id") == targetId) {
                String wbsNo = wbsObj.getString("number");
                String wbsName = wbsObj.getString("name");
                String prefix = ResManager.loadKDString("当前节点：", "BudgetBillWbsTreePlugin_3", "mmc-pmpd-formplugin");
                // Example: number 1.2 and name Design give the localized prefix followed by "1.2 -
                // Design". A blank number drops the "1.2 - " part, and a null name becomes empty.
                return prefix + (StringUtils.isNotBlank(wbsNo) ? wbsNo + " - " : "") + (wbsName != null ? wbsName : "");
            }
        }
        // A selected id no longer found in the entry gives an empty label.
        return "";
    }

    /**
     * 将根"全部"节点保存到页面缓存。
     */
    private void saveRootNode(TreeNode node) {
        // Stores the root node as JSON under CACHE_ROOT_NODE.
        String json = SerializationUtils.toJsonString(node);
        this.getView().getPageCache().put(CACHE_ROOT_NODE, json);
    }

    /**
     * 获取根"全部"节点。
     * 如果类成员为空或无子节点，则从分录重建。
     */
    private TreeNode loadRootNode() {
        // 如果类成员已填充，则优先使用
        if (rootNode != null && rootNode.getChildren() != null && !rootNode.getChildren().isEmpty()) {
            // A root with children is reused. A null or childless root triggers a rebuild from
            // entry rows, which always leaves rootNode non-null.
            return rootNode;
        }

        // 从分录重建树（类成员可能已过期）
        rebuildSearchTreeFromEntry();
        return rootNode;
    }

    /**
     * 从分录数据重建搜索树（类成员丢失/过期时作为后备）。
     */
    private void rebuildSearchTreeFromEntry() {
        int rowCount = this.getModel().getEntryRowCount("wbsentryentity");

        rootNode = new TreeNode("", "0",
                ResManager.loadKDString("全部", "BudgetBillWbsTreePlugin_0", "mmc-pmpd-formplugin"), true);

        // With no rows, the result is a bare root, so a search can match only the root's own
        // label.
        if (rowCount <= 0) {
            return;
        }

        // 第一遍：按ID映射所有节点
        Map<String, TreeNode> nodeMap = new HashMap<>(rowCount + 1);
        nodeMap.put("0", rootNode);

        // 跟踪父子关系
        Map<String, String> parentIdStrMap = new HashMap<>(rowCount);

        for (int i = 0; i < rowCount; i++) {
            DynamicObject wbsObj = (DynamicObject) this.getModel().getValue("wwbsid", i);
            if (wbsObj == null) {
                continue;
            }
            long wbsId = wbsObj.getLong("id");
            String wbsNo = wbsObj.getString("number");
            String wbsName = wbsObj.getString("name");
            Boolean isLeaf = (Boolean) this.getModel().getValue("wisleaf", i);
            Object parentWbsIdVal = this.getModel().getValue("parentwbsid", i);
            long parentWbsId = (parentWbsIdVal instanceof Long) ? (Long) parentWbsIdVal : 0L;

            String idStr = String.valueOf(wbsId);
            // 所有顶级节点均使用"0"作为父节点（根"全部"节点之下）
            String parentIdStr = (parentWbsId == 0L) ? "0" : String.valueOf(parentWbsId);
            // Unlike buildTreeView, hasChildren here comes from the wisleaf column: anything but
            // TRUE marks a parent. Search reads only ids, text and children lists, so this flag
            // does not affect matching.
            boolean isParent = !Boolean.TRUE.equals(isLeaf);
            String displayText = (StringUtils.isNotBlank(wbsNo) ? wbsNo + " " : "") + wbsName;

            TreeNode node = new TreeNode(parentIdStr, idStr, displayText, isParent);
            nodeMap.put(idStr, node);
            parentIdStrMap.put(idStr, parentIdStr);
        }

        // 第二遍：构建父子关系
        for (Map.Entry<String, String> entry : parentIdStrMap.entrySet()) {
            // Linking iterates a HashMap, so sibling order in children lists, and therefore match
            // order in search, need not follow entry order.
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

    /**
     * 搜索事件 - 在树节点中进行模糊搜索。
     * <p>
     * 支持连续相同关键字查询：每次回车跳转到下一个匹配节点。
     * 更改关键字时重置匹配列表并从第一个结果开始。
     * <p>
     * 缓存键: CACHE_OLD_SEARCH_TEXT (关键字),
     *          CACHE_SEARCH_INDEX (下一个索引), CACHE_SEARCH_NODES (匹配列表).
     */
    public void search(SearchEnterEvent evt) {
        String text = evt.getText();
        // A blank Enter clears the selection and refreshes the detail form but keeps the search
        // cache, so entering the old keyword again resumes from the stored index.
        if (StringUtils.isBlank(text)) {
            // 清除上次选择的WBS数据
            this.getView().getPageCache().remove("wbs_selected_ids");
            this.getView().getPageCache().remove("wbs_selected_node_id");

            // 清除所有页签的加载标记，触发切换时重新加载
            this.getView().getPageCache().put("budget_loaded_tabs", "");

            // 刷新当前激活页签中的dtl子表单
            refreshActiveDtlForm();
            return;
        }

        // 使用类级别变量，空时从分录重建
        TreeNode root = loadRootNode();
        // After loadRootNode, rootNode is always set, so this guard returns only if that changes.
        if (root == null) {
            return;
        }

        IPageCache pageCache = this.getView().getPageCache();
        String oldSearchText = pageCache.get(CACHE_OLD_SEARCH_TEXT);
        List<TreeNode> treeNodes;

        // The same keyword as last time reuses the cached match list and keeps the stored index. A
        // new keyword searches again and restarts at index 0.
        if (StringUtils.isNotBlank(oldSearchText) && StringUtils.equals(text, oldSearchText)) {
            // 连续相同关键字 - 重用缓存的结果
            String cacheNodes = pageCache.get(CACHE_SEARCH_NODES);
            if (StringUtils.isNotBlank(cacheNodes)) {
                // Cached matches come back from JSON as TreeNode objects; only their ids, parent
                // ids and the objects themselves are used below.
                treeNodes = SerializationUtils.fromJsonStringToList(cacheNodes, TreeNode.class);
            } else {
                treeNodes = null;
            }
        } else {
            // 关键字已更改 - 执行新搜索，重置索引
            pageCache.put(CACHE_OLD_SEARCH_TEXT, text);
            pageCache.put(CACHE_SEARCH_INDEX, String.valueOf(0));
            treeNodes = fuzzySearchNodes(root, text);
            // The match list is cached even when empty, so repeating a keyword that found nothing
            // shows the not-found tip again without a new search.
            pageCache.put(CACHE_SEARCH_NODES, SerializationUtils.toJsonString(treeNodes));
        }

        if (treeNodes == null || treeNodes.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("搜索已完成，未找到匹配项。", "BudgetBillWbsTreePlugin_1", "mmc-pmpd-formplugin"));
            return;
        }

        TreeView treeView = this.getControl("treeviewap");
        if (treeView == null) {
            return;
        }

        // The index points to the next match to focus. With two matches, the first Enter focuses
        // match 0 and stores 1, and the second focuses match 1 and stores 2. The third finds 2 out
        // of range, wraps to match 0 and stores 1.
        int searchIndex = parseSearchIndex(pageCache.get(CACHE_SEARCH_INDEX));
        if (searchIndex < treeNodes.size()) {
            // 聚焦下一个匹配节点
            TreeNode focusedNode = treeNodes.get(searchIndex);
            // Ancestors are expanded from the root down, then the parent is shown and the node
            // focused, so a match inside a collapsed branch becomes visible.
            expandAncestors(treeView, root, focusedNode.getId());
            treeView.showNode(focusedNode.getParentid());
            treeView.focusNode(focusedNode);
            searchIndex++;
            pageCache.put(CACHE_SEARCH_INDEX, String.valueOf(searchIndex));

            // 以匹配节点作为已选节点，同步WBS选择并刷新表单
            String nodeId = focusedNode.getId();
            // A search hit selects the node just as a click does: ids follow iscontainlower, tab
            // load marks are cleared, and the detail form reloads.
            pageCache.put("wbs_selected_node_id", nodeId);
            List<Long> wbsIds = collectDescendantWbsIds(nodeId);
            String json = SerializationUtils.toJsonString(wbsIds);
            pageCache.put("wbs_selected_ids", json);
            pageCache.put("budget_loaded_tabs", "");
            refreshActiveDtlForm();
        } else {
            // 如果超出范围则回绕到第一个
            pageCache.put(CACHE_SEARCH_INDEX, String.valueOf(0));
            // Index 1 is stored after focusing match 0, so the next Enter continues with the
            // second match.
            if (!treeNodes.isEmpty()) {
                TreeNode focusedNode = treeNodes.get(0);
                expandAncestors(treeView, root, focusedNode.getId());
                treeView.showNode(focusedNode.getParentid());
                treeView.focusNode(focusedNode);
                pageCache.put(CACHE_SEARCH_INDEX, String.valueOf(1));

                // 回绕后记录WBS搜索结果并刷新表单
                String nodeId = focusedNode.getId();
                pageCache.put("wbs_selected_node_id", nodeId);
                List<Long> wbsIds = collectDescendantWbsIds(nodeId);
                String json = SerializationUtils.toJsonString(wbsIds);
                pageCache.put("wbs_selected_ids", json);
                pageCache.put("budget_loaded_tabs", "");
                refreshActiveDtlForm();
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("已完成搜索。", "BudgetBillWbsTreePlugin_2", "mmc-pmpd-formplugin"));
            }
        }
    }

    /**
     * 通过ID清空搜索控件的值。
     */
    private void clearSearchControl() {
        Search search = this.getControl(KEY_SEARCH);
        if (search != null) {
            // Only the control's text is reset; the cached keyword and matches stay.
            search.setSearchKey("");
        }
    }

    /**
     * 将缓存的搜索索引解析为整数，解析失败/为空时返回0。
     */
    private int parseSearchIndex(String value) {
        // A missing or unparsable index restarts at the first match.
        if (StringUtils.isBlank(value)) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 展开所有祖先节点以使目标节点可见。
     */
    private void expandAncestors(TreeView treeView, TreeNode root, String nodeId) {
        if (root == null || StringUtils.isBlank(nodeId)) {
            return;
        }

        // 使用SDK的getTreeNode与最大深度
        TreeNode target = root.getTreeNode(nodeId, MAX_LEVEL);
        // A node not reachable from the in-memory root, such as one never linked into a children
        // list, causes no expansion.
        if (target == null) {
            return;
        }

        // 从目标向上遍历以收集所有祖先ID（包括根）
        List<String> ancestorIds = new ArrayList<>();
        TreeNode current = target;
        // Walks up through parent ids, looking each one up from the root. For example, node 12
        // under 11 under 10 collects 11, 10 and 0, and the walk ends when a lookup finds no node.
        while (current != null) {
            String parentId = current.getParentid();
            if (StringUtils.isNotBlank(parentId)) {
                ancestorIds.add(parentId);
            }
            // 在下次迭代中查找父节点
            current = root.getTreeNode(parentId, MAX_LEVEL);
        }

        // 从根向下展开
        Collections.reverse(ancestorIds);
        // Reversed to 0, 10, 11, so each branch is expanded after its parent.
        for (String ancestorId : ancestorIds) {
            treeView.expand(ancestorId);
        }
    }

    /**
     * 模糊搜索 - 递归遍历子节点（包括根级别）。
     */
    private List<TreeNode> fuzzySearchNodes(TreeNode root, String keyword) {
        List<TreeNode> result = new ArrayList<>();
        if (root == null || StringUtils.isBlank(keyword)) {
            return result;
        }
        // Lower-cases the keyword once, so matching is a case-insensitive substring test on the
        // display text.
        String lowerKeyword = keyword.toLowerCase();
        fuzzySearchNodesRecursive(root, lowerKeyword, result);
        return result;
    }

    /**
     * 递归模糊搜索节点的文本属性。
     */
    private void fuzzySearchNodesRecursive(TreeNode node, String lowerKeyword, List<TreeNode> result) {
        if (node == null) {
            return;
        }

        // 检查此节点的文本
        String nodeText = node.getText();
        // The root itself is tested too, so a keyword found in its localized label matches the
        // root. Matches are collected in pre-order, parent before children.
        if (nodeText != null && nodeText.toLowerCase().contains(lowerKeyword)) {
            result.add(node);
        }

        // 递归到子节点
        List<TreeNode> children = node.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                fuzzySearchNodesRecursive(child, lowerKeyword, result);
            }
        }
    }

    /**
     * afterDoOperation - 操作后分发钩子。
     * <p>
     * 当操作成功时：
     *   - refreshwbsstruct  -> 重新查询WBS结构
     *   - unsubmit / unaudit -> 清空搜索控件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult opRes = afterDoOperationEventArgs.getOperationResult();
        // Failed operations, or ones without a result, change nothing.
        if (null == opRes || !opRes.isSuccess()) {
            return;
        }

        switch (operateKey) {
            // Re-queries the project's WBS, replacing entry rows and the tree, and clears
            // selection and search state.
            case "refreshwbsstruct":
                // WBS结构刷新 - 从项目重新查询WBS
                fillWbsByProject();
                break;
            // Both operations only clear the search box text; the cached search state is kept.
            case "unsubmit":
            case "unaudit":
                // 撤销提交/撤销审核 - 清空搜索控件
                clearSearchControl();
                break;
            default:
                break;
        }
    }
}
