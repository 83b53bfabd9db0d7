/*
 * Stand-in for the host platform: the schedule service. Its tasks are sch_task rows of the store
 * (status, dispatch, run and end times in milliseconds, failure reason).
 */
package kd.bos.servicehelper.schedule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.TaskInfo;
import standin.Store;

public class ScheduleServiceHelper {

    private static final String TASK = "sch_task";

    private static DynamicObject load(String taskId) {
        if (taskId == null || !taskId.matches("\\d+")) {
            return null;
        }
        return Store.get().loadById(TASK, taskId);
    }

    /** The task of the id, or null when there is none. */
    public static TaskInfo queryTask(String taskId) {
        DynamicObject task = load(taskId);
        return task == null ? null : new TaskInfo(task);
    }

    /** Stops the task: it ends now, ABORTED. */
    public static void stopTask(String taskId) {
        DynamicObject task = load(taskId);
        if (task != null && !new TaskInfo(task).isTaskEnd()) {
            task.set("status", "ABORTED");
            task.set("endtime", System.currentTimeMillis());
            Store.get().save(task);
        }
    }
}
