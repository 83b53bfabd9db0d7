/*
 * Finds the similar-project record (pmpd_smlarprojrecs) that a calculation task wrote: the one
 * of the task's calculation log and project.
 */
package kd.pmc.pmps.business.task.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmps.business.task.model.TaskRunTimeInfo;

/**
 * <p>相似项目记录查询。</p>
 */
public class SmlarProjRecsHelper {

    private SmlarProjRecsHelper() {
    }

    /**
     * 查询任务的相似项目记录
     *
     * @param info 任务运行信息
     * @return the record (id, billno) of the log and project, or null when the task wrote none
     */
    public static DynamicObject getDetailid(TaskRunTimeInfo info) {
        QFilter filter = new QFilter("logid", "=", info.getLogId());
        filter.and(new QFilter("project", "=", info.getEntityId()));
        return QueryServiceHelper.queryOne("pmpd_smlarprojrecs", "id,billno", filter.toArray());
    }
}
