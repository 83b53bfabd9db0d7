/* Stand-in for the host platform: writes entity objects to the store. */
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.Operations;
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

    public static void update(DynamicObject dataEntity) {
        save(new DynamicObject[] {dataEntity});
    }

    /** Saves through the entity's save operation, as a user's save does. */
    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities) {
        return Operations.execute(entityName, "save", Arrays.asList(dataEntities));
    }
}
