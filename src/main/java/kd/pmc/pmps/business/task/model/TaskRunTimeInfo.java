/*
 * What a similar-project calculation task runs on: the calculation log it reports to and the
 * project (entity) whose similar projects it computes.
 */
package kd.pmc.pmps.business.task.model;

/**
 * <p>相似项目计算任务的运行信息。</p>
 */
public class TaskRunTimeInfo {

    // 运算日志Id
    private final long logId;

    // 运算的项目Id
    private final Long entityId;

    public TaskRunTimeInfo(long logId, Long entityId) {
        this.logId = logId;
        this.entityId = entityId;
    }

    public long getLogId() {
        return logId;
    }

    public Long getEntityId() {
        return entityId;
    }
}
