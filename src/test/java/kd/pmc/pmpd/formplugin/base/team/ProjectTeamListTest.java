/*
 * Exercises three operations of the project team list. Team adjustment copies an audited team into
 * a change bill, or reopens the change bill already pending, and first checks the selection, the
 * bill status and the right to add change bills. Team communication opens a chat with the open ids
 * of active members. Authorisation needs an audited team whose project type has a permission
 * scheme. Each test appends rows to TeamSeed, opens the list, selects rows and reads either the
 * list's messages or the form left on top of the host.
 */
package kd.pmc.pmpd.formplugin.base.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import standin.FormView;
import standin.Host;
import standin.Orm;

/** Adjust, communicate and authorise from the team list. */
class ProjectTeamListTest {

    /**
     * Extra seed rows that give user 1 a permission item on pmpd_projectteam_change. The text is
     * inserted into the seed, so it starts with a comma.
     */
    private static final String CAN_ADD_CHANGE = ", perm_userperm: [{user: 1, entitynum: 'pmpd_projectteam_change', permitem: '47156aff000000ac'}]";

    /**
     * Opens a fresh team list and selects the given primary keys.
     */
    private static ListView list(Object... selected) {
        ListView list = Host.openList("pmpd_projectteam");
        list.select(selected);
        return list;
    }

    @Test
    void adjustCreatesTheChangeBillOnceThenOpensThePendingOne() {
        TeamSeed.load(CAN_ADD_CHANGE);
        ListView list = list(71L);
        list.invokeOperation("teamadjustment");
        FormView opened = Host.top();
        assertEquals("pmpd_projectteam_change", opened.getFormId());
        // Saving the opened form is what stores the change bill; the assertions that follow read
        // it back through the ORM.
        opened.invokeOperation("save");

        List<DynamicObject> changes = Orm.select("pmpd_projectteam_change", null);
        assertEquals(1, changes.size());
        DynamicObject change = changes.get(0);
        // The change copies the team's identifiers: team 71, row 72 as orginentryid, member 74 as
        // the second subentry's orginsubid, administrator 11 and bill number TM1.
        assertEquals(71L, change.get("teamid"));
        DynamicObject row = change.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(72L, row.get("orginentryid"));
        assertEquals("Developers", row.get("teamname"));
        assertEquals(74L, row.getDynamicObjectCollection("subentryentity").get(1).get("orginsubid"));
        assertEquals(11L, row.getDynamicObjectCollection("teamadministratorssys").get(0).get("fbasedataid_id"));
        assertEquals("TM1", change.get("billno"));
        // After closing, a second adjustment must not create another change bill; it opens the
        // pending one, with the same pk.
        opened.close();
        list.invokeOperation("teamadjustment");
        assertEquals(1, Orm.select("pmpd_projectteam_change", null).size());
        assertEquals(change.getPkValue(), ((BillShowParameter) Host.top().getFormShowParameter()).getPkId());
    }

    @Test
    void adjustNeedsOneAuditedTeamAndTheRightToAddChanges() {
        // Team 75 has status A, so selecting it fails the audited check; 71 is listed again with
        // status C. No permission rows are added, so 71 alone fails on the right to add.
        TeamSeed.load(", pmpd_projectteam: [{id: 75, billstatus: 'A'}, {id: 71, billstatus: 'C'}]");
        ListView list = list(75L);
        list.invokeOperation("teamadjustment");
        assertTrue(list.messages().contains("tip: 请重新选择已审核的单据进行团队调整。"));
        // Two selected rows are refused with the multi-row tip before any status check applies.
        list.select(75L, 71L);
        list.invokeOperation("teamadjustment");
        assertTrue(list.messages().contains("tip: 请勿选择多行操作。"));
        list.select(71L);
        list.invokeOperation("teamadjustment");
        assertTrue(list.messages().contains("error: 无“项目团队变更”的“新增”权限，请联系管理员。"));
        // None of the three refusals leaves a change bill behind.
        assertTrue(Orm.select("pmpd_projectteam_change", null).isEmpty());
    }

    @Test
    void communicateChatsWithActiveMembers() {
        // Member 12 has status B, so only 11 and 13, taken from both team rows, are expected in
        // the chat; their open ids may come in either order.
        TeamSeed.load(", bos_user: [{id: 1, number: 'admin'}, {id: 11, useropenid: 'oa'}, {id: 12, useropenid: 'ob'}, {id: 13, useropenid: 'oc'}],"
            + " pmpd_projectteam: [{id: 71, entryentity: [{subentryentity: [{enterprisehmresposys: 11, memberstatus: 'A'},"
            + " {enterprisehmresposys: 12, memberstatus: 'B'}]}, {subentryentity: [{enterprisehmresposys: 13, memberstatus: 'A'}]}]}]");
        ListView list = list(71L);
        list.invokeOperation("teamcommunicate");
        assertTrue(list.messages().contains("chat opened with oa,oc") || list.messages().contains("chat opened with oc,oa"),
            list.messages().toString());
    }

    @Test
    void authoriseOpensTheAuthorisationOfAnAuditedTeamWithAPermissionScheme() {
        // Team 77 is not audited. Team 76 is audited, but its project 42 is of type 8, which has
        // no permission scheme. Team 71 belongs to project 41 of type 7, which has scheme 51.
        TeamSeed.load(", pmpd_projectteam: [{id: 71, billno: 'TM1', billstatus: 'C', pmpdproject: 41, entryentity: [{id: 72,"
            + " teamname: 'Developers', targettreeview_tag: 'pmts_task'}]}, {id: 76, billstatus: 'C', pmpdproject: 42}, {id: 77, billstatus: 'B'}]");
        ListView list = list(77L);
        list.invokeOperation("teamauthorize");
        assertTrue(list.messages().contains("tip: 请选择已审核的项目团队数据。"));
        list.select(76L);
        list.invokeOperation("teamauthorize");
        assertTrue(list.messages().contains("tip: 当前项目分类未启用权限控制方案。"));

        list.select(71L);
        list.invokeOperation("teamauthorize");
        // The authorisation form gets type "list", the team row id 72 as a string in projectteam,
        // and a treemap keyed by that id that holds the row's targettreeview_tag.
        FormView authorize = Host.top();
        assertEquals("pmpd_projectauthorize", authorize.getFormId());
        assertEquals("list", authorize.getFormShowParameter().getCustomParam("type"));
        assertEquals("72", authorize.getModel().getValue("projectteam"));
        assertEquals("pmts_task", authorize.getFormShowParameter().<com.alibaba.fastjson.JSONObject>getCustomParam("treemap").get("72"));
    }
}
