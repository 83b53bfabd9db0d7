/*
 * Configures and runs duplicate checking for approach applications. The header checkbox fields in
 * FIX_FIELD pick which fields count when comparing rows, and each row of "entryentity" stores its
 * own pick as a comma list in "selectfields" plus display labels in "fields". Row clicks, row
 * adds, row deletes and checkbox edits keep the checkboxes and the current row's stored pick in
 * step. A successful "distinct" operation rebuilds the "treeentryentity" grid: each entry of the
 * application whose id arrives as "appappId" becomes a parent row, with its duplicates as child
 * rows. Clicking a hyperlink in that grid opens the source application.
 */
package kd.pmc.pmpd.formplugin.standplan;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Calendar;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmps.business.standplan.ApproachApplicationHelper;

public class ApproachApplicationConfEidtPlugin extends AbstractBillPlugIn implements RowClickEventListener {
    /**
     * Boolean checkbox keys, one per comparable field; the same strings are the column aliases in
     * SELECT_PROPERTIES and the values written into "selectfields".
     */
    private static final List<String> FIX_FIELD = Lists.newArrayList(
            "fcustomerid",
            "fequipmentid",
            "ffixmodelid",
            "fworkcenterid",
            "ffixlevelid",
            "fstarttime",
            "fendtime",
            "fduration",
            "fapplicantid",
            "fcreatorid",
            "fapplydate",
            "fcreatetime");

    /**
     * Aliases header and entry columns to the FIX_FIELD keys, so each result row (one per entry
     * line) can be read by the same keys that the checkboxes use.
     */
    private static final String SELECT_PROPERTIES = "id," +
            "customer fcustomerid," +
            "billno," +
            "applicant fapplicantid," +
            "creator fcreatorid," +
            "applydate fapplydate," +
            "createtime fcreatetime," +
            "entryentity.id entryid," +
            "entryentity.seq seq," +
            "entryentity.equipment fequipmentid," +
            "entryentity.fixmodel ffixmodelid," +
            "entryentity.workcenter fworkcenterid," +
            "entryentity.fixlevel ffixlevelid," +
            "entryentity.starttime fstarttime," +
            "entryentity.endtime fendtime," +
            "entryentity.duration fduration," +
            "entryentity.resourceplanno fresourceplanno";
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // When a saved configuration exists, it is reloaded and used to build new data with its
        // number blanked, so the form opens prefilled from it.
        DynamicObject savedConf = ApproachApplicationHelper.getDistinctConf();
        if(savedConf != null){
            savedConf = BusinessDataServiceHelper.loadSingle(savedConf.get("id"), "pmpd_appdistinctconf");
            savedConf.set("number", "");
            BillModel dataModel = (BillModel)this.getModel();
            dataModel.createNewData(savedConf);
        }
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        // Clears the stored checkboxes, restores them from row 0 and rebuilds the labels of the
        // other rows, then clears the dirty flag so that this setup does not count as a user edit.
        if(rowCount > 0){
            clearSelectField();
            initSelectFields(0);
            setDisplanFieldName();
            getModel().setDataChanged(false);
        }
        // "startdate" defaults to today at 00:00:00.000.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);
        this.getModel().setValue("startdate",calendar.getTime());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addRowClickListener(this);
        // 归集组织只归集项目管理架构下的组织
        BasedataEdit mainOrgField = this.getControl("orgs");
        mainOrgField.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            QFilter[] filters=new QFilter[4];
            // 查询启用状态的组织
            filters[0] = new QFilter("org.enable","=", Boolean.TRUE);
            // 查询控制单元组织
            filters[1] = new QFilter("isctrlunit","=", Boolean.TRUE);
            // 查询状态为非冻结的组织
            filters[2] = new QFilter("isfreeze","=",Boolean.FALSE);
            // 查询架构类型为项目管理架构下的组织
            filters[3] = new QFilter("view.number","=","ProjectManageSchemeDefault");
            // 查询组织架构视图 获取符合条件的组织ID
            Map<Object, DynamicObject> structureMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure", "org", filters);
            // When no organisation matches, no extra filter is added and the F7 list is not
            // narrowed.
            if(!structureMap.isEmpty()){
                Set<Object> ids= Sets.newHashSetWithExpectedSize(structureMap.size());
                // 从每一行的数据 （DynamicObject） 中获取 org_id 的值
                for (Map.Entry<Object, DynamicObject> entry : structureMap.entrySet()) {
                    ids.add(entry.getValue().get("org_id"));
                }
                // 添加 QFilter
                beforeF7SelectEvent.addCustomQFilter(new QFilter("id","in", ids));
            }
        });
        TreeEntryGrid treeEntryGrid =this.getControl("treeentryentity");
        treeEntryGrid.addHyperClickListener(this::hyperLinkClick);
    }

    /**
     * A new row has no stored pick yet, so the checkboxes are reset rather than carrying over the
     * previous row's ticks.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        String key = e.getEntryProp().getName();
        if(StringUtils.equals("entryentity", key)){
            clearSelectField();
        }
    }

    /**
     * Each reset runs inside beginInit/endInit so that propertyChanged does not fire. Otherwise
     * initSelectField would overwrite the current row's stored pick with the half-cleared
     * checkboxes before initSelectFields can read it. updateView is needed because changes made in
     * init mode are not pushed to the screen.
     */
    private void clearSelectField(){
        IDataModel dataModel = this.getModel();
        for(String s : FIX_FIELD){
            dataModel.beginInit();
            dataModel.setValue(s, Boolean.FALSE);
            dataModel.endInit();
            this.getView().updateView(s);
        }
    }

    /**
     * Rebuilds the current row's pick from every ticked checkbox. For example, with fcustomerid
     * and fstarttime ticked, "selectfields" becomes "fcustomerid,fstarttime" and "fields" becomes
     * the two display names joined by a space.
     */
    private void initSelectField(){
        IDataModel dataModel = this.getModel();
        StringJoiner fields = new StringJoiner(",");
        StringJoiner fieldNames = new StringJoiner(" ");
        int index = dataModel.getEntryCurrentRowIndex("entryentity");
        for(String s : FIX_FIELD){
            Boolean select = (Boolean) dataModel.getValue(s);
            if(select){
                FieldEdit control = this.getControl(s);
                fieldNames.add(control.getProperty().getDisplayName().getLocaleValue());
                fields.add(s);
            }
        }
        dataModel.setValue("selectfields", fields.toString(), index);
        dataModel.setValue("fields", fieldNames.toString(), index);
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if(FIX_FIELD.contains(key)){
            int count = getModel().getEntryRowCount("entryentity");
            // With no entry rows there is nowhere to store a pick, so the tick is silently undone
            // and the screen refreshed.
            if(count <= 0){
               getModel().beginInit();
               getModel().setValue(key, Boolean.FALSE);
               getModel().endInit();
               this.getView().updateView(key);
               return;
            }
            initSelectField();
        }

    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Clearing first matters because initSelectFields only sets boxes to TRUE; without it,
        // ticks from the previous row would remain.
        clearSelectField();
        int index = evt.getRow();
        this.initSelectFields(index);
    }

    /**
     * Each setValue here runs outside init mode, so it fires propertyChanged, and initSelectField
     * rewrites the current row's "selectfields" and "fields" from the boxes ticked so far. An
     * empty stored pick leaves the boxes as they were.
     */
    public void initSelectFields(int index){
        IDataModel dataModel = this.getModel();
        String selectfields = (String) dataModel.getValue("selectfields",index);
        if(StringUtils.isEmpty(selectfields)){
            return;
        }
        String [] fields = selectfields.split(",");
        for(String field : fields){
            dataModel.setValue(field,Boolean.TRUE);
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        int index = e.getRowIndexs()[0];
        int count = getModel().getEntryRowCount("entryentity");
        // Shows the row just above the first deleted index, or row 0. For example, deleting row 3
        // of 5 leaves 4 rows and shows row 2's pick; deleting row 0 shows the new row 0. When no
        // rows remain, the boxes are only cleared.
        int ind = (count > 0 && index > 0)? (index - 1): 0;
        this.clearSelectField();
        if(count > 0){
            this.initSelectFields(ind);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        // The tree is rebuilt and the filter and field panels collapsed only when the operation
        // reports success.
        if(StringUtils.equals("distinct", key)){
            if(args.getOperationResult().isSuccess()){
                queryDistinct();
                hiddenFlex();
            }
        }
    }

    private void hiddenFlex(){
        Container filterinfo = this.getView().getControl("filterinfo");
        filterinfo.setCollapse(true);
        Container fieldinfo = this.getView().getControl("fieldinfo");
        fieldinfo.setCollapse(true);
    }
    protected void queryDistinct() {
        AbstractFormDataModel dataModel = (AbstractFormDataModel) this.getModel();
        // The custom parameter "appappId" must hold a Long id; it selects the application whose
        // entries are checked.
        Long pk = (Long)this.getView().getFormShowParameter().getCustomParam("appappId");
        QFilter qFilter = new QFilter("id", "=", pk);
        // Old tree rows are removed before the query, so an application with no entries leaves the
        // tree empty.
        dataModel.deleteEntryData("treeentryentity");
        DynamicObjectCollection data = QueryServiceHelper.query("pmpd_approachapplication", SELECT_PROPERTIES, qFilter.toArray(), "entryentity.seq");
        if(CollectionUtils.isEmpty(data)){
            return;
        }
        // All entry ids of this application are handed to the helper together with the
        // configuration and the current row.
        Set<Object> entryIds = data.stream().map(i ->i.get("entryid")).collect(Collectors.toSet());
        // Column order here must match both addRow arrays below. "approve" holds the application
        // id that hyperLinkClick opens.
        TableValueSetter tableValueSetter = new TableValueSetter(new String[]{
                "id",
                "pid",
                "approve",
                "billno",
                "customer",
                "sequ",
                "equipment",
                "fixmodel",
                "fixlevel",
                "starttime",
                "endtime",
                "workcenter",
                "duration",
                "applicant",
                "creater",
                "applydate",
                "createdate",
                "resourceplanno"
        });
        DynamicObject conf = this.getModel().getDataEntity();
        data.beginInit();
        long childId = 0L;
        for(DynamicObject item : data){
            Object entryId = item.get("entryid");
            // Parent row: the id is the entry id and pid is null, so it sits at the top level of
            // the tree.
            tableValueSetter.addRow(new Object[]{entryId, null, item.get("id"), item.get("billno"),
                    item.get("fcustomerid"), item.get("seq"), item.get("fequipmentid"),
                    item.get("ffixmodelid"), item.get("ffixlevelid"), item.get("fstarttime"),
                    item.get("fendtime"), item.get("fworkcenterid"), item.get("fduration"),
                    item.get("fapplicantid"), item.get("fcreatorid"), item.get("fapplydate"),
                    item.get("fcreatetime"), item.get("fresourceplanno")});
            Set<Object> pks = ApproachApplicationHelper.getSameDataPks(conf, item, entryIds);
            // Entries without duplicates become parent rows with no children.
            if(CollectionUtils.isEmpty(pks)){
                continue;
            }
            DataSet dataSet = ApproachApplicationHelper.queryDistinctData(pks);
            // try-with-resources closes the DataSet even if building a row throws.
            try(DataSet ds = dataSet){
                for(Row row : dataSet){
                    // 重复数据作为子行挂在当前分录下，行ID取递减的负值以免与父行及其他子行冲突
                    tableValueSetter.addRow(new Object[]{--childId, entryId, row.get("pk"), row.get("billno"),
                            row.get("customer"), row.get("seq"), row.get("equipment"),
                            row.get("fixmodel"), row.get("fixlevel"), row.get("starttime"),
                            row.get("endtime"), row.get("workcenter"), row.get("duration"),
                            row.get("applicant"), row.get("creator"), row.get("applydate"),
                            row.get("createtime"), row.get("resourceplanno")});
                }
            }
        }
        // The rows are created in one batch, and the dirty flag is cleared afterwards so these
        // generated rows do not trigger a save prompt.
        dataModel.batchCreateNewEntryRow("treeentryentity", tableValueSetter);
        data.endInit();
        dataModel.setDataChanged(false);
        this.getView().updateView("treeentryentity");
    }

    protected void hyperLinkClick(HyperLinkClickEvent event){
        int index = event.getRowIndex();
        // "approve" holds the application id of the clicked row, whether it is a parent or a
        // duplicate child.
        Object pk = this.getModel().getValue("approve", index);
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("pmpd_approachapplication");
        showParameter.setPkId(pk);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Clearing the dirty flag lets the form close without asking to save.
        getModel().setDataChanged(false);
    }

    /**
     * Labels are recomputed from each control's display name in the current locale. Row 0 is
     * skipped; in beforeBindData this call follows initSelectFields(0).
     */
    public void setDisplanFieldName() {
        int count = getModel().getEntryRowCount("entryentity");
        for(int i=1; i<count; i++){
            String field = (String)getModel().getValue("selectfields", i);
            if(StringUtils.isEmpty(field)){
                continue;
            }
            String [] fields = field.split(",");
            StringJoiner fieldNames = new StringJoiner(" ");
            for(String s : fields){
                FieldEdit control = this.getControl(s);
                fieldNames.add(control.getProperty().getDisplayName().getLocaleValue());
            }
            getModel().setValue("fields", fieldNames.toString(), i);
        }
    }

}
