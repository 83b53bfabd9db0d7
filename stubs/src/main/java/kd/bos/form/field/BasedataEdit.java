/* Stand-in for the host platform: a base-data field's control, with its F7 list. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** Stand-in: the listeners told before the F7 list opens. */
    public List<BeforeF7SelectListener> beforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }
}
