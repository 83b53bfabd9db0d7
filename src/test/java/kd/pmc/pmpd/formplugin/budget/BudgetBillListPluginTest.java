/*
 * Checks the budget bill list over data reseeded before each test. The list adds one status column
 * per enabled, audited budget type and fills it from each bill's scope rows. The main-org common
 * filter takes only control units. New is refused when there is no control unit. Version update
 * and compare both require exactly one selected row.
 */
package kd.pmc.pmpd.formplugin.budget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.list.IListColumn;
import kd.bos.mvc.list.ListView;
import standin.Host;
import standin.Meta;
import standin.Store;

/** The budget bill list: a status column per budget type, the main-org filter, version update and compare. */
class BudgetBillListPluginTest {

    @BeforeEach
    void seed() {
        BudgetSeed.load("");
    }

    @Test
    void statusColumnPerEnabledAuditedBudgetType() {
        // Sets the status of bill 500's second scope row (the mfgcost type, 202) to B.
        DynamicObject bill = Store.get().loadById("pmpd_budgetbill", 500L);
        bill.getDynamicObjectCollection("scopeentryentity").get(1).set("scopebudgetstatus", "B");
        Store.get().save(bill);
        // Adds bill 501, which has only a material scope row, in status A.
        Store.get().save(Store.get().fromJson(Meta.of("pmpd_budgetbill").type(), JSON.parseObject(
                "{id: 501, billno: 'BB-2', scopeentryentity: [{scopebudgeteneityid: 201, scopebudgetstatus: 'A'}]}")));

        ListView list = Host.openList("pmpd_budgetbill");
        List<String> keys = list.columns().stream().map(IListColumn::getKey).collect(Collectors.toList());
        // Eight columns: expense type 303 is disabled, so only two status columns are added, at
        // positions 5 and 6, and creator stays last at 7.
        assertEquals(8, keys.size());
        assertEquals("creator", keys.get(7));
        assertTrue(keys.subList(5, 7).containsAll(Arrays.asList("dyn_pmpd_materialbudget", "dyn_pmpd_mfgcostbudget")));

        // Bill 500: material C shows 已完成 and mfgcost B shows 已下发. Bill 501: material A shows an
        // empty string, and it has no mfgcost scope row, so that cell shows a dash.
        List<Map<String, Object>> page = list.page();
        assertEquals("已完成", page.get(0).get("dyn_pmpd_materialbudget"));
        assertEquals("已下发", page.get(0).get("dyn_pmpd_mfgcostbudget"));
        assertEquals("", page.get(1).get("dyn_pmpd_materialbudget"));
        assertEquals("—", page.get(1).get("dyn_pmpd_mfgcostbudget"));
    }

    @Test
    void mainOrgFilterIsSingleRequiredAndLimitedToControlUnits() {
        ListView list = Host.openList("pmpd_budgetbill");
        // The org filter is single-choice and required. Its only item is org 100, the only
        // isctrlunit row in the structure, and its F7 offers that same org alone, while the scheme
        // filter keeps just project.name.
        CommonFilterColumn org = (CommonFilterColumn) list.commonFilterColumns().get(0);
        assertFalse(org.isMulti());
        assertTrue(org.isMustInput());
        assertEquals(Arrays.asList("100"), org.getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList()));
        assertEquals(Arrays.asList("project.name"), list.schemeFilterColumns().stream().map(FilterColumn::getFieldName).collect(Collectors.toList()));
        assertEquals(Arrays.asList(100L), list.openFilterF7("org.id").rows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    @Test
    void withoutControlUnitsNewIsRefused() {
        // Emptying the org structure leaves no control unit to choose.
        Store.get().execute("DELETE FROM t_bos_org_structure");
        ListView list = Host.openList("pmpd_budgetbill");
        list.clickItem("tblnew", null);
        // No new form opens, because the list stays on top; the caption cached for the org field,
        // Org, is what the error message uses.
        assertEquals(list, Host.top());
        assertEquals("Org", list.getPageCache().get("org_caption"));
        assertTrue(list.messages().contains("error: 因为Org为空值无法新增。"));
    }

    @Test
    void versionUpdateNeedsOneRowAndCompareOpensBudgetComparison() {
        ListView list = Host.openList("pmpd_budgetbill");
        // With nothing selected, version update fails and compare only shows a tip; both tips are
        // kept in the order they were raised.
        assertFalse(list.invokeOperation("versionupdate").isSuccess());
        list.clickItem("versioncompare", null);
        assertEquals(Arrays.asList("tip: 请选择一条数据进行升版操作。", "tip: 请选择一条记录进行版本对比。"), list.messages());

        // Once bill 500 is selected, compare opens the comparison with project 11 and version 31
        // as the base.
        list.select(500L);
        list.clickItem("versioncompare", null);
        FormShowParameter compare = list.shownForms().get(0);
        assertEquals("pmpd_budgetcmp", compare.getFormId());
        assertEquals(11L, compare.getCustomParams().get("projectid"));
        assertEquals(31L, compare.getCustomParams().get("baseversionid"));
    }
}
