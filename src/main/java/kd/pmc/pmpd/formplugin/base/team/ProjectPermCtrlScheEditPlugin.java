/*
 * Edit form for a project permission control scheme, whose entry rows each name an entity
 * (mainentity) and which of its fields hold the project and the WBS. A static map of preset
 * entities is filled by preinsData. For a new scheme, bindEntryData turns each preset into a
 * locked row, and after data binding setEnable locks the preset rows again. Clicking the
 * projectnum or wbsnum text field opens a field picker limited to the entity's project or WBS
 * basedata fields, and the choice comes back through closedCallBack. The F7 lists hide project
 * types and entities already in use, and deleting preset rows is refused.
 */
package kd.pmc.pmpd.formplugin.base.team;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ProjectPermCtrlScheEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, RowClickEventListener {

    //分录里预置的实体及其项目、WBS字段
    private final static Map<String, String[]> ENTRYENTITYANDVALUE = new ConcurrentSkipListMap<>();

    /**
     * Hooks the F7 of pjtype and mainentity, the clicks on the projectnum and wbsnum text fields
     * that open the field picker, and row clicks on entryentity.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 项目类型F7
        MulBasedataEdit pjtypeBdEdit = this.getControl("pjtype");
        pjtypeBdEdit.addBeforeF7SelectListener(this);
        // 项目字段选择
        TextEdit projectNumfield = this.getControl("projectnum");
        projectNumfield.addClickListener(this);
        // WBS字段选择
        TextEdit wbsNumfield = this.getControl("wbsnum");
        wbsNumfield.addClickListener(this);
        // 获取单据体
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addRowClickListener(this);
        // 获取实体F7
        BasedataEdit mainentity = this.getControl("mainentity");
        mainentity.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Branches on the field key; F7s of other fields are left unfiltered.
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equals(fieldKey, "pjtype")) {
            QFilter qFilter = pjTypeCtrlF7();
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        } else if (StringUtils.equals(fieldKey, "mainentity")) {
            // 不能选择已安排的实体
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // Numbers of the entities already on the rows, skipping rows with no entity, so the
            // same entity cannot be picked again through this F7.
            List<Object> number = entryEntity.stream()
                .map(obj -> (DynamicObject) obj.get("mainentity"))
                .filter(Objects::nonNull)
                .map(dynamicObject -> dynamicObject.get("number"))
                .collect(Collectors.toList());
            QFilter qFilter = new QFilter( "number","not in", number);
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    /**
     * 不能选择已安排的项目类型
     */
    private QFilter pjTypeCtrlF7() {
        List<Long> pjtypeIds = new ArrayList<>();
        QFilter qFilters = new QFilter("1", "=", 1);
        Map<Object, DynamicObject> pjtype = BusinessDataServiceHelper.loadFromCache("pmpd_projpermctrlsch", "id,pjtype", new QFilter[]{qFilters});
        Collection<DynamicObject> values = pjtype.values();
        for (DynamicObject value : values) {
            MulBasedataDynamicObjectCollection pjtypeCol = (MulBasedataDynamicObjectCollection) value.get("pjtype");
            // fbasedataid_id is the id of the referenced project type in each multi-basedata row.
            pjtypeIds.addAll(pjtypeCol.stream().map(pjtypeObj -> pjtypeObj.getLong("fbasedataid_id")).collect(Collectors.toList()));
        }
        return new QFilter("id", "not in", pjtypeIds);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Only a brand-new scheme gets the preset rows.
        bindEntryData();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The map is refilled before setEnable reads it, so the locking also works when an
        // existing scheme is opened and bindEntryData never ran.
        preinsData();
        setEnable();
    }

    /**
     * 新增时带入管控数据
     */
    private void bindEntryData() {
        preinsData();
        for (Map.Entry<String, String[]> stringEntry : ENTRYENTITYANDVALUE.entrySet()) {
            String key = stringEntry.getKey();
            String[] value = stringEntry.getValue();
            int newLineIndex = this.getModel().createNewEntryRow("entryentity");
            // Setting mainentity fires propertyChanged, and its setCloud clears projectnum and
            // wbsnum, so those two are filled only after this.
            this.getModel().setValue("mainentity", key, newLineIndex);
            DynamicObject mainEntity = (DynamicObject) this.getModel().getValue("mainentity", newLineIndex);
            String bizappid_id = mainEntity.getString("bizappid_id");
            this.getModel().setValue("mainapp", bizappid_id, newLineIndex);
            // A null slot means the entity has no such field, and that cell stays empty.
            if (value[0] != null) {
                this.getModel().setValue("projectnum", value[0], newLineIndex);
            }
            if (value[1] != null) {
                this.getModel().setValue("wbsnum", value[1], newLineIndex);
            }
            if (StringUtils.equals(key, "bd_project") || StringUtils.equals(key, "bd_wbs")) {
                this.getModel().setValue("isbdproject", true, newLineIndex);
            }
            this.getView().setEnable(false, newLineIndex, new String[]{"mainentity", "projectnum", "wbsnum"});
        }
        // Stores the rows just built in the model cache.
        this.getModel().updateCache();
    }

    /**
     * 对本身带有的数据不可编辑
     */
    private void setEnable() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            if (ENTRYENTITYANDVALUE.containsKey(dynamicObject.getDynamicObject("mainentity").getString("number"))) {
                this.getView().setEnable(false, i, new String[]{"mainentity", "projectnum", "wbsnum"});
            }
        }
    }

    /**
     * 带入范围预置
     */
    private void preinsData() {
        // 项目
        ENTRYENTITYANDVALUE.put("pmpd_project", setMapValues("number", null));
        // 项目任务
        ENTRYENTITYANDVALUE.put("pmts_wbs", setMapValues("projectnum", null));
        // 项目交付物
        ENTRYENTITYANDVALUE.put("pmts_wbs_delivery", setMapValues("projectnum", "wbsnum"));
        // 交付件主文档
        ENTRYENTITYANDVALUE.put("pmpd_projectdeliverables", setMapValues("project", null));
        // 项目活动
        ENTRYENTITYANDVALUE.put("pmts_task", setMapValues("projectnum", "wbs"));
        // 项目资料需求明细
        ENTRYENTITYANDVALUE.put("pmts_regisitdoclist", setMapValues("project", "wbs"));
        // 生产需求明细
        ENTRYENTITYANDVALUE.put("pmts_materialreqlist", setMapValues("project", "wbs"));
        //项目规格参数值
        ENTRYENTITYANDVALUE.put("pmpd_project_spec", setMapValues("project", null));
        //项目设置
        ENTRYENTITYANDVALUE.put("bd_project", setMapValues("number", null));
        //WBS设置
        ENTRYENTITYANDVALUE.put("bd_wbs", setMapValues("project", null));
        //项目变更申请单
        ENTRYENTITYANDVALUE.put("pmpd_changeprojectapply", setMapValues("project", null));
        // 项目变更
        ENTRYENTITYANDVALUE.put("pmpd_changeproject", setMapValues("pnumber", null));
        // 项目变更日志
        ENTRYENTITYANDVALUE.put("pmpd_pchangelog", setMapValues("pnumber", null));
    }

    /**
     * Builds the project/WBS pair. A null or empty name leaves its slot null, and bindEntryData
     * then skips that cell.
     */
    private String[] setMapValues(String fieldName1, String fieldName2) {
        String[] values = new String[2];
        if (StringUtils.isNotEmpty(fieldName1)) {
            values[0] = fieldName1;
        }
        if (StringUtils.isNotEmpty(fieldName2)) {
            values[1] = fieldName2;
        }
        return values;
    }

    /**
     * 获取所需的项目/WBS字段
     */
    @Override
    public void click(EventObject evt) {
        // The current row must already have an entity; if not, an error shows the 1-based row
        // number. The entity's project or WBS basedata field names are then collected, and an
        // empty result gives a tip instead of the picker.
        Control source = (Control) evt.getSource();
        if (StringUtils.equals("projectnum", source.getKey()) || StringUtils.equals("wbsnum", source.getKey())) {
            // Without a row index this reads the entry's current row.
            DynamicObject mainEntity = (DynamicObject)this.getModel().getValue("mainentity");
            if (mainEntity == null) {
                int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                this.getView().showErrorNotification(ResManager.loadKDString("第{0}行分录未选择实体。", "ProjectPermCtrlScheEditPlugin_2", "mmc-pmpd-formplugin", new Object[]{rowIndex + 1}));
                return;
            }
            ListShowParameter fsp = ShowFormHelper.createShowListForm("perm_choosefieldpage", false, 0, true);

            String actionId="";
            List<String> projectAndWbs;
            if(StringUtils.equals("projectnum", source.getKey())){
                projectAndWbs=getProjectAndWbs(mainEntity,"projectnum");
                if(projectAndWbs.size()==0){
                    this.getView().showTipNotification(ResManager.loadKDString("所选择实体无“项目”字段。", "ProjectPermCtrlScheEditPlugin_3", "mmc-pmpd-formplugin"));
                    return;
                }
                actionId="projectnum";
            }else {
                projectAndWbs=getProjectAndWbs(mainEntity,"wbsnum");
                if(projectAndWbs.size()==0){
                    this.getView().showTipNotification(ResManager.loadKDString("所选择实体无“WBS”字段。", "ProjectPermCtrlScheEditPlugin_4", "mmc-pmpd-formplugin"));
                    return;
                }
                actionId="wbsnum";
            }

            // The actionId tells closedCallBack which of the two fields to fill.
            fsp.setCloseCallBack(new CloseCallBack(this,actionId));
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            // The picker gets the entity number, and its list is limited to fieldid values among
            // the collected field names.
            fsp.setCustomParam("paramEntityName", mainEntity.get("number"));
            fsp.setShowTitle(true);
            fsp.setHasRight(true);
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("fieldid", "in",projectAndWbs));
            fsp.setListFilterParameter(new ListFilterParameter(qFilters, null));
            this.getView().showForm(fsp);
        }
    }


    /**
     * 获取分录实体里项目WBS数据
     */
    private List<String> getProjectAndWbs(DynamicObject mainEntity,String opkey) {
        // Walks the entity's header properties and, one level down, the properties of each entry,
        // and collects by property name every single or multi basedata field whose base entity
        // matches opkey. For example, a header field project referencing pmpd_project gives
        // ["project"] for projectnum. Deeper nested entries are not examined.
        MainEntityType mainentity = MetadataServiceHelper.getDataEntityType(mainEntity.getString("number"));
        ArrayList<String> refid = new ArrayList<>();
        for (IDataEntityProperty p : mainentity.getProperties()) {
            if (p instanceof BasedataProp) {
                addBasedataName(p,opkey,refid,false);
            } else if (p instanceof EntryProp) {
                EntryProp prop = (EntryProp) p;
                DataEntityPropertyCollection properties = prop.getDynamicCollectionItemPropertyType().getProperties();
                for (IDataEntityProperty property : properties) {
                    //包含基础资料单选和多选
                    if (property instanceof BasedataProp) {
                        addBasedataName(property,opkey,refid,false);
                    }else  if (property instanceof MulBasedataProp) {
                        addBasedataName(property,opkey,refid,true);
                    }
                }
            }else {
                if (p instanceof MulBasedataProp) {
                    addBasedataName(p,opkey,refid,true);
                }
            }
        }
        return refid;
    }


    /**
     * 添加项目和WBS名字
     */
    private void addBasedataName(IDataEntityProperty p,String opkey,ArrayList<String> refid,boolean isMulBasedata){
        // The flag decides which property class to cast to when reading the base entity id.
        String baseEntityId;
        if(isMulBasedata){
            baseEntityId = ((MulBasedataProp) p).getBaseEntityId();
        }else {
            baseEntityId = ((BasedataProp) p).getBaseEntityId();
        }
        String name = p.getName();
        // projectnum accepts fields based on pmpd_project or bd_project; any other opkey accepts
        // pmts_wbs or bd_wbs.
        if(StringUtils.equals(opkey,"projectnum")){
            if (StringUtils.equals(baseEntityId, "pmpd_project")){
                refid.add(name);
            }else if (StringUtils.equals(baseEntityId, "bd_project")){
                refid.add(name);
            }
        }else {
            if (StringUtils.equals(baseEntityId, "pmts_wbs")){
                refid.add(name);
            }else if (StringUtils.equals(baseEntityId, "bd_wbs")){
                refid.add(name);
            }
        }
    }



    /**
     * 判断是否不可编辑
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // A row of -1 means no row and is ignored. Otherwise advconbaritemap1 is disabled on rows
        // whose entity is a preset and enabled on all other rows, including rows with no entity.
        int row = evt.getRow();
        if (row > -1) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", row);
            DynamicObject entity = (DynamicObject) entryRowEntity.get("mainentity");
            if (entity != null && ENTRYENTITYANDVALUE.containsKey(entity.getString("number")))
                this.getView().setEnable(false, new String[]{"advconbaritemap1"});
            else
                this.getView().setEnable(true, new String[]{"advconbaritemap1"});
        }
    }


    /**
     * 删除时不可删除带有的数据
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // deleteentry is checked against the presets, and newentry enables advconbaritemap1 again.
        // disable and enable write ispermctrl and save the whole data entity at once, but only
        // when id is nonzero, that is, for a scheme that is already stored.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "deleteentry":
                this.judgeEntryRow(args);
                break;
            case "newentry":
                this.getView().setEnable(true, new String[]{"advconbaritemap1"});
                break;
            case "disable":
                //禁用
                Long id = (Long) this.getModel().getValue("id");
                if (id != 0) {
                    this.getModel().setValue("ispermctrl", false);
                    this.getView().updateView("ispermctrl");
                    SaveServiceHelper.save(new DynamicObject[]{this.getModel().getDataEntity(true)});
                }
                break;
            case "enable":
                Long id1 = (Long) this.getModel().getValue("id");
                if (id1 != 0) {
                    this.getModel().setValue("ispermctrl", true);
                    this.getView().updateView("ispermctrl");
                    SaveServiceHelper.save(new DynamicObject[]{this.getModel().getDataEntity(true)});
                }
                break;
        }
    }

    /**
     * If any selected row holds a preset entity, the whole delete is cancelled. Each such row adds
     * a message with its 1-based row number and entity name, and rows with no entity are skipped.
     * For example, preset rows at indexes 0 and 2 give two lines for rows 1 and 3, joined by
     * newlines in a dialog; a single message becomes a tip.
     */
    private void judgeEntryRow(BeforeDoOperationEventArgs args) {
        EntryGrid entryGrid = this.getControl("entryentity");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        int[] rows = entryGrid.getSelectRows();
        List<String> mes = new ArrayList<>(16);
        boolean hasPreset = false;
        for (int row : rows) {
            DynamicObject mainEntity = entryEntity.get(row).getDynamicObject("mainentity");
            if (mainEntity == null) {
                continue;
            }
            if (ENTRYENTITYANDVALUE.containsKey(mainEntity.getString("number"))) {
                hasPreset = true;
                mes.add(ResManager.loadKDString("分录第{0}行{1}不可删除。", "ProjectPermCtrlScheEditPlugin_0", "mmc-pmpd-formplugin", new Object[]{row + 1, mainEntity.getString("name")}));
            }
        }
        if (hasPreset) {
            args.setCancel(true);
            if (mes.size() > 1) {
                StringBuilder sb = new StringBuilder();
                for (String me : mes) {
                    sb.append(me);
                    sb.append('\n');
                }
                this.getView().showMessage(ResManager.loadKDString("删除失败。", "ProjectPermCtrlScheEditPlugin_1", "mmc-pmpd-formplugin"), String.valueOf(sb), MessageTypes.Default);
            } else {
                this.getView().showTipNotification(mes.get(0));
            }
        }
    }

    /**
     * 填充项目和WBS字段
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // For the projectnum or wbsnum action, writes the number of each returned row into the
        // field of the same name on the current row. If several rows come back, the last one
        // stays.
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        if ((StringUtils.equals(actionId, "projectnum") || StringUtils.equals(actionId, "wbsnum")) && returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection col = (ListSelectedRowCollection) returnData;
            for (ListSelectedRow listSelectedRow : col) {
                String number = listSelectedRow.getNumber();
                this.getModel().setValue(actionId,number);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if (StringUtils.equals(name, "mainentity")) {
            this.setCloud(newValue, rowIndex);
        } else if (StringUtils.equals(name, "projectnum")) {
            this.isBdProject(rowIndex, (String) newValue);
        }
    }

    /**
     * 是否为经营项目字段
     */
    private void isBdProject(int rowIndex, String newValue) {
        // An empty field name clears the flag. Otherwise the named property is looked up in the
        // entity header first and then in each entry. The flag is set when the property's base
        // entity is bd_project and cleared for any other base entity.
        if (StringUtils.isEmpty(newValue)) {
            this.getModel().setValue("isbdproject", false, rowIndex);
            return;
        }
        DynamicObject mainEntity = (DynamicObject)this.getModel().getValue("mainentity", rowIndex);
        MainEntityType mainentity = MetadataServiceHelper.getDataEntityType(mainEntity.getString("number"));
        //先在单据头查找字段，找不到再查分录
        IDataEntityProperty iDataEntityProperty = mainentity.getProperties().get(newValue);
        if (iDataEntityProperty == null) {
            for (IDataEntityProperty p : mainentity.getProperties()) {
                if (p instanceof EntryProp) {
                    EntryProp prop = (EntryProp) p;
                    iDataEntityProperty = prop.getDynamicCollectionItemPropertyType().getProperties().get(newValue);
                    if (iDataEntityProperty != null) {
                        String baseEntityId = iDataEntityProperty instanceof MulBasedataProp ? ((MulBasedataProp) iDataEntityProperty).getBaseEntityId()
                                : ((BasedataProp) iDataEntityProperty).getBaseEntityId();
                        if (StringUtils.equals(baseEntityId, "bd_project")) {
                            this.getModel().setValue("isbdproject", true, rowIndex);
                        } else {
                            this.getModel().setValue("isbdproject", false, rowIndex);
                        }
                    }
                }
            }
        } else {
            //区分基础资料多选和单选
            String baseEntityId = null;
            // Multi and single basedata properties expose the base entity id through different
            // classes, hence the separate casts; a plain field (a preset's own "number") has none.
            if(iDataEntityProperty instanceof MulBasedataProp){
                baseEntityId=((MulBasedataProp) iDataEntityProperty).getBaseEntityId();
            }else if (iDataEntityProperty instanceof BasedataProp) {
                baseEntityId=((BasedataProp) iDataEntityProperty).getBaseEntityId();
            }
            if (StringUtils.equals(baseEntityId, "bd_project")) {
                this.getModel().setValue("isbdproject", true, rowIndex);
            } else {
                this.getModel().setValue("isbdproject", false, rowIndex);
            }
        }
    }

    /**
     * 带入APP
     */
    private void setCloud(Object newValue, int rowIndex) {
        if (newValue instanceof DynamicObject) {
            DynamicObject mainEntity = (DynamicObject) newValue;
            String bizappid_id = mainEntity.getString("bizappid_id");
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id,name",
                    new QFilter[]{new QFilter("id", "=", bizappid_id)});
            this.getModel().setValue("mainapp", dynamicObject.get("id"),rowIndex);
            this.getModel().setValue("projectnum", null,rowIndex);
            this.getModel().setValue("wbsnum", null,rowIndex);
        }
    }
}
