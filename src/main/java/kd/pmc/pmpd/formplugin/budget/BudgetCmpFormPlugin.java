/*
 * Compares two budget bills of one project on a form. The user picks a project and two versions,
 * and each version is resolved to a pmpd_budgetbill id. BudgetCmpService then supplies a category
 * summary and per-type entry comparisons, which are written into a top summary grid, three detail
 * grids, three card labels and a pie chart. The version lookups are narrowed to versions that have
 * a bill for the chosen project, and changing the project clears both versions and reloads the
 * currency. The two bill ids, the summary list and the amount precision are kept in instance
 * fields between steps, and the ids are also put in the PageCache so export can rebuild the
 * summary. Export builds a four-sheet XLSX workbook with Apache POI, uploads it to the attachment
 * service and opens its download URL.
 */
package kd.pmc.pmpd.formplugin.budget;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.BindingContext;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmpd.business.helper.BudgetCmpService;
import kd.pmc.pmpd.business.helper.BudgetCmpService.CategoryCmpResult;
import kd.pmc.pmpd.business.helper.BudgetCmpService.EntryCmpResult;
import kd.pmc.pmpd.business.helper.BudgetCmpService.EntrySnapshot;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 项目预算对比——动态表单插件
 *
 * 核心职责：
 * <ul>
 *   <li>F7 版本过滤：基准版本/对比版本 F7 只显示当前项目的版本</li>
 *   <li>开始对比：查找对应项目预算单，调用 {@link kd.pmc.pmpd.business.helper.BudgetCmpService}
 *       执行对比，将结果填入分录、卡片和图表</li>
 *   <li>立即导出：将对比结果写入 Excel 文件并下载；无对比结果时根据 PageCache 中缓存的 billId 重新执行对比</li>
 *   <li>金额格式化：根据币别的金额精度动态格式化卡片金额和图表标签</li>
 * </ul>
 *
 * @see kd.pmc.pmpd.business.helper.BudgetCmpService
 */
public class BudgetCmpFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Logger for debounce, fill and export tracing. Failures that setEntryValue,
     * setEntryColumnHeader and the workbook close swallow are recorded only here, as warnings.
     */
    private static final Log LOG = LogFactory.getLog(BudgetCmpFormPlugin.class);

    /**
     * 开始对比按钮防抖间隔（毫秒）。
     */
    private static final long START_COMPARE_DEBOUNCE_MS = 1000L;

    /**
     * PageCache 中存储上次开始对比触发时间戳的 key（毫秒时间戳，字符串存储）。
     */
    private static final String CACHE_LAST_COMPARE_TS = "cmp_last_start_compare_ts";

    /** 版本对比服务对象 */
    private final BudgetCmpService cmpService = new BudgetCmpService();

    /**
     * 分类汇总对比结果列表缓存。
     * <p>
     * 由 {@link #executeComparison()} 或 {@link #recoverAndRecompare()} 写入，供 {@link #fillTopSummaryEntry()}、
     * {@link #fillSummaryData()}、{@link #fillPieChart()}、{@link #buildExportWorkbook()} 直接读取。
     * </p>
     */
    private List<BudgetCmpService.CategoryCmpResult> cachedSummaryResults;

    /** 基准版本预算单 ID */
    private Object baseBillId;

    /** 对比版本预算单 ID */
    private Object compBillId;

    /** 金额精度（默认 2 位），从基准版本预算单币别的 amtprecision 读取 */
    private int amtPrecision = 2;

    // ==================== 生命周期与事件注册 ====================

    /**
     * 注册 F7 过滤监听器。
     * <p>
     * 注册 BeforeF7SelectListener：对 baseversionno/compversionno 的F7过滤。
     * </p>
     *
     * @param e EventObject 事件对象
     */
    @Override
    public void registerListener(EventObject e) {
        // One listener instance serves both version fields, and beforeF7Select tells them apart by
        // property name. Each control is null-checked, so a layout that lacks one of them still
        // registers the other.
        super.registerListener(e);

        // F7 过滤监听器
        BasedataEdit baseVersion = (BasedataEdit) this.getControl("baseversionno");
        if (baseVersion != null) {
            baseVersion.addBeforeF7SelectListener(this);
        }
        BasedataEdit compVersion = (BasedataEdit) this.getControl("compversionno");
        if (compVersion != null) {
            compVersion.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 在卡片创建后隐藏对比结果面板，避免用户在点击"开始对比"前看到空白区域。
     * 并读取自定义参数（如果带上了projectid和baseversionid参数，直接填充到单据中）
     * @param e EventObject 事件对象
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The result panel stays hidden until executeComparison makes it visible, so a new form
        // shows only the selection fields.
        this.getView().setVisible(Boolean.FALSE, "contentpanel");
        applyJumpCustomParams();
    }

    /**
     * 读取跳转时携带的自定义参数（projectid/baseversionid），自动填充到单据字段中。
     */
    private void applyJumpCustomParams() {
        // Either custom parameter may be absent, and each one is written only when present. A form
        // opened without them starts with empty project and version fields.
        Object projectIdParam = this.getView().getFormShowParameter()
                .getCustomParam("projectid");
        if (projectIdParam != null) {
            // The order matters. propertyChanged clears both version fields whenever project
            // changes, so project is written first and the base version afterwards survives.
            this.getModel().setValue("project", projectIdParam);
        }
        Object versionIdParam = this.getView().getFormShowParameter()
                .getCustomParam("baseversionid");
        if (versionIdParam != null) {
            this.getModel().setValue("baseversionno", versionIdParam);
        }
    }

    // ==================== F7 过滤 ====================

    /**
     * 对 baseversionno 和 compversionno 的 F7 选择添加过滤条件。
     * <p>
     * 过滤规则：只显示关联当前所选项目号的基准/对比版本号。
     * </p>
     *
     * @param e BeforeF7SelectEvent F7 选择事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String propName = e.getProperty().getName();
        // Any other base-data field on the form passes through this listener with no filter added.
        if ("baseversionno".equals(propName) || "compversionno".equals(propName)) {
            filterVersionF7(e);
        }
    }

    /**
     * 过滤版本 F7 只显示当前项目的版本。
     * <p>
     * 根据项目查询关联的项目预算单，获取其版本 ID 列表作为过滤条件。
     * 这样用户只能选择与所选项目关联的版本。
     * </p>
     *
     * @param e BeforeF7SelectEvent F7 选择事件
     */
    private void filterVersionF7(BeforeF7SelectEvent e) {
        // The project value may be a loaded DynamicObject or a bare id, so both shapes are reduced
        // to an id. With no project selected, the lookup is left unfiltered.
        Object projectObj = this.getModel().getValue("project");
        if (projectObj == null) {
            return;
        }
        Object projectId;
        if (projectObj instanceof DynamicObject) {
            projectId = ((DynamicObject) projectObj).get("id");
        } else {
            projectId = projectObj;
        }
        if (projectId == null) {
            return;
        }

        Set<Object> versionIds = getVersionIdsByProject(projectId);
        // When the project has no budget bills, the set is empty and no filter is added. The
        // lookup then lists every version rather than none.
        if (!versionIds.isEmpty()) {
            e.addCustomQFilter(new QFilter("id", "in", versionIds));
        }
    }

    /**
     * 根据项目 ID 查询关联的版本 ID 集合。
     * <p>
     * 从 {@code pmpd_budgetbill} 表获取该项目的所有预算单，提取其版本字段值。
     * </p>
     *
     * @param projectId 项目 ID
     * @return 与该项目关联的版本 ID 集合
     */
    private Set<Object> getVersionIdsByProject(Object projectId) {
        // A Set is used so that several bills sharing one version add it only once, and bills
        // whose versionid is null are skipped. Example: bills with versionid 11, 11 and 12 yield
        // {11, 12}.
        Set<Object> versionIds = new HashSet<>(8);
        String entityKey = "pmpd_budgetbill";
        QFilter projectFilter = new QFilter("project", "=", projectId);
        // A query rather than a full load is enough, because only the id and versionid columns are
        // read.
        DynamicObjectCollection bills = QueryServiceHelper.query(
                entityKey,
                "id,versionid",
                new QFilter[]{projectFilter}
        );
        if (bills != null) {
            for (DynamicObject bill : bills) {
                Object verId = bill.get("versionid");
                if (verId != null) {
                    versionIds.add(verId);
                }
            }
        }
        return versionIds;
    }

    // ==================== 数据变更监听 ====================

    /**
     * 监听字段变更事件。
     * <p>
     * 监听 project 字段变更：
     * <ul>
     *   <li>project → 清空版本字段，获取币别</li>
     * </ul>
     * </p>
     *
     * @param e PropertyChangedArgs 属性变更事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only project changes are handled here; version edits take effect when the compare button
        // is pressed. Both versions are cleared because their lookups are filtered by project, so
        // versions picked for the old project may not belong to the new one.
        if ("project".equals(propName)) {
            // 清空版本字段
            this.getModel().setValue("baseversionno", null);
            this.getModel().setValue("compversionno", null);
            // 从项目获取币别
            loadCurrencyFromProject(e.getChangeSet()[0].getNewValue());
        }
    }

    /**
     * 从项目中获取币别并设置到 currencyfield 字段中。
     * <p>
     * 逻辑：根据项目 ID 加载项目实体的 currency 字段，
     * 将该币别设置到 currencyfield；项目为空时清空该字段。
     * </p>
     *
     * @param projectValue 项目值（可能为 DynamicObject 或 ID）
     */
    private void loadCurrencyFromProject(Object projectValue) {
        // A cleared project, or a DynamicObject without an id, empties currencyfield. If the
        // project id no longer loads a record, the current currency is left unchanged.
        if (projectValue == null) {
            this.getModel().setValue("currencyfield", null);
            return;
        }
        Object projectId;
        if (projectValue instanceof DynamicObject) {
            projectId = ((DynamicObject) projectValue).get("id");
        } else {
            projectId = projectValue;
        }
        if (projectId == null) {
            this.getModel().setValue("currencyfield", null);
            return;
        }
        // 加载项目实体获取币别字段
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(projectId, "pmpd_project");
        if (projectObj == null) {
            return;
        }
        // The project's currency object is written as it is, so a project without a currency also
        // empties currencyfield.
        DynamicObject currencyObj = projectObj.getDynamicObject("currency");
        this.getModel().setValue("currencyfield", currencyObj);
    }

    // ==================== 按钮事件 ====================

    /**
     * 拦截按钮事件，分发到对应业务方法。
     *
     * <ul>
     *   <li>startcompare → onStartCompare()：开始对比</li>
     *   <li>export → onExport()：立即导出</li>
     * </ul>
     *
     * @param e BeforeDoOperationEventArgs 操作事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Both keys are handled entirely in this plugin and the event is then cancelled, so the
        // platform's own operation service never runs for them. Any other operation key proceeds
        // normally.
        AbstractOperate op = (AbstractOperate) e.getSource();
        String opKey = op.getOperateKey();
        if ("startcompare".equals(opKey)) {
            onStartCompare();
            e.setCancel(true);  // 取消默认操作服务执行，由上面的方法触发业务处理
        } else if ("export".equals(opKey)) {
            onExport();
            // The operation is cancelled even when onExport returned early with a notice, so
            // export never continues into a default operation.
            e.setCancel(true);
        }
    }

    /**
     * 开始对比业务方法。
     * <p>
     * <ol>
     *   <li>防抖：距上次触发不足 {@link #START_COMPARE_DEBOUNCE_MS} 毫秒时忽略本次请求</li>
     *   <li>提取 project/version id</li>
     *   <li>前置校验：project 非空 + 基准/对比版本非空 + 版本非同一</li>
     *   <li>findBillIdByVersion 查找对应预算单 ID</li>
     *   <li>PageCache 缓存 baseBillId/compBillId，供导出时恢复</li>
     *   <li>调用 executeComparison 执行对比并填充界面</li>
     * </ol>
     * </p>
     */
    private void onStartCompare() {
        // The last trigger time is kept in the PageCache as a millisecond string. Example: last =
        // 5000 and now = 5600 gives a gap of 600, which is under 1000, so the click is dropped
        // with a tip. At now = 6200 the gap is 1200 and the request proceeds.
        long now = System.currentTimeMillis();
        String lastTs = this.getView().getPageCache().get(CACHE_LAST_COMPARE_TS);
        if (StringUtils.isNotBlank(lastTs)) {
            try {
                long last = Long.parseLong(lastTs);
                if (now - last < START_COMPARE_DEBOUNCE_MS) {
                    LOG.debug("startcompare 触发过于频繁（{}ms），已忽略本次请求", now - last);
                    this.getView().showTipNotification(
                            ResManager.loadKDString("操作过于频繁，请稍候再试。", "BudgetCmpFormPlugin_21",
                                    "mmc-pmpd-formplugin"));
                    return;
                }
            } catch (NumberFormatException ex) {
                // An unparseable stored value is logged and treated as no earlier click, so the
                // request goes on and the put below overwrites it.
                LOG.warn("解析 startcompare 时间戳失败：{}", lastTs, ex);
            }
        }
        // The timestamp is stored before any validation, so a click rejected by the checks below
        // still starts a new one-second window.
        this.getView().getPageCache().put(CACHE_LAST_COMPARE_TS, String.valueOf(now));

        // 步骤 1：getModel().getValue 提取 projectId / baseVersionId / compVersionId
        Object projectObj = this.getModel().getValue("project");
        // extractId turns a DynamicObject whose id is 0 into null, so an empty reference fails the
        // project and version checks below.
        Object projectId = extractId(projectObj);

        Object baseVersionObj = this.getModel().getValue("baseversionno");
        Object compVersionObj = this.getModel().getValue("compversionno");
        Object baseVersionId = extractId(baseVersionObj);
        Object compVersionId = extractId(compVersionObj);

        // 步骤 2：前置校验
        if (projectId == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择项目号。", "BudgetCmpFormPlugin_0",
                            "mmc-pmpd-formplugin"));
            return;
        }
        if (baseVersionId == null || compVersionId == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择基准版本和对比版本。", "BudgetCmpFormPlugin_1",
                            "mmc-pmpd-formplugin"));
            return;
        }
        // Both ids come from extractId, so for DynamicObject fields they are Long values compared
        // by value. Example: 1001L and 1001L count as the same version.
        if (baseVersionId.equals(compVersionId)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("基准版本和对比版本不能相同，请选择不同的版本进行对比。",
                            "BudgetCmpFormPlugin_37", "mmc-pmpd-formplugin"));
            return;
        }

        // 步骤 3：findBillIdByVersion 查找预算单 ID
        this.baseBillId = findBillIdByVersion(baseVersionId, projectId);
        // Each version is resolved within the current project. If either lookup finds nothing, the
        // method stops before the PageCache or the screen is touched.
        this.compBillId = findBillIdByVersion(compVersionId, projectId);

        if (this.baseBillId == null || this.compBillId == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("无法找到对应版本的项目预算单。", "BudgetCmpFormPlugin_2",
                            "mmc-pmpd-formplugin"));
            return;
        }

        // 步骤 4：PageCache 缓存，供导出时恢复
        this.getView().getPageCache().put("cmp_base_bill_id", this.baseBillId.toString());
        // Both ids are stored as strings via toString. recoverAndRecompare reads the same two keys
        // back with Long.parseLong, so export recovery only works while these ids print as plain
        // numbers.
        this.getView().getPageCache().put("cmp_comp_bill_id", this.compBillId.toString());

        // 步骤 5：执行对比并填充界面
        executeComparison();
    }

    /**
     * 执行对比并填充全部数据到界面。
     * <p>
     * 显示 contentpanel，调用 cmpService.compareSummary 写入 {@code cachedSummaryResults}，
     * 设置金额列标题，再调用全部填充方法（顶部分类汇总、KPI 卡片、图表、明细分录）。
     * </p>
     */
    private void executeComparison() {
        // 显示对比结果面板
        this.getView().setVisible(Boolean.TRUE, "contentpanel");

        // 分类汇总对比（单次调用，结果缓存供全部填充方法复用）
        cachedSummaryResults = cmpService.compareSummary(baseBillId, compBillId);

        // 获取基准和对比版本的标签
        String[] versionLabels = cmpService.getVersionLabels(baseBillId, compBillId);

        // 根据版本标签和币别精度动态设置顶部分类汇总和各明细分录的金额列标题
        applyCurrencyAndAmountTitles(versionLabels[0], versionLabels[1]);

        // 填充顶部分类汇总一览分录
        fillTopSummaryEntry();

        // 填充分类汇总卡片和图表（消费 cachedSummaryResults）
        fillSummaryData();

        // 填充三个分录的本次对比明细
        fillDetailEntry("pmpd_materialbudget",  "materialentry");
        // Each detail fill runs its own compareEntries for one budget type, reading baseBillId and
        // compBillId. The entity keys passed here must match the type codes that the service and
        // getCategoryName use.
        fillDetailEntry("pmpd_mfgcostbudget",   "mfgcostentry");
        fillDetailEntry("pmpd_projexpbudget",   "projexpentry");

        LOG.info("版本对比完成：baseBillId={}, compBillId={}", baseBillId, compBillId);
    }

    /**
     * 根据版本标签和币别精度，动态设置顶部分类汇总和明细分录的金额列标题。
     * <p>
     * 从基准版本预算单中读取币别（currencyid），设置到 currencyfield，并获取其金额精度（amtprecision）
     * 用于格式化金额。列标题 = {版本标签} + 金额；版本标签为空时使用 基准/对比 + 金额。
     * </p>
     *
     * @param baseLabel 基准版本标签（由 getVersionLabels 返回）
     * @param compLabel 对比版本标签（由 getVersionLabels 返回）
     */
    private void applyCurrencyAndAmountTitles(String baseLabel, String compLabel) {
        // 从基准版本预算单中读取币别，设置到币别精度控制字段，并保存 amtPrecision
        if (baseBillId != null) {
            // This runs before the card and chart fills because it updates amtPrecision, which
            // formatAmt and formatChartAmt read. If the bill, its currency or a numeric
            // amtprecision is missing, the precision from the previous run (initially 2) stays.
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(
                    baseBillId, "pmpd_budgetbill");
            if (baseBill != null) {
                DynamicObject currencyObj = baseBill.getDynamicObject("currencyid");
                if (currencyObj != null) {
                    this.getModel().setValue("currencyfield", currencyObj);
                    Object prec = currencyObj.get("amtprecision");
                    if (prec instanceof Number) {
                        this.amtPrecision = ((Number) prec).intValue();
                    }
                }
            }
        }

        // 列标题：版本标签 + 金额；版本标签为空时兜底 基准/对比 + 金额
        String defaultBase = ResManager.loadKDString("基准", "BudgetCmpFormPlugin_19",
                "mmc-pmpd-formplugin");
        String defaultComp = ResManager.loadKDString("对比", "BudgetCmpFormPlugin_20",
                "mmc-pmpd-formplugin");
        String amtSuffix = ResManager.loadKDString("金额", "BudgetCmpFormPlugin_18",
                "mmc-pmpd-formplugin");
        // Example: a base label "V2" gives "V2" followed by the amount suffix. A null or empty
        // label falls back to the base or comparison word plus the same suffix.
        String baseTitle = (baseLabel != null && !baseLabel.isEmpty()) ? baseLabel : defaultBase;
        baseTitle += amtSuffix;
        String compTitle = (compLabel != null && !compLabel.isEmpty()) ? compLabel : defaultComp;
        compTitle += amtSuffix;

        // 直接修改 EntryGrid 控件的列标题
        setEntryColumnHeader("cmpentryentity", "sumbaseamt", baseTitle);
        // The same two titles go to the summary grid and to all three detail grids, so every base
        // and comparison amount column reads alike.
        setEntryColumnHeader("cmpentryentity", "sumcompamt", compTitle);
        setEntryColumnHeader("materialentry", "mat_baseamt", baseTitle);
        setEntryColumnHeader("materialentry", "mat_compamt", compTitle);
        setEntryColumnHeader("mfgcostentry", "mfg_baseamt", baseTitle);
        setEntryColumnHeader("mfgcostentry", "mfg_compamt", compTitle);
        setEntryColumnHeader("projexpentry", "pro_baseamt", baseTitle);
        setEntryColumnHeader("projexpentry", "pro_compamt", compTitle);
    }

    // ==================== 分录填充 ====================

    /**
     * 通过 EntryGrid 设置分录列的 header 属性，修改列标题。
     *
     * @param entryKey 分录名
     * @param fieldKey 字段名
     * @param header 新的列标题
     */
    private void setEntryColumnHeader(String entryKey, String fieldKey, String header) {
        // A missing grid is skipped without notice, and a failure while setting the header is only
        // logged. A layout change therefore never stops the comparison itself.
        EntryGrid grid = (EntryGrid) this.getControl(entryKey);
        if (grid == null) {
            return;
        }
        try {
            grid.setColumnProperty(fieldKey, "header", new LocaleString(header));
        } catch (Exception ex) {
            LOG.warn("设置分录列标题失败：entry={}, field={}, header={}", entryKey, fieldKey, header, ex);
        }
    }

    /**
     * 填充顶部分类汇总一览分录。
     * <p>
     * 消费 cachedSummaryResults 缓存字段，逐行为各预算类型写入分录。
     * </p>
     */
    private void fillTopSummaryEntry() {
        String entryKey = "cmpentryentity";
        // Old rows are cleared first, so a repeated comparison replaces the rows rather than
        // appending to them. An empty or null summary still refreshes, so the grid shows as empty.
        clearEntry(entryKey);

        // 无缓存数据时仅刷新空分录
        if (cachedSummaryResults == null || cachedSummaryResults.isEmpty()) {
            refreshEntryView(entryKey);
            return;
        }
        int rowCount = 0;
        for (BudgetCmpService.CategoryCmpResult r : cachedSummaryResults) {
            // One row is written per summary result, in the order the service returns them. This
            // includes the total row, which getCategoryName maps to the localized total label.
            int idx = this.getModel().createNewEntryRow(entryKey);
            setEntryValue(idx, "sumbudgettype", getCategoryName(r.budgetType));
            setEntryValue(idx, "sumbaseamt", r.baseAmt);
            setEntryValue(idx, "sumcompamt", r.compAmt);
            setEntryValue(idx, "sumdiffamt", r.changeAmt);
            // changeRate is written raw into the grid, unlike the change card, which formats it
            // through formatRate.
            setEntryValue(idx, "sumdiffrate", r.changeRate);
            rowCount++;
        }
        refreshEntryView(entryKey);
        LOG.debug("顶部分类汇总填充完成：rows={}", rowCount);
    }

    /**
     * 加载指定预算单的预算类型映射：number → 预算类型 DynamicObject（scopebudgeteneityid）。
     *
     * @param billId 预算单据 ID
     * @return number → 预算类型实体对象映射；billId 为 null 或单据不存在时返回空 Map
     */
    private Map<String, DynamicObject> loadBudgetTypeMap(Object billId) {
        Map<String, DynamicObject> map = new HashMap<>(8);
        if (billId == null) {
            return map;
        }
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(
                billId, "pmpd_budgetbill");
        if (bill == null) {
            return map;
        }
        DynamicObjectCollection scopeEntries = bill.getDynamicObjectCollection("scopeentryentity");
        if (scopeEntries == null) {
            return map;
        }
        for (DynamicObject row : scopeEntries) {
            DynamicObject typeObj = row.getDynamicObject("scopebudgeteneityid");
            if (typeObj != null) {
                map.put(typeObj.getString("number"), typeObj);
            }
        }
        return map;
    }

    /**
     * 填充明细分录——新增/修改/取消行 + 差异金额。
     * <p>
     * 当前实现仅调用 compareEntries 驱动数据填充分录。
     * </p>
     *
     * @param budgetType 预算类型编码
     * @param entryKey 分录标识
     */
    private void fillDetailEntry(String budgetType, String entryKey) {
        // The comparison runs again on every call using the current bill id fields, so those
        // fields must be set before this method. The grid is cleared only after the service has
        // returned.
        List<BudgetCmpService.EntryCmpResult> results =
                cmpService.compareEntries(baseBillId, compBillId, budgetType);
        clearEntry(entryKey);

        // 无数据时仅刷新空分录
        if (results.isEmpty()) {
            refreshEntryView(entryKey);
            LOG.debug("预算类型 {} 无分录对比数据，已清空 {} 单据体", budgetType, entryKey);
            return;
        }

        // 按 entryKey 解析字段名（3 个分录结构相同，仅字段前缀不同）
        DetailFields fields = resolveDetailFields(entryKey);
        // Only materialentry, mfgcostentry and projexpentry resolve. Any other key is logged and
        // the grid is left cleared with no rows.
        if (fields == null) {
            LOG.warn("未识别的明细单据体：entryKey={}", entryKey);
            return;
        }

        for (BudgetCmpService.EntryCmpResult r : results) {
            // The change type goes through mapChangeTypeToComboValue, so an unchanged row gets an
            // empty combo while its three amounts are still written.
            int idx = this.getModel().createNewEntryRow(entryKey);

            // 基础4列（变化类型/基准金额/对比金额/差异）
            setEntryValue(idx, fields.changeType, mapChangeTypeToComboValue(r.changeType));
            setEntryValue(idx, fields.baseAmt, r.baseAmt);
            setEntryValue(idx, fields.compAmt, r.compAmt);
            setEntryValue(idx, fields.diffAmt, r.diffAmt);

            // 维度字段：从快照行数据填充 WBS/物料/费用项/部门
            EntrySnapshot snap = (r.baseSnap != null) ? r.baseSnap : r.compSnap;
            // Dimensions come from the base snapshot when it exists and otherwise from the
            // comparison snapshot. A row with neither snapshot keeps only its four value columns,
            // because continue skips the dimension block.
            if (snap == null || snap.row == null) {
                continue;
            }
            // The final else branch serves projexpentry, the only other key that gets past
            // resolveDetailFields.
            if ("materialentry".equals(entryKey)) {
                setEntryValue(idx, "mat_wbs",      snap.row.getDynamicObject("wbsid"));
                setEntryValue(idx, "mat_material", snap.row.getDynamicObject("materialid"));
            } else if ("mfgcostentry".equals(entryKey)) {
                setEntryValue(idx, "mfg_costitem", snap.row.getDynamicObject("costitemid"));
                setEntryValue(idx, "mfg_dept",     snap.row.getDynamicObject("deptid"));
            } else {
                // 项目费用明细
                setEntryValue(idx, "pro_costitem", snap.row.getDynamicObject("costitemid"));
                setEntryValue(idx, "pro_dept",     snap.row.getDynamicObject("deptid"));
            }
        }

        refreshEntryView(entryKey);
        LOG.debug("分录对比数据填充完成：budgetType={}, entryKey={}, rows={}",
                budgetType, entryKey, results.size());
    }

    /**
     * 不可变值对象：存放明细分录统一 4 列字段名。
     */
    private static final class DetailFields {
        /**
         * Holds the column keys for one detail grid; resolveDetailFields builds a new instance on
         * each call.
         */
        final String changeType;
        final String baseAmt;
        final String compAmt;
        final String diffAmt;
        DetailFields(String changeType, String baseAmt, String compAmt, String diffAmt) {
            this.changeType = changeType;
            this.baseAmt = baseAmt;
            this.compAmt = compAmt;
            this.diffAmt = diffAmt;
        }
    }

    /**
     * 根据分录标识返回对应的字段名集合。
     *
     * 字段前缀：mat_、mfg_、pro_。
     *
     * @param entryKey 分录标识
     * @return 字段名集合；entryKey 未识别时返回 null
     */
    private DetailFields resolveDetailFields(String entryKey) {
        // Each grid uses the same four column roles under its own prefix. Example: materialentry
        // maps to mat_changetype, mat_baseamt, mat_compamt and mat_diffamt.
        if ("materialentry".equals(entryKey)) {
            return new DetailFields("mat_changetype", "mat_baseamt", "mat_compamt", "mat_diffamt");
        }
        if ("mfgcostentry".equals(entryKey)) {
            return new DetailFields("mfg_changetype", "mfg_baseamt", "mfg_compamt", "mfg_diffamt");
        }
        if ("projexpentry".equals(entryKey)) {
            return new DetailFields("pro_changetype", "pro_baseamt", "pro_compamt", "pro_diffamt");
        }
        return null;
    }

    /**
     * 清空分录数据并刷新视图。
     * <p>
     * 填充新数据前调用，删除旧行。
     * </p>
     *
     * @param entryKey 分录名
     */
    private void clearEntry(String entryKey) {
        // Rows are deleted from the last index down, because deleting from the front shifts later
        // rows and would skip every second one. For 3 rows, the indexes removed are 2, 1, 0.
        int count = this.getModel().getEntryRowCount(entryKey);
        for (int i = count - 1; i >= 0; i--) {
            this.getModel().deleteEntryRow(entryKey, i);
        }
        // 先更新缓存，确保页面重新加载时数据一致
        this.getModel().updateEntryCache(this.getModel().getEntryEntity(entryKey));
        // 通知前端清空分录
        this.getView().updateView(entryKey);
        // 强制 EntryGrid 重新绑定空数据
        EntryGrid grid = (EntryGrid) this.getControl(entryKey);
        if (grid != null) {
            // The grid is rebound to the model's current data entity, which now holds no rows for
            // this entry, so the client stops showing the old rows.
            grid.bindData(new BindingContext(this.getModel().getDataEntity(true)));
        }
    }

    /**
     * 刷新分录视图。
     * <p>
     * 数据写入分录后调用，同步模型缓存并通知前端更新显示。
     * </p>
     *
     * @param entryKey 分录名
     */
    private void refreshEntryView(String entryKey) {
        // Repeats the cache update, view update and grid rebind of clearEntry after rows have been
        // added, so the new rows reach the client.
        this.getModel().updateEntryCache(this.getModel().getEntryEntity(entryKey));
        this.getView().updateView(entryKey);

        // 强制 EntryGrid 重新绑定数据，与 clearEntry 的处理方式一致
        EntryGrid entryGrid = (EntryGrid) this.getControl(entryKey);
        if (entryGrid != null) {
            entryGrid.bindData(new BindingContext(this.getModel().getDataEntity(true)));
        }
    }

    // ==================== 卡片和图表填充 ====================

    /**
     * 填充分类汇总卡片和饼图。
     *
     * 消费 cachedSummaryResults 缓存字段中的合计行，填充三张 KPI 卡片，然后填充饼图。
     * 无缓存数据或无合计行时不做处理。
     */
    private void fillSummaryData() {
        // The cards and the chart use only the row whose budgetType is "total". Without that row
        // nothing here is updated, so the labels and the chart keep what an earlier comparison
        // showed.
        if (cachedSummaryResults == null || cachedSummaryResults.isEmpty()) {
            return;
        }
        // 卡片区域：消费 cachedSummaryResults
        CategoryCmpResult totalResult = null;
        for (CategoryCmpResult r : cachedSummaryResults) {
            if ("total".equals(r.budgetType)) {
                totalResult = r;
                break;
            }
        }
        if (totalResult == null) {
            return;
        }

        // Index 0 is the base version label and index 1 the comparison label, the same layout
        // executeComparison uses.
        String[] versionLabels = cmpService.getVersionLabels(baseBillId, compBillId);

        // 基准版卡片：卡片标题 = {版本名称} + 基准版预算总额
        String baseTitle = versionLabels[0] + " " + ResManager.loadKDString(
                "基准版预算总额", "BudgetCmpFormPlugin_14", "mmc-pmpd-formplugin");
        setLabelText("basecardtitle", baseTitle);
        setLabelText("basecardamt", formatAmt(totalResult.baseAmt));
        // The third label of each version card shows that bill's effective date, not a rate,
        // whatever its key suggests.
        setLabelText("basecardrate", formatEffectDateLabel(baseBillId));

        // 对比版卡片：卡片标题 = {版本名称} + 对比版预算总额
        String compTitle = versionLabels[1] + " " + ResManager.loadKDString(
                "对比版预算总额", "BudgetCmpFormPlugin_15", "mmc-pmpd-formplugin");
        setLabelText("compcardtitle", compTitle);
        setLabelText("compcardamt", formatAmt(totalResult.compAmt));
        setLabelText("compcardrate", formatEffectDateLabel(compBillId));

        // 变化额卡片：卡片标题 = 净变化额
        String diffTitle = ResManager.loadKDString("净变化额",
                "BudgetCmpFormPlugin_16", "mmc-pmpd-formplugin");
        setLabelText("diffcardtitle", diffTitle);
        setLabelText("diffcardamt", formatAmt(totalResult.changeAmt));
        // Only the change card shows a rate. Example: a changeRate of 0.125 renders as 12.50%.
        setLabelText("diffcardrate", formatRate(totalResult.changeRate));

        // 图表区域：使用 cachedSummaryResults 驱动饼图填充
        fillPieChart();

        LOG.debug("分类对比汇总填充完成: results={}, baseAmt={}, compAmt={}, changeAmt={}",
                cachedSummaryResults.size(),
                totalResult.baseAmt,
                totalResult.compAmt,
                totalResult.changeAmt);
    }

    /**
     * 查询预算单的 effectdate 字段并格式化为 "生效日期：yyyy-MM-dd"，
     * 用于 basecardrate / compcardrate Label 控件的显示。
     *
     * @param billId 预算单据 ID
     * @return 格式化后的生效日期字符串；billId 为 null 或查询无结果时返回空字符串
     */
    private String formatEffectDateLabel(Object billId) {
        // A null bill id or a missing row gives an empty label. A bill without an effectdate still
        // gets the localized prefix, followed by an empty date.
        if (billId == null) {
            return "";
        }
        DynamicObject row = QueryServiceHelper.queryOne(
                "pmpd_budgetbill", "id,effectdate",
                new QFilter[]{new QFilter("id", "=", billId)});
        if (row == null) {
            return "";
        }
        // 格式化 effectdate 为 "yyyy-MM-dd"，供卡片 Label 显示使用
        Date effectDate = row.getDate("effectdate");
        // Only the date part is shown; the yyyy-MM-dd pattern drops the time of day held in
        // effectdate.
        String dateStr = (effectDate == null) ? "" : new SimpleDateFormat("yyyy-MM-dd").format(effectDate);
        return String.format(ResManager.loadKDString(
                "生效日期：%s", "BudgetCmpFormPlugin_17", "mmc-pmpd-formplugin"), dateStr);
    }

    /**
     * 构建变化构成饼图。
     * <p>
     * 使用单个 series，每个非合计项作为一个数据项，value 为变化额绝对值，
     * legendName 包含变化金额和占总变化额绝对值的百分比。
     * </p>
     */
    private void fillPieChart() {
        // Skipped when the layout has no diffpiechart control. Existing data and graphics are
        // cleared first, so repeated comparisons do not stack series on top of each other.
        PieChart pieChart = this.getControl("diffpiechart");
        if (pieChart == null) {
            return;
        }
        pieChart.clearData();
        pieChart.clearGraphic();

        // 创建单个饼图系列，name 显示为"变化构成"
        PieSeries series = pieChart.createPieSeries(ResManager.loadKDString(
                "变化构成",
                "BudgetCmpFormPlugin_8", "mmc-pmpd-formplugin"));
        // 收缩饼图半径（35%~60%），center 向左偏移使饼图居中偏左
        series.setRadius("35%", "60%");
        series.setCenter("30%", "50%");

        // 图例改为垂直排列在右侧
        pieChart.setLegendVertical(true);

        // 收集非合计项并累计变化额绝对值
        List<CategoryCmpResult> items = new ArrayList<>(4);
        // Slices use absolute changes, so increases and decreases both take up area. The total row
        // is left out because it would count the categories twice.
        BigDecimal totalAbsChange = BigDecimal.ZERO;
        for (CategoryCmpResult r : cachedSummaryResults) {
            if (!"total".equals(r.budgetType)) {
                items.add(r);
                totalAbsChange = totalAbsChange.add(r.changeAmt.abs());
            }
        }
        // Example: changes of +300 and -100 give totalAbsChange 400, so the slices are 300 and 100
        // and the legends show 75.0% and 25.0%. If every category is unchanged, all percentages
        // read 0.0 and no division happens.
        boolean isTotalAbsZero = (totalAbsChange.signum() == 0);
        for (CategoryCmpResult item : items) {
            String name = getCategoryName(item.budgetType);
            // The legend keeps the signed change through formatChartAmt while the slice value is
            // absolute. A category that fell by 100 shows -100 in its legend but gets a positive
            // slice.
            BigDecimal absChange = item.changeAmt.abs();
            // 计算百分比（该项变化额绝对值占总变化额绝对值的比例，保留 1 位小数）
            // 总变化额绝对值为 0 时显示 0.0
            String pct = isTotalAbsZero ? "0.0"
                    : absChange.multiply(BigDecimal.valueOf(100))
                        .divide(totalAbsChange, 1, RoundingMode.HALF_UP)
                        .toPlainString();
            // 格式："预算类型名称  变化额  百分比%"
            String legendName = name + "  " + formatChartAmt(item.changeAmt) + "  " + pct + "%";
            // addData 的第一个参数是 key，第二个参数是 value（绝对值> 0 才有面积）
            series.addData(legendName, absChange);
        }

        // legend 配置：图例位置、样式
        java.util.Map<String, Object> legendConfig = new java.util.HashMap<>(8);
        // The legend map is passed as a raw chart property. Vertical orientation with right set to
        // 0 places it beside the pie, which is centred at 30% across to leave room.
        legendConfig.put("orient", "vertical");
        legendConfig.put("right", "0");
        legendConfig.put("top", "middle");
        legendConfig.put("icon", "roundRect");
        legendConfig.put("itemWidth", 10);
        legendConfig.put("itemHeight", 10);
        legendConfig.put("width", "60%");
        pieChart.addProperty("legend", legendConfig);

        // 禁用 label，使用外部 legend 显示名称和百分比
        java.util.Map<String, Object> labelConfig = new java.util.HashMap<>(2);
        // Slice labels are hidden because the legend text already carries the name, the amount and
        // the percentage.
        labelConfig.put("show", Boolean.FALSE);
        pieChart.addProperty("label", labelConfig);

        pieChart.refresh();
    }

    // ==================== 导出 Excel ====================

    /**
     * 导出 Excel 业务方法。
     * <p>
     * 无对比结果时先尝试从 PageCache 恢复并重新对比；仍无数据时提示先执行对比。
     * 生成工作簿后上传到附件服务并打开下载地址。
     * </p>
     */
    private void onExport() {
        // The summary from the last comparison is reused when present. Only when it is null or
        // empty is recoverAndRecompare tried, and the tip appears only if that fails too.
        if ((cachedSummaryResults == null || cachedSummaryResults.isEmpty()) && !recoverAndRecompare()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先执行对比后再导出。", "BudgetCmpFormPlugin_9",
                            "mmc-pmpd-formplugin"));
            return;
        }
        // The file name is built from the same bill ids that the workbook will be filled from.
        String fileName = generateExportFileName();
        XSSFWorkbook workbook = null;
        try {
            workbook = buildExportWorkbook();
            // The whole workbook is written to memory first, and the byte array is handed to the
            // attachment service as an input stream.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(4096);
            workbook.write(bos);
            byte[] fileBytes = bos.toByteArray();
            FileItem fileItem = new FileItem(fileName, "/public/attachment/export/pmpd/" + fileName,
                    new ByteArrayInputStream(fileBytes));
            String filePath = FileServiceFactory.getAttachmentFileService().upload(fileItem);
            // 非完整地址时拼接附件下载路径
            String downloadUrl = filePath;
            // A returned path that does not start with http is treated as relative and prefixed
            // with the attachment download endpoint. A full URL is opened unchanged.
            if (downloadUrl != null && !downloadUrl.startsWith("http")) {
                downloadUrl = "attachment/download.do?path=" + downloadUrl;
            }
            this.getView().openUrl(downloadUrl);
            LOG.info("导出对比报告成功：fileName={}", fileName);
        } catch (Exception ex) {
            // Any failure while building, writing or uploading is logged and shown as a generic
            // error notice, not rethrown.
            LOG.warn("导出对比报告失败", ex);
            this.getView().showErrorNotification(
                    ResManager.loadKDString("导出失败，请稍后重试。", "BudgetCmpFormPlugin_22",
                            "mmc-pmpd-formplugin"));
        } finally {
            if (workbook != null) {
                try {
                    // Closed in finally so the workbook is released whether or not the export
                    // succeeded. A failure while closing is only logged.
                    workbook.close();
                } catch (Exception closeEx) {
                    LOG.warn("关闭 XSSFWorkbook 失败", closeEx);
                }
            }
        }
    }

    /**
     * 从 PageCache 恢复 baseBillId/compBillId 并重新执行对比。
     * <p>
     * <ul>
     *   <li>PageCache 有值时恢复上次对比的 billId，重执行 cmpService.compareSummary</li>
     *   <li>PageCache 无值、格式异常或对比结果为空时返回 false，由 onExport 提示</li>
     * </ul>
     * </p>
     *
     * @return true 表示 PageCache 恢复成功且对比重执行产出非空数据，false 表示需要用户手动操作
     */
    private boolean recoverAndRecompare() {
        // PageCache 读取以恢复 baseBillId/compBillId
        String cachedBaseId = this.getView().getPageCache().get("cmp_base_bill_id");
        // Both keys must be non-blank. onStartCompare writes them together, and only after both
        // bill ids were found.
        String cachedCompId = this.getView().getPageCache().get("cmp_comp_bill_id");
        if (StringUtils.isBlank(cachedBaseId) || StringUtils.isBlank(cachedCompId)) {
            return false;
        }
        try {
            // Parsing replaces the instance bill ids with Long values. A non-numeric string ends
            // in the NumberFormatException branch, which returns false.
            this.baseBillId = Long.parseLong(cachedBaseId);
            this.compBillId = Long.parseLong(cachedCompId);
            // PageCache 中恢复的 billId 对应数据可能已被删除，重执行对比会返回空 List
            cachedSummaryResults = cmpService.compareSummary(baseBillId, compBillId);
            // 空结果时不继续导出流程
            if (cachedSummaryResults == null || cachedSummaryResults.isEmpty()) {
                return false;
            }
            LOG.debug("导出时从 PageCache 恢复对比数据成功：baseBillId={}, compBillId={}",
                    baseBillId, compBillId);
            return true;
        } catch (NumberFormatException ex) {
            LOG.warn("PageCache 中的 billId 格式异常：baseId={}, compId={}",
                    cachedBaseId, cachedCompId, ex);
            return false;
        }
    }

    /**
     * 根据版本标签生成导出文件名。
     * 格式：版本对比报告_{baseLabel}_vs_{compLabel}_{yyyyMMddHHmmss}.xlsx
     *
     * @return 生成的导出文件名
     */
    private String generateExportFileName() {
        // Null or empty labels fall back to the fixed words base and comp. Example: labels V1 and
        // V2 give the localized prefix, then _V1_vs_V2_, a 14-digit yyyyMMddHHmmss stamp and
        // .xlsx.
        String[] labels = cmpService.getVersionLabels(baseBillId, compBillId);
        String baseLabel = (labels[0] != null && !labels[0].isEmpty()) ? labels[0] : "base";
        String compLabel = (labels[1] != null && !labels[1].isEmpty()) ? labels[1] : "comp";
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String namePrefix = ResManager.loadKDString(
                "版本对比报告", "BudgetCmpFormPlugin_23", "mmc-pmpd-formplugin");
        return namePrefix + "_" + baseLabel + "_vs_" + compLabel + "_" + timestamp + ".xlsx";
    }

    /**
     * 基于 cachedSummaryResults 和三类明细对比结果生成 4 个 Sheet 的 XSSFWorkbook。
     *
     * @return 包含 4 个 Sheet 的 XSSFWorkbook 实例
     */
    private XSSFWorkbook buildExportWorkbook() {
        // The sheet order is fixed: summary first, then the material, manufacturing cost and
        // project expense details. One bold, centred header style is created once and shared by
        // all header rows.
        XSSFWorkbook workbook = new XSSFWorkbook();
        CellStyle headerStyle = createHeaderStyle(workbook);

        // 版本标签
        String[] versionLabels = cmpService.getVersionLabels(baseBillId, compBillId);
        // Uses the same label-or-fallback rule as applyCurrencyAndAmountTitles, so the sheet
        // headers match the grid column titles.
        String baseTitle = versionLabels[0] != null && !versionLabels[0].isEmpty()
                ? versionLabels[0]
                : ResManager.loadKDString("基准", "BudgetCmpFormPlugin_19", "mmc-pmpd-formplugin");
        String compTitle = versionLabels[1] != null && !versionLabels[1].isEmpty()
                ? versionLabels[1]
                : ResManager.loadKDString("对比", "BudgetCmpFormPlugin_20", "mmc-pmpd-formplugin");
        String amtSuffix = ResManager.loadKDString("金额", "BudgetCmpFormPlugin_18", "mmc-pmpd-formplugin");
        String baseAmtHeader = baseTitle + amtSuffix;
        String compAmtHeader = compTitle + amtSuffix;

        // Sheet 1：分类汇总
        fillSummarySheet(workbook, headerStyle, baseAmtHeader, compAmtHeader);

        // Sheet 2：材料预算本次对比明细
        List<EntryCmpResult> materialResults = cmpService.compareEntries(
                baseBillId, compBillId, "pmpd_materialbudget");
        // The detail comparisons are recomputed from the service here rather than read back from
        // the grids.
        fillMaterialSheet(workbook, headerStyle, materialResults, baseAmtHeader, compAmtHeader);

        // Sheet 3：制造费用预算本次对比明细
        List<EntryCmpResult> mfgResults = cmpService.compareEntries(
                baseBillId, compBillId, "pmpd_mfgcostbudget");
        fillMfgCostSheet(workbook, headerStyle, mfgResults, baseAmtHeader, compAmtHeader);

        // Sheet 4：项目费用预算本次对比明细
        List<EntryCmpResult> projResults = cmpService.compareEntries(
                baseBillId, compBillId, "pmpd_projexpbudget");
        fillProjExpSheet(workbook, headerStyle, projResults, baseAmtHeader, compAmtHeader);

        return workbook;
    }

    /**
     * 创建表头样式（加粗 + 居中）。
     *
     * @param workbook XSSFWorkbook 工作簿
     * @return CellStyle 表头样式
     */
    private CellStyle createHeaderStyle(XSSFWorkbook workbook) {
        // Styles and fonts belong to a workbook, so this is created once per workbook and passed
        // to every sheet.
        CellStyle style = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setBold(true);
        style.setFont(font);
        style.setAlignment(HorizontalAlignment.CENTER);
        return style;
    }

    /**
     * 填充 Sheet 1：分类汇总（5 列：预算类型、基准金额、对比金额、变化额、变化率）。
     *
     * @param workbook     XSSFWorkbook 工作簿
     * @param headerStyle  表头样式
     * @param baseAmtHeader 基准金额列标题
     * @param compAmtHeader 对比金额列标题
     */
    private void fillSummarySheet(XSSFWorkbook workbook, CellStyle headerStyle,
                                  String baseAmtHeader, String compAmtHeader) {
        // Reads cachedSummaryResults directly, so onExport must have made sure the list is
        // non-empty before this runs.
        String sheetName = ResManager.loadKDString("分类汇总", "BudgetCmpFormPlugin_24",
                "mmc-pmpd-formplugin");
        Sheet sheet = workbook.createSheet(sheetName);
        String[] headers = {
            ResManager.loadKDString("预算类型", "BudgetCmpFormPlugin_25", "mmc-pmpd-formplugin"),
            baseAmtHeader,
            compAmtHeader,
            ResManager.loadKDString("变化额", "BudgetCmpFormPlugin_26", "mmc-pmpd-formplugin"),
            ResManager.loadKDString("变化率", "BudgetCmpFormPlugin_27", "mmc-pmpd-formplugin")
        };
        writeHeaderRow(sheet, headers, headerStyle);
        // Row 0 holds the headers written just above, so data starts at row 1.
        int rowIdx = 1;
        for (CategoryCmpResult r : cachedSummaryResults) {
            Row row = sheet.createRow(rowIdx++);
            row.createCell(0).setCellValue(getCategoryName(r.budgetType));
            row.createCell(1).setCellValue(toDouble(r.baseAmt));
            row.createCell(2).setCellValue(toDouble(r.compAmt));
            row.createCell(3).setCellValue(toDouble(r.changeAmt));
            row.createCell(4).setCellValue(formatRate(r.changeRate));
        }
        autoSizeColumns(sheet, headers.length);
    }

    /**
     * 填充 Sheet 2：材料预算本次对比明细（7 列）。
     * 列：变化类型、WBS、物料编码、物料名称、基准金额、对比金额、差异
     *
     * @param workbook     XSSFWorkbook 工作簿
     * @param headerStyle  表头样式
     * @param results      物料预算明细对比结果列表
     * @param baseAmtHeader 基准金额列标题
     * @param compAmtHeader 对比金额列标题
     */
    private void fillMaterialSheet(XSSFWorkbook workbook, CellStyle headerStyle,
                                   List<EntryCmpResult> results,
                                   String baseAmtHeader, String compAmtHeader) {
        String sheetName = ResManager.loadKDString("材料预算明细", "BudgetCmpFormPlugin_28",
                "mmc-pmpd-formplugin");
        Sheet sheet = workbook.createSheet(sheetName);
        String[] headers = {
            ResManager.loadKDString("变化类型", "BudgetCmpFormPlugin_29", "mmc-pmpd-formplugin"),
            "WBS",
            ResManager.loadKDString("物料编码", "BudgetCmpFormPlugin_30", "mmc-pmpd-formplugin"),
            ResManager.loadKDString("物料名称", "BudgetCmpFormPlugin_31", "mmc-pmpd-formplugin"),
            baseAmtHeader,
            compAmtHeader,
            ResManager.loadKDString("差异", "BudgetCmpFormPlugin_7", "mmc-pmpd-formplugin")
        };
        writeHeaderRow(sheet, headers, headerStyle);
        int rowIdx = 1;
        for (EntryCmpResult r : results) {
            Row row = sheet.createRow(rowIdx++);
            row.createCell(0).setCellValue(getChangeTypeName(r.changeType));
            // wbsName comes precomputed on the result, while the material number in the next
            // column is read from the snapshot row.
            row.createCell(1).setCellValue(nullSafe(r.wbsName));
            // 物料编号：从快照取 materialid.number
            EntrySnapshot snap = (r.baseSnap != null) ? r.baseSnap : r.compSnap;
            String materialNumber = "";
            // As in fillDetailEntry, the base snapshot wins. With no snapshot or no materialid,
            // the code cell stays empty.
            if (snap != null && snap.row != null) {
                DynamicObject matObj = snap.row.getDynamicObject("materialid");
                materialNumber = (matObj != null) ? matObj.getString("number") : "";
            }
            row.createCell(2).setCellValue(materialNumber);
            row.createCell(3).setCellValue(nullSafe(r.costItemName));
            row.createCell(4).setCellValue(toDouble(r.baseAmt));
            row.createCell(5).setCellValue(toDouble(r.compAmt));
            row.createCell(6).setCellValue(toDouble(r.diffAmt));
        }
        autoSizeColumns(sheet, headers.length);
    }

    /**
     * 填充 Sheet 3：制造费用预算本次对比明细（6 列）。
     * 列：变化类型、费用项、发生部门、基准金额、对比金额、差异
     *
     * @param workbook      XSSFWorkbook 工作簿
     * @param headerStyle   表头样式
     * @param results       制造费用预算明细对比结果列表
     * @param baseAmtHeader 基准金额列标题
     * @param compAmtHeader 对比金额列标题
     */
    private void fillMfgCostSheet(XSSFWorkbook workbook, CellStyle headerStyle,
                                  List<EntryCmpResult> results,
                                  String baseAmtHeader, String compAmtHeader) {
        // Names for cost item and department come precomputed on each result, and a null name
        // becomes an empty cell.
        String sheetName = ResManager.loadKDString("制造费用预算明细", "BudgetCmpFormPlugin_32",
                "mmc-pmpd-formplugin");
        Sheet sheet = workbook.createSheet(sheetName);
        String[] headers = {
            ResManager.loadKDString("变化类型", "BudgetCmpFormPlugin_29", "mmc-pmpd-formplugin"),
            ResManager.loadKDString("费用项", "BudgetCmpFormPlugin_33", "mmc-pmpd-formplugin"),
            ResManager.loadKDString("发生部门", "BudgetCmpFormPlugin_34", "mmc-pmpd-formplugin"),
            baseAmtHeader,
            compAmtHeader,
            ResManager.loadKDString("差异", "BudgetCmpFormPlugin_7", "mmc-pmpd-formplugin")
        };
        writeHeaderRow(sheet, headers, headerStyle);
        int rowIdx = 1;
        for (EntryCmpResult r : results) {
            Row row = sheet.createRow(rowIdx++);
            row.createCell(0).setCellValue(getChangeTypeName(r.changeType));
            row.createCell(1).setCellValue(nullSafe(r.costItemName));
            row.createCell(2).setCellValue(nullSafe(r.deptName));
            row.createCell(3).setCellValue(toDouble(r.baseAmt));
            row.createCell(4).setCellValue(toDouble(r.compAmt));
            row.createCell(5).setCellValue(toDouble(r.diffAmt));
        }
        autoSizeColumns(sheet, headers.length);
    }

    /**
     * 填充 Sheet 4：项目费用预算本次对比明细（6 列）。
     * 列：变化类型、费用项、承担部门、基准金额、对比金额、差异
     *
     * @param workbook      XSSFWorkbook 工作簿
     * @param headerStyle   表头样式
     * @param results       项目费用预算明细对比结果列表
     * @param baseAmtHeader 基准金额列标题
     * @param compAmtHeader 对比金额列标题
     */
    private void fillProjExpSheet(XSSFWorkbook workbook, CellStyle headerStyle,
                                  List<EntryCmpResult> results,
                                  String baseAmtHeader, String compAmtHeader) {
        // Only the sheet name and the third header differ from fillMfgCostSheet; the rows are
        // filled the same way.
        String sheetName = ResManager.loadKDString("项目费用预算明细", "BudgetCmpFormPlugin_35",
                "mmc-pmpd-formplugin");
        Sheet sheet = workbook.createSheet(sheetName);
        String[] headers = {
            ResManager.loadKDString("变化类型", "BudgetCmpFormPlugin_29", "mmc-pmpd-formplugin"),
            ResManager.loadKDString("费用项", "BudgetCmpFormPlugin_33", "mmc-pmpd-formplugin"),
            ResManager.loadKDString("承担部门", "BudgetCmpFormPlugin_36", "mmc-pmpd-formplugin"),
            baseAmtHeader,
            compAmtHeader,
            ResManager.loadKDString("差异", "BudgetCmpFormPlugin_7", "mmc-pmpd-formplugin")
        };
        writeHeaderRow(sheet, headers, headerStyle);
        int rowIdx = 1;
        for (EntryCmpResult r : results) {
            Row row = sheet.createRow(rowIdx++);
            row.createCell(0).setCellValue(getChangeTypeName(r.changeType));
            row.createCell(1).setCellValue(nullSafe(r.costItemName));
            row.createCell(2).setCellValue(nullSafe(r.deptName));
            row.createCell(3).setCellValue(toDouble(r.baseAmt));
            row.createCell(4).setCellValue(toDouble(r.compAmt));
            row.createCell(5).setCellValue(toDouble(r.diffAmt));
        }
        autoSizeColumns(sheet, headers.length);
    }

    /**
     * 写入表头行并设置表头样式。
     *
     * @param sheet        Sheet 对象
     * @param headers      列标题数组
     * @param headerStyle  表头样式
     */
    private void writeHeaderRow(Sheet sheet, String[] headers, CellStyle headerStyle) {
        // Always writes row 0, which is why every caller starts its data at row 1.
        Row headerRow = sheet.createRow(0);
        for (int i = 0; i < headers.length; i++) {
            Cell cell = headerRow.createCell(i);
            cell.setCellValue(headers[i]);
            cell.setCellStyle(headerStyle);
        }
    }

    /**
     * 自动调整列宽并设置最大宽度限制。
     *
     * @param sheet      Sheet 对象
     * @param columnCount 列数
     */
    private void autoSizeColumns(Sheet sheet, int columnCount) {
        for (int i = 0; i < columnCount; i++) {
            // autoSizeColumn measures the cells already in the sheet, so it is called only after
            // every data row has been written.
            sheet.autoSizeColumn(i);
            // 限制最大列宽（256 字符 * 50 = 12800 单位）
            int width = sheet.getColumnWidth(i);
            int maxWidth = 256 * 50;
            // Example: an auto-sized width of 20000 units is cut to 12800, while a width of 9000
            // stays as it is.
            if (width > maxWidth) {
                sheet.setColumnWidth(i, maxWidth);
            }
        }
    }

    /**
     * BigDecimal 转 double，null 返回 0.0。
     *
     * @param val BigDecimal 值
     * @return double 值
     */
    private double toDouble(BigDecimal val) {
        // A null amount becomes 0.0, so a side missing from the comparison exports as zero rather
        // than as a blank cell.
        return (val != null) ? val.doubleValue() : 0.0;
    }

    /**
     * String 转空安全，null 返回空字符串。
     *
     * @param val 字符串值
     * @return 空安全字符串
     */
    private String nullSafe(String val) {
        return (val != null) ? val : "";
    }

    /**
     * 将统一变化类型编码映射为显示文本。
     * 仅用于 Excel 导出，表单端使用 mapChangeTypeToComboValue 的下拉框值。
     *
     * @param changeType "add"/"delete"/"modify"/"none"
     * @return 中文显示文本
     */
    private String getChangeTypeName(String changeType) {
        // Any code other than add, delete or none, including null, falls through to the modify
        // text.
        if ("add".equals(changeType)) {
            return ResManager.loadKDString("新增", "BudgetCmpFormPlugin_4", "mmc-pmpd-formplugin");
        }
        if ("delete".equals(changeType)) {
            return ResManager.loadKDString("取消", "BudgetCmpFormPlugin_5", "mmc-pmpd-formplugin");
        }
        if ("none".equals(changeType)) {
            return ResManager.loadKDString("无变化", "BudgetCmpFormPlugin_39", "mmc-pmpd-formplugin");
        }
        return ResManager.loadKDString("修改", "BudgetCmpFormPlugin_6", "mmc-pmpd-formplugin");
    }

    // ==================== 辅助方法 ====================

    /**
     * 根据版本 ID 查找对应的项目预算单 ID。
     *
     * 项目 ID 非空时同时按项目过滤，取查询结果的第一条。
     *
     * @param versionId 版本 ID
     * @param projectId 项目 ID（由调用方传入，用于过滤查询结果）
     * @return 预算单 ID；未找到时返回 null
     */
    private Object findBillIdByVersion(Object versionId, Object projectId) {
        // When a project id is given, both filters apply together; the callers here always pass a
        // project. No sort order is given, so when several bills match, the id is taken from
        // whichever row the query returns first.
        QFilter versionFilter = new QFilter("versionid", "=", versionId);
        QFilter[] filters;
        if (projectId != null) {
            QFilter projectFilter = new QFilter("project", "=", projectId);
            filters = new QFilter[]{versionFilter, projectFilter};
        } else {
            filters = new QFilter[]{versionFilter};
        }
        DynamicObjectCollection results = QueryServiceHelper.query(
                "pmpd_budgetbill", "id", filters, null);
        if (results != null && !results.isEmpty()) {
            return results.get(0).get("id");
        }
        return null;
    }

    /**
     * 安全设置分录字段值。
     * <p>
     * 捕获异常避免因字段不存在导致的错误。
     * </p>
     *
     * @param rowIndex 分录行索引
     * @param fieldKey 字段名
     * @param value 字段值
     */
    private void setEntryValue(int rowIndex, String fieldKey, Object value) {
        // The three-argument setValue writes into row rowIndex of the entry that owns fieldKey. A
        // failure is logged and the fill continues with the next field.
        try {
            this.getModel().setValue(fieldKey, value, rowIndex);
        } catch (Exception ex) {
            LOG.warn("设置分录字段失败：field={}, value={}, rowIndex={}", fieldKey, value, rowIndex, ex);
        }
    }

    /**
     * 提取项目/版本 ID。
     * <p>
     * 兼容 getModel().getValue() 返回的 DynamicObject 或纯 ID。
     * </p>
     *
     * @param value 字段值（可能为 DynamicObject 或 ID）
     * @return 提取的 ID；DynamicObject 的 id 为 0 时返回 null
     */
    private Object extractId(Object value) {
        // Example: a DynamicObject with id 1001 yields 1001L and one with id 0 yields null. A
        // value that is not a DynamicObject, including null, is returned unchanged.
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            long id = obj.getLong("id");
            return (id != 0) ? id : null;
        }
        return value;
    }

    /**
     * 将统一变化类型编码映射为下拉框值。
     *
     * @param changeType "add"/"delete"/"none"/"modify"
     * @return "N"/"C"/null（none 时清空）/"M"
     */
    private String mapChangeTypeToComboValue(String changeType) {
        // none maps to null, so the combo stays empty for unchanged rows. Any other code,
        // including null, maps to M.
        if ("add".equals(changeType)) {
            return "N";
        }
        if ("delete".equals(changeType)) {
            return "C";
        }
        if ("none".equals(changeType)) {
            return null;  // 无变化时清空字段
        }
        return "M";
    }

    /**
     * 获取预算类型对应的显示名称。
     *
     * @param budgetType 预算类型编码
     * @return 显示名称；未识别时返回编码本身
     */
    private String getCategoryName(String budgetType) {
        // Unknown codes are returned unchanged, so a budget type not listed here still shows in
        // the grid and the export under its raw code.
        if ("pmpd_materialbudget".equals(budgetType)) {
            return ResManager.loadKDString("材料预算", "BudgetCmpFormPlugin_11", "mmc-pmpd-formplugin");
        } else if ("pmpd_mfgcostbudget".equals(budgetType)) {
            return ResManager.loadKDString("制造费用预算", "BudgetCmpFormPlugin_12", "mmc-pmpd-formplugin");
        } else if ("pmpd_projexpbudget".equals(budgetType)) {
            return ResManager.loadKDString("项目费用预算", "BudgetCmpFormPlugin_13", "mmc-pmpd-formplugin");
        } else if ("total".equals(budgetType)) {
            return ResManager.loadKDString("合计", "BudgetCmpFormPlugin_38", "mmc-pmpd-formplugin");
        }
        return budgetType;
    }

    /**
     * 设置 Label 控件的文本（带空值检查）。
     *
     * @param labelKey Label 控件的 key
     * @param text     要设置的文本
     */
    private void setLabelText(String labelKey, String text) {
        Label label = this.getControl(labelKey);
        if (label != null) {
            label.setText(text);
        }
    }

    /**
     * 判断金额是否为零或 null。
     *
     * @param amt 金额
     * @return 是否为零或 null
     */
    private boolean isZero(BigDecimal amt) {
        return amt == null || amt.signum() == 0;
    }

    /**
     * 金额格式化为指定精度的字符串（卡片用）。
     *
     * @param amt 金额值，null 按 0 格式化
     * @return 格式化后的金额文本
     */
    private String formatAmt(BigDecimal amt) {
        // Rounds HALF_UP at amtPrecision. Example: precision 2 turns 1234.5 into 1234.50 and 0.005
        // into 0.01, and null prints as 0.00.
        if (amt == null) {
            return BigDecimal.ZERO.setScale(amtPrecision, RoundingMode.HALF_UP).toPlainString();
        }
        return amt.setScale(amtPrecision, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * 格式化金额为饼图 Legend 简洁显示（图表用）。
     *
     * @param amt 金额值，null 返回 "0"
     * @return 格式化后的金额文本（紧凑格式，去掉多余的 0）
     */
    private String formatChartAmt(BigDecimal amt) {
        // stripTrailingZeros alone can switch to exponent form, for example 100.00 becomes 1E+2,
        // so toPlainString is needed to print 100. A null amount prints as 0.
        if (amt == null) {
            return BigDecimal.ZERO.setScale(amtPrecision, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
        }
        // 紧凑格式：按金额精度格式化后去除多余0（如 1500000.00 → 1500000，1500000.50 → 1500000.5）
        return amt.setScale(amtPrecision, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /**
     * 变化率格式化（带 % 后缀）。
     * <p>
     * 返回格式化后的百分比字符串，如 "10.00%"、"-5.00%"。
     * </p>
     *
     * @param rate 变化率（小数形式，如 0.10 表示 10%）
     * @return 格式化后的百分比文本
     */
    private String formatRate(BigDecimal rate) {
        // The rate is a fraction that is multiplied by 100 and rounded HALF_UP to two decimals.
        // Example: -0.0567 gives -5.67%, and null prints as 0.00%.
        if (rate == null) {
            return "0.00%";
        }
        return rate.multiply(BigDecimal.valueOf(100))
                .setScale(2, RoundingMode.HALF_UP)
                .toPlainString() + "%";
    }

}
