/* Stand-in for the host platform: an operation of a form, typed by the form's metadata. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public abstract class AbstractOperate {

    private final String operateKey;
    private final String type;
    private OperateOption option = OperateOption.create();

    protected AbstractOperate(String operateKey, String type) {
        this.operateKey = operateKey;
        this.type = type;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The operation type from the metadata (save, delete, ...), or the key for a plain operation. */
    public String getType() {
        return type == null ? operateKey : type;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }
}
