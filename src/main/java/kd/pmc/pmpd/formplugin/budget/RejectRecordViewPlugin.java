/*
 * Fills the modal viewer's grid with the saved reject records of one budget bill. After data
 * binding, loadRejectRecords queries pmpd_budgetrejectrecord by the bill id and, if one was given,
 * the entity-type number, newest first. It clears any existing rows and then resolves entity ids
 * the records lack by looking up their type numbers in bos_entityobject with a single query. It
 * then writes one grid row per record. The close button only closes the form.
 */
package kd.pmc.pmpd.formplugin.budget;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 预算打回记录-打回记录查看弹窗（pmpd_budgetrejectrecord_v）。
 *
 * 打回记录从 pmpd_budgetrejectrecord 实体查询。
 * 弹窗开启方式：参考 RejectRecordViewHelper，由父页面传入 budgetBillId + innerBillTypeEntity。
 */
public class RejectRecordViewPlugin extends AbstractFormPlugin {

    private static final String ENTITY_KEY = "pmpd_budgetrejectrecord";
    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * Field keys on pmpd_budgetrejectrecord; the type field holds the entity-object number as a
     * string, not an id.
     */
    private static final String Q_FIELD_BILL_ID = "budgetbillid";
    private static final String Q_FIELD_INNER_BILL_TYPE_ENTITY = "innerbilltypeentity";
    private static final String Q_FIELD_OPDATE = "opdate";
    private static final String Q_FIELD_USERNAME = "username";
    private static final String Q_FIELD_REASON = "rejectreason";

    // pmpd_budgetrejectrecord 查询字段
    private static final String[] SELECT_FIELDS = new String[]{
            "innerbilltypeentity",
            "opdate",
            "username",
            "rejectreason",
            "innerbillentityid"
    };
    /**
     * Field keys of the entry grid; the entity-id and reason keys have the same names as the
     * record fields.
     */
    private static final String E_FIELD_SEQ = "seq";
    private static final String E_FIELD_INNER_ENTITY_ID = "innerbillentityid";
    private static final String E_FIELD_REJECT_TIME = "rejecttime";
    private static final String E_FIELD_REJECT_PERSON = "rejectperson";
    private static final String E_FIELD_REJECT_REASON = "rejectreason";

    private static final String KEY_BTN_CLOSE = "btnclose";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(KEY_BTN_CLOSE);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        loadRejectRecords();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Control) {
            String key = ((Control) source).getKey();
            if (KEY_BTN_CLOSE.equals(key)) {
                getView().close();
            }
        }
    }

    /**
     * 从 pmpd_budgetrejectrecord 实体查询打回记录，填充 entryentity。
     * budgetBillId 通过 FormShowParameter customParam 传入。
     * innerBillTypeEntity 为可选参数：传入时同时过滤明细实体类型；不传时返回该 budgetbillid 下全部记录。
     * 按操作时间 opdate 降序。
     */
    private void loadRejectRecords() {
        FormShowParameter showParam = getView().getFormShowParameter();
        Object budgetBillId = showParam.getCustomParam("budgetBillId");
        // Without a bill id no query runs and the grid keeps whatever was bound.
        if (budgetBillId == null) {
            return;
        }
        String innerBillTypeEntity = (String) showParam.getCustomParam("innerBillTypeEntity");
        List<QFilter> filterList = new ArrayList<>(2);
        filterList.add(new QFilter(Q_FIELD_BILL_ID, "=", budgetBillId));
        // A blank type adds no second filter, so every record of the bill is returned.
        if (StringUtils.isNotBlank(innerBillTypeEntity)) {
            filterList.add(new QFilter(Q_FIELD_INNER_BILL_TYPE_ENTITY, "=", innerBillTypeEntity));
        }
        // The fields are joined into one comma-separated select list, and sorting by opdate
        // descending puts the newest reject in the first row.
        DynamicObjectCollection records = QueryServiceHelper.query(
                ENTITY_KEY,
                String.join(",", SELECT_FIELDS),
                filterList.toArray(new QFilter[0]),
                Q_FIELD_OPDATE + " desc");
        // An empty result returns before the grid is cleared, so rows already present stay as they
        // are.
        if (records == null || records.isEmpty()) {
            return;
        }
        int currentRowCount = getModel().getEntryRowCount(ENTRY_ENTITY);
        if (currentRowCount > 0) {
            // Builds the indexes of every current row, for example {0,1,2} for three rows, so that
            // a reload replaces the rows rather than appending duplicates.
            int[] indexes = new int[currentRowCount];
            for (int i = 0; i < currentRowCount; i++) {
                indexes[i] = i;
            }
            getModel().deleteEntryRows(ENTRY_ENTITY, indexes);
        }
        // 根据 innerbilltypeentity（bos_entityobject.number）查找 entityobject 的 id，
        // 补全原始数据中 innerbillentityid 为空或 0 的情况。
        Set<String> innerBillTypes = new LinkedHashSet<>();
        // The LinkedHashSet keeps each distinct non-empty type once, so five records of two types
        // need only two numbers in the lookup.
        for (DynamicObject record : records) {
            String type = record.getString(Q_FIELD_INNER_BILL_TYPE_ENTITY);
            if (type != null && !type.isEmpty()) {
                innerBillTypes.add(type);
            }
        }
        // The size times 4/3 plus 1 keeps the map under the default 0.75 load factor; for example,
        // two types give a capacity of 3.
        Map<String, Object> typeToEntityId = new HashMap<>(innerBillTypes.size() * 4 / 3 + 1);
        if (!innerBillTypes.isEmpty()) {
            // A single "in" query resolves all type numbers at once instead of one query per
            // record.
            QFilter typeFilter = new QFilter("number", "in", innerBillTypes.toArray());
            DynamicObjectCollection entityObjs = QueryServiceHelper.query(
                    "bos_entityobject",
                    "id,number",
                    new QFilter[]{typeFilter});
            if (entityObjs != null) {
                for (DynamicObject obj : entityObjs) {
                    // If two entity objects share a number, the one read later wins.
                    typeToEntityId.put(obj.getString("number"), obj.get("id"));
                }
            }
        }
        for (DynamicObject record : records) {
            int rowIndex = getModel().createNewEntryRow(ENTRY_ENTITY);
            // 优先用 record 自带的 innerbillentityid，若为空或 0 则用 innerbilltypeentity 查出的 id 兜底
            Object innerEntityId = record.get(E_FIELD_INNER_ENTITY_ID);
            // A null id or one whose text is "0" (which also covers a numeric zero) falls back to
            // the id found by type number; an unknown type leaves it null.
            if (innerEntityId == null || "0".equals(innerEntityId.toString())) {
                String innerBillType = record.getString(Q_FIELD_INNER_BILL_TYPE_ENTITY);
                innerEntityId = typeToEntityId.get(innerBillType);
            }
            // A still-null id leaves that grid cell empty instead of setting null.
            if (innerEntityId != null) {
                getModel().setValue(E_FIELD_INNER_ENTITY_ID, innerEntityId, rowIndex);
            }
            // opdate becomes the reject time, and the stored username text becomes the reject
            // person.
            getModel().setValue(E_FIELD_REJECT_TIME, record.get(Q_FIELD_OPDATE), rowIndex);
            getModel().setValue(E_FIELD_REJECT_PERSON, record.getString(Q_FIELD_USERNAME), rowIndex);
            getModel().setValue(E_FIELD_REJECT_REASON, record.getString(Q_FIELD_REASON), rowIndex);
        }
        // Refreshes the grid once, after all rows are written.
        getView().updateView(ENTRY_ENTITY);
    }
}
