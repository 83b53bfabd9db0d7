/*
 * Edits a project team change bill that has two entries: team rows in "entryentity" and member
 * rows in "subentryentity", each tagged with a change type of add, update or remove. Toolbar
 * clicks create rows, mark rows as changed, or restore a row's original values. Original values
 * come from the cached "pmpd_projectteam" record named by the header field "teamid", matched
 * through "orginentryid" and "orginsubid". The three member buttons are enabled only while the
 * selected team row is an add or update. Team administrators are cut back to active members
 * whenever membership changes. After a successful "changelog" operation, the matching change log
 * opens.
 */
package kd.pmc.pmpd.formplugin.base.team;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.pmc.pmpd.common.enums.ProjectTeamEnum;
import kd.pmc.pmpd.common.util.ProjectTeamChangeUtils;

/**
 * 项目团队表单插件
 */
public class ProjectTeamChangeEdit extends AbstractFormPlugin implements RowClickEventListener {
    /**
     * Toolbar item keys. The three team-level keys use the same strings as the change-type values
     * below, but the two sets are read in different places.
     */
    private static final String BTN_UPDATE = "update";
    private static final String BTN_ADD = "add";
    private static final String BTN_REMOVE = "remove";
    private static final String BTN_UPDATEUSER = "updateuser";
    private static final String BTN_ADDUSER = "adduser";
    private static final String BTN_REMOVEUSER = "removeuser";

    /**
     * Values written to "changetype" and "userchangetype". Rows tagged ADD have no original
     * record, so removing one deletes it instead of marking it.
     */
    private static final String UPDATE = "update";
    private static final String ADD = "add";
    private static final String REMOVE = "remove";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // No team row is selected right after binding, so the member buttons start disabled until
        // entryRowClick or the add button enables them.
        getView().setEnable(Boolean.FALSE, BTN_UPDATEUSER, BTN_ADDUSER, BTN_REMOVEUSER);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The grid is null-checked before the listener is attached, so a form without this control
        // still registers its toolbar listeners.
        EntryGrid entryGrid = this.getControl("entryentity");
        if(entryGrid!=null){
            entryGrid.addRowClickListener(this);
        }
        // Both toolbars send their clicks to itemClick.
        addItemClickListeners("advcontoolbarap", "advcontoolbarap1");
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Only clicks on the team grid change the member buttons; other grids are ignored.
        if(StringUtils.equals("entryentity", key)){
            int row = evt.getRow();
            //校验当前变更类型是否可修改类型
            String changeType = (String)this.getModel().getValue("changetype", row);
            // Members can be edited only under a team row being added or updated. A row with no
            // change type or with REMOVE leaves all three member buttons disabled; for example,
            // clicking a row tagged "remove" disables them.
            if(StringUtils.equals(changeType, ADD) || StringUtils.equals(changeType, UPDATE)){
                getView().setEnable(Boolean.TRUE, BTN_UPDATEUSER, BTN_ADDUSER, BTN_REMOVEUSER);
            }else {
                getView().setEnable(Boolean.FALSE, BTN_UPDATEUSER, BTN_ADDUSER, BTN_REMOVEUSER);
            }
            // Redraws the member grid so it shows the members of the team row just clicked.
            getView().updateView("subentryentity");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();

        switch (itemKey){
            case BTN_UPDATE:
                //修改
                int updateRow = getEntryFocusRow();
                if(updateRow>=0){
                    // A row already tagged ADD keeps that tag. If it were retagged UPDATE, a later
                    // remove would try to restore it from an original record it does not have.
                    String type = (String)this.getModel().getValue("changetype", updateRow);
                    if(StringUtils.equals(ADD, type)){
                        getView().showTipNotification(ResManager.loadKDString("变更类型为“增加”时不允许修改。", "ProjectTeamChangeEdit_2", "mmc-pmpd-formplugin"));
                        return;
                    }
                    this.getModel().setValue("changetype", UPDATE, updateRow);
                    getView().setEnable(Boolean.TRUE, BTN_UPDATEUSER, BTN_ADDUSER, BTN_REMOVEUSER);
                }
                break;
            case BTN_ADD:
                //新增
                int addRow = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("changetype", ADD, addRow);
                EntryGrid entryGrid = this.getControl("entryentity");
                entryGrid.selectRows(addRow);
                getView().setEnable(Boolean.TRUE, BTN_UPDATEUSER, BTN_ADDUSER, BTN_REMOVEUSER);
                break;
            case BTN_REMOVE:
                //删除
                //移除 首先判断type 如果是新增 直接删除数据 否则设置为删除
                int removerRow = getEntryFocusRow();
                if(removerRow>=0){
                    String type = (String)this.getModel().getValue("changetype", removerRow);
                    if(StringUtils.equals(type, ADD)) {
                        //直接删除
                        this.getModel().deleteEntryRow("entryentity", removerRow);
                    }else {
                        //回显原数据
                        restoreData(removerRow);
                        this.getModel().setValue("changetype", REMOVE, removerRow);
                        getView().setEnable(Boolean.FALSE, BTN_UPDATEUSER, BTN_ADDUSER, BTN_REMOVEUSER);
                    }
                }
                break;
            case BTN_UPDATEUSER:
                //修改成员
                int userUpdateRow = getSubEntryFocusRow();
                // Updating a member follows the same ADD rule. It then makes the member active: a
                // status other than "A" becomes "A" with today as the join date, and the leave
                // date is always cleared. For example, a "B" member becomes "A" with addteamdata
                // set to now and leaveteamdata set to null.
                if(userUpdateRow>=0){
                    String type = (String)this.getModel().getValue("userchangetype", userUpdateRow);
                    if(StringUtils.equals(ADD, type)){
                        getView().showTipNotification(ResManager.loadKDString("变更类型为“增加”时不允许修改。", "ProjectTeamChangeEdit_2", "mmc-pmpd-formplugin"));
                        return;
                    }
                    this.getModel().setValue("userchangetype", UPDATE, userUpdateRow);
                    String memberStatus = (String)this.getModel().getValue("memberstatus", userUpdateRow);
                    if(!StringUtils.equals(memberStatus, ProjectTeamEnum.ADD.getValue())){
                        this.getModel().setValue("memberstatus", ProjectTeamEnum.ADD.getValue(), userUpdateRow);
                        this.getModel().setValue("addteamdata", new Date(), userUpdateRow);
                    }
                    this.getModel().setValue("leaveteamdata", null, userUpdateRow);
                }
                break;
            case BTN_ADDUSER:
                //新增成员
                int userAddRow = this.getModel().createNewEntryRow("subentryentity");
                //设置变更类型
                this.getModel().setValue("userchangetype", ADD, userAddRow);
                this.getModel().setValue("addteamdata", new Date(), userAddRow);
                this.getModel().setValue("memberstatus", ProjectTeamEnum.ADD.getValue(), userAddRow);
                EntryGrid subEntryGrid = this.getControl("subentryentity");
                subEntryGrid.selectRows(userAddRow);
                break;
            case BTN_REMOVEUSER:
                //移除成员 首先判断type 如果是新增 直接删除数据 否则设置为删除
                int userRemoverRow = getSubEntryFocusRow();
                // For a member that was not added, the original member is found by "orginsubid" in
                // the cached team, its fields from getSubFieldList are copied back, and it is
                // tagged REMOVE with status "B" and today's leave date. An ADD member row is
                // deleted instead. In both cases dealTeamAdmin then drops administrators who are
                // no longer active.
                if(userRemoverRow>=0) {
                    String type = (String) this.getModel().getValue("userchangetype", userRemoverRow);
                    if (!StringUtils.equals(type, ADD)){
                        //获取原数据
                        Long subId = (Long)this.getModel().getValue("orginsubid", userRemoverRow);
                        Object teamId = this.getModel().getValue("teamid");
                        DynamicObject teamDyn = BusinessDataServiceHelper.loadSingleFromCache(teamId, "pmpd_projectteam");
                        DynamicObjectCollection entryColl = teamDyn.getDynamicObjectCollection("entryentity");
                        // The labelled break stops both loops at the first match. If no original
                        // member matches, the row keeps its current values but is still marked
                        // removed below.
                        loop1:for(DynamicObject entryDyn : entryColl) {
                            DynamicObjectCollection subDyn = entryDyn.getDynamicObjectCollection("subentryentity");
                            for(DynamicObject subObj : subDyn) {
                                if (subObj.getLong("id") == subId) {
                                    List<String> subFieldList = ProjectTeamChangeUtils.getSubFieldList();
                                    //组装数据
                                    for (String field : subFieldList) {
                                        this.getModel().setValue(field, subObj.get(field), userRemoverRow);
                                    }
                                    break loop1;
                                }
                            }
                        }
                        //设置为删除数据
                        this.getModel().setValue("userchangetype", REMOVE, userRemoverRow);
                        //修正成员状态为B
                        this.getModel().setValue("memberstatus", "B", userRemoverRow);
                        this.getModel().setValue("leaveteamdata", new Date(), userRemoverRow);
                    }else {
                        //直接删除
                        this.getModel().deleteEntryRow("subentryentity", userRemoverRow);
                    }
                    dealTeamAdmin();
                }
                break;
        }
    }

    //原始数据回显
    private void restoreData(int removerRow) {
        // Finds the original team entry whose id equals this row's "orginentryid" and copies back
        // every field listed by getEntryFieldList. The multi-select administrator field is rebuilt
        // as an array of base-data ids read from "fbasedataid.id" rather than copied as a
        // collection.
        Long entryId = (Long)this.getModel().getValue("orginentryid", removerRow);
        Object teamId = this.getModel().getValue("teamid");
        DynamicObject teamDyn = BusinessDataServiceHelper.loadSingleFromCache(teamId, "pmpd_projectteam");
        DynamicObjectCollection entryColl = teamDyn.getDynamicObjectCollection("entryentity");
        for(DynamicObject entryDyn : entryColl){
            if(entryDyn.getLong("id") == entryId){
                List<String> fieldList = ProjectTeamChangeUtils.getEntryFieldList();
                for(String field : fieldList){
                    if(StringUtils.equals("teamadministratorssys", field)){
                        Object[] array = entryDyn.getDynamicObjectCollection(field).stream()
                                .map(x -> x.getLong("fbasedataid.id")).toArray();
                        this.getModel().setValue(field, array, removerRow);
                    }else {
                        this.getModel().setValue(field, entryDyn.get(field), removerRow);
                    }
                }
                //子分录数据
                DynamicObjectCollection changeSubColl = this.getModel().getEntryEntity("subentryentity");
                //记录新增的数据行
                List<Integer> deleteList = new ArrayList<>();
                loop1:for(int i=0; i<changeSubColl.size(); i++){
                    DynamicObject changeSubDyn = changeSubColl.get(i);
                    String userChangeType = changeSubDyn.getString("userchangetype");
                    if(!StringUtils.equals(userChangeType, ADD)){
                        DynamicObjectCollection subDyn = entryDyn.getDynamicObjectCollection("subentryentity");
                        for(DynamicObject subObj : subDyn){
                            if(subObj.getLong("id")==changeSubDyn.getLong("orginsubid")){
                                List<String> subFieldList = ProjectTeamChangeUtils.getSubFieldList();
                                for(String field : subFieldList){
                                    this.getModel().setValue(field, subObj.get(field), i);
                                }
                                this.getModel().setValue("userchangetype", REMOVE, i);
                                // Only members who were not already "B" get status "B" and today's
                                // leave date, so a member who had already left keeps the original
                                // leave date.
                                if(!StringUtils.equals("B", subObj.getString("memberstatus"))) {
                                    this.getModel().setValue("memberstatus", "B", i);
                                    this.getModel().setValue("leaveteamdata", new Date(), i);
                                }
                                // Goes to the next member row after the first match. A non-ADD row
                                // with no matching original is left unchanged.
                                continue loop1;
                            }
                        }
                    }else {
                        deleteList.add(i);
                    }
                }
                // Deletion waits until the loop ends so the index i stays valid while iterating;
                // deleting inside the loop would shift the later rows.
                if(CollectionUtils.isNotEmpty(deleteList)){
                    int[] deletes = deleteList.stream().mapToInt(Integer::intValue).toArray();
                    this.getModel().deleteEntryRows("subentryentity", deletes);
                }

            }
        }
    }

    //获取团队分录选中行，未选中时提示并返回-1
    private int getEntryFocusRow(){
        // Only the first selected row is used when several are selected. The caller treats -1 as
        // "nothing to do" once the tip has been shown.
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if(selectRows.length==0){
            getView().showTipNotification(ResManager.loadKDString("请选择团队信息后进行操作。", "ProjectTeamChangeEdit_0", "mmc-pmpd-formplugin"));
            return -1;
        }
        return selectRows[0];
    }

    private int getSubEntryFocusRow(){
        // Same as getEntryFocusRow, but for the member grid, with its own tip text.
        EntryGrid entryGrid = this.getControl("subentryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if(selectRows.length==0){
            getView().showTipNotification(ResManager.loadKDString("请选择成员信息后进行操作。", "ProjectTeamChangeEdit_1", "mmc-pmpd-formplugin"));
            return -1;
        }
        return selectRows[0];
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        //日志按钮操作
        if(StringUtils.equals(args.getOperateKey(), "changelog") && args.getOperationResult().isSuccess()){
            // Looks up the change log whose "changebill" is this bill's id. If one is found, it
            // opens read-only in a new main tab; otherwise a tip is shown.
            Object billId = this.getModel().getValue("id");
            DynamicObject logDyn = QueryServiceHelper.queryOne("pmpd_proteam_changelog", "id", new QFilter[]{new QFilter("changebill", "=", billId)});
            if(logDyn==null){
                getView().showTipNotification(ResManager.loadKDString("未找到对应的项目团队变更日志。", "ProjectTeamChangeEdit_3", "mmc-pmpd-formplugin"));
            }else {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId("pmpd_proteam_changelog");
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setPkId(logDyn.get("id"));
                this.getView().showForm(showParameter);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();

        // Changing a member's person can leave an administrator who is no longer among the active
        // members, so the administrators are filtered again.
        if(StringUtils.equals(propertyName, "enterprisehmresposys")){
            //成员变更  进行团队管理员去除
            dealTeamAdmin();
        }
    }

    //处理团队管理员
    private void dealTeamAdmin() {
        // Does nothing when there are no member rows, so the administrators are left untouched in
        // that case.
        int size = this.getModel().getEntryEntity("subentryentity").size();
        if(size>0){
            int index = this.getModel().getEntryCurrentRowIndex("entryentity");
            Set<Long> userIdList = new HashSet<>(10);
            //整理用户信息
            for(int i=0; i<size; i++){
                // Uses the three-argument getValue to read member row i under team row index, the
                // team entry's current row.
                String memberStatus = (String)this.getModel().getValue("memberstatus", i, index);
                if(StringUtils.equals(memberStatus, ProjectTeamEnum.ADD.getValue())){
                    DynamicObject userDyn = (DynamicObject)this.getModel().getValue("enterprisehmresposys", i, index);
                    if(userDyn!=null){
                        userIdList.add(userDyn.getLong("id"));
                    }
                }
            }
            //过滤管理员
            DynamicObjectCollection adminColl = (DynamicObjectCollection)this.getModel().getValue("teamadministratorssys", index);
            // Keeps only administrators who are active members. For example, with members u1 ("A")
            // and u2 ("B") and administrators {u1, u2}, only u1 remains. The filtered collection
            // is written back and that row's cell is redrawn.
            adminColl.removeIf(x -> !userIdList.contains(x.getLong("fbasedataid.id")));
            this.getModel().setValue("teamadministratorssys", adminColl, index);
            getView().updateView("teamadministratorssys", index);
        }
    }
}
