/* Stand-in for the host platform: the control of a field. */
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private boolean mustInput;
    private String entryKey;

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** Stand-in: whether saving needs a value. */
    public boolean isMustInput() {
        return mustInput;
    }

    /** The field's property in the form's model. */
    public IDataEntityProperty getProperty() {
        return ((AbstractFormDataModel) getView().getModel()).findProperty(getKey());
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }
}
