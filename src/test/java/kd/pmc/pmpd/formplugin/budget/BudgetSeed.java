/*
 * Keeps the shared seed data of the budget tests as one JSON-like text and loads it through Seed
 * for user 1 and org 100; callers may append extra entities. In the org structure, 100 is the only
 * control unit in the ProjectManageSchemeDefault view, 101 is its child, and 102 is outside the
 * view. Budget type 303 is disabled, and V1.0 is the only version. bill() opens budget bill 500
 * for the form tests.
 */
package kd.pmc.pmpd.formplugin.budget;

import standin.FormView;
import standin.Host;
import standin.Seed;

/**
 * The data of the budget tests: project 11 with WBS 21 (1 Design) > 22 (1.1 Drawings) and 23
 * (2 Build); budget bill 500 (version V1.0) with a material row (801) and two manufacturing cost
 * rows (802, 803) whose inner bills 701 and 702 are audited.
 */
final class BudgetSeed {

    /**
     * Worked amounts: row 801 is 10 × 5 = 50, row 802 is rate 2 × 30 hours = 60, and row 803 is 1
     * × 20 = 20, so material totals 50 and cost totals 80. wbsentryentity mirrors pmts_wbs with
     * parent 0 for top-level nodes.
     */
    private static final String DATA = "bos_user: [{id: 1, number: 'u1', name: 'Alice'}],"
            + " bos_org: [{id: 100, number: 'HQ', name: 'Head office'}, {id: 101, number: 'P1', name: 'Plant'},"
            + "  {id: 102, number: 'X', name: 'Other'}],"
            + " bos_org_viewschema: [{id: 7, number: 'ProjectManageSchemeDefault'}],"
            + " bos_org_structure: [{org: 100, view: 7, isctrlunit: true}, {org: 101, view: 7, parent: 100}],"
            + " bd_currency: [{id: 1, number: 'CNY'}], pmpd_project: [{id: 11, number: 'PRJ1'}, {id: 12, number: 'PRJ2'}],"
            + " pmts_wbs: [{id: 21, number: '1', name: 'Design', projectnum: 11, level: 1, sortorder: 1},"
            + "  {id: 23, number: '2', name: 'Build', projectnum: 11, level: 1, isleaf: true, sortorder: 2},"
            + "  {id: 22, number: '1.1', name: 'Drawings', projectnum: 11, parent: 21, level: 2, isleaf: true, sortorder: 1}],"
            + " bos_entityobject: [{id: 201, number: 'pmpd_materialbudget', name: 'Material'},"
            + "  {id: 202, number: 'pmpd_mfgcostbudget', name: 'Mfg cost'}, {id: 203, number: 'pmpd_projexpbudget', name: 'Expense'}],"
            + " pmpd_budgettype: [{id: 301, name: 'Material', status: 'C', bosentity: 201},"
            + "  {id: 302, name: 'Mfg cost', status: 'C', bosentity: 202}, {id: 303, name: 'Expense', status: 'C', enable: false, bosentity: 203}],"
            + " pmpd_versiondef: [{id: 31, number: 'V1.0', sort: 1}],"
            + " pmpd_expenseitem: [{id: 41, name: 'Labour', itemtype: 'mfgcost'}, {id: 42, name: 'Power', itemtype: 'mfgcost'},"
            + "  {id: 43, name: 'Travel', itemtype: 'projexp'}],"
            + " bos_adminorg: [{id: 51, name: 'Welding', org: 100, isproductdept: true}, {id: 52, name: 'Paint', org: 100, isproductdept: true},"
            + "  {id: 53, name: 'Sales', org: 100}],"
            + " bd_material: [{id: 61, number: 'M1'}],"
            + " pmpd_materialbudget: [{id: 701, billno: 'MB-1', billstatus: 'C'}],"
            + " pmpd_mfgcostbudget: [{id: 702, billno: 'MC-1', billstatus: 'C'}],"
            + " pmpd_budgetbill: [{id: 500, billno: 'BB-1', billstatus: 'A', org: 100, project: 11, versionid: 31, currencyid: 1,"
            + "  scopeentryentity: [{scopebudgeteneityid: 201, scopebudgetstatus: 'C', scopesubbillid: 701},"
            + "   {scopebudgeteneityid: 202, scopebudgetstatus: 'C', scopesubbillid: 702}],"
            + "  wbsentryentity: [{wwbsid: 21, wwbslevel: 1, parentwbsid: 0}, {wwbsid: 22, wwbslevel: 2, wisleaf: true, parentwbsid: 21},"
            + "   {wwbsid: 23, wwbslevel: 1, wisleaf: true, parentwbsid: 0}],"
            + "  entryentity: [{id: 801, innerbillentityid: 201, wbsid: 22, materialid: 61, qty: 10, price: 5, budgetamt: 50},"
            + "   {id: 802, innerbillentityid: 202, wbsid: 23, costitemid: 41, deptid: 51, rate: 2, stdhours: 30, budgetamt: 60},"
            + "   {id: 803, innerbillentityid: 202, wbsid: 22, costitemid: 42, deptid: 52, rate: 1, stdhours: 20, budgetamt: 20}]}]";

    /** The user who may audit budget bills, so the detail pages show save and send back. */
    static final String AUDITOR = ", perm_userperm: [{user: 1, entitynum: 'pmpd_budgetbill', permitem: '4715a0df000000ac'}]";

    /**
     * Holds only static members and is never instantiated.
     */
    private BudgetSeed() {
    }

    /** Loads the data and the extra entities ("" or ", entity: [rows]"). */
    static void load(String extra) {
        // The extra text is appended inside the data braces after the last entity, so it must be
        // empty or start with a comma to keep the text well formed.
        Seed.load("{user: 1, org: 100, data: {" + DATA + extra + "}}");
    }

    /** Opens budget bill 500. */
    static FormView bill() {
        // Bill 500 is on project 11, version 31, org 100 and currency 1.
        return Host.open("pmpd_budgetbill", 500L);
    }
}
