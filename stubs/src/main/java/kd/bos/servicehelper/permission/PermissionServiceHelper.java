/*
 * Stand-in for the host platform: the permission service. A user holds a permission item on an
 * entity when the stand-in's permission store (entity perm_userperm) has that row.
 */
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    public static boolean checkPermission(Long userId, String appId, String entityNum, String permItemId) {
        return QueryServiceHelper.exists("perm_userperm", new QFilter[] {
            new QFilter("user", "=", userId), new QFilter("entitynum", "=", entityNum), new QFilter("permitem", "=", permItemId)});
    }
}
