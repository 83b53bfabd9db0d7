/*
 * Tests the duplicate-check configuration form pmpd_appdistinctconf, opened for approach
 * application 501. The form loads a saved configuration or starts empty. Each rule row names the
 * fields that must all be equal for a match. The distinct operation fills a tree with each of
 * 501's rows and, under it, the other applications' rows that match any rule within the chosen
 * orgs and from today onward. The header checkboxes mirror the current rule row's fields. The org
 * F7 offers the control units of the project-management view.
 */
package kd.pmc.pmpd.formplugin.standplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.list.ListView;
import standin.FormView;
import standin.Host;
import standin.Seed;
import standin.Store;

/** The duplicate-check configuration of approach applications. */
class ApproachApplicationConfTest {

    /** Application 501 has rows 5011 (EQ1, M1) and 5012 (EQ2, M1); the others are candidates. */
    private static final String SEED = "{user: 11, org: 100, data: {"
            + "bos_org: [{id: 100}, {id: 101}, {id: 102}], bos_org_viewschema: [{id: 1, number: 'ProjectManageSchemeDefault'}, {id: 2}],"
            + "bos_org_structure: [{id: 1, org: 100, view: 1, isctrlunit: true}, {id: 2, org: 101, view: 1, isctrlunit: true},"
            + " {id: 3, org: 102, view: 1}, {id: 4, org: 102, view: 2, isctrlunit: true}],"
            + "bd_customer: [{id: 1}, {id: 2}],"
            + "pmpd_approachapplication: ["
            + " {id: 501, billno: 'AA1', org: 100, customer: 1, entryentity: [{id: 5011, equipment: 'EQ1', fixmodel: 'M1', starttime: '2099-02-01'},"
            + "  {id: 5012, equipment: 'EQ2', fixmodel: 'M1', starttime: '2099-03-01'}]},"
            + " {id: 502, billno: 'AA2', org: 100, customer: 1, entryentity: [{id: 5021, equipment: 'EQ1', fixmodel: 'M2', starttime: '2099-02-10'}]},"
            + " {id: 503, billno: 'AA3', org: 101, customer: 1, entryentity: [{id: 5031, equipment: 'EQ1', starttime: '2099-02-01'}]},"
            + " {id: 504, billno: 'AA4', org: 100, customer: 1, entryentity: [{id: 5041, equipment: 'EQ1', starttime: '2020-01-01'}]},"
            + " {id: 505, billno: 'AA5', org: 100, customer: 2, entryentity: [{id: 5051, equipment: 'EQ1', fixmodel: 'M1', starttime: '2099-04-01'}]}]"
            + "%s}}";

    /**
     * Reseeds with the given configuration text appended. The application id reaches the form as
     * the custom parameter appappId.
     */
    private static FormView open(String conf) {
        Seed.load(String.format(SEED, conf));
        return Host.open("pmpd_appdistinctconf", null, Collections.singletonMap("appappId", 501L));
    }

    /**
     * Builds the rule rows as text. For example, ("a", "b") becomes {selectfields:
     * 'a'},{selectfields: 'b'}, inside configuration 601 for org 100.
     */
    private static FormView openWithRules(String... selectfields) {
        StringBuilder rules = new StringBuilder();
        for (String rule : selectfields) {
            rules.append(rules.length() == 0 ? "" : ",").append("{selectfields: '").append(rule).append("'}");
        }
        return open(", pmpd_appdistinctconf: [{id: 601, number: 'C1', orgs: [100], entryentity: [" + rules + "]}]");
    }

    /** The tree's rows as "id/pid/application". */
    private static List<String> tree(FormView view) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("treeentryentity")) {
            rows.add(row.get("id") + "/" + row.get("pid") + "/" + row.get("approve"));
        }
        return rows;
    }

    @Test
    void distinctListsEachRowWithItsDuplicatesAndTheLinkOpensTheApplication() {
        // Configuration 601 has no number, so the field reads "", and the checkboxes show the
        // first rule row.
        FormView view = openWithRules("fcustomerid,fequipmentid");
        assertEquals(601L, view.getModel().getDataEntity().getPkValue());
        assertEquals("", view.getModel().getValue("number"));
        assertTrue((Boolean) view.getModel().getValue("fequipmentid"));

        assertTrue(view.invokeOperation("distinct").isSuccess());
        // 5031 is of another org, 5041 starts before today, 5051 has another customer
        assertEquals(Arrays.asList("5011/null/501", "-1/5011/502", "5012/null/501"), tree(view));
        // After the distinct operation, both the filter and field panels are collapsed.
        assertTrue(((Container) view.getControl("filterinfo")).isCollapse());
        assertTrue(((Container) view.getControl("fieldinfo")).isCollapse());

        ((EntryGrid) view.getControl("treeentryentity")).fireHyperLinkClick("billno", 1);
        BillShowParameter shown = (BillShowParameter) view.shownForms().get(0);
        assertEquals("pmpd_approachapplication", shown.getFormId());
        assertEquals(502L, shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
    }

    @Test
    void rowsAreDuplicatesOnAllFieldsOfAnyRule() {
        // The fix-model rule matches 505 for both rows, because 502 has M2 and 503 and 504 have no
        // model. The three-field rule excludes 505, which has customer 2. The work-center rule
        // finds nothing because every value is empty, and the empty rule matches nothing.
        FormView view = openWithRules("ffixmodelid", "fcustomerid,fequipmentid,ffixmodelid", "fequipmentid,fworkcenterid", "");
        view.invokeOperation("distinct");
        // the first rule finds 5051 (M1) for both rows; the second nothing more; an empty value matches nothing
        assertEquals(Arrays.asList("5011/null/501", "-1/5011/505", "5012/null/501", "-2/5012/505"), tree(view));
        // the rules are saved, the result tree is not
        assertTrue(view.invokeOperation("save").isSuccess());
        assertEquals(4, Store.get().loadById("pmpd_appdistinctconf", 601L).getDynamicObjectCollection("entryentity").size());

        // With no orgs, 503 from org 101 qualifies. 504 is still excluded because its start lies
        // before today, even though the saved start date is earlier.
        view = open(", pmpd_appdistinctconf: [{id: 601, orgs: [], startdate: '2000-01-01', entryentity: [{selectfields: 'fequipmentid'}]}]");
        view.invokeOperation("distinct");
        // any org; the saved start date gives way to today's
        assertEquals(Arrays.asList("5011/null/501", "-1/5011/502", "-2/5011/503", "-3/5011/505", "5012/null/501"), tree(view));
    }

    @Test
    void withoutASavedConfigurationTheFormStartsEmptyFromToday() {
        FormView view = open("");
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // The start date is today's date at midnight.
        assertEquals(today.getTime(), view.getModel().getValue("startdate"));
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
        // a tick without a rule row is undone
        view.getModel().setValue("fcustomerid", true);
        assertEquals(Boolean.FALSE, view.getModel().getValue("fcustomerid"));
        view.invokeOperation("distinct");
        // With no rules, every row of 501 is listed without duplicates.
        assertEquals(Arrays.asList("5011/null/501", "5012/null/501"), tree(view));
    }

    @Test
    void checkboxesFollowTheCurrentRuleRow() {
        FormView view = openWithRules("fcustomerid,fstarttime", "fequipmentid");
        // The fields column joins the display names of a row's selected fields with spaces.
        assertEquals("Customer Start time", view.getModel().getValue("fields", 0));
        assertEquals("Equipment", view.getModel().getValue("fields", 1));

        // A new row clears the checkboxes. The ticks then build selectfields in field order, not
        // tick order, which is why fduration comes before fapplicantid.
        int row = view.getModel().createNewEntryRow("entryentity");
        assertEquals(Boolean.FALSE, view.getModel().getValue("fcustomerid"));
        view.getModel().setEntryCurrentRowIndex("entryentity", row);
        view.getModel().setValue("fapplicantid", true);
        view.getModel().setValue("fduration", true);
        assertEquals("fduration,fapplicantid", view.getModel().getValue("selectfields", row));
        assertEquals("Duration Applicant", view.getModel().getValue("fields", row));

        // Moving to row 1 loads its ticks and clears the rest.
        view.clickRow("entryentity", 1);
        assertEquals(Boolean.TRUE, view.getModel().getValue("fequipmentid"));
        assertEquals(Boolean.FALSE, view.getModel().getValue("fduration"));

        // After each deletion, the checkboxes follow whichever row becomes current. Once no rows
        // are left, they are all cleared.
        view.deleteRows("entryentity", 2);
        assertEquals(Boolean.TRUE, view.getModel().getValue("fequipmentid"));
        view.deleteRows("entryentity", 0);
        assertEquals(Boolean.TRUE, view.getModel().getValue("fequipmentid"));
        view.deleteRows("entryentity", 0);
        assertEquals(Boolean.FALSE, view.getModel().getValue("fequipmentid"));
    }

    @Test
    void loadingClearsTicksSavedFromAnotherRuleRow() {
        // The stored header tick fduration is dropped because the first rule row holds only
        // ffixmodelid.
        FormView view = open(", pmpd_appdistinctconf: [{id: 601, fduration: true,"
                + " entryentity: [{selectfields: 'ffixmodelid'}, {selectfields: 'fduration'}]}]");
        assertEquals("ffixmodelid", view.getModel().getValue("selectfields", 0));
        assertEquals(Boolean.FALSE, view.getModel().getValue("fduration"));
    }

    @Test
    void orgF7OffersControlUnitsOfTheProjectView() {
        FormView view = open("");
        // Org 102 is a control unit only in the other view, so the list offers just 100 and 101.
        ListView f7 = (ListView) view.openF7("orgs", -1);
        List<Object> ids = new ArrayList<>();
        f7.rows().forEach(r -> ids.add(r.getPkValue()));
        assertEquals(Arrays.asList(100L, 101L), ids);
        // Picking 101 adds it to the orgs multi-select, stored under fbasedataid.
        f7.pick(101L);
        assertEquals(101L, ((DynamicObject) view.getModel().getDataEntity().getDynamicObjectCollection("orgs").get(0)
                .get("fbasedataid")).getPkValue());
    }
}
