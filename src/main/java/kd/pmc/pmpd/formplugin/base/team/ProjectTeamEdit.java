/*
 * Backs the edit form of a project team bill: picking a project fills team rows, with their skill
 * lines, from the predefinition for the project's type. Changing the project while team rows exist
 * asks for confirmation. A No or Cancel answer writes the old project back, and a page-cache flag
 * makes that re-triggered change skip the prompt. Whether a project-type permission scheme exists
 * decides two things: whether rows show the authorize action, and whether save or submit asks
 * about rows that have no authorization tag. F7 pickers hide projects that already have a team and
 * members who are already active. A member hyperlink opens an IM chat, and template import copies
 * rows after a list closes.
 */
package kd.pmc.pmpd.formplugin.base.team;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.AppParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.YzjContextMenuClickPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.pmc.pmbd.common.util.CommonUtils;
import kd.pmc.pmpd.common.enums.ProjectTeamEnum;

/**
 * Description: 项目团队编辑界面
 *
 */
public class ProjectTeamEdit extends AbstractFormPlugin implements BeforeF7SelectListener, RowClickEventListener {
    /**
     * Flag stored in the page cache before the old project is written back, so the next
     * pmpdProjectChange call rebuilds rows instead of prompting again; that call removes the flag
     * once it has read it.
     */
    private static final String PMPDPROJECT_CALLBACK_KEY = "projectiscallback";
    private static final String PMPDPROJECT_CALLBACK_VALUE = "true";
    /**
     * Ids of application parameters read through getAppParams when filtering the member picker;
     * both values are cast to Boolean and unboxed.
     */
    private static final String KEYRESMANAGE = "keyresmanage";
    private static final String RESOURCEAPPLY = "resourceapply";



    /**
     * Runs after data binding, so the entry grid already holds its rows when per-row operate items
     * are shown or hidden.
     */
    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        setTeamAuthorizeVisible();
    }

    /** 控制按钮显示 */
    private void setTeamAuthorizeVisible() {
        // Visibility is computed once and applied to the rows present at call time, so callers run
        // this again whenever rows or the project change.
        boolean visible = getTeamAuthorizeEnable();
        EntryGrid entryGrid = (EntryGrid) getControl("entryentity");
        int entryRowCount = getModel().getEntryRowCount("entryentity");
        for (int i = 0; i < entryRowCount; i++) {
            if (visible) {
                // Each row's "teamauthorize" operate column shows or hides its single
                // "teamauthorize" item.
                entryGrid.showOperateItems("teamauthorize", i, Collections.singletonList("teamauthorize"));
            } else {
                entryGrid.hideOperateItems("teamauthorize", i, Collections.singletonList("teamauthorize"));
            }
        }
    }

    /** 判断页面上控件是否显示 */
    private boolean getTeamAuthorizeEnable () {
        // 根据项目类型
        DynamicObject pmpdproject = (DynamicObject) getModel().getValue("pmpdproject");
        // Without a project, or a project missing pjtype or createorg, authorization is off;
        // createorg is only tested for presence.
        if (pmpdproject == null) {
            return false;
        }
        DynamicObject pjtype = pmpdproject.getDynamicObject("pjtype");
        DynamicObject createorg = pmpdproject.getDynamicObject("createorg");
        if (pjtype == null || createorg == null) {
            return false;
        }

        // Matches pmpd_projpermctrlsch records whose multi-value pjtype contains this project type
        // and whose ispermctrl is true; any single match turns authorization on.
        QFilter filter = new QFilter("pjtype.fbasedataid.id", "=", pjtype.getPkValue());
        filter.and("ispermctrl", "=", true);
        DynamicObjectCollection ctrlSchs = QueryServiceHelper.query("pmpd_projpermctrlsch", "id", filter.toArray(),
            "id");
        if (ctrlSchs == null || ctrlSchs.isEmpty()) {
            return false;
        }
        return true;
    }

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // The null checks let the plugin run on layouts that lack one of these fields; all three
        // route to beforeF7Select.
        BasedataEdit teamadministrators = this.getControl("teamadministratorssys");
        if (teamadministrators != null) {
            teamadministrators.addBeforeF7SelectListener(this);
        }
        BasedataEdit enterprisehmrespo =this.getControl("enterprisehmresposys");
        if (enterprisehmrespo != null) {
            enterprisehmrespo.addBeforeF7SelectListener(this);
        }
        BasedataEdit projectEdit =this.getControl("pmpdproject");
        if (projectEdit != null) {
            projectEdit.addBeforeF7SelectListener(this);
        }
        addListener();
    }

    /**
     * Description: 注册超链事件
     */
    protected void addListener() {
        HyperLinkClickListener listener = getHyperLinkClickListener();
        EntryGrid entry = this.getControl("subentryentity");
        // Member rows are the grid whose hyperlinks this listener handles.
        entry.addHyperClickListener(listener);
    }

    /**
     * Description: 超链点击事件
     *
     *
     */
    public HyperLinkClickListener getHyperLinkClickListener() {

        return new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent clickEvent) {
               // Only the "communicate" column reacts; clicks on other hyperlink fields do
               // nothing.
               if (StringUtils.equalsIgnoreCase(clickEvent.getFieldName(), "communicate")) {
                   communicate(clickEvent);
               }
            }
            // 单击，打开IM会话
            private void communicate(HyperLinkClickEvent clickEvent) {
                int line = clickEvent.getRowIndex();
                // The event's row index addresses the subentryentity collection directly, so the
                // clicked row maps to its member data.
                DynamicObject rowDynaObj = getModel().getEntryEntity("subentryentity").get(line);
                // 联系人
                String userNumber = rowDynaObj.getString("enterprisehmresposys.number");

                // A member row with no user number opens nothing.
                if (userNumber == null || userNumber.isEmpty()) {
                    return;
                }
                Long id = 0L;
                //根据人员列表，生成OpenId列表字符串
                QFilter[] filters = new QFilter[]{new QFilter("number", "in", userNumber)};
                // The loop keeps the id of the last bos_user row matching the number; the DataSet
                // is closed by try-with-resources.
                try (DataSet ds = QueryServiceHelper.queryDataSet("queryuser", "bos_user", "id,name,useropenid", filters, null)) {

                    for (Row r : ds) {
                        id = r.getLong("id");
                    }
                }

                //联系人列表
                List<Long> userIdList = new ArrayList<>(1);
                // An id still at 0 means no user matched the number, so no chat is opened.
                if (Objects.equals(Long.valueOf(0), id)) {
                    //返回
                    return;

                }

                userIdList.add(id);

                //联系人列表
                String openId = getOpenIdString(userIdList);
                // An empty result means no OpenID was found; getOpenIdString may already have
                // shown a tip.
                if (StringUtils.isEmpty(openId)) {
                    //返回
                    return;
                }

                // Payload for the "createAndChat" call: the comma-joined OpenIDs, an empty
                // userName and chat type "chat_pc".
                Map<String, Object> mData = new HashMap<>();
                mData.put("openId", openId);
                mData.put("userName", "");
                mData.put("chattype", "chat_pc");
                //打开IM会话
                YzjContextMenuClickPlugin yzj = new YzjContextMenuClickPlugin();
                // The helper needs the current view before yzjInterface can act on it.
                yzj.setView(getView());
                yzj.yzjInterface("createAndChat", mData);




            }
        };

    }

    /**
     * 批量获取OpenId
     * @param lstUserId 用户Id列表
     * @return 逗号分隔的OpenId字符串
     */
    private String getOpenIdString(List<Long> lstUserId) {
        // Joins the non-empty OpenIDs with commas; for example, "a", "" and "b" give "a,b" and set
        // hasEmptyOpenId.
        StringBuilder result = new StringBuilder();

        // A null or empty service result returns an empty string without any tip.
        List<String> userOpenIdList = OrgViewServiceHelper.getOpenIdByUserId(lstUserId);

        //遍历UserId，非空判断，逗号分隔
        if (userOpenIdList == null || userOpenIdList.isEmpty()) {
            //返回空字符串
            return result.toString();
        }

        //是否存在空OpenId
        boolean hasEmptyOpenId = false;

        for (String openId : userOpenIdList) {
            if (StringUtils.isEmpty(openId)) {
                //标记存在空OpenID
                hasEmptyOpenId = true;
                //跳过空值
                continue;
            }

            // A comma is written only before the second and later values, so the result never
            // starts or ends with one.
            if (result.length() == 0) {
                //第一个
                result.append(openId);

            } else {
                //后续
                result.append(',');
                result.append(openId);
            }
        }


        // When any OpenID was empty, the first perm_admin row with admintype 1 and type "10" is
        // looked up, then that user's name, phone and email.
        if (hasEmptyOpenId) {
            //存在空值 提示
            String superAdminName = "";
            String phoneNumber = "";
            String email = "";

            Long superAdminId = 0L;
            QFilter[] filters1 = new QFilter[]{new QFilter("admintype", "=", 1), new QFilter("type", "=", "10")};
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryadminister", "perm_admin", "user_id", filters1, null)) {
                //找到了
                if (ds.hasNext()) {
                    // Only the first matching admin row is read.
                    superAdminId = ds.next().getLong("user_id");
                }
            }

            // No admin found returns the joined OpenIDs without showing the tip.
            if (Objects.equals(superAdminId, Long.valueOf(0))) {
                return result.toString();
            }

            // Builds the select field list from the three bos_user field names.
            String select = CommonUtils.getSelects(new String[]{"name", "phone", "email"});
            //找出 超级管理员的名字
            QFilter[] filters2 = new QFilter[]{new QFilter("id", "=", superAdminId)};
            //获取资料
            try (DataSet ds = QueryServiceHelper.queryDataSet("querydetail", "bos_user", select, filters2, null)) {
                if (ds.hasNext()) {
                    Row next = ds.next();
                    superAdminName = next.getString("name");
                    phoneNumber = next.getString("phone");
                    email = next.getString("email");
                }
            }

            // The tip is shown for 3000 ms, and the OpenIDs that were found are still returned, so
            // the chat opens for those users.
            String notification = String.format(
                ResManager.loadKDString("当前选中的行存在云之家OpenID为空的用户，请联系管理员处理。",
                    "ProjectTeamEdit_0", "mmc-pmpd-formplugin"), "(");
            this.getView().showTipNotification(notification, 3000);
        }
        return result.toString();
    }

    /**
     * @param evt 过滤联动事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Filters are collected per field key and appended to the list's existing QFilters only
        // when at least one was built, so the default filtering stays in place.
        Control con = (Control) evt.getSource();
        String key = con.getKey();
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> qfilters = new ArrayList<>();
        // The administrator picker keeps only the platform's default filtering.
        if (StringUtils.equalsIgnoreCase(key, "teamadministratorssys")) {
            // 走默认过滤
        } else if (StringUtils.equalsIgnoreCase(key, "enterprisehmresposys")) {
           beforeEnterPriseHmResPoSelect(evt, qfilters);
        } else if (StringUtils.equalsIgnoreCase(key, "pmpdproject")) {
            beforeProjectSelect(evt, qfilters);
        }
        // 过滤添加条件
        if (!qfilters.isEmpty()) {
            listShowParameter.getListFilterParameter().getQFilters().addAll(qfilters);
        }
    }

    /** 项目只能产生一分团队， 把已有项目给排除掉  */
    private void beforeProjectSelect(BeforeF7SelectEvent evt, List<QFilter> qfilters) {
        // Reads the project of every pmpd_projectteam record with a non-zero project. For example,
        // teams on projects 11 and 12 produce "id not in [11, 12]".
        DynamicObjectCollection query = QueryServiceHelper.query("pmpd_projectteam", "pmpdproject",
            new QFilter[] {new QFilter("pmpdproject", "!=", 0L)});
        // With no existing teams no filter is added, so every project stays selectable.
        if (CollectionUtils.isNotEmpty(query)) {
            List<Long> projectIdList = query.stream().map(x -> x.getLong("pmpdproject")).collect(Collectors.toList());
            qfilters.add(new QFilter("id", "not in", projectIdList));
        }
    }

    /**
     * @param event 属性值改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        super.propertyChanged(event);
        // A null event returns before any field handling.
        if (event == null) {
            return;
        }
        super.propertyChanged(event);
        IDataEntityProperty dataEntityProperty = event.getProperty();
        String propertyName = dataEntityProperty == null ? null : dataEntityProperty.getName();
        // Changes whose property has no name are ignored.
        if (StringUtils.isBlank(propertyName)) {
            return;
        }
        ChangeData[] changeDatas = event.getChangeSet();
        // For entry fields, one change set can carry several rows; each row is handled with the
        // same property name.
        for (ChangeData changeData : changeDatas) {
            propertyChanged(changeData, propertyName);
        }
    }

    /**
     * @param changeData 属性值改变对象
     * @param propertyName 字段属性的名称
     */
    private void propertyChanged(ChangeData changeData, String propertyName) {
        Object oldObject = changeData.getOldValue();
        Object newObject = changeData.getNewValue();
        DynamicObject changedRow = changeData.getDataEntity();
        // 如果值未改变
        if (oldObject != null && newObject != null && oldObject.toString().equalsIgnoreCase(newObject.toString())) {
            return;
        }
        int rowIndex = changeData.getRowIndex();
        // 所属项目
        if (StringUtils.equalsIgnoreCase(propertyName, "pmpdproject")) {
            // Rows are rebuilt first and visibility recalculated afterwards, because both the new
            // rows and the authorize flag depend on the new project's type.
            pmpdProjectChange(oldObject, newObject, changedRow, rowIndex);
            setTeamAuthorizeVisible();
        } else if (StringUtils.equalsIgnoreCase(propertyName, "enterprisehmresposys")) {
            // 产品/项目负责人
            enterPriseHmResPoChange(oldObject, newObject, changedRow, rowIndex);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // 新增行
        if (!StringUtils.equals(operateKey, "newentry")
            && !StringUtils.equals(operateKey, "importtpl")) {
            if (StringUtils.equals(operateKey, "newentrypeople")) {
                EntryGrid entryGrid = (EntryGrid) getView().getControl("entryentity");
                if (entryGrid.getSelectRows().length == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选中一行“团队信息”。",
                        "ProjectTeamEdit_5", "mmc-pmpd-formplugin"));
                    args.setCancel(true);
                }
            }
        } else if (getModel().getValue("pmpdproject") == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择项目，再新增团队信息。",
                "ProjectTeamEdit_4", "mmc-pmpd-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * 新增分录行后，成员分录行默认勾选 ismain
     *
     * @param args 事件参数对象
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs args) {
        // An empty or missing row set returns early.
        RowDataEntity[] rowDataEntities = args.getRowDataEntities();
        if (rowDataEntities == null || rowDataEntities.length == 0) {
            return;
        }
        String entityName = args.getEntryProp().getName();
        // Only the index of the first added row is read; ismain is set there when the rows belong
        // to the member entry.
        int rowIndex = rowDataEntities[0].getRowIndex();
        if ("subentryentity".equals(entityName)) {
            this.getModel().setValue("ismain", Boolean.TRUE, rowIndex);
        }
    }

    /**
     * @param oldObject 原先对象
     * @param newObject 新的对象
     * @param changedRow 改值所在的单据分录行
     * @param rowIndex 分录行号
     */
    private void pmpdProjectChange(Object oldObject, Object newObject, DynamicObject changedRow, int rowIndex) {
        // A first project selection has no prior value, so rows are built without a prompt.
        if (oldObject == null) {
            createByPreDefine();
            return;
        }
        DynamicObjectCollection dynObjColl = this.getModel().getEntryEntity("entryentity");
        // Existing team rows lead to either a prompt or a rebuild; with no team rows the rebuild
        // runs directly.
        if(!dynObjColl.isEmpty()) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("pmpdproject", this);
            DynamicObject pmpdproject = (DynamicObject)oldObject;
            // Stores the old project's id so confirmCallBack can write it back. Example: changing
            // P1 to P2 caches P1. After a No answer, P1 is set again, and that change finds the
            // flag, removes it and keeps the team as it was, without prompting.
            getPageCache().put("pmpdproject", pmpdproject.getString("id"));
            if (PMPDPROJECT_CALLBACK_VALUE.equals(getPageCache().get(PMPDPROJECT_CALLBACK_KEY))) {
                getPageCache().remove(PMPDPROJECT_CALLBACK_KEY);
            } else {
                // The confirm uses callback id "pmpdproject", which confirmCallBack matches.
                this.getView().showConfirm(ResManager.loadKDString("切换项目将清空团队信息，是否切换？",
                        "ProjectTeamEdit_6", "mmc-pmpd-formplugin"), MessageBoxOptions.YesNoCancel, confirmCallBackListener);
            }
        } else {
            createByPreDefine();
        }

    }

    /**
     * @param oldObject 原先对象
     * @param newObject 新的对象
     * @param changedRow 改值所在的单据分录行
     * @param rowIndex 分录行号
     */
    private void enterPriseHmResPoChange(Object oldObject, Object newObject, DynamicObject changedRow, int rowIndex) {
        // The date is stamped only when a previous person is replaced by a different object
        // reference; a first assignment leaves addteamdata alone.
        if (oldObject != null && (oldObject != newObject)) {
            getModel().setValue("addteamdata", new Date());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Yes deletes all team rows before rebuilding, because createByPreDefine only clears
        // member and skill entries. No and Cancel both set the flag and write back the cached
        // project id. Visibility is refreshed whatever the answer.
        if (StringUtils.equals("pmpdproject", messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                getModel().deleteEntryData("entryentity");
                createByPreDefine();
            } else if (MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())) {
                getPageCache().put(PMPDPROJECT_CALLBACK_KEY, PMPDPROJECT_CALLBACK_VALUE);
                getModel().setValue("pmpdproject", getPageCache().get("pmpdproject"));
            } else if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                getPageCache().put(PMPDPROJECT_CALLBACK_KEY, PMPDPROJECT_CALLBACK_VALUE);
                getModel().setValue("pmpdproject", getPageCache().get("pmpdproject"));
            }
            setTeamAuthorizeVisible();
        } else if (StringUtils.equals("targettreeview_tag", messageBoxClosedEvent.getCallBackId())
            && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            String indexStr = getPageCache().get("targettreeview_tag_index");
            if (StringUtils.isNotEmpty(indexStr)) {
                int index = Integer.parseInt(indexStr);
                showProjectAuthorizeForm(index);
            }
        }
    }

    /**
     *  项目团队预定义项目赋值
     */
    private void createByPreDefine() {
        // Member and skill entries are cleared before any check, so the early returns below leave
        // them empty; team rows are not deleted here.
        this.getModel().deleteEntryData("subentryentity");
        this.getModel().deleteEntryData("skillproentry");
        // 进行创建
        DynamicObject project = (DynamicObject)this.getModel().getValue("pmpdproject");
        if (Objects.isNull(project)) {
            return;
        }
        DynamicObject pjtype =  project.getDynamicObject("pjtype");
        if (Objects.isNull(pjtype)) {
            return;
        }
        Object pjtypeId = pjtype.getPkValue();
        // Loads the single pmpd_proteampredefine record whose projectcateory equals the project
        // type id.
        QFilter qf = new QFilter("projectcateory", "=", pjtypeId);
        // New rows are added to the bill entity's team collection directly rather than through the
        // model, which is why updateView runs at the end.
        DynamicObject bill = this.getModel().getDataEntity(true);
        DynamicObjectCollection tentry = bill.getDynamicObjectCollection("entryentity");
        DynamicObject preDefine = BusinessDataServiceHelper.loadSingle("pmpd_proteampredefine", qf.toArray());
        if (Objects.isNull(preDefine)) {
            return;
        }

        // Computed once before the loop; a row's authorization tag is copied from the
        // predefinition only when permission control applies.
        boolean teamAuthorizeEnable = getTeamAuthorizeEnable();

        DynamicObjectCollection preDefineEntry = preDefine.getDynamicObjectCollection("predifineentry");
        for (int i = 0; i< preDefineEntry.size(); i ++) {
            DynamicObject sentry = preDefineEntry.get(i);
            DynamicObject row = tentry.addNew();
            row.set("teamnumber", sentry.get("teamnumber"));
            row.set("teamname", sentry.get("teamname"));
            row.set("demandqty", sentry.get("demandqty"));
            // The predefinition's resourceremark becomes the team row's teamdesc.
            row.set("teamdesc", sentry.get("resourceremark"));

            if (teamAuthorizeEnable) {
                row.set("targettreeview_tag", sentry.get("targettreeview_tag"));
            }
            // 资源负责人
            this.getModel().setValue("resourceremark", sentry.get("resourcemanager"), i);
            // 技能
            DynamicObjectCollection skillEntry = row.getDynamicObjectCollection(
                "skillproentry");
            // Each team row gets its own skill lines; a predefinition row without a skill
            // collection adds none. The source's skillproficiency maps to skillprociency.
            DynamicObjectCollection sourceSkillEntry = sentry.getDynamicObjectCollection(
                "skillproficiencyentry");
            if (Objects.isNull(sourceSkillEntry)) {
                continue;
            }
            for (DynamicObject skillentry : sourceSkillEntry) {
                DynamicObject tskillentry = skillEntry.addNew();
                tskillentry.set("skill", skillentry.get("skill"));
                tskillentry.set("skillprociency", skillentry.get("skillproficiency"));
                tskillentry.set("skillimportantance", skillentry.get("skillimportantance"));
            }
        }
        // Refreshes the view so rows added straight to the data entity become visible.
        this.getView().updateView();
    }




    /**
     * @param evt 过滤联动事件
     * @param qfilters 过滤条件集合
     */

    private void beforeEnterPriseHmResPoSelect(BeforeF7SelectEvent evt, List<QFilter> qfilters) {
        // 所属项目
        DynamicObject pmpdproject = (DynamicObject) getModel().getValue("pmpdproject");
        // Without a project, no member filter is added.
        if (pmpdproject != null) {
            Long  projectId = pmpdproject.getLong("id");
            DynamicObjectCollection subentryEntityCollection = this.getModel().getEntryEntity("subentryentity");
            // Collects the users of member rows whose memberstatus is "A". Rows with any other
            // status, or without a user, do not block that user from being picked again.
            Set<Long> existUsers = new HashSet<>(subentryEntityCollection.size());
            for (DynamicObject dynamicObject : subentryEntityCollection) {
                Long id = dynamicObject.getLong("enterprisehmresposys.id");
                String status = dynamicObject.getString("memberstatus");
                if (id != null && ProjectTeamEnum.ADD.getValue().equals(status)) {
                    existUsers.add(id);
                }
            }
            // For example, active members 5 and 7 give "id not in {5, 7}".
            QFilter qFilter = new QFilter("id", "not in", existUsers);
            //判断参数：关键资源维护开启且关键资源申请未开启时，直接过滤
            Boolean keyresmanage = (Boolean) getAppParams(KEYRESMANAGE);
            Boolean resourceapply = (Boolean) getAppParams(RESOURCEAPPLY);
            // When key-resource maintenance is on and resource application is off, the picker is
            // further limited to users referenced by mpdm_manuperson records whose keyresource is
            // false.
            if (keyresmanage && !resourceapply) {
                //修改条件，改为过滤成员资料中包含，但不再关键资源的资料
                Set<Object> ids = new HashSet<>();
                // 成员资料
                QFilter[] filterarr = new QFilter[] { new QFilter("keyresource", "=", Boolean.FALSE) };
                try (DataSet ds = QueryServiceHelper.queryDataSet("querymanperson", "mpdm_manuperson", "id,user", filterarr, null)) {
                    for (Row d : ds) {
                        // The user values go into a set, so a user referenced by several records
                        // appears once in the "in" list.
                        ids.add(d.get("user"));
                    }
                }
                qFilter.and(new QFilter("id", "in", ids));

            }
            qfilters.add(qFilter);
        }
    }

    /**
     * 读取当前应用的应用参数
     *
     * @param paramid 参数id
     * @return 参数值
     */
    public Object getAppParams(String paramid) {
        // The app id comes from the form's entity type. It is resolved to a bos_devportal_bizapp
        // id by number, and the parameter is then read from cache for that app at the root
        // organization.
        String app = getModel().getDataEntityType().getAppId();
        DynamicObject bizApp =
            QueryServiceHelper.queryOne("bos_devportal_bizapp", "id,orgfunc", new QFilter[] {new QFilter("number", "=", app)});
        return SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(bizApp.getString("id"), OrgUnitServiceHelper.getRootOrgId()),
            paramid);
    }



    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        // teamauthorize stops when ProjectTeamList.validatePjType returns true; otherwise it opens
        // authorization for the focused team row.
        if (StringUtils.equals("teamauthorize", formOperate.getOperateKey())) {
            DynamicObject pmpd_project = (DynamicObject)getModel().getValue("pmpdproject");
            boolean isShield = ProjectTeamList.validatePjType(pmpd_project, getView());
            if (isShield) {
                return;
            }
            int row = getModel().getEntryCurrentRowIndex("entryentity");
            showProjectAuthorizeForm(row);
        } else if (StringUtils.equals("importtpl", formOperate.getOperateKey())
            && args.getOperationResult().isSuccess()) {
            // After a successful importtpl, opens a single-select list of pmpd_projectteam_tpl
            // filtered on status "C" and enable "1"; closedCallBack picks up the selection under
            // action id "importtpl".
            ListShowParameter showListForm = ShowFormHelper.createShowListForm("pmpd_projectteam_tpl", false);
            ListFilterParameter filter = new ListFilterParameter();
            filter.setFilter(new QFilter("status", "=", "C").and(new QFilter("enable", "=", "1")));
            showListForm.setListFilterParameter(filter);
            showListForm.setCloseCallBack(new CloseCallBack(this, "importtpl"));
            getView().showForm(showListForm);
        } else if ("save".equals(formOperate.getOperateKey())
            || "submit".equals(formOperate.getOperateKey())) {
            // 判断权限控制是否启用
            boolean teamAuthorizeEnable = getTeamAuthorizeEnable();
            // The save and submit check runs only when permission control applies to the project
            // type.
            if (!teamAuthorizeEnable) {
                return;
            }

            Long id = (Long)getModel().getValue("id");
            DynamicObjectCollection entrys =
                QueryServiceHelper.query("pmpd_projectteam", "id, entryentity.id, entryentity.targettreeview_tag",
                    new QFilter[] {new QFilter("id", "=", id)});
            // 数据库中的团队权限树信息
            Map<Long, String> dbDataMap = new HashMap<>(4);
            if (entrys != null) {
                for (DynamicObject entryRow : entrys) {
                    Long entryId = entryRow.getLong("entryentity.id");
                    String tagStr = entryRow.getString("entryentity.targettreeview_tag");
                    dbDataMap.put(entryId, tagStr);
                }
            }
            int entryRowCount = getModel().getEntryRowCount("entryentity");
            for (int i = 0; i < entryRowCount; i++) {
                Long entryId = (Long)getModel().getValue("entryentity.id", i);
                String tagStr = null;
                if (entryId == null || entryId == 0) {
                    tagStr = (String)getModel().getValue("targettreeview_tag", i);
                } else {
                    //与数据库中状态应该一致，避免页面禁用后，被修改
                    tagStr = dbDataMap.get(entryId);
                }
                // The first row without a tag raises a Yes/No prompt, and its index is cached for
                // confirmCallBack. Returning keeps it to one prompt at a time. Example: row 0
                // tagged and row 1 empty prompts with row 1's team name and caches "1".
                if (StringUtils.isEmpty(tagStr)) {
                    ConfirmCallBackListener confirmCallBackListener =
                        new ConfirmCallBackListener("targettreeview_tag", this);
                    String msg = ResManager.loadKDString("【%s】没有进行团队授权，是否现在授权？",
                        "ProjectTeamEdit_10", "mmc-pmpd-formplugin");
                    msg = String.format(msg, getModel().getValue("teamname", i));
                    getPageCache().put("targettreeview_tag_index", String.valueOf(i));
                    getView().showConfirm(msg, MessageBoxOptions.YesNo, confirmCallBackListener);
                    return;
                }
            }
        }
    }

    /** 弹出团队授权界面 */
    private void showProjectAuthorizeForm(int index) {
        Long entryId = (Long)getModel().getValue("entryentity.id", index);
        // Unsaved rows have no entry id to authorize against, so the form is refused with a tip.
        if (entryId == null || entryId == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先保存当前分录行，再进行授权。",
                "ProjectTeamEdit_8", "mmc-pmpd-formplugin"));
            return;
        }
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("projectteamid", getModel().getValue("id"));
        customParams.put("billno", getModel().getValue("billno"));
        customParams.put("project", getModel().getValue("pmpdproject_id"));

        Map<Long, String> treemap = new HashMap<>(1);
        // 查询分录的授权信息
        DynamicObject entry = QueryServiceHelper.queryOne("pmpd_projectteam",
            "id, entryentity.id, entryentity.targettreeview_tag",
            new QFilter[] {new QFilter("entryentity.id", "=", entryId)});
        treemap.put(entryId, entry.getString("entryentity.targettreeview_tag"));
        customParams.put("treemap", treemap);

        Map<String, Long> entryidmap = new HashMap<>(1);
        String teamname = (String)getModel().getValue("teamname", index);
        // Keyed by team name, so the form receives one team name with its entry id.
        entryidmap.put(teamname, entryId);
        customParams.put("entryidmap", entryidmap);

        // 单据形式打开
        customParams.put("type", "form");

        Object billstatus = getModel().getValue("billstatus");
        // Data is locked unless billstatus is "A"; the flag is passed as the string "true" or
        // "false".
        Boolean lockdata = !"A".equals(billstatus);
        customParams.put("lockdata", lockdata.toString());

        // Opens pmpd_projectauthorize in edit status with primary key 0, carrying everything
        // through the custom parameters.
        CommonUtils.showLogForm("pmpd_projectauthorize", OperationStatus.EDIT,
            0L, customParams, this.getView());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Only the first selected template is used, and an empty selection adds nothing.
        if (StringUtils.equals(event.getActionId(), "importtpl")) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection)event.getReturnData();
            if (CollectionUtils.isNotEmpty(rows)) {
                ListSelectedRow listSelectedRow = rows.get(0);
                DynamicObjectCollection query =
                    QueryServiceHelper.query("pmpd_projectteam_tpl",
                        "entryentity.teamname teamname,entryentity.teamnumber teamnumber,entryentity.teamdesc teamdesc",
                        new QFilter[] {new QFilter("id", "=", listSelectedRow.getPrimaryKeyValue())});
                // Appends one row per template entry and returns the new rows' indices. Values are
                // written at those indices, so existing team rows are never overwritten.
                int[] addRows = getModel().batchCreateNewEntryRow("entryentity", query.size());
                for (int i = 0; i < query.size(); i++) {
                    DynamicObject dynamicObject = query.get(i);
                    getModel().setValue("teamnumber", dynamicObject.getString("teamnumber"), addRows[i]);
                    getModel().setValue("teamname", dynamicObject.getString("teamname"), addRows[i]);
                    getModel().setValue("teamdesc", dynamicObject.getString("teamdesc"), addRows[i]);
                }
            }
        }
    }
}
