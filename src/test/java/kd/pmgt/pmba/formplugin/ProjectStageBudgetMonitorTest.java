/*
 * Tests the stage budget monitor form by driving a FormView through scripted steps passed to play
 * ("set:field=value", "op:query", "op:export", "link:field:row", "f7:field") and reading each
 * returned state map by dotted paths with Host.at, Host.size and Host.number. Each test builds a
 * new view from the sample data, or from a copy edited through Host.sampleWith, so no state
 * carries from one test to another. Within a test the steps are ordered: a project is set before a
 * query, and export follows a query. Exported files are reopened with Apache POI's HSSF reader,
 * which reads the .xls format, and checked cell by cell as text.
 */
package kd.pmgt.pmba.formplugin;

import static kd.pmgt.pmba.formplugin.Host.at;
import static kd.pmgt.pmba.formplugin.Host.number;
import static kd.pmgt.pmba.formplugin.Host.size;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.FormView;

/**
 * The jobs of the stage budget monitor, played on the stand-in's host.
 */
class ProjectStageBudgetMonitorTest {

    @Test
    void newFormTakesTheUsersOrgAndHidesThePanels() throws Exception {
        // No step is played, so org 100 and the hidden panels come from opening the form alone.
        Map<String, Object> state = Host.monitor(Host.SAMPLE).state();
        assertEquals(100L, at(state, "header.org.id"));
        assertEquals(false, at(state, "visible.budgetstagepanel"));
        assertEquals(false, at(state, "visible.stageversionpanel"));
        assertEquals(false, at(state, "visible.budgetpanel"));
    }

    @Test
    void queryFillsTheStageYearsTheirTotalsTheChartAndTheItemTree() throws Exception {
        FormView view = Host.monitor(Host.SAMPLE);
        // With no project set, the query gives only a tip asking for the project field.
        assertEquals("请填写项目字段。", at(view.play("op:query"), "tips.0"));
        view.play("set:project=2001");
        Map<String, Object> state = view.play("op:query");
        // With the radio group left at its default, the panel title is the expense one; the income
        // test sets radiogroupfield=1 and gets the income title.
        assertEquals("项目支出预算总金额(万元)", at(state, "metadata.yearbudgetamtpanel.text"));
        assertEquals(true, at(state, "visible.budgetstagepanel"));
        // The sample's three stages fill the first three stage columns, with their names as
        // headers, and the fourth column is hidden.
        assertEquals(Arrays.asList("前期阶段", "实施阶段", "验收阶段"), Arrays.asList(at(state, "controls.yearbudgetstage.columns.budgetstage1.header"),
                at(state, "controls.yearbudgetstage.columns.budgetstage2.header"), at(state, "controls.yearbudgetstage.columns.budgetstage3.header")));
        assertEquals(false, at(state, "visible.budgetstage4"));
        // One grid row per year; the chart series names below show the years are 2025 and 2026.
        assertEquals(2, size(state, "entries.yearbudgetstage"));
        // year 2025 holds version 2 of the first stage
        assertEquals("60.00", number(state, "entries.yearbudgetstage.0.budgetstage1").toPlainString());
        // The first cell style carries the #D2E9FF back colour on row 0's budgetstage1; the next
        // style is on budgetstage2.
        assertEquals("budgetstage1", at(state, "controls.yearbudgetstage.cellStyles.0.fieldKey"));
        assertEquals("#D2E9FF", at(state, "controls.yearbudgetstage.cellStyles.0.backColor"));
        assertEquals("budgetstage2", at(state, "controls.yearbudgetstage.cellStyles.1.fieldKey"));
        // The footer shows a column total as text with a ¥ sign and two decimals.
        assertEquals("¥200.00", at(state, "controls.yearbudgetstage.footer.budgetstage2"));
        // The chart has one series per year and then a total series named 合计; in that total
        // series, point 1 is the second stage, at 200.00.
        assertEquals(Arrays.asList("2025", "2026", "合计"), Arrays.asList(at(state, "controls.stagehistogramchart.series.0.name"),
                at(state, "controls.stagehistogramchart.series.1.name"), at(state, "controls.stagehistogramchart.series.2.name")));
        assertEquals("200.00", number(state, "controls.stagehistogramchart.series.2.data.1").toPlainString());
        // The item tree has four rows. Row 1 points to pid 5501, and the exported item sheet shows
        // it indented under 建设成本.
        assertEquals(4, size(state, "entries.budgetentry"));
        assertEquals(5501L, at(state, "entries.budgetentry.1.pid"));
        assertEquals("120.00", number(state, "entries.budgetentry.1.stageamount2").toPlainString());
        assertEquals("30.00", number(state, "entries.budgetentry.3.stageamount3").toPlainString());
    }

    @Test
    void incomeShowsTheIncomeTitleBillsAndItems() throws Exception {
        FormView view = Host.monitor(Host.SAMPLE);
        view.play("set:project=2001");
        view.play("set:radiogroupfield=1");
        Map<String, Object> state = view.play("op:query");
        assertEquals("项目收入预算总金额(万元)", at(state, "metadata.yearbudgetamtpanel.text"));
        assertEquals(1, size(state, "entries.yearbudgetstage"));
        assertEquals("100.00", number(state, "entries.yearbudgetstage.0.budgetstage1").toPlainString());
        // With income chosen, the item tree lists income items such as 合同收入 instead of expense
        // items.
        assertEquals("合同收入", at(state, "entries.budgetentry.0.probudget.name"));
    }

    @Test
    void itemLinkTogglesTheChartOfThatItem() throws Exception {
        FormView view = Host.monitor(Host.SAMPLE);
        view.play("set:project=2001");
        view.play("op:query");
        // Clicking the probudget link on item row 1 shows a chart with one point per stage for
        // that item; clicking the same row again hides it.
        Map<String, Object> state = view.play("link:probudget:1");
        assertEquals(true, at(state, "visible.budgethistogramchart"));
        assertEquals("前期阶段", at(state, "controls.budgethistogramchart.series.0.data.0.name"));
        // The chart value keeps ten decimal places, while the grid shows the same 120 as 120.00,
        // so each check matches the scale at its own place.
        assertEquals("120.0000000000", number(state, "controls.budgethistogramchart.series.0.data.1.value").toPlainString());
        state = view.play("link:probudget:1");
        assertEquals(false, at(state, "visible.budgethistogramchart"));
    }

    @Test
    void exportWritesBothSheetsWithTheStagesInSeqnoOrder() throws Exception {
        FormView view = Host.monitor(Host.SAMPLE);
        view.play("set:project=2001");
        view.play("op:query");
        Map<String, Object> state = view.play("op:export");
        assertEquals("导出成功。", at(state, "tips.0"));
        // The download carries a permission check that names the same URL as the download itself.
        assertEquals("47150e89000000ac", at(state, "downloads.0.permCheck.permItem"));
        assertEquals(at(state, "downloads.0.url"), at(state, "downloads.0.permCheck.url"));
        try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream((String) at(state, "downloads.0.file")))) {
            Sheet stages = workbook.getSheet("预算阶段");
            // Only the first six header cells are checked: org, project and year, then each stage
            // name followed by (万元).
            assertEquals(Arrays.asList("业务组织", "项目", "年度", "前期阶段(万元)", "实施阶段(万元)", "验收阶段(万元)"), cells(stages.getRow(0)).subList(0, 6));
            // Every cell is written as text with four decimals, and a stage with no amount in 2025
            // shows 0.0000 rather than an empty cell.
            assertEquals(Arrays.asList("园区集团", "智慧园区建设项目", "2025", "60.0000", "120.0000", "0.0000"), cells(stages.getRow(1)).subList(0, 6));
            Sheet items = workbook.getSheet("项目预算项");
            assertEquals(Arrays.asList("项目预算项", "前期阶段(万元)", "实施阶段(万元)", "验收阶段(万元)"), cells(items.getRow(0)));
            // Child items are marked only by four leading spaces in the first column, under their
            // parent 建设成本.
            assertEquals(Arrays.asList("建设成本", "    硬件", "    软件", "其他费用"), Arrays.asList(items.getRow(1).getCell(0).getStringCellValue(),
                    items.getRow(2).getCell(0).getStringCellValue(), items.getRow(3).getCell(0).getStringCellValue(), items.getRow(4).getCell(0).getStringCellValue()));
            assertEquals("200.0000", items.getRow(1).getCell(2).getStringCellValue());
        }
        // Setting another project clears the page, so an export with no new query gives neither a
        // file nor a tip.
        view.play("set:project=2002");
        state = view.play("op:export");
        assertNull(at(state, "downloads"));
        assertNull(at(state, "tips"));

        // Empties approval 1001's budgetentry, the stage list of project 2001 (the ten-stage test
        // adds stages there). The export still succeeds, with an empty stage header row and the
        // item rows still in place.
        view = Host.monitor(Host.sampleWith(d -> Host.object(d, "pmas_pro_approval", 1001).put("budgetentry", new Object[0])));
        view.play("set:project=2001");
        view.play("op:query");
        state = view.play("op:export");
        assertEquals("导出成功。", at(state, "tips.0"));
        try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream((String) at(state, "downloads.0.file")))) {
            assertEquals(0, workbook.getSheet("预算阶段").getRow(0).getPhysicalNumberOfCells());
            assertEquals("建设成本", workbook.getSheet("项目预算项").getRow(1).getCell(0).getStringCellValue());
        }
    }

    @Test
    void tenStagesExport() throws Exception {
        // Adds stages 4 to 10 (ids 5004 to 5010) to both the stage table and approval 1001's stage
        // list, and moves budget 5605 to stage 5010.
        Path data = Host.sampleWith(d -> {
            JSONArray stageEntries = Host.object(d, "pmas_pro_approval", 1001).getJSONArray("budgetentry");
            for (int seqno = 4; seqno <= 10; seqno++) {
                JSONObject stage = new JSONObject();
                stage.put("id", 5000 + seqno);
                stage.put("name", "阶段" + seqno);
                stage.put("seqno", seqno);
                Host.objects(d, "pmas_budgetstage").add(stage);
                stageEntries.add(new JSONObject().fluentPut("budgetstages", "@pmas_budgetstage:" + (5000 + seqno)));
            }
            Host.object(d, "pmas_budget", 5605).put("budgetstage", "@pmas_budgetstage:5010");
        });
        FormView view = Host.monitor(data);
        view.play("set:project=2001");
        view.play("op:query");
        Map<String, Object> state = view.play("op:export");
        // With ten stages, the export must finish without an error in the state.
        assertNull(at(state, "error"));
        try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream((String) at(state, "downloads.0.file")))) {
            Row header = workbook.getSheet("预算阶段").getRow(0);
            // Column 12 is 3 leading columns plus the tenth stage at index 9. Ordering by seqno
            // puts 阶段10 last, where text order would place it before 阶段4.
            assertEquals("阶段10(万元)", header.getCell(12).getStringCellValue());
            // Sheet row 2 is the 2026 year, where budget 5605's amount now shows under stage 10.
            assertEquals("30.0000", workbook.getSheet("预算阶段").getRow(2).getCell(12).getStringCellValue());
        }
    }

    @Test
    void fieldChangesClearThePageAndAnOrgChangeClearsTheProject() throws Exception {
        FormView view = Host.monitor(Host.SAMPLE);
        view.play("set:project=2001");
        view.play("op:query");
        // A change to the radio group clears the entries and chart series but keeps the project.
        // An org change, tested next, also drops the project.
        Map<String, Object> state = view.play("set:radiogroupfield=1");
        assertEquals(0, size(state, "entries"));
        assertEquals(0, size(state, "controls.stagehistogramchart.series"));
        assertEquals(2001L, at(state, "header.project.id"));
        view.play("op:query");
        state = view.play("set:org=102");
        assertEquals(0, size(state, "entries"));
        assertNull(at(state, "header.project"));
        assertEquals(102L, at(state, "header.org.id"));
    }

    @Test
    void pickersListPermittedOrgsAndCheckedEnabledProjectsOfTheOrg() throws Exception {
        FormView view = Host.monitor(Host.SAMPLE);
        assertEquals(Arrays.asList(100L, 101L), ids(view.play("f7:org")));
        // The project picker follows the chosen org: 2000 and 2001 for org 100, and only 2002
        // after switching to org 102.
        assertEquals(Arrays.asList(2000L, 2001L), ids(view.play("f7:project")));
        view.play("set:org=102");
        assertEquals(Arrays.asList(2002L), ids(view.play("f7:project")));

        // A perm_orgperm row that gives user 1 org 102 under permission item 47150e89000000ac is
        // enough to add org 102 to the org picker.
        Path data = Host.sampleWith(d -> Host.objects(d, "perm_orgperm").add(new JSONObject()
                .fluentPut("id", 5703).fluentPut("user", "@bos_user:1").fluentPut("org", "@bos_org:102").fluentPut("permitem", "47150e89000000ac")));
        assertEquals(Arrays.asList(100L, 101L, 102L), ids(Host.monitor(data).play("f7:org")));
    }

    /**
     * Keeps picker rows in the order shown, so the list assertions check the order as well as the
     * ids.
     */
    private static List<Object> ids(Map<String, Object> state) {
        List<Object> ids = new ArrayList<>();
        for (int i = 0; i < size(state, "f7"); i++) {
            ids.add(at(state, "f7." + i + ".id"));
        }
        return ids;
    }

    /**
     * Visits only the cells that exist in the row. POI's getStringCellValue throws on a numeric
     * cell, so these checks also require the export to write every cell as text.
     */
    private static List<String> cells(Row row) {
        List<String> texts = new ArrayList<>();
        for (Cell cell : row) {
            texts.add(cell.getStringCellValue());
        }
        return texts;
    }
}
