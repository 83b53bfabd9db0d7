/*
 * Checks the department tab of the cost budget bill 2101. refreshwbsstruct builds the WBS tree
 * first; selecting the tab then embeds deptpanel. Its entryentity_dept holds one row per
 * department, one fee column per cost item and a total. Clicking a node with lower levels included
 * limits the summary to rows on those WBS nodes.
 */
package kd.pmc.pmpd.formplugin.budget;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import standin.FormView;
import standin.Host;
import standin.Seed;

/** The department tab of an inner budget bill and its department x cost item summary. */
class DeptSummaryTest {

    @BeforeEach
    void seed() {
        // Bill 2101 has four cost rows across WBS 41, 42 and 43, two departments and two cost
        // items, one pair (Shop, Power) on two WBS nodes.
        Seed.load("{user: 1, org: 100, data: {pmpd_project: [{id: 500, number: 'P1'}],"
                + " pmts_wbs: [{id: 41, number: 'W1', name: 'Design', projectnum: 500, level: 1, sortorder: 1},"
                + " {id: 42, number: 'W1.1', name: 'Drawings', projectnum: 500, parent: 41, level: 2, isleaf: true, sortorder: 1},"
                + " {id: 43, number: 'W2', name: 'Build', projectnum: 500, level: 1, isleaf: true, sortorder: 2}],"
                + " pmpd_expenseitem: [{id: 31, number: 'C1', name: 'Power'}, {id: 32, number: 'C2', name: 'Labor'}],"
                + " bos_adminorg: [{id: 71, name: 'Shop'}, {id: 72, name: 'Lab'}],"
                + " pmpd_mfgcostbudget: [{id: 2101, project: 500, entryentity: ["
                + " {wbsid: 41, costitemid: 31, deptid: 71, budgetamt: 20}, {wbsid: 42, costitemid: 32, deptid: 71, budgetamt: 5},"
                + " {wbsid: 43, costitemid: 31, deptid: 72, budgetamt: 7.5}, {wbsid: 42, costitemid: 31, deptid: 71, budgetamt: 1}]}]}}");
    }

    /**
     * Turns each summary row into department name, fee_0, fee_1 and total, joined by spaces.
     */
    private static List<String> rows(FormView summary) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : summary.getModel().getEntryEntity("entryentity_dept")) {
            rows.add(row.get("deptname") + " " + row.get("fee_0") + " " + row.get("fee_1") + " " + row.get("total_amt"));
        }
        return rows;
    }

    @Test
    void departmentTabShowsTheSummaryOfTheSelectedWbs() {
        FormView bill = Host.open("pmpd_mfgcostbudget", 2101L);
        bill.invokeOperation("refreshwbsstruct");
        ((Tab) bill.getControl("tabap")).select("tabpageap1");
        FormView summary = bill.embedded("deptpanel");
        // Shop: Power 20 (WBS 41) + 1 (WBS 42) = 21, Labor 5, total 26. Lab: Power 7.5 (WBS 43),
        // no Labor (null), total 7.5. Amounts carry scale 4.
        assertEquals("[Shop 21.0000 5.0000 26.0000, Lab 7.5000 null 7.5000]", rows(summary).toString());
        List<Object> captions = new ArrayList<>();
        for (Object column : (List<?>) ((Map<?, ?>) summary.controlMetadata("entryentity_dept")).get("columns")) {
            captions.add(((Map<?, ?>) column).get("name"));
        }
        assertEquals("[部门, Power, Labor, 合计]", captions.toString());

        // Node 41 with lower levels covers 41 and 42, which drops Lab's row on WBS 43 and leaves
        // Shop's sums unchanged.
        bill.getModel().setValue("iscontainlower", true);
        ((TreeView) bill.getControl("treeviewap")).fireNodeClick("41");
        assertEquals("[Shop 21.0000 5.0000 26.0000]", rows(bill.embedded("deptpanel")).toString());
    }
}
