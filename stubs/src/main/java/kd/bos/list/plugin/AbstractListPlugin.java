/* Stand-in for the host platform: the base of list plug-ins. */
package kd.bos.list.plugin;

import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    /** The list's entity type is made; a plug-in may set a changed copy as the new type. */
    public void billListGetEntityType(GetEntityTypeEventArgs e) {
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    /** The filter panel's common and scheme columns are built. */
    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    /** The values a filter column offers are looked up; a plug-in may narrow them. */
    public void filterColumnSetFilter(SetFilterEvent args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    public void beforePackageData(BeforePackageDataEvent e) {
    }

    public void packageData(PackageDataEvent e) {
    }

    /** A hyperlink cell of the list was clicked; a cancel keeps the row's bill from opening. */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }
}
