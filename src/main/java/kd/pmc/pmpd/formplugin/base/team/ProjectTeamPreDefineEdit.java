/*
 * Form plugin for the project team predefinition bill. It blocks opening when the pmpd license
 * check fails, sets the login org as creating org on new data, and cancels entry operations whose
 * preconditions are missing. The per-row "preauthorize" action is shown only when the chosen
 * project category has at least one permission-control scheme with ispermctrl true; this is
 * recomputed after binding and on every category change. When the action runs, it checks the
 * category, the scheme and that the row is saved, then opens the authorize form with ids, names
 * and the stored tree view tag. Skill and proficiency lookups on the nested skill entry are
 * filtered, and changing a skill clears that sub-row's proficiency.
 */
package kd.pmc.pmpd.formplugin.base.team;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmbd.common.util.CommonUtils;
import kd.pmc.pmpd.formplugin.license.BaseDataLicenseCheck;

/**
 * @Description：项目团队预定义表单插件
 */
public class ProjectTeamPreDefineEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Both lookup fields go to the single beforeF7Select, which dispatches by property name;
        // without these registrations the skill and proficiency filters below would never apply.
        super.registerListener(e);
        BasedataEdit skill = (BasedataEdit) this.getView().getControl("skill");
        skill.addBeforeF7SelectListener(this);
        BasedataEdit skillProficiency = (BasedataEdit) this.getView().getControl("skillproficiency");
        skillProficiency.addBeforeF7SelectListener(this);
    }

    /**
     * 绑定数据后设置页面的可见性
     *
     * @param e 参数
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after binding so the loop in setPreAuthorizeVisible sees the rows that were just
        // loaded.
        setPreAuthorizeVisible();
    }

    /**
     * 设置“定义方案授权”按钮的可见性
     */
    private void setPreAuthorizeVisible() {
        // 获取是否展示授权按钮
        boolean visible = getPreAuthorizeEnable();
        EntryGrid entryGrid = (EntryGrid) getControl("predifineentry");
        // Rows are counted at call time, so only rows 0 to count-1 are updated; a row added later
        // keeps its default until the next call.
        int entryRowCount = getModel().getEntryRowCount("predifineentry");
        for (int i = 0; i < entryRowCount; i++) {
            if (visible) {
                entryGrid.showOperateItems("preauthorize", i, Collections.singletonList("preauthorize"));
            } else {
                entryGrid.hideOperateItems("preauthorize", i, Collections.singletonList("preauthorize"));
            }
        }
    }

    /**
     * 获取是否启用“定义方案授权”按钮
     * 因为 启用方案是一对多的关系，一个项目类型对应多个项目权限控制方案，
     * 因此如果一个项目类型有一个方案启用，就认为可以进行授权
     *
     * @return 是否启用
     */
    private boolean getPreAuthorizeEnable() {
        DynamicObject pjtype = (DynamicObject) this.getModel().getValue("projectcateory");
        DynamicObject createorg = (DynamicObject) this.getModel().getValue("createorg");
        // A missing category or creating org yields false without querying, which hides the action
        // on every row.
        if (pjtype == null || createorg == null) {
            return false;
        }

        // 根据类型判断该项目类型是否存在有效的 项目权限控制方案
        QFilter filter = new QFilter("pjtype.fbasedataid.id", "=", pjtype.getPkValue());
        filter.and("ispermctrl", "=", true);
        DynamicObjectCollection ctrlSchs = QueryServiceHelper.query(
                "pmpd_projpermctrlsch",
                "id",
                filter.toArray(),
                "id"
        );

        // One enabled scheme is enough; a null or empty result means no authorization.
        return ctrlSchs != null && !ctrlSchs.isEmpty();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        for (ChangeData changeData : changeSet) {
            switch (name) {
                // Proficiency options depend on the skill, so a new skill clears the old
                // proficiency of the same sub-row.
                case "skill":
                    skillProchangeOp(changeData);
                    break;
                case "projectcateory":
                    // Re-evaluates the scheme query so the action's visibility follows the newly
                    // chosen category on all existing rows.
                    setPreAuthorizeVisible();
                    break;
                default:
            }
        }
    }


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        BillShowParameter bsp = (BillShowParameter) e.getFormShowParameter();
        // The check uses this bill's form id; when unlicensed, opening is cancelled and the
        // check's message and replacement form are used instead.
        LicenseCheckResult lr = BaseDataLicenseCheck.checkLicense("pmpd", bsp.getFormId());
        if (!lr.getHasLicense()) {
            e.setCancelMessage(lr.getMsg());
            e.setCancelFormShowParameter(lr.getCancelFormShowParameter());
            e.setCancel(true);
        }
    }

    /**
     * 清空对应行的技能水平
     *
     * @param changeData 变更数据
     */
    private void skillProchangeOp(ChangeData changeData) {
        // rowIndex is the changed sub-entry row and row is the focused parent row, so the nested
        // proficiency cell is cleared only under the parent row that has focus.
        int rowIndex = changeData.getRowIndex();
        int row = this.getModel().getEntryCurrentRowIndex("predifineentry");
        this.getModel().setValue("skillproficiency", null, rowIndex, row);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "delete":
                // Before a delete, the login org id is stored as the "useorgId" custom parameter
                // on this form's show parameter.
                this.getView().getFormShowParameter().setCustomParam("useorgId", String.valueOf(RequestContext.get().getOrgId()));
                break;
            case "projectnewentry":
                // 【新增】操作校验“项目分类”的值
                projectNewEntryOp(args);
                break;
            case "newskillentry":
                // 【新增技能】操作，要校验是否选中了“项目团队预定义”分录行
                skillNewEntryOp(args);
                break;
            default:
        }
    }

    private void skillNewEntryOp(BeforeDoOperationEventArgs args) {
        EntryGrid entryGrid = this.getView().getControl("predifineentry");
        // With no selected parent row there is no row to take the new skill row, so the operation
        // is cancelled with a tip.
        if (entryGrid.getSelectRows().length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中一行“项目团队预定义”分录。", "ProjectTeamPreDefineEdit_0",
                    "mmc-pmpd-formplugin",new Object[0]));
            args.setCancel(true);
        }
    }

    private void projectNewEntryOp(BeforeDoOperationEventArgs args) {
        // New predefinition rows need a category first, because whether authorization is available
        // depends on it.
        if (this.getModel().getValue("projectcateory") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择项目分类，再新增“项目团队预定义”分录。","ProjectTeamPreDefineEdit_1",
                    "mmc-pmpd-formplugin",new Object[0]));
            args.setCancel(true);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 设置新创建 项目团队预定义 的创建组织字段为 当前登录组织
        RequestContext context = RequestContext.get();
        long orgId = context.getOrgId();
        // The field gets the org whose id is the login org, e.g. login org 100 sets createorg to
        // org 100.
        this.getModel().setItemValueByID("createorg", orgId);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "delete":
                this.getView().close();
                break;
            case "preauthorize":
                // Opens the authorize form only after the operation itself has run.
                this.showPreAuthorizeForm();
                break;
            default:
                break;
        }
    }

    private void showPreAuthorizeForm() {
        DynamicObject projectcateory = (DynamicObject) this.getModel().getValue("projectcateory");
        // The checks run in this order: category, then an enabled scheme, then a saved row. Each
        // failure shows a tip and returns without opening anything.
        if (projectcateory == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前项目的“项目分类”信息为空。", "ProjectTeamList_12",
                    "mmc-pmpd-formplugin", new Object[0]));
            return;
        }
        // 判断项目分类上是否启用了项目权限控制方案
        boolean preAuthorizeEnable = this.getPreAuthorizeEnable();
        if (!preAuthorizeEnable) {
            this.getView().showTipNotification(ResManager.loadKDString("当前项目分类未启用权限控制方案。", "ProjectTeamList_11",
                    "mmc-pmpd-formplugin", new Object[0]));
            return;
        }
        // 获取选中的分录行
        int row = this.getModel().getEntryCurrentRowIndex("predifineentry");
        Long entryId = (Long) this.getModel().getValue("predifineentry.id", row);
        // 如果该行还没有保存，不能打开
        if (entryId == null || entryId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先保存当前分录行，再进行授权。", "ProjectTeamEdit_8",
                    "mmc-pmpd-formplugin", new Object[0]));
            return;
        }
        // 打开授权表单
        Map<String, Object> customParams = new HashMap<>(8);
        // 来源单据
        customParams.put("srcformid", "pmpd_proteampredefine");
        // These are the header id, bill number and category pk of the bill being authorized.
        customParams.put("proteampredefineid", this.getModel().getValue("id"));
        customParams.put("billno", this.getModel().getValue("number"));
        customParams.put("projectcateory", projectcateory.getPkValue());
        Map<Long, String> treemap = new HashMap<>(1);
        // 查询当前选中分录行的视图标记
        DynamicObject entry = QueryServiceHelper.queryOne(
                "pmpd_proteampredefine",
                "id, predifineentry.id, predifineentry.targettreeview_tag",
                new QFilter[]{new QFilter("predifineentry.id", "=", entryId)}
        );
        // treemap holds entry id to tag and entryidmap holds team name to entry id, each with just
        // the one selected row.
        treemap.put(entryId, entry.getString("predifineentry.targettreeview_tag"));
        customParams.put("treemap", treemap);
        Map<String, Long> entryidmap = new HashMap<>(1);
        String teamname = (String) this.getModel().getValue("teamname", row);
        entryidmap.put(teamname, entryId);
        customParams.put("entryidmap", entryidmap);
        // 打开的页面类型. form: 表示动态表单
        customParams.put("type", "form");
        // 是否锁定数据。状态不为暂存时，不可修改
        Object status = this.getModel().getValue("status");
        // Only status "A" leaves data editable; any other value, including null, gives lockdata
        // "true".
        Boolean lockdata = !"A".equals(status);
        customParams.put("lockdata", lockdata.toString());
        // Opens pmpd_projectauthorize in edit mode with pk 0, and the custom parameters are how it
        // learns what to authorize.
        CommonUtils.showLogForm("pmpd_projectauthorize", OperationStatus.EDIT, 0L, customParams, this.getView());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent bfs) {
        String name = bfs.getProperty().getName();
        switch (name) {
            case "skill":
                skillBeforeF7Sel(bfs);
                break;
            case "skillproficiency":
                skillProcBeforeF7Sel(bfs);
                break;
            default:
        }
    }

    /**
     * 技能水平过滤
     *
     * @param evt 参数
     */
    private void skillProcBeforeF7Sel(BeforeF7SelectEvent evt) {
        ListShowParameter fsp = (ListShowParameter) evt.getFormShowParameter();
        // 获取当前技能分录行
        int row = evt.getRow();
        // 获取当前项目团队预定义分录行
        int rowindex = this.getModel().getEntryCurrentRowIndex("predifineentry");
        // The skill is read from the nested cell: sub-row row under the focused parent row
        // rowindex.
        DynamicObject skill = (DynamicObject) this.getModel().getValue("skill", row, rowindex);
        if (Objects.isNull(skill)) {
            // Without a skill there is no list of allowed proficiencies, so the lookup is
            // cancelled.
            evt.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择技能。", "ProjectTeamPreDefineEdit_2",
                    "mmc-pmpd-formplugin", new Object[0]));
            return;
        }
        // 为获取配置的熟练度，需要重新获取
        Object pkValue = skill.getPkValue();
        // The skill is reloaded as mpdm_skilldefine to reach its skillproficiencyentry; if nothing
        // is found, the lookup opens without a filter.
        DynamicObject skillDefine = BusinessDataServiceHelper.loadSingleFromCache(pkValue, "mpdm_skilldefine");
        // 无可选择的熟练度
        if (Objects.isNull(skillDefine)) {
            return;
        }
        DynamicObjectCollection entrys = skillDefine.getDynamicObjectCollection("skillproficiencyentry");
        // The ids of the skill's proficiency entry rows form the "in" filter, so only
        // proficiencies set up on that skill are offered.
        Set<Object> ids = entrys.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("id", "in", ids);
        fsp.getListFilterParameter().setFilter(qFilter);
        fsp.setMultiSelect(false);

    }

    private void skillBeforeF7Sel(BeforeF7SelectEvent bfs) {
        ListShowParameter fsp = (ListShowParameter) bfs.getFormShowParameter();
        // 当前分录行的技能分录集合
        int rowindex = this.getModel().getEntryCurrentRowIndex("predifineentry");
        // The skill sub-entries of the focused parent row; each skill already chosen there is
        // collected.
        DynamicObjectCollection preEntry = (DynamicObjectCollection) this.getModel().getValue("skillproficiencyentry", rowindex);
        Set<Object> ids = new HashSet<>();
        for (DynamicObject entry : preEntry) {
            // 当前技能
            DynamicObject skill = entry.getDynamicObject("skill");
            // Sub-rows with no skill are skipped, so they add nothing to the exclusion set.
            if (!Objects.isNull(skill)) {
                ids.add(skill.getPkValue());
            }
        }
        // 过滤所有已选过的技能
        QFilter qFilter = new QFilter("id", "not in", ids);
        fsp.getListFilterParameter().setFilter(qFilter);
        fsp.setMultiSelect(true);
    }

}
