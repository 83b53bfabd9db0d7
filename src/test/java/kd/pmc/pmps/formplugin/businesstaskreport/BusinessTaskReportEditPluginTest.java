/*
 * Checks the task report form. Opened with the custom parameter taskpkid, it shows that task and
 * the task's business. Changing the business clears a task that does not belong to it. The task
 * lookup is refused with a tip until a business is set, then offers only that business's tasks.
 */
package kd.pmc.pmps.formplugin.businesstaskreport;

import static kd.pmc.ListRows.pks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import standin.FormView;
import standin.Host;
import standin.Seed;

/** The task report, prefilled from the task it is opened for. */
class BusinessTaskReportEditPluginTest {

    @BeforeEach
    void seed() {
        Seed.load("{user: 1, org: 100, data: {bos_user: [{id: 1, number: 'u1'}],"
                + " pmps_businessmanage: [{id: 10}, {id: 11}],"
                + " pmps_businesstask: [{id: 40, billno: 'T1', business: 10}, {id: 41, billno: 'T2', business: 11}]}}");
    }

    /**
     * Returns the primary key of a reference field, or null when the field is empty.
     */
    private static Object pk(FormView view, String field) {
        Object value = view.getModel().getValue(field);
        return value == null ? null : ((DynamicObject) value).getPkValue();
    }

    @Test
    void reportOpenedForATaskShowsItsBusinessAndTask() {
        FormView view = Host.open("pmps_businesstaskreport", null, Collections.singletonMap("taskpkid", (Object) 41L));
        // Task 41's business is 11, so the header takes 11 from the task.
        assertEquals(11L, pk(view, "business"));
        assertEquals(41L, pk(view, "businesstask"));

        view.getModel().setValue("business", 10L);
        // Task 41 belongs to business 11, so choosing business 10 clears it.
        assertNull(view.getModel().getValue("businesstask"));
    }

    @Test
    void taskLookupNeedsABusinessFirst() {
        FormView view = Host.open("pmps_businesstaskreport");
        assertNull(pk(view, "business"));
        assertNull(view.openF7("businesstask", -1));
        // One tip for the refused task lookup.
        assertEquals(Arrays.asList("tip: 请先选择商机号，再选择任务。"), view.messages());

        view.getModel().setValue("business", 10L);
        ListView tasks = (ListView) view.openF7("businesstask", -1);
        // Only task 40 belongs to business 10.
        assertEquals(Collections.singletonList(40L), pks(tasks));
        tasks.pick(40L);
        assertEquals(40L, pk(view, "businesstask"));
    }
}
