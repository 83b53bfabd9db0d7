/*
 * Drives the similar-project calculation log form over three scheduled tasks and checks how the
 * form reflects them. Each entry row names a project and a task id, and the form derives the row's
 * status, cost and result from that task and a progress percentage from the finished rows. When a
 * progress-bar tick reaches 100, the log is marked B, stored with its end time and total cost, and
 * lists the result records tied to it. Stopping aborts the running task and leaves the log in
 * status D.
 */
package kd.pmc.pmpd.formplugin.base.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import standin.FormView;
import standin.Host;
import standin.Seed;
import standin.Store;

/** The similar-project calculation log follows its tasks. */
class CalcSimilarLogEditPluginTest {

    /** Log 701 started at T; task 901 ran T+1..T+5 s, 902 runs since T+3 s, 903 failed at T+4 s. */
    private static FormView open(String entries) {
        // Base time T in milliseconds; every task time below is an offset from it, so costs can be
        // checked as plain differences.
        long t = java.sql.Timestamp.valueOf("2024-01-01 10:00:00").getTime();
        // Record 801 belongs to log 701 and record 802 to log 700, so only 801 may appear among
        // this log's results.
        Seed.load("{user: 11, org: 100, data: {bd_project: [{id: 41}, {id: 42}, {id: 43}],"
                + "sch_task: [{id: 901, status: 'COMPLETED', dispatchtime: " + (t + 1000) + ", endtime: " + (t + 5000) + "},"
                + " {id: 902, status: 'RUNNING', dispatchtime: " + (t + 1000) + ", runtime: " + (t + 3000) + "},"
                + " {id: 903, status: 'FAILED', dispatchtime: " + (t + 1000) + ", endtime: " + (t + 4000) + ", failurereason: 'no WBS'}],"
                + "pmpd_smlarprojrecs: [{id: 801, billno: 'SP-1', logid: 701, project: 41}, {id: 802, billno: 'SP-X', logid: 700, project: 42}],"
                + "pmpd_calcsimilar_log: [{id: 701, starttime: '2024-01-01 10:00:00', calstatus: 'A', entry: [" + entries + "]}]}}");
        return Host.open("pmpd_calcsimilar_log", 701L);
    }

    /**
     * Three rows, one per task: completed, running and failed.
     */
    private static final String THREE = "{billno: 'PRJ1', entityid: 41, taskid: '901'}, {billno: 'PRJ2', entityid: 42, taskid: '902'},"
            + " {billno: 'PRJ3', entityid: 43, taskid: '903'}";

    private static DynamicObjectCollection rows(FormView view, String entry) {
        return view.getModel().getEntryEntity(entry);
    }

    @Test
    void progressFollowsTheTasksAndAtHundredTheLogIsFinishedSavedAndListsItsResults() {
        FormView view = open(THREE);
        ProgressBar bar = view.getControl("progressbarap");
        // Two of the three rows are finished (completed and failed), which shows as 67 on both the
        // bar and the calculatepro field.
        assertEquals(67, bar.getPercent());
        assertEquals(67, view.getModel().getValue("calculatepro"));
        DynamicObjectCollection entry = rows(view, "entry");
        assertEquals("B", entry.get(0).get("itemstatus"));
        // Cost of the completed task is endtime minus dispatchtime: (T+5000) - (T+1000) = 4000 ms.
        assertEquals(4000L, entry.get(0).get("cost"));
        // Record 801, with log 701 and project 41, supplies the completed row's result SP-1.
        assertEquals("SP-1", entry.get(0).get("calresult"));
        assertEquals("A", entry.get(1).get("itemstatus"));
        // For the running task the cost runs up to runtime: (T+3000) - (T+1000) = 2000 ms.
        assertEquals(2000L, entry.get(1).get("cost"));
        assertEquals("C", entry.get(2).get("itemstatus"));
        // A failed row shows the task's failure reason as its result and carries no result id,
        // which later keeps its link from opening anything.
        assertEquals("no WBS", entry.get(2).get("calresult"));
        assertNull(entry.get(2).get("calresultid"));
        // No results are listed while a task is still running.
        assertTrue(rows(view, "resultentry").isEmpty());

        // Finishing task 902 in the store and then ticking the bar makes the form re-read its
        // tasks; the new endtime is runtime + 4000 = T+7000.
        DynamicObject task = Store.get().loadById("sch_task", 902L);
        task.set("status", "COMPLETED");
        task.set("endtime", task.getLong("runtime") + 4000);
        Store.get().save(task);
        bar.tick();

        assertEquals(100, bar.getPercent());
        Date start = (Date) view.getModel().getValue("starttime");
        // Total cost is this task's endtime minus the log start: (T+7000) - T = 7000 ms.
        assertEquals(task.getLong("endtime") - start.getTime(), view.getModel().getValue("totalcost"));
        DynamicObject stored = Store.get().loadById("pmpd_calcsimilar_log", 701L);
        // The stored log now has status B, progress 100 and the task's end time.
        assertEquals("B", stored.get("calstatus"));
        assertEquals(100, stored.get("calculatepro"));
        assertEquals(task.getLong("endtime"), stored.getDate("endtime").getTime());
        DynamicObjectCollection results = rows(view, "resultentry");
        assertEquals(1, results.size());
        // Only record 801 is listed; record 802 belongs to log 700.
        assertEquals(801L, results.get(0).get("id"));
        assertEquals("PRJ1", results.get(0).get("entityno"));
        assertEquals(41L, results.get(0).getDynamicObject("project").getPkValue());

        EntryGrid grid = view.getControl("entry");
        // Row 2 is the failed row without a result id, so clicking its link opens no form.
        grid.fireHyperLinkClick("calresult", 2);
        assertTrue(view.shownForms().isEmpty());
        // Row 0's link opens record 801 as a bill, and that bill becomes the top form.
        grid.fireHyperLinkClick("calresult", 0);
        BillShowParameter shown = (BillShowParameter) view.shownForms().get(0);
        assertEquals("pmpd_smlarprojrecs", shown.getFormId());
        assertEquals(801L, shown.getPkId());
        assertEquals("SP-1", Host.top().getModel().getValue("billno"));
    }

    @Test
    void stopEndsOpenTasksAndTheLogStaysStoppedAtD() {
        FormView view = open(THREE);
        // Stop is clicked on the main toolbar.
        view.clickItem("btnstop", "tbmain");
        // Only the running task is aborted; task 903, which had already failed, keeps its FAILED
        // status.
        assertEquals("ABORTED", Store.get().loadById("sch_task", 902L).get("status"));
        assertEquals("FAILED", Store.get().loadById("sch_task", 903L).get("status"));
        assertEquals("D", Store.get().loadById("pmpd_calcsimilar_log", 701L).get("calstatus"));
        assertEquals("D", view.getModel().getValue("calstatus"));
        ((ProgressBar) view.getControl("progressbarap")).tick();
        assertEquals("D", Store.get().loadById("pmpd_calcsimilar_log", 701L).get("calstatus"));

        // Reopened, the log still shows D, and a second stop is refused with an error because the
        // tasks have already ended.
        view = Host.open("pmpd_calcsimilar_log", 701L);
        assertEquals("D", view.getModel().getValue("calstatus"));
        view.clickItem("btnstop", "tbmain");
        assertEquals("error: 当前任务已经执行完毕，不能进行终止运算操作。", view.messages().get(0));
    }

    @Test
    void oneRunningTaskOf201KeepsTheLogRunning() {
        // One row for running task 902, followed by 200 rows that all reuse completed task 901.
        StringBuilder entries = new StringBuilder("{billno: 'PRJ2', entityid: 42, taskid: '902'}");
        for (int i = 0; i < 200; i++) {
            entries.append(", {billno: 'PRJ1', entityid: 41, taskid: '901'}");
        }
        FormView view = open(entries.toString());
        // 200 of 201 rows are finished, about 99.5 percent, yet the bar shows 99 and the log stays
        // in status A while one task still runs.
        assertEquals(99, ((ProgressBar) view.getControl("progressbarap")).getPercent());
        assertEquals("A", Store.get().loadById("pmpd_calcsimilar_log", 701L).get("calstatus"));
    }

    @Test
    void aLogWithoutRowsIsComplete() {
        // An empty entry list gives an error on open and counts as 100 percent; stopping it then
        // gives a second, different error.
        FormView view = open("");
        assertEquals("error: 当前无可运算项目。", view.messages().get(0));
        assertEquals(100, ((ProgressBar) view.getControl("progressbarap")).getPercent());
        view.clickItem("btnstop", "tbmain");
        assertEquals("error: 当前无项目进行运算。", view.messages().get(1));
    }
}
