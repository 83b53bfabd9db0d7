/*
 * Tests the dialog opened by the team list's teamauthorize operation, which authorises a team
 * row's entities through two trees. The source tree lists cloud, app and entity nodes, and the
 * target tree shows the entity numbers saved in the row's targettreeview_tag as a comma-separated
 * string. Add and delete move nodes between the trees, OK saves the tag and grants query rights to
 * members in status A, switching rows with unsaved changes offers to save, and a lock keeps a
 * second user out.
 */
package kd.pmc.pmpd.formplugin.base.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import standin.FormView;
import standin.Host;
import standin.Store;

/** The authorisation of a team row's entities. */
class ProjectAuthorizeFormPluginTest {

    /**
     * Team 71 has two rows: row 72 is tagged pmts_task and has member 11 in status A and member 12
     * in status B; row 78 has no tag and no members.
     */
    private static final String TWO_ROWS = ", pmpd_projectteam: [{id: 71, billno: 'TM1', billstatus: 'C', pmpdproject: 41, entryentity: ["
            + "{id: 72, teamname: 'Developers', targettreeview_tag: 'pmts_task', subentryentity: [{enterprisehmresposys: 11, memberstatus: 'A'},"
            + " {enterprisehmresposys: 12, memberstatus: 'B'}]}, {id: 78, teamname: 'Testers'}]}]";

    /**
     * Opens the team list, selects team 71 and runs teamauthorize; the dialog it opens is then the
     * top form.
     */
    private static FormView authorize() {
        ListView list = Host.openList("pmpd_projectteam");
        list.select(71L);
        list.invokeOperation("teamauthorize");
        return Host.top();
    }

    private static Set<String> ids(TreeView tree) {
        Set<String> ids = new HashSet<>();
        for (TreeNode node : tree.nodes()) {
            ids.add(node.getId());
        }
        return ids;
    }

    private static Set<String> set(String... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    private static void click(FormView view, String button) {
        ((kd.bos.form.control.Control) view.getControl(button)).fireClick();
    }

    @Test
    void movedEntitiesAreSavedAsNumbersAndGiveActiveMembersTheirRights() {
        TeamSeed.load(TWO_ROWS);
        FormView view = authorize();
        TreeView source = view.getControl("sourcetreeviewap");
        TreeView target = view.getControl("targettreeviewap");
        // The source holds the cloud PMC, the app pmpd and two entities; the target holds only the
        // tagged entity together with its parent nodes.
        assertEquals(set("PMC", "pmpd", "pmts_task", "bd_project"), ids(source));
        assertEquals(set("PMC", "pmpd", "pmts_task"), ids(target));

        // Selecting bd_project under pmpd and adding it puts it in the target beside the existing
        // nodes.
        source.select("bd_project", "pmpd");
        click(view, "btn_addnode");
        assertTrue(ids(target).contains("bd_project"));
        target.select("pmts_task");
        click(view, "btn_delnode");
        click(view, "btnok");

        assertTrue(view.messages().contains("success: 保存成功。"));
        // After pmts_task is removed, only bd_project remains in the saved tag.
        assertEquals("bd_project", Store.get().loadById("pmpd_projectteam", 71L).getDynamicObjectCollection("entryentity").get(0)
            .get("targettreeview_tag"));
        // Only the member in status A gets query rights on the added entity.
        assertTrue(PermissionServiceHelper.checkPermission(11L, "pmpd", "bd_project", "query"));
        assertFalse(PermissionServiceHelper.checkPermission(12L, "pmpd", "bd_project", "query"));
    }

    @Test
    void removingACloudNodeRemovesTheEntitiesBelowIt() {
        TeamSeed.load(TWO_ROWS);
        FormView view = authorize();
        TreeView target = view.getControl("targettreeviewap");
        // Deleting the cloud node removes the app and entity nodes beneath it, so the target is
        // empty and the saved tag becomes an empty string.
        target.select("PMC");
        click(view, "btn_delnode");
        click(view, "btnok");
        assertEquals(set(), ids(target));
        assertEquals("", Store.get().loadById("pmpd_projectteam", 71L).getDynamicObjectCollection("entryentity").get(0)
            .get("targettreeview_tag"));
    }

    @Test
    void switchingTeamsWithUnsavedChangesOffersToSaveThemFirst() {
        TeamSeed.load(TWO_ROWS);
        FormView view = authorize();
        // projectteam takes the team row id as a string; row 72 is loaded first.
        view.getModel().setValue("projectteam", "72");
        TreeView source = view.getControl("sourcetreeviewap");
        source.select("bd_project");
        click(view, "btn_addnode");
        // Switching to row 78 with an unsaved addition raises a confirm; OK saves row 72 first,
        // and row 78's empty tag leaves the target empty.
        view.getModel().setValue("projectteam", "78");
        view.answerConfirm(MessageBoxResult.OK);

        assertEquals(set("pmts_task", "bd_project"), set(Store.get().loadById("pmpd_projectteam", 71L)
            .getDynamicObjectCollection("entryentity").get(0).getString("targettreeview_tag").split(",")));
        assertEquals(set(), ids(view.getControl("targettreeviewap")));
    }

    @Test
    void aSecondEditorIsRefusedUntilTheLockIsReleased() {
        TeamSeed.load(TWO_ROWS);
        FormView first = authorize();
        // Signing in as user 11 makes the second open come from another user while the first form
        // still holds the lock.
        RequestContext.signIn(11L, 100L);
        FormView second = authorize();
        // The locked form disables all three buttons and tells the user who is editing the record.
        assertFalse(second.isEnabled("btnok") || second.isEnabled("btn_addnode") || second.isEnabled("btn_delnode"));
        assertTrue(second.messages().contains("tip: 此单据用户“Admin”正在PC端编辑中，请稍后再试或联系管理员。"));

        // Each form is closed under the user who opened it; once the first form is closed the lock
        // is released, and user 11 gets an editable dialog.
        second.close();
        RequestContext.signIn(1L, 100L);
        first.close();
        RequestContext.signIn(11L, 100L);
        assertTrue(authorize().isEnabled("btnok"));
    }
}
