/*
 * Backs the project resource allocation bill form: it lets a user pick a team entry row, match
 * staff to that row's skill demand, and record allocated people with begin and end times in the
 * row's sub-entries. Operations are routed through beforeDoOperation for checks and confirmations,
 * and through afterDoOperation for the actual work. Most steps act on the current row of
 * entryentity and the current row of matchentryentity, so those selections must be set before an
 * operation runs. Data about teams, skills, matches and workload comes from
 * ProjectResourceAllocationHelper. compareAndAddSubentry keeps the sub-entries in line with the
 * source project team, either merging on load and unaudit or rebuilding on reset.
 */
package kd.pmc.pmpd.formplugin.project.resource.allocation;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmc.pmpd.project.resource.allocation.ProjectResourceAllocationHelper;

import org.apache.commons.lang3.StringUtils;

public class ProjectResourceAllocationEidtPlugin extends AbstractBillPlugIn implements RowClickEventListener , BeforeF7SelectListener {
    // 子分录唯一ID
    private static final String ENTRY_ID = "entryId";

    // 资源分配关闭时回调
    private static final String ALLOCOP_CLOSECALLBACK = "allocop";

    private static String KEY_CHECKEXISTS = "checkExists";

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String propName = e.getProperty().getName();
        // The cast assumes the selection form for this field is a list form, which it must be for
        // a list filter to be added.
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        switch (propName) {
            case "mpdmmanuperson":
                // 员工选择前
                QFilter qFilter = beforeF7SelectMpdmmanuperson();
                if (qFilter != null) {
                    showParameter.getListFilterParameter().getQFilters().add(qFilter);
                }
                break;
        }
    }

    /**
     * 员工选择前过滤值：启用重点资源参数时只显示非重点资源人员
     * 
     * @return 员工过滤值
     */
    private QFilter beforeF7SelectMpdmmanuperson() {
        // 恒真条件，作为过滤的起点
        QFilter qFilter = new QFilter("1", "=", 1);
        ProjectResourceAllocationHelper helper = new ProjectResourceAllocationHelper();
        Object keyresmanageObj = helper.queryPmpdParam();
        // A null parameter counts as false, so the key-resource filter is applied only when the
        // parameter is explicitly true.
        boolean isKeyResource = null == keyresmanageObj ? false : (boolean)keyresmanageObj;
        if (isKeyResource) {
            // 过滤掉重点资源人员
            qFilter.and("keyresource", "=", "0");
        }
        return qFilter;
    }

    @Override
    public void afterLoadData(EventObject e) {
        // Merge mode "A" runs only while the bill status is "A", so loading a bill in any other
        // status leaves its sub-entries as they are.
        super.afterLoadData(e);
        // 比较并且增加子分录
        compareAndAddSubentry("A");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addRowClickListener(this);

        // The control may be absent from the layout, so the F7 listener is attached only when it
        // exists.
        BasedataEdit mpdmmanuperson = (BasedataEdit)this.getControl("mpdmmanuperson");
        if (mpdmmanuperson != null) {
            mpdmmanuperson.addBeforeF7SelectListener(this);
        }

    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Every operation here is expected to come from an AbstractOperate; its key picks the
        // check to run.
        String key = ((AbstractOperate)args.getSource()).getOperateKey();
        switch (key) {
            case "allocop":
                // 资源分配校验
                checkPersonInAlloEntry(args);
                break;
            case "fastallocop":
                // 快速分配校验
                checkPersonInAlloEntry(args);
                break;
            case "resetentryinfoop":
                // Reset asks for confirmation first and cancels the original call, which is then
                // re-run from confirmCallBack.
                checkAddSubentry(args, key);
                break;
        }
    }

    /**
     * Two-pass confirmation: the first call has no "<key>-checked" flag, so it shows the prompt
     * and cancels. On OK, confirmCallBack re-invokes the operation with the flag set to "true",
     * and this branch lets it through and clears the flag so that the next manual call prompts
     * again.
     */
    private void checkAddSubentry(BeforeDoOperationEventArgs args, String key) {
        FormOperate operate = (FormOperate)args.getSource();
        // A missing option defaults to "false", so a call started directly by the user always goes
        // through the prompt.
        String checkedStr = operate.getOption().getVariableValue(key + "-checked", "false");

        boolean isChecked = Boolean.parseBoolean(checkedStr);
        if (!isChecked) {
            // The callback id becomes "resetentryinfoop-action", which confirmCallBack recognises
            // by the substring "resetentryinfoop".
            ConfirmCallBackListener listener = new ConfirmCallBackListener(key + "-action", this);
            String info =
                ResManager.loadKDString("将重新从该项目的项目团队读取已安排资源覆盖当前数据，是否继续？",
                    "ProjectResourceAllocationEidtPlugin_3", "mmc-pmpd-formplugin", new Object[] {});
            this.getView().showConfirm(info, MessageBoxOptions.OKCancel, listener);
            args.setCancel(true);
        } else {
            // Resetting the flag here stops a later run on the same option from skipping the
            // confirmation.
            operate.getOption().setVariableValue(key + "-checked", "false");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // Callback ids are matched by substring, so any id that contains one of these operation
        // keys is handled here.
        if (callBackId.contains("submit") || callBackId.contains("audit")|| callBackId.contains("resetentryinfoop")) {
            MessageBoxResult result = e.getResult();
            if (MessageBoxResult.Yes.equals(result)) {
                String operation = "";
                // resetentryinfoop is tested before audit and submit, so an id that contains more
                // than one key resolves to reset first.
                if (callBackId.contains("resetentryinfoop")){
                    operation = "resetentryinfoop";
                } else if (callBackId.contains("audit")) {
                    operation = "audit";
                } else if (callBackId.contains("submit")) {
                    operation = "submit";
                }
                if (StringUtils.isNotBlank(operation)) {
                    OperateOption operateOption = OperateOption.create();
                    // This flag is what lets checkAddSubentry allow the re-invoked operation
                    // instead of prompting again.
                    operateOption.setVariableValue(operation + "-checked", "true");
                    this.getView().invokeOperation(operation, operateOption);
                }
            }
        }

    }

    /**
     * Stops allocation when no matched person is selected, or when the selected matched person
     * already appears in the sub-entries of the selected team row, comparing the mpdmmanuperson
     * ids. Empty sub-entry person cells are skipped.
     */
    private void checkPersonInAlloEntry(BeforeDoOperationEventArgs args) {
        boolean alreadyAllocated = false;

        int row = this.getModel().getEntryCurrentRowIndex("entryentity");
        // The team reference is read only to name the team in the error message.
        DynamicObject pmpdprojectteamf7 = (DynamicObject)this.getModel().getValue("pmpdprojectteamf7", row);
        int matchRow = this.getModel().getEntryCurrentRowIndex("matchentryentity");
        // 项目团队人员
        DynamicObject entry = this.getModel().getEntryRowEntity("entryentity", row);

        DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentryentity");

        DynamicObject matchmanuperson = (DynamicObject)this.getModel().getValue("matchmanuperson", matchRow);
        if (null == matchmanuperson) {
            // 未选择匹配人员
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择匹配人员。",
                "ProjectResourceAllocationEidtPlugin_4", "mmc-pmpd-formplugin", new Object[] {}));
            args.setCancel(true);
            return;
        }

        for (DynamicObject subEntry : subEntrys) {
            DynamicObject mpdmmanupersonInSub = subEntry.getDynamicObject("mpdmmanuperson");
            if (null != mpdmmanupersonInSub) {
                Long mpdmmanupersonInSubLong = mpdmmanupersonInSub.getLong("id");
                Long matchmanupersonId = matchmanuperson.getLong("id");
                // The loop does not stop at the first hit; one match anywhere is enough to set the
                // flag.
                if (mpdmmanupersonInSubLong.equals(matchmanupersonId)) {
                    alreadyAllocated = true;
                }
            }
        }

        if (alreadyAllocated) {
            // 当前项目团队已经安排此人员了。
            this.getView()
                .showErrorNotification(String.format(ResManager.loadKDString("“%1$s”已经被安排在“%2$s”。",
                    "ProjectResourceAllocationEidtPlugin_2", "mmc-pmpd-formplugin", new Object[] {}),
                    matchmanuperson.getString("name"), pmpdprojectteamf7.getString("teamname")));
            // Cancelling here means afterDoOperation never runs for this call, so no sub-entry row
            // or allocation dialog appears.
            args.setCancel(true);
            return;
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        
        String key = e.getOperateKey();
        // Runs the follow-up work only after the operation itself has succeeded.
        switch (key) {
        // 需求明细
            case "skilldemandop":
                skilldemandop();
                break;
            // 资源匹配
            case "resourcematchop":
                resourcematchop();
                break;
            // 资源分配
            case "allocop":
                allocopShow();
                break;
            case "fastallocop":
                // 插入子分录
                Date expstartdate = (Date)this.getModel().getValue("expstartdate");
                Date expfinshdate = (Date)this.getModel().getValue("expfinshdate");
                fillSubEntry(expstartdate, expfinshdate);
                break;
            // 查看工作安排
            case "workqueryop":
                workqueryop();
                break;
            case "resetentryinfoop":
                // Mode "B" clears each row's sub-entries and rebuilds them from the project team.
                // It is reached only after the confirmation in checkAddSubentry.
                compareAndAddSubentry("B");
                break;
            case "unaudit":
                // 比较并且增加子分录
                compareAndAddSubentry("A");
                break;
        }
    }

    /**
     * Shows the existing work schedule of the matched person on the current match row. Nothing
     * opens when no person is selected or the person has no linked user.
     */
    private void workqueryop() {
        int matchRow = this.getModel().getEntryCurrentRowIndex("matchentryentity");

        // 获取匹配人员
        DynamicObject matchmanuperson = (DynamicObject)this.getModel().getValue("matchmanuperson", matchRow);

        if (null != matchmanuperson) {

            DynamicObject user = matchmanuperson.getDynamicObject("user");
            
            // 用户不为空
            if (null != user) {
                Long userId = user.getLong("id");
                Set<Long> userIds = new HashSet<>();
                userIds.add(userId);
                
                ProjectResourceAllocationHelper projectResourceAllocationHelper =
                    new ProjectResourceAllocationHelper();

                // The helper takes a set of user ids and returns their work records grouped by
                // user id, so only this user's list is read back.
                Map<Long, List<Map<String, Object>>> workQuery =
                    projectResourceAllocationHelper.getWorkQuery(userIds);

                List<Map<String, Object>> list = workQuery.get(userId);

                JSONArray workJsonArray = new JSONArray();
                if (null != list) {
                    for (Map<String, Object> map : list) {
                        JSONObject workJson = new JSONObject();
                        // Each record's key/value pairs are copied as they are, so the schedule
                        // form sees the helper's own field names.
                        for (Map.Entry<String, Object> entry : map.entrySet()) {
                            String key = entry.getKey();
                            Object value = entry.getValue();
                            workJson.put(key, value);
                        }
                        workJsonArray.add(workJson);
                    }
                }
                
                // An empty array is still serialised and the form still opens when the user has no
                // work records.
                String workJsonArrayStr = workJsonArray.toJSONString();
                
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("pmpd_work_schedule");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.getCustomParams().put("data", workJsonArrayStr);
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * Opens the allocation-time dialog prefilled with the header's expected dates. The dates
     * chosen there come back through closedCallBack under the "allocop" action id.
     */
    private void allocopShow() {
        Date expstartdate = (Date)this.getModel().getValue("expstartdate");
        Date expfinshdate = (Date)this.getModel().getValue("expfinshdate");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pmpd_resource_allot_time");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getCustomParams().put("begindate", expstartdate);
        showParameter.getCustomParams().put("enddate", expfinshdate);
        showParameter.setCloseCallBack(new CloseCallBack(this, ALLOCOP_CLOSECALLBACK));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // A dialog closed without return data, or belonging to another action, is ignored.
        if (null != closedCallBackEvent.getReturnData()
            && ALLOCOP_CLOSECALLBACK.equals(closedCallBackEvent.getActionId())) {
            // The dialog is expected to return a map holding "begindate" and "enddate" as Date
            // values.
            Map<String, Object> returnDataMap = (Map<String, Object>)closedCallBackEvent.getReturnData();
            allocopCloseCallBack(returnDataMap);
        }
    }

    private void allocopCloseCallBack(Map<String, Object> returnDataMap) {

        if (null != returnDataMap) {
            Date begindate = (Date)returnDataMap.get("begindate");
            Date enddate = (Date)returnDataMap.get("enddate");
            fillSubEntry(begindate, enddate);
        }
    }

    /**
     * Appends one sub-entry row under the current team row, using the person from the current
     * match row and the given period. Both fastallocop and the allocation dialog end up here.
     */
    private void fillSubEntry(Date begindate, Date enddate) {
        int row = this.getModel().getEntryCurrentRowIndex("entryentity");

        int matchRow = this.getModel().getEntryCurrentRowIndex("matchentryentity");

        // 项目团队人员
        DynamicObject entry = this.getModel().getEntryRowEntity("entryentity", row);

        DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentryentity");

        // 在子分录末尾插入一行
        int insertRowIndex = this.getModel().insertEntryRow("subentryentity", subEntrys.size());

        this.getModel().setValue("mpdmmanuperson", this.getModel().getValue("matchmanuperson", matchRow),
            insertRowIndex);

        this.getModel().setValue("begintime", begindate, insertRowIndex);

        this.getModel().setValue("endtime", enddate, insertRowIndex);

    }

    private void resourcematchop() {
        // Builds the skill-id to proficiency map that the helper scores people against. If the
        // same skill id appears twice, the later entry overwrites the earlier one.
        Map<Long, BigDecimal> skillIdAndproficiencyMap = new HashMap<>(16);
        List<Map<String, Object>> skillIdProficiencyEntryMap = getSkillIdProficiencyEntryMap();
        for (Map<String, Object> map : skillIdProficiencyEntryMap) {
            skillIdAndproficiencyMap.put((Long)map.get("skillId"), (BigDecimal)map.get("proficiency"));
        }

        Map<String, Object> paramMap = new HashMap<>(16);

        // The expected start and finish dates are passed as the period that the helper checks
        // availability against.
        paramMap.put("startPeriod", this.getModel().getValue("expstartdate"));

        paramMap.put("endPeriod", this.getModel().getValue("expfinshdate"));

        int row = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject pmpdprojectteamf7 = (DynamicObject)this.getModel().getValue("pmpdprojectteamf7", row);

        // With no team selected the team id is left out of the parameters, and the helper works
        // with the skill map and the period only.
        if (null != pmpdprojectteamf7) {
            // 团队Id
            Long teamEntryId = pmpdprojectteamf7.getLong("id");

            paramMap.put("pmpdprojectteamf7", teamEntryId);
        }

        ProjectResourceAllocationHelper projectResourceAllocationHelper = new ProjectResourceAllocationHelper();

        Map<Long, Map<String, Object>> matchInfo =
            projectResourceAllocationHelper.personMatchInfo(skillIdAndproficiencyMap, paramMap);

        fillMatchEntryInfo(matchInfo);

        // The match grid is refreshed only after all rows are written, so the user sees the whole
        // ranked list at once.
        this.getView().updateView("matchentryentity");

    }

    /**
     * 填充匹配结果分录
     * 
     * @param matchInfo 匹配数据
     */
    private void fillMatchEntryInfo(Map<Long, Map<String, Object>> matchInfo) {

        // 先清除数据
        this.getModel().deleteEntryData("matchentryentity");

        if (null != matchInfo) {
            Set<Long> manupersonIdSet = matchInfo.keySet();

            if (CollectionUtils.isEmpty(manupersonIdSet)) {
                return;
            }

            // Orders people by comprehensiveqty, highest first, for example 0.9, 0.7, 0.8 becomes
            // 0.9, 0.8, 0.7. LinkedHashMap keeps that order when the rows are written. The merge
            // function can never fire because the keys are already unique map keys.
            Map<Long, Map<String, Object>> sortedMap =
                matchInfo.entrySet().stream()
                    .sorted(Map.Entry.<Long, Map<String, Object>>comparingByValue(
                        (v1, v2) -> ((BigDecimal)v1.get("comprehensiveqty"))
                            .compareTo((BigDecimal)v2.get("comprehensiveqty")))
                    .reversed()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1,
                        LinkedHashMap::new));

            // key为Id，value为人员的DynamicObject
            Map<Object, DynamicObject> map =
                BusinessDataServiceHelper.loadFromCache(manupersonIdSet.toArray(), "mpdm_manuperson");

            // The skill ids of all matched people are gathered so that skill definitions load in a
            // single call instead of one per person.
            Set<Long> allSkillIdSet = new HashSet<>(16);
            for (Map.Entry<Long, Map<String, Object>> entry : sortedMap.entrySet()) {
                Map<String, Object> info = entry.getValue();
                Set<Long> skillIdSet = (Set)info.get("personSkillIdSet");
                allSkillIdSet.addAll(skillIdSet);
            }

            // 存储技能的map
            Map<Object, DynamicObject> skillMap =
                BusinessDataServiceHelper.loadFromCache(allSkillIdSet.toArray(), "mpdm_skilldefine");

            for (Map.Entry<Long, Map<String, Object>> entry : sortedMap.entrySet()) {
                Long manupersonId = entry.getKey();
                Map<String, Object> info = entry.getValue();
                // createNewEntryRow appends, so the row order follows the sorted ranking.
                int newEntryRow = this.getModel().createNewEntryRow("matchentryentity");
                // 设置人员
                this.getModel().setValue("matchmanuperson", map.get(manupersonId), newEntryRow);
                // 技能匹配度
                BigDecimal skillqty = (BigDecimal)info.get("skillqty");
                // 时间匹配度
                BigDecimal timeqty = (BigDecimal)info.get("timeqty");
                // 资源负载
                BigDecimal resourceloadqty = (BigDecimal)info.get("resourceloadqty");
                // 综合匹配度
                BigDecimal comprehensiveqty = (BigDecimal)info.get("comprehensiveqty");

                this.getModel().setValue("skillqty", skillqty, newEntryRow);
                this.getModel().setValue("timeqty", timeqty, newEntryRow);
                this.getModel().setValue("resourceloadqty", resourceloadqty, newEntryRow);
                this.getModel().setValue("comprehensiveqty", comprehensiveqty, newEntryRow);

                // 匹配度转换为百分数
                this.getModel().setValue("skillstr", changeBigdecimalToString(skillqty), newEntryRow);
                this.getModel().setValue("timestr", changeBigdecimalToString(timeqty), newEntryRow);
                this.getModel().setValue("resourceloadstr", changeBigdecimalToString(resourceloadqty), newEntryRow);
                this.getModel().setValue("comprehensivestr", changeBigdecimalToString(comprehensiveqty), newEntryRow);

                Set<Long> personSkillIdSet = (Set)info.get("personSkillIdSet");

                // mulskill is a multi-select basedata field. Each selected skill becomes a new row
                // of the field's own type, with the skill object set on fbasedataid.
                if (!CollectionUtils.isEmpty(personSkillIdSet)) {
                    DynamicObjectCollection mulskills =
                        (DynamicObjectCollection)this.getModel().getValue("mulskill", newEntryRow);
                    DynamicObjectType type = mulskills.getDynamicObjectType();
                    for (Long skillId : personSkillIdSet) {
                        DynamicObject skillRow = new DynamicObject(type);
                        skillRow.set("fbasedataid", skillMap.get(skillId));
                        mulskills.add(skillRow);
                    }

                }

            }

        }

    }

    /**
     * 将匹配度转换为字符串
     * 
     * @param qty 匹配度
     * @return 字符串
     */
    private String changeBigdecimalToString(BigDecimal qty) {
        if (null == qty) {
            return "0%";
        }
        return qty.multiply(new BigDecimal(100)).setScale(2, BigDecimal.ROUND_HALF_UP).toString() + "%";
    }

    /**
     * 获取当前行的List
     * 
     * @return 技能Id和熟练度的List
     */
    private List<Map<String, Object>> getSkillIdProficiencyEntryMap() {

        List<Map<String, Object>> result = new ArrayList<>(10);

        int row = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject pmpdprojectteamf7 = (DynamicObject)this.getModel().getValue("pmpdprojectteamf7", row);
        if (null != pmpdprojectteamf7) {
            // 团队Id
            Long teamEntryId = pmpdprojectteamf7.getLong("id");
            Set<Long> teamEntryIdSet = new HashSet<>(16);

            teamEntryIdSet.add(teamEntryId);

            ProjectResourceAllocationHelper projectResourceAllocationHelper =
                new ProjectResourceAllocationHelper();

            // 查询技能子分录信息
            Map<Long, List<Map<String, Object>>> skillproentryMap =
                projectResourceAllocationHelper.querySkillproentryByTeamEntryId(teamEntryIdSet);

            result = skillproentryMap.get(teamEntryId);

        }

        return result;
    }

    /**
     * Shows the current team row's skill demand in the skill demand form. The "show" parameter is
     * set to false.
     */
    private void skilldemandop() {

        JSONArray array = new JSONArray();

        List<Map<String, Object>> skillIdProficiencyEntryMap = getSkillIdProficiencyEntryMap();
        for (Map<String, Object> map : skillIdProficiencyEntryMap) {

            JSONObject tempJson = new JSONObject();
            tempJson.put("skill", map.get("skillId"));
            // The form's keys (skill, skillprociency, skillimportantance) are filled from the
            // helper's keys, which use different names.
            tempJson.put("skillprociency", map.get("skillProciencyId"));
            tempJson.put("skillimportantance", map.get("skillImportantance"));
            array.add(tempJson);
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pmpd_skilldemand");
        showParameter.getCustomParams().put("data", array);
        showParameter.getCustomParams().put("show", false);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 分录行单位添加子分录
     * 
     */
    private void compareAndAddSubentry(String updateType) {

        String billstatus = (String)getModel().getValue("billstatus");
        if (StringUtils.equals("A", updateType) && !StringUtils.equals("A", billstatus)) {
            return;
        }

        // 项目团队ID
        Long sourcebillid = (Long)this.getModel().getValue("sourcebillid");
        if (sourcebillid == null) {
            return;
        }

        Set<Long> set = new HashSet<>(16);
        set.add(sourcebillid);
        ProjectResourceAllocationHelper projectResourceAllocationHelper =
            new ProjectResourceAllocationHelper();
        // 查询项目团队信息
        List<Map<String, Object>> teamInfoList =
            projectResourceAllocationHelper.queryProjectTeamInfoByTeamId(set);

        // Maps each team member's user id to their mpdm_manuperson object, which addSubEntry uses
        // to fill the person field.
        Map<Long, DynamicObject> userAndManuPersonDynMap =
            projectResourceAllocationHelper.queryUserAndManuPersonDynMap(teamInfoList);

        // Finds the team record whose "teamId" equals the source bill id among the query results.
        Map<String, Object> billMap =
            projectResourceAllocationHelper.findInnerMap(sourcebillid, "teamId", teamInfoList);

        if (billMap == null) {
            return;
        }

        List<Map<String, Object>> entryList = (List<Map<String, Object>>)billMap.get("entryList");

        if (entryList == null) {
            return;
        }

        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
        // 处理分录行,循环对比和增加子分录
        for (DynamicObject entry : entrys) {

            handleEntry(projectResourceAllocationHelper, userAndManuPersonDynMap, entry, entryList, updateType);
        }

        // The sub-entry changes are made on the data objects directly, so the grid has to be
        // refreshed to show them.
        this.getView().updateView("subentryentity");

    }

    /**
     * 处理分录行
     * 
     * @param projectResourceAllocationHelper
     * @param userAndManuPersonDynMap
     * @param entry
     * @param entryList
     */
    private void handleEntry(ProjectResourceAllocationHelper projectResourceAllocationHelper,
        Map<Long, DynamicObject> userAndManuPersonDynMap, DynamicObject entry,
        List<Map<String, Object>> entryList, String updateType) {
        DynamicObject pmpdprojectteamf7 = entry.getDynamicObject("pmpdprojectteamf7");
        if (pmpdprojectteamf7 == null) {
            return;
        }

        Long pmpdprojectteamf7Long = pmpdprojectteamf7.getLong("id");

        if (pmpdprojectteamf7Long == null) {
            return;
        }
        // 删除子分录的行

        DynamicObjectCollection subEntrys =
            entry.getDynamicObjectCollection("subentryentity");

        // In mode "B" the sub-entries are cleared before the team lookup, so a row whose team
        // entry is missing ends up empty.
        if (StringUtils.equals("B", updateType)) {
            subEntrys.clear();
        }

        // The bill row's team reference id is compared with the "entryId" of the team's entries.
        Map<String, Object> entryInnerMap =
            projectResourceAllocationHelper.findInnerMap(pmpdprojectteamf7Long, "entryId", entryList);
        if (entryInnerMap != null) {

            List<Map<String, Object>> subEntryList = (List<Map<String, Object>>)entryInnerMap.get("subEntryList");

            if (subEntryList != null) {
                for (Map<String, Object> subEntryMap : subEntryList) {

                    addSubEntry(userAndManuPersonDynMap, subEntryMap, entry, updateType);
                }
            }
        }

    }

    /**
     * 给分录添加子分录
     * 
     * @param userAndManuPersonDynMap
     * @param subEntryMap
     * @param entry
     */
    private void addSubEntry(Map<Long, DynamicObject> userAndManuPersonDynMap,
        Map<String, Object> subEntryMap, DynamicObject entry, String updateType) {
        DynamicObjectCollection subEntrys =
            entry.getDynamicObjectCollection("subentryentity");

        Long userId = (Long)subEntryMap.get("enterprisehmresposys");

        if (userId.equals(0L)) {
            return;
        }

        boolean isAddFlag = true;

        if (StringUtils.equals("A", updateType)) {
            for (DynamicObject subEntry : subEntrys) {
                DynamicObject mpdmmanuperson = subEntry.getDynamicObject("mpdmmanuperson");
                if (null != mpdmmanuperson && null != mpdmmanuperson.getDynamicObject("user")) {
                    // Duplicates are checked by the user id linked to the person, because the team
                    // data identifies members by user and not by person id; a person with no user
                    // matches no member.
                    Long userIdInSubEntry = mpdmmanuperson.getDynamicObject("user").getLong("id");
                    if (userId.equals(userIdInSubEntry)) {
                        isAddFlag = false;
                    }
                }
            }
        }

        if (isAddFlag) {
            DynamicObject addNew = subEntrys.addNew();
            // The person is looked up by user id; a user with no matching person leaves the person
            // cell empty but still adds the row.
            addNew.set("mpdmmanuperson", userAndManuPersonDynMap.get(subEntryMap.get("enterprisehmresposys")));
            addNew.set("begintime", subEntryMap.get("addteamdata"));
            addNew.set("endtime", subEntryMap.get("leaveteamdata"));
            // Keeps the id of the source team member entry, so each sub-entry can be traced back
            // to its team member.
            addNew.set("teampersonentryid", subEntryMap.get("subEntryId"));
        }

    }



}
