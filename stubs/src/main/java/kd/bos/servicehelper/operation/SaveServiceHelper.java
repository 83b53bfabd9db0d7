/* Stand-in for the host platform: writes entity objects to the store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        Object[] pks = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            Store.get().save(dataEntities[i]);
            pks[i] = dataEntities[i].getPkValue();
        }
        return pks;
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }
}
