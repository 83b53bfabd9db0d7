/*
 * Checks the task form's lookups and detail link. The parent task, stage and responsible person
 * lookups are each refused with a tip until a business is chosen. Once it is, the parent tasks are
 * those of that business and the people are its team members. The stages come from the business's
 * strategy, or are all stages when it has none. Picking a person fills the department, and viewing
 * the business detail opens its bill in a new main tab.
 */
package kd.pmc.pmps.formplugin.businesstask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.mvc.list.ListView;
import standin.FormView;
import standin.Host;
import standin.Seed;

/** The task's lookups limited by its business opportunity, department and detail link. */
class BusinessTaskEditPluginTest {

    /**
     * Reopened by seed before each test.
     */
    private FormView view;

    @BeforeEach
    void seed() {
        // User 1 has departments 101 then 100. Strategy 60 lists stage 51 twice and 50 once, plus
        // an entry with no stage. Business 10 uses that strategy with members 1 and 2, and
        // business 11 has no strategy.
        Seed.load("{user: 1, org: 100, data: {bos_org: [{id: 100, number: 'HQ'}, {id: 101, number: 'P2'}],"
                + " bos_user: [{id: 1, number: 'u1', entryentity: [{dpt: 101}, {dpt: 100}]}, {id: 2, number: 'u2'}, {id: 3, number: 'u3'}],"
                + " pmps_businessstage: [{id: 50, number: 'S1'}, {id: 51, number: 'S2'}, {id: 52, number: 'S3'}],"
                + " pmps_businessstrategy: [{id: 60, number: 'ST',"
                + "  businessstageentryentity: [{bizopportunityphase: 51}, {bizopportunityphase: 50}, {bizopportunityphase: 51}, {}]}],"
                + " pmps_businessmanage: [{id: 10, businessstrategyid: 60, boteam: [{memberid: 1}, {memberid: 2}]},"
                + "  {id: 11, boteam: [{memberid: 3}]}],"
                + " pmps_businesstask: [{id: 40, billno: 'T1', business: 10}, {id: 41, billno: 'T2', business: 11}]}}");
        view = Host.open("pmps_businesstask");
    }

    /**
     * Collects the primary keys the lookup offers; it throws NullPointerException if the lookup is
     * refused.
     */
    private List<Object> offered(String field) {
        return ((ListView) view.openF7(field, -1)).rows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void taskLookupsFollowTheBusinessAndThePersonBringsTheDepartment() {
        view.getModel().setValue("business", 10L);
        // Task 41 belongs to business 11, so it is left out.
        assertEquals(Arrays.asList(40L), offered("uptaskid"));
        // Each stage appears once and in ascending order, although 51 comes first and twice in the
        // strategy. The empty entry and stage 52 are left out.
        assertEquals(Arrays.asList(50L, 51L), offered("bizopportunityphase"));
        // User 3 is not in business 10's team.
        assertEquals(Arrays.asList(1L, 2L), offered("responsperson"));
        ((ListView) Host.top()).pick(1L);
        // The first of user 1's departments, 101, is filled in, not 100.
        assertEquals(101L, ((DynamicObject) view.getModel().getValue("responsdepartment")).getPkValue());

        view.getModel().setValue("responsperson", 2L);
        // User 2 has no department rows, so the earlier department 101 stays.
        assertEquals(101L, ((DynamicObject) view.getModel().getValue("responsdepartment")).getPkValue());
    }

    @Test
    void everyLookupNeedsTheBusinessFirst() {
        assertNull(view.openF7("uptaskid", -1));
        assertNull(view.openF7("bizopportunityphase", -1));
        assertNull(view.openF7("responsperson", -1));
        // One tip per refused lookup, in the order the lookups were opened.
        assertEquals(Arrays.asList("tip: 请先选择商机号，再选择上级任务。", "tip: 请先选择商机号，再选择商机阶段。",
                "tip: 请先选择商机号，再选择责任人。"), view.messages());
    }

    @Test
    void businessWithoutStrategyOffersEveryStage() {
        view.getModel().setValue("business", 11L);
        // With no strategy, every seeded stage is offered.
        assertEquals(Arrays.asList(50L, 51L, 52L), offered("bizopportunityphase"));
    }

    @Test
    void businessDetailOpensTheOpportunityBillInANewTab() {
        view.getModel().setValue("business", 10L);
        view.viewDetail("business");
        BillShowParameter shown = (BillShowParameter) view.shownForms().get(0);
        // Exactly one form is shown, and it is the business bill rather than a list.
        assertEquals(1, view.shownForms().size());
        assertEquals("pmps_bismanage", shown.getFormId());
        assertEquals(10L, shown.getPkId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        // The bill opens as a main new tab inside the container keyed tabap.
        assertEquals("tabap", shown.getOpenStyle().getTargetKey());
        // The topmost form now holds business 10's data.
        assertEquals(10L, Host.top().getModel().getDataEntity().getPkValue());
    }
}
