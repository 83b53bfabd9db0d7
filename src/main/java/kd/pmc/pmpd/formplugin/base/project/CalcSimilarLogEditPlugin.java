/*
 * Edit page for a similar-project calculation log whose entry rows each hold a scheduled task id.
 * On bind and on every progress-bar tick, updateProcessBar queries each task, writes row status,
 * cost and result through setEntryStatusAndDetail, and computes the percent of ended tasks. At 100
 * it fills in end time, total cost and status B, saves the log, and fills resultentry through
 * updateResult from two joined queries. A calresult hyperlink opens the result record. btnstop
 * stops unfinished tasks and sets the stored status to D.
 */
package kd.pmc.pmpd.formplugin.base.project;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.pmc.pmps.business.task.helper.SmlarProjRecsHelper;
import kd.pmc.pmps.business.task.model.TaskRunTimeInfo;

/**
 * <p>相似项目计算日志编辑页</p>
 */
public class CalcSimilarLogEditPlugin extends AbstractFormPlugin implements ProgresssListener, HyperLinkClickListener {

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // The progress listener routes ticks to onProgress, the hyperlink listener routes to
        // hyperLinkClick, and the tbmain items route to itemClick.
        final ProgressBar progressbar = this.getControl("progressbarap");
        progressbar.addProgressListener(this);
        final EntryGrid entryControl = this.getView().getControl("entry");
        entryControl.addHyperClickListener(this);
        addItemClickListeners("tbmain");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        final ProgressBar bar = this.getView().getControl("progressbarap");
        // Starts the ticks, then updates once right away so the first percent does not wait for a
        // tick.
        bar.start();
        updateProcessBar(bar, null);
    }

    /**
     * <p>更新计算的相似更新明细结果</p>
     */
    private void updateResult() {
        final AbstractFormDataModel dataModel = (AbstractFormDataModel) this.getModel();
        // Init mode fills rows without firing change events. Every exit path below must reach
        // endInit.
        dataModel.beginInit();
        final DynamicObjectCollection logEntrys = dataModel.getEntryEntity("entry");
        final Set<Long> resultIds = new HashSet<>(logEntrys.size());
        final Set<Long> entryIds = new HashSet<>(logEntrys.size());
        for (DynamicObject logEntry : logEntrys) {
            // A missing status becomes the text "null", so such rows never count as "B".
            final String itemstatus = logEntry.get("itemstatus") == null ? "null" : logEntry.get("itemstatus").toString();
            final String calcResultId = logEntry.getString("calresultid");
            // Rows without a result id are skipped entirely.
            if (StringUtils.isEmpty(calcResultId)) {
                continue;
            }
            // entryIds holds every row that has a result id. resultIds holds only the result
            // ids of rows with status "B".
            final Long entryId = logEntry.getPkValue() == null ? 0L : Long.parseLong(logEntry.getPkValue().toString());
            entryIds.add(entryId);
            if ("B".equals(itemstatus)) {
                final Long resultId = Long.parseLong(calcResultId);
                resultIds.add(resultId);
            }
        }
        if (entryIds.isEmpty() || resultIds.isEmpty()) {
            dataModel.endInit();
            return;
        }

        // Try-with-resources closes the Algo context that owns the DataSets.
        try (AlgoContext context = Algo.newContext()) {
            final TableValueSetter vs = new TableValueSetter();
            vs.addField("id");
            vs.addField("entityno");
            vs.addField("project");

            //根据运算日志分录查询相应的相似项目明细
            SqlBuilder sql = new SqlBuilder();
            sql.append("select fentryid,fbillno,fcalresultid from t_pmpd_calcsplogentry where");
            sql.appendIn("fentryid", new ArrayList<>(entryIds));
            DataSet dsEntry = DB.queryDataSet(this.getClass().getName(), DBRoute.of("pmc"), sql);
            // The text column fcalresultid is cast to Long so it can be joined with fid.
            dsEntry = dsEntry.select("fentryid,fbillno,Cast(fcalresultid as Long) fcalresultid");

            sql = new SqlBuilder();
            sql.append("select fid,fprojectid from T_PMPD_SMLARPROJECT where");
            sql.appendIn("fid", new ArrayList<>(resultIds));
            DataSet dsSimilar = DB.queryDataSet(this.getClass().getName(), DBRoute.of("pmc"), sql);

            // The left join keeps every similar-project row; fbillno is null when no log entry
            // points to it. Example: fid 5 with an entry whose fcalresultid is 5 and billno X
            // gives the row (5, X, project).
            dsSimilar = dsSimilar.leftJoin(dsEntry).on("fid", "fcalresultid").select(new String[]{"fid", "fprojectid"},
                    new String[]{"fbillno"}).finish();
            for (final Row d : dsSimilar) {
                vs.addRow(d.get("fid"), d.get("fbillno"), d.get("fprojectid"));
            }
            // Appends one resultentry row per joined record, in the field order id, entityno,
            // project.
            dataModel.batchCreateNewEntryRow("resultentry", vs);
        }
        dataModel.endInit();
        // The grid is refreshed after endInit because changes made in init mode are not pushed to
        // the view.
        this.getView().updateView("resultentry");

    }

    /**
     * <p>更新进度条</p>
     */
    private void updateProcessBar(ProgressBar bar, ProgressEvent e) {
        IFormView fromView = this.getView().getParentView();
        boolean islistView = fromView instanceof ListView;
        DynamicObjectCollection logEntrys = this.getModel().getEntryEntity("entry");
        // With no rows, the user is notified and the progress is set to 100, through the bar or
        // the event, whichever is non-null.
        if (logEntrys.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前无可运算项目。", "CalcSimilarLogEditPlugin_0",
                    "mmc-pmpd-formplugin", new Object[0]));
            if (bar != null) {
                bar.setPercent(100);
            } else {
                e.setProgress(100);
            }
            return;
        }
        final BigDecimal totalPS = new BigDecimal(logEntrys.size());
        long maxEndtime = 0L;
        int endedCount = 0;
        BigDecimal currPS = BigDecimal.ZERO;
        for (int i = 0; i < logEntrys.size(); i++) {
            long temptime = 0L;
            final String taskId = logEntrys.get(i).getString("taskid");
            // A row whose task is not found counts as unfinished.
            final TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);

            if (taskInfo != null) {
                setEntryStatusAndDetail(taskInfo, i);
                if (taskInfo.isTaskEnd()) {
                    currPS = currPS.add(BigDecimal.ONE);
                    temptime = taskInfo.getEndTime();
                    // The first ended task seeds maxEndtime, and later ones replace it only when
                    // larger, so it ends as the latest end time.
                    if (endedCount == 0) {
                        maxEndtime = temptime;
                    }
                    if (temptime > maxEndtime) {
                        maxEndtime = temptime;
                    }
                    endedCount++;
                }
            }
        }
        // Ended tasks over total rows, rounded to 2 decimals with HALF_DOWN, then times 100. For
        // example, 2 of 3 gives 0.67, which is 67; 3 of 3 gives 100.
        int progress = (currPS.divide(totalPS, 2, RoundingMode.HALF_DOWN)).multiply(new BigDecimal(100)).intValue();
        // A ratio that rounds up to 1.00 while a task still runs, such as 200 of 201, stays at 99.
        progress = currPS.compareTo(totalPS) < 0 ? Math.min(progress, 99) : progress;
        if (bar != null) {
            bar.setPercent(progress);
        } else {
            e.setProgress(progress);
        }
        this.getModel().setValue("calculatepro", progress);
        // Example: starttime at 1000 ms and a latest end at 6000 ms give totalcost 5000 and an
        // endtime of 6000.
        if (progress == 100) {
            Date sttime = (Date) this.getModel().getValue("starttime");
            long totalCost = maxEndtime - sttime.getTime();
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(maxEndtime);
            this.getModel().setValue("endtime", c.getTime());
            this.getModel().setValue("totalcost", totalCost);
            this.getModel().setValue("calculatepro", progress);
            // A stopped log keeps its status D.
            this.getModel().setValue("calstatus", "D".equals(this.getModel().getValue("calstatus")) ? "D" : "B");
            // The log is saved before the results are added, then the model is marked unchanged.
            OperationServiceHelper.executeOperate("save", "pmpd_calcsimilar_log", new DynamicObject[]{this.getModel().getDataEntity()}, null);
            updateResult();
            getModel().setDataChanged(false);
        }
    }

    /**
     * 当前状态进度；
     *
     * @param e 事件
     */
    @Override
    public void onProgress(final ProgressEvent e) {
        // On ticks no bar is passed, so the percent is reported through the event.
        updateProcessBar(null, e);
    }

    /**
     * <p>设置相似项目计算日志状态</p>
     */
    private void setEntryStatusAndDetail(TaskInfo taskInfo, int i) {
        final String status = taskInfo.getStatus();
        // A blank entityid for row i becomes 0.
        final Long entityid = StringUtils.isBlank(this.getModel().getValue("entityid", i)) ? 0L : Long.parseLong(this.getModel().getValue("entityid", i).toString());
        final DynamicObject logObj = this.getModel().getDataEntity();
        final TaskRunTimeInfo rInfo = new TaskRunTimeInfo(logObj.getLong("id"), entityid);
        // The similar-project record is looked up by log id plus entity id. When found, its bill
        // number and id go into the row.
        final DynamicObject smlarProjRecs = SmlarProjRecsHelper.getDetailid(rInfo);
        if (smlarProjRecs != null) {
            this.getModel().setValue("calresult", smlarProjRecs.getString("billno"), i);
            this.getModel().setValue("calresultid", smlarProjRecs.getLong("id"), i);
        }
        // Statuses other than COMPLETED, FAILED and RUNNING leave itemstatus and cost untouched.
        if ("COMPLETED".equals(status)) {
            this.getModel().setValue("itemstatus", "B", i);
            // Cost is the end time minus the dispatch time.
            final long cost = taskInfo.getEndTime() - taskInfo.getDispachTime();
            this.getModel().setValue("cost", cost, i);
        } else if ("FAILED".equals(status)) {
            this.getModel().setValue("itemstatus", "C", i);
            final long cost = taskInfo.getEndTime() - taskInfo.getDispachTime();
            String failureReason = taskInfo.getFailureReason();
            // Failure text longer than 1980 characters is cut to its first 1980.
            if (failureReason != null && failureReason.length() > 1980) {
                failureReason = taskInfo.getFailureReason().substring(0, 1980);
            }
            this.getModel().setValue("calresult", failureReason, i);
            // The failure text replaces calresult and clears calresultid, so the hyperlink opens
            // nothing for a failed row.
            this.getModel().setValue("calresultid", null, i);
            this.getModel().setValue("cost", cost, i);
        } else if ("RUNNING".equals(status)) {
            this.getModel().setValue("itemstatus", "A", i);
            // For a running task, cost is measured up to its current run time.
            final long cost = taskInfo.getRunTime() - taskInfo.getDispachTime();
            this.getModel().setValue("cost", cost, i);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        final String fieldName = e.getFieldName();
        final AbstractFormDataModel dataModel = (AbstractFormDataModel) this.getModel();
        if (StringUtils.equals(fieldName, "calresult")) {
            final Long resultId = StringUtils.isBlank(dataModel.getValue("calresultid")) ? 0L : Long.parseLong(dataModel.getValue("calresultid").toString());
            // A blank result id becomes 0, and the click then does nothing.
            if (resultId == 0L) {
                return;
            }
            this.showDetailLog(resultId);
        }
    }


    /**
     * <p>相似项目结果跳转</p>
     */
    private void showDetailLog(Object pkValue) {
        final BaseShowParameter param = new BaseShowParameter();
        // Opens the result in a new main tab, read-only.
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setFormId("pmpd_smlarprojrecs");
        param.setPkId(pkValue);
        param.setStatus(OperationStatus.VIEW);
        this.getView().showForm(param);
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        if (StringUtils.equals(evt.getItemKey(), "btnstop")) {
            AbstractFormDataModel dataModel = (AbstractFormDataModel) getModel();
            String calStatus = dataModel.getValue("calstatus") == null ? "" : dataModel.getValue("calstatus").toString();
            // Only status "A" can be stopped; a null status is treated as "" and rejected.
            if (!StringUtils.equals("A", calStatus)) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前任务已经执行完毕，不能进行终止运算操作。", "CalcSimilarLogListPlugin_0", "mmc-pmpd-formplugin", new Object[0]));
                return;
            }
            DynamicObjectCollection entrys = dataModel.getEntryEntity("entry");
            if (entrys.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前无项目进行运算。", "CalcSimilarLogListPlugin_1", "mmc-pmpd-formplugin", new Object[0]));
                return;
            }
            for (final DynamicObject entry : entrys) {
                final String taskid = entry.getString("taskid");
                final TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskid);
                // Only tasks that are found and not yet ended are stopped.
                if (taskInfo != null && !taskInfo.isTaskEnd()) {
                    ScheduleServiceHelper.stopTask(taskid);
                }
            }
            // The status is written straight to the table; the model takes it too, left unchanged
            // as after a save, so that the form shows D.
            DB.execute(DBRoute.of("pmc"), "update t_pmpd_calcsmlplog set fcalstatus = 'D' where fid = ? ",
                    new Object[]{dataModel.getValue("id")});
            dataModel.setValue("calstatus", "D");
            dataModel.setDataChanged(false);
            this.getView().updateView("calstatus");
        }
    }
}
