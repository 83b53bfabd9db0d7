/*
 * Stand-in for another application's helper (mpdm): the production departments of an org, the
 * bos_adminorg rows of that org marked as production departments.
 */
package kd.bd.mpdm.business.productdept;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProductDeptQueryHelper {

    /** A new, mutable set of the org's production department ids. */
    public static Set<Long> getProductDeptIds(Long orgId) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_adminorg", "id",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("isproductdept", "=", Boolean.TRUE)})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
