/*
 * Runs the quote operation on two budget bills. On pmpd_mfgrate, the quote fills the cost type
 * from the accounting org and the resource from the cost item. On pmpd_purchaseprice, it asks
 * before overwriting prices already entered. The seed gives org 100 three cost types, one of them
 * disabled, and org 200 one. It has two expense items, only one of which carries a resource. A
 * plugin added by quotesRun counts the quote operations that actually ran.
 */
package kd.pmc.pmpd.formplugin.budget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import standin.FormView;
import standin.Host;
import standin.Seed;

/** The allocation-rate bill and the purchase-price bill before their quote. */
class PriceAndRateBillTest {

    @BeforeEach
    void seed() {
        // For org 100, the quote picks 8 (CT1) over 7 (CT2) and skips 9, which is disabled. Org
        // 200's only cost type is 10.
        Seed.load("{user: 1, org: 100, data: {bos_org: [{id: 100, number: 'HQ'}, {id: 200, number: 'P2'}],"
                + " bd_costtype: [{id: 7, number: 'CT2', org: 100}, {id: 8, number: 'CT1', org: 100},"
                + " {id: 9, number: 'CT0', org: 100, enable: false}, {id: 10, number: 'CT9', org: 200}],"
                + " mpdm_resource: [{id: 3, number: 'R1'}],"
                + " pmpd_expenseitem: [{id: 31, number: 'M01', itemtype: 'mfgcost', resource: 3},"
                + " {id: 32, number: 'E01', itemtype: 'expense'}]}}");
    }

    /**
     * Returns the reference object of a header field, or null when the field is empty.
     */
    private static DynamicObject ref(FormView view, String field) {
        return (DynamicObject) view.getModel().getValue(field);
    }

    @Test
    void quoteFillsCostTypeOfAccountingOrgAndResourceOfCostItem() {
        FormView view = Host.open("pmpd_mfgrate");
        view.getModel().setValue("acctorg", 100L);
        view.getModel().setValue("costitemid", 31L);
        assertTrue(view.invokeOperation("quoteop").isSuccess());
        assertEquals(8L, ref(view, "costtype").getPkValue());
        assertEquals(3L, ref(view, "resource").getPkValue());

        // Org 200 gives cost type 10. Item 32 has no resource, so the earlier resource 3 is
        // cleared rather than kept.
        view.getModel().setValue("acctorg", 200L);
        view.getModel().setValue("costitemid", 32L);
        view.invokeOperation("quoteop");
        assertEquals(10L, ref(view, "costtype").getPkValue());
        assertNull(ref(view, "resource"));
    }

    @Test
    void costTypeIsKeptWithoutAccountingOrgOrItsCostType() {
        // With no accounting org, the cost type set by hand survives the quote.
        FormView view = Host.open("pmpd_mfgrate");
        view.getModel().setValue("costtype", 7L);
        view.invokeOperation("quoteop");
        assertEquals(7L, ref(view, "costtype").getPkValue());

        // Org 300 is not in the seed and has no cost type, so 7 is kept again.
        view.getModel().setValue("acctorg", 300L);
        view.invokeOperation("quoteop");
        assertEquals(7L, ref(view, "costtype").getPkValue());
    }

    /** The quote operations that ran (got past beforeDoOperation). */
    private static List<String> quotesRun(FormView view) {
        // The list fills in afterDoOperation. An operation stopped in beforeDoOperation, for
        // example to wait for a confirmation, adds nothing, so the list's size counts quotes that
        // completed.
        List<String> runs = new ArrayList<>();
        view.getPlugins().add(new AbstractFormPlugin() {
            @Override
            public void afterDoOperation(AfterDoOperationEventArgs args) {
                runs.add(args.getOperateKey());
            }
        });
        return runs;
    }

    @Test
    void quoteOverExistingPricesAsksFirstAndYesRunsIt() {
        FormView view = Host.open("pmpd_purchaseprice");
        List<String> runs = quotesRun(view);
        // A max price of 0.00 counts as no existing price, so the quote runs at once without
        // asking.
        view.getModel().setValue("maxprice", "0.00");
        assertTrue(view.invokeOperation("quoteop").isSuccess());
        assertEquals(1, runs.size());
        assertFalse(view.hasPendingConfirm());

        // A non-zero min price makes the quote stop and ask about overwriting. Answering No leaves
        // the count at 1.
        view.getModel().setValue("minprice", "2.5");
        assertFalse(view.invokeOperation("quoteop").isSuccess());
        assertTrue(view.hasPendingConfirm());
        assertTrue(view.messages().get(view.messages().size() - 1).contains("覆盖原有值"));
        view.answerConfirm(MessageBoxResult.No);
        assertEquals(1, runs.size());

        // Answering Yes reruns the quote, which makes two runs, and no confirmation is left open.
        view.invokeOperation("quoteop");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(2, runs.size());
        assertFalse(view.hasPendingConfirm());
    }
}
