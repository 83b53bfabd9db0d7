/*
 * Stand-in for the host platform: the base-data list plug-in. A new record opened from the list
 * gets the creating org that the list cached under createOrg.
 */
package kd.bos.form.plugin.bdctrl;

import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public class BaseDataListPlugin extends AbstractListPlugin {

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        String createOrg = getPageCache().get("createOrg");
        if (createOrg != null) {
            e.getParameter().setCustomParam("createorg", createOrg);
        }
    }
}
