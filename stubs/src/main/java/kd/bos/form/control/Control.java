/* Stand-in for the host platform: a control of a form, looked up by its key. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;

public class Control {

    private String key;
    private IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** Stand-in: the user clicks the control. */
    public void fireClick() {
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            BeforeClickEvent before = new BeforeClickEvent(this);
            listener.beforeClick(before);
            if (!before.isCancel()) {
                listener.click(new EventObject(this));
            }
        }
    }
}
