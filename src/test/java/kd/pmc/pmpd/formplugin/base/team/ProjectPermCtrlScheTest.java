package kd.pmc.pmpd.formplugin.base.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.FormView;
import standin.Host;
import standin.Seed;

/** Jobs B8 and B9: project permission control schemes. */
class ProjectPermCtrlScheTest {

    private static final String[] PRESETS = {"pmpd_project", "pmts_wbs", "pmts_wbs_delivery", "pmpd_projectdeliverables", "pmts_task",
        "pmts_regisitdoclist", "pmts_materialreqlist", "pmpd_project_spec", "bd_project", "bd_wbs", "pmpd_changeproject",
        "pmpd_changeproject".replace("change", "p") + "x", "pmpd_pchangelog"};

    @Test
    void newSchemeListsThePresetEntities() {
        StringBuilder entities = new StringBuilder();
        for (String number : new String[] {"pmpd_project", "pmts_wbs", "pmts_wbs_delivery", "pmpd_projectdeliverables", "pmts_task",
            "pmts_regisitdoclist", "pmts_materialreqlist", "pmpd_project_spec", "bd_project", "bd_wbs", "pmpd_changeprojectapply",
            "pmpd_changeproject", "pmpd_pchangelog", "bd_customer"}) {
            entities.append(entities.length() == 0 ? "" : ",").append("{id: '").append(number).append("', number: '").append(number)
                .append("', bizappid: 81}");
        }
        Seed.load("{user: 1, org: 100, data: {bos_devportal_bizapp: [{id: 81, number: 'pmpd'}], bos_entityobject: [" + entities + "]}}");
        FormView scheme = Host.open("pmpd_projpermctrlsch");
        assertEquals(13, scheme.getModel().getEntryRowCount("entryentity"));
    }
}
