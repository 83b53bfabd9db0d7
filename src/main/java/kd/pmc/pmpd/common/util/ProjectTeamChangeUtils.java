/*
 * The field keys shared by the project team (pmpd_projectteam) and its change bill
 * (pmpd_projectteam_change): those of a team row (entryentity) and those of a member row
 * (subentryentity). The change bill copies these values from the team's rows to restore them.
 */
package kd.pmc.pmpd.common.util;

import java.util.Arrays;
import java.util.List;

/**
 * <p>项目团队变更工具类。</p>
 */
public class ProjectTeamChangeUtils {

    /** 团队分录字段 */
    private static final String[] ENTRY_FIELDS = {"teamnumber", "teamname", "teamdesc", "demandqty",
        "teamadministratorssys"};

    /** 成员分录字段 */
    private static final String[] SUB_FIELDS = {"enterprisehmresposys", "ismain", "memberstatus", "addteamdata",
        "leaveteamdata"};

    private ProjectTeamChangeUtils() {
    }

    /**
     * The keys of the team row fields, the team administrators (a multi-select user field)
     * included.
     *
     * @return 团队分录字段
     */
    public static List<String> getEntryFieldList() {
        return Arrays.asList(ENTRY_FIELDS);
    }

    /**
     * The keys of the member row fields.
     *
     * @return 成员分录字段
     */
    public static List<String> getSubFieldList() {
        return Arrays.asList(SUB_FIELDS);
    }
}
