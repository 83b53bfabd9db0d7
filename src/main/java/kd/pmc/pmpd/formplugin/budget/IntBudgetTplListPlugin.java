/*
 * Customises the list of inner budget templates in three ways. A click on the budget bill number
 * column cancels the default open, reloads the template's budgetbillid reference and opens that
 * project budget bill in a new main tab. The filter panel's main-organisation field is made
 * single-select and mandatory. Its choices are limited to enabled, unfrozen control-unit
 * organisations of the ProjectManageSchemeDefault view, and that id set is cached in the page
 * cache. When the panel finds no options for the field, its caption is cached and the new button
 * is blocked with an error.
 */
package kd.pmc.pmpd.formplugin.budget;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 内部预算单模板列表插件.
 * <p>
 * 拦截"预算单编号"超链接点击事件, 跳转至对应的项目预算单.
 */
public class IntBudgetTplListPlugin extends AbstractListPlugin {

    /** 日志 */
    private static final Log LOG = LogFactory.getLog(IntBudgetTplListPlugin.class);

    /** 列表中"预算单编号"字段 */
    private static final String FIELD_BUDGET_BILL_NO = "budgetbillid_billno";

    /** 关联项目预算单字段(用于 loadSingle 时定位) */
    private static final String FIELD_BUDGET_BILL_ID = "budgetbillid";

    /** 属性后缀常量 */
    private static final String ID_SUFFIX = ".id";
    private static final String NAME_SUFFIX = ".name";
    private static final String NUMBER_SUFFIX = ".number";

    /** 页面缓存 key */
    private static final String CACHEKEY_ORG = "bill_ctrlorgids";
    private static final String CACHEKEY_ORG_CAPTION = "org_caption";

    // ==================== 超链接点击事件 ====================

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();

        // 只拦截"预算单编号"字段, 其它列走框架默认
        String fieldName = event.getFieldName();
        if (!FIELD_BUDGET_BILL_NO.equals(fieldName)) {
            return;
        }

        // 阻止默认打开行为, 改为跳转至对应的项目预算单
        args.setCancel(true);

        // The cancel is applied before the key check, so a row without a primary key opens nothing
        // at all.
        ListSelectedRow currentRow = event.getCurrentRow();
        Object pkValue = currentRow.getPrimaryKeyValue();
        if (pkValue == null) {
            return;
        }

        // 重新加载当前内部预算单模板, 读取 budgetbillid
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // The entity comes from the list's bill form id, so the template's own entity is reloaded,
        // reading only the budgetbillid property.
        String entityNumber = listShowParameter.getBillFormId();
        DynamicObject tplObj = BusinessDataServiceHelper.loadSingle(pkValue, entityNumber,
                FIELD_BUDGET_BILL_ID);
        if (tplObj == null) {
            // A missing template is only logged at debug level; the user sees no message.
            LOG.debug("[IntBudgetTplList] loadSingle returned null for pk={}", pkValue);
            return;
        }

        // 关联的项目预算单以 DynamicObject 读取
        DynamicObject budgetBillObj = tplObj.getDynamicObject(FIELD_BUDGET_BILL_ID);
        if (budgetBillObj == null || Long.valueOf(0L).equals(budgetBillObj)) {
            // A template with no linked bill shows a tip and opens nothing.
            this.getView().showTipNotification(ResManager.loadKDString("该内部预算单未关联项目预算单。",
                    "IntBudgetTplListPlugin_0", "mmc-pmpd-formplugin"));
            return;
        }

        // 打开项目预算单
        openBudgetBill(budgetBillObj);
    }

    // ==================== 过滤面板初始化事件 ====================

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        // Lists whose entity has no main organisation are left unfiltered.
        String mainOrg = getMainOrg();
        if (StringUtils.isEmpty(mainOrg)) {
            return;
        }
        String fieldName = args.getFieldName();
        // The restriction applies whichever sub-field of the main organisation (id, name or
        // number) the filter uses.
        if ((mainOrg + NAME_SUFFIX).equals(fieldName)
                || (mainOrg + NUMBER_SUFFIX).equals(fieldName)
                || (mainOrg + ID_SUFFIX).equals(fieldName)) {
            // Candidate organisations are limited to the cached control-unit id set.
            args.addCustomQFilter(new QFilter("id", "in", getCtrlUnitOrgIds()));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        String mainOrg = getMainOrg();
        if (StringUtils.isEmpty(mainOrg)) {
            return;
        }
        String mainOrgId = mainOrg + ID_SUFFIX;
        String mainOrgName = mainOrg + NAME_SUFFIX;
        String mainOrgNumber = mainOrg + NUMBER_SUFFIX;
        // 修改过滤面板的控制范围字段
        args.getCommonFilterColumns().stream().filter(filterColumn -> {
            String fieldName = filterColumn.getFieldName();
            return mainOrgNumber.equals(fieldName) || mainOrgName.equals(fieldName) || mainOrgId.equals(fieldName);
        }).findFirst().ifPresent(filterColumn -> {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            // Single selection plus mandatory input means each list query is scoped to exactly one
            // organisation.
            commonFilterColumn.setMulti(false);
            commonFilterColumn.setMustInput(true);
            List<ComboItem> comboItems = commonFilterColumn.getComboItems();
            // No combo items means there is no organisation to choose; the caption is saved so
            // that beforeItemClick can block creation.
            if (comboItems.isEmpty()) {
                this.getPageCache().put(CACHEKEY_ORG_CAPTION, commonFilterColumn.getCaption().getLocaleValue());
            }
        });
        // 过滤保存的查询方案中的控制范围字段
        List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();
        // Name and number conditions on the main organisation are dropped from saved schemes, so
        // organisation filtering from a scheme can only go through the id field.
        schemeFilterColumns.removeIf(schemeFilterColumn -> schemeFilterColumn.getFieldName().equals(mainOrgName)
                || schemeFilterColumn.getFieldName().equals(mainOrgNumber));
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // F7 pickers on the main organisation id offer only the control-unit organisations.
        if (StringUtils.equals(fieldName, getMainOrg() + ID_SUFFIX)) {
            args.addCustomQFilter(new QFilter("id", "in", getCtrlUnitOrgIds()));
        }
    }

    // ==================== 工具栏点击事件 ====================

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        if ("tblnew".equals(evt.getItemKey())) {
            // Only filterContainerInit in this class stores the caption, so new is cancelled
            // exactly when that method found no organisations.
            String caption = this.getPageCache().get(CACHEKEY_ORG_CAPTION);
            if (caption != null) {
                this.getView().showErrorNotification(String.format(
                        ResManager.loadKDString("因为%s为空值无法新增。", "IntBudgetTplListPlugin_1", "mmc-pmpd-formplugin"),
                        caption));
                evt.setCancel(true);
            }
        }
    }

    // ==================== 私有方法 ====================

    /**
     * 获取已启用、未冻结的管控单位组织id.
     *
     * @return 组织id集合
     */
    private Set<Object> getCtrlUnitOrgIds() {
        String cacheJson = this.getPageCache().get(CACHEKEY_ORG);
        // 取缓存
        if (cacheJson != null) {
            return SerializationUtils.fromJsonString(cacheJson, Set.class);
        }
        QFilter[] filters = new QFilter[4];
        filters[0] = new QFilter("org.enable", "=", Boolean.TRUE);
        filters[1] = new QFilter("isctrlunit", "=", Boolean.TRUE);
        filters[2] = new QFilter("isfreeze", "=", Boolean.FALSE);
        filters[3] = new QFilter("view.number", "=", "ProjectManageSchemeDefault");
        // All four conditions must hold: the organisation is enabled, is a control unit, is not
        // frozen and belongs to the ProjectManageSchemeDefault view.
        Map<Object, DynamicObject> structureMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure", "org",
                filters);
        if (structureMap.isEmpty()) {
            // An empty result is not cached, so the next call queries again, and the in filter
            // then receives an empty set.
            return Collections.emptySet();
        }
        Set<Object> ids = new HashSet<>(structureMap.size());
        for (Map.Entry<Object, DynamicObject> entry : structureMap.entrySet()) {
            // Ids come from org_id of each structure record, and the set keeps one id even if
            // several records point to the same organisation.
            ids.add(entry.getValue().get("org_id"));
        }
        // 设置缓存
        this.getPageCache().put(CACHEKEY_ORG, SerializationUtils.toJsonString(ids));
        return ids;
    }

    /** 获取主业务组织标识名 */
    private String getMainOrg() {
        IListView listView = (IListView) this.getView();
        // Main organisation property name from the list's bill entity type; it may be empty, and
        // every caller checks for that.
        return ((BillEntityType) listView.getListModel().getDataEntityType()).getMainOrg();
    }

    /**
     * 在新页签中打开对应的项目预算单.
     */
    private void openBudgetBill(DynamicObject budgetBill) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId("pmpd_budgetbill");
        // Always opened as pmpd_budgetbill, using the linked bill's primary key.
        param.setPkId(budgetBill.getPkValue());
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 继承当前列表的应用ID, 为空时使用 pmpd
        String appId = this.getView().getFormShowParameter().getAppId();
        // A null or empty app id falls back to pmpd.
        param.setAppId(appId == null || appId.isEmpty() ? "pmpd" : appId);
        this.getView().showForm(param);
    }

}
