/*
 * Edits a grid of skill requirements (skill, proficiency, importance) in a child form. Rows are
 * prefilled from a JSON array passed in the show parameters. The selection lists are narrowed so
 * that each skill appears once and proficiencies come from the chosen skill's definition. On
 * confirm, every row is checked and sent back to the parent as a JSON array of the same shape. The
 * grid is read-only unless the caller passes status A, and changing a row's skill clears its
 * proficiency, which ties the write order in fillByData to propertyChanged.
 */
package kd.pmc.pmpd.formplugin.base.skill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SkillDemandEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * These keys name both the grid fields and the JSON properties exchanged with the parent, so
     * renaming one breaks the round trip through fillByData and confirmOp.
     */
    public static final String ENTRYENTITY = "entryentity";

    public static final String SKILL = "skill";

    public static final String SKILLPROCIENCY = "skillprociency";

    public static final String SKILLIMPORTANTANCE = "skillimportantance";

    @Override
    public void registerListener(EventObject e) {
        // Both basedata fields route their F7 lookups through beforeF7Select on this plugin.
        super.registerListener(e);
        BasedataEdit skill = (BasedataEdit) this.getView().getControl(SKILL);
        skill.addBeforeF7SelectListener(this);
        BasedataEdit skillProficiency = (BasedataEdit) this.getView().getControl(SKILLPROCIENCY);
        skillProficiency.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object res = customParams.get("data");
        if (res instanceof JSONArray) {
            JSONArray data = (JSONArray) res;
            fillByData(data);
        }
        // Any Boolean under show, even false, locks the toolbar and row buttons; only the value's
        // type is tested.
        Object show = customParams.get("show");
        if (show instanceof Boolean) {
            getView().setEnable(Boolean.FALSE, new String[] {"advcontoolbarap"});
            getView().setEnable(Boolean.FALSE, new String[] {"addrow"});
            getView().setEnable(Boolean.FALSE, new String[] {"deleterow"});
        }
        // A missing status counts as not A, so a caller that passes no status also gets a locked
        // grid.
        Object status = customParams.get("status");
        if (!Objects.equals("A", status)) {
            getView().setEnable(Boolean.FALSE, new String[] {"advcontoolbarap"});
            getView().setEnable(Boolean.FALSE, new String[] {"addrow"});
            getView().setEnable(Boolean.FALSE, new String[] {"deleterow"});
            getView().setEnable(Boolean.FALSE, new String[] {"entryentity"});
        }
    }

    /**
     * Relies on the grid being empty on a new form: all rows are added first so that row i matches
     * data element i. Elements that are not JSON objects leave a blank row. Skill is written
     * before proficiency because a skill change clears the row's proficiency in propertyChanged,
     * and reversing the order would lose the proficiency.
     */
    private void fillByData(JSONArray data) {
        DynamicObjectCollection entryentity = (DynamicObjectCollection) getModel().getValue(ENTRYENTITY);
        int size = data.size();
        for (int i = 0; i < size; i++) {
            entryentity.addNew();
        }
        for (int i = 0; i < data.size(); i++) {
            Object o = data.get(i);
            if (o instanceof JSONObject) {
                JSONObject json = (JSONObject) o;
                getModel().setValue(SKILL, json.get(SKILL),i);
                getModel().setValue(SKILLPROCIENCY, json.get(SKILLPROCIENCY),i);
                getModel().setValue(SKILLIMPORTANTANCE, json.get(SKILLIMPORTANTANCE),i);
                // A missing id is stored as the string 0, the same fallback confirmOp uses when it
                // returns rows.
                getModel().setValue("entryid", Objects.isNull(json.get("id")) ? "0" : json.get("id").toString(),i);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "confirm":
                confirmBeforeOp(args);
                break;
            default:
                break;
        }
    }

    /**
     * Skill is checked before proficiency on each row, and checking stops at the first row missing
     * either one. It shows one tip and cancels confirm, so confirmOp never runs. An empty grid
     * passes.
     */
    private void confirmBeforeOp(BeforeDoOperationEventArgs args) {
        DynamicObject bill = getModel().getDataEntity(Boolean.TRUE);
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection(ENTRYENTITY);
        for (DynamicObject entry : entrys) {
            DynamicObject skill = entry.getDynamicObject(SKILL);
            DynamicObject skillProficiency = entry.getDynamicObject(SKILLPROCIENCY);
            if (Objects.isNull(skill)) {
                getView().showTipNotification(ResManager.loadKDString("请录入“技能”。","SkillDemandEditPlugin_0", "mmc-pmpd-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            if (Objects.isNull(skillProficiency)) {
                getView().showTipNotification(ResManager.loadKDString("请录入“技能熟练度”。", "SkillDemandEditPlugin_1", "mmc-pmpd-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "confirm":
                confirmOp();
                break;
            default:
                break;
        }
    }

    /**
     * Builds one JSON object per row with the skill and proficiency primary keys (null if unset),
     * importance as a string, the id and a 1-based seq; for three rows, seq runs 1, 2, 3. The
     * array goes to the parent form before this view closes.
     */
    private void confirmOp() {
        DynamicObject dataEntity = getModel().getDataEntity(Boolean.TRUE);
        DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection(ENTRYENTITY);
        JSONArray param = new JSONArray();
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject row = entryentity.get(i);
            JSONObject rowJson = new JSONObject();
            DynamicObject skill = row.getDynamicObject(SKILL);
            rowJson.put(SKILL, Objects.isNull(skill) ? null : skill.getPkValue());
            DynamicObject skillprociency = row.getDynamicObject(SKILLPROCIENCY);
            rowJson.put(SKILLPROCIENCY, Objects.isNull(skillprociency) ? null : skillprociency.getPkValue());
            String skillimportantance = row.getString(SKILLIMPORTANTANCE);
            rowJson.put(SKILLIMPORTANTANCE, skillimportantance);
            Object id = row.get("entryid");
            rowJson.put("id",Objects.isNull(id) ? "0" : String.valueOf(id));
            rowJson.put("seq", i + 1);
            param.add(rowJson);
        }
        getView().returnDataToParent(param);
        getView().close();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent bfs) {
        // Properties other than the two registered fields fall through with no action.
        String name = bfs.getProperty().getName();
        switch (name) {
            case SKILL:
                skillBeforeF7Sel(bfs);
                break;
            case SKILLPROCIENCY:
                skillProcBeforeF7Sel(bfs);
                break;
        }
    }

    /**
     * Proficiency can only be picked after the row has a skill. The list is limited to the ids of
     * the rows in that skill definition's skillproficiencyentry; for example, rows 11 and 12 give
     * the filter id in {11, 12}. If the definition cannot be loaded, the method returns before
     * setting any filter or single selection.
     */
    private void skillProcBeforeF7Sel(BeforeF7SelectEvent evt) {
        ListShowParameter fsp = (ListShowParameter) evt.getFormShowParameter();
        int row = evt.getRow();
        DynamicObject skill = (DynamicObject) getModel().getValue(SKILL, row);
        if (Objects.isNull(skill)) {
            evt.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("请先选择技能。", "SkillDemandEditPlugin_2", "mmc-pmpd-formplugin", new Object[0]));
            return;
        }
        Object pkValue = skill.getPkValue();
        DynamicObject skillDefine = BusinessDataServiceHelper.loadSingleFromCache(pkValue,
            "mpdm_skilldefine");
        if (Objects.isNull(skillDefine)) {
            return;
        }
        DynamicObjectCollection entrys = skillDefine.getDynamicObjectCollection("skillproficiencyentry");
        Set<Object> ids = entrys.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("id", "in", ids);
        fsp.getListFilterParameter().setFilter(qFilter);
        fsp.setMultiSelect(false);
    }

    /**
     * Collects the skills of every row, the current one included, and hides them from the list.
     * With skills A and B already chosen, only other skills are offered; with no skills chosen,
     * the not-in set is empty.
     */
    private void skillBeforeF7Sel(BeforeF7SelectEvent bfs) {
        ListShowParameter fsp = (ListShowParameter) bfs.getFormShowParameter();
        DynamicObject bill = getModel().getDataEntity(Boolean.TRUE);
        DynamicObjectCollection preEntry = bill.getDynamicObjectCollection(ENTRYENTITY);
        Set<Object> ids = new HashSet<>();
        for (DynamicObject entry : preEntry) {
            DynamicObject skill = entry.getDynamicObject(SKILL);
            if (!Objects.isNull(skill)) {
                ids.add(skill.getPkValue());
            }
        }
        QFilter qFilter = new QFilter("id", "not in", ids);
        fsp.getListFilterParameter().setFilter(qFilter);
        fsp.setMultiSelect(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Each change in the set is handled by its own row, so a batch edit of several skill cells
        // clears the proficiency of each of those rows.
        for (ChangeData changeData : changeSet) {
            switch (name) {
                case SKILL:
                    clearSkillProficiency(changeData);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The proficiency list depends on the row's skill (see skillProcBeforeF7Sel), so after a skill
     * change the old proficiency is dropped and must be picked again from the new skill's list.
     */
    private void clearSkillProficiency(ChangeData cd) {
        int rowIndex = cd.getRowIndex();
        getModel().setValue(SKILLPROCIENCY, null, rowIndex);
    }
}
