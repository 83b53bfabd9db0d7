/*
 * Checks the reject records of budget bill 500 and the dialog that adds a new one. The seed adds
 * two records for bill 500 with different inner bill types and one for bill 999. Opening the list
 * from the bill shows only bill 500's records, newest first, and a type filter narrows them
 * further. The dialog insists on a reason. On OK it saves a record built from its custom
 * parameters and returns TRUE, while Cancel returns FALSE and saves nothing.
 */
package kd.pmc.pmpd.formplugin.budget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import standin.FormView;
import standin.Host;
import standin.Store;

/** A bill's reject records, and the dialog that records a send back. */
class RejectRecordTest {

    @BeforeEach
    void seed() {
        // Of the two records for bill 500, the mfgcost one has the later opdate. The third record
        // belongs to bill 999 and must never appear.
        BudgetSeed.load(", pmpd_budgetrejectrecord: ["
                + "{budgetbillid: 500, innerbilltypeentity: 'pmpd_materialbudget', innerbillentityid: 201, opdate: '2024-01-05', username: 'Bob', rejectreason: 'old'},"
                + "{budgetbillid: 500, innerbilltypeentity: 'pmpd_mfgcostbudget', opdate: '2024-03-01', username: 'Ann', rejectreason: 'new'},"
                + "{budgetbillid: 999, innerbilltypeentity: 'pmpd_mfgcostbudget', opdate: '2024-02-01', rejectreason: 'other bill'}]");
    }

    @Test
    void billShowsItsRejectRecordsNewestFirst() {
        FormView bill = BudgetSeed.bill();
        bill.clickItem("btnrejectrecord", null);
        FormView records = Host.top();
        assertEquals("pmpd_budgetrejectrecord_v", records.getFormId());
        // The list is ordered by opdate descending, and the rejectperson column is filled from the
        // stored username.
        assertEquals(Arrays.asList("new", "old"), column(records, "rejectreason"));
        assertEquals(Arrays.asList("Ann", "Bob"), column(records, "rejectperson"));
        assertEquals(Arrays.asList(202L, 201L), records.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getDynamicObject("innerbillentityid").getPkValue()).collect(Collectors.toList()));

        ((Control) records.getControl("btnclose")).fireClick();
        assertTrue(records.isClosed());
        // Passing an inner bill type keeps only bill 500's material-budget record.
        RejectRecordViewHelper.showRejectRecordView(bill, 500L, "pmpd_materialbudget");
        assertEquals(Arrays.asList("old"), column(Host.top(), "rejectreason"));
    }

    private static List<Object> column(FormView view, String field) {
        return view.getModel().getEntryEntity("entryentity").stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    /**
     * No inner bill type is passed. The test expects the saved record to carry pmpd_mfgcostbudget
     * for inner entity 202 anyway.
     */
    private static FormView dialog() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pmpd_budgetrejectrecord_f");
        parameter.setCustomParam("budgetBillId", 500L);
        parameter.setCustomParam("budgetBillNo", "BB-1");
        parameter.setCustomParam("innerBillEntityId", 202L);
        parameter.setCustomParam("innerBillId", 702L);
        parameter.setCustomParam("innerBillNo", "MC-1");
        return Host.open(parameter, null);
    }

    @Test
    void okNeedsAReasonThenSavesTheRecordAndReturnsTrue() {
        FormView dialog = dialog();
        // The creater field defaults to the current user.
        assertEquals("Alice", ((DynamicObject) dialog.getModel().getValue("creater")).getString("name"));
        ((Control) dialog.getControl("btnok")).fireClick();
        assertFalse(dialog.isClosed());
        assertTrue(dialog.messages().contains("tip: 请填写打回原因。"));

        dialog.getModel().setValue("rejectreason", "Too high");
        ((Control) dialog.getControl("btnok")).fireClick();
        assertTrue(dialog.isClosed());
        assertEquals(Boolean.TRUE, dialog.getReturnData());
        // The new record is the last of four: three seeded plus this one. It copies the reason,
        // the inner bill fields and the user's name, with opname fixed.
        List<DynamicObject> saved = Store.get().loadAll("pmpd_budgetrejectrecord");
        DynamicObject record = saved.get(saved.size() - 1);
        assertEquals(4, saved.size());
        assertEquals("Too high", record.getString("rejectreason"));
        assertEquals("pmpd_mfgcostbudget", record.getString("innerbilltypeentity"));
        assertEquals(202L, record.getLong("innerbillentityid"));
        assertEquals("MC-1", record.getString("innerbillno"));
        assertEquals("Alice", record.getString("username"));
        assertEquals("打回", record.getString("opname"));
    }

    @Test
    void cancelReturnsFalseAndSavesNothing() {
        // Cancel closes with FALSE, and the store still holds only the three seeded records.
        FormView dialog = dialog();
        ((Control) dialog.getControl("btncancel")).fireClick();
        assertTrue(dialog.isClosed());
        assertEquals(Boolean.FALSE, dialog.getReturnData());
        assertEquals(3, Store.get().loadAll("pmpd_budgetrejectrecord").size());
    }
}
