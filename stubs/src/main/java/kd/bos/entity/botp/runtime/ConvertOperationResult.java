/* Stand-in for the host platform: the result of a bill conversion, holding the target bills made. */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;

public class ConvertOperationResult {

    private boolean success = true;
    private String message;
    private final List<DynamicObject> targets = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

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
