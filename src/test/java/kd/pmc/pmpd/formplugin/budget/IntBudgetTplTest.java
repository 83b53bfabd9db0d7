/*
 * Drives the material-budget and manufacturing-cost-budget bills through a hosted form view. Each
 * test starts from the seed below and usually opens the bill with its WBS tree built. The tests
 * then check how the display grid entryentity_v and the stored entry entryentity stay in step. The
 * helpers read the ids of the display rows, find a stored row by id, click tree nodes and select
 * display rows. Together the tests cover tree and search filtering, the changed flag on close,
 * edits and deletions, the quote checks and the reject-record button.
 */
package kd.pmc.pmpd.formplugin.budget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import standin.FormView;
import standin.Host;
import standin.Seed;
import standin.Store;

/** The inner budget bills, their WBS tree, display grid and quote checks. */
class IntBudgetTplTest {

    /**
     * Reseeds before every test, so no test sees another's edits. Budget 2001 has rows 3001, 3002
     * and 3003 on WBS 41, its child 42, and 43. Row 3002 stores 99 even though qty times price is
     * 5; the quote test relies on this figure staying untouched.
     */
    @BeforeEach
    void seed() {
        Seed.load("{user: 1, org: 100, data: {bd_currency: [{id: 900, number: 'CNY', amtprecision: 2}],"
                + " pmpd_project: [{id: 500, number: 'P1'}], pmpd_budgetbill: [{id: 9001, billno: 'B1'}],"
                + " pmts_wbs: [{id: 41, number: 'W1', name: 'Design', projectnum: 500, level: 1, sortorder: 1},"
                + " {id: 42, number: 'W1.1', name: 'Drawings', projectnum: 500, parent: 41, level: 2, isleaf: true, sortorder: 1},"
                + " {id: 43, number: 'W2', name: 'Build', projectnum: 500, level: 1, isleaf: true, sortorder: 2}],"
                + " bd_measureunits: [{id: 81, number: 'PCS'}], bd_material: [{id: 61, number: 'M61', baseunit: 81},"
                + " {id: 62, number: 'M62'}], pmpd_expenseitem: [{id: 31, number: 'C1'}], bos_adminorg: [{id: 71, name: 'Shop'}],"
                + " pmpd_materialbudget: [{id: 2001, project: 500, currencyid: 900, budgetbillid: 9001, entryentity: ["
                + " {id: 3001, wbsid: 41, materialid: 61, qty: 2, price: 10, budgetamt: 20},"
                + " {id: 3002, wbsid: 42, materialid: 62, qty: 1, price: 5, budgetamt: 99},"
                + " {id: 3003, wbsid: 43, materialid: 61, qty: 3, price: 1, budgetamt: 3}]}],"
                + " pmpd_mfgcostbudget: [{id: 2101, project: 500, currencyid: 900}]}}");
    }

    /**
     * The refreshwbsstruct operation fills the tree. The assertion at 82 expects four nodes: the
     * three WBS nodes plus node "0", and clicking node "0" shows every row again.
     */
    private static FormView openWithTree(String formId, long pk) {
        FormView bill = Host.open(formId, pk);
        bill.invokeOperation("refreshwbsstruct");
        return bill;
    }

    private static void click(FormView bill, String node) {
        ((TreeView) bill.getControl("treeviewap")).fireNodeClick(node);
    }

    /**
     * Returns the primary keys of the display rows in grid order. Callers compare them as text,
     * for example "[3001, 3002, 3003]".
     */
    private static List<Object> shown(FormView bill) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : bill.getModel().getEntryEntity("entryentity_v")) {
            ids.add(row.getPkValue());
        }
        return ids;
    }

    /**
     * Scans the stored entry by id and returns null when no row matches. The deletion test relies
     * on that null to see a row gone.
     */
    private static DynamicObject saved(FormView bill, long rowId) {
        for (DynamicObject row : bill.getModel().getEntryEntity("entryentity")) {
            if (row.getLong("id") == rowId) {
                return row;
            }
        }
        return null;
    }

    /**
     * Selection takes zero-based indexes into the display grid as it is currently filtered, not
     * into the stored entry.
     */
    private static void select(FormView bill, int... rows) {
        ((EntryGrid) bill.getControl("entryentity_v")).selectRows(rows);
    }

    @Test
    void wbsTreeAndSearchFilterTheDisplayGrid() {
        FormView bill = openWithTree("pmpd_materialbudget", 2001);
        assertEquals(4, ((TreeView) bill.getControl("treeviewap")).nodes().size());
        assertEquals("[3001, 3002, 3003]", shown(bill).toString());
        // Node 43 leaves only its own row, and the label shows the node's number and name joined
        // by " - ".
        click(bill, "43");
        assertEquals("[3003]", shown(bill).toString());
        assertEquals("当前节点：W2 - Build", ((Label) bill.getControl("labelap")).getText());
        // Node 41 alone shows just its own row. Once iscontainlower is set, its child 42
        // contributes row 3002.
        click(bill, "41");
        assertEquals("[3001]", shown(bill).toString());
        bill.getModel().setValue("iscontainlower", true);
        assertEquals("[3001, 3002]", shown(bill).toString());
        ((Search) bill.getControl("searchap")).fireSearch("draw");
        assertEquals("[3002]", shown(bill).toString());
        ((Search) bill.getControl("searchap")).fireSearch("nothing");
        assertTrue(bill.messages().get(bill.messages().size() - 1).contains("未找到匹配项"));
        click(bill, "0");
        assertEquals(3, shown(bill).size());
        // Clicking, filtering and searching only rebuild the display grid, so closing afterwards
        // leaves the data-changed flag false.
        bill.close();
        assertFalse(bill.getModel().getDataChanged());
    }

    @Test
    void closingAfterAHeaderEditOrADeletedRowKeepsTheChangedFlag() {
        FormView bill = openWithTree("pmpd_materialbudget", 2001);
        bill.getModel().setValue("billno", "MB-2");
        bill.close();
        assertTrue(bill.getModel().getDataChanged());

        // A fresh view is opened so that the deletion alone is what sets the flag.
        bill = openWithTree("pmpd_materialbudget", 2001);
        select(bill, 0);
        bill.invokeOperation("deleteentry_v");
        bill.close();
        assertTrue(bill.getModel().getDataChanged());
    }

    @Test
    void displayEditsNewRowsAndDeletionsAreKeptInStepAndEmptyRowsDropped() {
        FormView bill = openWithTree("pmpd_materialbudget", 2001);
        click(bill, "43");
        // Row 3003 has qty 3. 3 × 2.345 = 7.035, which rounds to 7.04 at the currency's precision
        // of 2, and the amount lands in both grids.
        bill.getModel().setValue("price_v", "2.345", 0);
        assertEquals(new BigDecimal("7.04"), saved(bill, 3003).getBigDecimal("budgetamt"));
        assertEquals(new BigDecimal("7.04"), bill.getModel().getValue("budgetamt_v", 0));

        // The new display row shares its id with a new stored row. That stored row takes the WBS
        // of the clicked node, 43.
        int added = bill.getModel().createNewEntryRow("entryentity_v");
        long newId = bill.getModel().getEntryRowEntity("entryentity_v", added).getLong("id");
        assertEquals(43L, ((DynamicObject) saved(bill, newId).get("wbsid")).getPkValue());
        bill.getModel().setValue("materialid_v", 61L, added);
        assertEquals(81L, ((DynamicObject) saved(bill, newId).get("unitid")).getPkValue());
        bill.getModel().setValue("materialid_v", 62L, added);
        assertNull(saved(bill, newId).get("unitid"));

        // Row 0 under node 43 is 3003. Deleting it removes the stored row and leaves only the new
        // row on display.
        select(bill, 0);
        bill.invokeOperation("deleteentry_v");
        assertNull(saved(bill, 3003));
        assertEquals("[" + newId + "]", shown(bill).toString());

        // Node "0" shows everything. The stored entry then holds 3001, 3002, the new row and one
        // more empty row. Save drops the empty one, storing three rows with the new row third, and
        // the display is rebuilt to match.
        click(bill, "0");
        bill.getModel().createNewEntryRow("entryentity_v");
        assertEquals(4, bill.getModel().getEntryRowCount("entryentity"));
        assertTrue(bill.invokeOperation("save").isSuccess());
        DynamicObjectCollection stored = Store.get().loadById("pmpd_materialbudget", 2001).getDynamicObjectCollection("entryentity");
        assertEquals(3, stored.size());
        assertEquals(62L, stored.get(2).getDynamicObject("materialid").getPkValue());
        assertEquals(3, shown(bill).size());
    }

    @Test
    void quoteNeedsSelectedRowsAndRecalculatesOnlyChangedPrices() {
        FormView bill = openWithTree("pmpd_materialbudget", 2001);
        // With no rows selected, the quote is refused before it runs.
        assertFalse(bill.invokeOperation("quoteop").isSuccess());
        assertTrue(bill.messages().get(bill.messages().size() - 1).contains("请先选择预算详情记录"));

        // This plugin changes row 3001's stored price to 12 during the operation. Only that row
        // has a changed price for the quote to pick up.
        bill.getPlugins().add(new AbstractFormPlugin() {
            @Override
            public void beforeDoOperation(BeforeDoOperationEventArgs args) {
                saved(bill, 3001).set("price", 12);
            }
        });
        // 3001's amount is recomputed as 2 × 12 = 24.00, and the new price is copied to the
        // display. 3002's price did not change, so its 99 stays. The page-cache key is cleared
        // once the quote finishes.
        select(bill, 0, 1);
        assertTrue(bill.invokeOperation("quoteop").isSuccess());
        assertEquals(new BigDecimal("24.00"), saved(bill, 3001).getBigDecimal("budgetamt"));
        assertEquals(new BigDecimal("24.00"), bill.getModel().getValue("budgetamt_v", 0));
        assertEquals(new BigDecimal("12"), bill.getModel().getValue("price_v", 0));
        assertEquals(new BigDecimal("99"), saved(bill, 3002).getBigDecimal("budgetamt"));
        assertNull(bill.getPageCache().get("fetchprice_entry_ids"));
    }

    @Test
    void materialQuoteIsRefusedWithTheRowsMissingWbsOrMaterial() {
        FormView bill = openWithTree("pmpd_materialbudget", 2001);
        // Rows 0 and 1 lose their material, and row 2 loses its WBS.
        bill.getModel().setValue("materialid_v", null, 0);
        bill.getModel().setValue("materialid_v", null, 1);
        bill.getModel().setValue("wbsid_v", null, 2);
        select(bill, 0, 1, 2);
        assertFalse(bill.invokeOperation("quoteop").isSuccess());
        // The refusal is one message. Its first line covers every row without a WBS, and then
        // there is one line per row missing a material, named by WBS number.
        assertEquals("tip: 存在WBS编码为空的分录，请切换WBS树到全部节点进行补全。\n"
                + "WBS编码为“W1”的分录，字段“物料编码”不允许为空。\nWBS编码为“W1.1”的分录，字段“物料编码”不允许为空。",
                bill.messages().get(bill.messages().size() - 1));
    }

    @Test
    void mfgCostAmountIsRateTimesHoursAndQuoteChecksCostItemAndDepartment() {
        // Bill 2101 starts with no rows, so the new display row maps to stored row 0. 12.5 × 1.333
        // = 16.6625, which is stored as 16.66.
        FormView bill = openWithTree("pmpd_mfgcostbudget", 2101);
        int row = bill.getModel().createNewEntryRow("entryentity_v");
        bill.getModel().setValue("rate_v", "12.5", row);
        bill.getModel().setValue("stdhours_v", "1.333", row);
        assertEquals(new BigDecimal("16.66"), bill.getModel().getValue("budgetamt_v", row));
        assertEquals(new BigDecimal("16.66"), bill.getModel().getEntryRowEntity("entryentity", 0).getBigDecimal("budgetamt"));

        // Row 0 has a WBS and department but no cost item. Row 1 is left empty and is reported
        // only through the WBS line.
        bill.getModel().setValue("wbsid_v", 41L, row);
        bill.getModel().setValue("deptid_v", 71L, row);
        bill.getModel().createNewEntryRow("entryentity_v");
        select(bill, 0, 1);
        assertFalse(bill.invokeOperation("quoteop").isSuccess());
        assertEquals("tip: 存在WBS编码为空的分录，请切换WBS树到全部节点进行补全。\nWBS编码为“W1”的分录，字段“费用项”不允许为空。",
                bill.messages().get(bill.messages().size() - 1));

        // Once the cost item is filled and the department cleared, the missing department is what
        // blocks the quote.
        bill.getModel().setValue("costitemid_v", 31L, 0);
        bill.getModel().setValue("deptid_v", null, 0);
        select(bill, 0);
        assertFalse(bill.invokeOperation("quoteop").isSuccess());
        assertTrue(bill.messages().get(bill.messages().size() - 1).endsWith("字段“发生部门”不允许为空。"));
    }

    @Test
    void rejectRecordsOfTheBudgetBillOpen() {
        // Opened without building the tree. The reject-record list receives the budget bill id
        // 9001 taken from the bill and its own entity name as the inner bill type.
        FormView bill = Host.open("pmpd_materialbudget", 2001L);
        bill.clickItem("btnrejectrecord", null);
        assertEquals("pmpd_budgetrejectrecord_v", bill.shownForms().get(0).getFormId());
        assertEquals(9001L, bill.shownForms().get(0).getCustomParams().get("budgetBillId"));
        assertEquals("pmpd_materialbudget", bill.shownForms().get(0).getCustomParams().get("innerBillTypeEntity"));
    }
}
