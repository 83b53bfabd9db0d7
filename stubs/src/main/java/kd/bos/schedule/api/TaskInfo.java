/* Stand-in for the host platform: a scheduled task's state, as the schedule service keeps it. */
package kd.bos.schedule.api;

import kd.bos.dataentity.entity.DynamicObject;

public class TaskInfo {

    private final String id;
    private final String status;
    private final long dispachTime;
    private final long runTime;
    private final long endTime;
    private final String failureReason;

    /** Stand-in: the task of a stored sch_task row. */
    public TaskInfo(DynamicObject task) {
        id = task.getPkValue().toString();
        status = task.getString("status");
        dispachTime = task.getLong("dispatchtime");
        runTime = task.getLong("runtime");
        endTime = task.getLong("endtime");
        failureReason = task.getString("failurereason");
    }

    public String getId() {
        return id;
    }

    /** SCHEDULED, RUNNING, COMPLETED, FAILED or ABORTED. */
    public String getStatus() {
        return status;
    }

    /** True once the task completed, failed or was stopped. */
    public boolean isTaskEnd() {
        return "COMPLETED".equals(status) || "FAILED".equals(status) || "ABORTED".equals(status);
    }

    public long getDispachTime() {
        return dispachTime;
    }

    public long getRunTime() {
        return runTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getFailureReason() {
        return failureReason;
    }
}
