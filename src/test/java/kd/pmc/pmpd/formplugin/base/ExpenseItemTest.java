/*
 * Tests the project expense item form and its list against seeded data. Picking the mapped item
 * from the expense item list fills its name, id and number, and clearing the name clears the id.
 * The resource field is required only while the item type is mfgcost, and that requirement decides
 * whether save succeeds. A new item opened from the list takes its create org from the list
 * filter's createorg.id condition, which is kept in the page cache; without that condition there
 * is no org.
 */
package kd.pmc.pmpd.formplugin.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.list.ListView;
import standin.FormView;
import standin.Host;
import standin.Seed;

/** The project expense item form and its list. */
class ExpenseItemTest {

    @BeforeEach
    void seed() {
        // Seeds user 1 in org 100, orgs 100 and 101, expense item 55 and resource 3; the tests
        // below pick or assert exactly these ids.
        Seed.load("{user: 1, org: 100, data: {bos_org: [{id: 100, number: 'HQ'}, {id: 101, number: 'P1'}],"
                + " er_expenseitemedit: [{id: 55, number: 'E01', name: 'Travel'}],"
                + " mpdm_resource: [{id: 3, number: 'R1'}]}}");
    }

    @Test
    void mappedItemIsPickedFromExpenseItemList() {
        FormView view = Host.open("pmpd_expenseitem");
        ((Control) view.getControl("mappeditemstr")).fireClick();
        // Clicking the field opens the expense item list on top, so the top view is that list.
        ListView list = (ListView) Host.top();
        assertEquals("er_expenseitemedit", list.getListShowParameter().getBillFormId());
        list.pick(55L);

        assertEquals("Travel", view.getModel().getValue("mappeditemstr"));
        assertEquals(55L, view.getModel().getValue("mappeditem"));
        assertEquals("E01", view.getModel().getValue("mappeditemnumber"));

        // Clearing the shown name must also clear the picked id, so the two never disagree.
        view.getModel().setValue("mappeditemstr", "");
        assertNull(view.getModel().getValue("mappeditem"));
    }

    @Test
    void resourceIsRequiredOnlyForManufacturingCost() {
        FormView view = Host.open("pmpd_expenseitem");
        BasedataEdit resource = view.getControl("resource");
        view.getModel().setValue("number", "C1");
        view.getModel().setValue("itemtype", "mfgcost");
        assertTrue(resource.isMustInput());
        // With mfgcost and no resource, save fails; once resource 3 is set it succeeds.
        assertFalse(view.invokeOperation("save").isSuccess());

        view.getModel().setValue("resource", 3L);
        assertTrue(view.invokeOperation("save").isSuccess());

        // Switching to expense drops the requirement, so save passes even after the resource is
        // cleared.
        view.getModel().setValue("itemtype", "expense");
        assertFalse(resource.isMustInput());
        view.getModel().setValue("resource", null);
        assertTrue(view.invokeOperation("save").isSuccess());
    }

    @Test
    void newItemFromListTakesCreateOrgOfTheFilter() {
        ListView list = Host.openList("pmpd_expenseitem");
        FilterContainerFilterValues values = new FilterContainerFilterValues();
        // The condition value is the string "101"; the page cache keeps that string, while the new
        // bill's createorg resolves to org 101.
        values.addCondition("customfilter", "createorg.id", "101");
        ((FilterContainer) list.getControl("filtercontainerap")).setCachedFilterValues(values);

        list.clickItem("tblnew", null);

        assertEquals("101", list.getPageCache().get("createOrg"));
        FormView bill = Host.top();
        assertEquals(101L, ((DynamicObject) bill.getModel().getValue("createorg")).getPkValue());
    }

    @Test
    void newItemWithoutFilterKeepsNoOrg() {
        ListView list = Host.openList("pmpd_expenseitem");
        list.clickItem("tblnew", null);
        // Without a createorg condition, neither the cache nor the new bill gets an org.
        assertNull(list.getPageCache().get("createOrg"));
        assertNull(Host.top().getModel().getValue("createorg"));
    }
}
