/*
 * Checks the version comparison form on its own seed. For project 500, bill 1001 on V1.0 is
 * compared with bill 1002 on V2.0. The results are a summary per budget type plus a total, a
 * change type per detail row, cards, a pie chart and an xlsx export with four sheets. Other tests
 * cover the input checks, the version F7, and clearing fields when the project changes. The
 * compare helper sets project and versions, runs startcompare, and expects that operation to
 * report no success even when results fill in, so tests read the view instead.
 */
package kd.pmc.pmpd.formplugin.budget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.chart.PieChart;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.mvc.list.ListView;
import standin.FormView;
import standin.Host;
import standin.Seed;

/** Two versions of a project's budget compared, shown and exported. */
class BudgetCmpFormPluginTest {

    /**
     * These inner-bill entity ids tie each detail row to entity objects 11, 12 and 13, the
     * material, cost and expense types.
     */
    private static final String MAT = "innerbillentityid: 11";
    private static final String MFG = "innerbillentityid: 12";
    private static final String EXP = "innerbillentityid: 13";

    @BeforeEach
    void seed() {
        // Bill 1001 totals 150 material, 200 cost and 30 expense (380). Bill 1002 totals 160
        // material and 200 cost (360). Bill 1003 belongs to project 501, so project 500 has no
        // bill on V3.0.
        Seed.load("{user: 1, org: 100, data: {bd_currency: [{id: 900, number: 'CNY', amtprecision: 2}],"
                + " pmpd_project: [{id: 500, number: 'P1', currency: 900}, {id: 501, number: 'P2'}],"
                + " pmpd_versiondef: [{id: 1, number: 'V1.0', sort: 1}, {id: 2, number: 'V2.0', sort: 2},"
                + " {id: 3, number: 'V3.0', sort: 3}],"
                + " bos_entityobject: [{id: 11, number: 'pmpd_materialbudget'}, {id: 12, number: 'pmpd_mfgcostbudget'},"
                + " {id: 13, number: 'pmpd_projexpbudget'}],"
                + " pmts_wbs: [{id: 41, number: 'W1', name: 'Design'}], bd_material: [{id: 61, name: 'Steel'},"
                + " {id: 62, name: 'Wire'}, {id: 63, name: 'Bolt', number: 'M63'}],"
                + " pmpd_expenseitem: [{id: 31, name: 'Power'}, {id: 32, name: 'Travel'}],"
                + " bos_adminorg: [{id: 71, name: 'Shop'}],"
                + " pmpd_budgetbill: [{id: 1001, project: 500, versionid: 1, currencyid: 900, effectdate: '2026-01-05',"
                + "  scopeentryentity: [{scopebudgeteneityid: 11}, {scopebudgeteneityid: 12}, {scopebudgeteneityid: 13}],"
                + "  entryentity: [{" + MAT + ", wbsid: 41, materialid: 61, budgetamt: 100}, {" + MAT + ", wbsid: 41, materialid: 62, budgetamt: 50},"
                + "  {" + MFG + ", costitemid: 31, deptid: 71, budgetamt: 200}, {" + EXP + ", costitemid: 32, deptid: 71, budgetamt: 30}]},"
                + " {id: 1002, project: 500, versionid: 2, currencyid: 900,"
                + "  entryentity: [{" + MAT + ", wbsid: 41, materialid: 61, budgetamt: 120}, {" + MAT + ", wbsid: 41, materialid: 63, budgetamt: 40},"
                + "  {" + MFG + ", costitemid: 31, deptid: 71, budgetamt: 200}]},"
                + " {id: 1003, project: 501, versionid: 3}]}}");
    }

    private static FormView compare(Object project, Object base, Object comp) {
        FormView view = Host.open("pmpd_budgetcmp");
        view.getModel().setValue("project", project);
        view.getModel().setValue("baseversionno", base);
        view.getModel().setValue("compversionno", comp);
        assertFalse(view.invokeOperation("startcompare").isSuccess());
        return view;
    }

    private static String label(FormView view, String key) {
        return ((Label) view.getControl(key)).getText();
    }

    /**
     * Reads one field from every row of an entry; BigDecimal uses toPlainString so scale stays
     * visible (0.0000), and a missing value reads "null".
     */
    private static List<String> column(FormView view, String entry, String field) {
        List<String> values = new ArrayList<>();
        for (DynamicObject row : (DynamicObjectCollection) view.getModel().getValue(entry)) {
            Object v = row.get(field);
            values.add(v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v));
        }
        return values;
    }

    @Test
    void comparesTwoVersionsAndExportsTheWorkbook() throws Exception {
        FormView view = compare(500L, 1L, 2L);
        assertTrue(view.isVisible("contentpanel"));
        assertEquals("[材料预算, 制造费用预算, 项目费用预算, 合计]", column(view, "cmpentryentity", "sumbudgettype").toString());
        // Difference is comparison minus base: 160-150 = 10, 200-200 = 0, 0-30 = -30, and total
        // 360-380 = -20.
        assertEquals("[10, 0, -30, -20]", column(view, "cmpentryentity", "sumdiffamt").toString());
        // Rate is difference over base at four places: 10/150 = 0.0667, 0/200 = 0.0000, -30/30 =
        // -1.0000, -20/380 = -0.0526.
        assertEquals("[0.0667, 0.0000, -1.0000, -0.0526]", column(view, "cmpentryentity", "sumdiffrate").toString());
        // Material 61 is in both bills and goes from 100 to 120 (M, 20); 62 is only in the base
        // (C, -50); 63 is only in the comparison (N, 40).
        assertEquals("[M, C, N]", column(view, "materialentry", "mat_changetype").toString());
        assertEquals("[20, -50, 40]", column(view, "materialentry", "mat_diffamt").toString());
        // The identical cost row gets no change type, and the expense row found only in the base
        // gets C.
        assertEquals("[null]", column(view, "mfgcostentry", "mfg_changetype").toString());
        assertEquals("[C]", column(view, "projexpentry", "pro_changetype").toString());
        // The base amount column header carries the base version number.
        assertEquals("V1.0金额", ((EntryGrid) view.getControl("materialentry")).getColumnProperty("mat_baseamt", "header")
                .toString());
        // Cards use currency 900's precision of 2: base 380.00, difference -20.00, and rate
        // -20/380 shown as -5.26%.
        assertEquals("380.00", label(view, "basecardamt"));
        assertEquals("-20.00", label(view, "diffcardamt"));
        assertEquals("-5.26%", label(view, "diffcardrate"));
        // The base card's rate label ends with the base bill's effectdate.
        assertTrue(label(view, "basecardrate").endsWith("2026-01-05"));
        PieChart pie = view.getControl("diffpiechart");
        // One pie point per budget type; the expense difference of -30 is plotted as 30.
        assertEquals(3, pie.getSeries().get(0).getData().size());
        assertEquals(new BigDecimal("30"), pie.getSeries().get(0).getData().values().toArray()[2]);

        // Clears earlier messages so the export's open-url message is at index 0.
        view.messages().clear();
        assertFalse(view.invokeOperation("export").isSuccess());
        String url = view.messages().get(0);
        assertTrue(url.startsWith("open url attachment/download.do?path=/public/attachment/export/pmpd/"), url);
        // Reads the exported file back from the attachment service, using the path that follows
        // "=" in the url.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url.substring(url.indexOf("=") + 1));
             XSSFWorkbook book = new XSSFWorkbook(in)) {
            assertEquals(4, book.getNumberOfSheets());
            Sheet summary = book.getSheetAt(0);
            // Summary sheet: row 0 is the header with the comparison version's amount column, and
            // rows 1 to 3 are the types, so row 4 is the total with difference -20.
            assertEquals("V2.0金额", summary.getRow(0).getCell(2).getStringCellValue());
            assertEquals(-20d, summary.getRow(4).getCell(3).getNumericCellValue());
            // The material sheet's fourth row is the added material 63, showing its name and
            // number.
            assertEquals("Bolt", book.getSheetAt(1).getRow(3).getCell(3).getStringCellValue());
            assertEquals("M63", book.getSheetAt(1).getRow(3).getCell(2).getStringCellValue());
        }
    }

    @Test
    void compareChecksProjectVersionsAndTheirBills() {
        // Checks in order: project chosen, both versions chosen, versions differ, and a bill
        // exists for each version (project 500 has none on V3.0).
        assertEquals("tip: 请先选择项目号。", compare(null, 1L, 2L).messages().get(0));
        assertTrue(compare(500L, 1L, null).messages().get(0).contains("请选择基准版本和对比版本"));
        assertTrue(compare(500L, 2L, 2L).messages().get(0).contains("不能相同"));
        FormView noBill = compare(500L, 1L, 3L);
        assertTrue(noBill.messages().get(0).contains("无法找到"));
        assertFalse(noBill.isVisible("contentpanel"));
        // Export is refused until a compare has succeeded.
        noBill.messages().clear();
        noBill.invokeOperation("export");
        assertTrue(noBill.messages().get(0).contains("请先执行对比后再导出"));
        // Repeating startcompare right away is refused as too frequent; that message is at index 1
        // because the export message is still at 0.
        noBill.invokeOperation("startcompare");
        assertTrue(noBill.messages().get(1).contains("操作过于频繁"));
    }

    @Test
    void versionListsOnlyTheProjectsVersionsAndProjectChangeResetsThem() {
        // Opens the form with custom parameters for project and base version; the base version is
        // preset and the currency is taken from project 500 (currency 900).
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pmpd_budgetcmp");
        parameter.setCustomParam("projectid", 500L);
        parameter.setCustomParam("baseversionid", 1L);
        FormView view = Host.open(parameter, null);
        assertEquals(1L, ((DynamicObject) view.getModel().getValue("baseversionno")).getPkValue());
        assertEquals(900L, ((DynamicObject) view.getModel().getValue("currencyfield")).getPkValue());

        // The version F7 lists only the two versions that project 500's bills use; V3.0 is
        // excluded because only project 501's bill uses it.
        ListView f7 = (ListView) view.openF7("compversionno", -1);
        assertEquals(2, f7.rows().size());
        f7.close();

        // Changing the project clears the base version and the currency.
        view.getModel().setValue("project", 501L);
        assertNull(view.getModel().getValue("baseversionno"));
        assertNull(view.getModel().getValue("currencyfield"));
    }
}
