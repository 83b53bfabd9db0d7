/* Stand-in for the host platform: the base of list plug-ins. */
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }
}
