/*
 * Checks the WBS tree of the budget bill. Choosing a project fills wbsentryentity and the tree in
 * level order under a root node "0", and clearing the project empties both. Clicking a node passes
 * its WBS ids to the embedded material detail, with or without lower levels. The search steps
 * through matching nodes and wraps around.
 */
package kd.pmc.pmpd.formplugin.budget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import standin.FormView;
import standin.Host;

/** The project's WBS as a tree that filters the detail tab. */
class BudgetBillWbsTreePluginTest {

    @BeforeEach
    void seed() {
        BudgetSeed.load("");
    }

    @Test
    void projectFillsWbsEntryAndTreeInLevelOrder() {
        FormView view = Host.open("pmpd_budgetbill");
        // Project 11 has level-1 nodes 21 and 23 (sortorder 1 and 2) and level-2 node 22, so the
        // rows come out as 21, 23, 22, and row 2 (node 22) gets parent 21.
        view.getModel().setValue("project", 11L);

        List<Object> wbs = view.getModel().getEntryEntity("wbsentryentity").stream()
                .map(r -> r.getDynamicObject("wwbsid").getPkValue()).collect(Collectors.toList());
        assertEquals(Arrays.asList(21L, 23L, 22L), wbs);
        assertEquals(21L, view.getModel().getValue("parentwbsid", 2));
        TreeView tree = view.getControl("treeviewap");
        // Root "0" comes first in the tree and holds focus after the fill.
        assertEquals(Arrays.asList("0", "21", "23", "22"), tree.nodes().stream().map(TreeNode::getId).collect(Collectors.toList()));
        assertEquals("21", tree.find("22").getParentid());
        assertEquals("0", tree.focused());

        // A null project clears both the entry and the tree.
        view.getModel().setValue("project", null);
        assertEquals(0, view.getModel().getEntryRowCount("wbsentryentity"));
        assertTrue(tree.nodes().isEmpty());
    }

    @Test
    void nodeClickShowsTheNodesRowsWithOrWithoutLowerLevels() {
        FormView view = BudgetSeed.bill();
        TreeView tree = view.getControl("treeviewap");
        // Node 21 alone matches no rows, because material row 801 sits on WBS 22.
        tree.fireNodeClick("21");
        assertEquals(0, detail(view).getModel().getEntryRowCount("entryentity"));
        assertEquals(Arrays.asList(21), detail(view).getFormShowParameter().getCustomParam("wbsIds"));

        // With lower levels included, the ids become 21 and 22, so row 801 appears and the label
        // shows the clicked node's number and name.
        view.getModel().setValue("iscontainlower", true);
        assertEquals(Arrays.asList(21, 22), detail(view).getFormShowParameter().getCustomParam("wbsIds"));
        assertEquals(801L, detail(view).getModel().getValue("detailentryid", 0));
        assertEquals("当前节点：1 - Design", ((Label) detail(view).getControl("labelap")).getText());

        // Clicking the root removes the WBS filter and the cached selected node.
        tree.fireNodeClick("0");
        assertNull(detail(view).getFormShowParameter().getCustomParam("wbsIds"));
        assertNull(view.getPageCache().get("wbs_selected_node_id"));
    }

    @Test
    void searchStepsThroughMatchesAndWraps() {
        FormView view = BudgetSeed.bill();
        Search search = view.getControl("searchap");
        // Only the numbers 1 and 1.1 contain "1" (2 and the names do not). Each search moves to
        // the next match, 21 then 22, and then wraps back to 21.
        String[] expected = {"21", "22", "21"};
        for (String node : expected) {
            search.fireSearch("1");
            assertEquals(node, view.getPageCache().get("wbs_selected_node_id"));
            assertEquals(node, ((TreeView) view.getControl("treeviewap")).focused());
        }
        // A term with no match ends the search with a tip.
        search.fireSearch("none");
        assertTrue(view.messages().contains("tip: 搜索已完成，未找到匹配项。"));
    }

    /**
     * The material tab is the one embedded when the bill opens.
     */
    private static FormView detail(FormView view) {
        return view.embedded("pmpd_materialbudget");
    }
}
