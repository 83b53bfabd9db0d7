/* Stand-in for the host platform: the control of a field. */
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private boolean mustInput;

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** Stand-in: whether saving needs a value. */
    public boolean isMustInput() {
        return mustInput;
    }
}
