/*
 * Tests project permission control schemes. A new scheme starts with one row per preset entity in
 * the PRESETS order. Each row's app, project field and isbdproject flag are derived from its
 * entity and the seeded field list, and the WBS field is picked from that entity's fields. The
 * pickers hide project types used by other schemes and entities already in rows, preset rows
 * refuse deletion, and disable and enable set ispermctrl from both the form and the list.
 */
package kd.pmc.pmpd.formplugin.base.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.list.ListView;
import static kd.pmc.ListRows.pks;
import standin.FormView;
import standin.Host;
import standin.Meta;
import standin.Seed;
import standin.Store;

/** Project permission control schemes. */
class ProjectPermCtrlScheTest {

    /** The preset entities in the order the new scheme lists them; pmts_task is row 10. */
    private static final String[] PRESETS = {"bd_project", "bd_wbs", "pmpd_changeproject", "pmpd_changeprojectapply", "pmpd_pchangelog",
        "pmpd_project", "pmpd_project_spec", "pmpd_projectdeliverables", "pmts_materialreqlist", "pmts_regisitdoclist", "pmts_task",
        "pmts_wbs", "pmts_wbs_delivery"};

    @BeforeEach
    void seed() {
        // bd_customer is the only entity that is not a preset, so it remains pickable.
        StringBuilder entities = new StringBuilder("{id: 'bd_customer', number: 'bd_customer', bizappid: 81}");
        for (String number : PRESETS) {
            entities.append(", {id: '").append(number).append("', number: '").append(number).append("', name: '")
                .append(number.toUpperCase()).append("', bizappid: 81}");
        }
        // Scheme 51 already uses types 7 and 8, leaving 9 free; the field list gives pmts_task a
        // projectnum and a wbs field, but pmts_wbs only a wbs field.
        Seed.load("{user: 1, org: 100, data: {bos_devportal_bizapp: [{id: 81, number: 'pmpd'}], bos_entityobject: [" + entities + "],"
            + " bd_projecttype: [{id: 7}, {id: 8}, {id: 9}],"
            + " pmpd_projpermctrlsch: [{id: 51, number: 'S1', pjtype: [7, 8], ispermctrl: true}, {id: 52, number: 'S2', ispermctrl: true}],"
            + " perm_choosefieldpage: [{entity: 'pmts_task', fieldid: 'projectnum', number: 'projectnum'},"
            + " {entity: 'pmts_task', fieldid: 'wbs', number: 'wbs'}, {entity: 'pmts_wbs', fieldid: 'wbs', number: 'wbs'}]}}");
    }


    @Test
    void newSchemeHasThePresetEntitiesWhoseFieldsArePickedFromTheEntity() {
        FormView scheme = Host.open("pmpd_projpermctrlsch");
        assertEquals(13, scheme.getModel().getEntryRowCount("entryentity"));
        // Row 10 is pmts_task, and its app 81 comes from the entity's bizappid.
        assertEquals("pmts_task", ((DynamicObject) scheme.getModel().getValue("mainentity", 10)).getPkValue());
        assertEquals(81L, ((DynamicObject) scheme.getModel().getValue("mainapp", 10)).getPkValue());
        // projectnum is filled from the entity's field of that name.
        assertEquals("projectnum", scheme.getModel().getValue("projectnum", 10));
        assertEquals(Boolean.TRUE, scheme.getModel().getValue("isbdproject", 0));
        // wbsnum cannot be edited directly on this row; it is set by clicking the field, which
        // opens a picker.
        assertFalse(scheme.isEnabled("wbsnum", 10));

        // Clearing wbsnum first proves that the value afterwards comes from the picker and was not
        // prefilled.
        scheme.getModel().setValue("wbsnum", null, 10);
        scheme.clickRow("entryentity", 10);
        ((Control) scheme.getControl("wbsnum")).fireClick();
        ListView picker = (ListView) Host.top();
        // Only pmts_task's wbs field is offered, not the one with the same name on pmts_wbs.
        assertEquals(1, picker.rows().size());
        picker.pick(picker.rows().get(0).getPkValue());
        assertEquals("wbs", scheme.getModel().getValue("wbsnum", 10));

        // Row 5 is pmpd_project, which has no WBS field in the seeded list, so the click gives a
        // tip instead of a picker.
        scheme.clickRow("entryentity", 5);
        ((Control) scheme.getControl("wbsnum")).fireClick();
        assertTrue(scheme.messages().contains("tip: 所选择实体无“WBS”字段。"));
    }

    @Test
    void aMultiBasedataFieldOfAnEntryIsNoProjectField() {
        // Registers pmpd_projectteam as an entity of app 81 so that it can be chosen in row 0.
        Store.get().save(Store.get().fromJson(Meta.of("bos_entityobject").type(),
            JSON.parseObject("{id: 'pmpd_projectteam', number: 'pmpd_projectteam', bizappid: 81}")));
        FormView scheme = Host.open("pmpd_projpermctrlsch");
        scheme.getModel().setValue("mainentity", "pmpd_projectteam", 0);
        // teamadministratorssys is a multi-valued field of an entry, so choosing it as the project
        // field leaves isbdproject false.
        scheme.getModel().setValue("projectnum", "teamadministratorssys", 0);
        assertEquals(Boolean.FALSE, scheme.getModel().getValue("isbdproject", 0));
    }

    @Test
    void pickersHideUsedTypesAndEntitiesAndPresetRowsCannotBeDeleted() {
        FormView scheme = Host.open("pmpd_projpermctrlsch");
        // -1 targets the header field; only type 9 is unused.
        assertEquals(Arrays.asList(9L), pks(scheme.openF7("pjtype", -1)));
        Host.top().close();
        // Every preset is already in a row, which leaves only bd_customer.
        assertEquals(Arrays.asList("bd_customer"), pks(scheme.openF7("mainentity", 0)));
        Host.top().close();

        EntryGrid grid = scheme.getControl("entryentity");
        // Rows 0 and 2 are selected together, so one failure message lists both rows with their
        // upper-case names.
        grid.selectRows(new int[] {0, 2});
        scheme.invokeOperation("deleteentry");
        assertTrue(scheme.messages().contains("message: 删除失败。 / 分录第1行BD_PROJECT不可删除。\n分录第3行PMPD_CHANGEPROJECT不可删除。\n"));
        // A single preset row gets a one-line tip instead, and the row count stays at 13.
        grid.selectRows(new int[] {1});
        scheme.invokeOperation("deleteentry");
        assertTrue(scheme.messages().contains("tip: 分录第2行BD_WBS不可删除。"));
        assertEquals(13, scheme.getModel().getEntryRowCount("entryentity"));

        // The new row gets index 13 and, once given the non-preset bd_customer, can be deleted,
        // bringing the count back to 13.
        scheme.invokeOperation("newentry");
        scheme.getModel().setValue("mainentity", "bd_customer", 13);
        grid.selectRows(new int[] {13});
        scheme.invokeOperation("deleteentry");
        assertEquals(13, scheme.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void schemesAreDisabledAndEnabledFromTheFormAndTheList() {
        // Scheme 51 is switched off and on from its own form, and each change is saved to the
        // store.
        FormView scheme = Host.open("pmpd_projpermctrlsch", 51L);
        scheme.invokeOperation("disable");
        assertFalse(Store.get().loadById("pmpd_projpermctrlsch", 51L).getBoolean("ispermctrl"));
        scheme.invokeOperation("enable");
        assertTrue(Store.get().loadById("pmpd_projpermctrlsch", 51L).getBoolean("ispermctrl"));

        ListView list = Host.openList("pmpd_projpermctrlsch");
        // From the list both schemes are disabled in one operation, and then only 52 is enabled
        // again.
        list.select(51L, 52L);
        list.invokeOperation("disable");
        assertFalse(Store.get().loadById("pmpd_projpermctrlsch", 51L).getBoolean("ispermctrl"));
        assertFalse(Store.get().loadById("pmpd_projpermctrlsch", 52L).getBoolean("ispermctrl"));
        list.select(52L);
        list.invokeOperation("enable");
        assertTrue(Store.get().loadById("pmpd_projpermctrlsch", 52L).getBoolean("ispermctrl"));
    }
}
