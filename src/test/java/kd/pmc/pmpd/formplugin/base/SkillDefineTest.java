/*
 * Checks that the skill definition form and its list take their organisation from the signed-in
 * context: a new definition gets org 100 as both creator and user org, deleting a stored
 * definition removes it and closes its form, and the list caches the org id as a string.
 */
package kd.pmc.pmpd.formplugin.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import standin.FormView;
import standin.Host;
import standin.Seed;
import standin.Store;

/** The skill definition form and its list. */
class SkillDefineTest {

    @BeforeEach
    void seed() {
        // Seeds user 1 signed into org 100, which exists as an organisation, plus one stored
        // definition 9 that org 100 created and uses; each test starts again from this data.
        Seed.load("{user: 1, org: 100, data: {bos_org: [{id: 100, number: 'HQ'}],"
                + " mpdm_skilldefine: [{id: 9, number: 'S1', name: 'Java', createorg: 100, useorg: 100}]}}");
    }

    @Test
    void newDefinitionIsOwnedAndUsedBySignedInOrgAndDeleteClosesTheForm() {
        FormView view = Host.open("mpdm_skilldefine");
        assertEquals(100L, ((DynamicObject) view.getModel().getValue("createorg")).getPkValue());
        assertEquals(100L, ((DynamicObject) view.getModel().getValue("useorg")).getPkValue());

        FormView stored = Host.open("mpdm_skilldefine", 9L);
        stored.invokeOperation("delete");
        assertEquals("100", stored.getFormShowParameter().getCustomParam("useorgId"));
        assertTrue(stored.isClosed());
        assertNull(Store.get().loadById("mpdm_skilldefine", 9L));
    }

    @Test
    void listCachesSignedInOrg() {
        ListView list = Host.openList("mpdm_skilldefine");
        assertEquals("100", list.getPageCache().get("createOrg"));
        assertFalse(list.rows().isEmpty());
    }
}
