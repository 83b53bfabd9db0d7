/* Stand-in for the host platform: a toolbar whose items are clicked. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {

    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /** Stand-in: the listeners of the toolbar's items. */
    public List<ItemClickListener> itemClickListeners() {
        return itemClickListeners;
    }
}
