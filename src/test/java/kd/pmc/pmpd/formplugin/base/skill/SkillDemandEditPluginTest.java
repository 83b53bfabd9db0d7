/*
 * Exercises the skill demand dialog, which is opened with its rows as a JSON array and a status
 * parameter and returns the edited rows as JSON on confirm. Status A leaves the entry editable and
 * C locks it. The skill picker hides skills already used, the proficiency picker offers only the
 * row skill's levels, and confirm insists that every row has both.
 */
package kd.pmc.pmpd.formplugin.base.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import static kd.pmc.ListRows.pks;
import standin.FormView;
import standin.Host;
import standin.Seed;

/** The skill demand form. */
class SkillDemandEditPluginTest {

    @BeforeEach
    void seed() {
        // Skill 21 has two proficiency levels and skill 22 has one, so a picker that lists only
        // 221 proves it is filtered by the row's skill.
        Seed.load("{user: 1, org: 100, data: {mpdm_skilldefine: [{id: 21, number: 'JAVA', skillproficiencyentry: [{id: 211}, {id: 212}]},"
            + " {id: 22, number: 'SQL', skillproficiencyentry: [{id: 221}]}]}}");
    }

    private static FormView open(String status) {
        Map<String, Object> params = new HashMap<>();
        // One row arrives prefilled: skill 21 at level 212 with entry id 5 and seq 1.
        params.put("data", JSONArray.parseArray("[{skill: 21, skillprociency: 212, skillimportantance: 'A', id: 5, seq: 1}]"));
        params.put("status", status);
        return Host.open("pmpd_skilldemand", null, params);
    }


    @Test
    void rowsArePrefilledEditedAndReturnedAsJson() {
        FormView demand = open("A");
        assertEquals(212L, ((DynamicObject) demand.getModel().getValue("skillprociency", 0)).getPkValue());
        // The incoming id becomes the row's entryid as a string.
        assertEquals("5", demand.getModel().getValue("entryid", 0));
        assertTrue(demand.isEnabled("entryentity"));

        int row = demand.getModel().createNewEntryRow("entryentity");
        // Skill 21 is already on row 0, so the skill picker offers only 22.
        assertEquals(Arrays.asList(22L), pks(demand.openF7("skill", row)));
        ((ListView) Host.top()).pick(22L);
        assertEquals(Arrays.asList(221L), pks(demand.openF7("skillprociency", row)));
        ((ListView) Host.top()).pick(221L);

        demand.invokeOperation("confirm");
        assertTrue(demand.isClosed());
        // The returned rows keep the incoming id as the string "5"; the new row gets id "0" and
        // seq 2, and its unset importance is omitted.
        assertEquals("[{\"skill\":21,\"skillimportantance\":\"A\",\"skillprociency\":212,\"id\":\"5\",\"seq\":1},"
            + "{\"skill\":22,\"skillprociency\":221,\"id\":\"0\",\"seq\":2}]", JSON.toJSONString(demand.getReturnData()));
    }

    @Test
    void proficiencyNeedsASkillAndAChangedSkillClearsIt() {
        FormView demand = open("C");
        assertFalse(demand.isEnabled("entryentity"));
        int row = demand.getModel().createNewEntryRow("entryentity");
        // With no skill on the new row the proficiency picker does not open, and a tip asks for a
        // skill first.
        assertNull(demand.openF7("skillprociency", row));
        assertTrue(demand.messages().contains("tip: 请先选择技能。"));

        demand.invokeOperation("confirm");
        assertTrue(demand.messages().contains("tip: 请录入“技能”。"));
        // Changing row 0's skill clears its proficiency, which belonged to the old skill.
        demand.getModel().setValue("skill", 22L, 0);
        assertNull(demand.getModel().getValue("skillprociency", 0));
        demand.getModel().setValue("skill", 21L, row);
        // The new row now has a skill but no proficiency, so confirm is refused again and the
        // dialog stays open.
        demand.invokeOperation("confirm");
        assertTrue(demand.messages().contains("tip: 请录入“技能熟练度”。"));
        assertFalse(demand.isClosed());
    }
}
