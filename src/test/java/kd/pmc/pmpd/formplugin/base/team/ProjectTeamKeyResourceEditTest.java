/*
 * Drives the project team bill through the host and checks what the two application parameters,
 * keyresmanage and resourceapply, show or hide on team 71. It also opens the skill demand form
 * from a team row and checks how its confirmed lines land on the row's skillproentry: in the open
 * model, in the store and in the raw table, and still there after a later save of the team. Each
 * test reloads TeamSeed first, so data written by one test is not read by the next.
 */
package kd.pmc.pmpd.formplugin.base.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import standin.FormView;
import standin.Host;
import standin.Store;

/** Resource requests and skill demand on the team bill. */
class ProjectTeamKeyResourceEditTest {

    @Test
    void applicationParametersShowOrHideResourceRequestFields() {
        // Both flags on: the seed's first two format slots become true. The demand quantity, skill
        // and key-resource fields are expected shown, and adding people directly is disabled.
        TeamSeed.load(true, true, "");
        FormView team = Host.open("pmpd_projectteam", 71L);
        assertTrue(team.isVisible("demandqty") && team.isVisible("skilldemand") && team.isVisible("keyresdemand"));
        assertFalse(team.isEnabled("newentrypeople"));
        // The three-argument getValue reads a field of a nested entry row; with both parameters
        // on, dateenable there is expected to be TRUE.
        assertEquals(Boolean.TRUE, team.getModel().getValue("dateenable", 1, 0));

        // The team is reopened after reloading, so the checks run against a form built from the
        // new parameter values.
        TeamSeed.load(false, false, "");
        team = Host.open("pmpd_projectteam", 71L);
        assertFalse(team.isVisible("demandqty") || team.isVisible("skilldemand") || team.isVisible("keyresdemand"));
        assertTrue(team.isEnabled("newentrypeople"));
    }

    @Test
    void skillsReturnedForSavedRowAreWrittenToTheSkillTableAndOutliveTheTeamsSave() {
        TeamSeed.load(true, true, "");
        FormView team = Host.open("pmpd_projectteam", 71L);
        // Unaudit comes before skill demand, so the demand form works on a team that is no longer
        // in audited status.
        team.invokeOperation("unaudit");
        team.invokeOperation("skilldemand");
        // Skill demand opens pmpd_skilldemand on top of the host stack; the test drives it
        // directly, and confirm closes it.
        FormView demand = Host.top();
        assertEquals("pmpd_skilldemand", demand.getFormId());
        int row = demand.getModel().createNewEntryRow("entryentity");
        demand.getModel().setValue("skill", 21L, row);
        demand.getModel().setValue("skillprociency", 212L, row);
        demand.getModel().setValue("skillimportantance", "A", row);
        demand.invokeOperation("confirm");

        assertTrue(demand.isClosed());
        // Confirm writes the returned line into the skillproentry of the team's first row in the
        // open model.
        assertEquals(21L, ((DynamicObject) team.getModel().getEntryEntity("entryentity").get(0).getDynamicObjectCollection("skillproentry")
            .get(0).get("skill")).getPkValue());
        // Reloading from the store shows the line was persisted at confirm, before any save of the
        // team: one line with proficiency 212.
        DynamicObjectCollection skills = Store.get().loadById("pmpd_projectteam", 71L)
            .getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("skillproentry");
        assertEquals(1, skills.size());
        assertEquals(212L, skills.get(0).getDynamicObject("skillprociency").getPkValue());
        // The raw table is read for entry 72 to check the importance code and that fseq starts at
        // 1.
        try (DataSet rows = DB.queryDataSet("skills", DBRoute.of("pmc"),
            "select fskillimportantance, fseq from t_pmpd_needskillpro where fentryid = ?", new Object[] {72L})) {
            Row stored = rows.next();
            assertEquals("A", stored.getString("fskillimportantance"));
            assertEquals(1, stored.getInteger("fseq"));
        }

        // After the team is saved, skill demand still shows skill 21, so the save keeps the lines
        // written at confirm.
        assertTrue(team.invokeOperation("save").isSuccess());
        team.invokeOperation("skilldemand");
        assertEquals(21L, ((DynamicObject) Host.top().getModel().getValue("skill", 0)).getPkValue());
    }

    @Test
    void skillsReturnedForNewRowRebuildItsSkillLines() {
        TeamSeed.load(true, true, "");
        // New team with no pk. After project 41 (type 7) is chosen, the demand form starts with
        // proficiency 212, the same value as the skill line of predefinition 61 in the seed.
        FormView team = Host.open("pmpd_projectteam");
        team.getModel().setValue("pmpdproject", 41L);
        team.invokeOperation("skilldemand");
        FormView demand = Host.top();
        assertEquals(212L, ((DynamicObject) demand.getModel().getValue("skillprociency", 0)).getPkValue());
        demand.getModel().setValue("skillprociency", 211L, 0);
        // Confirming on an unsaved row rebuilds that row's skill lines, so the team model now
        // carries 211 instead of 212.
        demand.invokeOperation("confirm");
        assertEquals(211L, ((DynamicObject) team.getModel().getValue("skillprociency", 0)).getPkValue());
    }
}
