/*
 * Extends a budget bill list with one read-only text column for each audited, enabled budget type,
 * and limits main-organization filtering to control-unit organizations. billListGetEntityType
 * registers a non-persisted text property for each type on a cloned entity type.
 * beforeCreateListColumns inserts a column with the same key before the creator column.
 * beforePackageData loads each page's scope-entry statuses into scopeStatusCache in one query, and
 * packageData formats every dynamic cell from that cache alone. Type numbers and names are kept in
 * instance fields after the first query, and control-unit org ids are kept as JSON in the page
 * cache.
 */
package kd.pmc.pmpd.formplugin.budget;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.property.TextProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 描述：预算单据列表插件
 **/
public class BudgetBillListPlugin extends AbstractListPlugin {

    private static final Log LOG = LogFactory.getLog(BudgetBillListPlugin.class);

    /** 动态列 Key 前缀 */
    private static final String DYN_COL_PREFIX = "dyn_";
    /**
     * Suffixes appended to the main-org field name to match filter field names, so a main org
     * "org" is matched as "org.id", "org.name" or "org.number".
     */
    private static final String ID_SUFFIX = ".id";
    private static final String NAME_SUFFIX = ".name";
    private static final String NUMBER_SUFFIX = ".number";
    /**
     * Page-cache key holding the JSON-serialized set of control-unit org ids built by
     * getCtrlUnitOrgIds.
     */
    private static final String CACHEKEY_ORG = "bill_ctrlorgids";
    /**
     * Page-cache key for the main-org filter caption, stored only when that filter has no options;
     * beforeItemClick checks it to block the new button.
     */
    private static final String CACHEKEY_ORG_CAPTION = "org_caption";

    /** 单据内无该预算类型分项时展示的常量 */
    private static final String ICON_UNCONFIGURED = "—";

    /** beforePackageData 缓存：billId → (typeNumber → 状态A/B/C) */
    private Map<Object, Map<String, String>> scopeStatusCache;

    /** 预算类型基础资料 pmpd_budgettype 中：status="C" + enable="1" 的预算类型 bosentity.number 集合 */
    private Set<String> allowedTypes;

    /**
     * 缓存：typeNumber → 预算类型名称(基础资料.name)
     * 用于动态列名显示
     */
    private Map<String, String> typeNumberToName;

    @Override
    public void initialize() {
        super.initialize();
        FormShowParameter showParam = this.getView().getFormShowParameter();
        String parentFormId = showParam.getParentFormId();
        LOG.info("[BudgetBillListPlugin] initialize parentFormId={}", parentFormId);
        // Only when this list is opened from pmpd_xbudgetbill as a ListShowParameter is selection
        // made single and the selected-list panel hidden; other callers keep the default list
        // behavior.
        if ("pmpd_xbudgetbill".equals(parentFormId) && showParam instanceof ListShowParameter) {
            ((ListShowParameter) showParam).setMultiSelect(false);
            this.getView().setVisible(false, new String[]{"f7selectedlistap"});
        }
    }

    /**
     * 核心：为每个已配置的预算类型动态注册一个不入库的文本字段。
     * <p>
     * 克隆原实体类型，registerSimpleProperty + setDbIgnore(true) 注册字段后作为新实体类型返回。
     */
    @Override
    public void billListGetEntityType(GetEntityTypeEventArgs args) {
        super.billListGetEntityType(args);
        MainEntityType originalType = args.getOriginalEntityType();
        MainEntityType newType;
        try {
            // Properties are registered on the clone, not on the entity type passed in, and the
            // clone is handed back through setNewEntityType.
            newType = (MainEntityType) originalType.clone();
        } catch (CloneNotSupportedException e) {
            // If cloning fails, no new entity type is set, so the list keeps its original type
            // without the dynamic properties.
            return;
        }

        // 获取已配置的预算类型
        Set<String> existingTypes = this.queryExistingInnerBillTypes();
        Map<String, String> nameMap = this.getTypeNumberToName();
        for (String typeNumber : existingTypes) {
            // Falls back to the type number when no name was loaded, so a type "x" with no name
            // row gets the caption "x".
            String displayName = nameMap.getOrDefault(typeNumber, typeNumber);
            // The "dyn_" + number key must match the column key built in beforeCreateListColumns
            // and the prefix checked in packageData.
            this.registerStatusProp(newType, DYN_COL_PREFIX + typeNumber, displayName);
        }

        args.setNewEntityType(newType);
    }

    /**
     * 核心：插入列到列表
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // Reads the same cached type set as billListGetEntityType, so every inserted column has a
        // registered property with the same key.
        Set<String> existingTypes = this.queryExistingInnerBillTypes();
        if (existingTypes.isEmpty()) {
            return;
        }
        Map<String, String> nameMap = this.getTypeNumberToName();
        List<IListColumn> listColumns = args.getListColumns();

        // 找到合适的插入位置
        int insertIndex = findInsertIndex(listColumns);
        for (String typeNumber : existingTypes) {
            String displayName = nameMap.getOrDefault(typeNumber, typeNumber);
            // Each insert at the running index keeps the new columns together in the set's
            // iteration order, which HashSet does not define.
            listColumns.add(insertIndex, this.buildStatusListColumn(
                    DYN_COL_PREFIX + typeNumber, displayName));
            insertIndex++;
        }
    }

    // ─────────────────────────── 动态值渲染 ───────────────────────────

    /**
     * 核心：批量预加载当前页单据的分项状态，供 packageData 逐行读取。
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        DynamicObjectCollection pageData = e.getPageData();
        // Replacing the cache on an empty page keeps packageData from reading statuses left over
        // from a previous page.
        if (pageData == null || pageData.isEmpty()) {
            this.scopeStatusCache = new HashMap<>(0);
            return;
        }
        // Only non-null row ids go into the IN filter.
        Set<Object> billIds = new HashSet<>(pageData.size());
        for (DynamicObject row : pageData) {
            Object id = row.get("id");
            if (id != null) {
                billIds.add(id);
            }
        }
        // 构建查询字段
        String scopePrefix = "scopeentryentity.";
        String typeNumberPath = scopePrefix + "scopebudgeteneityid" + NUMBER_SUFFIX;
        String statusPath = scopePrefix + "scopebudgetstatus";
        // The query joins the scope entry fields, so it returns one row per scope entry and
        // repeats the bill id for each.
        String selectFields = "id," + typeNumberPath + "," + statusPath;
        QFilter billFilter = new QFilter("id", "in", billIds);
        // 初始化缓存
        this.scopeStatusCache = new HashMap<>(pageData.size());
        try {
            DynamicObjectCollection scopeRows = QueryServiceHelper.query(
                    "pmpd_budgetbill", selectFields, new QFilter[]{billFilter}, null);
            if (scopeRows == null) {
                return;
            }
            for (DynamicObject scopeRow : scopeRows) {
                Object billId = scopeRow.get("id");
                String typeNumber = scopeRow.getString(typeNumberPath);
                // Entries without a bill id or type number are skipped, so those types stay absent
                // and show the dash.
                if (billId == null || typeNumber == null || typeNumber.isEmpty()) {
                    continue;
                }
                // 预算类型编号 → 预算状态的映射
                Map<String, String> typeMap = this.scopeStatusCache
                        .computeIfAbsent(billId, k -> new HashMap<>(4));
                // 优先级：C > 其他已有值，不覆盖已经提取到的 C
                String existing = typeMap.get(typeNumber);
                // "C" is final for a type: entries B then C give C, and C then B also give C
                // because the later B is skipped here.
                if ("C".equals(existing)) {
                    continue;
                }
                Object rawStatus = scopeRow.get(statusPath);
                // 读取不到状态等效于未配置
                String status = rawStatus != null ? rawStatus.toString() : "A";
                // 仅保留预期内的状态值
                if ("C".equals(status) || "B".equals(status)) {
                    typeMap.put(typeNumber, status);
                } else {
                    typeMap.putIfAbsent(typeNumber, "A");
                }
            }
        } catch (Exception ex) {
            LOG.warn("查询预算范围状态失败", ex);
        }
    }

    /**
     * 动态列渲染 —— 只读预加载缓存，不发起 DB 查询。
     */
    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        Object source = e.getSource();
        // Only column-descriptor sources carry a column key; other sources are left to the base
        // behavior.
        if (!(source instanceof AbstractColumnDesc)) {
            return;
        }
        String key = ((AbstractColumnDesc) source).getKey();
        if (!isDynamicStatusColumn(key)) {
            return;
        }
        // Strips the prefix to get the type number, e.g. "dyn_abc" becomes "abc".
        String typeNumber = key.substring(DYN_COL_PREFIX.length());
        DynamicObject rowData = e.getRowData();
        Object billId = rowData.get("id");
        // A null cache or a null bill id leads to the dash below instead of a lookup.
        Map<String, String> typeMap = scopeStatusCache != null && billId != null
                ? scopeStatusCache.get(billId) : null;

        // containsKey tells a type present with status "A", which shows an empty string, apart
        // from a type absent from the bill, which shows the dash.
        if (typeMap != null && typeMap.containsKey(typeNumber)) {
            String status = typeMap.get(typeNumber);
            e.setFormatValue(this.getStatusDisplayText(status));
        } else {
            // 单据内无该类型分项，统一展示「—」
            e.setFormatValue(ICON_UNCONFIGURED);
        }
    }

    // ─────────────────────────── 过滤相关 ───────────────────────────

    /**
     * 主组织过滤限定为控制单位下的组织
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        // With no main org on the bill entity type there is nothing to restrict.
        String mainOrg = this.getMainOrg();
        if (StringUtils.isEmpty(mainOrg)) {
            return;
        }
        String fieldName = args.getFieldName();
        // Any of the id, name or number forms of the main-org field gets the control-unit
        // restriction.
        if ((mainOrg + NAME_SUFFIX).equals(fieldName)
                || (mainOrg + NUMBER_SUFFIX).equals(fieldName)
                || (mainOrg + ID_SUFFIX).equals(fieldName)) {
            args.addCustomQFilter(new QFilter("id", "in", getCtrlUnitOrgIds()));
        }
    }

    /**
     * 主组织常用过滤设为单选必录，无可选项时缓存其标题；
     * 并将主组织从过滤方案中移除
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        String mainOrg = this.getMainOrg();
        if (StringUtils.isEmpty(mainOrg)) {
            return;
        }
        String mainOrgId = mainOrg + ID_SUFFIX;
        String mainOrgName = mainOrg + NAME_SUFFIX;
        String mainOrgNumber = mainOrg + NUMBER_SUFFIX;

        // 处理隐藏过滤条件和过滤方案取值
        args.getCommonFilterColumns().stream()
                .filter(filterColumn -> {
                    String fieldName = filterColumn.getFieldName();
                    return mainOrgNumber.equals(fieldName)
                            || mainOrgName.equals(fieldName)
                            || mainOrgId.equals(fieldName);
                })
                .findFirst()
                .ifPresent(filterColumn -> {
                    CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                    // Main-org filter becomes single-select and required.
                    commonFilterColumn.setMulti(false);
                    commonFilterColumn.setMustInput(true);
                    List<ComboItem> comboItems = commonFilterColumn.getComboItems();
                    // No options means no selectable org; caching the caption lets beforeItemClick
                    // cancel the new button.
                    if (comboItems.isEmpty()) {
                        // 先放进去，beforeItemClick阻止事件即可
                        this.getPageCache().put(CACHEKEY_ORG_CAPTION, commonFilterColumn.getCaption().getLocaleValue());
                    }
                });

        // 主维度不出现在过滤方案中
        List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();
        // Only the name and number forms are removed from the scheme filters; an id form stays.
        schemeFilterColumns.removeIf(schemeFilterColumn ->
                schemeFilterColumn.getFieldName().equals(mainOrgName)
                        || schemeFilterColumn.getFieldName().equals(mainOrgNumber));
    }

    /**
     * 行政组织过滤F7筛选事件
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Only the id form of the main-org field opens an F7 here, and it is limited to
        // control-unit org ids.
        if (StringUtils.equals(fieldName, this.getMainOrg() + ID_SUFFIX)) {
            args.addCustomQFilter(new QFilter("id", "in", this.getCtrlUnitOrgIds()));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The cast assumes every operation source here is a FormOperate.
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        // Version update needs exactly one selected row; both zero and more than one cancel the
        // operation with a tip.
        if ("versionupdate".equals(key)) {
            ListSelectedRowCollection selectedRows = ((ListView) this.getView()).getSelectedRows();
            int count = selectedRows.size();
            if (count > 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("不支持批量版本升级，请重新选择数据。", "BudgetBillListPlugin_5", "mmc-pmpd-formplugin", new Object[]{}));
                args.setCancel(true);
            } else if (count == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择一条数据进行升版操作。", "BudgetBillListPlugin_4", "mmc-pmpd-formplugin", new Object[]{}));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // 阻止操作
        if ("tblnew".equals(evt.getItemKey())) {
            String caption = this.getPageCache().get(CACHEKEY_ORG_CAPTION);
            if (caption != null) {
                this.getView().showErrorNotification(String.format(
                        ResManager.loadKDString("因为%s为空值无法新增。", "OrgListPlugin_0", "mmc-fmm-formplugin", new Object[0]), caption));
                evt.setCancel(true);
            }
        }
        // 拦截"版本对比"按钮，改为跳转预算版本对比引导表单(pmpd_budgetcmp)
        if ("versioncompare".equals(evt.getItemKey())) {
            ListSelectedRowCollection selectedRows = ((ListView) this.getView()).getSelectedRows();
            Object[] pks = selectedRows.getPrimaryKeyValues();
            // Exactly one primary key is required; zero or several show a tip and cancel.
            if (pks.length != 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择一条记录进行版本对比。", "BudgetBillListPlugin_3",
                                "mmc-pmpd-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            this.openVersionCompareForm(pks[0]);
            // The click is always cancelled after opening the guide form, so the button's own
            // action never runs.
            evt.setCancel(true);
        }
    }

    /**
     * 从预算单据中加载 project 与 versionid，作为参数传递给 pmpd_budgetcmp 引导表单。
     */
    private void openVersionCompareForm(Object billId) {
        // Only id, project and versionid are loaded, which is all the guide form needs.
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(
                billId, "pmpd_budgetbill", "id,project,versionid");
        Object projectId = null;
        Object versionId = null;
        if (billObj != null) {
            DynamicObject project = billObj.getDynamicObject("project");
            projectId = project != null ? project.getPkValue() : null;
            DynamicObject version = billObj.getDynamicObject("versionid");
            versionId = version != null ? version.getPkValue() : null;
        }
        // A project is required to compare; a missing bill also ends here because projectId stays
        // null.
        if (projectId == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("所选预算单未关联项目，无法进行版本对比。", "BudgetBillListPlugin_8",
                            "mmc-pmpd-formplugin", new Object[0]));
            return;
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId("pmpd_budgetcmp");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        String appId = this.getView().getFormShowParameter().getAppId();
        // Uses the current app id and falls back to "pmpd" when it is null or empty.
        param.setAppId(appId == null || appId.isEmpty() ? "pmpd" : appId);
        // 自定义参数透传给 budgetcmp 表单
        param.setCustomParam("projectid", projectId);
        // The base version is passed only when the bill has one; the guide form gets just the
        // project otherwise.
        if (versionId != null) {
            param.setCustomParam("baseversionid", versionId);
        }
        this.getView().showForm(param);
    }

    /**
     * 获取所有有效、控制单位下的行政组织id集合
     *
     * @return 行政组织id集合
     */
    private Set<Object> getCtrlUnitOrgIds() {
        // 从缓存中获取
        String cacheJson = this.getPageCache().get(CACHEKEY_ORG);
        // A cached result is deserialized from JSON as a raw Set, so the element types depend on
        // the JSON form.
        if (cacheJson != null) {
            return SerializationUtils.fromJsonString(cacheJson, Set.class);
        }
        // 数据库中查询
        QFilter[] filters = {
                new QFilter("org.enable", "=", true),
                new QFilter("isctrlunit", "=", true),
                new QFilter("isfreeze", "=", false),
                new QFilter("view.number", "=", "ProjectManageSchemeDefault")};
        Map<Object, DynamicObject> structureMap = BusinessDataServiceHelper.
                loadFromCache("bos_org_structure", "org", filters);
        // An empty result is returned without caching, so it is queried again on the next call.
        if (structureMap.isEmpty()) {
            return Collections.emptySet();
        }
        Set<Object> ids = new HashSet<>(structureMap.size());
        for (Map.Entry<Object, DynamicObject> entry : structureMap.entrySet()) {
            // Collects each structure row's org_id as the organization id used in the "id in"
            // filters.
            ids.add(entry.getValue().get("org_id"));
        }
        // 存入缓存
        this.getPageCache().put(CACHEKEY_ORG, SerializationUtils.toJsonString(ids));
        return ids;
    }

    /**
     * 获取当前主维度
     *
     * @return 主维度
     */
    private String getMainOrg() {
        // Assumes the view is a list view whose entity type is a BillEntityType; the result can be
        // empty when no main org is set.
        IListView listView = (IListView) getView();
        return ((BillEntityType) listView.getListModel().getDataEntityType()).getMainOrg();
    }

    // ─────────────────────────── 工具方法 ───────────────────────────

    /**
     * 注册不入库的文本字段到 MainEntityType
     * {@code setDbIgnore(true)}
     */
    private void registerStatusProp(MainEntityType entityType, String fieldName, String displayName) {
        TextProp prop = new TextProp();
        prop.setName(fieldName);
        prop.setDisplayName(new LocaleString(displayName));
        // DbIgnore keeps the property out of persistence; its cell text comes only from
        // packageData.
        prop.setDbIgnore(true);
        entityType.registerSimpleProperty(prop);
    }

    /**
     * 构建预算类型对应的动态状态列
     */
    private IListColumn buildStatusListColumn(String key, String caption) {
        ListColumn col = new ListColumn();
        // Key, list field key and field name all use the "dyn_" key, which ties the column to the
        // registered property and lets isDynamicStatusColumn recognize it.
        col.setKey(key);
        col.setListFieldKey(key);
        col.setFieldName(key);
        col.setCaption(new LocaleString(caption));
        col.setVisible(11);
        return col;
    }

    /**
     * 将状态码转为中文显示。
     * A = 未配置（返回空字符串）
     */
    private String getStatusDisplayText(String status) {
        // "C" maps to the completed text and "B" to the issued text; anything else gives an empty
        // string.
        if ("C".equals(status)) {
            return ResManager.loadKDString("已完成", "BudgetBillListPlugin_6",
                    "mmc-pmpd-formplugin", new Object[0]);
        }
        if ("B".equals(status)) {
            return ResManager.loadKDString("已下发", "BudgetBillListPlugin_7",
                    "mmc-pmpd-formplugin", new Object[0]);
        }
        // "A"（未配置）或其他意外值 → 不展示文字
        return "";
    }

    // ─────────────────────────── 数据查询 ───────────────────────────

    /**
     * 查询已审核且启用的预算类型
     * returns bosentity.number集合
     */
    private Set<String> queryExistingInnerBillTypes() {
        // Cached per plugin instance, including an empty set from a failed query, so that instance
        // never retries.
        if (allowedTypes != null) {
            return allowedTypes;
        }
        Set<String> result = new HashSet<>(4);
        try {
            // Only types with status "C" and enable "1" count.
            QFilter statusFilter = new QFilter("status", "=", "C");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            DynamicObjectCollection rows = QueryServiceHelper.query(
                    "pmpd_budgettype",
                    "bosentity.number",
                    new QFilter[]{statusFilter, enableFilter},
                    null);
            if (rows != null) {
                for (DynamicObject row : rows) {
                    String number = row.getString("bosentity.number");
                    // Blank numbers are skipped so no "dyn_" column ever has an empty suffix.
                    if (number != null && !number.isEmpty()) {
                        result.add(number);
                    }
                }
            }
        } catch (Exception ex) {
            LOG.warn("查询预算类型基础资料失败", ex);
        }
        allowedTypes = result;
        return result;
    }

    /**
     * 查询 pmpd_budgettype 表出编号 → 名称的映射关系。
     */
    private Map<String, String> getTypeNumberToName() {
        if (typeNumberToName != null) {
            return typeNumberToName;
        }
        Map<String, String> result = new LinkedHashMap<>();
        // With no allowed types there are no columns, so the name query is skipped and an empty
        // map is cached.
        Set<String> types = queryExistingInnerBillTypes();
        if (types.isEmpty()) {
            this.typeNumberToName = result;
            return result;
        }
        try {
            QFilter statusFilter = new QFilter("status", "=", "C");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            // Uses the same filters as queryExistingInnerBillTypes so the names cover the same
            // types.
            DynamicObjectCollection rows = QueryServiceHelper.query(
                    "pmpd_budgettype",
                    "bosentity.number,name",
                    new QFilter[]{statusFilter, enableFilter},
                    null);
            if (rows != null) {
                for (DynamicObject row : rows) {
                    String number = row.getString("bosentity.number");
                    String name = row.getString("name");
                    // Rows with a null name are dropped, and callers then show the type number as
                    // the caption.
                    if (number != null && name != null) {
                        result.put(number, name);
                    }
                }
            }
        } catch (Exception ex) {
            LOG.warn("查询预算类型名称失败", ex);
        }
        // Cached even after a failed query, so later calls reuse the partial or empty map.
        this.typeNumberToName = result;
        return result;
    }

    /**
     * Returns the index of the first ListColumn whose field key is creator or createperson; for
     * [billno, status, creator] it returns 2, and with neither it returns the size so columns are
     * appended.
     */
    private int findInsertIndex(List<IListColumn> listColumns) {
        for (int i = 0; i < listColumns.size(); i++) {
            IListColumn column = listColumns.get(i);
            if (column instanceof ListColumn) {
                String fieldKey = ((ListColumn) column).getFieldKey();
                if ("creator".equals(fieldKey) || "createperson".equals(fieldKey)) {
                    return i;
                }
            }
        }
        return listColumns.size();
    }

    /**
     * Null keys are not dynamic, so packageData skips them.
     */
    private boolean isDynamicStatusColumn(String key) {
        return key != null && key.startsWith(DYN_COL_PREFIX);
    }
}
