/*
 * Drives the business offer form, which lets a user pull cost estimate bills into the
 * "biscostestimate" grid and keeps three levels of cost figures in step. Picking an estimate
 * through the "ebillnoid" list opens a filtered list; the close callback loads the chosen bill,
 * writes its five subtotals into the selected grid row, and copies its five child cost entries
 * into that row's nested entries. Editing an amount in a child entry re-sums that entry into the
 * owning grid row and then into the header totals; deleting child or grid rows subtracts their
 * amounts in the same chain. Business and offer plan pickers are filtered, and a plan that no
 * longer belongs to a newly picked business is cleared.
 */
package kd.pmc.pmps.formplugin.businessoffer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmps.business.common.CommonUtils;

/**
 * @类描述: 商务报价表插件
 */
public class BusinessOfferFormPlugin extends AbstractFormPlugin
        implements BeforeF7SelectListener, AfterF7SelectListener, RowClickEventListener {

    /**
     * Field keys copied row by row from the estimate's material cost entry into the offer's entry
     * of the same name, so each key must exist on both entities; the four arrays below work the
     * same way for the other cost entries.
     */
    protected static final String[] MATERIELCOST_FIELDS = {"wkind", "materielno", "specifmodel", "meteringunit", "quantity", "price", "amount"};

    protected static final String[] MANMADECOST_FIELDS = {"kind", "workhourunit", "rnumber", "rprice", "ramount"};

    protected static final String[] DEVICECOST_FIELDS = {"devicekind", "deviceno", "devicename", "devicehourunit", "deviceqty", "deviceprice", "deviceamount"};

    protected static final String[] OTHERDIRECTCOST_FIELDS = {"otherkind", "costproject", "costname", "otheramount"};

    protected static final String[] EXTPROCESSCOST_FIELDS = {"outkind", "outmaterielno", "spmodel", "outmeteringunit", "outprocess", "outqty", "outprice", "outamount"};

    @Override
    public void registerListener(EventObject e) {

        // Business lookups get both hooks: the list filter before picking and the plan check after
        // picking; the offer plan lookup only needs its list filtered.
        BasedataEdit businessid = (BasedataEdit) this.getView().getControl("businessid");
        businessid.addAfterF7SelectListener(this);
        businessid.addBeforeF7SelectListener(this);

        BasedataEdit offerplanid = (BasedataEdit) this.getView().getControl("offerplanid");
        offerplanid.addBeforeF7SelectListener(this);

        // The grid control may be absent from the view, so the row click listener is only attached
        // when it is found.
        EntryGrid entryGrid = this.getView().getControl("biscostestimate");
        if (entryGrid != null)
            entryGrid.addRowClickListener(this);

        // "ebillnoid" is handled as a click rather than an F7 pick, so the list form is opened by
        // hand in click().
        this.addClickListeners("ebillnoid");
    }

    @Override
    public void click(EventObject evt) {

        Control source = (Control) evt.getSource();
        if (StringUtils.equalsIgnoreCase("ebillnoid", source.getKey())) {
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("pmps_biscostestimate",
                    false);

            List<QFilter> lFilters = new ArrayList<>();

            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // Without an organisation no list is opened and the user is told to choose a project
            // organisation first.
            if (org == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择项目组织。", "BusinessOfferFormPlugin_0", "mmc-pmpd-formplugin", new Object[0]));
                return;
            }

            DynamicObject businessno = (DynamicObject) this.getModel().getValue("businessid");

            // 按组织过滤
            QFilter qFilterEnable = new QFilter("org", "=", org.getPkValue());
            lFilters.add(qFilterEnable);

            if (businessno == null) {
                // 未选择商机时不显示任何成本估算单
                QFilter qFilter = new QFilter("1", "!=", 1);
                lFilters.add(qFilter);
            }

            // 过滤掉已在分录中引用的成本估算单
            lFilters.add(getBiscostestimateData());

            showParameter.getListFilterParameter().setQFilters(lFilters);

            // The action id "ebillnoid" ties the returned selection to the matching branch in
            // closedCallBack.
            CloseCallBack closeCallBack = new CloseCallBack(this, "ebillnoid");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "ebillnoid")) {
            if (null != closedCallBackEvent.getReturnData()) {
                ListSelectedRowCollection lsc = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                // Only the first selected primary key is used, so picking several rows imports
                // just one estimate.
                Long id = (Long) lsc.getPrimaryKeyValues()[0];
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "pmps_biscostestimate");
                // The estimate goes into the grid row currently selected; getSelectEntryRowIndex
                // returns -1 when nothing is selected, so a row must be selected before the list
                // is opened.
                setFormData(getSelectEntryRowIndex(), obj);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        QFilter qfilter = null;
        String sourceID = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        // Each lookup gets its own list filter; an unlisted property leaves qfilter null and the
        // list shows unfiltered.
        switch (sourceID) {
            case "ebillnoid":
                qfilter = getBiscostestimateData();
                break;
            case "offerplanid":
                // The offer plan list is restricted by a filter built from the business currently
                // on the header, which may be null when no business is chosen yet.
                DynamicObject businessno = this.getModel().getDataEntity().getDynamicObject("businessid");
                qfilter = CommonUtils.getOffPlan(businessno);
                break;
            case "businessid":
                qfilter = CommonUtils.getBusinessNoData();
                break;
        }

        if (qfilter != null) {
            showParameter.getListFilterParameter().setFilter(qfilter);
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent event) {
        BasedataEdit basedataEdit = (BasedataEdit) event.getSource();
        if (StringUtils.equals(basedataEdit.getKey(), "businessid")) {
            DynamicObject businessno = this.getModel().getDataEntity().getDynamicObject("businessid");
            DynamicObject offerplan = this.getModel().getDataEntity().getDynamicObject("offerplanid");
            // Runs only when both a business and a plan are set: the plan is kept only if its id
            // is among the plan ids stored for the new business.
            if (businessno != null) {
                if (offerplan != null) {
                    // Ids are compared as strings; for example plan 3 is kept when the query for
                    // the business returns rows 1, 3 and 8, and cleared when it returns only 1 and
                    // 8.
                    String planId = offerplan.getString("id");
                    QFilter qfilter = new QFilter("businessno", "=", businessno.getLong("id"));
                    boolean planFound = false;
                    // 判断现方案中的报价计划是否还在，不在就要清空
                    try (DataSet ds = QueryServiceHelper.queryDataSet("queryplan", "pmps_businessofferplan", "id", qfilter.toArray(), null)) {
                        while (ds.hasNext()) {
                            Row row = ds.next();
                            String rowPlanId = row.getString("id");
                            if (StringUtils.equals(rowPlanId, planId)) {
                                planFound = true;
                                break;
                            }
                        }
                    }
                    if (!planFound) {
                        this.getModel().setValue("offerplanid", null);
                    }
                }
            }
        }
    }

    /**
     * Builds the filter that hides estimates already used in the grid by reading each row's "eid";
     * rows with eid 5 and 9 give "id not in [5, 9]", and an empty grid gives "1 = 1", which
     * matches all.
     */
    public QFilter getBiscostestimateData() {
        List<Long> ids = new ArrayList<>(16);
        DynamicObjectCollection rows = this.getModel().getEntryEntity("biscostestimate");
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject object = rows.get(i);
            ids.add(object.getLong("eid"));
        }
        QFilter qfilter = new QFilter("1", "=", 1);
        if (!ids.isEmpty()) {
            qfilter = new QFilter("id", "not in", ids);
        }
        return qfilter;
    }


    /**
     * Each child amount change runs two steps in this order: the owning grid row's subtotal is
     * re-summed first, then setTotalData reads that subtotal to update the header total.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String key = e.getProperty().getName();

        switch (key) {
            case "amount":
                statisticsAmount("materielcost", "amount", "tdatacost");
                setTotalData("tdatacost", "datacost");
                break;
            case "ramount":
                statisticsAmount("manmadecost", "ramount", "tartificialcost");
                setTotalData("tartificialcost", "artificialcost");
                break;
            case "deviceamount":
                statisticsAmount("devicecost", "deviceamount", "tequipmentcost");
                setTotalData("tequipmentcost", "equipmentcost");
                break;
            case "outamount":
                statisticsAmount("extprocesscostentity", "outamount", "textprocesscost");
                setTotalData("textprocesscost", "extprocesscost");
                break;
            case "otheramount":
                statisticsAmount("otherdirectcostentity", "otheramount", "totherdirectcost");
                setTotalData("totherdirectcost", "otherdirectcost");
                break;
        }

    }

    /**
     * Sums one subtotal column over every grid row into a header total and locks that header
     * field; for rows with tdatacost 100 and 250, datacost becomes 350.
     */
    private void setEntityHeadData(String amountName, String totalkey) {
        DynamicObjectCollection costSummary = this.getModel().getEntryEntity("biscostestimate");
        BigDecimal amountTotal = new BigDecimal(0);
        for (int i = 0; i < costSummary.size(); i++) {
            DynamicObject obj = costSummary.get(i);
            amountTotal = amountTotal.add(obj.getBigDecimal(amountName));
        }
        this.getModel().setValue(totalkey, amountTotal);
        // The header total is now derived from the grid, so it is made read-only;
        // deleteAllRowBisCostEstimate turns editing back on when the only row goes.
        this.getView().setEnable(Boolean.FALSE, totalkey);
    }

    /**
     * Sums one amount field across the child entry collection and stores the result as the
     * subtotal of the grid row that owns that collection, taken from rows.getParent().
     */
    private void statisticsAmount(String entityName, String name, String costAmount) {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(entityName);
        BigDecimal totalCost = new BigDecimal(0);
        for (DynamicObject dynamicObject : rows) {
            totalCost = totalCost.add(dynamicObject.getBigDecimal(name));
        }
        setModelValue(costAmount, totalCost, (DynamicObject) rows.getParent());
    }

    /**
     * Returns the first selected grid row, or -1 when nothing is selected.
     */
    public int getSelectEntryRowIndex() {
        int currentEntryIndex = -1;
        EntryGrid entryGrid = this.getView().getControl("biscostestimate");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            currentEntryIndex = selectRows[0];
        }
        return currentEntryIndex;
    }

    private void setModelValue(String costAmount, BigDecimal subtotal, DynamicObject parent) {
        DynamicObjectCollection costSummary = this.getModel().getEntryEntity("biscostestimate");
        for (int i = 0; i < costSummary.size(); i++) {
            DynamicObject obj = costSummary.get(i);
            // Finds the grid row matching the given parent by comparing the values at property
            // index 1 and writes the subtotal into that row.
            if (obj.get(1) == parent.get(1)) {
                this.getModel().setValue(costAmount, subtotal, i);
            }
        }
        // Refreshes the entry cache so the rewritten grid values are picked up by the model.
        this.getModel().updateEntryCache(costSummary);
    }

    /**
     * The header total for a cost type is recomputed right after that type's subtotal is written,
     * so each total includes the new row before the next type is handled.
     */
    private void setFormData(int index, DynamicObject obj) {
        this.getModel().setValue("eid", obj.getLong("id"), index);
        this.getModel().setValue("ebillnoid", obj.getString("billno"), index);
        this.getModel().setValue("tdatacost", obj.getBigDecimal("datacost"), index);
        setEntityHeadData("tdatacost", "datacost");
        this.getModel().setValue("tartificialcost", obj.getBigDecimal("artificialcost"), index);
        setEntityHeadData("tartificialcost", "artificialcost");
        this.getModel().setValue("tequipmentcost", obj.getBigDecimal("equipmentcost"), index);
        setEntityHeadData("tequipmentcost", "equipmentcost");
        this.getModel().setValue("textprocesscost", obj.getBigDecimal("extprocesscost"), index);
        setEntityHeadData("textprocesscost", "extprocesscost");
        this.getModel().setValue("totherdirectcost", obj.getBigDecimal("otherdirectcost"), index);
        setEntityHeadData("totherdirectcost", "otherdirectcost");
        // The child entries are copied from this loaded estimate into the nested collections of
        // the grid row at the same index.
        DynamicObject costEstimate = BusinessDataServiceHelper.loadSingle(obj.get("id"), "pmps_biscostestimate");

        DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("biscostestimate");
        DynamicObject parentObj = dynamicObjectCollection.get(index);
        // 物料成本
        setEntityData(costEstimate, "materielcost", MATERIELCOST_FIELDS, parentObj);
        // 人力成本
        setEntityData(costEstimate, "manmadecost", MANMADECOST_FIELDS, parentObj);
        // 设备成本
        setEntityData(costEstimate, "devicecost", DEVICECOST_FIELDS, parentObj);
        // 其他直接成本
        setEntityData(costEstimate, "otherdirectcostentity", OTHERDIRECTCOST_FIELDS, parentObj);
        // 对外加工成本
        setEntityData(costEstimate, "extprocesscostentity", EXTPROCESSCOST_FIELDS, parentObj);
    }

    /**
     * Brings the header total in line with the grid row subtotals held in key after one of them
     * changed; for subtotals 120 and 380 the header becomes 500.
     */
    private void setTotalData(String key, String totalkey) {
        setEntityHeadData(key, totalkey);
    }

    /**
     * Replaces the named child entry with the estimate's rows, copying only the listed field keys;
     * other fields of the new rows keep their defaults.
     */
    private void setEntityData(DynamicObject obj, String entityName, String[] fieldNames, DynamicObject parentObj) {


        DynamicObjectCollection sourceRows = obj.getDynamicObjectCollection(entityName);
        DynamicObjectCollection dynamicObjectCollection = parentObj.getDynamicObjectCollection(entityName);
        // The child entry is cleared before the copy, so importing an estimate replaces rather
        // than appends to the rows already there.
        this.getModel().deleteEntryData(entityName);
        for (int i = 0; i < sourceRows.size(); i++) {
            DynamicObject dynamicObject = sourceRows.get(i);
            DynamicObject addNew = dynamicObjectCollection.addNew();
            for (int j = 0; j < fieldNames.length; j++) {
                String field = fieldNames[j];
                addNew.set(field, dynamicObject.get(field));
            }
        }
        // Cache update and view refresh are both needed for the added rows to reach the model and
        // show on screen.
        this.getModel().updateEntryCache(dynamicObjectCollection);
        this.getView().updateView(entityName);
    }

    /**
     * Runs before rows are removed, so the event's row indexes still point at the rows being
     * deleted; each one's amount is taken from its parent grid row's subtotal, then
     * deleteBisCostEstimate takes the same amounts from the header total.
     */
    private void deleteEntityData(BeforeDeleteRowEventArgs e, String costAmount, String amountName, String totalAmountName) {
        DynamicObjectCollection costSummary = this.getModel().getEntryEntity(e.getEntryProp().getName());
        for (int i = 0; i < e.getRowIndexs().length; i++) {
            int num = e.getRowIndexs()[i];
            DynamicObject deleteObj = costSummary.get(num);
            DynamicObject parent = (DynamicObject) deleteObj.getParent();
            BigDecimal totalCost = parent.getBigDecimal(costAmount);
            // For a grid row with tdatacost 300 and a deleted material row of amount 120, the
            // subtotal written back is 180.
            totalCost = totalCost.subtract(deleteObj.getBigDecimal(amountName));
            setModelValue(costAmount, totalCost, parent);
        }
        deleteBisCostEstimate(e, amountName, totalAmountName);
    }

    /**
     * Maps each child entry to its grid subtotal, its amount field and its header total; deleting
     * grid rows themselves takes all five subtotals off the header instead.
     */
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        switch (e.getEntryProp().getName()) {
            case "materielcost":
                deleteEntityData(e, "tdatacost", "amount", "datacost");
                break;
            case "manmadecost":
                deleteEntityData(e, "tartificialcost", "ramount", "artificialcost");
                break;
            case "devicecost":
                deleteEntityData(e, "tequipmentcost", "deviceamount", "equipmentcost");
                break;
            case "extprocesscostentity":
                deleteEntityData(e, "textprocesscost", "outamount", "extprocesscost");
                break;
            case "otherdirectcostentity":
                deleteEntityData(e, "totherdirectcost", "otheramount", "otherdirectcost");
                break;
            case "biscostestimate":
                deleteAllRowBisCostEstimate(e);
                break;
        }
    }

    /**
     * Subtracts the five subtotals of every deleted grid row from the five header totals; for
     * datacost 500 and deleted rows of 200 and 100 the header becomes 200.
     */
    private void deleteAllRowBisCostEstimate(BeforeDeleteRowEventArgs e) {
        BigDecimal totalDataCost = (BigDecimal) this.getModel().getValue("datacost");
        BigDecimal totalArtificialCost = (BigDecimal) this.getModel().getValue("artificialcost");
        BigDecimal totalEquipmentCost = (BigDecimal) this.getModel().getValue("equipmentcost");
        BigDecimal totalExtprocessCost = (BigDecimal) this.getModel().getValue("extprocesscost");
        BigDecimal totalOtherdirectCost = (BigDecimal) this.getModel().getValue("otherdirectcost");
        DynamicObjectCollection costSummary = this.getModel().getEntryEntity(e.getEntryProp().getName());
        for (int i = 0; i < e.getRowIndexs().length; i++) {
            int num = e.getRowIndexs()[i];
            DynamicObject deleteObj = costSummary.get(num);
            totalDataCost = totalDataCost.subtract(deleteObj.getBigDecimal("tdatacost"));
            totalArtificialCost = totalArtificialCost.subtract(deleteObj.getBigDecimal("tartificialcost"));
            totalEquipmentCost = totalEquipmentCost.subtract(deleteObj.getBigDecimal("tequipmentcost"));
            totalExtprocessCost = totalExtprocessCost.subtract(deleteObj.getBigDecimal("textprocesscost"));
            totalOtherdirectCost = totalOtherdirectCost.subtract(deleteObj.getBigDecimal("totherdirectcost"));
        }
        // The size is read before removal, so a count equal to the rows being deleted means the
        // grid is about to be empty and the header totals become editable again.
        if (costSummary.size() == e.getRowIndexs().length) {
            this.getView().setEnable(Boolean.TRUE, "datacost", "artificialcost", "equipmentcost", "extprocesscost", "otherdirectcost");
        }
        this.getModel().setValue("datacost", totalDataCost);
        this.getModel().setValue("artificialcost", totalArtificialCost);
        this.getModel().setValue("equipmentcost", totalEquipmentCost);
        this.getModel().setValue("extprocesscost", totalExtprocessCost);
        this.getModel().setValue("otherdirectcost", totalOtherdirectCost);
    }

    /**
     * Subtracts the deleted child rows' amounts from one header total; for otherdirectcost 400 and
     * deleted rows of 50 and 30 it becomes 320.
     */
    private void deleteBisCostEstimate(BeforeDeleteRowEventArgs e, String amountName, String totalAmountName) {
        DynamicObjectCollection costSummary = this.getModel().getEntryEntity(e.getEntryProp().getName());
        BigDecimal totalCost = (BigDecimal) this.getModel().getValue(totalAmountName);
        for (int i = 0; i < e.getRowIndexs().length; i++) {
            int num = e.getRowIndexs()[i];
            DynamicObject deleteObj = costSummary.get(num);
            totalCost = totalCost.subtract(deleteObj.getBigDecimal(amountName));
        }
        this.getModel().setValue(totalAmountName, totalCost);
    }

}
