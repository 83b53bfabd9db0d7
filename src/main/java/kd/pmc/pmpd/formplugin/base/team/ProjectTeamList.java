/*
 * Handles three toolbar operations on the project team list: team adjustment, team communication
 * and team authorization. beforeDoOperation reads the list selection once and sends it to a
 * per-operation validator, which cancels the operation when the selection is empty, spans more
 * than one team or is in the wrong status. afterDoOperation acts only when the operation
 * succeeded, and uses the first success primary key as the chosen team. Adjustment opens a pending
 * change bill or creates one. Communication gathers the active members' user ids, resolves their
 * open ids and starts a group chat. Authorization first checks the project's type against the
 * permission control schemes, then opens the authorization form with maps built from the team
 * entries.
 */
package kd.pmc.pmpd.formplugin.base.team;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.YzjContextMenuClickPlugin;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.pmc.pmbd.common.util.CommonUtils;
import kd.pmc.pmpd.common.enums.ProjectTeamEnum;
import kd.pmc.pmpd.common.util.ProjectTeamUtils;

/**
 *  pmpd_projectteam.list
 */
public class ProjectTeamList extends AbstractListPlugin {
    /**
     * Adds nothing to the base behavior; the checks for the team operations run in
     * beforeDoOperation instead.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        // The selection is read from the "billlistap" list control before dispatch, so every
        // validator sees the same rows.
        BillList control = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = control.getSelectedRows();
        // Operations with other keys pass through unchecked. A validator that calls
        // args.setCancel(true) stops the operation, so afterDoOperation never reports success for
        // it.
        if (StringUtils.equals("teamadjustment", operate.getOperateKey())) {
            teamAdjustmentValidate(selectedRows,args);
        }else if (StringUtils.equals("teamcommunicate", operate.getOperateKey())) {
            teamCommunicateValidate(selectedRows,args);
        }else if (StringUtils.equals("teamauthorize", operate.getOperateKey())) {
            teamAuthorizeValidate(selectedRows,args);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Each handler runs only after a successful operation, so a cancelled or failed operation
        // opens no form and starts no chat.
        if (StringUtils.equals("teamadjustment", args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            teamAdjustment(args);
        }else if (StringUtils.equals("teamcommunicate", args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            teamCommunicate(args);
        }else if (StringUtils.equals("teamauthorize", args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            teamAuthorize(args);
        }
    }

    //项目授权
    private void teamAuthorize(AfterDoOperationEventArgs args) {
        // The validator allowed exactly one team, so index 0 is the selected team.
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        if (CollectionUtils.isNotEmpty(successPkIds)) {
            // Only the listed fields are loaded; the entry id, teamname and targettreeview_tag
            // values feed the two maps built below.
            DynamicObject projectteam = BusinessDataServiceHelper.loadSingle(
                    "pmpd_projectteam","id, billno, pmpdproject, " +
                            "entryentity.id, entryentity.teamname, entryentity.targettreeview_tag",
                    new QFilter[]{new QFilter("id", "=", successPkIds.get(0))});

            DynamicObject pmpd_project = projectteam.getDynamicObject("pmpdproject");
            // A true result means a tip has already been shown and authorization must stop, so the
            // caller returns without opening the form.
            boolean validatePjType = validatePjType(pmpd_project,this.getView());
            //校验项目类型下是否存在启用权限控制方案的数据
            if (validatePjType){
                return ;
            }

            // These parameters carry the team id, bill number and project id to the authorization
            // form.
            Map<String, Object> customParams = new HashMap<>(8);
            customParams.put("projectteamid", successPkIds.get(0));
            customParams.put("billno", projectteam.getString("billno"));
            customParams.put("project", projectteam.getLong("pmpdproject.id"));
            //项目角色对应视图标签处理
            DynamicObjectCollection entryentity = projectteam.getDynamicObjectCollection("entryentity");
            // Maps entry id to view tag and leaves out entries whose tag is empty. For example,
            // entries (1,"A") and (2,"") give {1="A"}. On a duplicate key the first value is kept.
            Map<Long, String> treemap = entryentity.stream()
                    .filter(entry -> StringUtils.isNotEmpty(entry.getString("targettreeview_tag")))
                    .collect(Collectors.toMap(entry ->entry.getLong("id"),
                            entry -> entry.getString("targettreeview_tag"),(k1,k2)->k1, HashMap::new));

            // Maps role name to entry id. If two entries share a name, the first wins: ("PM",1)
            // and ("PM",3) give {"PM"=1}.
            Map<String, Long> entryidmap = entryentity.stream()
                    .collect(Collectors.toMap(entry ->entry.getString("teamname"),
                            entry -> entry.getLong("id"),(k1,k2)->k1, HashMap::new));
            customParams.put("entryidmap", entryidmap);
            customParams.put("treemap", treemap);
            // Marks the list as the caller, as opposed to other places that open the same form.
            customParams.put("type", "list");
            // The form opens in edit status with primary key 0L; the team data reaches it only
            // through customParams.
            CommonUtils.showLogForm("pmpd_projectauthorize",
                    OperationStatus.EDIT, 0L, customParams, this.getView());

        }
    }

    //参与沟通
    private void teamCommunicate(AfterDoOperationEventArgs args) {

        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        if (CollectionUtils.isNotEmpty(successPkIds)){
            // The team is loaded by the single success id; the nested member rows are read from
            // its subentryentity collections.
            DynamicObject projectTeamObj = ProjectTeamUtils.getProjectTeam((Long)successPkIds.get(0));
            DynamicObjectCollection teamColl = projectTeamObj.getDynamicObjectCollection("entryentity");
            // 项目团队分录中的人员ID
            Set<Long> userSet = new HashSet<Long>(16);
            if (teamColl != null && !teamColl.isEmpty()) {
                for (DynamicObject team : teamColl) {
                    DynamicObjectCollection userDynColl = team.getDynamicObjectCollection("subentryentity");
                    if (userDynColl != null && !userDynColl.isEmpty()) {
                        for (DynamicObject userObj : userDynColl) {
                            // Only members whose memberstatus equals ProjectTeamEnum.ADD and who
                            // have a linked user are counted. A user id of 0 means no user is
                            // linked.
                            if (ProjectTeamEnum.ADD.getValue().equals(userObj.getString("memberstatus"))
                                    && userObj.getLong("enterprisehmresposys.id") != 0L) {
                                userSet.add(userObj.getLong("enterprisehmresposys.id"));
                            }
                        }
                    }
                }
            }
            if (CollectionUtils.isNotEmpty(userSet)){
                String openId = getOpenIdString(new ArrayList<>(userSet));
                // An empty string means no open id could be resolved, so no chat is created.
                if (StringUtils.isEmpty(openId)) {
                    return ;
                }

                //创建云之家聊天
                YzjContextMenuClickPlugin yzj = new YzjContextMenuClickPlugin();
                yzj.setView(getView());
                //创建云之家聊天入参
                Map<String, Object> mData = new HashMap<String, Object>();
                // openId is the comma-joined list built by getOpenIdString; userName stays blank.
                mData.put("openId", openId);
                mData.put("userName", "");
                mData.put("chattype", "chat_pc");

                yzj.yzjInterface("createAndChat", mData);
            }
        }
    }

    //调整
    private void teamAdjustment(AfterDoOperationEventArgs args) {
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        if (CollectionUtils.isNotEmpty(successPkIds)) {
            // Looks for change bills of this team whose billstatus is not "C", that is, changes
            // still in progress.
            QFilter qFilter = new QFilter("teamid", "=", successPkIds.get(0));
            qFilter.and(new QFilter("billstatus", "!=", "C"));
            List<Object> changeIdList = QueryServiceHelper.queryPrimaryKeys("pmpd_projectteam_change",
                    new QFilter[]{qFilter}, null, -1);
            if (CollectionUtils.isEmpty(changeIdList)) {
                // When no change is in progress, the current user needs permission on
                // pmpd_projectteam_change before the "createchange" operation is invoked. Without
                // that permission an error notification is shown.
                boolean hasPerm = PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId())
                        , "pmpd"
                        , "pmpd_projectteam_change"
                        , "47156aff000000ac");
                if (hasPerm) {
                    this.getView().invokeOperation("createchange");
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“项目团队变更”的“新增”权限，请联系管理员。", "ProjectTeamList_13", "mmc-pmpd-formplugin", new Object[0]));
                }
            } else {
                // When changes are pending, the first key returned is opened in edit status in a
                // new main tab instead of creating a second change.
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId("pmpd_projectteam_change");
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setPkId(changeIdList.get(0));
                this.getView().showForm(showParameter);
            }
        }
    }

    //项目授权校验
    private void teamAuthorizeValidate(ListSelectedRowCollection selectedRows,BeforeDoOperationEventArgs args) {
        // Primary keys go into a set, so several rows of the same team count as one selection.
        Set<Object> pkSet = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        if (pkSet.size() == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择项目团队数据。", "ProjectTeamList_8", "mmc-pmpd-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }else if (pkSet.size() > 1){
            this.getView().showTipNotification(ResManager.loadKDString("不支持多个项目团队授权，请选择一条数据。", "ProjectTeamList_9", "mmc-pmpd-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // Uses the status carried by the list row; any row not in status "C" cancels the
        // operation.
        for (ListSelectedRow selectedRow : selectedRows) {
            if (!selectedRow.getBillStatus().equals("C")){
                this.getView().showTipNotification(ResManager.loadKDString("请选择已审核的项目团队数据。", "ProjectTeamList_10", "mmc-pmpd-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    //项目授权
    private void teamAuthorize(ListSelectedRowCollection selectedRows, BeforeItemClickEvent evt) {

    }


    //校验项目类型
    public static boolean validatePjType(DynamicObject pmpd_project, IFormView view){
        // A pjtype id of 0 means the project has no project type set.
        long pjtypeId = pmpd_project.getLong("pjtype.id");
        if (pjtypeId == 0){
            view.showTipNotification(ResManager.loadKDString("当前项目的“项目分类”信息为空。", "ProjectTeamList_12", "mmc-pmpd-formplugin", new Object[0]));
            return true;
        }
        // Matches schemes whose pjtype field references this type and whose ispermctrl is true. At
        // least one match is needed.
        QFilter dbFilter = new QFilter("pjtype.fbasedataid.id", "=", pjtypeId);
        QFilter permFilter = new QFilter("ispermctrl", "=", true);
        DynamicObjectCollection projpermctrlschCollection = QueryServiceHelper.query("pmpd_projpermctrlsch",
                "id, number, name, pjtype, ispermctrl", new QFilter[] {dbFilter, permFilter});
        if (CollectionUtils.isEmpty(projpermctrlschCollection)){
            view.showTipNotification(ResManager.loadKDString("当前项目分类未启用权限控制方案。", "ProjectTeamList_11", "mmc-pmpd-formplugin", new Object[0]));
            return true;
        }
        // Returns false only when the type is set and a matching scheme exists; every true return
        // has already shown a tip.
        return false;
    }

    //参与沟通校验
    private void teamCommunicateValidate(ListSelectedRowCollection selectedRows,BeforeDoOperationEventArgs args) {
        // An empty selection cancels the operation with a three-second tip.
        if (selectedRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要进行团队沟通的单据。", "ProjectTeamList_0", "mmc-pmpd-formplugin", new Object[0]), 3000);
            args.setCancel(true);
            return;
        }
        // Keys are parsed as long through toString, so duplicate rows of one team collapse. A key
        // that is not numeric would throw NumberFormatException.
        Set<Long> keys = new HashSet<>(1);
        for (Object key : selectedRows.getPrimaryKeyValues()) {
            keys.add(Long.parseLong(key.toString()));
        }
        // Unlike adjustment and authorization, communication puts no requirement on bill status.
        if (keys.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请勿选择多行操作。", "ProjectTeamList_1", "mmc-pmpd-formplugin", new Object[0]), 3000);
            args.setCancel(true);
        }
    }

    //参与沟通
    private void teamCommunicate(ListSelectedRowCollection selectedRows, BeforeItemClickEvent evt) {

    }

    /**
     * <p>方法说明：根据人的ID获取相应的云之家openid 的集合</p>
     *
     * @param lstUserId
     * @return String
     */
    private String getOpenIdString(List<Long> lstUserId) {
        StringBuilder result = new StringBuilder();
        // Looks up the open ids for the given user ids.
        List<String> userOpenIdList = OrgViewServiceHelper.getOpenIdByUserId(lstUserId);
        if (userOpenIdList == null || userOpenIdList.isEmpty()) {
            return result.toString();
        }
        // Blank open ids are skipped but noted. Non-empty ones are joined with commas:
        // ["a","","b"] gives "a,b" and sets the flag.
        boolean hasEmptyOpenId = false;

        for (String openId : userOpenIdList) {
            if (StringUtils.isEmpty(openId)) {
                hasEmptyOpenId = true;
            } else {
                if (result.length() == 0) {
                    result.append(openId);
                } else {
                    result.append(',').append(openId);
                }
            }
        }
        if (hasEmptyOpenId) {
            //获取超级管理员及联系方式
            String superAdminName = "";
            String phoneNumber = "";
            String email = "";
            Long superAdminId = 0L;
            //获取具有超级管理员权限的用户
            try(DataSet ds = QueryServiceHelper.queryDataSet(
                    "queryadminister",
                    "perm_admin",
                    "user_id",
                    new QFilter[]{new QFilter("admintype", "=", 1),
                            new QFilter("type", "=", "10")}, null)){
                while (ds.hasNext()) {
                    Row next = ds.next();
                    superAdminId = next.getLong("user_id");
                    break;
                }
            }

            // If no administrator is found, the joined ids are returned without a tip.
            if (Objects.equals(superAdminId,0L)){
                return result.toString();
            }
            //根据ID去获取用户姓名
            String select = CommonUtils.getSelects(new String[]{"name", "phone", "email"});
            // Reads name, phone and email from the first bos_user row that matches the
            // administrator's id.
            try (DataSet ds = QueryServiceHelper.queryDataSet("querydetail", "bos_user", select, new QFilter[]{new QFilter("id", "=", superAdminId)}, null)) {
                while (ds.hasNext()) {
                    Row next = ds.next();
                    superAdminName = next.getString("name");
                    phoneNumber = next.getString("phone");
                    email = next.getString("email");
                    break;
                }
            }

            // The tip is only a warning. The joined ids are still returned, so the chat goes ahead
            // with the users that did resolve.
            String notification = ResManager.loadKDString("当前选中的行存在云之家OpenID为空的用户，请联系管理员处理。", "ProjectTeamList_2", "bos-permission-formplugin", new Object[0]);
            String bracketInfo = "(";
            String format = String.format(notification, bracketInfo);
            this.getView().showTipNotification(format, 3000);
        }

        return result.toString();
    }

    //校验调整
    private void teamAdjustmentValidate(ListSelectedRowCollection selectedRows,BeforeDoOperationEventArgs args) {
        // Same selection rules as communication: an empty selection or several distinct keys
        // cancels the operation.
        if (selectedRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要调整团队的单据。", "ProjectTeamList_6", "mmc-pmpd-formplugin", new Object[0]), 3000);
            args.setCancel(true);
            return;
        }
        Set<Long> keys = new HashSet<>(1);
        for (Object key : selectedRows.getPrimaryKeyValues()) {
            keys.add(Long.parseLong(key.toString()));
        }
        if (keys.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请勿选择多行操作。", "ProjectTeamList_1", "mmc-pmpd-formplugin", new Object[0]), 3000);
            args.setCancel(true);
            return;
        }
        // The set now holds exactly one key, which is the team to adjust.
        Long pkValue = keys.iterator().next();
        QFilter idsFilter = new QFilter("id", "=", pkValue);
        // The status is checked against stored data rather than the list row. Adjustment is
        // cancelled unless the team is stored with billstatus 'C'.
        QFilter statusFilter = new QFilter("billstatus", "=", 'C');
        boolean audited = QueryServiceHelper.exists("pmpd_projectteam", new QFilter[]{idsFilter, statusFilter});
        if (!audited) {
            this.getView().showTipNotification(ResManager.loadKDString("请重新选择已审核的单据进行团队调整。", "ProjectTeamList_7", "mmc-pmpd-formplugin", new Object[0]), 3000);
            args.setCancel(true);
        }
    }

    //调整
    private void teamAdjustment(ListSelectedRowCollection selectedRows, BeforeItemClickEvent evt) {

    }
}
