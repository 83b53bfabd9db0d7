/*
 * Checks that the host refuses to open the team predefinition and team template forms and lists,
 * then tests the predefinition form's plug-in on a form built by hand through BehindLicence. The
 * tests cover a new predefinition taking the current org; the need for a project category before
 * rows and for a selected row before skill lines; the skill and proficiency F7 lists; a
 * preauthorize item that follows whether the category has a permission scheme; and the
 * preauthorize dialog writing entity numbers back to the stored row.
 */
package kd.pmc.pmpd.formplugin.base.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillModel;
import static kd.pmc.ListRows.pks;
import standin.FormView;
import standin.Host;
import standin.Meta;
import standin.Store;

/** Team predefinitions and templates, refused by the licence check; the predefinition form's handlers behind it. */
class ProjectTeamPreDefineTest {

    /**
     * The predefinition form as the host sets it up once a licence check has passed (which the stand-in's never does):
     * its plug-in, data and binding, without preOpenForm.
     */
    private static final class BehindLicence extends FormView {

        /**
         * Builds the view in host order: plug-in attached, model created, property changes routed
         * to the plug-ins, listeners registered, then data loaded and bound. Because the sink is
         * set before loadData, property changes made while loading already reach propertyChanged.
         * preOpenForm is not called.
         */
        BehindLicence(Object pk) {
            super(Meta.of("pmpd_proteampredefine"), parameter(pk), null);
            AbstractFormPlugin plugin = new ProjectTeamPreDefineEdit();
            plugin.setView(this);
            plugins.add(plugin);
            model = new BillModel(meta.type());
            model.setEventSink(e -> {
                if (e instanceof PropertyChangedArgs) {
                    fire(p -> p.propertyChanged((PropertyChangedArgs) e));
                }
            });
            fire(p -> p.registerListener(new EventObject(this)));
            loadData();
            bindData();
        }

        /**
         * A null pk gives a new predefinition; a pk such as 61 opens that stored one.
         */
        private static BillShowParameter parameter(Object pk) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("pmpd_proteampredefine");
            parameter.setPkId(pk);
            return parameter;
        }
    }


    @Test
    void predefinitionsAndTemplatesAreRefusedWithoutALicence() {
        TeamSeed.load("");
        assertNull(Host.open("pmpd_proteampredefine"));
        assertNull(Host.openList("pmpd_proteampredefine"));
        assertNull(Host.open("pmpd_projectteam_tpl"));
        assertNull(Host.openList("pmpd_projectteam_tpl"));
        // Only the first refusal's text is checked. The count of four shows that each of the two
        // forms and each of the two lists was refused.
        assertEquals("opening pmpd_proteampredefine refused: No licence of application pmpd covers pmpd_proteampredefine.",
            Host.refusals().get(0));
        assertEquals(4, Host.refusals().size());
    }

    @Test
    void newPredefinitionTakesTheOrgAndNeedsACategoryAndARowForItsEntries() {
        TeamSeed.load("");
        FormView predefine = new BehindLicence(null);
        // A new predefinition takes org 100, the seed's current org.
        assertEquals(100L, ((DynamicObject) predefine.getModel().getValue("createorg")).getPkValue());
        // Without a category, the entry row is refused with a tip and none is added.
        predefine.invokeOperation("projectnewentry");
        assertTrue(predefine.messages().contains("tip: 请先选择项目分类，再新增“项目团队预定义”分录。"));
        assertEquals(0, predefine.getModel().getEntryRowCount("predifineentry"));

        predefine.getModel().setValue("projectcateory", 7L);
        predefine.invokeOperation("projectnewentry");
        // Category 7 has permission scheme 51, so the new row shows its preauthorize item;
        // switching to category 8 at the end hides it.
        assertTrue(((EntryGrid) predefine.getControl("predifineentry")).isOperateItemShown("preauthorize", "preauthorize", 0));
        // With no row selected, adding skill lines is refused with a tip.
        predefine.invokeOperation("newskillentry");
        assertTrue(predefine.messages().contains("tip: 请选中一行“项目团队预定义”分录。"));
        ((EntryGrid) predefine.getControl("predifineentry")).selectRows(0);
        predefine.invokeOperation("newskillentry");
        predefine.getModel().setValue("skill", 21L, 0, 0);
        predefine.getModel().setValue("skillproficiency", 212L, 0, 0);
        predefine.invokeOperation("newskillentry");
        assertEquals(22L, pks(predefine.openF7("skill", 1)).get(0));
        assertEquals(2, pks(predefine.openF7("skillproficiency", 0)).size());
        // Changing the skill clears the proficiency chosen for the old skill.
        predefine.getModel().setValue("skill", 22L, 0, 0);
        assertNull(predefine.getModel().getValue("skillproficiency", 0, 0));

        predefine.getModel().setValue("projectcateory", 8L);
        assertFalse(((EntryGrid) predefine.getControl("predifineentry")).isOperateItemShown("preauthorize", "preauthorize", 0));
    }

    @Test
    void preauthorizeSavesTheEntityNumbersOnThePredefinitionRow() {
        TeamSeed.load("");
        // Predefinition 61 is stored with category 7, and its row 62 is tagged pmts_task.
        FormView predefine = new BehindLicence(61L);
        // Preauthorize opens the authorisation dialog with the pre-authorisation title and the
        // project field hidden.
        predefine.invokeOperation("preauthorize");
        FormView authorize = Host.top();
        assertEquals("预授权", authorize.getTitle());
        assertFalse(authorize.isVisible("project"));
        TreeView source = authorize.getControl("sourcetreeviewap");
        // Moving bd_project from the source tree and confirming adds it to the stored row's tag.
        // The order of the joined numbers is not fixed, so both orders are accepted.
        source.select("bd_project");
        ((Control) authorize.getControl("btn_addnode")).fireClick();
        ((Control) authorize.getControl("btnok")).fireClick();

        String tag = Store.get().loadById("pmpd_proteampredefine", 61L).getDynamicObjectCollection("predifineentry").get(0)
            .getString("targettreeview_tag");
        assertTrue("pmts_task,bd_project".equals(tag) || "bd_project,pmts_task".equals(tag), tag);
    }
}
