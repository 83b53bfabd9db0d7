/*
 * Gives the members of a project team row the rights on the entities the row is authorised for:
 * the row's targettreeview_tag holds the entity numbers, comma-joined, and every active member
 * (member status A) gets the query right on each of those entities.
 */
package kd.pmc.pmpd.project.permission;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.pmc.pmpd.common.enums.ProjectTeamEnum;

/**
 * <p>项目权限：按团队授权给团队成员分配实体权限。</p>
 */
public class ProjectPermHelper {

    /** 查询权限项 */
    private static final String PERMITEM_QUERY = "query";

    private ProjectPermHelper() {
    }

    /**
     * 为团队分录的成员（用户组）分配授权实体的查询权限.
     *
     * @param teamEntryId 项目团队分录id
     */
    public static void userGroupAssignPerm(Long teamEntryId) {
        DynamicObject team = BusinessDataServiceHelper.loadSingle("pmpd_projectteam",
            "id, entryentity.targettreeview_tag, entryentity.subentryentity.enterprisehmresposys,"
                + " entryentity.subentryentity.memberstatus",
            new QFilter[] {new QFilter("entryentity.id", "=", teamEntryId)});
        if (team == null) {
            return;
        }
        for (DynamicObject entry : team.getDynamicObjectCollection("entryentity")) {
            String tag = entry.getString("targettreeview_tag");
            if (entry.getLong("id") != teamEntryId || StringUtils.isEmpty(tag)) {
                continue;
            }
            // 团队中在岗的成员
            Set<Long> users = new LinkedHashSet<>();
            for (DynamicObject member : entry.getDynamicObjectCollection("subentryentity")) {
                DynamicObject user = member.getDynamicObject("enterprisehmresposys");
                if (ProjectTeamEnum.ADD.getValue().equals(member.getString("memberstatus")) && user != null) {
                    users.add((Long) user.getPkValue());
                }
            }
            for (String entityNum : tag.split(",")) {
                DynamicObject entity = QueryServiceHelper.queryOne("bos_entityobject", "bizappid.number app",
                    new QFilter[] {new QFilter("number", "=", entityNum)});
                String appId = entity == null ? null : entity.getString("app");
                for (Long user : users) {
                    PermissionServiceHelper.addUserPermission(user, appId, entityNum, PERMITEM_QUERY);
                }
            }
        }
    }
}
