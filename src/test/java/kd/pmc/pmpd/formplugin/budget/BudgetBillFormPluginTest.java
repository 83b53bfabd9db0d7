/*
 * Drives the budget bill form over data reseeded before each test, either as a new bill or as bill
 * 500 from BudgetSeed. Choosing a project fills the version, editing an amount recomputes the
 * per-type totals, and the budget phase moves the wizard. The org F7 lists organisations, two
 * buttons open the comparison and reject-record forms, and save writes the bill and rebuilds its
 * embedded detail. Each test sets values or runs operations through the view, then reads back
 * model values, controls, the forms shown or the store.
 */
package kd.pmc.pmpd.formplugin.budget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.StepsOption;
import kd.bos.mvc.list.ListView;
import standin.FormView;
import standin.Host;
import standin.Store;

/** The budget bill's version, totals, wizard, org F7 and the forms it opens. */
class BudgetBillFormPluginTest {

    /**
     * Reseeding before each test keeps the tests apart, since the version test adds a versiondef
     * row and the save test changes bill 500 in the store.
     */
    @BeforeEach
    void seed() {
        BudgetSeed.load("");
    }

    @Test
    void projectGetsNextVersionCreatedOnceThenReusedBySort() {
        // A new bill starts with no project, so no version is set.
        FormView view = Host.open("pmpd_budgetbill");
        assertNull(view.getModel().getValue("versionid"));

        // Project 11 already has bill 500 on V1.0 (sort 1), so the next version is V2.0 with sort
        // 2, and it is written to the store as a new versiondef row.
        view.getModel().setValue("project", 11L);
        DynamicObject version = (DynamicObject) view.getModel().getValue("versionid");
        assertEquals("V2.0", version.getString("number"));
        assertEquals(2, Store.get().loadById("pmpd_versiondef", version.getPkValue()).getInt("sort"));

        // Project 12 has no bill in the seed and gets the existing version 31; versiondef still
        // holding two rows shows that only the V2.0 from the step above was created.
        view.getModel().setValue("project", 12L);
        assertEquals(31L, ((DynamicObject) view.getModel().getValue("versionid")).getPkValue());
        assertEquals(2, Store.get().loadAll("pmpd_versiondef").size());
    }

    @Test
    void amountChangeRecalculatesTypeTotals() {
        FormView view = BudgetSeed.bill();
        // Row 1 is cost row 802, changed from 60 to 70. Cost total = 70 + 20 (row 803) = 90,
        // material stays 50 from row 801, there are no expense rows so that total is zero, and
        // grand total = 50 + 90 = 140.
        view.getModel().setValue("budgetamt", 70, 1);
        assertEquals(new BigDecimal("50"), view.getModel().getValue("materialtotal"));
        assertEquals(new BigDecimal("90"), view.getModel().getValue("costtotal"));
        assertEquals(BigDecimal.ZERO, view.getModel().getValue("expensetotal"));
        assertEquals(new BigDecimal("140"), view.getModel().getValue("budgetgrandtotal"));
    }

    @Test
    void wizardFollowsBudgetPhase() {
        // A new bill has no phase and sits on step 0.
        FormView view = Host.open("pmpd_budgetbill");
        Wizard wizard = view.getControl("wizardap");
        assertEquals(0, wizard.getWizardCurrentStep().get("currentStep"));

        // ADJUST is step index 2 of four: the two earlier steps show finish, this one process, and
        // the last one wait.
        view.getModel().setValue("budgetphase", "ADJUST");
        assertEquals(2, wizard.getWizardCurrentStep().get("currentStep"));
        assertEquals(Arrays.asList("finish", "finish", "process", "wait"), statuses(wizard));

        // APPROVED marks the current status and all four steps as finish.
        view.getModel().setValue("budgetphase", "APPROVED");
        assertEquals("finish", wizard.getWizardCurrentStep().get("currentStatus"));
        assertEquals(Arrays.asList("finish", "finish", "finish", "finish"), statuses(wizard));
    }

    /**
     * Returns each wizard step's status in step order.
     */
    private static List<String> statuses(Wizard wizard) {
        return wizard.getStepsOptions().stream().map(StepsOption::getStatus).collect(Collectors.toList());
    }

    @Test
    void orgF7OffersProjectManagementOrgs() {
        // In the ProjectManageSchemeDefault view the seed places org 100 as control unit and 101
        // under it, while 102 is outside the view, so only 100 and 101 are offered.
        ListView f7 = (ListView) Host.open("pmpd_budgetbill").openF7("org", -1);
        assertEquals(Arrays.asList(100L, 101L), f7.rows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    @Test
    void versionCompareAndRejectRecordsOpenTheirForms() {
        FormView view = BudgetSeed.bill();
        // The comparison form receives bill 500's project 11 and its version 31 as the base
        // version, under app pmpd.
        view.invokeOperation("versioncompare");
        FormShowParameter compare = last(view);
        assertEquals("pmpd_budgetcmp", compare.getFormId());
        assertEquals(11L, compare.getCustomParams().get("projectid"));
        assertEquals(31L, compare.getCustomParams().get("baseversionid"));
        assertEquals("pmpd", compare.getAppId());

        // Closes the comparison form, which is the top view, before the bill handles its next
        // click.
        Host.top().close();
        // The reject-record form receives the bill's own id, 500.
        view.clickItem("btnrejectrecord", null);
        assertEquals("pmpd_budgetrejectrecord_v", last(view).getFormId());
        assertEquals(500L, last(view).getCustomParams().get("budgetBillId"));
    }

    /**
     * Returns the form this view opened most recently, since shownForms keeps the order in which
     * forms were shown.
     */
    private static FormShowParameter last(FormView view) {
        return view.shownForms().get(view.shownForms().size() - 1);
    }

    @Test
    void saveReloadsTheBillAndItsDetailAndHidesVersionUpdateOnceEffective() {
        // Bill 500 is not yet effective, so versionupdate is visible.
        FormView view = BudgetSeed.bill();
        assertTrue(view.isVisible("versionupdate"));
        // Keeps the detail view from before the save so the identity check below can show it was
        // replaced.
        FormView detail = view.embedded("pmpd_materialbudget");

        // After a successful save as EFFECTIVE, versionupdate is hidden, the old detail is closed
        // and a new one embedded, and the stored bill holds the new status.
        view.getModel().setValue("effectstatus", "EFFECTIVE");
        assertTrue(view.invokeOperation("save").isSuccess());

        assertFalse(view.isVisible("versionupdate"));
        assertTrue(detail.isClosed());
        assertNotSame(detail, view.embedded("pmpd_materialbudget"));
        assertEquals("EFFECTIVE", Store.get().loadById("pmpd_budgetbill", 500L).getString("effectstatus"));
    }
}
