/*
 * Drives the project dashboard form from end to end. Each test opens it through Host, either on
 * the sample data or on a copy changed by Host.sampleWith, and asserts on the state map that
 * FormView returns. A play string such as row:, link:, click: or op: names an entry row, a link
 * field with its row index, a control or an operation, and returns the state after it. A FormView
 * keeps its state between plays, so tests that toggle or slide play several steps on one view and
 * check each. Paths into the state go through Host.at, where a number indexes a list.
 */
package kd.pmgt.pmba.formplugin;

import static kd.pmgt.pmba.formplugin.Host.at;
import static kd.pmgt.pmba.formplugin.Host.number;
import static kd.pmgt.pmba.formplugin.Host.size;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.standin.FormView;

/**
 * The jobs of the project dashboard, played on the stand-in's host.
 */
class ProjectKanBanUITest {

    /**
     * Opening with proAppId=1001 fills all fifteen listed entries with at least two rows each and
     * selects the supervision tab: its button gets the selected colour #5e80eb and the base panel
     * stays hidden.
     */
    @Test
    void opensOnTheSupervisionTabWithEverySectionLoaded() throws Exception {
        Map<String, Object> state = Host.dashboard(Host.SAMPLE).state();
        assertNull(at(state, "error"));
        assertEquals("#5e80eb", at(state, "metadata.workspvbuttonap.fc"));
        assertEquals(true, at(state, "visible.workspvflexpanelap"));
        assertEquals(false, at(state, "visible.baseflexpanelap"));
        for (String entry : new String[]{"spventryentity", "stageentity", "cruxnodeentry", "nowteamentry", "chteamentry",
                "outnowteamentry", "proobjectiveentry", "proschemeentry", "fundentry", "incomecontdetail",
                "outcomecontdetail", "inbudgetentry", "outbudgetentry", "approdataentry", "processfileentry"}) {
            assertEquals(true, size(state, "entries." + entry) >= 2, entry);
        }
        assertEquals("P001", at(state, "header.pronumber"));
    }

    /**
     * Without the proAppId param no entry is filled at all, the supervision button is hidden, and
     * the base tab is the one selected and shown.
     */
    @Test
    void withoutAnApprovalLoadsNothingAndOpensOnTheBaseTab() throws Exception {
        Map<String, Object> state = Host.open(Host.SAMPLE, "pmba_projectkanban").state();
        assertEquals(0, size(state, "entries"));
        assertEquals(false, at(state, "visible.workspvbuttonap"));
        assertEquals("#5e80eb", at(state, "metadata.basebuttonap.fc"));
        assertEquals(true, at(state, "visible.baseflexpanelap"));
    }
    /**
     * Marking every supervision row of bill 9401 as hiddendata leaves the supervision entry empty,
     * so the dashboard opens on the base tab instead; the team entry still has its three rows, so
     * the other sections load regardless.
     */
    @Test
    void withoutVisibleSupervisionRowsOpensOnTheBaseTab() throws Exception {
        Path data = Host.sampleWith(d -> Host.object(d, "pmfs_supervisperform", 9401).getJSONArray("superentryentity")
                .forEach(row -> ((JSONObject) row).put("hiddendata", true)));
        Map<String, Object> state = Host.dashboard(data).state();
        assertEquals(0, size(state, "entries.spventryentity"));
        assertEquals(false, at(state, "visible.workspvbuttonap"));
        assertEquals(true, at(state, "visible.baseflexpanelap"));
        assertEquals(3, size(state, "entries.nowteamentry"));
    }

    /**
     * Clicking a supervision row fills the record entry with that row's finish records, and
     * clicking the same row again clears and hides it. The links of a record open its finish bill
     * and its business bill.
     */
    @Test
    void supervisionRowTogglesItsAuditedFinishRecordsAndTheLinksOpenTheirBills() throws Exception {
        FormView view = Host.dashboard(Host.SAMPLE);
        assertEquals(Arrays.asList("完成需求调研", "签订硬件采购合同"), Arrays.asList(at(view.state(), "entries.spventryentity.0.workitem"),
                at(view.state(), "entries.spventryentity.1.workitem")));
        assertEquals(false, at(view.state(), "visible.recordentryentity"));
        // Row 0 has two records, and the second of them is WC-003.
        Map<String, Object> state = view.play("row:spventryentity:0");
        assertEquals(true, at(state, "visible.recordentryentity"));
        assertEquals(2, size(state, "entries.recordentryentity"));
        assertEquals("WC-003", at(state, "entries.recordentryentity.1.supervisionfinishno"));
        // A link play takes the field key and the row index within the record entry.
        state = view.play("link:supervisionfinishno:1");
        assertEquals("pmfs_supervisionfinish", at(state, "shownForms.0.formId"));
        assertEquals("9453", at(state, "shownForms.0.pkId"));
        state = view.play("link:bizbillno:0");
        assertEquals("pmct_outcontract", at(state, "shownForms.0.formId"));
        assertEquals("7001", at(state, "shownForms.0.pkId"));
        // A second click on the row that is already open works as a toggle and closes it.
        state = view.play("row:spventryentity:0");
        assertEquals(false, at(state, "visible.recordentryentity"));
        assertEquals(0, size(state, "entries.recordentryentity"));
        // Row 1 shows its own records, starting with WC-004, not those of row 0.
        state = view.play("row:spventryentity:1");
        assertEquals("WC-004", at(state, "entries.recordentryentity.0.supervisionfinishno"));
    }

    /**
     * With the sample's adjustments present, the header's plan end date and address come from the
     * newest audited adjustment; without adjustments the end date is 2026-06-30, as the next test
     * shows.
     */
    @Test
    void baseInfoComesFromTheNewestAuditedAdjustmentTheTeamLeaderAndTheStatuses() throws Exception {
        Map<String, Object> state = Host.dashboard(Host.SAMPLE).state();
        assertEquals("2026-12-31", at(state, "header.planenddate"));
        assertEquals("南山区科技园一、二期", at(state, "header.proaddress"));
        assertEquals("张三", at(state, "header.proleader.name"));
        assertEquals("13800000001", at(state, "header.leaderconttype"));
        assertEquals("园区总项目", at(state, "header.parentpro.name"));
        assertEquals("2025-01-10", at(state, "header.appdate"));
        assertEquals(Arrays.asList("立项", "实施", "验收"), Arrays.asList(at(state, "entries.stageentity.0.prostage.name"),
                at(state, "entries.stageentity.1.prostage.name"), at(state, "entries.stageentity.2.prostage.name")));
        // Both close dates are filled for the sample project's status.
        assertEquals("2026-06-30", at(state, "header.busclosedate"));
        assertEquals("2026-09-30", at(state, "header.finclosedate"));
        assertEquals(true, at(state, "visible.reportorg"));
        assertEquals(1L, at(state, "header.currency.id"));
        assertEquals(31L, at(state, "header.projectratetable.id"));
        // The professional fields open as a child form in professionalpanelap, which receives its
        // field list as a JSON string in the custom param cache_dynamic_field_info.
        assertEquals("professionalpanelap", at(state, "shownForms.0.targetKey"));
        List<Object> fields = JSON.parseArray((String) at(state, "shownForms.0.customParams.cache_dynamic_field_info"));
        assertEquals(Arrays.asList("level", "area", "intro"), Arrays.asList(at(fields, "0.fieldkey"), at(fields, "1.fieldkey"), at(fields, "2.fieldkey")));
        // An assist-data field carries its group id under the fieldkey plus _groupId, here
        // level_groupId.
        assertEquals(6601, at(fields, "0.level_groupId"));
    }

    /**
     * Removing every adjustment makes the approval the source of the plan end date, the admin
     * division and the dynamic fields, of which only one remains.
     */
    @Test
    void withoutAdjustmentsTheApprovalGivesTheDatesAndFieldsAndCloseDatesFollowTheStatus() throws Exception {
        Path data = Host.sampleWith(d -> {
            d.getJSONObject("entities").remove("pmas_pro_approvaladjust");
            // 1006 is the id of ProjectStatusEnum.BUSSINESS_CLOSE, so only the business close date
            // shows.
            Host.object(d, "bd_project", 2001).put("prostatus", "@pmas_projectstatus:1006");
            // isreport false hides both the report org and its audit status.
            Host.object(d, "pmas_pro_approval", 1001).put("isreport", false);
        });
        Map<String, Object> state = Host.dashboard(data).state();
        assertEquals("2026-06-30", at(state, "header.planenddate"));
        assertEquals("深圳市福田区", at(state, "header.proadmindivision.name"));
        assertEquals("2026-06-30", at(state, "header.busclosedate"));
        assertEquals(true, at(state, "visible.busclosedate"));
        assertEquals(false, at(state, "visible.finclosedate"));
        assertEquals(false, at(state, "visible.reportorg"));
        assertEquals(false, at(state, "visible.repaudstatus"));
        List<Object> fields = JSON.parseArray((String) at(state, "shownForms.0.customParams.cache_dynamic_field_info"));
        assertEquals(1, fields.size());

        // Status 1005 is neither close status, so both close dates hide. With no dynamic rows on
        // either bill, the professional panel hides and no child form is shown.
        data = Host.sampleWith(d -> {
            Host.object(d, "bd_project", 2001).put("prostatus", "@pmas_projectstatus:1005");
            Host.object(d, "pmas_pro_approvaladjust", 1101).put("entryentity_dynamic", new Object[0]);
            Host.object(d, "pmas_pro_approval", 1001).put("entryentity_dynamic", new Object[0]);
        });
        state = Host.dashboard(data).state();
        assertEquals(false, at(state, "visible.busclosedate"));
        assertEquals(false, at(state, "visible.finclosedate"));
        assertEquals(false, at(state, "visible.professionalpanelap"));
        assertNull(at(state, "shownForms"));
    }

    /**
     * There are twelve milestone tasks but only ten node slots, so the window starts at task 0
     * with only the right arrow showing. Each nextcruxnode moves the window by one task. After one
     * move, slot 0 holds the second task and slot 9 the eleventh. After two moves, slot 9 holds
     * the twelfth and the right arrow hides. Two precruxnode plays bring the window back to the
     * start.
     */
    @Test
    void milestoneWindowSlidesByOneTaskAndSetsTheArrows() throws Exception {
        FormView view = Host.dashboard(Host.SAMPLE);
        Map<String, Object> state = view.state();
        assertEquals(12, size(state, "entries.cruxnodeentry"));
        assertEquals("项目启动", at(state, "entries.cruxnodeentry.0.cruxtaskname"));
        assertEquals("项目移交", at(state, "entries.cruxnodeentry.11.cruxtaskname"));
        assertEquals("项目启动", at(state, "controls.tasknamelabel0.text"));
        assertEquals("2025-01-10", at(state, "controls.planendtimeap0.text"));
        // Slots 4 and 5 get different background colours, red and amber, from their tasks' data.
        assertEquals("#FF585A", at(state, "metadata.colorap4.bc"));
        assertEquals("#FFC000", at(state, "metadata.colorap5.bc"));
        assertEquals(true, at(state, "visible.cruxtasknodeap9"));
        assertEquals(true, at(state, "visible.rightarrowap"));
        assertEquals(false, at(state, "visible.leftarrowap"));
        state = view.play("op:nextcruxnode");
        assertEquals("需求确认", at(state, "controls.tasknamelabel0.text"));
        assertEquals("终验", at(state, "controls.tasknamelabel9.text"));
        assertEquals(true, at(state, "visible.leftarrowap"));
        assertEquals(true, at(state, "visible.rightarrowap"));
        state = view.play("op:nextcruxnode");
        assertEquals("项目移交", at(state, "controls.tasknamelabel9.text"));
        assertEquals(false, at(state, "visible.rightarrowap"));
        view.play("op:precruxnode");
        state = view.play("op:precruxnode");
        assertEquals("项目启动", at(state, "controls.tasknamelabel0.text"));
        assertEquals(false, at(state, "visible.leftarrowap"));
        assertEquals(true, at(state, "visible.rightarrowap"));
    }

    /**
     * Removing the tasks with taskseq 9 and 10 leaves exactly ten milestones, which fit the
     * window, so neither arrow shows and no beginIndex is stored in the page cache.
     */
    @Test
    void tenMilestonesOrFewerShowNoArrowAndNoneHidesTheNodes() throws Exception {
        Path data = Host.sampleWith(d -> Host.objects(d, "pmpt_task").removeIf(t -> ((JSONObject) t).getIntValue("taskseq") == 9
                || ((JSONObject) t).getIntValue("taskseq") == 10));
        Map<String, Object> state = Host.dashboard(data).state();
        assertEquals(10, size(state, "entries.cruxnodeentry"));
        assertEquals(false, at(state, "visible.rightarrowap"));
        assertEquals(false, at(state, "visible.leftarrowap"));
        assertNull(at(state, "pageCache.beginIndex"));

        // With every task set to this task type none counts as a milestone, so the entry stays
        // empty and the node panel hides.
        data = Host.sampleWith(d -> Host.objects(d, "pmpt_task").forEach(t -> ((JSONObject) t).put("tasktype", "@pmpt_tasktype:681750946157443073")));
        state = Host.dashboard(data).state();
        assertEquals(false, at(state, "visible.nodelap"));
        assertEquals(0, size(state, "entries.cruxnodeentry"));
    }

    /**
     * Clicking a task label opens the plan monitor template in view, passing the approval's org
     * and the project as orgId and proId. When the approval has no org, the click shows nothing
     * and raises no error.
     */
    @Test
    void taskLabelOpensThePlanMonitorOfTheOrgAndProjectAndNothingWithoutAnOrg() throws Exception {
        Map<String, Object> state = Host.dashboard(Host.SAMPLE).play("click:tasknamelabel3");
        assertEquals("pmpt_proplanmonitortpl", at(state, "shownForms.0.formId"));
        assertEquals("pmpt_proplanmonitor", at(state, "shownForms.0.billFormId"));
        assertEquals("101", at(state, "shownForms.0.customParams.orgId"));
        assertEquals("2001", at(state, "shownForms.0.customParams.proId"));
        assertEquals("VIEW", at(state, "shownForms.0.status"));

        Path data = Host.sampleWith(d -> Host.object(d, "pmas_pro_approval", 1001).remove("org"));
        state = Host.dashboard(data).play("click:tasknamelabel3");
        assertNull(at(state, "error"));
        assertNull(at(state, "shownForms"));
    }

    /**
     * Contract totals are summed in the project currency, with the USD contract converted at 7.1.
     * The header shows each total in units of ten thousand with the currency sign, so income of
     * 5,420,000 is shown as ¥542.
     */
    @Test
    void contractTotalsConvertToTheProjectCurrencyAndShowPerTenThousand() throws Exception {
        Map<String, Object> state = Host.dashboard(Host.SAMPLE).state();
        assertEquals(3, size(state, "entries.incomecontdetail"));
        assertEquals("SR-003", at(state, "entries.incomecontdetail.2.incomecontract.number"));
        assertEquals(400000, number(state, "entries.incomecontdetail.2.intotalsettleamount").intValue());
        assertEquals(250000, number(state, "entries.incomecontdetail.2.intotalapplyamount").intValue());
        assertEquals(50000, number(state, "entries.outcomecontdetail.0.outtotalapplyoftaxamount").intValue());
        assertEquals(350000, number(state, "entries.outcomecontdetail.1.outtotalapplyoftaxamount").intValue());
        assertEquals("ZC-003", at(state, "entries.outcomecontdetail.2.outcomecontract.number"));
        assertEquals(150000, number(state, "entries.outcomecontdetail.2.outtotalapplyoftaxamount").intValue());
        // 3000000 + 200000 USD at 7.1 + 1000000
        assertEquals("¥542", at(state, "header.totalincontamount"));
        assertEquals("¥250", at(state, "header.totaloutcontamount"));
        // Profit is income minus cost, 542 - 250 = 292.
        assertEquals("¥292", at(state, "header.profit"));
        // The rate matches 292 / 542 taken to ten decimals, 0.5387453875, times 100.
        assertEquals("53.87453875", number(state, "header.profitrate").stripTrailingZeros().toPlainString());
        // The two income slices add up to 5,420,000, the full income total in yuan before the
        // ten-thousand display.
        assertEquals(2910000, number(state, "controls.insettlepiechart.series.0.data.0.value").intValue());
        assertEquals(2510000, number(state, "controls.insettlepiechart.series.0.data.1.value").intValue());
        assertEquals("合同付款率", at(state, "controls.outregisterpiechart.series.0.name"));
    }

    /**
     * With every income entity removed, the income total is ¥0 and profit is negative at ¥-250.
     * The rate, whose divisor would be zero, is left unset, and the income ring is drawn from a
     * zero slice and a slice of 1.
     */
    @Test
    void withoutIncomeTheProfitRateStaysUnsetAndTheChartsDrawAnEmptyRing() throws Exception {
        Path data = Host.sampleWith(d -> {
            d.getJSONObject("entities").remove("pmct_incontract");
            d.getJSONObject("entities").remove("pmct_incontract_settle");
            d.getJSONObject("entities").remove("pmct_incomeapply");
            d.getJSONObject("entities").remove("pmct_incomeregister");
        });
        Map<String, Object> state = Host.dashboard(data).state();
        assertEquals("¥0", at(state, "header.totalincontamount"));
        assertEquals("¥-250", at(state, "header.profit"));
        assertNull(at(state, "header.profitrate"));
        assertEquals(0, number(state, "controls.insettlepiechart.series.0.data.0.value").intValue());
        assertEquals(1, number(state, "controls.insettlepiechart.series.0.data.1.value").intValue());
    }

    /**
     * A contract link opens the contract dashboard with the id of the clicked row's contract as
     * contractId, in either contract entry.
     */
    @Test
    void contractLinksOpenTheContractKanban() throws Exception {
        FormView view = Host.dashboard(Host.SAMPLE);
        Map<String, Object> state = view.play("link:incomecontract:1");
        assertEquals("pmct_contractkanban", at(state, "shownForms.0.formId"));
        assertEquals("6002", at(state, "shownForms.0.customParams.contractId"));
        state = view.play("link:outcomecontract:2");
        assertEquals("7003", at(state, "shownForms.0.customParams.contractId"));
    }

    /**
     * Current members are listed in order, starting with 张三, who is also the header's proleader.
     */
    @Test
    void teamRowsAreOrderedAndChangesOfCurrentMembersAreCyan() throws Exception {
        Map<String, Object> state = Host.dashboard(Host.SAMPLE).state();
        assertEquals(Arrays.asList("张三", "李四", "王五"), Arrays.asList(at(state, "entries.nowteamentry.0.member.name"),
                at(state, "entries.nowteamentry.1.member.name"), at(state, "entries.nowteamentry.2.member.name")));
        assertEquals("2025-06-01 10:00:00", at(state, "entries.chteamentry.0.date"));
        assertEquals("加签技术负责人", at(state, "entries.chteamentry.1.chnote"));
        assertEquals("赵六", at(state, "entries.chteamentry.3.chmember.name"));
        // Only rows 0 to 2 of the change entry get a background colour, cyan. Row 3 changes 赵六,
        // who is not among the three current members.
        Map<?, ?> colours = (Map<?, ?>) at(state, "controls.chteamentry.rowBackcolor");
        assertEquals(Arrays.asList("0", "1", "2"), Arrays.asList(colours.keySet().toArray()));
        assertEquals("#00FFFF", colours.get("0"));
        assertEquals("刘工(设计院)", at(state, "entries.outchteamentry.1.outchmember"));
        // The outside team's change entry colours only its rows 0 and 1.
        colours = (Map<?, ?>) at(state, "controls.outchteamentry.rowBackcolor");
        assertEquals(Arrays.asList("0", "1"), Arrays.asList(colours.keySet().toArray()));
    }

    /**
     * The objective entry lists two objective bills and the header shows the first. Selecting row
     * 1 and playing viewproobjective shows row 1's text, and its bill number link opens that bill
     * in view.
     */
    @Test
    void objectiveRowShowsItsObjectiveAndItsLinkOpensTheBill() throws Exception {
        FormView view = Host.dashboard(Host.SAMPLE);
        Map<String, Object> state = view.state();
        assertEquals(2, size(state, "entries.proobjectiveentry"));
        assertEquals("建成统一的园区管理平台，覆盖全部楼宇。", at(state, "header.objective"));
        view.play("row:proobjectiveentry:1");
        state = view.play("op:viewproobjective");
        assertEquals("园区能耗降低百分之十五。", at(state, "header.objective"));
        state = view.play("link:billnumber:1");
        assertEquals("pmas_projectobjective", at(state, "shownForms.0.formId"));
        assertEquals(9502L, at(state, "shownForms.0.pkId"));
        assertEquals("VIEW", at(state, "shownForms.0.status"));
    }

    /**
     * Without objective bills, the advconap panel hides and the header objective stays unset.
     */
    @Test
    void withoutAnObjectiveThePanelIsHidden() throws Exception {
        Path data = Host.sampleWith(d -> d.getJSONObject("entities").remove("pmas_projectobjective"));
        Map<String, Object> state = Host.dashboard(data).state();
        assertEquals(false, at(state, "visible.advconap"));
        assertEquals(0, size(state, "entries.proobjectiveentry"));
        assertNull(at(state, "header.objective"));
    }
    /**
     * The scheme panel works like the objective one: viewscheme shows the selected row's
     * programme, and with no programme bill schemelap hides.
     */
    @Test
    void schemeRowShowsItsProgrammeAndWithoutASchemeThePanelIsHidden() throws Exception {
        FormView view = Host.dashboard(Host.SAMPLE);
        Map<String, Object> state = view.state();
        assertEquals(2, size(state, "entries.proschemeentry"));
        assertEquals("分两期建设：一期平台，二期应用。", at(state, "header.programme"));
        view.play("row:proschemeentry:1");
        state = view.play("op:viewscheme");
        assertEquals("硬件集中采购，软件分包开发。", at(state, "header.programme"));

        Path data = Host.sampleWith(d -> d.getJSONObject("entities").remove("pmas_projectprogramme"));
        state = Host.dashboard(data).state();
        assertEquals(false, at(state, "visible.schemelap"));
        assertEquals(0, size(state, "entries.proschemeentry"));
    }

    /**
     * Each of the two fund rows carries its own form of investment, description and currency.
     */
    @Test
    void fundsComeFromTheValidFundSource() throws Exception {
        Map<String, Object> state = Host.dashboard(Host.SAMPLE).state();
        assertEquals(2, size(state, "entries.fundentry"));
        assertEquals("财政拨款", at(state, "entries.fundentry.0.formofinvest"));
        assertEquals("集团自有资金", at(state, "entries.fundentry.1.funddescription"));
        assertEquals("CNY", at(state, "entries.fundentry.1.investcurrency.number"));
    }

    /**
     * Income budgets fill three rows, where row 1 hangs under 98011 by pid. Cost budgets fill six
     * rows: a total row first, then the controlled budgets and the ancestors they need.
     */
    @Test
    void controlledBudgetsShowATotalRowTheirAncestorsAndTheExecutionColumns() throws Exception {
        Map<String, Object> state = Host.dashboard(Host.SAMPLE).state();
        assertEquals(3, size(state, "entries.inbudgetentry"));
        assertEquals(98011L, at(state, "entries.inbudgetentry.1.pid"));
        assertEquals(6, size(state, "entries.outbudgetentry"));
        assertEquals("智慧园区建设项目总预算", at(state, "entries.outbudgetentry.0.name"));
        // the top-level rows are 园区总预算 (loaded as the parent of 建设成本) and 管理费用
        assertEquals("园区总预算", at(state, "entries.outbudgetentry.5.name"));
        // The total row carries the budget and its remainder, and the rate is 1,650,000 /
        // 3,300,000 = 0.5.
        assertEquals(3300000, number(state, "entries.outbudgetentry.0.budgetamount").intValue());
        assertEquals(1650000, number(state, "entries.outbudgetentry.0.remainamt").intValue());
        assertEquals("0.5", number(state, "entries.outbudgetentry.0.remainrate").stripTrailingZeros().toPlainString());
        // Row 1 has no checkbill text while row 2 shows 查看单据, so only some rows link to perform
        // bills.
        assertNull(at(state, "entries.outbudgetentry.1.checkbill"));
        assertEquals("查看单据", at(state, "entries.outbudgetentry.2.checkbill"));
        // In this mode the remain rate column shows and the planned stage amount column hides.
        assertEquals(true, at(state, "visible.remainrate"));
        assertEquals(false, at(state, "visible.outstageamount"));
    }

    /**
     * Zeroing every remind and control rate leaves no controlled budget, so the cost entry shows
     * the planned cost tree instead: three rows under a 成本合计 total, with outstageamount shown in
     * place of budgetamount.
     */
    @Test
    void withoutAnyRemindOrControlRateThePlannedCostTreeIsShown() throws Exception {
        Path data = Host.sampleWith(d -> Host.objects(d, "pmas_projectbudgetperform").forEach(b -> {
            ((JSONObject) b).put("remindrate", 0);
            ((JSONObject) b).put("controlrate", 0);
        }));
        Map<String, Object> state = Host.dashboard(data).state();
        assertEquals(3, size(state, "entries.outbudgetentry"));
        assertEquals("成本合计", at(state, "entries.outbudgetentry.0.name"));
        assertEquals(3000000, number(state, "entries.outbudgetentry.1.outstageamount").intValue());
        assertEquals(false, at(state, "visible.budgetamount"));
        assertEquals(true, at(state, "visible.outstageamount"));
    }

    /**
     * The checkbill link toggles the perform bill entry for its row. Row 2 fills it with two
     * bills, and a second click hides and empties it. Row 0 opens it empty and its second click
     * closes it, so the toggle works even when no bill matches.
     */
    @Test
    void budgetRowTogglesItsPerformBillsAndTheirLinksOpenThem() throws Exception {
        FormView view = Host.dashboard(Host.SAMPLE);
        Map<String, Object> state = view.play("link:checkbill:2");
        assertEquals(true, at(state, "visible.performbillentry"));
        assertEquals(2, size(state, "entries.performbillentry"));
        assertEquals("ZC-001", at(state, "entries.performbillentry.0.billno"));
        assertEquals("JYZC-001", at(state, "entries.performbillentry.1.billno"));
        assertEquals("CNY", at(state, "entries.performbillentry.1.billcurrency.number"));
        // A perform bill's number opens that bill, here a payment application with pk 7201.
        state = view.play("link:billno:1");
        assertEquals("pmct_applymentpay", at(state, "shownForms.0.formId"));
        assertEquals(7201L, at(state, "shownForms.0.pkId"));
        state = view.play("link:checkbill:2");
        assertEquals(false, at(state, "visible.performbillentry"));
        assertEquals(0, size(state, "entries.performbillentry"));
        state = view.play("link:checkbill:0");
        assertEquals(true, at(state, "visible.performbillentry"));
        assertEquals(0, size(state, "entries.performbillentry"));
        assertEquals(false, at(view.play("link:checkbill:0"), "visible.performbillentry"));
    }

    /**
     * Approval, process, adjustment and audit files are copied into their entries, and each row's
     * necessity flag is set from the project kind settings. A copied file is stored under the
     * dashboard's form id and the new attachment id, and keeps its name and content.
     */
    @Test
    void filesAreCopiedIntoTheirEntriesAndTheTaskListShowsForcedResults() throws Exception {
        Map<String, Object> state = Host.dashboard(Host.SAMPLE).state();
        assertEquals(1, at(state, "entries.approdataentry.0.appnecessary"));
        assertEquals(2, size(state, "entries.approdataentry.1.appattachfile"));
        assertEquals("GC-001", at(state, "entries.processfileentry.0.processbillno"));
        assertEquals(1, at(state, "entries.processfileentry.0.processnecessary"));
        // Row 1 of the process files has no necessity flag set.
        assertNull(at(state, "entries.processfileentry.1.processnecessary"));
        assertEquals("二期会议纪要.docx", at(state, "entries.processfileentry.0.processattachfile.1.fbasedataid.name"));
        Object copy = at(state, "entries.processfileentry.0.processattachfile.1.fbasedataid.id");
        assertEquals("内容：/pmfs/hyjy2.docx", new String(kd.bos.standin.Store.files().get("/pmba_projectkanban/" + copy + "/二期会议纪要.docx"), "UTF-8"));
        assertEquals("BG-2025-002", at(state, "entries.approvalfileentry.0.approvalbillno"));
        assertEquals(1, size(state, "entries.auditfileentry"));
        assertEquals(2, size(state, "entries.proauditfileentry.0.proauditattachfile"));
        // The task list holds five rows with forced results, in this order.
        List<?> rows = (List<?>) at(state, "controls.billlistap.rows");
        assertEquals(5, rows.size());
        assertEquals(Arrays.asList("项目启动会纪要", "需求规格说明书", "方案评审意见", "评审签到表", "到货验收单"),
                Arrays.asList(rows.stream().map(r -> at(r, "values.resultname")).toArray()));

        // Without project kind settings the necessity flags stay unset, but the files are still
        // copied and no error is raised.
        state = Host.dashboard(Host.sampleWith(d -> d.getJSONObject("entities").remove("pmbs_prokindctrlsetting"))).state();
        assertNull(at(state, "error"));
        assertNull(at(state, "entries.approdataentry.0.appnecessary"));
        assertEquals(2, size(state, "entries.approdataentry.1.appattachfile"));
    }

    /**
     * Giving an attachment a blank name makes its copy fail. One tip names the bill GC-001, and
     * that row keeps its bill number but gets no files, while the next row still gets its one
     * file.
     */
    @Test
    void aFailedSaveShowsTheTipNamingTheBillAndTheListTakesEveryTransactionTypeWithoutTypeRows() throws Exception {
        Path data = Host.sampleWith(d -> {
            Host.object(d, "bd_attachment", 20012).put("name", "");
            // Replacing the second SQL statement with a delete of the transaction-type rows makes
            // the task list take every transaction type, so a sixth row, 周报, appears.
            d.getJSONArray("sql").set(1, "delete from t_pmpt_multitxtype");
        });
        Map<String, Object> state = Host.dashboard(data).state();
        assertEquals(1, size(state, "tips"));
        assertTrue(((String) at(state, "tips.0")).contains("GC-001"));
        assertEquals("GC-001", at(state, "entries.processfileentry.0.processbillno"));
        assertEquals(0, size(state, "entries.processfileentry.0.processattachfile"));
        assertEquals(1, size(state, "entries.processfileentry.1.processattachfile"));
        assertEquals("周报", at(state, "controls.billlistap.rows.5.values.resultname"));
    }

    /**
     * Each file link opens its bill by pk. The approval file link opens adjustment 1101 when an
     * adjustment exists, and approval 1001 once the adjustments are removed.
     */
    @Test
    void fileLinksOpenTheirBills() throws Exception {
        FormView view = Host.dashboard(Host.SAMPLE);
        assertEquals(7602L, at(view.play("link:processbillno:1"), "shownForms.0.pkId"));
        Map<String, Object> state = view.play("link:approvalbillno:0");
        assertEquals("pmas_pro_approvaladjust", at(state, "shownForms.0.formId"));
        assertEquals(1101L, at(state, "shownForms.0.pkId"));
        assertEquals("pmas_proj_audit", at(view.play("link:auditbillno:0"), "shownForms.0.formId"));
        state = view.play("link:proauditbillno:0");
        assertEquals("pmas_pro_app_audit", at(state, "shownForms.0.formId"));
        assertEquals(7801L, at(state, "shownForms.0.pkId"));

        Path data = Host.sampleWith(d -> d.getJSONObject("entities").remove("pmas_pro_approvaladjust"));
        state = Host.dashboard(data).play("link:approvalbillno:0");
        assertEquals("pmas_pro_approval", at(state, "shownForms.0.formId"));
        assertEquals(1001L, at(state, "shownForms.0.pkId"));
    }

    /**
     * A task name link opens the report task view. A result name link downloads the task's
     * documents, or shows a tip when there are none or the task has not started reporting.
     */
    @Test
    void taskListLinksOpenTheTaskOrDownloadItsDocumentsOrTellWhyNot() throws Exception {
        FormView view = Host.dashboard(Host.SAMPLE);
        Map<String, Object> state = view.play("link:name:2");
        assertEquals("pmpt_reporttaskview", at(state, "shownForms.0.formId"));
        assertEquals("30003", at(state, "shownForms.0.pkId"));
        state = view.play("link:resultname:0");
        assertEquals(2, size(state, "downloads"));
        assertEquals("http://localhost:8080/ierp/attachment/download.do?path=/pmpt/qdhjy.docx", at(state, "downloads.0.url"));
        // Rows 2 and 3 are each matched against a tip text of their own.
        assertEquals("当前任务暂未上传文档，下载失败。", at(view.play("link:resultname:2"), "tips.0"));
        assertEquals("当前任务暂未上传文档,下载失败", at(view.play("link:resultname:3"), "tips.0"));
        state = view.play("link:resultname:4");
        assertEquals("当前任务暂未开始汇报", at(state, "tips.0"));
        assertNull(at(state, "downloads"));

        // With only attachment 20101 inserted by the sixth SQL statement, row 0 gets one download
        // and also shows the no-document tip.
        Path data = Host.sampleWith(d -> d.getJSONArray("sql").set(5, "insert into t_bd_attachment values (20101, '/pmpt/qdhjy.docx')"));
        state = Host.dashboard(data).play("link:resultname:0");
        assertEquals(1, size(state, "downloads"));
        assertEquals("当前任务暂未上传文档,下载失败", at(state, "tips.0"));
    }

    /**
     * Clicking a tab button colours it #5e80eb and resets the supervision button to black with a
     * zero-width left border. Of the nine panels, only the fund panel is shown.
     */
    @Test
    void tabSelectsItsButtonAndShowsOnlyItsPanel() throws Exception {
        Map<String, Object> state = Host.dashboard(Host.SAMPLE).play("click:fundbuttonap");
        assertEquals("#5e80eb", at(state, "metadata.fundbuttonap.fc"));
        assertEquals("#000000", at(state, "metadata.workspvbuttonap.fc"));
        assertEquals("0px_solid_#000000", at(state, "metadata.workspvbuttonap.s.b.l"));
        assertEquals(true, at(state, "visible.fundflexpanelap"));
        for (String panel : new String[]{"baseflexpanelap", "teamflexpanelap", "objeflexpanelap", "progflexpanelap",
                "contractflexpanelap", "workspvflexpanelap", "probudgetflexpanelap", "profileflexpanelap"}) {
            assertEquals(false, at(state, "visible." + panel), panel);
        }
    }

    /**
     * Refresh is played twice. Every entry keeps the row count it had on open, and the income
     * contracts and profit stay equal, so each reload replaces rows instead of adding to them.
     */
    @Test
    void refreshReloadsEverySectionWithoutDuplicates() throws Exception {
        FormView view = Host.dashboard(Host.SAMPLE);
        Map<String, Object> opened = view.state();
        String incomeContractsAndProfit = JSON.toJSONString(at(opened, "entries.incomecontdetail")) + at(opened, "header.profit");
        view.play("op:refresh");
        Map<String, Object> state = view.play("op:refresh");
        for (Object entry : ((Map<?, ?>) at(opened, "entries")).keySet()) {
            assertEquals(size(opened, "entries." + entry), size(state, "entries." + entry), entry.toString());
        }
        assertEquals(incomeContractsAndProfit, JSON.toJSONString(at(state, "entries.incomecontdetail")) + at(state, "header.profit"));
        assertEquals(5, size(state, "controls.billlistap.rows"));
    }
}
