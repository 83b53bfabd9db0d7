/*
 * Stand-in for the host platform: the view of an entity's list. Its plug-ins are the list
 * plug-ins of the entity's metadata; it shows the rows that its filters let through, keeps the
 * selected rows, opens the bill of a row or a new bill, and as an F7 list returns the picked rows.
 * The metadata may give it columns ("listColumns": field keys), whose cells the plug-ins package,
 * and filter panel fields ("commonFilters": field path to caption, "schemeFilters": paths). A list
 * of entry rows (a selected entity) shows and selects one line per entry row.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import standin.FormView;
import standin.Host;
import standin.Meta;
import standin.Orm;

public class ListView extends FormView implements IListView {

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<IListColumn> columns = new ArrayList<>();
    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private final List<FilterColumn> schemeFilterColumns = new ArrayList<>();

    public ListView(Meta entityMeta, ListShowParameter parameter, FormView parent) {
        super(entityMeta, parameter, parent);
    }

    @Override
    protected MainEntityType entityType() {
        GetEntityTypeEventArgs event = new GetEntityTypeEventArgs(meta.type());
        fireList(p -> p.billListGetEntityType(event));
        return event.getNewEntityType() == null ? meta.type() : event.getNewEntityType();
    }

    private void fireList(Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    /** New (empty) data; then the filter panel's fields and the columns are built. */
    @Override
    protected void loadData() {
        model.createNewData();
        JSONObject common = meta.json().getJSONObject("commonFilters");
        for (String fieldName : common == null ? Collections.<String>emptySet() : common.keySet()) {
            CommonFilterColumn column = new CommonFilterColumn(fieldName, new LocaleString(common.getString(fieldName)));
            SetFilterEvent event = new SetFilterEvent(this, fieldName);
            fireList(p -> p.filterColumnSetFilter(event));
            for (DynamicObject option : Orm.select(refEntity(fieldName), event.getCustomQFilters().toArray(new QFilter[0]))) {
                column.getComboItems().add(new ComboItem(new LocaleString(option.getString("name")), String.valueOf(option.getPkValue())));
            }
            commonFilterColumns.add(column);
        }
        JSONArray scheme = meta.json().getJSONArray("schemeFilters");
        for (Object fieldName : scheme == null ? new JSONArray() : scheme) {
            schemeFilterColumns.add(new FilterColumn(fieldName.toString()));
        }
        FilterContainerInitArgs init = new FilterContainerInitArgs(this, commonFilterColumns, schemeFilterColumns);
        fireList(p -> p.filterContainerInit(init));
        JSONArray fields = meta.json().getJSONArray("listColumns");
        for (Object field : fields == null ? new JSONArray() : fields) {
            ListColumn column = new ListColumn();
            column.setKey(field.toString());
            column.setListFieldKey(field.toString());
            column.setFieldName(field.toString());
            column.setCaption(new LocaleString(field.toString()));
            columns.add(column);
        }
        BeforeCreateListColumnsArgs create = new BeforeCreateListColumnsArgs(this, columns);
        fireList(p -> p.beforeCreateListColumns(create));
    }

    /** The entity that the first field of a filter path refers to (org.id: bos_org). */
    private String refEntity(String fieldName) {
        return ((DynamicProperty) meta.type().getProperty(fieldName.split("\\.")[0])).getRefEntity();
    }

    @Override
    public IDataModel getListModel() {
        return model;
    }

    public List<IListColumn> columns() {
        return columns;
    }

    public List<FilterColumn> commonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> schemeFilterColumns() {
        return schemeFilterColumns;
    }

    /** What the list shows of its rows: per row, each column's cell as the plug-ins package it. */
    public List<Map<String, Object>> page() {
        List<DynamicObject> rows = rows();
        BeforePackageDataEvent before = new BeforePackageDataEvent(this, new DynamicObjectCollection(meta.type(), null, rows));
        fireList(p -> p.beforePackageData(before));
        List<Map<String, Object>> page = new ArrayList<>();
        for (DynamicObject row : rows) {
            Map<String, Object> cells = new LinkedHashMap<>();
            for (IListColumn column : columns) {
                String field = column instanceof ListColumn ? ((ListColumn) column).getFieldKey() : column.getKey();
                Object value = row.getDataEntityType().getProperty(field) == null ? null : row.get(field);
                PackageDataEvent event = new PackageDataEvent(new AbstractColumnDesc(column.getKey()) { }, row, value);
                fireList(p -> p.packageData(event));
                cells.put(column.getKey(), event.getFormatValue());
            }
            page.add(cells);
        }
        return page;
    }

    /** Stand-in: the user opens the F7 list of a filter panel field, to see what it offers. */
    public ListView openFilterF7(String fieldName) {
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(this, fieldName);
        fireList(p -> p.filterContainerBeforeF7Select(event));
        ListShowParameter list = ShowFormHelper.createShowListForm(refEntity(fieldName), false);
        list.getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
        record("opened " + list.getBillFormId() + " list for filter " + fieldName);
        return (ListView) Host.open(list, this);
    }

    /** The entry rows an entry list shows: pairs of bill and entry row that meet the filters. */
    public List<DynamicObject[]> entryRows() {
        String entry = getListShowParameter().getSelectedEntity();
        List<DynamicObject[]> result = new ArrayList<>();
        for (DynamicObject bill : Orm.select(meta.entityId(), null)) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
                if (Orm.matches(bill, filters().toArray(new QFilter[0]), Collections.singletonMap(entry, row))) {
                    result.add(new DynamicObject[] {bill, row});
                }
            }
        }
        return result;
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
        if (getListShowParameter().getSelectedEntity() != null) {
            selectEntryRows(pks);
            return;
        }
        List<DynamicObject> shown = rows();
        String status = meta.statusField();
        for (Object pk : pks) {
            DynamicObject obj = shown.stream().filter(s -> QFilter.same(s.getPkValue(), pk)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("row " + pk + " is not in the list"));
            ListSelectedRow row = new ListSelectedRow(obj.getPkValue());
            row.setNumber(obj.getDataEntityType().getProperty("number") != null ? obj.getString("number") : null);
            row.setBillStatus(status == null ? null : obj.getString(status));
            selectedRows.add(row);
        }
    }

    private void selectEntryRows(Object... pks) {
        List<DynamicObject[]> shown = entryRows();
        for (Object pk : pks) {
            DynamicObject[] match = shown.stream().filter(s -> QFilter.same(s[1].getPkValue(), pk)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("entry row " + pk + " is not in the list"));
            ListSelectedRow row = new ListSelectedRow(match[0].getPkValue());
            row.setEntryPrimaryKeyValue(match[1].getPkValue());
            row.setEntryEntityKey(getListShowParameter().getSelectedEntity());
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

    /** Stand-in: the user clicks a hyperlink cell of a row; unless a plug-in cancels, the row's bill opens. */
    public void clickHyperLink(String fieldName, Object pk) {
        List<DynamicObject> shown = rows();
        int index = -1;
        for (int i = 0; i < shown.size() && index < 0; i++) {
            index = QFilter.same(shown.get(i).getPkValue(), pk) ? i : -1;
        }
        if (index < 0) {
            throw new IllegalArgumentException("row " + pk + " is not in the list");
        }
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(this, fieldName, index,
                new ListSelectedRow(shown.get(index).getPkValue())));
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        });
        if (!args.isCancel()) {
            showBill(shown.get(index).getPkValue());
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
