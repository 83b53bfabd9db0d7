/*
 * Opens resource allocation bill 71 for team 51, row 61. The seed is reloaded on every open, with
 * the bill status and an optional key-resource parameter filled into its placeholders. Opening in
 * status A copies the team row's members into the allocated entry subentryentity. The match
 * operation ranks people by skill and free time. Fast allocation and the time dialog append the
 * selected match. Reset rebuilds the allocated entry from the team after confirmation, and unaudit
 * merges new team members in. Other tests cover the person F7 under key-resource management and
 * the skill-demand and work-schedule forms.
 */
package kd.pmc.pmpd.formplugin.project.resource.allocation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.list.ListView;
import static kd.pmc.ListRows.pks;
import standin.FormView;
import standin.Host;
import standin.Seed;
import standin.Store;

/** The resource allocation bill and the work schedule it shows. */
class ProjectResourceAllocationTest {

    /** Team 51 (row 61) wants Java senior (3) and SQL expert (2) and has Alice; Carol works for team 52 in Feb 1-14. */
    private static final String SEED = "{user: 11, org: 100, data: {"
            + "bos_user: [{id: 11, number: 'alice'}, {id: 12, number: 'bob'}, {id: 13, number: 'carol'}],"
            + "mpdm_skilldefine: [{id: 21, number: 'JAVA', skillproficiencyentry: [{id: 211, proficiency: 1}, {id: 212, proficiency: 3}]},"
            + " {id: 22, number: 'SQL', skillproficiencyentry: [{id: 221, proficiency: 1}, {id: 222, proficiency: 2}]}],"
            + "mpdm_manuperson: [{id: 31, name: 'Alice', user: 11, skillentry: [{skill: 21, skillprociency: 212}, {skill: 22, skillprociency: 221}]},"
            + " {id: 32, name: 'Bob', user: 12, skillentry: [{skill: 21, skillprociency: 211}]},"
            + " {id: 33, name: 'Carol', user: 13, keyresource: true, skillentry: [{skill: 21, skillprociency: 212}, {skill: 22, skillprociency: 222}]}],"
            + "bd_project: [{id: 41}, {id: 42}],"
            + "pmpd_projectteam: [{id: 51, pmpdproject: 41, entryentity: [{id: 61, teamname: 'Developers',"
            + "  subentryentity: [{id: 611, enterprisehmresposys: 11, addteamdata: '2024-01-01', leaveteamdata: '2024-03-31'}],"
            + "  skillproentry: [{skill: 21, skillprociency: 212, skillimportantance: 'A'}, {skill: 22, skillprociency: 222, skillimportantance: 'B'}]}]},"
            + " {id: 52, pmpdproject: 42, entryentity: [{id: 62, subentryentity: [{enterprisehmresposys: 13, addteamdata: '2024-02-01', leaveteamdata: '2024-02-14'}]}]}],"
            + "pmpd_resourceallocation: [{id: 71, billstatus: '%s', sourcebillid: 51, expstartdate: '2024-02-01', expfinshdate: '2024-02-29',"
            + "  entryentity: [{id: 72, pmpdprojectteamf7: 61}]}],"
            + "bos_devportal_bizapp: [{id: 81, number: 'pmpd'}]%s}}";

    /**
     * Every call reloads the seed, so edits made to the store through an earlier view are gone.
     * The key-resource parameter belongs to app 81 at org 100000.
     */
    private static FormView open(String status, boolean keyResourceManaged) {
        Seed.load(String.format(SEED, status, keyResourceManaged
                ? ", bos_appparameter: [{app: 81, org: 100000, paramkey: 'keyresmanage', paramvalue: 'true'}]" : ""));
        return Host.open("pmpd_resourceallocation", 71L);
    }

    /**
     * Reads the primary key of one reference field per row. It fails if a row leaves that field
     * empty.
     */
    private static List<Object> people(DynamicObjectCollection rows, String field) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            ids.add(row.getDynamicObject(field).getPkValue());
        }
        return ids;
    }

    private static DynamicObjectCollection allocated(FormView view) {
        return view.getModel().getEntryEntity("subentryentity");
    }

    @Test
    void staffIsMatchedRankedAndAllocatedByDialogOrFast() {
        FormView view = open("A", false);
        // Team member 611 has user 11, who maps to person 31. The allocated row keeps 611 as its
        // team-person entry id.
        assertEquals(Arrays.asList(31L), people(allocated(view), "mpdmmanuperson"));
        assertEquals(611L, allocated(view).get(0).get("teampersonentryid"));

        view.invokeOperation("resourcematchop");
        DynamicObjectCollection matches = view.getModel().getEntryEntity("matchentryentity");
        assertEquals(Arrays.asList(31L, 33L, 32L), people(matches, "matchmanuperson"));
        // The first match's comprehensive score of 0.875 is shown as "87.50%", and it carries both
        // required skills.
        assertEquals("87.50%", matches.get(0).get("comprehensivestr"));
        assertEquals(2, matches.get(0).getDynamicObjectCollection("mulskill").size());

        // Fast allocation of match row 1 (person 33) ends at the bill's expected finish date.
        view.clickRow("matchentryentity", 1);
        view.invokeOperation("fastallocop");
        assertEquals(Arrays.asList(31L, 33L), people(allocated(view), "mpdmmanuperson"));
        assertEquals(view.getModel().getValue("expfinshdate"), allocated(view).get(1).get("endtime"));

        // For match row 2 (person 32), the time dialog's returned begindate becomes the begin time
        // of the third allocated row.
        view.clickRow("matchentryentity", 2);
        view.invokeOperation("allocop");
        FormView dialog = Host.top();
        assertEquals("pmpd_resource_allot_time", dialog.getFormId());
        Map<String, Object> period = new HashMap<>();
        period.put("begindate", java.sql.Date.valueOf("2024-02-10"));
        period.put("enddate", java.sql.Date.valueOf("2024-02-20"));
        dialog.returnDataToParent(period);
        dialog.close();
        assertEquals(Arrays.asList(31L, 33L, 32L), people(allocated(view), "mpdmmanuperson"));
        assertEquals(period.get("begindate"), allocated(view).get(2).get("begintime"));
    }

    @Test
    void matchScoresSkillTimeAndLoad() {
        // Ranks are ordered by comprehensive score, which is the mean of the skill and time
        // scores. Load does not enter it. For person 31, (0.75 + 1) / 2 = 0.875. For person 33, 14
        // of the 29 expected days are busy, so time is 15/29 ≈ 0.5172, load is 14/29 ≈ 0.4828, and
        // the total is ≈ 0.7586. For person 32, (0.1667 + 1) / 2 ≈ 0.5834.
        FormView view = open("A", false);
        view.invokeOperation("resourcematchop");
        DynamicObjectCollection matches = view.getModel().getEntryEntity("matchentryentity");
        // Alice: Java 3/3, SQL 1/2; her own team row does not count as other work.
        assertScores(matches.get(0), "0.75", "1", "0", "0.875");
        // Carol: all skills, busy 14 of the 29 days.
        assertScores(matches.get(1), "1", "0.5172", "0.4828", "0.7586");
        // Bob: Java 1/3, no SQL.
        assertScores(matches.get(2), "0.1667", "1", "0", "0.5834");
    }

    /**
     * Compares with compareTo, so that a scale difference such as 1 against 1.0000 still passes.
     */
    private static void assertScores(DynamicObject row, String skill, String time, String load, String total) {
        assertEquals(0, new BigDecimal(skill).compareTo(row.getBigDecimal("skillqty")));
        assertEquals(0, new BigDecimal(time).compareTo(row.getBigDecimal("timeqty")));
        assertEquals(0, new BigDecimal(load).compareTo(row.getBigDecimal("resourceloadqty")));
        assertEquals(0, new BigDecimal(total).compareTo(row.getBigDecimal("comprehensiveqty")));
    }

    @Test
    void allocationRefusesAPersonAlreadyOnTheTeamRow() {
        FormView view = open("A", false);
        view.invokeOperation("resourcematchop");
        // Match row 0 is person 31, already on team row 61. Both allocation paths are refused, no
        // dialog opens, and the allocated entry keeps its single row.
        view.clickRow("matchentryentity", 0);
        assertFalse(view.invokeOperation("allocop").isSuccess());
        assertFalse(view.invokeOperation("fastallocop").isSuccess());
        assertEquals("error: “Alice”已经被安排在“Developers”。", view.messages().get(0));
        assertEquals(view, Host.top());
        assertEquals(1, allocated(view).size());
    }

    @Test
    void allocationWithoutAMatchedPersonAsksForOne() {
        FormView view = open("A", false);
        // No match row is selected, so both allocation operations fail, and the first posts the
        // error.
        assertFalse(view.invokeOperation("fastallocop").isSuccess());
        assertEquals("error: 请先选择匹配人员。", view.messages().get(0));
        assertFalse(view.invokeOperation("allocop").isSuccess());
        assertEquals(view, Host.top());
        assertEquals(1, allocated(view).size());
    }

    @Test
    void resetRebuildsFromTheTeamOnlyAfterConfirmation() {
        FormView view = open("A", false);
        view.invokeOperation("resourcematchop");
        view.clickRow("matchentryentity", 2);
        view.invokeOperation("fastallocop");

        // Reset stops at a confirmation first, and Cancel keeps both allocated rows.
        assertFalse(view.invokeOperation("resetentryinfoop").isSuccess());
        view.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(2, allocated(view).size());

        view.invokeOperation("resetentryinfoop");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(Arrays.asList(31L), people(allocated(view), "mpdmmanuperson"));
        // the flag is spent: the next reset asks again
        assertFalse(view.invokeOperation("resetentryinfoop").isSuccess());
    }

    @Test
    void membersAreMergedOnLoadAndUnauditOnlyForSavedBills() {
        // A bill opened in status C starts with an empty allocated entry.
        assertTrue(allocated(open("C", false)).isEmpty());

        FormView view = open("C", false);
        DynamicObject team = Store.get().loadById("pmpd_projectteam", 51L);
        // Adds user 12 (person 32) to team row 61 in the store after the view has opened.
        DynamicObject bob = team.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("subentryentity").addNew();
        bob.set("enterprisehmresposys", 12L);
        Store.get().save(team);
        view.invokeOperation("unaudit");
        assertEquals(Arrays.asList(31L, 32L), people(allocated(view), "mpdmmanuperson"));
        // A second unaudit finds nothing new to add, so no duplicate rows appear.
        view.invokeOperation("unaudit");
        assertEquals(2, allocated(view).size());

        // a person with no user matches no member
        view = open("C", false);
        // Reopening reseeds, so the team is back to person 31 only. A hand-added person 32 with no
        // user matches no team member, so it is kept and 31 is appended after it.
        DynamicObject bobWithoutUser = Store.get().loadById("mpdm_manuperson", 32L);
        bobWithoutUser.set("user", null);
        allocated(view).addNew().set("mpdmmanuperson", bobWithoutUser);
        view.invokeOperation("unaudit");
        assertEquals(Arrays.asList(32L, 31L), people(allocated(view), "mpdmmanuperson"));
    }

    @Test
    void personF7HidesKeyResourcesWhenTheyAreManaged() {
        // With key resources managed, person 33, who is marked as a key resource, is left out of
        // the F7 list.
        FormView view = open("A", true);
        ListView f7 = (ListView) view.openF7("mpdmmanuperson", 0);
        assertEquals(Arrays.asList(31L, 32L), pks(f7));
        f7.close();

        view = open("A", false);
        assertEquals(Arrays.asList(31L, 32L, 33L), pks(view.openF7("mpdmmanuperson", 0)));
    }


    @Test
    void skillDemandAndWorkScheduleOpenWithTheirRows() {
        FormView view = open("A", false);
        // The skill-demand form opens with show set to FALSE, and its rows are copied from team
        // row 61's skill demands. Row 1 is the SQL demand at 222 with importance B.
        view.invokeOperation("skilldemandop");
        FormView demand = Host.top();
        assertEquals("pmpd_skilldemand", demand.getFormId());
        assertEquals(Boolean.FALSE, demand.getFormShowParameter().getCustomParam("show"));
        DynamicObjectCollection skills = demand.getModel().getEntryEntity("entryentity");
        assertEquals(222L, skills.get(1).getDynamicObject("skillprociency").getPkValue());
        assertEquals("B", skills.get(1).get("skillimportantance"));
        demand.close();

        view.invokeOperation("resourcematchop");
        // The work schedule for match row 1 (person 33) lists team row 62 of project 42.
        view.clickRow("matchentryentity", 1);
        view.invokeOperation("workqueryop");
        FormView schedule = Host.top();
        assertEquals("pmpd_work_schedule", schedule.getFormId());
        DynamicObject work = schedule.getModel().getEntryEntity("entryentity").get(0);
        assertEquals(62L, work.getDynamicObject("pmpdprojectteamf7").getPkValue());
        assertEquals(42L, work.getDynamicObject("project").getPkValue());
        assertNotNull(work.get("endtime"));
    }
}
