/* Stand-in for the host platform: the users' open ids of the messaging service, from bos_user. */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class OrgViewServiceHelper {

    /** The open id of each user, in the given order; null for a user without one. */
    public static List<String> getOpenIdByUserId(List<Long> userIds) {
        List<String> openIds = new ArrayList<>();
        for (Long userId : userIds) {
            DynamicObject user = Store.get().loadById("bos_user", userId);
            openIds.add(user == null ? null : user.getString("useropenid"));
        }
        return openIds;
    }
}
