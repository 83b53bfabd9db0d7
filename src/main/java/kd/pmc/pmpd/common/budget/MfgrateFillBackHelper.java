/*
 * Look-ups that fill the allocation-rate bill before its quote: the cost type that the accounting
 * organisation uses (the first enabled cost type of that organisation, by number), and the
 * resource that the project expense item (the cost item) names.
 */
package kd.pmc.pmpd.common.budget;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 分摊费率回填辅助：按核算组织取成本类型，按费用项取资源。
 */
public final class MfgrateFillBackHelper {

    private static final String ENTITY_COSTTYPE = "bd_costtype";
    private static final String ENTITY_COSTITEM = "pmpd_expenseitem";
    private static final String FIELD_RESOURCE = "resource";

    private MfgrateFillBackHelper() {
    }

    /**
     * The id of the accounting organisation's enabled cost type (the lowest number when it has
     * several); null when it has none, so that the caller keeps the current one.
     */
    public static Long findCosttypeIdByOrg(long acctOrgId) {
        if (acctOrgId == 0L) {
            return null;
        }
        QFilter[] filters = new QFilter[] {new QFilter("org", "=", acctOrgId), new QFilter("enable", "=", Boolean.TRUE)};
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_COSTTYPE, "id, number", filters, "number");
        return rows.isEmpty() ? null : rows.get(0).getLong("id");
    }

    /**
     * The id of the resource of the cost item (the project expense item's resource field, loaded
     * when the given object does not carry it); null when there is no cost item or no resource.
     */
    public static Long getResourceIdFromCostitem(DynamicObject costItem) {
        if (costItem == null) {
            return null;
        }
        DynamicObject item = costItem;
        if (!item.containsProperty(FIELD_RESOURCE)) {
            item = BusinessDataServiceHelper.loadSingle(costItem.getPkValue(), ENTITY_COSTITEM);
        }
        DynamicObject resource = item == null ? null : item.getDynamicObject(FIELD_RESOURCE);
        return resource == null ? null : resource.getLong("id");
    }
}
