/*
 * Stand-in for the host platform: the permission service. A user holds a permission item on an
 * entity when the stand-in's permission store (entity perm_userperm) has that row.
 */
package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PermissionServiceHelper {

    public static boolean checkPermission(Long userId, String appId, String entityNum, String permItemId) {
        return QueryServiceHelper.exists("perm_userperm", new QFilter[] {
            new QFilter("user", "=", userId), new QFilter("entitynum", "=", entityNum), new QFilter("permitem", "=", permItemId)});
    }

    /** Gives the user the permission item on the entity (once). */
    public static void addUserPermission(Long userId, String appId, String entityNum, String permItemId) {
        if (!checkPermission(userId, appId, entityNum, permItemId)) {
            DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
            perm.set("user", userId);
            perm.set("entitynum", entityNum);
            perm.set("permitem", permItemId);
            SaveServiceHelper.save(new DynamicObject[] {perm});
        }
    }
}
