/*
 * Loads a project team bill (pmpd_projectteam) with its team rows and, under each team row, its
 * member rows and skill rows.
 */
package kd.pmc.pmpd.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * <p>项目团队工具类。</p>
 */
public class ProjectTeamUtils {

    private ProjectTeamUtils() {
    }

    /**
     * The project team of the id, with its entry rows (entryentity) and their member rows
     * (subentryentity); null when there is no such team.
     *
     * @param projectTeamId 项目团队id
     * @return 项目团队
     */
    public static DynamicObject getProjectTeam(Long projectTeamId) {
        return BusinessDataServiceHelper.loadSingle(projectTeamId, "pmpd_projectteam");
    }
}
