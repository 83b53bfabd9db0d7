/*
 * Drives the business offer form through its seeded data and checks what its plugin does. Picking
 * a cost estimate into a biscostestimate row copies the estimate's number, subtotals and five
 * child cost grids into that row. The row subtotals add up into the five header cost fields, and
 * datacost stays locked while any row exists. The estimate list is filtered by org, by business
 * and by estimates already in use. The business and plan lookups are filtered, and a plan from
 * another business is cleared.
 */
package kd.pmc.pmps.formplugin.businessoffer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;
import static kd.pmc.ListRows.pks;
import standin.FormView;
import standin.Host;
import standin.Seed;

/** Cost estimates picked into the business offer, with subtotals and header totals. */
class BusinessOfferFormPluginTest {

    /**
     * Reopened by seed before each test, so no test sees another's rows or messages.
     */
    private FormView view;

    @BeforeEach
    void seed() {
        // User 1 is in the teams of businesses 10 and 12 but not 11, and plan 21 belongs to
        // business 12. Estimates 30 and 31 are in org 100 and 32 in org 101. Estimate 30's header
        // costs match its grids: materials 100 + 200 = 300, labour 50, devices 8, outsourcing 4
        // and other 20.
        Seed.load("{user: 1, org: 100, data: {bos_org: [{id: 100, number: 'HQ'}, {id: 101, number: 'P2'}],"
                + " bos_user: [{id: 1, number: 'u1'}, {id: 2, number: 'u2'}],"
                + " pmps_businessmanage: [{id: 10, boteam: [{memberid: 1}]}, {id: 11, boteam: [{memberid: 2}]},"
                + "  {id: 12, boteam: [{memberid: 2}, {memberid: 1}]}],"
                + " pmps_businessofferplan: [{id: 20, number: 'PL1', businessno: 10}, {id: 21, number: 'PL2', businessno: 12}],"
                + " pmps_biscostestimate: [{id: 30, billno: 'CE1', org: 100, datacost: 300, artificialcost: 50,"
                + "   equipmentcost: 8, extprocesscost: 4, otherdirectcost: 20,"
                + "   materielcost: [{materielno: 'M1', quantity: 1, price: 100, amount: 100}, {materielno: 'M2', amount: 200}],"
                + "   manmadecost: [{kind: 'dev', ramount: 50}], devicecost: [{deviceno: 'D1', deviceamount: 8}],"
                + "   extprocesscostentity: [{outprocess: 'paint', outamount: 4}], otherdirectcostentity: [{costname: 'trip', otheramount: 20}]},"
                + "  {id: 31, billno: 'CE2', org: 100, datacost: 40, materielcost: [{materielno: 'M3', amount: 40}]},"
                + "  {id: 32, billno: 'CE3', org: 101, datacost: 7}]}}");
        view = Host.open("pmps_businessoffer");
    }


    /**
     * Returns null when the click opens no list, which is how the org check is observed.
     */
    private ListView pickEstimateList(int row) {
        // The offer row is focused first, so the click and the later pick act on that row.
        view.clickRow("biscostestimate", row);
        ((Control) view.getControl("ebillnoid")).fireClick();
        return Host.top() instanceof ListView ? (ListView) Host.top() : null;
    }

    private void importEstimate(int row, long estimateId) {
        // Adds at most one row, so rows must be imported in index order: row may be at most the
        // current row count.
        if (view.getModel().getEntryRowCount("biscostestimate") <= row) {
            view.getModel().createNewEntryRow("biscostestimate");
        }
        // Throws NullPointerException when the list was refused.
        pickEstimateList(row).pick(estimateId);
    }

    /**
     * Amounts are compared with compareTo rather than equals, so a different scale does not fail
     * the checks.
     */
    private BigDecimal value(String key) {
        return (BigDecimal) view.getModel().getValue(key);
    }

    private BigDecimal value(String key, int row) {
        return (BigDecimal) view.getModel().getValue(key, row);
    }

    @Test
    void pickedEstimateFillsOfferRowWithItsCostEntriesAndTotals() {
        view.getModel().setValue("org", 100L);
        ((ListView) view.openF7("businessid", -1)).pick(12L);
        ((ListView) view.openF7("offerplanid", -1)).pick(21L);
        // Org 100 and business 12 are set, so estimate 30 is on offer.
        importEstimate(0, 30L);

        DynamicObject row = view.getModel().getEntryRowEntity("biscostestimate", 0);
        assertEquals(30L, row.getLong("eid"));
        assertEquals("CE1", row.getString("ebillnoid"));
        assertEquals(0, new BigDecimal(300).compareTo(row.getBigDecimal("tdatacost")));
        DynamicObjectCollection materials = row.getDynamicObjectCollection("materielcost");
        assertEquals(Arrays.asList("M1", "M2"), materials.stream().map(m -> m.getString("materielno")).collect(Collectors.toList()));
        assertEquals(0, BigDecimal.ONE.compareTo(materials.get(0).getBigDecimal("quantity")));
        assertEquals("dev", row.getDynamicObjectCollection("manmadecost").get(0).getString("kind"));
        assertEquals("D1", row.getDynamicObjectCollection("devicecost").get(0).getString("deviceno"));
        assertEquals("paint", row.getDynamicObjectCollection("extprocesscostentity").get(0).getString("outprocess"));
        assertEquals("trip", row.getDynamicObjectCollection("otherdirectcostentity").get(0).getString("costname"));
        // The exact text "[300, 50, 8, 4, 20]" is expected, so the header amounts must also come
        // out with scale 0.
        assertEquals("[300, 50, 8, 4, 20]", Arrays.asList(value("datacost"), value("artificialcost"), value("equipmentcost"),
                value("extprocesscost"), value("otherdirectcost")).toString());
        // Datacost is locked while the grid holds an imported row.
        assertFalse(view.isEnabled("datacost"));
        // Importing an estimate leaves the chosen plan in place.
        assertEquals(21L, ((DynamicObject) view.getModel().getValue("offerplanid")).getPkValue());

        importEstimate(1, 31L);
        // The header total is the sum over rows: 300 from estimate 30 plus 40 from estimate 31
        // gives 340.
        assertEquals(0, new BigDecimal(340).compareTo(value("datacost")));
    }

    @Test
    void estimateListOffersUnusedEstimatesOfTheOrgOnlyOnceBusinessIsChosen() {
        view.getModel().createNewEntryRow("biscostestimate");
        // No org is set yet, so the list is refused with a single error message.
        assertNull(pickEstimateList(0));
        assertEquals(Arrays.asList("error: 请选择项目组织。"), view.messages());

        view.getModel().setValue("org", 100L);
        ListView list = pickEstimateList(0);
        // With an org but no business, the list opens empty.
        assertTrue(list.rows().isEmpty());
        list.close();

        view.getModel().setValue("businessid", 10L);
        // Estimate 32 is left out because it belongs to org 101.
        assertEquals(Arrays.asList(30L, 31L), pks(pickEstimateList(0)));
        ((ListView) Host.top()).pick(30L);
        view.getModel().createNewEntryRow("biscostestimate");
        // Estimate 30 is already used by row 0, so row 1 is offered only 31.
        assertEquals(Arrays.asList(31L), pks(pickEstimateList(1)));
    }

    @Test
    void childAmountsKeepSubtotalsAndHeaderTotalsInStep() {
        view.getModel().setValue("org", 100L);
        view.getModel().setValue("businessid", 10L);
        importEstimate(0, 30L);
        importEstimate(1, 31L);

        view.clickRow("biscostestimate", 0);
        // Deletes M2 (200) from row 0, leaving 300 - 200 = 100 in that row and 100 + 40 = 140 in
        // the header.
        view.deleteRows("materielcost", 1);
        assertEquals(0, new BigDecimal(100).compareTo(value("tdatacost", 0)));
        assertEquals(0, new BigDecimal(140).compareTo(value("datacost")));
        view.deleteRows("otherdirectcostentity", 0);
        // The row's only other-cost line is gone, so both the row subtotal and the header become
        // zero, not null.
        assertEquals(0, BigDecimal.ZERO.compareTo(value("totherdirectcost", 0)));
        assertEquals(0, BigDecimal.ZERO.compareTo(value("otherdirectcost")));

        view.getModel().createNewEntryRow("manmadecost");
        // The new labour line brings row 0 to 50 + 30 = 80. Estimate 31 has no labour cost, so the
        // header is also 80.
        view.getModel().setValue("ramount", 30, 1);
        assertEquals(0, new BigDecimal(80).compareTo(value("tartificialcost", 0)));
        assertEquals(0, new BigDecimal(80).compareTo(value("artificialcost")));
        // Index 0 here is the material line of the focused offer row 0. M1 drops from 100 to 60,
        // so row 0 is 60, row 1 stays 40 and the header is 100.
        view.getModel().setValue("amount", 60, 0);
        assertEquals(0, new BigDecimal(60).compareTo(value("tdatacost", 0)));
        assertEquals(0, new BigDecimal(40).compareTo(value("tdatacost", 1)));
        assertEquals(0, new BigDecimal(100).compareTo(value("datacost")));
    }

    @Test
    void deletedOfferRowsTakeTheirSubtotalsOffTheHeaderAndAnEmptyGridUnlocksIt() {
        view.getModel().setValue("org", 100L);
        view.getModel().setValue("businessid", 10L);
        importEstimate(0, 30L);
        importEstimate(1, 31L);

        view.deleteRows("biscostestimate", 0);
        // Only estimate 31's 40 of data cost is left, and its other costs were never set, so they
        // are zero.
        assertEquals("[40, 0, 0, 0, 0]", Arrays.asList(value("datacost"), value("artificialcost"), value("equipmentcost"),
                value("extprocesscost"), value("otherdirectcost")).toString());
        assertFalse(view.isEnabled("datacost"));
        // There is one row left, so a new row 1 is added. Estimate 30 can be picked again because
        // the row that used it was deleted.
        importEstimate(1, 30L);
        view.deleteRows("biscostestimate", 0, 1);
        assertEquals(0, BigDecimal.ZERO.compareTo(value("datacost")));
        // Once the grid is empty, the header total is zero and datacost can be edited again.
        assertTrue(view.isEnabled("datacost"));
    }

    @Test
    void businessAndPlanListsAreFilteredAndAForeignPlanIsCleared() {
        // Business 11 is missing because user 1 is not in its team.
        assertEquals(Arrays.asList(10L, 12L), pks(view.openF7("businessid", -1)));
        ((ListView) Host.top()).pick(10L);
        // Only plans of the chosen business 10 are offered.
        assertEquals(Arrays.asList(20L), pks(view.openF7("offerplanid", -1)));
        ((ListView) Host.top()).pick(20L);

        ((ListView) view.openF7("businessid", -1)).pick(10L);
        // Picking the same business again keeps the plan.
        assertEquals(20L, ((DynamicObject) view.getModel().getValue("offerplanid")).getPkValue());
        ((ListView) view.openF7("businessid", -1)).pick(12L);
        // Plan 20 belongs to business 10, so switching to 12 clears it.
        assertNull(view.getModel().getValue("offerplanid"));

        view.getModel().setValue("businessid", null);
        // Without a business, the plan list is empty rather than unfiltered.
        assertTrue(((ListView) view.openF7("offerplanid", -1)).rows().isEmpty());
    }
}
