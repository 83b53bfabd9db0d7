/*
 * Stand-in for the host platform: data locks. A lock is held on a data id of an entity by the
 * signed-in user, for a group and an operation; the locks are rows of bos_mutexlock in the store.
 */
package kd.bos.mutex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Meta;
import standin.Orm;
import standin.Store;

public class DataMutex {

    private static final String LOCKS = "bos_mutexlock";

    private static List<DynamicObject> locks(String dataObjId, String entityKey) {
        return Orm.select(LOCKS, new QFilter[] {new QFilter("dataobjid", "=", dataObjId), new QFilter("entitykey", "=", entityKey)});
    }

    /** Who holds the lock on the data (userid, groupid, operationkey), or null when it is free. */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        for (DynamicObject lock : locks(dataObjId, entityKey)) {
            if (groupId.equals(lock.getString("groupid"))) {
                Map<String, String> info = new HashMap<>();
                info.put("userid", lock.getString("userid"));
                info.put("groupid", groupId);
                info.put("operationkey", lock.getString("operationkey"));
                return info;
            }
        }
        return null;
    }

    /** Takes the lock for the signed-in user; false when another user holds it. */
    public boolean require(String dataObjId, String groupId, String entityKey, String operationKey, boolean isStrict) {
        long userId = RequestContext.get().getCurrUserId();
        List<DynamicObject> held = locks(dataObjId, entityKey);
        if (!held.isEmpty()) {
            return held.get(0).getLong("userid") == userId;
        }
        DynamicObject lock = new DynamicObject(Meta.of(LOCKS).type());
        lock.set("dataobjid", dataObjId);
        lock.set("groupid", groupId);
        lock.set("entitykey", entityKey);
        lock.set("operationkey", operationKey);
        lock.set("userid", userId);
        Store.get().save(lock);
        return true;
    }

    /** Frees the signed-in user's lock on the data; false when the user holds none. */
    public boolean release(String dataObjId, String entityKey, String operationKey) {
        for (DynamicObject lock : locks(dataObjId, entityKey)) {
            if (lock.getLong("userid") == RequestContext.get().getCurrUserId() && operationKey.equals(lock.getString("operationkey"))) {
                Store.get().delete(LOCKS, lock.getPkValue());
                return true;
            }
        }
        return false;
    }
}
