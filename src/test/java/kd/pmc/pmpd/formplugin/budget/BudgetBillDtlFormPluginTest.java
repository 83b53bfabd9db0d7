/*
 * Tests the detail page that each budget type shows under a tab of budget bill 500. The page lists
 * only the bill rows of its own type, writes edits back to those rows and to the bill's totals,
 * can save the bill, can switch the cost page to a per-department view, and can send an inner bill
 * back. Each test loads BudgetSeed, appending AUDITOR when rights are needed, opens the bill with
 * BudgetSeed.bill and picks a page with detail.
 */
package kd.pmc.pmpd.formplugin.budget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import standin.FormView;
import standin.Host;
import standin.Store;

/** The detail page of one budget type: rows, edits written back, department view, save, send back. */
class BudgetBillDtlFormPluginTest {

    /**
     * Selects the tab named by the budget type, then takes the page embedded for it.
     */
    private static FormView detail(FormView bill, String type) {
        ((Tab) bill.getControl("tabap")).select(type);
        return bill.embedded(type);
    }

    @Test
    void editsOfTheTypesRowsAreWrittenBackToTheBill() {
        BudgetSeed.load("");
        FormView bill = BudgetSeed.bill();
        FormView material = detail(bill, "pmpd_materialbudget");
        // The material page shows its single row with a quantity column but no cost item column.
        assertEquals(1, material.getModel().getEntryRowCount("entryentity"));
        assertTrue(material.isVisible("qty"));
        assertFalse(material.isVisible("costitemid"));

        // Edits reach the bill: qty 12 on row 0 and material total 65. The grand total of 145 is
        // 65 plus the cost total of 80 seen in the save test.
        material.getModel().setValue("qty", 12, 0);
        material.getModel().setValue("budgetamt", 65, 0);
        assertEquals(new BigDecimal("12"), bill.getModel().getValue("qty", 0));
        assertEquals(new BigDecimal("65"), bill.getModel().getValue("materialtotal"));
        assertEquals(new BigDecimal("145"), bill.getModel().getValue("budgetgrandtotal"));
    }

    @Test
    void unsavedRowsOfTheBillGetTheirOwnLinkSoEditsReachTheRightRow() {
        BudgetSeed.load("");
        FormView bill = BudgetSeed.bill();
        // Two unsaved rows of inner bill type 202 are added to the bill, which brings the cost
        // page to four rows.
        for (int i = 0; i < 2; i++) {
            int row = bill.getModel().createNewEntryRow("entryentity");
            bill.getModel().setValue("innerbillentityid", 202L, row);
        }
        FormView cost = detail(bill, "pmpd_mfgcostbudget");
        assertEquals(4, cost.getModel().getEntryRowCount("entryentity"));
        // Cost page row 3 maps to bill row 4, not bill row 3, so each row needs its own link
        // rather than an index match; bill row 3 stays empty.
        cost.getModel().setValue("rate", 7, 3);
        assertEquals(new BigDecimal("7"), bill.getModel().getValue("rate", 4));
        assertNull(bill.getModel().getValue("rate", 3));
    }

    @Test
    void saveStoresTheRowsAndTotalsOnTheBill() {
        // AUDITOR rights make the save button visible; the last test shows that without them it is
        // hidden and fields are locked.
        BudgetSeed.load(BudgetSeed.AUDITOR);
        FormView material = detail(BudgetSeed.bill(), "pmpd_materialbudget");
        assertTrue(material.isVisible("save"));
        material.getModel().setValue("budgetamt", 65, 0);
        material.invokeOperation("save");

        // Save stores the row amount and both totals on bill 500: material 65 plus cost 80 gives
        // 145.
        DynamicObject stored = Store.get().loadById("pmpd_budgetbill", 500L);
        assertEquals(new BigDecimal("65"), stored.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("budgetamt"));
        assertEquals(new BigDecimal("80"), stored.getBigDecimal("costtotal"));
        assertEquals(new BigDecimal("145"), stored.getBigDecimal("budgetgrandtotal"));
        assertTrue(material.messages().contains("success: 保存成功。"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void departmentViewSumsCostItemsPerDepartment() {
        BudgetSeed.load("");
        FormView bill = BudgetSeed.bill();
        assertFalse(detail(bill, "pmpd_materialbudget").isVisible("viewmode"));
        FormView cost = detail(bill, "pmpd_mfgcostbudget");
        // Switching viewmode to dept builds a department grid with a department column, one fee
        // column per cost item and a total. The viewmode field is shown only on the cost page.
        cost.getModel().setValue("viewmode", "dept");

        List<Map<String, Object>> columns = (List<Map<String, Object>>) ((Map<String, Object>) cost.controlMetadata("entryentity_dept")).get("columns");
        assertEquals(Arrays.asList("部门", "Labour", "Power", "合计"), columns.stream().map(c -> c.get("name")).collect(Collectors.toList()));
        List<DynamicObject> rows = cost.getModel().getEntryEntity("entryentity_dept");
        assertEquals(Arrays.asList("Welding", "Paint"), rows.stream().map(r -> r.getString("deptname")).collect(Collectors.toList()));
        // fee_0 and fee_1 follow the column order Labour, Power. Welding has 60 of Labour and none
        // of Power; Paint totals 20.
        assertEquals(new BigDecimal("60"), rows.get(0).get("fee_0"));
        assertEquals(BigDecimal.ZERO, rows.get(0).get("fee_1"));
        assertEquals(new BigDecimal("20"), rows.get(1).get("total_amt"));
        assertFalse(cost.isVisible("entryentity"));

        // Back in normal mode, the plain grid shows again and the department grid is hidden.
        cost.getModel().setValue("viewmode", "normal");
        assertTrue(cost.isVisible("entryentity"));
        assertFalse(cost.isVisible("entryentity_dept"));
    }

    @Test
    void sendBackRecordsTheReasonUnauditsTheInnerBillAndLocksThePage() {
        BudgetSeed.load(BudgetSeed.AUDITOR);
        FormView bill = BudgetSeed.bill();
        FormView cost = detail(bill, "pmpd_mfgcostbudget");
        // Send back opens the reject record form for inner bill MC-1. Confirming with a reason
        // unaudits inner bill 702 to status A and marks it rejected. It sets the bill's second
        // scope row to B in both store and model, hides send back and locks the rate field.
        cost.clickItem("sentback", null);
        FormView reject = Host.top();
        assertEquals("pmpd_budgetrejectrecord_f", reject.getFormId());
        assertEquals("MC-1", reject.getModel().getValue("innerbillno"));

        reject.getModel().setValue("rejectreason", "Too high");
        ((Control) reject.getControl("btnok")).fireClick();

        DynamicObject inner = Store.get().loadById("pmpd_mfgcostbudget", 702L);
        assertEquals("A", inner.getString("billstatus"));
        assertTrue(inner.getBoolean("isrejected"));
        DynamicObject stored = Store.get().loadById("pmpd_budgetbill", 500L);
        assertEquals("B", stored.getDynamicObjectCollection("scopeentryentity").get(1).getString("scopebudgetstatus"));
        assertEquals("B", bill.getModel().getValue("scopebudgetstatus", 1));
        assertFalse(cost.isVisible("sentback"));
        assertFalse(cost.isEnabled("rate", 0));
        assertTrue(cost.messages().contains("success: 打回成功。"));
    }

    @Test
    void sendBackWhoseUnauditFailsLeavesTheScopeStatusStored() {
        BudgetSeed.load(BudgetSeed.AUDITOR);
        // Inner bill 702 is set to status A beforehand, so the unaudit during send back fails: the
        // scope row stays C and the last message is an error.
        DynamicObject inner = Store.get().loadById("pmpd_mfgcostbudget", 702L);
        inner.set("billstatus", "A");
        Store.get().save(inner);
        FormView cost = detail(BudgetSeed.bill(), "pmpd_mfgcostbudget");
        cost.clickItem("sentback", null);
        FormView reject = Host.top();
        reject.getModel().setValue("rejectreason", "Too high");
        ((Control) reject.getControl("btnok")).fireClick();

        DynamicObject stored = Store.get().loadById("pmpd_budgetbill", 500L);
        assertEquals("C", stored.getDynamicObjectCollection("scopeentryentity").get(1).getString("scopebudgetstatus"));
        assertTrue(cost.messages().get(cost.messages().size() - 1).startsWith("error: "));
    }

    @Test
    void withoutRightsThePageIsLockedAndAnAuditedBillRefusesSendBack() {
        BudgetSeed.load("");
        FormView bill = BudgetSeed.bill();
        FormView material = bill.embedded("pmpd_materialbudget");
        // Without AUDITOR rights, save is hidden and qty is locked.
        assertFalse(material.isVisible("save"));
        assertFalse(material.isEnabled("qty", 0));

        // Once the bill is set to C, send back shows the audited-bill tip and opens no dialog, so
        // the bill stays on top.
        bill.getModel().setValue("billstatus", "C");
        material.clickItem("sentback", null);
        assertEquals(bill, Host.top());
        assertTrue(material.messages().contains("tip: 项目预算单已审核，不允许执行此操作。"));
    }
}
