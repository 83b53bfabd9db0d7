/* Stand-in for the host platform: the base of list plug-ins. */
package kd.bos.list.plugin;

import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    /** A hyperlink cell of the list was clicked; a cancel keeps the row's bill from opening. */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }
}
