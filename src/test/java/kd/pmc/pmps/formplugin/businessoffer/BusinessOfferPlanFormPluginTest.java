/*
 * Checks the offer plan form against a store that already holds plan 20 with number PL1 in org
 * 100. The business lookup offers only businesses whose team includes the current user. Save and
 * submit refuse a number already used by another plan of the same managing org, while the same
 * number in another org, or a plan's own number, passes. A plan without a managing org fails the
 * required check.
 */
package kd.pmc.pmps.formplugin.businessoffer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import standin.FormView;
import standin.Host;
import standin.Seed;
import standin.Store;

/** The offer plan's business list and its number, unique within the managing org. */
class BusinessOfferPlanFormPluginTest {

    @BeforeEach
    void seed() {
        // User 1 is a team member of business 10 only.
        Seed.load("{user: 1, org: 100, data: {bos_org: [{id: 100, number: 'HQ'}, {id: 101, number: 'P2'}],"
                + " bos_user: [{id: 1, number: 'u1'}, {id: 2, number: 'u2'}],"
                + " pmps_businessmanage: [{id: 10, boteam: [{memberid: 1}]}, {id: 11, boteam: [{memberid: 2}]}],"
                + " pmps_businessofferplan: [{id: 20, number: 'PL1', manageorg: 100, businessno: 10}]}}");
    }

    @Test
    void newPlanIsSavedWithBusinessOfTheUsersTeamAndAFreeNumber() {
        FormView view = Host.open("pmps_businessofferplan");
        ListView businesses = (ListView) view.openF7("businessno", -1);
        // Business 11's team holds only user 2, so it is not offered.
        assertEquals(Collections.singletonList(10L), businesses.rows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        businesses.pick(10L);
        view.getModel().setValue("number", "PL2");
        view.getModel().setValue("manageorg", 100L);

        assertTrue(view.invokeOperation("save").isSuccess());
        Object pk = view.getModel().getDataEntity().getPkValue();
        // Reads the plan back from the store, proving that the save persisted the chosen number.
        assertEquals("PL2", Store.get().loadById("pmps_businessofferplan", pk).getString("number"));
    }

    @Test
    void numberUsedByAnotherPlanOfTheSameOrgIsRefused() {
        FormView view = Host.open("pmps_businessofferplan");
        view.getModel().setValue("number", "PL1");
        view.getModel().setValue("manageorg", 100L);
        assertFalse(view.invokeOperation("submit").isSuccess());
        assertFalse(view.invokeOperation("save").isSuccess());
        // Submit and save each give the same duplicate tip, so two equal messages are expected.
        assertEquals(Arrays.asList("tip: 在同一项目组织内报价方案号不可重复。", "tip: 在同一项目组织内报价方案号不可重复。"), view.messages());

        view.getModel().setValue("manageorg", 101L);
        // Uniqueness holds per org, so PL1 is accepted in org 101.
        assertTrue(view.invokeOperation("save").isSuccess());

        FormView stored = Host.open("pmps_businessofferplan", 20L);
        // Plan 20 itself passes the check; its own stored number does not count as a duplicate.
        assertTrue(stored.invokeOperation("submit").isSuccess());
    }

    @Test
    void planWithoutManagingOrgIsRefusedByTheRequiredCheck() {
        FormView view = Host.open("pmps_businessofferplan");
        view.getModel().setValue("number", "PL2");
        assertFalse(view.invokeOperation("save").isSuccess());
        // Only the required-field error is expected, with no duplicate tip.
        assertEquals(Arrays.asList("error: required: manageorg"), view.messages());
    }
}
