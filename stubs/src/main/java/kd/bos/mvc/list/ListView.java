/*
 * Stand-in for the host platform: the view of an entity's list. Its plug-ins are the list
 * plug-ins of the entity's metadata; it shows the rows that its filters let through, keeps the
 * selected rows, opens the bill of a row or a new bill, and as an F7 list returns the picked rows.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import standin.FormView;
import standin.Meta;
import standin.Orm;

public class ListView extends FormView {

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListView(Meta entityMeta, ListShowParameter parameter, FormView parent) {
        super(entityMeta, parameter, parent);
    }

    @Override
    protected void loadData() {
        model.createNewData();
    }

    @Override
    protected String controlType(String key) {
        String declared = meta.json().getJSONObject("listControls") == null ? null
                : meta.json().getJSONObject("listControls").getString(key);
        if (declared != null) {
            return declared;
        }
        switch (key) {
            case "filtercontainerap":
                return "FilterContainer";
            case "toolbarap":
                return "Toolbar";
            case "billlistap":
                return "BillList";
            default:
                return null;
        }
    }

    public ListShowParameter getListShowParameter() {
        return (ListShowParameter) parameter;
    }

    /** The filters of the list: its filter parameter's. */
    public List<QFilter> filters() {
        List<QFilter> filters = new ArrayList<>(getListShowParameter().getListFilterParameter().getQFilters());
        if (getListShowParameter().getListFilterParameter().getFilter() != null) {
            filters.add(getListShowParameter().getListFilterParameter().getFilter());
        }
        return filters;
    }

    /** The rows the list shows. */
    public List<DynamicObject> rows() {
        return Orm.select(meta.entityId(), filters().toArray(new QFilter[0]));
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** Stand-in: the user selects these rows (only rows the list shows). */
    public void select(Object... pks) {
        selectedRows.clear();
        List<Object> shown = new ArrayList<>();
        for (DynamicObject row : rows()) {
            shown.add(row.getPkValue());
        }
        for (Object pk : pks) {
            Object match = shown.stream().filter(s -> QFilter.same(s, pk)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("row " + pk + " is not in the list: " + shown));
            ListSelectedRow row = new ListSelectedRow(match);
            DynamicObject obj = standin.Store.get().loadById(meta.entityId(), match);
            row.setNumber(obj.containsProperty("number") && obj.getDataEntityType().getProperty("number") != null ? obj.getString("number") : null);
            String status = meta.statusField();
            row.setBillStatus(status == null ? null : obj.getString(status));
            selectedRows.add(row);
        }
    }

    /** Stand-in: the user picks rows of a lookup list, which returns them and closes. */
    public void pick(Object... pks) {
        select(pks);
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.addAll(selectedRows);
        returnDataToParent(picked);
        close();
    }

    /** A toolbar item of the list: the list plug-ins hear it, then New opens a new bill. */
    @Override
    public void clickItem(String itemKey, String toolbarKey) {
        if (fireItemClick(plugins, toolbarKey, itemKey) && "tblnew".equals(itemKey)) {
            showBill(null);
        }
    }

    /** Opens the bill of a row, or a new one, after the plug-ins' beforeShowBill. */
    public void showBill(Object pk) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(meta.json().getString("billForm") == null ? meta.entityId() : meta.json().getString("billForm"));
        bill.setPkId(pk);
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, bill);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeShowBill(event);
            }
        });
        showForm(bill);
    }

    @Override
    public String toString() {
        return "list " + meta.entityId() + " " + Arrays.toString(selectedRows.getPrimaryKeyValues());
    }
}
