/*
 * Tests the team change bill, whose rows copy team rows and carry a change type. Marking a row for
 * update enables adding, removing and updating members. Removed members go to status B with a
 * leaveteamdata value and drop out of the row's administrators, updated members return to A, and
 * removing a member added in the bill deletes it. Removing a team row restores its name and drops
 * added members, a row added in the bill cannot be updated and is deleted outright, and the
 * changelog operation needs exactly one bill.
 */
package kd.pmc.pmpd.formplugin.base.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.list.ListView;
import standin.FormView;
import standin.Host;

/** The team change bill and its list. */
class ProjectTeamChangeTest {

    /** Change bill 81 of team 71: its row 82 copies row 72 (members 83 Alice and 84 Bob, both administrators); 85 is done. */
    private static final String CHANGE = ", pmpd_projectteam_change: [{id: 81, billno: 'TM1', billstatus: 'A', teamid: 71,"
            + " entryentity: [{id: 82, orginentryid: 72, teamname: 'Developers', teamadministratorssys: [11, 12],"
            + " subentryentity: [{id: 83, orginsubid: 73, enterprisehmresposys: 11, memberstatus: 'A'},"
            + " {id: 84, orginsubid: 74, enterprisehmresposys: 12, memberstatus: 'A'}]}]}, {id: 85, billstatus: 'C', teamid: 71}]";

    /**
     * TeamSeed loads the team data with CHANGE and any extra text appended; change bill 81 is then
     * opened.
     */
    private static FormView open(String more) {
        TeamSeed.load(CHANGE + more);
        return Host.open("pmpd_projectteam_change", 81L);
    }

    /**
     * Selects a row if a grid is given, then clicks the item on the team-row toolbar for
     * entryentity and on the member toolbar otherwise.
     */
    private static void click(FormView change, String item, String grid, int row) {
        if (grid != null) {
            ((EntryGrid) change.getControl(grid)).selectRows(row);
        }
        change.clickItem(item, "entryentity".equals(grid) ? "advcontoolbarap" : "advcontoolbarap1");
    }

    private static DynamicObjectCollection members(FormView change) {
        return change.getModel().getEntryEntity("subentryentity");
    }

    @Test
    void membersAreAddedRemovedAndTakenBackOnAnUpdatedTeamRow() {
        FormView change = open("");
        // The member buttons stay disabled until the row's change type is update; selecting the
        // row alone is not enough.
        assertFalse(change.isEnabled("adduser"));
        change.clickRow("entryentity", 0);
        assertFalse(change.isEnabled("adduser"));
        click(change, "update", "entryentity", 0);
        assertEquals("update", change.getModel().getValue("changetype", 0));
        assertTrue(change.isEnabled("adduser") && change.isEnabled("removeuser") && change.isEnabled("updateuser"));

        click(change, "adduser", null, -1);
        // The added member lands at index 2 with change type add, status A and an addteamdata
        // value.
        assertEquals("add", members(change).get(2).get("userchangetype"));
        assertEquals("A", members(change).get(2).get("memberstatus"));
        assertNotNull(members(change).get(2).get("addteamdata"));

        click(change, "removeuser", "subentryentity", 1);
        DynamicObject bob = members(change).get(1);
        assertEquals("remove", bob.get("userchangetype"));
        assertEquals("B", bob.get("memberstatus"));
        assertNotNull(bob.get("leaveteamdata"));
        // The removed member, user 12, also leaves the administrators, so only 11 remains.
        DynamicObjectCollection admins = (DynamicObjectCollection) change.getModel().getValue("teamadministratorssys", 0);
        assertEquals(1, admins.size());
        assertEquals(11L, admins.get(0).get("fbasedataid_id"));

        // Updating the removed member reverses the removal: status A and no leaveteamdata.
        click(change, "updateuser", "subentryentity", 1);
        assertEquals("update", bob.get("userchangetype"));
        assertEquals("A", bob.get("memberstatus"));
        assertNull(bob.get("leaveteamdata"));

        // Removing the member added in this bill deletes its row instead of marking it, leaving
        // two members.
        click(change, "removeuser", "subentryentity", 2);
        assertEquals(2, members(change).size());
    }

    @Test
    void removingATeamRowRestoresTheLiveValues() {
        FormView change = open("");
        click(change, "update", "entryentity", 0);
        // The name edited under update is discarded once the row is removed.
        change.getModel().setValue("teamname", "Testers", 0);
        click(change, "adduser", null, -1);
        click(change, "remove", "entryentity", 0);

        assertEquals("remove", change.getModel().getValue("changetype", 0));
        // The name returns to Developers, the added member is dropped and the first member is
        // marked removed with status B.
        assertEquals("Developers", change.getModel().getValue("teamname", 0));
        assertEquals(1, ((DynamicObjectCollection) change.getModel().getValue("teamadministratorssys", 0)).size());
        assertEquals(2, members(change).size());
        assertEquals("remove", members(change).get(0).get("userchangetype"));
        assertEquals("B", members(change).get(0).get("memberstatus"));
        assertFalse(change.isEnabled("adduser"));

        // add appends row 1 with change type add; update is refused for that row, and remove then
        // deletes it outright.
        click(change, "add", null, -1);
        click(change, "update", "entryentity", 1);
        assertTrue(change.messages().contains("tip: 变更类型为“增加”时不允许修改。"));
        click(change, "remove", "entryentity", 1);
        assertEquals(1, change.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void changeLogOpensFromTheBillAndFromOneSelectedRowOfTheList() {
        // Without a log for bill 81 the operation shows a tip.
        FormView change = open("");
        change.invokeOperation("changelog");
        assertTrue(change.messages().contains("tip: 未找到对应的项目团队变更日志。"));

        // With log 91 pointing at bill 81, the log opens as a bill on that pk.
        change = open(", pmpd_proteam_changelog: [{id: 91, changebill: 81}]");
        change.invokeOperation("changelog");
        assertEquals(91L, ((BillShowParameter) Host.top().getFormShowParameter()).getPkId());

        ListView list = Host.openList("pmpd_projectteam_change");
        // From the list the operation needs exactly one selected row; two give a tip.
        list.select(81L, 85L);
        list.invokeOperation("changelog");
        assertTrue(list.messages().contains("tip: 请选择一条数据进行操作。"));
        list.select(81L);
        list.invokeOperation("changelog");
        assertEquals("pmpd_proteam_changelog", Host.top().getFormId());
    }
}
