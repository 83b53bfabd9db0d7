/*
 * Form plugin for the project budget bill. It drives a four-step wizard from the budgetphase field
 * and assigns a version definition to the bill for its project, creating and saving a new
 * pmpd_versiondef record when no definition exists for the next sort value. It recomputes grouped
 * totals whenever an entry amount changes and opens the version-compare and reject-record views.
 * Version assignment runs as a chain: fillLatestVersion calls findNextVersionByProject, which
 * calls findOrCreateVersionDef, which may call createVersionDef. Successful bill operations clear
 * the page-cache key budget_loaded_tabs and then refresh the view.
 */
package kd.pmc.pmpd.formplugin.budget;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.StepsOption;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.fmm.business.helper.OrgHelper;

/**
 * 项目预算单表单插件
 * <p>
 * 功能：
 * - 动态步骤条：根据预算阶段（budgetphase）自动切换步骤状态
 * - 版本自动填充：按项目查找或创建下一个版本定义
 * - 基于生效状态的版本更新按钮可见性控制
 * - 分录金额变更时按分项单据类型重算汇总金额
 * - 自定义操作：查看变更（versioncompare）、驳回记录（btnrejectrecord）
 * <p>
 * 生命周期：
 * - afterBindData: 刷新步骤条、填充最新版本、控制按钮
 * - afterCreateNewData: 刷新步骤条、填充最新版本
 * - afterDoOperation: 清除页签缓存、刷新视图
 * - propertyChanged: 阶段变更时刷新步骤条、项目变更时填充版本、金额变更时重算
 */
public class BudgetBillFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * 日志
     */
    private static final Log LOG = LogFactory.getLog(BudgetBillFormPlugin.class);

    /**
     * HTML 仪表盘控件标识
     */
    private static final String KEY_HTML_DASHBOARD = "pmpd_html_dashboard";

    /**
     * 步骤条控件标识
     */
    private static final String KEY_WIZARD = "wizardap";

    /**
     * 步骤总数（发起预算→内部预算→调整预算→审批完成）
     */
    private static final int STEP_COUNT = 4;

    // ==================== 业务操作拦截 ====================

    /**
     * 业务操作前拦截（无额外处理）
     *
     * @param e 操作参数事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
    }

    /**
     * 业务操作后处理
     * <p>
     * 操作成功后清除页签缓存并刷新视图
     * </p>
     *
     * @param e 操作结果事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // The success check comes first, so a failed versioncompare operation opens nothing and a
        // failed save keeps the cached tab state.
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        OperationResult opRes = e.getOperationResult();
        if (opRes == null || !opRes.isSuccess()) {
            return;
        }

        // 查看变更按钮处理
        if ("versioncompare".equals(opKey)) {
            openVersionCompareForm();
            return;
        }

        // Only these eight operation keys reset the cache. Any other successful operation leaves
        // budget_loaded_tabs and the view as they are.
        if ("save".equals(opKey) || "submit".equals(opKey)
                || "audit".equals(opKey) || "unsubmit".equals(opKey)
                || "unaudit".equals(opKey) || "transmit".equals(opKey)
                || "untransmit".equals(opKey) || "effect".equals(opKey)) {

            // 清除页签缓存
            LOG.info("BudgetBillFormPlugin: {} 操作成功，清除页签缓存并触发页面刷新", opKey);
            // The entry is overwritten with an empty string rather than removed. The cache must be
            // cleared before the refresh below, so that the refreshed page does not see the old
            // tab list.
            getView().getPageCache().put("budget_loaded_tabs", "");

            // 清除缓存后刷新视图
            getView().invokeOperation("refresh");
        }
    }

    // ==================== 监听器注册 ====================

    /**
     * 注册事件监听器
     *
     * @param e 事件对象
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // btnrejectrecord is routed to itemClick. The org field registers this plugin as its F7
        // listener so that beforeF7Select can narrow the organisations offered.
        this.addItemClickListeners(new String[]{"btnrejectrecord"});

        // 注册 F7 过滤监听器
        BasedataEdit orgField = (BasedataEdit) getControl("org");
        // The null check keeps registration from failing on a layout that has no org control.
        if (orgField != null) {
            orgField.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 按钮点击事件处理器
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("btnrejectrecord".equals(evt.getItemKey())) {
            showRejectRecordView();
        }
    }

    /**
     * 显示驳回记录查看页面
     */
    private void showRejectRecordView() {
        // The primary key is passed on as it is, so an unsaved bill hands over whatever key value
        // the new data entity holds.
        Object billPK = this.getModel().getDataEntity().getPkValue();
        RejectRecordViewHelper.showRejectRecordView(this.getView(), billPK, null);
    }

    /**
     * 打开变更记录页面（版本对比）
     */
    private void openVersionCompareForm() {
        DynamicObject dataEntity = getModel().getDataEntity();

        // 获取项目ID
        DynamicObject projectObj = dataEntity.getDynamicObject("project");
        Object projectId = projectObj != null ? projectObj.getPkValue() : null;

        // With no project the method returns silently. A successful versioncompare on a bill
        // without a project therefore opens nothing.
        if (projectId == null) {
            return;
        }

        // 获取当前预算单的基准版本ID（versionid 关联 pmpd_versiondef）
        DynamicObject versionObj = dataEntity.getDynamicObject("versionid");
        Object versionId = versionObj != null ? versionObj.getPkValue() : null;

        // 在主页新页签中打开变更记录单据
        FormShowParameter param = new FormShowParameter();
        param.setFormId("pmpd_budgetcmp");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        // 设置 AppId（从当前视图获取，缺省为 pmpd）
        String appId = this.getView().getFormShowParameter().getAppId();
        // A null or empty appId from the current show parameter falls back to pmpd.
        param.setAppId(appId != null && !appId.isEmpty() ? appId : "pmpd");

        // 传递项目ID
        param.setCustomParam("projectid", projectId);
        // baseversionid is only set when the bill has a version. projectid is always sent.
        if (versionId != null) {
            // 传递当前预算单的基准版本ID
            param.setCustomParam("baseversionid", versionId);
        }
        this.getView().showForm(param);
    }

    // ==================== 生命周期钩子 ====================

    /**
     * 绑定数据后回调
     * <p>
     * 依次执行：步骤条刷新 → 版本自动填充 → 版本更新按钮可见性控制
     * </p>
     *
     * @param e 事件对象
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        LOG.info("[BudgetDebug] BudgetBillFormPlugin.afterBindData ENTER");

        this.refreshWizard();
        // false keeps a version the bill already has. A new definition is only looked up or
        // created when versionid is empty.
        this.fillLatestVersion(false);

        // Button visibility is only evaluated here, so a later change to effectstatus on the open
        // form does not update it until data is bound again.
        updateVersionUpdateButton();
        LOG.info("[BudgetDebug] BudgetBillFormPlugin.afterBindData EXIT");
    }

    /**
     * 创建新单据后回调
     * <p>
     * 刷新步骤条并强制填充最新版本
     * </p>
     *
     * @param e 事件对象
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.refreshWizard();
        // true overwrites any version. When the new bill has no project yet, fillLatestVersion
        // returns without changing anything.
        this.fillLatestVersion(true);
    }

    /**
     * 自动填充版本：按当前项目查找（或创建）下一个可用版本定义
     *
     * @param forceOverwrite true=强制覆盖（新建/项目变更时），false=仅空值时填充（绑定数据时）
     */
    private void fillLatestVersion(boolean forceOverwrite) {
        DynamicObject dataEntity = this.getModel().getDataEntity();

        if (!forceOverwrite) {
            DynamicObject existingVersion = dataEntity.getDynamicObject("versionid");
            // A version only counts as present when it has a primary key, not just a non-null
            // object.
            if (existingVersion != null && existingVersion.getPkValue() != null) {
                return; // 已有值，不覆盖
            }
        }

        DynamicObject projectObj = dataEntity.getDynamicObject("project");
        Object projectId = projectObj != null ? projectObj.getPkValue() : null;
        if (projectId == null) {
            return;
        }

        // The whole org object, possibly null, is passed on and is only used as createorg if a new
        // version definition has to be created.
        Object createOrg = dataEntity.getDynamicObject("org");
        DynamicObject nextVersion = findNextVersionByProject(projectId, createOrg);
        // When no definition is returned, versionid keeps its previous value.
        if (nextVersion != null) {
            this.getModel().setValue("versionid", nextVersion);
        }
    }

    /**
     * 根据项目查询下一个可用版本编号
     * <p>
     * 1. 查询该项目下所有预算单的版本ID → versionid.sort
     * 2. 找到 max(sort)
     * 3. next_sort = max_sort + 1
     * 4. 查找 versiondef 中 sort=next_sort 的版本
     * 5. 不存在则自动创建 V{next_sort}.0
     * </p>
     *
     * @param projectId 项目ID
     * @param createOrg 编制单位
     * @return 下一个可用版本定义（不存在时自动创建）
     */
    private DynamicObject findNextVersionByProject(Object projectId, Object createOrg) {
        Set<Integer> usedSorts = new HashSet<>();

        // 1. 查该项目下所有预算单已使用的版本 sort
        int maxSort = 0;
        if (projectId != null) {
            QFilter projectFilter = new QFilter("project.id", "=", projectId);
            // The query covers every pmpd_budgetbill of the project. This includes the current
            // bill once it is saved, so on a project change its own version counts as used.
            DynamicObjectCollection existingBills = QueryServiceHelper.query(
                    "pmpd_budgetbill", "versionid.sort", new QFilter[]{projectFilter}, null);
            if (existingBills != null) {
                for (DynamicObject row : existingBills) {
                    int sortVal = row.getInt("versionid.sort");
                    // Sorts of 0 or less are ignored, which includes bills with no version. If no
                    // bill qualifies, maxSort stays 0 and the next sort becomes 1.
                    if (sortVal > 0) {
                        usedSorts.add(sortVal);
                        if (sortVal > maxSort) {
                            maxSort = sortVal;
                        }
                    }
                }
            }
        }

        // 2. next_sort = max_sort + 1
        int nextSort = maxSort + 1;

        // 3. 如果 next_sort 已被使用（跳过），继续往后找
        while (usedSorts.contains(nextSort)) {
            // Example: bills using sorts {1, 2, 3} give maxSort 3, so nextSort is 4 and the
            // version number is V4.0.
            nextSort++;
        }

        // 4. version_no = V{next_sort}.0
        String nextVersionNo = "V" + nextSort + ".0";

        // 5. 查找 sort=next_sort 的版本定义，不存在则自动创建
        return findOrCreateVersionDef(nextVersionNo, nextSort, createOrg);
    }

    /**
     * 查找或创建版本定义
     *
     * @param versionNo 版本编号
     * @param sort      排序值
     * @param createOrg 编制单位
     * @return 版本定义动态对象（不存在时自动创建）
     */
    private DynamicObject findOrCreateVersionDef(String versionNo, int sort, Object createOrg) {
        // The lookup uses sort alone. versionNo and createOrg only matter when no row matches. A
        // definition with that sort is reused whatever project or org created it.
        QFilter filter = new QFilter("sort", "=", sort);
        DynamicObjectCollection results = QueryServiceHelper.query(
                "pmpd_versiondef", "id", new QFilter[]{filter}, null);

        if (results != null && !results.isEmpty()) {
            // When several definitions share the sort, the first row the query returns is used.
            // Its full object is then loaded by id.
            Object existId = results.get(0).get("id");
            return BusinessDataServiceHelper.loadSingle(existId, "pmpd_versiondef");
        }

        // 不存在则自动创建新版本定义
        return createVersionDef(versionNo, sort, createOrg);
    }

    /**
     * 创建新版本定义
     *
     * @param versionNo 版本编号
     * @param sort      排序值
     * @param createOrg 编制单位
     * @return 新创建的版本定义动态对象
     */
    private DynamicObject createVersionDef(String versionNo, int sort, Object createOrg) {
        // The definition is saved immediately and independently of the bill. It therefore stays in
        // the database even if the bill itself is never saved.
        DynamicObject newVersion = BusinessDataServiceHelper.newDynamicObject("pmpd_versiondef");

        // 基础字段
        long id = ID.genLongId();
        // The same generated id is used as masterid, and the version number is used for number,
        // name and longnumber.
        newVersion.set("id", id);
        newVersion.set("masterid", id);
        newVersion.set("number", versionNo);
        newVersion.set("name", versionNo);
        newVersion.set("sort", sort);
        newVersion.set("fdirectiontype", "A");
        newVersion.set("createorg", createOrg);
        newVersion.set("enable", "1");
        newVersion.set("longnumber", versionNo);
        newVersion.set("level", 1);
        newVersion.set("isleaf", "1");
        newVersion.set("status", "C");

        // 创建人/修改人及时间
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        newVersion.set("creator", currUserId);
        newVersion.set("modifier", currUserId);
        newVersion.set("createtime", now);
        newVersion.set("modifytime", now);

        // After the save the record is reloaded by id, so the caller receives the persisted object
        // rather than the in-memory one.
        SaveServiceHelper.save(new DynamicObject[]{newVersion});

        return BusinessDataServiceHelper.loadSingle(id, "pmpd_versiondef");
    }

    /**
     * 属性变更事件处理器
     * <p>
     * 1. 预算阶段变更时刷新步骤条
     * 2. 项目变更时重新填充版本
     * 3. 金额变更时重算汇总
     * </p>
     *
     * @param e 属性变更参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Each of the checks below is independent. One property name triggers at most one of them.
        String propName = e.getProperty().getName();

        // 预算阶段变更时刷新步骤条
        if ("budgetphase".equals(propName)) {
            this.refreshWizard();
        }

        // 项目变更时重新填充版本
        if ("project".equals(propName)) {
            // A project change always replaces the version, even one already chosen, with the next
            // one for the new project.
            this.fillLatestVersion(true);
        }

        // 分项金额变更时重算汇总
        if ("budgetamt".equals(propName)) {
            // The totals are recomputed from every row, not just the changed row, so they always
            // reflect the whole entry.
            recalcBudgetTotals();
        }
    }

    /**
     * 重算预算单汇总金额 — 遍历分录行，按分项单据类型分组汇总
     */
    private void recalcBudgetTotals() {
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        BigDecimal materialTotal = BigDecimal.ZERO;
        BigDecimal costTotal = BigDecimal.ZERO;
        BigDecimal expenseTotal = BigDecimal.ZERO;

        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = this.getModel().getEntryRowEntity("entryentity", i);
            // Rows with no bill-entity reference, no number or no amount are skipped and add
            // nothing.
            if (row == null) continue;

            DynamicObject innerBillEntityObj = row.getDynamicObject("innerbillentityid");
            String innerBillType = innerBillEntityObj != null ? innerBillEntityObj.getString("number") : null;
            BigDecimal amt = row.getBigDecimal("budgetamt");
            if (amt == null || innerBillType == null) continue;

            // Example: rows of 100 materialbudget, 50 mfgcostbudget and 30 of another type give
            // materialtotal 100, costtotal 50, expensetotal 0 and a grand total of 150. Rows of
            // other types are not counted.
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
        // The grand total is the sum of the three groups only, not of every row amount.
        BigDecimal grandTotal = materialTotal.add(costTotal).add(expenseTotal);

        // 设置到 UI
        this.getModel().setValue("materialtotal", materialTotal);
        this.getModel().setValue("costtotal", costTotal);
        this.getModel().setValue("expensetotal", expenseTotal);
        this.getModel().setValue("budgetgrandtotal", grandTotal);
    }

    // ==================== 显隐控制 ====================

    /**
     * 版本更新按钮可见性控制
     * <p>
     * 根据生效状态（effectstatus）控制：生效后（EFFECTIVE）隐藏版本更新按钮，
     * 未生效时显示。
     * </p>
     */
    private void updateVersionUpdateButton() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String effectStatus = dataEntity.getString("effectstatus");
        // Any status other than EFFECTIVE, including null, leaves the versionupdate button
        // visible.
        boolean isEffective = "EFFECTIVE".equals(effectStatus);

        this.getView().setVisible(!isEffective, "versionupdate");
    }

    // ==================== 步骤条 ====================

    /**
     * 刷新步骤条状态 — 根据预算阶段切换步骤和样式
     * <p>
     * 阶段映射：INITIATE→步骤0, INTERNAL→步骤1, ADJUST→步骤2, APPROVED→步骤3
     * 当前步骤高亮=process, 已完成=finish, 未开始=wait
     * </p>
     */
    private void refreshWizard() {
        Wizard wizard = (Wizard) this.getControl(KEY_WIZARD);
        // Without a wizard control in the layout the method does nothing, so it is safe to call
        // from every hook.
        if (wizard == null) {
            return;
        }

        DynamicObject dataEntity = this.getModel().getDataEntity();
        String budgetPhase = dataEntity.getString("budgetphase");
        // An unknown or empty phase maps to step 0.
        int activeStep = mapPhaseToStep(budgetPhase);

        List<StepsOption> stepsOptions = wizard.getStepsOptions();
        if (stepsOptions == null || stepsOptions.isEmpty()) {
            // 无步骤选项时仅设置当前步骤
            Map<String, Object> stepParam = new HashMap<>(2);
            stepParam.put("currentStep", activeStep);
            stepParam.put("currentStatus", "process");
            wizard.setWizardCurrentStep(stepParam);
            return;
        }

        // APPROVED阶段且所有步骤完成，显示完成状态
        boolean allFinished = activeStep >= stepsOptions.size() - 1
                && "APPROVED".equals(budgetPhase);

        for (int i = 0; i < stepsOptions.size(); i++) {
            StepsOption option = stepsOptions.get(i);
            if (allFinished) {
                option.setStatus("finish");
            } else if (i < activeStep) {
                option.setStatus("finish");
            } else if (i == activeStep) {
                option.setStatus("process");
            } else {
                option.setStatus("wait");
            }
        }

        // The options are written back before the current step is set. Status changes on the
        // StepsOption objects only reach the view through this call.
        wizard.setWizardStepsOptions(stepsOptions);
        Map<String, Object> stepParam = new HashMap<>(2);
        stepParam.put("currentStep", activeStep);
        // The current-step status becomes finish only in the fully approved case and is process
        // otherwise.
        stepParam.put("currentStatus", allFinished ? "finish" : "process");
        wizard.setWizardCurrentStep(stepParam);
    }

    /**
     * 映射预算阶段到步骤索引
     *
     * @param phase 预算阶段编码
     * @return 步骤索引（0-3），无法识别时返回 0
     */
    private int mapPhaseToStep(String phase) {
        if (phase == null) {
            return 0;
        }
        switch (phase) {
            case "INITIATE":
                return 0;
            case "INTERNAL":
                return 1;
            case "ADJUST":
                return 2;
            case "APPROVED":
                return 3;
            default:
                return 0;
        }
    }

    /**
     * 获取状态颜色
     *
     * @param status 状态布尔值
     * @return 颜色代码（已审批=绿色, 未完成=橙色, null=灰色）
     */
    private String getStatusColor(Boolean status) {
        if (status == null) {
            return "#999";
        }
        // Because Boolean.TRUE.equals is used, only true maps to green and false maps to orange.
        return (Boolean.TRUE.equals(status)) ? "#52c41a" : "#fa8c16";
    }

    /**
     * 获取状态显示文本
     *
     * @param status 状态布尔值
     * @return 显示文本（已审批/未完成/空）
     */
    private String getStatusDisplayText(Boolean status) {
        if (status == null) {
            return "";
        }
        // Both texts are loaded through ResManager under their own resource keys, so they follow
        // the user's language.
        return (Boolean.TRUE.equals(status))
                ? ResManager.loadKDString("已审批", "BudgetBillFormPlugin_T0",
                "mmc-pmpd-formplugin", new Object[0])
                : ResManager.loadKDString("未完成", "BudgetBillFormPlugin_T1",
                "mmc-pmpd-formplugin", new Object[0]);
    }

    /**
     * 格式化金额显示
     *
     * @param amount 金额值
     * @return 千分位格式字符串，null 或 0 显示为 "0"
     */
    private String formatAmount(BigDecimal amount) {
        if (amount == null || BigDecimal.ZERO.compareTo(amount) == 0) {
            return "0";
        }
        // The value is rounded to a whole number with grouping separators, for example 1234567.5
        // becomes 1,234,568. The separator follows the default locale.
        return String.format("%,.0f", amount);
    }

    // ======================== F7过滤逻辑 ========================

    /**
     * 组织F7过滤逻辑 - 只显示 OrgHelper.getOrgStructureProject() 返回的组织
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldName = event.getProperty().getName();
        // Only the org field is filtered. The in filter is added on top of the field's own
        // filters, so it can only narrow the list.
        if ("org".equals(fieldName)) {
            event.addCustomQFilter(new QFilter("id", "in",
                    OrgHelper.getOrgStructureProject()));
        }
    }

    private String getMainOrg() {
        // The cast fails with a ClassCastException if the model's entity type is not a
        // BillEntityType.
        BillEntityType billEntityType = (BillEntityType) this.getModel().getDataEntityType();
        return billEntityType.getMainOrg();
    }

    private BigDecimal getBigDecimalValue(DynamicObject dataEntity, String fieldKey) {
        Object val = dataEntity.get(fieldKey);
        // Any value that is not a BigDecimal, including null, is returned as zero.
        if (val instanceof BigDecimal) {
            return (BigDecimal) val;
        }
        return BigDecimal.ZERO;
    }
}
