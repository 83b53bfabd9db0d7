/* Stand-in for the host platform: the data a control is bound to. */
package kd.bos.form;

public class BindingContext {

    private final Object dataEntity;

    public BindingContext(Object dataEntity) {
        this.dataEntity = dataEntity;
    }

    public Object getDataEntity() {
        return dataEntity;
    }
}
