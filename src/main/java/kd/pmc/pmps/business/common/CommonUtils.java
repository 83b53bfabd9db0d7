/*
 * Filters shared by the pre-sales forms: the business opportunities that an offer, an offer plan
 * or a task may be tied to (those whose team has the signed-in user among its members), and the
 * offer plans of one business opportunity.
 */
package kd.pmc.pmps.business.common;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * <p>售前通用过滤条件。</p>
 */
public class CommonUtils {

    private CommonUtils() {
    }

    /**
     * The business opportunities the signed-in user may use: those whose team rows ("boteam")
     * name the user as a member.
     */
    public static QFilter getBusinessNoData() {
        return new QFilter("boteam.memberid", "=", RequestContext.get().getCurrUserId());
    }

    /**
     * The offer plans (pmps_businessofferplan) of the business; with no business none passes.
     */
    public static QFilter getOffPlan(DynamicObject business) {
        Object businessId = business == null ? 0L : business.getPkValue();
        return new QFilter("businessno", "=", businessId);
    }
}
