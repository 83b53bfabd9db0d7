/*
 * Duplicate checking of approach applications (pmpd_approachapplication). The configuration
 * (pmpd_appdistinctconf) holds the organisations and the start date that bound the check, and
 * rules, each a comma list of field keys in "selectfields". An application row is a duplicate of
 * another when they are equal on every field of at least one rule. The field keys are the column
 * aliases that the configuration form queries, mapped here to the application's properties.
 */
package kd.pmc.pmps.business.standplan;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>进场申请查重。</p>
 */
public class ApproachApplicationHelper {

    private static final String APPLICATION = "pmpd_approachapplication";

    private static final String DISTINCT_CONF = "pmpd_appdistinctconf";

    /**
     * Columns of the duplicate rows, in the names that the configuration form reads.
     */
    private static final String DISTINCT_PROPERTIES = "id pk,billno,customer,applicant,creator,applydate,createtime,"
        + "entryentity.id entryid,entryentity.seq seq,entryentity.equipment equipment,entryentity.fixmodel fixmodel,"
        + "entryentity.workcenter workcenter,entryentity.fixlevel fixlevel,entryentity.starttime starttime,"
        + "entryentity.endtime endtime,entryentity.duration duration,entryentity.resourceplanno resourceplanno";

    // 查重字段与进场申请属性的对应
    private static final Map<String, String> FIELD_PROPERTIES = new HashMap<>(16);

    static {
        FIELD_PROPERTIES.put("fcustomerid", "customer");
        FIELD_PROPERTIES.put("fequipmentid", "entryentity.equipment");
        FIELD_PROPERTIES.put("ffixmodelid", "entryentity.fixmodel");
        FIELD_PROPERTIES.put("fworkcenterid", "entryentity.workcenter");
        FIELD_PROPERTIES.put("ffixlevelid", "entryentity.fixlevel");
        FIELD_PROPERTIES.put("fstarttime", "entryentity.starttime");
        FIELD_PROPERTIES.put("fendtime", "entryentity.endtime");
        FIELD_PROPERTIES.put("fduration", "entryentity.duration");
        FIELD_PROPERTIES.put("fapplicantid", "applicant");
        FIELD_PROPERTIES.put("fcreatorid", "creator");
        FIELD_PROPERTIES.put("fapplydate", "applydate");
        FIELD_PROPERTIES.put("fcreatetime", "createtime");
    }

    private ApproachApplicationHelper() {
    }

    /**
     * 查询查重配置
     *
     * @return the saved configuration (its id), or null when none is saved
     */
    public static DynamicObject getDistinctConf() {
        return QueryServiceHelper.queryOne(DISTINCT_CONF, "id", null);
    }

    /**
     * 查询重复的进场申请分录
     *
     * @param conf 查重配置
     * @param item an application row, its values under the field keys
     * @param ownEntryIds the rows of the item's own application, which are never its duplicates
     * @return the entry ids of the rows of applications of the configuration's organisations
     *         (any, when it names none) starting on or after its start date, equal to the item on
     *         all the fields of any rule
     */
    public static Set<Object> getSameDataPks(DynamicObject conf, DynamicObject item, Set<Object> ownEntryIds) {
        Set<Object> pks = new HashSet<>(16);
        List<QFilter> bounds = new ArrayList<>(4);
        Set<Object> orgIds = new HashSet<>(16);
        for (DynamicObject org : conf.getDynamicObjectCollection("orgs")) {
            orgIds.add(org.getDynamicObject("fbasedataid").getPkValue());
        }
        if (!orgIds.isEmpty()) {
            bounds.add(new QFilter("org", "in", orgIds));
        }
        Date startdate = conf.getDate("startdate");
        if (startdate != null) {
            bounds.add(new QFilter("entryentity.starttime", ">=", startdate));
        }
        bounds.add(new QFilter("entryentity.id", "not in", ownEntryIds));
        for (DynamicObject rule : conf.getDynamicObjectCollection("entryentity")) {
            List<QFilter> filters = ruleFilters(rule.getString("selectfields"), item);
            if (filters == null) {
                continue;
            }
            filters.addAll(bounds);
            DynamicObjectCollection rows = QueryServiceHelper.query(APPLICATION, "entryentity.id entryid",
                filters.toArray(new QFilter[0]));
            for (DynamicObject row : rows) {
                pks.add(row.get("entryid"));
            }
        }
        return pks;
    }

    /**
     * The filters of a rule: each of its fields equal to the item's value; null when the rule has
     * no field, or the item has no value for one of them (an empty value matches nothing).
     */
    private static List<QFilter> ruleFilters(String selectfields, DynamicObject item) {
        if (StringUtils.isEmpty(selectfields)) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(4);
        for (String field : selectfields.split(",")) {
            String property = FIELD_PROPERTIES.get(field);
            Object value = item.get(field);
            if (property == null || value == null || "".equals(value)) {
                return null;
            }
            filters.add(new QFilter(property, "=", value));
        }
        return filters;
    }

    /**
     * 查询重复数据
     *
     * @param entryIds 进场申请分录Id
     * @return the rows by bill number and row: entryid, pk (the application), billno, customer, seq,
     *         equipment, fixmodel, fixlevel, starttime, endtime, workcenter, duration, applicant,
     *         creator, applydate, createtime, resourceplanno
     */
    public static DataSet queryDistinctData(Set<Object> entryIds) {
        return QueryServiceHelper.queryDataSet(ApproachApplicationHelper.class.getName(), APPLICATION,
            DISTINCT_PROPERTIES, new QFilter[] {new QFilter("entryentity.id", "in", entryIds)}, "billno,entryentity.seq");
    }
}
