/*
 * Builds the template's inner tabs at runtime from the saved scopeentryentity rows and embeds a
 * detail sub-form in each tab page the first time it is shown. After data binding,
 * generateDynamicTabs turns each row's budget type into a tab page keyed by its number. It pushes
 * the new tab metadata to the view, activates the first page and loads that page's sub-form
 * directly. Later tab clicks reach tabSelected, which loads a page only if its key is not yet in
 * the loaded-tab list kept in the page cache; loadDtlForm adds each key to that list. The
 * initializing flag suppresses the selection callback while the first tab is activated by code.
 */
package kd.pmc.pmpd.formplugin.budget;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;

/**
 * 项目预算单模板表单插件.
 * <p>
 * 负责在以下场景生成动态内部 Tab 页并加载子编辑器:
 * 
 * <pre>
 * - afterBindData : 读取模板已保存的 scopeentryentity 范围条目 → 动态生成 Tab
 * - tabSelected   : 选中某个 Tab → 按需加载该途费类型的子编辑器表单
 * 
 * 数据流:
 *   scopeentryentity 为空 → 不生成 Tab
 *   scopeentryentity 有数据 → 只生成已保存的途费 Tab
 * </pre>
 */
public class BudgetBillTplFormPlugin extends AbstractBillPlugIn implements TabSelectListener {

    /** 日志 */
    private static final Log LOG = LogFactory.getLog(BudgetBillTplFormPlugin.class);

    /**
     * 防重复加载标志: 在 activeTab() 期间为 true, 阻止 tabSelected 回调中传播给子表单
     */
    private boolean initializing = false;

    // ==================== 生命周期钩子 ====================

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener is attached only when a control keyed tabap exists; without it, tab clicks
        // never reach tabSelected.
        Optional.ofNullable((Tab) getControl("tabap"))
                .ifPresent(tab -> tab.addTabSelectListener(this));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after the framework has bound the entity, so the saved scope rows can be read when
        // the tabs are built.
        generateDynamicTabs();
    }

    // ==================== Tab 切换事件 ====================

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // 防重复: initializing 为 true 时, activeTab() 已经有显式 loadDtlForm() 调用, 忽略回调
        if (initializing) {
            return;
        }
        String tabKey = tabSelectEvent.getTabKey();
        // A blank key can name neither a tab page nor a sub-form target, so the event is dropped.
        if (StringUtils.isBlank(tabKey)) {
            return;
        }

        // 避免重复加载已打开的 Tab
        if (isTabLoaded(tabKey)) {
            // isTabLoaded looks the key up in the comma-separated list in the page cache, so going
            // back to a page already shown does not embed a second sub-form in it.
            return;
        }

        // key = budgetentity number
        loadDtlForm(tabKey, tabKey);
    }

    // ==================== Tab 生成 ====================

    /**
     * 根据模型中 scopeentryentity 已有的途费类型动态生成 Tab 页并加载子编辑器.
     * <ul>
     * <li>scopeentryentity 有数据 (编辑/已保存): 只生成已保存范围条目对应的 Tab</li>
     * </ul>
     */
    private void generateDynamicTabs() {
        // 读取多选基础资料的范围条目
        DynamicObjectCollection scopeEntries = this.getModel().getDataEntity().getDynamicObjectCollection("scopeentryentity");
        // With no saved scope rows the tabap control is left untouched and no sub-form is loaded.
        if (scopeEntries == null || scopeEntries.isEmpty()) {
            return;
        }

        // 创建 TabAp 容器
        TabAp tabAp = new TabAp();
        // The key must equal the existing control key, because updateControlMetadata later
        // replaces that control's metadata by the same key.
        tabAp.setKey("tabap");
        tabAp.setName(new LocaleString("tabap"));

        // 遍历已保存的范围条目 → 动态生成 Tab 页
        String firstTabKey = null;
        for (DynamicObject row : scopeEntries) {
            DynamicObject budgetTypeObj = row.getDynamicObject("scopebudgeteneityid");
            // Rows with no budget type or a blank number are skipped, because the number becomes
            // both the tab page key and the inner bill type passed to the sub-form.
            if (budgetTypeObj == null) {
                continue;
            }
            String entityName = budgetTypeObj.getString("number");
            if (StringUtils.isBlank(entityName)) {
                continue;
            }
            String title = budgetTypeObj.getString("name");
            if (StringUtils.isBlank(title)) {
                // The title falls back to the number; for example, a type numbered X with a blank
                // name gets a tab titled X.
                title = entityName;
            }

            TabPageAp page = new TabPageAp();
            page.setKey(entityName);
            page.setName(new LocaleString(title));
            tabAp.getItems().add(page);

            // Only the first usable row sets firstTabKey, so a skipped row never becomes the page
            // activated at start.
            if (firstTabKey == null) {
                firstTabKey = entityName;
            }
        }

        // If every row was skipped, no metadata update is sent.
        if (tabAp.getItems().isEmpty()) {
            return;
        }

        // 生成 Tab 控件
        Map<String, Object> features = tabAp.createControl();
        // createControl turns the built TabAp into the feature map the client uses to redraw the
        // tabap control with the new pages.
        this.getView().updateControlMetadata("tabap", features);
        // The rebuilt pages are empty, so no tab counts as loaded any more.
        this.getView().getPageCache().put("budget_loaded_tabs", "");

        // 激活第一个 Tab 并确保加载其内容
        Tab tab = (Tab) getControl("tabap");
        if (tab != null && firstTabKey != null) {
            // The flag is raised only around activeTab, and the finally block clears it even if
            // activation throws, so later user clicks are not ignored.
            initializing = true;
            try {
                tab.activeTab(firstTabKey);
            } finally {
                initializing = false;
            }
            // 显式调用 loadDtlForm 确保首个 Tab 的子编辑器被加载
            loadDtlForm(firstTabKey, firstTabKey);
        }
    }

    // ==================== 表单加载 ====================

    /**
     * 获取当前选中的 WBS 节点 ID 列表, 为空表示不限 WBS.
     */
    protected List<Long> getSelectedWbsIds() {
        // 从页面缓存读取
        String wbsJson = this.getView().getPageCache().get("wbs_selected_ids");
        // The cached value is a JSON array stored under wbs_selected_ids; a missing or empty entry
        // yields null, which callers read as no WBS restriction.
        if (wbsJson != null && !wbsJson.isEmpty()) {
            return SerializationUtils.fromJsonString(wbsJson, List.class);
        }
        return null; // 为空表示不限 WBS
    }

    /**
     * 检查模型中是否存在 WBS 条目，用于判断是否需要传递 WBS 过滤参数。
     */
    private boolean hasWbsEntry() {
        try {
            // Any failure while reading the entry count is treated as having no WBS rows.
            return this.getModel().getEntryRowCount("wbsentryentity") > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 获取当前选中 WBS 节点的显示标签，格式为 "前缀 + 编号 - 名称"。
     * 根节点或未找到节点时返回空字符串。
     *
     * @return 展示字符串，根节点返回空字符串
     */
    private String getSelectedWbsNodeLabel() {
        String selectedNodeId = this.getView().getPageCache().get("wbs_selected_node_id");
        // A blank id or the id 0 yields an empty label, and so does an id that fails to parse as a
        // long.
        if (StringUtils.isBlank(selectedNodeId) || "0".equals(selectedNodeId)) {
            return ""; // 根节点不传递
        }
        long targetId;
        try {
            targetId = Long.parseLong(selectedNodeId);
        } catch (NumberFormatException ex) {
            return "";
        }
        int rowCount = this.getModel().getEntryRowCount("wbsentryentity");
        // Scans wwbsid on each wbsentryentity row for the entry whose id equals the cached node
        // id; the first match wins.
        for (int i = 0; i < rowCount; i++) {
            DynamicObject wbsObj = (DynamicObject) this.getModel().getValue("wwbsid", i);
            if (wbsObj != null && wbsObj.getLong("id") == targetId) {
                String wbsNo = wbsObj.getString("number");
                String wbsName = wbsObj.getString("name");
                String prefix = ResManager.loadKDString("\u5f53\u524d\u8282\u70b9\uff1a",
                        "BudgetBillWbsTreePlugin_3", "mmc-pmpd-formplugin");
                // The label is the localized prefix, then "number - " when a number is present,
                // then the name; for example, number 1.2 and name Design give the prefix followed
                // by "1.2 - Design". When no row matches, the result is an empty string.
                return prefix
                        + (StringUtils.isNotBlank(wbsNo) ? wbsNo + " - " : "")
                        + (wbsName != null ? wbsName : "");
            }
        }
        return "";
    }

    /**
     * 在指定 Tab 页的容器中嵌入途费类型对应的子表单.
     * <p>
     * 子表单根据主表单类型选择, Tab Key 作为内部预算单类型传给子表单.
     *
     * @param tabPageKey    Tab 页 key, 同时作为子表单的目标容器
     * @param innerBillType 内部预算单类型
     */
    private void loadDtlForm(String tabPageKey, String innerBillType) {
        FormShowParameter showParameter = new FormShowParameter();
        String mainFormId = getMainFormId();

        // 根据当前主表单关联对应的子表单
        if ("pmpd_xbudgetbill".equals(mainFormId)) {
            showParameter.setFormId("pmpd_xbudgetbill_dtl");
        } else {
            showParameter.setFormId("pmpd_budgetbill_dtl");
        }

        showParameter.setParentFormId(this.getView().getFormShowParameter().getFormId());
        // 子表单根据参数过滤对应的内部子预算单
        showParameter.setCustomParam("innerBillEntityId", innerBillType);
        // 子表单根据主表单类型决定查询哪张内部子预算单
        showParameter.setCustomParam("mainFormId", mainFormId);
        // 传递项目预算单 ID（pkValue 为空时不传）
        Object budgetBillId = this.getModel().getDataEntity().getPkValue();
        // An unsaved bill may have no primary key; in that case the budgetBillId parameter is left
        // out.
        if (budgetBillId != null) {
            showParameter.setCustomParam("budgetBillId", budgetBillId);
        }
        // 模型中存在 WBS 条目时，传递当前选中的 WBS ID 及节点标签，用于范围过滤
        if (hasWbsEntry()) {
            List<Long> wbsIds = getSelectedWbsIds();
            // Only a non-empty selection is passed, so a missing wbsIds parameter means every WBS
            // node.
            if (wbsIds != null && !wbsIds.isEmpty()) {
                showParameter.setCustomParam("wbsIds", wbsIds);
            }
            // 根节点不传递 WBS 节点信息（空字符串）
            String nodeLabel = getSelectedWbsNodeLabel();
            if (StringUtils.isNotBlank(nodeLabel)) {
                showParameter.setCustomParam("wbsNodeLabel", nodeLabel);
            }
        }
        // 传递组织
        DynamicObject orgObj = this.getModel().getDataEntity().getDynamicObject("org");
        if (orgObj != null) {
            long orgId = orgObj.getLong("id");
            // Org ids of 0 or below are not passed.
            if (orgId > 0) {
                showParameter.setCustomParam("orgId", orgId);
            }
        }

        OpenStyle openStyle = showParameter.getOpenStyle();
        // InContainer with the tab page key as target embeds the sub-form inside that page instead
        // of opening a separate window.
        openStyle.setShowType(ShowType.InContainer);
        openStyle.setTargetKey(tabPageKey);

        this.getView().showForm(showParameter);
        // The key is recorded only after showForm returns, so a show that throws does not mark the
        // page as loaded.
        markTabLoaded(tabPageKey);
    }

    /**
     * 判断当前模板所属的主表单类型.
     * 通过当前视图的 FormShowParameter 获取表单ID.
     *
     * @return 主表单的标识名（如 pmpd_xbudgetbill 或 pmpd_budgetbill）
     */
    private String getMainFormId() {
        return this.getView().getFormShowParameter().getFormId();
    }

    /**
     * 检查指定 Tab 页的子表单是否已加载.
     *
     * @param tabKey Tab 页 key
     * @return 是否已加载过
     */
    private boolean isTabLoaded(String tabKey) {
        String loadedTabs = this.getView().getPageCache().get("budget_loaded_tabs");
        if (StringUtils.isBlank(loadedTabs)) {
            return false;
        }
        // Items are matched exactly after the split, so a key that is a prefix of another (A
        // against AB) does not count as loaded.
        return Arrays.asList(loadedTabs.split(",")).contains(tabKey);
    }

    /**
     * 标记指定 Tab 页的子表单已加载到缓存.
     *
     * @param tabKey Tab 页 key
     */
    private void markTabLoaded(String tabKey) {
        String loadedTabs = this.getView().getPageCache().get("budget_loaded_tabs");
        if (StringUtils.isBlank(loadedTabs)) {
            this.getView().getPageCache().put("budget_loaded_tabs", tabKey);
        } else if (!Arrays.asList(loadedTabs.split(",")).contains(tabKey)) {
            this.getView().getPageCache().put("budget_loaded_tabs", loadedTabs + "," + tabKey);
        }
    }

}
