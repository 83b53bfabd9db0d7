/*
 * Tests the budget adjustment bill that version update creates from budget bill 500, mostly
 * through the manufacturing cost detail page embedded under a tab. newAdjustment runs before each
 * test, so the adjustment and cost fields always hold a fresh, unsaved adjustment with the cost
 * tab selected. The detail page pushes rows to the adjustment bill: added rows, and modify or
 * delete rows picked from the source bill's entries. Before-values and the net change follow
 * edits. A submitted adjustment refuses these actions.
 */
package kd.pmc.pmpd.formplugin.budget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import static kd.pmc.ListRows.pks;
import standin.FormView;
import standin.Host;
import standin.Store;

/** The budget adjustment bill and its detail pages. */
class BudgetAdjustTest {

    /**
     * Reset before each test by newAdjustment; cost is the page embedded for pmpd_mfgcostbudget.
     */
    private FormView adjustment;
    private FormView cost;

    /** Version update of bill 500 from the list opens a new adjustment; its cost page is shown. */
    @BeforeEach
    void newAdjustment() {
        BudgetSeed.load("");
        ListView list = Host.openList("pmpd_budgetbill");
        list.select(500L);
        list.invokeOperation("versionupdate");
        adjustment = Host.top();
        ((Tab) adjustment.getControl("tabap")).select("pmpd_mfgcostbudget");
        cost = adjustment.embedded("pmpd_mfgcostbudget");
    }

    @Test
    void newAdjustmentStartsWithoutRowsAndKeepsThemOnceSaved() {
        assertEquals("pmpd_xbudgetbill", adjustment.getFormId());
        // A new adjustment has no entry rows but carries the source's budget number BB-1.
        assertEquals(0, adjustment.getModel().getEntryRowCount("entryentity"));
        assertEquals("BB-1", adjustment.getModel().getValue("budgetno"));
        assertEquals("pmpd_xbudgetbill_dtl", cost.getFormId());

        // Adding on the cost page creates one bill row. After save, that row is stored and still
        // shown both on the bill and on a freshly read cost page.
        cost.invokeOperation("add");
        assertTrue(adjustment.invokeOperation("save").isSuccess());
        Object pk = adjustment.getModel().getDataEntity().getPkValue();
        assertEquals(1, Store.get().loadById("pmpd_xbudgetbill", pk).getDynamicObjectCollection("entryentity").size());
        assertEquals(1, adjustment.getModel().getEntryRowCount("entryentity"));
        assertEquals(1, adjustment.embedded("pmpd_mfgcostbudget").getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void modifyAndDeletePushBudgetRowsWithBeforeValuesAndNetChange() {
        // bar_adjust opens a list of the source bill's entries of this type, 802 and 803; picking
        // 802 pushes a MODIFY row.
        cost.clickItem("bar_adjust", null);
        ListView entries = (ListView) Host.top();
        assertEquals("entryentity", entries.getListShowParameter().getSelectedEntity());
        assertEquals(Arrays.asList(802L, 803L), entryIds(entries));
        entries.pick(802L);

        DynamicObject modify = adjustment.getModel().getEntryRowEntity("entryentity", 0);
        assertEquals("MODIFY", modify.getString("adjusttype"));
        // The MODIFY row copies budget 60, before-budget 60 and rate 2 from entry 802, so net
        // adjustment starts at 0. It links back to entry 802 of bill 500 and to the cost inner
        // bill type.
        assertEquals(new BigDecimal("60"), modify.get("budgetamt"));
        assertEquals(new BigDecimal("60"), modify.get("beforebudgetamt"));
        assertEquals(new BigDecimal("2"), modify.get("beforerate"));
        assertEquals(0, BigDecimal.ZERO.compareTo(modify.getBigDecimal("netadjust")));
        assertEquals(802L, modify.get("srcbudgetentryid"));
        assertEquals(500L, modify.get("srcbudgetid"));
        assertEquals("pmpd_mfgcostbudget", modify.getDynamicObject("innerbillentityid").getString("number"));
        assertEquals(1, cost.getModel().getEntryRowCount("entryentity"));
        // Raising the budget to 72 on the cost page gives a net adjustment of 72 − 60 = 12 on the
        // bill row.
        cost.getModel().setValue("budgetamt", 72, 0);
        assertEquals(0, new BigDecimal("12").compareTo(adjustment.getModel().getEntryRowEntity("entryentity", 0).getBigDecimal("netadjust")));

        // Delete lists only 803, because 802 is already adjusted. The DELETE row zeroes amount and
        // hours, and nets 0 − 20 = −20 against the before amount.
        cost.clickItem("bar_delete", null);
        entries = (ListView) Host.top();
        assertEquals(Arrays.asList(803L), entryIds(entries));
        entries.pick(803L);
        DynamicObject delete = adjustment.getModel().getEntryRowEntity("entryentity", 1);
        assertEquals("DELETE", delete.getString("adjusttype"));
        assertEquals(BigDecimal.ZERO, delete.get("budgetamt"));
        assertEquals(BigDecimal.ZERO, delete.get("stdhours"));
        assertEquals(new BigDecimal("20"), delete.get("beforebudgetamt"));
        assertEquals(new BigDecimal("-20"), delete.get("netadjust"));
    }

    private static List<Object> entryIds(ListView list) {
        // Reads the pk of the second object in each entry row; the assertions compare these with
        // entry ids 802 and 803.
        return list.entryRows().stream().map(r -> r[1].getPkValue()).collect(Collectors.toList());
    }

    @Test
    void addedRowIsEditableLinkedToTheBillAndDeletedWithIt() {
        // An added row gets type ADD and is linked to its bill row through detailentryid; of the
        // fields checked, only budgetamt is editable.
        cost.invokeOperation("add");
        assertEquals("ADD", cost.getModel().getValue("adjusttype", 0));
        Object link = cost.getModel().getValue("detailentryid", 0);
        assertEquals(link, adjustment.getModel().getEntryRowEntity("entryentity", 0).getPkValue());
        assertEquals("ADD", adjustment.getModel().getValue("adjusttype", 0));
        assertTrue(cost.isEnabled("budgetamt", 0));
        assertFalse(cost.isEnabled("adjusttype", 0));
        assertFalse(cost.isEnabled("beforebudgetamt", 0));

        // Net adjustment equals the 15 entered, so an added row counts from zero.
        cost.getModel().setValue("budgetamt", 15, 0);
        assertEquals(new BigDecimal("15"), adjustment.getModel().getValue("budgetamt", 0));
        assertEquals(0, new BigDecimal("15").compareTo((BigDecimal) adjustment.getModel().getValue("netadjust", 0)));

        // Deleting the row on the cost page also removes its bill row.
        cost.clickRow("entryentity", 0);
        cost.invokeOperation("deleteentry");
        assertEquals(0, adjustment.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void addedRowF7sFollowTheProjectTheTypeAndTheOrg() {
        cost.invokeOperation("add");
        // The F7 lists come from the seed: WBS 21 to 23, cost items 41 and 42, and departments 51
        // and 52, which allow only a single selection.
        assertEquals(Arrays.asList(21L, 22L, 23L), pks(cost.openF7("wbsid", 0)));
        Host.top().close();
        assertEquals(Arrays.asList(41L, 42L), pks(cost.openF7("costitemid", 0)));
        Host.top().close();
        ListView depts = (ListView) cost.openF7("deptid", 0);
        assertEquals(Arrays.asList(51L, 52L), pks(depts));
        assertFalse(((ListShowParameter) depts.getFormShowParameter()).isMultiSelect());
    }


    @Test
    void submittedAdjustmentRefusesChanges() {
        // After submit, the cost page is taken again from the reselected tab. bar_adjust is
        // hidden, and clicking it opens nothing, so the adjustment stays on top.
        adjustment.invokeOperation("submit");
        ((Tab) adjustment.getControl("tabap")).select("pmpd_mfgcostbudget");
        cost = adjustment.embedded("pmpd_mfgcostbudget");
        assertFalse(cost.isVisible("bar_adjust"));

        cost.clickItem("bar_adjust", null);
        assertEquals(adjustment, Host.top());
        // Add fails, leaves no row, and shows the tip that the bill is not in temporary status.
        assertFalse(cost.invokeOperation("add").isSuccess());
        assertEquals(0, cost.getModel().getEntryRowCount("entryentity"));
        assertTrue(cost.messages().contains("tip: 当前单据非暂存状态，不允许操作。"));
    }
}
