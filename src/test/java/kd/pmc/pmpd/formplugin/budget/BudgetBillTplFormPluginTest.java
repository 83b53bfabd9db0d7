/*
 * Checks the tabs of budget bill 500. There is one tab per scope budget type, and each embeds the
 * pmpd_budgetbill_dtl form the first time it is shown. Loaded tabs are recorded in the page cache,
 * so going back to a tab reuses its view, while a refresh makes a tab embed again. A new bill with
 * no scope rows gets no tab metadata.
 */
package kd.pmc.pmpd.formplugin.budget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.container.Tab;
import standin.FormView;
import standin.Host;

/** A tab per budget type of the bill; a tab embeds its detail form the first time it is shown. */
class BudgetBillTplFormPluginTest {

    @Test
    @SuppressWarnings("unchecked")
    void tabPerBudgetTypeEmbedsItsDetailOnce() {
        BudgetSeed.load("");
        FormView view = BudgetSeed.bill();
        Tab tab = view.getControl("tabap");
        // The tab pages follow bill 500's two scope rows, entity objects 201 and 202.
        assertEquals(Arrays.asList("pmpd_materialbudget", "pmpd_mfgcostbudget"), tab.pages());
        List<Map<String, Object>> pages = (List<Map<String, Object>>) ((Map<String, Object>) view.controlMetadata("tabap")).get("items");
        // Each tab caption is the name of its entity object.
        assertEquals("Mfg cost", pages.get(1).get("name"));
        assertEquals("pmpd_materialbudget", tab.getCurrentTab());
        // Opening the bill embeds only the current, first tab.
        assertEquals(1, view.embeddedViews().size());
        FormView material = view.embedded("pmpd_materialbudget");
        assertEquals("pmpd_budgetbill_dtl", material.getFormId());
        // The embedded detail receives the bill's org, 100, as orgId.
        assertEquals(100L, (Object) material.getFormShowParameter().getCustomParam("orgId"));

        // Showing the cost tab embeds it, and its entry holds the bill's two cost rows, 802 and
        // 803.
        tab.select("pmpd_mfgcostbudget");
        assertEquals(2, view.embedded("pmpd_mfgcostbudget").getModel().getEntryRowCount("entryentity"));
        // The cache lists loaded tabs, comma-separated, in the order they were loaded.
        assertEquals("pmpd_materialbudget,pmpd_mfgcostbudget", view.getPageCache().get("budget_loaded_tabs"));
        tab.select("pmpd_materialbudget");
        assertSame(material, view.embedded("pmpd_materialbudget"));
    }

    @Test
    void aTabShownBeforeARefreshEmbedsItsDetailAgain() {
        BudgetSeed.load("");
        FormView view = BudgetSeed.bill();
        Tab tab = view.getControl("tabap");
        tab.select("pmpd_mfgcostbudget");
        FormView cost = view.embedded("pmpd_mfgcostbudget");
        tab.select("pmpd_materialbudget");
        // The refresh discards the record of loaded tabs, so showing the cost tab again embeds a
        // new view.
        view.invokeOperation("refresh");
        tab.select("pmpd_mfgcostbudget");
        assertNotSame(cost, view.embedded("pmpd_mfgcostbudget"));
    }

    @Test
    void billWithoutBudgetTypesHasNoTabs() {
        BudgetSeed.load("");
        // A new bill has no scope rows, so no tab control is described and nothing is embedded.
        FormView view = Host.open("pmpd_budgetbill");
        assertNull(view.controlMetadata("tabap"));
        assertEquals(0, view.embeddedViews().size());
    }
}
