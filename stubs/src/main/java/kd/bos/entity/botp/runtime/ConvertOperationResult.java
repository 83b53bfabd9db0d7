/* Stand-in for the host platform: the result of a bill conversion, holding the target bills made. */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;

public class ConvertOperationResult extends OperationResult {

    private final List<DynamicObject> targets = new ArrayList<>();

    /** Stand-in: the target bills the conversion made (not saved). */
    public List<DynamicObject> getTargets() {
        return targets;
    }

    /** The target bills, after the provider has filled their referenced data. */
    public List<DynamicObject> loadTargetDataObjects(BiConsumer<Object[], IDataEntityType> refrencedataProvider,
            MainEntityType targetMainType) {
        refrencedataProvider.accept(targets.toArray(), targetMainType);
        return new ArrayList<>(targets);
    }
}
