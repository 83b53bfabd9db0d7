/*
 * Checks the list of cost budget bills. The main-org filter is single-choice and required and
 * offers only control units. The budget bill number link opens the linked pmpd_budgetbill or warns
 * when none is linked, and the bill number link opens the row itself. New is refused when no
 * control unit exists.
 */
package kd.pmc.pmpd.formplugin.budget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.list.ListView;
import standin.Host;
import standin.Seed;

/** The inner budget bills' list. */
class IntBudgetTplListTest {

    /**
     * ctrlUnit sets whether org 100 is a control unit; org 101 never is. Only bill 2001 is linked
     * to budget bill 9001.
     */
    private static void seed(boolean ctrlUnit) {
        Seed.load("{user: 1, org: 100, data: {bos_org: [{id: 100, name: 'HQ'}, {id: 101, name: 'Plant'}],"
                + " bos_org_viewschema: [{id: 1, number: 'ProjectManageSchemeDefault'}],"
                + " bos_org_structure: [{id: 5, org: 100, view: 1, isctrlunit: " + ctrlUnit + "}, {id: 6, org: 101, view: 1}],"
                + " pmpd_budgetbill: [{id: 9001, billno: 'B1'}],"
                + " pmpd_mfgcostbudget: [{id: 2001, billno: 'I1', org: 100, budgetbillid: 9001}, {id: 2002, billno: 'I2', org: 100}]}}");
    }

    @Test
    void budgetBillNumberOpensTheBudgetBillAndMainOrgIsOneRequiredControlUnit() {
        seed(true);
        ListView list = Host.openList("pmpd_mfgcostbudget");
        CommonFilterColumn org = (CommonFilterColumn) list.commonFilterColumns().get(0);
        assertFalse(org.isMulti());
        assertTrue(org.isMustInput());
        // Org 100 is the only control unit, so it is the filter's single item.
        assertEquals(1, org.getComboItems().size());
        assertEquals("100", org.getComboItems().get(0).getValue());

        // Row 2001 links to budget bill 9001, which opens with that primary key.
        list.clickHyperLink("budgetbillid_billno", 2001L);
        FormShowParameter shown = list.shownForms().get(0);
        assertEquals("pmpd_budgetbill", shown.getFormId());
        assertEquals(9001L, ((BillShowParameter) shown).getPkId());

        // Row 2002 has no budgetbillid, so the click only warns and the count of forms shown stays
        // at 1.
        list.clickHyperLink("budgetbillid_billno", 2002L);
        assertTrue(list.messages().get(list.messages().size() - 1).contains("未关联项目预算单"));
        assertEquals(1, list.shownForms().size());
        // The billno link opens the inner bill 2002 itself.
        list.clickHyperLink("billno", 2002L);
        assertEquals(2002L, ((BillShowParameter) list.shownForms().get(1)).getPkId());
    }

    @Test
    void newIsRefusedWhenNoMainOrgCanBeChosen() {
        // With no control unit, New reports an error and no form opens.
        seed(false);
        ListView list = Host.openList("pmpd_mfgcostbudget");
        list.clickItem("tblnew", null);
        assertTrue(list.messages().get(0).startsWith("error: "));
        assertTrue(list.shownForms().isEmpty());
    }
}
