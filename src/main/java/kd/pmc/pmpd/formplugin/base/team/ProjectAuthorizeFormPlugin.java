/*
 * Lets a user pick which business entities a project team entry is authorized for, by moving leaf
 * nodes from a three-level source tree (business cloud, application, entity) into a target tree.
 * The source tree is built from the permission-control schemes of the project's type. All working
 * state is kept in the page cache as JSON: the full node map, the target node map, the per-team
 * "treemap" of comma-joined entity numbers, a changed flag and the held lock id.
 * afterCreateNewData loads the team choices and beforeBindData builds both trees. On the confirm
 * button, beforeClick first checks that the team still exists and click then writes the selection
 * onto the team or predefined-team entry. Switching teams with unsaved changes offers to save them
 * under the previous team, and a data mutex taken at bind time blocks concurrent editing until the
 * page is released.
 */
package kd.pmc.pmpd.formplugin.base.team;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mutex.MutexFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.pmc.pmpd.project.permission.ProjectPermHelper;

/**
 * 项目授权表单插件
 *
 */
public class ProjectAuthorizeFormPlugin extends AbstractFormPlugin implements SearchEnterListener {
    /**
     * Used both as the mutex group id and as the page-cache key that holds the id this page has
     * locked.
     */
    private static String GROUPID = "EDIT";
    /**
     * Cache key for a JSON map from node id (a cloud, application or entity number) to the
     * serialized TreeNode, covering every source node.
     */
    private static String NODEMAP = "nodemap";
    /**
     * Cache key for the nodes currently in the target tree, including the ancestor nodes added for
     * display; saving keeps only the leaves.
     */
    private static String TARGETNODEMAP = "targetnodemap";
    /**
     * Cache key for a "true"/"false" string. Adding or removing nodes sets it; rebuilding from
     * saved data or a successful save clears it.
     */
    private static String ISTREECHANGED = "istreechanged";

    /**
     * The three buttons get both beforeClick and click, and both search boxes report to search(),
     * which tells them apart by key.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_addnode", "btn_delnode", "btnok");
        Search sourcesearchap = this.getControl("sourcesearchap");
        sourcesearchap.addEnterListener(this);
        Search targetsearchap = this.getControl("targetsearchap");
        targetsearchap.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        this.getModel().setValue("project", customParams.get("project"));
        this.getModel().setValue("billno", customParams.get("billno"));
        if (customParams.get("entryidmap") != null){
            // entryidmap maps a team's display name to its entry id. For example, {"Team A": 1001}
            // becomes an item with caption "Team A" and value "1001", so the "projectteam" value
            // is always an entry id in string form, which later code parses as a long.
            Map<String, Long> entryidmap = (Map<String, Long>) SerializationUtils.fromJsonString(customParams.get("entryidmap").toString(), Map.class);
            List<ComboItem> projectteam = entryidmap.entrySet().stream().map(s -> new ComboItem("", new LocaleString(s.getKey()), String.valueOf(s.getValue()),true)).collect(Collectors.toList());
            ComboEdit combo = (ComboEdit) this.getView().getControl("projectteam");
            combo.setComboItems(projectteam);
            // The first team is preselected. With an empty map the field stays empty, the target
            // tree stays empty and confirm is refused with a tip.
            if (!projectteam.isEmpty()){
                this.getModel().setValue("projectteam",projectteam.get(0).getValue());
            }
            // In "form" mode the user is held to the preselected team.
            if (StringUtils.equals("form", (String) customParams.get("type"))) {
                this.getView().setEnable(false, "projectteam");
            }
        }
        // treemap is keyed by entry id string and holds comma-joined entity numbers. It is the
        // only source for rebuilding the target tree, so saves must keep it in step.
        this.getPageCache().put("treemap", SerializationUtils.toJsonString(customParams.get("treemap")));
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // No lock is requested when the projectteamid parameter is absent.
        if (this.getView().getFormShowParameter().getCustomParam("projectteamid") != null) {
            String projectTeamId = this.getView().getFormShowParameter().getCustomParam("projectteamid").toString();
            this.setLock(projectTeamId);
        }
        // Order matters: initSourceTree fills the NODEMAP cache on its first run, and
        // initEntryTargetTreeView reads that cache.
        initSourceTree();
        initEntryTargetTreeView();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 项目团队预定义的进入单据后 标题设置为【预授权】
        if(isFromProTeamPreDefine()) {
            String title = ResManager.loadKDString("预授权", "ProjectAuthorizeFormPlugin_7", "mmc-pmpd-formplugin");
            this.getView().setFormTitle(new LocaleString(title));
            // In pre-authorization mode the project field is hidden, and examineProjectTeam and
            // the save path switch to the predefined-team bill.
            this.getView().setVisible(false,"project");
        }
        // Only the string "true" disables editing; a Boolean parameter would not equal it.
        if ("true".equals(this.getView().getFormShowParameter().getCustomParam("lockdata"))){
            this.getView().setEnable(false, "btnok", "contentpanel");
        }
    }

    /**
     * This single check picks which bill is queried in examineProjectTeam and which save method
     * runs in saveTargetTreeView.
     */
    private boolean isFromProTeamPreDefine() {
        return "pmpd_proteampredefine".equals(this.getView().getFormShowParameter().getCustomParam("srcformid"));
    }

    /**
     * initEntryTargetTreeView:(按当前团队初始化目标树结构). <br/>
     *
     */
    private void initEntryTargetTreeView() {
        TreeView sourceTreeView = this.getControl("sourcetreeviewap");
        TreeView targetTreeView = this.getControl("targettreeviewap");
        // The target tree and its cached map are emptied first, so nodes left over from a
        // previously shown team cannot survive the rebuild.
        targetTreeView.deleteAllNodes();
        Map<String, TreeNode> targetNodeMap = new HashMap<String, TreeNode>(16);
        this.getPageCache().put(TARGETNODEMAP, SerializationUtils.toJsonString(targetNodeMap));
        String projectteam = (String) this.getModel().getValue("projectteam");
        Map<String, String> treemap = (Map<String, String>) SerializationUtils.fromJsonString(this.getPageCache().get("treemap"), Map.class);
        Map<String, LinkedHashMap> nodeMap = (Map<String, LinkedHashMap>) SerializationUtils.fromJsonString(this.getPageCache().get(NODEMAP), Map.class);
        // Every source node is unchecked and collapsed, which clears the previous team's checks
        // before the current team's are applied.
        for(Map.Entry<String, LinkedHashMap> entry : nodeMap.entrySet()) {
            TreeNode node = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(entry.getValue()),
                    TreeNode.class);
            sourceTreeView.uncheckNode(node.getId());
            sourceTreeView.collapse(node.getId());
        }
        if (StringUtils.isNotEmpty(projectteam) && treemap != null) {
            String trees = treemap.get(projectteam);
            if (StringUtils.isNotEmpty(trees)) {
                // A value such as "ent_a,ent_b" yields two entity numbers, each looked up in the
                // node map. Numbers not in the current map give no node and are skipped.
                String[] treeList = trees.split(",");
                for (String tree : treeList) {
                    // 将已授权节点加入目标树，并在源树中勾选
                    TreeNode node = SerializationUtils.fromJsonString(
                            SerializationUtils.toJsonString(nodeMap.get(tree)), TreeNode.class);
                    if(node != null) {
                        // Passing true records the cloud and application ancestors in the target
                        // map as well, so a later add or search can find them there.
                        addParentNode(node.getId(), targetTreeView, true);
                        targetTreeView.addNode(node);
                        targetTreeView.showNode(node.getId());
                        sourceTreeView.checkNode(node);
                        sourceTreeView.showNode(node.getId());
                    }
                }
            }
        }
        // The target now mirrors the saved treemap, so there is nothing unsaved.
        this.getPageCache().put(ISTREECHANGED, "false");
    }

    /**
     * initSourceTree:(初始化源树结构). <br/>
     *
     */
    @SuppressWarnings("unchecked")
    private void initSourceTree() {
        TreeView sourceTreeView = this.getControl("sourcetreeviewap");
        sourceTreeView.deleteAllNodes();
        // init nodemap
        if (StringUtils.isNotEmpty(this.getPageCache().get(NODEMAP))) {
            Map<String, LinkedHashMap> nodeMap = (Map<String, LinkedHashMap>) SerializationUtils.fromJsonString(this.getPageCache().get(NODEMAP), Map.class);
            for (Map.Entry<String, LinkedHashMap> entry : nodeMap.entrySet()){
                TreeNode node = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(entry.getValue()),
                        TreeNode.class);
                if (node != null && node.getChildren() == null) {
                    addParentNode(node.getParentid(), sourceTreeView, false);
                    sourceTreeView.addNode(node);
                    sourceTreeView.showNode(node.getId());
                }
            }
        } else {
            // First build. The type comes from the project's pjtype_id, or else from the
            // "projectcateory" parameter. A type of 0 skips the query, so an empty map "{}" is
            // cached and later rebuilds take the cached branch.
            Map<String, TreeNode> nodeMap = new HashMap<String, TreeNode>(16);
            DynamicObject project = (DynamicObject) this.getModel().getValue("project");
            Object customPjTypeId = this.getView().getFormShowParameter().getCustomParam("projectcateory");
            long pjtypeId = 0;
            if (project != null) {
                pjtypeId = project.getLong("pjtype_id");
            } else if (customPjTypeId != null) {
                pjtypeId = Long.parseLong(customPjTypeId.toString());
            }
            // Loads every scheme whose multi-valued pjtype contains this type.
            if (pjtypeId != 0L) {
                // 生成业务云-应用-实体三层树
                DynamicObject[] projpermctrlschs = BusinessDataServiceHelper.load("pmpd_projpermctrlsch",
                        "id, number, name, pjtype, entryentity.mainentity, entryentity.mainapp",
                        new QFilter[] {new QFilter("pjtype.fbasedataid.id", "=", pjtypeId)});
                TreeNode node;
                // Nodes are deduplicated by number across all schemes and entries, and the first
                // occurrence fixes the name. For example, two entries under app "app1" in cloud
                // "c1" create "c1" and "app1" once each, plus one leaf per distinct entity. The
                // trailing flag is true for cloud and application nodes and false for entity
                // nodes.
                for (DynamicObject projpermctrlsch : projpermctrlschs) {
                    // 方案集获取实体条目
                    DynamicObjectCollection entryentity = projpermctrlsch.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entry : entryentity) {
                        DynamicObject mainentity = entry.getDynamicObject("mainentity");
                        DynamicObject mainapp = entry.getDynamicObject("mainapp");
                        // The cloud is reached through the entry's main application, not stored on
                        // the entry itself.
                        DynamicObject bizcloud = mainapp.getDynamicObject("bizcloud");
                        String bizcloudNumber = bizcloud.getString("number");
                        String mainappNumber = mainapp.getString("number");
                        String mainentityNumber = mainentity.getString("number");
                        if (!nodeMap.containsKey(bizcloudNumber)) {
                            node = new TreeNode("", bizcloudNumber, bizcloud.getString("name"), true);
                            nodeMap.put(bizcloudNumber, node);
                            sourceTreeView.addNode(node);
                        }
                        if (!nodeMap.containsKey(mainappNumber)) {
                            node = new TreeNode(bizcloudNumber, mainappNumber, mainapp.getString("name"), true);
                            nodeMap.put(mainappNumber, node);
                            sourceTreeView.addNode(node);
                        }
                        if (!nodeMap.containsKey(mainentityNumber)) {
                            node = new TreeNode(mainappNumber, mainentityNumber, mainentity.getString("name"), false);
                            nodeMap.put(mainentityNumber, node);
                            sourceTreeView.addNode(node);
                        }
                    }
                }
            }
            // Cached even when empty, which marks the source tree as built for this page.
            this.getPageCache().put(NODEMAP, SerializationUtils.toJsonString(nodeMap));
        }
    }

    /**
     * initTargetTree:初始化目标树结构. <br/>
     *
     */
    @SuppressWarnings("unchecked")
    private void initTargetTree() {
        // Used when the target search box is cleared. It redraws the target from its cached map
        // without changing that map: ancestors come from the node map and are added with false,
        // since they are already recorded.
        TreeView targetTreeView = this.getControl("targettreeviewap");
        targetTreeView.deleteAllNodes();
        // init targetnodemap
        Map<String, LinkedHashMap> targetNodeMap = (Map<String, LinkedHashMap>) SerializationUtils.fromJsonString(this.getPageCache().get(TARGETNODEMAP), Map.class);
        for (Map.Entry<String, LinkedHashMap> entry : targetNodeMap.entrySet()){
            LinkedHashMap value = entry.getValue();
            // map转TreeNode
            TreeNode node = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(value),
                    TreeNode.class);
            if (node != null && node.getChildren() == null) {
                addParentNode(node.getParentid(), targetTreeView, false);
                targetTreeView.addNode(node);
                targetTreeView.showNode(node.getId());
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (e.getProperty().getName().equals("projectteam")) {
            // The change set's first item carries the previous team's entry id.
            String oldValue = (String) e.getChangeSet()[0].getOldValue();
            // An empty old value means no team was shown before, so there can be nothing unsaved
            // to protect and the trees are rebuilt directly.
            if (StringUtils.isNotEmpty(oldValue)) {
                // projectteam值改变且目标树结构改变了，则弹出提示框
                String isTreeChanged = this.getPageCache().get(ISTREECHANGED);
                if (StringUtils.equals(isTreeChanged, "true")){
                    // 保存oldValue
                    this.getPageCache().put("oldValue", oldValue);
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("contentChange", this);
                    this.getView().showConfirm(ResManager.loadKDString("授权信息未保存，若需要保存请点击确认。", "ProjectAuthorizeFormPlugin_3", "mmc-pmpd-formplugin"),
                            MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                } else {
                    initSourceTree();
                    initEntryTargetTreeView();
                }
            } else {
                initSourceTree();
                initEntryTargetTreeView();
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), "contentChange")) {
            // On Yes, the current target tree is saved under the previous team, but only if that
            // team still exists. A throwaway event is passed because there is no click to cancel.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                String oldValue = this.getPageCache().get("oldValue");
                if(examineProjectTeam(oldValue, new BeforeClickEvent(new Object()))) {
                    saveTargetTreeView(oldValue);
                }
            }
            // This runs whatever the answer was, so declining discards the unsaved selection and
            // shows the new team's saved state.
            initSourceTree();
            initEntryTargetTreeView();
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control)evt.getSource();
        // 点击【确定】按钮
        if (StringUtils.equals("btnok", source.getKey())) {
            // 判断团队是否已经删除
            examineProjectTeam((String) this.getModel().getValue("projectteam"), evt);
        }
    }

    /**
     * 判断团队是否已经删除
     * @param entryidStr team的分录id
     */
    private boolean examineProjectTeam(String entryidStr, BeforeClickEvent evt) {
        // Returns true only when a row matches both the form's bill number and the entry id.
        // Predefined mode queries "number" and predifineentry.id on pmpd_proteampredefine;
        // otherwise billno and entryentity.id are queried on pmpd_projectteam. A non-numeric id
        // would make Long.parseLong throw NumberFormatException.
        if(StringUtils.isNotEmpty(entryidStr)) {
            DynamicObjectCollection parentDatas = null;
            if(isFromProTeamPreDefine()) {
                QFilter billnoFilter = new QFilter("number", "=", this.getModel().getValue("billno"));
                QFilter entryFilter = new QFilter("predifineentry.id", "=", Long.parseLong(entryidStr));
                parentDatas = QueryServiceHelper.query("pmpd_proteampredefine",
                        "id, predifineentry.id", new QFilter[]{billnoFilter, entryFilter});

            } else {
                QFilter billnoFilter = new QFilter("billno", "=", this.getModel().getValue("billno"));
                QFilter entryFilter = new QFilter("entryentity.id", "=", Long.parseLong(entryidStr));
                parentDatas = QueryServiceHelper.query("pmpd_projectteam",
                        "id, billno, entryentity.id", new QFilter[]{billnoFilter, entryFilter});
            }
            // No row means the entry is not yet saved or was deleted from the bill. An error is
            // shown and the event is cancelled.
            if(parentDatas != null && !parentDatas.isEmpty()) {
                return true;
            } else {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("保存失败，团队未保存或已删除。", "ProjectAuthorizeFormPlugin_0", "mmc-pmpd-formplugin"));
                evt.setCancel(true);
                return false;
            }
        } else {
            // With no team selected, a tip is shown and the event is cancelled instead of saving.
            this.getView().showTipNotification(ResManager.loadKDString("项目团队为空，未做授权。",
                    "ProjectAuthorizeFormPlugin_1", "mmc-pmpd-formplugin"));
            evt.setCancel(true);
            return false;
        }
    }

    /**
     * click:(点击事件). <br/>
     *
     * @param evt
     */
    @Override
    @SuppressWarnings("unchecked")
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        TreeView sourceTreeView = this.getControl("sourcetreeviewap");
        TreeView targetTreeView = this.getControl("targettreeviewap");
        // 点击【>】按钮
        if (StringUtils.equals("btn_addnode", source.getKey())) {
            // Each selected id is looked up in the full node map. Only nodes with null children
            // are copied, so selecting a cloud or application node adds nothing.
            List<Map<String, Object>> selectedNodes = sourceTreeView.getTreeState().getSelectedNodes();
            // Nothing is added before the node map has been built.
            if(CollectionUtils.isNotEmpty(selectedNodes) && StringUtils.isNotEmpty(this.getPageCache().get(NODEMAP))) {
                Map<String, LinkedHashMap> nodeMap = (Map<String, LinkedHashMap>) SerializationUtils.fromJsonString(this.getPageCache().get(NODEMAP), Map.class);
                for (Map<String, Object> selectedNode : selectedNodes) {
                    TreeNode node = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(nodeMap.get((String)selectedNode.get("id"))),
                            TreeNode.class);
                    if (node != null && node.getChildren() == null) {
                        addParentNode(node.getParentid(), targetTreeView, true);
                        targetTreeView.addNode(node);
                        // The target map is read from and written back to the cache for each node,
                        // so each iteration sees what the previous one recorded. Re-adding a node
                        // already present overwrites its entry under the same key.
                        Map<String, LinkedHashMap> targetNodeMap = (Map<String, LinkedHashMap>) SerializationUtils.fromJsonString(this.getPageCache().get(TARGETNODEMAP), Map.class);
                        targetNodeMap.put(node.getId(), SerializationUtils.fromJsonString(SerializationUtils.toJsonString(node), LinkedHashMap.class));
                        this.getPageCache().put(TARGETNODEMAP, SerializationUtils.toJsonString(targetNodeMap));
                        // 展示新增节点
                        targetTreeView.showNode(node.getId());
                        this.getPageCache().put(ISTREECHANGED, "true");
                    }
                }
            }
        }
        // 点击【<】按钮
        else if (StringUtils.equals("btn_delnode", source.getKey())) {
            // Each selected node is deleted from the view and from the target map, with the nodes
            // below it. The flag is set only when at least one node was selected.
            List<Map<String, Object>> selectedNodes = targetTreeView.getTreeState().getSelectedNodes();
            for (Map<String, Object> selectedNode : selectedNodes) {
                targetTreeView.deleteNode((String)selectedNode.get("id"));
                Map<String, LinkedHashMap> targetNodeMap = (Map<String, LinkedHashMap>) SerializationUtils.fromJsonString(this.getPageCache().get(TARGETNODEMAP), Map.class);
                // remove map中对应删除的节点及其下级节点
                List<String> removeIds = new ArrayList<>(Collections.singletonList((String)selectedNode.get("id")));
                for (int i = 0; i < removeIds.size(); i++) {
                    String removeId = removeIds.get(i);
                    targetNodeMap.remove(removeId);
                    targetNodeMap.forEach((id, node) -> { if (removeId.equals(node.get("parentid"))) { removeIds.add(id); } });
                }
                this.getPageCache().put(TARGETNODEMAP, SerializationUtils.toJsonString(targetNodeMap));
                this.getPageCache().put(ISTREECHANGED, "true");
            }
        }
        // 点击【确认】按钮
        else if (StringUtils.equals("btnok", source.getKey())) {
            // Reached only after beforeClick's team check; the selection is saved under the
            // current team's entry id.
            saveTargetTreeView((String) this.getModel().getValue("projectteam"));
        }
    }

    /**
     * saveTargetTreeView:将targetNodeMap中的选中项保存. <br/>
     *
     * @param teamEntryId
     */
    @SuppressWarnings("unchecked")
    private void saveTargetTreeView(String teamEntryId) {
        // Only entries whose serialized children value is null are kept, the same leaf test click
        // uses. As a result, keyList holds entity numbers and the ancestors added by addParentNode
        // are left out.
        Map<String, LinkedHashMap> targetNodeMap = (Map<String, LinkedHashMap>) SerializationUtils.fromJsonString(this.getPageCache().get(TARGETNODEMAP), Map.class);
        List<String> keyList = targetNodeMap.entrySet().stream().filter(entry -> {
            LinkedHashMap map = entry.getValue();
            return map.get("children") == null;
        }).map(Map.Entry::getKey).collect(Collectors.toCollection(ArrayList::new));
        if(isFromProTeamPreDefine()) {
            saveProTeamPreDefine(teamEntryId, keyList);
        } else {
            saveProjectTeam(teamEntryId, keyList);
        }
    }

    private void saveProTeamPreDefine(String teamEntryId, List<String> keyList) {
        // Loads the whole predefined bill by the id passed in, so that the matching entry can be
        // changed and the bill saved with a standard save operation.
        Long preDefineId = (Long) this.getView().getFormShowParameter().getCustomParam("proteampredefineid");
        DynamicObject projectTeamPreDefine = BusinessDataServiceHelper.loadSingle("pmpd_proteampredefine", new QFilter[]{new QFilter("id", "=", preDefineId)});
        Map<String, String> treemap = (Map<String, String>) SerializationUtils.fromJsonString(this.getPageCache().get("treemap"), Map.class);
        DynamicObjectCollection entryentity = projectTeamPreDefine.getDynamicObjectCollection("predifineentry");
        for (DynamicObject entry : entryentity) {
            // 按分录ID（字符串形式）匹配团队
            if(StringUtils.equals(entry.getString("id"), teamEntryId)) {
                entry.set("targettreeview_tag", String.join(",", keyList));
                treemap.put(teamEntryId,  String.join(",", keyList));
                break;
            }
        }
        // 保存单据
        OperationResult result = SaveServiceHelper.saveOperate("pmpd_proteampredefine",
                new DynamicObject[] { projectTeamPreDefine });
        // The cache is updated only after a successful save, so after a failure a rebuild still
        // shows the last saved state.
        if (result.isSuccess()) {
            this.getPageCache().put("treemap", SerializationUtils.toJsonString(treemap));
            this.getPageCache().put(ISTREECHANGED, "false");
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("保存成功。", "ProjectAuthorizeFormPlugin_2", "mmc-pmpd-formplugin"));
        } else {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("“%1$s”，保存失败。", "ProjectAuthorizeFormPlugin_6", "mmc-pmpd-formplugin", result.getMessage()));
        }
    }

    private void saveProjectTeam(String teamEntryId, List<String> keyList) {
        // Works like the predefined save but on pmpd_projectteam's entryentity, and adds a
        // permission step afterwards.
        Long projectTeamId = (Long) this.getView().getFormShowParameter().getCustomParam("projectteamid");
        DynamicObject projectteam = BusinessDataServiceHelper.loadSingle("pmpd_projectteam", new QFilter[]{new QFilter("id", "=", projectTeamId)});
        Map<String, String> treemap = (Map<String, String>) SerializationUtils.fromJsonString(this.getPageCache().get("treemap"), Map.class);
        DynamicObjectCollection entryentity = projectteam.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryentity) {
            // 按分录ID（字符串形式）匹配团队
            if(StringUtils.equals(entry.getString("id"), teamEntryId)) {
                entry.set("targettreeview_tag", String.join(",", keyList));
                treemap.put(teamEntryId,  String.join(",", keyList));
                break;
            }
        }
        // 保存单据
        OperationResult result = SaveServiceHelper.saveOperate("pmpd_projectteam",
                new DynamicObject[] { projectteam });
        if (result.isSuccess()) {
            this.getPageCache().put("treemap", SerializationUtils.toJsonString(treemap));
            this.getPageCache().put(ISTREECHANGED, "false");
            // 单据状态为C时，为该团队用户组分配权限
            if ("C".equals(projectteam.getString("billstatus"))) {
                ProjectPermHelper.userGroupAssignPerm(Long.valueOf(teamEntryId));
            }
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("保存成功。", "ProjectAuthorizeFormPlugin_2", "mmc-pmpd-formplugin"));
        } else {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("“%1$s”，保存失败。", "ProjectAuthorizeFormPlugin_6", "mmc-pmpd-formplugin", result.getMessage()));
        }
    }

    /**
     * addParentNode:递归添加没有的父节点. <br/>
     *
     * @param parentId
     * @param treeView
     */
    private void addParentNode(String parentId, TreeView treeView, Boolean isAddTargetMap) {
        // Climbs the parent ids through the node map and adds the topmost ancestor first. For
        // example, leaf "ent1" with parent "app1", whose parent is "c1" with an empty parent,
        // recurses down to "", adds "c1", then "app1", and returns so the caller can add "ent1".
        // The climb also stops at an id missing from the map.
        if(StringUtils.isNotEmpty(parentId)){
            if(StringUtils.isNotEmpty(this.getPageCache().get(NODEMAP))) {
                Map<String, LinkedHashMap> nodeMap = (Map<String, LinkedHashMap>) SerializationUtils.fromJsonString(this.getPageCache().get(NODEMAP), Map.class);
                TreeNode parentNode = SerializationUtils.fromJsonString(
                        SerializationUtils.toJsonString(nodeMap.get(parentId)), TreeNode.class);
                if (parentNode != null) {
                    // The recursion comes before addNode so that every node's parent is already in
                    // the tree when the node itself is added.
                    addParentNode(parentNode.getParentid(), treeView, isAddTargetMap);
                    treeView.addNode(parentNode);
                    // Ancestors are recorded in the target map only for the target tree and only
                    // when asked to; rebuilds and searches pass false.
                    if(treeView.getKey().equals("targettreeviewap") && isAddTargetMap) {
                        Map<String, LinkedHashMap> targetNodeMap = (Map<String, LinkedHashMap>) SerializationUtils.fromJsonString(this.getPageCache().get(TARGETNODEMAP), Map.class);
                        targetNodeMap.put(parentId, SerializationUtils.fromJsonString(SerializationUtils.toJsonString(parentNode), LinkedHashMap.class));
                        this.getPageCache().put(TARGETNODEMAP, SerializationUtils.toJsonString(targetNodeMap));
                    }
                }
            }
        }
    }

    /**
     * search:(树查询事件). <br/>
     *
     * @param event
     * @see kd.bos.form.control.events.SearchEnterListener#search(kd.bos.form.control.events.SearchEnterEvent)
     */
    @Override
    public void search(SearchEnterEvent event) {
        Search source = (Search)event.getSource();
        String text = event.getText();
        // 点击【源树结构查询框】
        if ("sourcesearchap".equals(source.getKey())) {
            if (StringUtils.isNotEmpty(text)) {
                TreeView sourceTreeView = this.getControl("sourcetreeviewap");
                treeSearch(NODEMAP, sourceTreeView, text);
            } else {
                initSourceTree();
            }
        }
        // 点击【目标树结构查询框】
        else {
            if (StringUtils.isNotEmpty(text)) {
                TreeView targetTreeView = this.getControl("targettreeviewap");
                treeSearch(TARGETNODEMAP, targetTreeView, text);
            } else {
                initTargetTree();
            }
        }
    }

    /**
     * treeSearch:查询树形结构. <br/>
     *
     * @param cacheKey
     * @param treeView
     * @param text
     */
    @SuppressWarnings("unchecked")
    private void treeSearch(String cacheKey, TreeView treeView, String text) {
        // Searches only leaf nodes, by a case-sensitive substring test on their text. The
        // LinkedHashSet keeps the map's order and drops repeats. The tree is cleared and each
        // match is re-added under its ancestors without touching the cached map, so a search
        // changes only what is displayed. For example, "Order" shows a leaf "Sales Order" together
        // with its application and cloud.
        Map<String, LinkedHashMap> nodeMap = (Map<String, LinkedHashMap>) SerializationUtils.fromJsonString(this.getPageCache().get(cacheKey), Map.class);
        // 根据查询结果一次性刷新树结构，
        Set<String> filteredKeys = nodeMap.entrySet().stream().filter(
                entry -> {
                    LinkedHashMap map = entry.getValue();
                    // 只匹配叶子节点的文本
                    return !map.containsKey("children") && map.containsKey("text") && map.get("text").toString().contains(text);
                }
        ).map(Map.Entry::getKey).collect(Collectors.toCollection(LinkedHashSet::new));
        treeView.deleteAllNodes();
        for (String key : filteredKeys) {
            TreeNode node = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(nodeMap.get(key)),
                    TreeNode.class);
            if(node != null && node.getChildren() == null) {
                addParentNode(node.getParentid(), treeView, false);
                treeView.addNode(node);
                treeView.showNode(node.getId());
            }
        }
    }

    /**
     * setLock:设置项目团队锁. <br/>
     *
     * @param id
     */
    private void setLock(String id) {
        // Any existing lock on this id is checked first. If there is none, the lock is requested,
        // and on success the id is cached so that pageRelease can free it.
        Map<String,String> lockMap = MutexFactory.createDataMutex().getLockInfo(id, "pmc", "pmpd_projectauthorize");
        if(lockMap == null) {
            boolean isLock = MutexFactory.createDataMutex().require(id, "pmc", "pmpd_projectauthorize", GROUPID, true);
            // 没有被占用
            if(isLock) {
                this.getPageCache().put(GROUPID, id);
            }
            // 被别人占用
            else {
                // Losing the race for the lock leaves the form read-only for add, remove and
                // confirm.
                this.getView().setEnable(Boolean.FALSE,"btnok");
                this.getView().setEnable(Boolean.FALSE,"btn_addnode");
                this.getView().setEnable(Boolean.FALSE,"btn_delnode");
                this.getView().showTipNotification(ResManager.loadKDString("此单据存在用户正在编辑中，请稍后再试。", "ProjectAuthorizeFormPlugin_4", "mmc-pmpd-formplugin"));
            }
        } else {
            // Someone already holds the lock, so editing is disabled and the holder's name is
            // looked up from the user id stored with the lock.
            this.getView().setEnable(Boolean.FALSE,"btnok");
            this.getView().setEnable(Boolean.FALSE,"btn_addnode");
            this.getView().setEnable(Boolean.FALSE,"btn_delnode");
            String userid = lockMap.get("userid");
            QFilter filter = new QFilter("id", "=", Long.parseLong(userid));
            DynamicObject user = QueryServiceHelper.queryOne("bos_usergroup_user","id,name", new QFilter[]{filter});
            StringBuilder sb;
            // If no user row is found, the generic busy message is shown instead of a named one.
            if(user != null) {
                sb = new StringBuilder();
                sb.append(String.format(
                        ResManager.loadKDString("此单据用户“%s”正在PC端编辑中，请稍后再试或联系管理员。",
                                "ProjectAuthorizeFormPlugin_5", "mmc-pmpd-formplugin"), user.getString("name")));
                this.getView().showTipNotification(sb.toString());
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("此单据存在用户正在编辑中，请稍后再试。",
                        "ProjectAuthorizeFormPlugin_4", "mmc-pmpd-formplugin"));
            }
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        super.pageRelease(e);
        // The cache key is set only after this page acquired the lock, so a page that failed to
        // lock never releases someone else's lock.
        if(this.getPageCache().get(GROUPID) != null) {
            String oldId = this.getPageCache().get(GROUPID);
            MutexFactory.createDataMutex().release(oldId , "pmpd_projectauthorize", GROUPID);
        }
    }
}
