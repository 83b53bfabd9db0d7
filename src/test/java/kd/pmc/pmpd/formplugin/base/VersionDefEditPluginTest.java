/*
 * Checks how a new version definition derives its sort and number: the sort is one more than the
 * highest stored sort, whatever order the rows were stored in, and the number is "V" followed by
 * that sort and ".0".
 */
package kd.pmc.pmpd.formplugin.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import standin.FormView;
import standin.Host;
import standin.Seed;
import standin.Store;

/** A new version definition takes the next sort and number. */
class VersionDefEditPluginTest {

    @Test
    void newVersionFollowsHighestStoredSortAndIsSaved() {
        // Sorts are seeded out of order (1, 4, 2) so the test proves the maximum is used and not
        // the last row: 4 + 1 gives sort 5 and number V5.0.
        Seed.load("{user: 1, org: 100, data: {pmpd_versiondef: ["
                + "{id: 1, number: 'V1.0', sort: 1}, {id: 2, number: 'V4.0', sort: 4}, {id: 3, number: 'V2.0', sort: 2}]}}");
        FormView view = Host.open("pmpd_versiondef");
        assertEquals(5, view.getModel().getValue("sort"));
        assertEquals("V5.0", view.getModel().getValue("number"));

        OperationResult result = view.invokeOperation("save");
        Object pk = result.getSuccessPkIds().get(0);
        assertEquals("V5.0", Store.get().loadById("pmpd_versiondef", pk).getString("number"));
        // Once V5.0 is saved, the next new form sees 5 as the highest sort and proposes V6.0.
        assertEquals("V6.0", Host.open("pmpd_versiondef").getModel().getValue("number"));
    }

    @Test
    void firstVersionIsOne() {
        // With no stored versions the sort starts at 1 and the number at V1.0.
        Seed.load("{user: 1, org: 100}");
        FormView view = Host.open("pmpd_versiondef");
        assertEquals(1, view.getModel().getValue("sort"));
        assertEquals("V1.0", view.getModel().getValue("number"));
    }
}
