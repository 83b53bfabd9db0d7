/* Stand-in for the host platform: runs an entity's operation on stored rows without a form. */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.Operations;
import standin.Store;

public class OperationServiceHelper {

    /**
     * The option is ignored in this stub, unlike the platform, which passes it to the operation.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object pk : pks) {
            objects.add(Store.get().loadById(entityNumber, pk));
        }
        return Operations.execute(entityNumber, operationKey, objects);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return Operations.execute(entityNumber, operationKey, Arrays.asList(dataEntities));
    }
}
