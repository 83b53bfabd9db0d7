/* Stand-in for the host platform: a base-data field's control, with its F7 list. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();
    private final List<Consumer<BeforeF7ViewDetailEvent>> beforeF7ViewDetailListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** Stand-in: the listeners told before the F7 list opens. */
    public List<BeforeF7SelectListener> beforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    /** Stand-in: the listeners told after rows are picked in the F7 list. */
    public List<AfterF7SelectListener> afterF7SelectListeners() {
        return afterF7SelectListeners;
    }

    public void addBeforeF7ViewDetailListener(Consumer<BeforeF7ViewDetailEvent> listener) {
        beforeF7ViewDetailListeners.add(listener);
    }

    /** Stand-in: the listeners told before the field's value is opened in detail. */
    public List<Consumer<BeforeF7ViewDetailEvent>> beforeF7ViewDetailListeners() {
        return beforeF7ViewDetailListeners;
    }
}
