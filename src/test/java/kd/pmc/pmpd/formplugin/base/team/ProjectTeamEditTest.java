/*
 * Tests the project team bill. Choosing a project fills the team rows from its predefinition,
 * including skills and the entity tag; changing the project asks first and replaces the rows only
 * on Yes. Saving a row without a tag offers to open the authorisation dialog for it. The pickers
 * hide projects that already have a team and members still active, member links open a chat, and
 * the template import list filters out drafts while picked templates are appended as rows.
 */
package kd.pmc.pmpd.formplugin.base.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import static kd.pmc.ListRows.pks;
import standin.FormView;
import standin.Host;
import standin.Store;

/** The project team bill. */
class ProjectTeamEditTest {


    @Test
    void projectFillsTeamFromPredefinitionAndSaveAsksToAuthoriseUntaggedRows() {
        TeamSeed.load("");
        FormView team = Host.open("pmpd_projectteam");
        // Project 41's predefinition supplies one row with name, remark, entity tag and a skill at
        // proficiency 212.
        team.getModel().setValue("pmpdproject", 41L);

        DynamicObject row = team.getModel().getEntryEntity("entryentity").get(0);
        assertEquals("Developers", row.get("teamname"));
        assertEquals("Li", row.get("resourceremark"));
        assertEquals("pmts_task", row.get("targettreeview_tag"));
        assertEquals(212L, row.getDynamicObjectCollection("skillproentry").get(0).getDynamicObject("skillprociency").getPkValue());
        assertTrue(((EntryGrid) team.getControl("entryentity")).isOperateItemShown("teamauthorize", "teamauthorize", 0));

        // The QA row has no entity tag, so save names it and asks whether to authorise it now.
        int qa = team.getModel().createNewEntryRow("entryentity");
        team.getModel().setValue("teamname", "QA", qa);
        team.invokeOperation("save");
        assertTrue(team.messages().contains("confirm (YesNo): 【QA】没有进行团队授权，是否现在授权？"));
        team.answerConfirm(MessageBoxResult.Yes);
        FormView authorize = Host.top();
        assertEquals("pmpd_projectauthorize", authorize.getFormId());
        // Yes opens the authorisation dialog on the QA row's id as a string, with lockdata set to
        // "false".
        assertEquals(team.getModel().getEntryEntity("entryentity").get(qa).getPkValue().toString(),
            authorize.getModel().getValue("projectteam"));
        assertEquals("false", authorize.getFormShowParameter().getCustomParam("lockdata"));
    }

    @Test
    void changingProjectAsksFirstAndNoKeepsTheOldProjectAndTeam() {
        TeamSeed.load("");
        FormView team = Host.open("pmpd_projectteam");
        team.getModel().setValue("pmpdproject", 41L);
        // Changing to 42 raises a confirm; No puts 41 back and keeps the filled row and its skill.
        team.getModel().setValue("pmpdproject", 42L);
        team.answerConfirm(MessageBoxResult.No);
        assertEquals(41L, ((DynamicObject) team.getModel().getValue("pmpdproject")).getPkValue());
        // Restoring 41 must not raise a second confirm.
        assertFalse(team.hasPendingConfirm());
        assertEquals(1, team.getModel().getEntryRowCount("entryentity"));
        assertEquals(1, team.getModel().getEntryEntity("entryentity").get(0).getDynamicObjectCollection("skillproentry").size());

        team.getModel().setValue("pmpdproject", 42L);
        // Yes clears the rows, and newentry then runs without the tip asking for a project,
        // because one is set.
        team.answerConfirm(MessageBoxResult.Yes);
        assertEquals(0, team.getModel().getEntryRowCount("entryentity"));
        team.invokeOperation("newentry");
        assertFalse(team.messages().contains("tip: 请先选择项目，再新增团队信息。"));
    }

    @Test
    void pickersHideTakenProjectsAndActiveMembers() {
        TeamSeed.load(true, false, ", mpdm_manuperson: [{id: 5, user: 1}, {id: 6, user: 12}, {id: 7, user: 11, keyresource: true}]");
        // Team 71 already has project 41, so only 42 is offered.
        assertEquals(Collections.singletonList(42L), pks(Host.open("pmpd_projectteam").openF7("pmpdproject", -1)));

        FormView team = Host.open("pmpd_projectteam", 71L);
        // With member row 1 set to status B, the picker offers persons for users 1 and 12 only.
        team.getModel().setValue("memberstatus", "B", 1);
        assertEquals(Arrays.asList(1L, 12L), pks(team.openF7("enterprisehmresposys", 0)));
    }

    @Test
    void memberLinkOpensChatAndTemplateRowsAreAppended() {
        TeamSeed.load(", pmpd_projectteam_tpl: [{id: 81, status: 'C', entryentity: [{teamnumber: 'T9', teamname: 'Ops', teamdesc: 'Runs'}]}]");
        FormView team = Host.open("pmpd_projectteam", 71L);
        ((EntryGrid) team.getControl("subentryentity")).fireHyperLinkClick("communicate", 0);
        assertTrue(team.messages().contains("chat opened with oa"));
        team.messages().clear();
        ((EntryGrid) team.getControl("subentryentity")).fireHyperLinkClick("communicate", 1);
        assertEquals(Arrays.asList("tip: 当前选中的行存在云之家OpenID为空的用户，请联系管理员处理。"), team.messages());

        team.invokeOperation("importtpl");
        // Opening the template list is refused for lack of a licence, yet its show parameter is
        // still recorded, so its filter can be tested.
        assertTrue(team.messages().contains("opening pmpd_projectteam_tpl refused: No licence of application pmpd covers pmpd_projectteam_tpl."));
        DynamicObject draft = Store.get().loadById("pmpd_projectteam_tpl", 81L);
        draft.set("status", "A");
        // The filter rejects template 81 once its status is set to A.
        assertFalse(((ListShowParameter) team.shownForms().get(0)).getListFilterParameter().getFilter().test(draft, null));
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(81L));
        // Feeding the picked template 81 to the callback appends its row as row 1 with name and
        // description, and row 0's description stays empty.
        team.getPlugins().get(0).closedCallBack(new ClosedCallBackEvent(team, "importtpl", picked));
        assertEquals("Ops", team.getModel().getValue("teamname", 1));
        assertEquals("Runs", team.getModel().getValue("teamdesc", 1));
        assertNull(team.getModel().getValue("teamdesc", 0));
    }
}
