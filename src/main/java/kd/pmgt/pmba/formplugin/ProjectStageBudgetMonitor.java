/*
 * Builds a project stage budget monitoring screen. The user picks an organization, a project and
 * an income or expense direction; a query then fills a year-by-stage amount grid, a grouped bar
 * chart and a budget item tree, and an export turns the two grids into a two-sheet xls download.
 * Budget stages come from the first project approval record of the project, sorted by seqno, and a
 * stage's position in that list picks its numbered column in every grid, chart and sheet. Amounts
 * come from approved budget bills and are shown in ten thousands with two decimals. Changing org,
 * project or direction clears everything, and the page cache remembers which budget item chart is
 * open so that a second click closes it.
 */
package kd.pmgt.pmba.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.pmgt.pmba.formplugin.base.AbstractPmbaFormPlugin;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.param.PermCheckParam;
import kd.pmgt.pmbs.common.tree.Tree;
import kd.pmgt.pmbs.common.tree.TreeNode;
import kd.pmgt.pmbs.common.utils.CheckPermissionHelper;
import kd.pmgt.pmbs.common.utils.CurrencyFormatUtil;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;

import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.jetbrains.annotations.NotNull;

public class ProjectStageBudgetMonitor extends AbstractPmbaFormPlugin implements BeforeF7SelectListener
        , HyperLinkClickListener {
    private static final Log logger = LogFactory.getLog(ProjectStageBudgetMonitor.class);

    public static final String BUDGETSTAGE_ID = "budgetStageid";
    /**
     * Page cache key holding the id of the budget item whose stage chart is open.
     * proBudgetHyperLinkClick toggles it, and initPageData removes it so that each new query
     * starts with no item chart open.
     */
    public static final String PROBUDGET_ID = "proBudgetId";
    public static final String STAGEVERSION_PANEL = "stageversionpanel";   //版本图表面板
    public static final String BUDGETSTAGE_PANEL = "budgetstagepanel";   //阶段图表面板
    public static final String BUDGET_PANEL = "budgetpanel";   //阶段预算项面板
    /**
     * Stage columns of the year-by-stage grid. The i-th stage of the sorted stage list fills the
     * i-th key, so the grid has room for ten stages, and each query hides the unused trailing
     * columns.
     */
    private String[] budgetStageAmountColumnStr={"budgetstage1", "budgetstage2", "budgetstage3", "budgetstage4",
            "budgetstage5","budgetstage6", "budgetstage7", "budgetstage8", "budgetstage9", "budgetstage10"};
    /**
     * Stage columns of the budget item tree, using the same positional scheme: column i holds the
     * item's summed amount for stage i.
     */
    private String[] stageAmountColumnStr={"stageamount1", "stageamount2", "stageamount3", "stageamount4",
            "stageamount5","stageamount6", "stageamount7", "stageamount8", "stageamount9", "stageamount10"};
    /**
     * Keys of the stage export sheet: three text columns followed by the same stage keys as the
     * year grid, so export rows read grid values through these keys.
     */
    private String[] budgetStageColumnKeys={"org","project","year","budgetstage1", "budgetstage2", "budgetstage3", "budgetstage4",
            "budgetstage5","budgetstage6", "budgetstage7", "budgetstage8", "budgetstage9", "budgetstage10"}; //预算阶段表与excel中列的对应关系
    /**
     * Keys of the budget item export sheet. Export resizes this field in place to one more than
     * the stage count, and the array keeps that length for later exports from the same form
     * instance.
     */
    private String[] budgetColumns={"probudget","stageamount1", "stageamount2", "stageamount3", "stageamount4",
            "stageamount5","stageamount6", "stageamount7", "stageamount8", "stageamount9", "stageamount10"};
    /**
     * Default headers of the budget item sheet. Export replaces the stage entries with stage names
     * and resizes the array, and budgetColumns is then sized from this array's length.
     */
    private String[] budgetHeaders={ResManager.loadKDString("项目预算项","ProjectStageBudgetMonitor_7","pmgt-pmba-formplugin",new Object[0]),
            ResManager.loadKDString("阶段金额1","ProjectStageBudgetMonitor_16","pmgt-pmba-formplugin",new Object[0]),
            ResManager.loadKDString("阶段金额2","ProjectStageBudgetMonitor_17","pmgt-pmba-formplugin",new Object[0]),
            ResManager.loadKDString("阶段金额3","ProjectStageBudgetMonitor_18","pmgt-pmba-formplugin",new Object[0]),
            ResManager.loadKDString("阶段金额4","ProjectStageBudgetMonitor_19","pmgt-pmba-formplugin",new Object[0]),
            ResManager.loadKDString("阶段金额5","ProjectStageBudgetMonitor_20","pmgt-pmba-formplugin",new Object[0]),
            ResManager.loadKDString("阶段金额6","ProjectStageBudgetMonitor_21","pmgt-pmba-formplugin",new Object[0]),
            ResManager.loadKDString("阶段金额7","ProjectStageBudgetMonitor_22","pmgt-pmba-formplugin",new Object[0]),
            ResManager.loadKDString("阶段金额8","ProjectStageBudgetMonitor_23","pmgt-pmba-formplugin",new Object[0]),
            ResManager.loadKDString("阶段金额9","ProjectStageBudgetMonitor_24","pmgt-pmba-formplugin",new Object[0]),
            ResManager.loadKDString("阶段金额10","ProjectStageBudgetMonitor_25","pmgt-pmba-formplugin",new Object[0])
    };

    /**
     * Bar colors for years; setYearColor cycles through them by year position.
     */
    private String[] colors = new String[]{
            "#00BFFF","#F4A460","#A52A2A","#FF8C00","#F5DEB3","#006400","#FF00FF",
            "#D2691E","#FFFF00","#008080"
    };

    /**
     * Sheet names, filled on first use by getSheets. Position 0 is the stage sheet and position 1
     * the budget item sheet, which is the order in which exportExcel fills its header, column and
     * data lists.
     */
    String[] sheets = null;

    /**
     * Routes hyperlink clicks from both grids to hyperLinkClick, and routes list filtering for the
     * org and project pickers to beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        EntryGrid budgetStageEntryGrid = this.getControl("yearbudgetstage");
        budgetStageEntryGrid.addHyperClickListener(this);
        EntryGrid budgetEntryGrid = this.getControl("budgetentry");
        budgetEntryGrid.addHyperClickListener(this);
        BasedataEdit orgCtl = this.getControl("org");
        orgCtl.addBeforeF7SelectListener(this);
        BasedataEdit projectCtl = this.getControl("project");
        projectCtl.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // New forms default the organization to the one in the current request context.
        long orgId = RequestContext.get().getOrgId();
        this.getModel().setValue("org", orgId);
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Result panels stay hidden until a query makes the stage and budget panels visible again.
        this.getView().setVisible(false, new String[]{BUDGETSTAGE_PANEL, STAGEVERSION_PANEL, BUDGET_PANEL});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        IDataModel model = this.getModel();
        DynamicObject project = (DynamicObject) model.getValue("project");
        if (project == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写项目字段。", "ProjectStageBudgetMonitor_0", "pmgt-pmba-formplugin", new Object[0]));
        } else {
            String panelTitle = ResManager.loadKDString("项目支出预算总金额(万元)",
                    "ProjectStageBudgetMonitor_31","pmgt-pmba-formplugin",new Object[0]);
            String flexTitle = ResManager.loadKDString("项目支出预算总金额",
                    "ProjectStageBudgetMonitor_37","pmgt-pmba-formplugin",new Object[0]);
            Object payDirection = model.getValue("radiogroupfield");
            // A value of "1" in the direction radio group selects income; any other value, null
            // included, keeps the expense titles.
            if ("1".equals(payDirection)) {
                panelTitle = ResManager.loadKDString("项目收入预算总金额(万元)",
                        "ProjectStageBudgetMonitor_32","pmgt-pmba-formplugin",new Object[0]);
                flexTitle = ResManager.loadKDString("项目收入预算总金额",
                        "ProjectStageBudgetMonitor_38","pmgt-pmba-formplugin",new Object[0]);
            }
            Map<String , Object> arg = new HashMap<>(1);
            arg.put("text" , new LocaleString(panelTitle));
            // The panel title is pushed into control metadata and the view is refreshed so the new
            // text appears. This happens for every operation key once a project is set.
            this.getView().updateControlMetadata("yearbudgetamtpanel", arg);
            this.getView().updateView("yearbudgetamtpanel");
            if ("query".equals(operateKey)) {
                arg = new HashMap<>(1);
                arg.put("text" , new LocaleString(flexTitle));
                // Only a query retitles the chart panel, and it does so just before the chart is
                // rebuilt.
                this.getView().updateControlMetadata("stagehistogramflex", arg);
                this.getView().updateView("stagehistogramflex");
                this.initPageData(model, project);
            } else if("export".equals(operateKey)){
                exportExcel(project);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name){
            case "org":
                // Blanking the project drops a selection that may not belong to the newly chosen
                // org.
                this.getModel().setValue("project", null);
                this.clearPageData();
                break;
            case "project":
            case "radiogroupfield":
                this.clearPageData();
                break;
        }
    }

    /**
     * 控件数据清空
     */
    protected void clearPageData(){
        // Empties both grids and both charts and hides the version panel. It leaves the page cache
        // keys alone; initPageData removes those itself before calling this.
        IDataModel model = this.getModel();
        model.deleteEntryData("budgetentry");
        model.deleteEntryData("yearbudgetstage");
        this.getView().setVisible(false, new String[]{STAGEVERSION_PANEL});
        HistogramChart stageHistogramChart = this.getMainChart();
        stageHistogramChart.clearData();
        stageHistogramChart.refresh();
        HistogramChart budgetHistogramChart = this.getControl("budgethistogramchart");
        budgetHistogramChart.clearData();
        budgetHistogramChart.refresh();
        this.getView().updateView("budgetentry");
        this.getView().updateView("yearbudgetstage");
        this.getView().updateView("stagehistogramchart");
        this.getView().updateView("budgethistogramchart");
    }
    /**
     * 表单-excel Sheet
     * @return
     */
    protected String[] getSheets() {
        // The array is built on the first call and reused afterwards. exportExcel loops over its
        // length, which must match the two entries that initBudgetStageExcelData adds.
        if (sheets == null) {
            sheets = new String[]{
                    ResManager.loadKDString("预算阶段", "ProjectStageBudgetMonitor_4","pmgt-pmba-formplugin",new Object[0]),
                    ResManager.loadKDString("项目预算项", "ProjectStageBudgetMonitor_7","pmgt-pmba-formplugin",new Object[0])
            };
        }
        return sheets;
    }

    /**
     * 导出为Excel文件并下载到本地
     * @param project
     */
    public void exportExcel(DynamicObject project) {
        // Loads the project's approval records and uses the first one by id. If there is none,
        // nothing is written and no message appears. The stage list is derived exactly as in
        // initPageData, so stage count and order match the grids being exported.
        DynamicObject[] projectApprovals = BusinessDataServiceHelper.load("pmas_pro_approval",
                "id,currencyfield,budgetentry,budgetentry.budgetstages," +
                        "budgetentry.budgetstages.seqno,pro",
                new QFilter[]{new QFilter("pro", "=", project.getPkValue())}, "id asc");
        if (projectApprovals != null && projectApprovals.length > 0) {
            DynamicObject projectApproval = projectApprovals[0];
            DynamicObjectCollection entries = projectApproval.getDynamicObjectCollection("budgetentry");
            // Entries without a stage are dropped and the rest are sorted by seqno, so position i
            // maps to stage column i.
            List<DynamicObject> budgetStageList = entries.stream()
                    .filter(o -> o.getDynamicObject("budgetstages") != null)
                    .map(o -> o.getDynamicObject("budgetstages"))
                    .sorted(Comparator.comparing(o -> o.getInt("seqno")))
                    .collect(Collectors.toList());
            Calendar cal = Calendar.getInstance();
            int y = cal.get(Calendar.YEAR);
            // Calendar months count from zero, hence the plus one. Month and day go into the file
            // name without zero padding.
            int m = cal.get(Calendar.MONTH) + 1;
            int d = cal.get(Calendar.DATE);
            String fileName = String.format(ResManager.loadKDString("项目阶段预算监控报表_%1$s%2$s%3$s.xls",
                    "ProjectStageBudgetMonitor_6","pmgt-pmba-formplugin",new Object[0]),y ,m ,d);
            //创建Excel文件表
            HSSFWorkbook wb = new HSSFWorkbook();
            //获取Sheet
            String[] sheets = getSheets();
            //获取表头集合
            List<String[]> headerList = new ArrayList<>();
            //获取列集合
            List<String[]> columnList = new ArrayList<>();
            //填充Sheet数据
            List<JSONArray> jsonDataList = new ArrayList<>();
            // Stage sheet data comes first and budget item sheet data second. Each call adds one
            // entry to every list, so index i lines up with getSheets()[i].
            initBudgetStageExcelData(headerList, columnList, jsonDataList, "1",budgetStageList);
            initBudgetStageExcelData(headerList, columnList, jsonDataList, "2",budgetStageList);

            for (int i = 0; i < sheets.length; i++) {
                fillSheet(sheets[i], headerList.get(i), columnList.get(i), jsonDataList.get(i), wb);
            }

            //生成文件流
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
                // A write failure is only logged; the export continues with whatever bytes were
                // written.
                wb.write(os);
            } catch (IOException e) {
                logger.error(e);
            }
            // The bytes are copied out before the workbook is closed, so closing it later does not
            // touch the saved content.
            byte[] content = os.toByteArray();
            InputStream in = new ByteArrayInputStream(content);
            // The workbook bytes are stored in the platform temp file cache, which returns the URL
            // the browser downloads from.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName , in ,5000);
            if (wb != null) {
                try {
                    wb.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
            // Registers a permission check for the file URL, using this form's id, app id and a
            // fixed permission item id, before the download starts.
            PermCheckParam permCheckParam = new PermCheckParam(url,
                    this.getView().getFormShowParameter().getFormId(), this.getView().getFormShowParameter().getAppId(), "47150e89000000ac");
            CheckPermissionHelper.setFileUrlPermCheckParam(permCheckParam);
            this.getView().download(url);
            this.getView().showSuccessNotification(ResManager.loadKDString("导出成功。", "ProjectStageBudgetMonitor_8","pmgt-pmba-formplugin",new Object[0]), 2000);
        }
    }

    /**
     * 填充表头和模型
     */
    protected void initBudgetStageExcelData(List<String[]> headerList, List<String[]> columnList,
                                            List<JSONArray> jsonDataList, String sheetType,List<DynamicObject> budgetStageList) {
        // Adds one header array, one key array and one JSON row array for the requested sheet,
        // reading values from the grids on screen rather than from the database. Sheet "1" is the
        // year-by-stage sheet and sheet "2" the budget item tree. Any other type adds nothing,
        // which would leave the lists shorter than the sheet names exportExcel pairs them with.
        IDataModel model = this.getModel();
        if (StringUtils.equals(sheetType, "1")) {//预算阶段
            if (budgetStageList.size() > 0){
                // 表头
                String[] headers = new String[budgetStageList.size() + 3];
                headers[0] = ResManager.loadKDString("业务组织", "ProjectStageBudgetMonitor_10", "pmgt-pmba-formplugin",new Object[0]);
                headers[1] = ResManager.loadKDString("项目", "ProjectStageBudgetMonitor_11", "pmgt-pmba-formplugin",new Object[0]);
                headers[2] = ResManager.loadKDString("年度", "ProjectStageBudgetMonitor_35", "pmgt-pmba-formplugin",new Object[0]);

                //填充表头
                for (int i = 0; i < budgetStageList.size(); i++) {
                    DynamicObject budgetStage = budgetStageList.get(i);
                    String header = budgetStage.getLocaleString("name").getLocaleValue();
                    // Each stage header is the stage's localized name followed by the localized
                    // ten-thousand unit suffix.
                    header = StringUtils.join(new String[]{"", header, ResManager.loadKDString("(万元)", "ProjectStageBudgetMonitor_39", "pmgt-pmba-formplugin",new Object[0])});
                    headers[i + 3] = header;
                }
                JSONArray jsonArray = new JSONArray();
                // Rows come from the on-screen year grid, so exporting before a query, or after a
                // change that cleared the grid, produces a sheet with headers only.
                DynamicObjectCollection budgetStageEntry = model.getEntryEntity("yearbudgetstage");
                DynamicObject org = (DynamicObject) model.getValue("org");
                DynamicObject project = (DynamicObject) model.getValue("project");
                DynamicObject currency =(DynamicObject) model.getValue("currency");
                // Without a currency on the form, amounts are written with four decimals.
                int precision = currency == null ? 4 : currency.getInt("amtprecision");
                for (DynamicObject budgetStageEntryRow : budgetStageEntry) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put(budgetStageColumnKeys[0], org.getLocaleString("name").getLocaleValue());
                    jsonObject.put(budgetStageColumnKeys[1], project.getLocaleString("name").getLocaleValue());
                    // The row's year date is read in the server's default time zone to get the
                    // calendar year text.
                    int year =budgetStageEntryRow.getDate("year").toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                    jsonObject.put(budgetStageColumnKeys[2],String.valueOf(year));
                    for (int k=0;k<budgetStageList.size();k++) {
                        BigDecimal budgetAmt = budgetStageEntryRow.getBigDecimal(budgetStageColumnKeys[k+3]);
                        // Zero amounts of any scale become plain zero before rounding. Rounding
                        // example: a grid value of 12.35 stays 12.35 at precision 2, and becomes
                        // 12.3500 when there is no currency (precision 4).
                        if (budgetAmt.compareTo(BigDecimal.ZERO) == 0) {
                            budgetAmt = BigDecimal.ZERO;
                        }
                        jsonObject.put(budgetStageColumnKeys[k+3], budgetAmt.setScale(precision, RoundingMode.HALF_UP));
                    }
                    jsonArray.add(jsonObject);
                }
                headerList.add(headers);
                // The full thirteen-key array is stored even when there are fewer stages.
                // fillSheet writes one cell per key, and a key absent from a row gives a blank
                // cell.
                columnList.add(budgetStageColumnKeys);
                jsonDataList.add(jsonArray);
            } else {
                // Without stages the stage sheet is written empty.
                headerList.add(new String[0]);
                columnList.add(new String[0]);
                jsonDataList.add(new JSONArray());
            }
        } else if (StringUtils.equals(sheetType, "2")) {//预算项
            if (budgetStageList.size() > 0){
                // With stages, the header array is resized to one item column plus one per stage,
                // and the stage slots get stage names; three stages give four headers.
                budgetHeaders = Arrays.copyOf(budgetHeaders, budgetStageList.size()+1);
                for (int i = 0; i < budgetStageList.size(); i++) {
                    DynamicObject budgetStage = budgetStageList.get(i);
                    String header = budgetStage.getLocaleString("name").getLocaleValue();
                    header = StringUtils.join(new String[]{"", header, ResManager.loadKDString("(万元)", "ProjectStageBudgetMonitor_39", "pmgt-pmba-formplugin",new Object[0])});
                    budgetHeaders[i + 1] = header;
                }
            }
            // Column keys are resized to the header count so that each header has a key. With
            // three stages they become probudget and stageamount1 to stageamount3.
            budgetColumns= Arrays.copyOf(budgetColumns,budgetHeaders.length);
            JSONArray jsonArray = new JSONArray();
            DynamicObjectCollection budgetEntry = model.getEntryEntity("budgetentry");
            DynamicObject currency =(DynamicObject) model.getValue("currency");
            int precision = currency==null? 4 : currency.getInt("amtprecision");
            // Rows are rebuilt as a tree from each entry's id and pid, so the sheet follows the
            // same parent-child order as the tree grid.
            Tree tree = buildTree( budgetEntry);
            List<TreeNode> treeNodeList = tree.getList();
            for (int i=0; i < treeNodeList.size(); i++){
                TreeNode node = treeNodeList.get(i);
                StringBuilder blank = new StringBuilder();
                int level = node.getLevel();
                // A node at level n gets n minus one indents of four spaces, so a level 3 item is
                // prefixed with eight spaces.
                while (--level > 0) {
                    blank.append("    ");
                }
                DynamicObject budgetEntryRow = (DynamicObject) node.getData();
                JSONObject jsonObject = new JSONObject();
                // The indented item name goes into the first column, and the stage amounts follow
                // in column order.
                jsonObject.put(budgetColumns[0],String.format("%s%s",blank,budgetEntryRow.getDynamicObject("probudget").getString("name")));
                for (int j=1;j<budgetColumns.length;j++){
                    BigDecimal budgetAmt = budgetEntryRow.getBigDecimal(budgetColumns[j]);
                    if (budgetAmt.compareTo(BigDecimal.ZERO) == 0) {
                        budgetAmt = BigDecimal.ZERO;
                    }
                    // Zero handling and rounding are the same as for the stage sheet.
                    jsonObject.put(budgetColumns[j], budgetAmt.setScale(precision, RoundingMode.HALF_UP));
                }
                jsonArray.add(jsonObject);
            }
            headerList.add(budgetHeaders);
            columnList.add(budgetColumns);
            jsonDataList.add(jsonArray);
        }
    }

    /**
     * Each grid row becomes a tree node keyed by its id and parent id, with the row itself as
     * payload. initBudgetEntry stores the project budget id and its parent in those fields, so the
     * tree follows the project budget hierarchy.
     */
    public Tree  buildTree( DynamicObjectCollection budgetEntry) {
        List<TreeNode> nodesList = new ArrayList<>();
        for(DynamicObject row : budgetEntry){
            String id = row.getString("id");
            String pid = row.getString("pid");
            nodesList.add(new TreeNode(id, pid, "", row));
        }
        return Tree.buildTreeByPid(nodesList);
    }

    /**
     * poi填充表单
     * @param sheetName
     * @param header
     * @param columnKey
     * @param data
     * @param wb
     */
    protected static void fillSheet(String sheetName, String[] header, String[] columnKey, JSONArray data, HSSFWorkbook wb) {
        Sheet sheet = wb.createSheet(sheetName);
        Row valueRow = sheet.createRow(0);


        //设置单元格格式
        CellStyle titleCellStyle = wb.createCellStyle();
        titleCellStyle.setAlignment(HorizontalAlignment.CENTER);
        titleCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        //设置边框
        titleCellStyle.setBorderTop(BorderStyle.THIN);
        titleCellStyle.setBorderLeft(BorderStyle.THIN);
        titleCellStyle.setBorderRight(BorderStyle.THIN);
        titleCellStyle.setBorderBottom(BorderStyle.THIN);
        //设置背景色
        titleCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        titleCellStyle.setFillForegroundColor(IndexedColors.PALE_BLUE.getIndex());
        Cell valueCell = null;
        //填充表头
        for (int i = 0; i < header.length; i++) {
            // Column width is the header's UTF-8 byte count times two, in POI units of 1/256
            // character. A four-character Chinese header is 12 bytes, which gives 6144 units, or
            // 24 characters.
            sheet.setColumnWidth(i, header[i].getBytes(StandardCharsets.UTF_8).length * 2 * 256);
            valueCell = valueRow.createCell(i);
            valueCell.setCellValue(header[i]);
            valueCell.setCellStyle(titleCellStyle);
        }

        //正文单元格格式
        CellStyle contentCellStyle = wb.createCellStyle();
        HSSFDataFormat dataFormat = wb.createDataFormat();
        contentCellStyle.setDataFormat(dataFormat.getFormat("@"));
        //设置边框
        contentCellStyle.setBorderTop(BorderStyle.THIN);
        contentCellStyle.setBorderLeft(BorderStyle.THIN);
        contentCellStyle.setBorderRight(BorderStyle.THIN);
        contentCellStyle.setBorderBottom(BorderStyle.THIN);

        // Null or empty data leaves the sheet with only its header row.
        if (data != null && !data.isEmpty()) {
            for (int i = 0; i < data.size(); i++) {
                JSONObject jsonObject = data.getJSONObject(i);
                valueRow = sheet.createRow(i + 1);

                for (int j = 0; j < columnKey.length; j++) {

                    valueCell = valueRow.createCell(j);
                    valueCell.setCellValue(jsonObject.get(columnKey[j]) == null ? null : jsonObject.get(columnKey[j]).toString());
                    valueCell.setCellStyle(contentCellStyle);
                }
            }
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        if (StringUtils.equals(name, "org")) {
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(Long.parseLong(RequestContext.get().getUserId()), "15", this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId(), "47150e89000000ac");
            boolean hasAllOrgPerm = result.hasAllOrgPerm();
            if (!hasAllOrgPerm) {
                List<Long> permOrgList = ProjectPermissionHelper.getAllPermOrgsByPermItem("15", RequestContext.get().getUserId(), this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId(), "47150e89000000ac");
                // The filter is added to the list's existing filters rather than replacing them.
                param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", permOrgList));
            }
        } else if (StringUtils.equals(name ,"project")) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            QFilter qFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
            qFilter.and(new QFilter("enable", "=", DefaultEnum.YES.getValue()));
            if (org != null) {
                qFilter.and(new QFilter("pmascreateorg", "=", org.getPkValue()));
            }
            param.getListFilterParameter().getQFilters().add(qFilter);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        if (fieldName.equals("probudget")) {
            this.proBudgetHyperLinkClick(rowIndex);
        }
    }

    /**
     * 项目预算超链接单击事件，点击后展示选中预算项的阶段预算金额图表
     * @param rowIndex
     */
    protected void proBudgetHyperLinkClick(int rowIndex){
        // Toggles the per-item stage chart. Clicking the item whose id is in the page cache hides
        // the chart and clears the key; clicking any other item rebuilds the chart for that row
        // and stores its id.
        IDataModel model = this.getModel();
        DynamicObject proBudget = (DynamicObject) model.getValue("probudget",rowIndex);
        String proBudgetId = getPageCache().get(PROBUDGET_ID);
        // The cached id is compared as a string with the clicked row's item id.
        if (StringUtils.equals(proBudgetId, proBudget.getString("id"))) {
            this.getView().setVisible(false, new String[]{"budgethistogramchart"});
            getPageCache().remove(PROBUDGET_ID);
        } else {
            this.initBudgetHistogramChart(rowIndex);
            this.getView().setVisible(true, new String[]{"budgethistogramchart"});
            getPageCache().put(PROBUDGET_ID, proBudget.getString("id"));
        }
    }

    /**
     * 展示阶段金额图表
     * @param rowIndex
     */
    private void initBudgetHistogramChart(int rowIndex){
        // Draws one bar per stage for the clicked budget item row, reading the row's stage amount
        // columns in stage order. The stage list is reloaded from the project's first approval
        // record, so its length matches the columns that initBudgetEntry filled.
        IDataModel model = this.getModel();
        DynamicObject budgetEntryRow = model.getEntryRowEntity("budgetentry", rowIndex);
        HistogramChart budgetHistogramChart = this.getControl("budgethistogramchart");

        Map<String , String> titleMap = new HashMap<>();
        titleMap.put("color","#999999");
        //标题文字style属性
        budgetHistogramChart.setTitlePropValue("textStyle", titleMap);
        //图例位置
        budgetHistogramChart.setTitlePropValue("x", "center");
        budgetHistogramChart.setTitlePropValue("y", "bottom");
        budgetHistogramChart.setMargin(Position.left, "40px");

        DynamicObject project = (DynamicObject) model.getValue("project");
        DynamicObject[] projectApprovals = BusinessDataServiceHelper.load("pmas_pro_approval",
                "id,currencyfield,budgetentry,budgetentry.budgetstages,budgetentry.budgetstages.seqno,pro",
                new QFilter[]{new QFilter("pro", "=", project.getPkValue())}, "id asc");
        if (projectApprovals != null && projectApprovals.length > 0) {
            DynamicObject projectApproval = projectApprovals[0];
            DynamicObjectCollection entries = projectApproval.getDynamicObjectCollection("budgetentry");
            List<DynamicObject> budgetStageList = entries.stream().filter(o -> o.getDynamicObject("budgetstages") != null)
                    .map(o -> o.getDynamicObject("budgetstages"))
                    .sorted(Comparator.comparing(o -> o.getInt("seqno")))
                    .collect(Collectors.toList());
            //阶段title
            String[] xTitleStr = new String[budgetStageList.size()]; //横坐标
            for (int i = 0; i < budgetStageList.size(); i++) {
                xTitleStr[i] = budgetStageList.get(i).getLocaleString("name").getLocaleValue();
            }
            Axis xaxis = budgetHistogramChart.createXAxis(ResManager.loadKDString("预算阶段", "ProjectStageBudgetMonitor_4", "pmgt-pmba-formplugin",new Object[0]), AxisType.category);
            xaxis.setCategorys(xTitleStr);
            xaxis.setName(ResManager.loadKDString("预算阶段", "ProjectStageBudgetMonitor_4", "pmgt-pmba-formplugin",new Object[0]));
            Axis yaxis = budgetHistogramChart.createYAxis(ResManager.loadKDString("预算金额(万元)", "ProjectStageBudgetMonitor_27", "pmgt-pmba-formplugin",new Object[0]));
            Map<String , Object> axisLineMap = new HashMap<>();
            Map<String , Object> lineStyleMap = new HashMap<>();
            lineStyleMap.put("color","#999999");
            axisLineMap.put("lineStyle", lineStyleMap);
            xaxis.setPropValue("axisLine", axisLineMap);
            yaxis.setPropValue("axisLine", axisLineMap);
            DynamicObject currency =(DynamicObject) model.getValue("currency");
            // Without a currency, values are rescaled to ten decimals; with one, to its amount
            // precision. For example, 12.35 at precision 2 stays 12.35.
            int amtPrecision = currency!=null? currency.getInt("amtprecision")
                    : 10;
            BarSeries series = budgetHistogramChart.createSeries(ResManager.loadKDString("数据",
                    "ProjectStageBudgetMonitor_3", "pmgt-pmba-formplugin",new Object[0]));
            // Stage i takes stageamount i, and every bar uses one fixed color.
            for (int i = 0; i < budgetStageList.size(); i++) {
                series.addData(new ItemValue(xTitleStr[i], budgetEntryRow.getBigDecimal(stageAmountColumnStr[i]).
                        setScale(amtPrecision, RoundingMode.HALF_UP), "#558ED5"));
            }
        }
        budgetHistogramChart.setLegendVertical(true);
        budgetHistogramChart.setShowTooltip(true);
        budgetHistogramChart.setLegendAlign(XAlign.right, YAlign.bottom);
        // bindData runs even when no approval record was found; the chart is then bound with the
        // styling above but without axes or series.
        budgetHistogramChart.bindData(null);
        budgetHistogramChart.setMargin(Position.top, "30px");
    }

    /**
     * 初始化数据
     * @param model
     * @param project
     */
    protected void initPageData(IDataModel model, DynamicObject project) {
        // Runs the query. It resets the panels, removes the chart and stage keys from the page
        // cache, clears old data, and then loads stages from the project's first approval record.
        // The year grid is filled before the chart because the chart takes its years and bar
        // values from the grid rows. Without an approval record the panels stay visible but empty.
        this.getView().setVisible(false, new String[]{STAGEVERSION_PANEL});
        this.getView().setVisible(true, new String[]{BUDGETSTAGE_PANEL, BUDGET_PANEL});
        this.getPageCache().remove(BUDGETSTAGE_ID);
        this.getPageCache().remove(PROBUDGET_ID);
        this.clearPageData();
        //根据项目获取项目立项单
        DynamicObject[] projectApprovals = BusinessDataServiceHelper.load("pmas_pro_approval",
                "id,currencyfield,budgetentry,budgetentry.budgetstages,budgetentry.budgetstages.seqno,pro",
                new QFilter[]{new QFilter("pro", "=", project.getPkValue())}, "id asc");
        if (projectApprovals != null && projectApprovals.length > 0) {
            DynamicObject projectApproval = projectApprovals[0];
            DynamicObjectCollection entries = projectApproval.getDynamicObjectCollection("budgetentry");
            List<DynamicObject> budgetStageList = entries.stream()
                    .filter(o -> o.getDynamicObject("budgetstages") != null)
                    .map(o -> o.getDynamicObject("budgetstages"))
                    .sorted(Comparator.comparing(o -> o.getInt("seqno")))
                    .collect(Collectors.toList());
            //年度阶段预算页签
            DynamicObjectCollection budgetStageEntry = this.initBudgetStageYearEntry(model, project,budgetStageList);
            //初始化图表
            this.initStageHistogramChart(budgetStageEntry, projectApproval, budgetStageList);
            //初始化预算项页签
            this.initBudgetEntry(model, project,budgetStageList);
        }
    }

    /**
     * 年度阶段预算页签
     * @param model
     * @param project
     * @return
     */
    protected DynamicObjectCollection initBudgetStageYearEntry(IDataModel model, DynamicObject project,List<DynamicObject> budgetStageList) {
        // Fills the year-by-stage grid with one row per year that has approved bills for the
        // project and direction; each stage cell holds the bill total in ten thousands. It
        // highlights the stage cell of a valid bill and sets the bottom float row to per-stage
        // totals formatted with the approval's currency. It returns the grid rows for the chart.
        model.deleteEntryData("yearbudgetstage");
        EntryGrid yearBudgetEntryControl = this.getView().getControl("yearbudgetstage");
        // All ten stage columns are shown first and the trailing ones hidden below, so columns
        // hidden by an earlier query with fewer stages reappear.
        this.getView().setVisible(true, budgetStageAmountColumnStr);
        Map<String ,String> stageMap = new HashMap<>(16);
        Map<String ,BigDecimal> sumDataMap = new HashMap<>(16);
        //更新表头
        for (int i = 0; i < budgetStageList.size(); i++) {
            DynamicObject budgetStage = budgetStageList.get(i);
            // The stage's localized name becomes the header of its column.
            yearBudgetEntryControl.setColumnProperty(budgetStageAmountColumnStr[i], "header", budgetStage.getLocaleString("name"));
            // Maps a stage's primary key to its column, so a bill's stage picks the cell it fills.
            stageMap.put(budgetStage.getPkValue().toString(), budgetStageAmountColumnStr[i]);
        }
        //隐藏无数据列
        for (int i = budgetStageList.size(); i < budgetStageAmountColumnStr.length; i++) {
            this.getView().setVisible(false, new String[]{budgetStageAmountColumnStr[i]});
        }
        DynamicObjectCollection yearBudgetEntry = model.getEntryEntity("yearbudgetstage");
        yearBudgetEntry.clear();
        Object payDirection = model.getValue("radiogroupfield");
        // Direction "1" reads income bills; any other value reads expense bills.
        String sourceType = "1".equals(payDirection) ? BudgetSourceTypeEnum.IN.getValue() : BudgetSourceTypeEnum.OUT.getValue();
        QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
        QFilter sourceTypeFilter = new QFilter("sourcetype", "=", sourceType);
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        DynamicObject[] bills = BusinessDataServiceHelper.load("pmas_budget",
                "year", new QFilter[]{sourceTypeFilter, projectFilter, statusFilter}, "year asc");
        // These are the distinct calendar years of the matching bills, read in the server's
        // default time zone. A year with several bills still adds only one row.
        Set<Integer> yearSet = Arrays.stream(bills).map(bill ->
                bill.getDate("year").toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear())
                .collect(Collectors.toSet());
        // Totals are divided by this factor so amounts show in ten thousands.
        BigDecimal factor = new BigDecimal(10000);
        if (yearSet.size() > 0){
            //阶段单元格背景色
            List<kd.bos.entity.report.CellStyle> csList = new ArrayList<>(yearSet.size());
            int i =0;
            for (Integer year : yearSet) {
                kd.bos.entity.report.CellStyle style = new kd.bos.entity.report.CellStyle();
                // The style's row index counts years in the same loop that adds grid rows, so
                // style i targets the row added for that year.
                style.setRow(i);
                QFilter yearFilter = new QFilter("YEAR(year)", "=", year);
                // A year's bills come in ascending version order, so later versions overwrite
                // earlier ones in the same stage cell.
                DynamicObject[] yearStages = BusinessDataServiceHelper.load("pmas_budget",
                        "year,totalamount,version,budgetstage,currency,isvalid",
                        new QFilter[]{sourceTypeFilter, projectFilter, yearFilter, statusFilter}, "version asc");//升序
                if (yearStages.length > 0) {
                    DynamicObject item = yearBudgetEntry.addNew();
                    item.set("year", yearStages[0].getDate("year"));
                    // The row takes the currency of the year's first bill.
                    item.set("stagecurrency1",yearStages[0].getDynamicObject("currency"));
                    for (DynamicObject yearStage : yearStages) {
                        String column = stageMap.get(yearStage.getDynamicObject("budgetstage").getPkValue().toString());
                        // There is one style per row, so if several bills of the year are valid,
                        // the stage column of the last one is the highlighted cell.
                        if (yearStage.getBoolean("isvalid")) {
                            style.setBackColor("#D2E9FF");
                            // The field key records which stage column of the row the highlight
                            // applies to.
                            style.setFieldKey(column);
                        }
                        BigDecimal totalAmt = yearStage.getBigDecimal("totalamount");
                        // Example: versions with totals 500000 and then 823456 leave 82.35 in that
                        // stage's cell, rounded half up to two decimals.
                        item.set(column, totalAmt.divide(factor,2,BigDecimal.ROUND_HALF_UP));
                    }
                }
                csList.add(style);
                i++;
            }
            // The styles are applied together once all rows are built.
            yearBudgetEntryControl.setCellStyle(csList);
        }
        // Rows are pushed into the entry cache before the view refresh so that the grid shows
        // them.
        model.updateEntryCache(yearBudgetEntry);
        this.getView().updateView("yearbudgetstage");
        //汇总一下金额
        for (DynamicObject yearBudget : yearBudgetEntry) {
            for (int i = 0; i < budgetStageList.size(); i++) {
                String column = budgetStageAmountColumnStr[i];
                BigDecimal sumData = sumDataMap.get(column);
                if (sumData == null) {
                    sumData = BigDecimal.ZERO;
                }
                BigDecimal columnAmt = yearBudget.getBigDecimal(column);
                sumData = sumData.add(columnAmt);
                sumDataMap.put(column, sumData);
            }
        }
        // Without an approval record, the bottom row gets no totals.
        DynamicObject projectApproval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval",
                "id,currencyfield", new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
        Map<String ,String> floatBottomData = new HashMap<>(16);
        Set<Map.Entry<String, BigDecimal>> entries = sumDataMap.entrySet();
        for (Map.Entry<String, BigDecimal> entry : entries) {
            String column = entry.getKey();
            BigDecimal totalAmt = entry.getValue();
            if (projectApproval != null) {
                // Each total is turned into currency text using the approval's currency field.
                floatBottomData.put(column, CurrencyFormatUtil.getAfterFormatString(projectApproval.getDynamicObject("currencyfield"), totalAmt));
            }
        }
        yearBudgetEntryControl.setFloatButtomData(floatBottomData);
        return yearBudgetEntry;
    }

    /**
     * 初始化预算项页签
     * @param model
     * @param project
     * @param budgetStageList
     */
    protected void initBudgetEntry(IDataModel model , DynamicObject project,List<DynamicObject> budgetStageList) {
        // Fills the budget item tree with one row per project budget item of the project and
        // direction, ordered by sequence. Each row gets its parent id as pid and the summed stage
        // amounts in the stage columns. Column visibility uses the same show-all-then-hide scheme
        // as the year grid.
        model.deleteEntryData("budgetentry");
        TreeEntryGrid budgetEntryGrid = this.getView().getControl("budgetentry");
        this.getView().setVisible(true, stageAmountColumnStr);
        //更新表头
        for (int i = 0; i < budgetStageList.size(); i++) {
            DynamicObject budgetStage = budgetStageList.get(i);
            budgetEntryGrid.setColumnProperty(stageAmountColumnStr[i], "header", budgetStage.getLocaleString("name"));
        }
        //隐藏无数据列
        for (int i = budgetStageList.size(); i < stageAmountColumnStr.length; i++) {
            this.getView().setVisible(false, new String[]{stageAmountColumnStr[i]});
        }
        //项目预算项
        Object payDirection = model.getValue("radiogroupfield");
        String sourceType = "1".equals(payDirection) ? BudgetSourceTypeEnum.IN.getValue() : BudgetSourceTypeEnum.OUT.getValue();
        QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
        QFilter sourceTypeFilter = new QFilter("sourcetype", "=", sourceType);
        DynamicObject[] projectBudgets = BusinessDataServiceHelper.load("pmas_projectbudget",
                "parent,currency", new QFilter[]{projectFilter, sourceTypeFilter}, "sequence asc");

        // Built before the rows are added, this map holds a list per project budget id with one
        // amount per stage in stage order, so list index i fills column i.
        Map<Long, List<BigDecimal>> budgetToStageAmountMap = this.getBudgetToStageAmountMap(model, project, budgetStageList,projectBudgets);
        if (projectBudgets != null && projectBudgets.length > 0) {
            DynamicObjectCollection budgetEntry = model.getEntryEntity("budgetentry");
            for (DynamicObject projectBudget : projectBudgets) {
                DynamicObject budgetEntryObj = budgetEntry.addNew();
                // The row id is the project budget id, so buildTree and the tree grid can link the
                // row to its parent through pid.
                budgetEntryObj.set("id", projectBudget.getPkValue());
                budgetEntryObj.set("probudget", projectBudget);
                budgetEntryObj.set("budgetcurrency", projectBudget.getDynamicObject("currency"));
                budgetEntryObj.set("pid", projectBudget.getLong("parent"));
                // The list is looked up by the item's id, the same key getBudgetToStageAmountMap
                // stored it under.
                List<BigDecimal> stageAmountList = budgetToStageAmountMap.get(projectBudget.getLong("id"));
                for (int i = 0; i < budgetStageList.size(); i++) {
                    budgetEntryObj.set(stageAmountColumnStr[i], stageAmountList.get(i));
                }
            }
            model.updateEntryCache(budgetEntry);
            this.getView().updateView("budgetentry");
            // The tree is expanded after the refresh so child items are visible.
            budgetEntryGrid.setCollapse(false);
        }
    }

    /**
     * 获取每个预算项下每个阶段的预算金额
     * @param model
     * @param project
     * @return
     */
    @NotNull
    protected Map<Long , List<BigDecimal>> getBudgetToStageAmountMap(IDataModel model, DynamicObject project,
                                                                   List<DynamicObject> budgetStageList,DynamicObject[] projectBudgets) {
        // For each stage in order, appends one amount to every project budget's list. The amount
        // is the item's summed value, in ten thousands, from the highest-version approved bill of
        // each year. A stage without bills appends zero to every list, so each list ends with one
        // entry per stage.
        Map<Long, List<BigDecimal>> budgetToStageAmountMap = new HashMap<>();
        Object payDirection = model.getValue("radiogroupfield");
        String sourceType = "1".equals(payDirection) ? BudgetSourceTypeEnum.IN.getValue() : BudgetSourceTypeEnum.OUT.getValue();
        //每个年度预算下每个阶段最后一个版本的每个预算项金额
        BigDecimal factor = new BigDecimal(10000);
        for (DynamicObject budgetStage : budgetStageList) {
            DynamicObject[] curStageProBudgets = getCurStageProBudgets(sourceType, project, budgetStage);
            if (curStageProBudgets != null && curStageProBudgets.length > 0) {
                // Keeps one bill per calendar year: the one with the highest version.
                Map<Integer, DynamicObject> lastNewMap = new HashMap<>();
                for (DynamicObject curStageProBudget : curStageProBudgets) {
                    int year = curStageProBudget.getDate("year").toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                    DynamicObject lastNewObj = lastNewMap.get(year);
                    if (lastNewObj == null) {
                        lastNewMap.put(year, curStageProBudget);
                    } else {
                        BigDecimal lastNewVersion = lastNewObj.getBigDecimal("version");
                        BigDecimal curBillVersion = curStageProBudget.getBigDecimal("version");

                        // Only a strictly higher version replaces the kept bill; on ties, the
                        // descending query order means the first bill loaded for a year is kept.
                        if (lastNewVersion.compareTo(curBillVersion) < 0) {
                            lastNewMap.put(year, curStageProBudget);
                        }
                    }
                }

                for (DynamicObject projectBudget : projectBudgets) {
                    long projectBudgetId = projectBudget.getLong("id");
                    List<BigDecimal> stageAmountList;
                    if (budgetToStageAmountMap.containsKey(projectBudgetId)) {
                        stageAmountList = budgetToStageAmountMap.get(projectBudgetId);
                    } else {
                        stageAmountList = new ArrayList<>();
                        budgetToStageAmountMap.put(projectBudgetId, stageAmountList);
                    }
                    BigDecimal sumAmt = BigDecimal.ZERO;
                    Set<Map.Entry<Integer, DynamicObject>> entries = lastNewMap.entrySet();
                    for (Map.Entry<Integer, DynamicObject> entry:entries){
                        // An item missing from a year's bill adds nothing for that year.
                        DynamicObject budgetItemEntry = getBudgetItemEntryRow(entry.getValue(), projectBudget);
                        if (budgetItemEntry != null) {
                            BigDecimal amt = budgetItemEntry.getBigDecimal("budgetamount");
                            sumAmt = sumAmt.add(amt);
                        }
                    }
                    // Example: item amounts of 30000 and 20000 in two years' latest bills give
                    // 5.00 for this stage.
                    stageAmountList.add(sumAmt.divide(factor,2,BigDecimal.ROUND_HALF_UP));
                }
            } else {
                for (DynamicObject projectBudget : projectBudgets) {
                    long projectBudgetId = projectBudget.getLong("id");
                    List<BigDecimal> stageAmountList;
                    if (budgetToStageAmountMap.containsKey(projectBudgetId)) {
                        stageAmountList = budgetToStageAmountMap.get(projectBudgetId);
                    } else {
                        stageAmountList = new ArrayList<>();
                        budgetToStageAmountMap.put(projectBudgetId, stageAmountList);
                    }
                    stageAmountList.add(BigDecimal.ZERO);
                }
            }
        }
        return budgetToStageAmountMap;
    }

    /**
     * 从项目预算单单据体中获取对应项目预算项对应的行
     * @param curStageProBudget
     * @param projectBudget
     * @return
     */
    protected DynamicObject getBudgetItemEntryRow(DynamicObject curStageProBudget, DynamicObject projectBudget) {
        // Scans the bill's tree entries for the row whose budget item id equals the project
        // budget's id. It returns the first match, or null when the bill has no row for that item.
        long projectBudgetId = projectBudget.getLong("id");
        DynamicObjectCollection treeEntryEntity = curStageProBudget.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject treeEntryEntityObj : treeEntryEntity) {
            long budgetItemId = treeEntryEntityObj.getLong("projectbudgetitem_id");
            if(budgetItemId == projectBudgetId){
                return treeEntryEntityObj;
            }
        }
        return null;
    }

    /**
     * 填充预算阶段页签
     * @param model
     * @param projectApproval
     */
    @NotNull
    protected DynamicObjectCollection fillBudgetStageEntry(IDataModel model, DynamicObject projectApproval,List<DynamicObject> budgetStageList) {
        // Fills a stage grid with one row per stage and titles its total column for the chosen
        // direction. Each row takes its total and valid flag from the first bill returned for that
        // stage; getCurStageProBudgets sorts by version descending, so that bill has the highest
        // version.
        Object payDirection = model.getValue("radiogroupfield");
        String sourceType = "1".equals(payDirection) ? BudgetSourceTypeEnum.IN.getValue() : BudgetSourceTypeEnum.OUT.getValue();
        EntryGrid budgetStageGrid = this.getView().getControl("budgetstageentry");
        LocaleString proTotalAmtColumn = new LocaleString("zh_CN", "1".equals(payDirection) ? ResManager.loadKDString("项目收入总金额", "ProjectStageBudgetMonitor_9", "pmgt-pmba-formplugin",new Object[0]) : ResManager.loadKDString("项目支出总金额", "ProjectStageBudgetMonitor_5", "pmgt-pmba-formplugin",new Object[0]));
        budgetStageGrid.setColumnProperty("prototalamt", "header", proTotalAmtColumn);
        DynamicObjectCollection budgetStageEntry = model.getEntryEntity("budgetstageentry");
        budgetStageEntry.clear();
        //需要按从大到小的顺序赋值（倒序）
        for (int i = budgetStageList.size() - 1; i >= 0; i--) {
            DynamicObject budgetStage = budgetStageList.get(i);
            DynamicObject budgetStageEntryObj = budgetStageEntry.addNew();
            budgetStageEntryObj.set("budgetstage", budgetStage);
            DynamicObject[] curStageProBudgets = null;
            if (projectApproval != null) {
                // Without an approval record, the row keeps only its stage, with no currency,
                // total or flag.
                budgetStageEntryObj.set("stagecurrency", projectApproval.getDynamicObject("currencyfield"));
                curStageProBudgets = getCurStageProBudgets(sourceType, projectApproval.getDynamicObject("pro"), budgetStage);
            }
            if (curStageProBudgets != null && curStageProBudgets.length > 0) {
                budgetStageEntryObj.set("prototalamt", curStageProBudgets[0].get("totalamount"));
                budgetStageEntryObj.set("isvalid", curStageProBudgets[0].get("isvalid"));
            }
        }
        model.updateEntryCache(budgetStageEntry);
        this.getView().updateView("budgetstageentry");
        return budgetStageEntry;
    }

    /**
     * 获取主图表
     * @return
     */
    private HistogramChart getMainChart() {
        // Returns the stage chart that clearPageData, the axis helpers and createBarSeries draw
        // on.
        return this.getControl("stagehistogramchart");
    }
    /**
     * 创建数值轴
     * @param name
     * @param isX
     * @return
     */
    private Axis createValueAxis(String name, boolean isX) {
        // Creates a value axis on the stage chart with dotted light split lines and the shared
        // axis line color, and turns the tooltip on. initStageHistogramChart turns the tooltip off
        // again after calling this, so that later setting wins.
        Axis axis = null;
        if(isX) {
            axis = this.getMainChart().createXAxis(name, AxisType.value);
        } else {
            axis = this.getMainChart().createYAxis(name, AxisType.value);
        }
        Map<String ,Object> splitLine = new HashMap<>();
        Map<String ,Object> lineStyle = new HashMap<>();
        lineStyle.put("type" ,"dotted"); //虚线
        lineStyle.put("color" ,"#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        axis.setPropValue("splitLine", splitLine);
        this.setLineColor(axis);
        this.getMainChart().setShowTooltip(true);
        return axis;
    }
    /**
     * 创建类别轴
     * @param name
     * @param isX
     * @return
     */
    private Axis createCategoryAxis(String name, boolean isX) {
        // Creates a category axis on the stage chart. A tick interval of 0 keeps every category
        // label from being skipped.
        Axis axis = null;
        if(isX) {
            axis = this.getMainChart().createXAxis(name, AxisType.category);
        } else {
            axis = this.getMainChart().createYAxis(name, AxisType.category);
        }
        //强制显示所有标签
        Map<String ,Object> axisTick = new HashMap<>();
        axisTick.put("interval",0);
        axis.setPropValue("axisTick", axisTick);
        this.setLineColor(axis);
        return axis;
    }

    /**
     * 设置坐标轴线颜色
     * @param axis
     */
    private void setLineColor(Axis axis) {
        // Sets the grey axis line shared by both axis helpers and the year charts.
        Map<String,Object> axisLineMap = new HashMap<>();
        Map<String,Object> lineStyleMap = new HashMap<>();
        lineStyleMap.put("color","#999999");
        axisLineMap.put("lineStyle", lineStyleMap);
        axis.setPropValue("axisLine", axisLineMap);
    }

    /**
     * 多个年度：依次循环归纳年度颜色
     */
    private Map<Integer, String> setYearColor(List<Integer> years){
        // The year at position i gets colors[i % 10], so the eleventh year reuses the first color.
        Map<Integer, String> colorMap = new HashMap<>(16);
        for(int i =0 ;i<years.size();i++){
            Integer year = years.get(i);
            colorMap.put(year, colors[i % colors.length]);
        }
        return colorMap;
    }

    /**
     * 动态构建图例：每个年度一组，最后为合计组
     * @return
     */
    private List<Group> getGroups(List<Integer> years){
        // Returns one legend group per year, with the year text as both name and key, plus a final
        // sum group with key "sum". Each call creates new Group objects, and Group compares by
        // identity, so lookups into a map keyed by groups must use the list from the same call.
        List<Group> groupList = new ArrayList<>(years.size() + 1);
        //获取动态年份的组、颜色
        Map<Integer, String> colorMap = this.setYearColor(years);
        for (Integer year : years) {
            groupList.add(new Group(year.toString(), year.toString(), colorMap.get(year), true));
        }
        groupList.add(new Group(ResManager.loadKDString("合计", "ProjectStageBudgetMonitor_28", "pmgt-pmba-formplugin",new Object[0]), "sum", "#A9A9A9", true));
        return groupList;
    }

    /**
     * 默认显示的图例
     */
    private void setDefaultLegend(List<Integer> years , HistogramChart stageHistogramChart){
        // Every group from getGroups is marked selected, so all years and the sum start visible.
        // The map is keyed by group name, which matches the series names that createBarSeries
        // uses.
        Map<String, Boolean> selected = new HashMap<>(16);
        for (Group group : this.getGroups(years)) {
            selected.put(group.groupName, group.selected);
        }
        stageHistogramChart.setLegendPropValue("selected", selected);
    }

    /**
     * 写入BarSeries数据并设置属性
     * @param group
     * @param values
     */
    private void createBarSeries(Group group ,List<Number> values){
        // The series is named after its group so that legend selection applies to it.
        BarSeries barSeries = this.getMainChart().createBarSeries(group.groupName);
        barSeries.setBarWidth("20px");
        barSeries.setColor(group.color);
        barSeries.setAnimationDuration(2000);
        barSeries.setData(values.toArray(new Number[0]));
    }

    /**
     * 默认拼装所有项目表单中在审批通过的数据并展示
     */
    protected void initStageHistogramChart(DynamicObjectCollection budgetStageEntry, DynamicObject projectApproval, List<DynamicObject> budgetStageList){
        // Draws the stage chart: one bar series per year from the grid rows plus a sum series,
        // with stage names as categories in seqno order. Years are taken from the grid rows in
        // grid order, which also sets the legend and color order.
        List<Integer> years = budgetStageEntry.stream().map(item -> item.getDate("year").toInstant()
                .atZone(ZoneId.systemDefault()).toLocalDate().getYear()).collect(Collectors.toList());
        List<String> categories = new ArrayList<>(budgetStageList.size());
        budgetStageList.forEach(budgetStage -> categories.add(budgetStage.getLocaleString("name").getLocaleValue()));
        HistogramChart stageHistogramChart = this.getMainChart();
        // getData returns a LinkedHashMap, so series are created in year order with the sum last.
        Map<Group, List<Number>> sortedData = this.getData(budgetStageEntry,projectApproval, budgetStageList, years);
        Set<Map.Entry<Group, List<Number>>> entries = sortedData.entrySet();
        for (Map.Entry<Group, List<Number>> entry : entries) {
            Group group = entry.getKey();
            List<Number> columnNumber = entry.getValue();
            this.createBarSeries(group, columnNumber);
        }
        this.setDefaultLegend(years,this.getMainChart());
        Axis xAxis = this.createCategoryAxis(ResManager.loadKDString("项目阶段", "ProjectStageBudgetMonitor_29", "pmgt-pmba-formplugin",new Object[0]), true);
        Object payDirection =this.getModel().getValue("radiogroupfield");
        String yTitle = "1".equals(payDirection) ? ResManager.loadKDString("项目收入总金额(万元)", "ProjectStageBudgetMonitor_33", "pmgt-pmba-formplugin",new Object[0])
                : ResManager.loadKDString("项目支出总金额(万元)", "ProjectStageBudgetMonitor_34", "pmgt-pmba-formplugin",new Object[0]);
        Axis yAxis = this.createValueAxis(yTitle, false);
        // Categories follow seqno order, the same order as the values in each series.
        xAxis.setCategorys(categories);
        Map<String, Object> xAxisPointer = Maps.newHashMap();
        xAxisPointer.put("show", true);
        xAxisPointer.put("type", "shadow");
        Label xAxisLabel = new Label();
        xAxisLabel.setShow(true);
        xAxisLabel.setBackgroundColor("black");
        xAxisPointer.put("label", xAxisLabel);
        xAxis.setPropValue("axisPointer", xAxisPointer);
        Map<String, Object> axisLabel = Maps.newHashMap();
        axisLabel.put("formatter", "{value}");
        yAxis.setPropValue("axisLabel", axisLabel);
        yAxis.setType(AxisType.value);

        Map<String, Object> yAxisPointer = Maps.newHashMap();
        yAxisPointer.put("show", true);
        yAxisPointer.put("type", "line");
        Label yAxisLabel = new Label();
        yAxisLabel.setShow(true);
        yAxisLabel.setBackgroundColor("black");
        yAxisPointer.put("label", xAxisLabel);
        Map<String, Object> lineStyle = Maps.newHashMap();
        lineStyle.put("type", "dotted");
        yAxisPointer.put("lineStyle", lineStyle);
        // The y-axis pointer is dotted and does not trigger the tooltip.
        yAxisPointer.put("triggerTooltip", false);
        yAxis.setPropValue("axisPointer", yAxisPointer);
        stageHistogramChart.setMargin(Position.left, "40px");
        stageHistogramChart.setMargin(Position.top, "50px");
        // This is set after createValueAxis turned the tooltip on, so the chart ends with the
        // tooltip off.
        stageHistogramChart.setShowTooltip(false);
        // The refresh sends the rebuilt series and axes to the client.
        stageHistogramChart.refresh();
    }

    /**
     * 获取图表数据
     * @param budgetStageEntry
     * @param budgetStageList
     * @param years
     * @return
     */
    private Map<Group,List<Number>> getData(DynamicObjectCollection budgetStageEntry, DynamicObject projectApproval,
                                        List<DynamicObject> budgetStageList, List<Integer> years) {
        // Builds one value list per legend group. Each year's list takes the grid row's stage
        // columns in stage order, and the sum list is recomputed from the database per stage. All
        // lookups use one groups list because Group keys compare by identity.
        Map<Group, List<Number>> summaryResult = new LinkedHashMap<>();
        List<Group> groups = this.getGroups(years);
        BigDecimal factor = new BigDecimal(10000);
        for (DynamicObject entry : budgetStageEntry) {
            int billYear = entry.getDate("year").toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
            // If a year appeared twice in the grid, its second row would append to the list
            // already stored for that year.
            List<Number> billCountList = summaryResult.get(matchGroup(groups, String.valueOf(billYear)));
            if (billCountList == null) {
                billCountList = new ArrayList<>(16);
            }
            for (int i=0;i<budgetStageList.size();i++){
                // Grid cells already hold ten-thousand amounts with two decimals, so the bars use
                // them unchanged.
                BigDecimal billAmt =entry.getBigDecimal(budgetStageAmountColumnStr[i]);
                billCountList.add(billAmt);
            }
            summaryResult.put(matchGroup(groups, String.valueOf(billYear)), billCountList);
        }

        Object payDirection = this.getModel().getValue("radiogroupfield");
        String sourceType = "1".equals(payDirection) ? BudgetSourceTypeEnum.IN.getValue() : BudgetSourceTypeEnum.OUT.getValue();
        //获取每个阶段对应的金额
        Map<String,BigDecimal> sumAmtMap = new HashMap<>(16);
        // Selects approved ("C") bills of the approval's project; this filter is reused for every
        // stage and year.
        QFilter proFilter = new QFilter("project","=",Long.parseLong(projectApproval.getDynamicObject("pro").getPkValue().toString()));
        proFilter.and("billstatus","=", "C");
        for (int i = 0; i < budgetStageList.size(); i++) {
            DynamicObject budgetStage = budgetStageList.get(i);
            QFilter budgetFilter = new QFilter("budgetstage", "=", Long.parseLong(budgetStage.getPkValue().toString()));
            BigDecimal totalAmt = sumAmtMap.get(budgetStage.getPkValue().toString());
            if (totalAmt == null){
                totalAmt = BigDecimal.ZERO;
            }
            for (Integer year : years) {
                QFilter yearFilter = new QFilter("YEAR(year)","=",year);
                QFilter sourceTypeFilter = new QFilter("sourcetype", "=", sourceType);
                // Only the highest-version bill of each stage and year is loaded, which is the
                // same bill whose total the year grid kept in its cell.
                DynamicObject[] bill = BusinessDataServiceHelper.load("pmas_budget",
                        String.join(",", "version", "totalamount"), new QFilter[]{proFilter,budgetFilter,yearFilter,sourceTypeFilter}, "version desc" ,1);
                if (bill.length > 0){
                    totalAmt= totalAmt.add(bill[0].getBigDecimal("totalamount"));
                }
            }
            sumAmtMap.put(budgetStage.getPkValue().toString(),totalAmt);
        }
        List<Number> sumList = summaryResult.get(matchGroup(groups, "sum"));
        if (sumList == null) {
            sumList = new ArrayList<>(16);
        }
        for (int i=0;i<budgetStageList.size();i++){
            DynamicObject budgetStage = budgetStageList.get(i);
            BigDecimal totalAmt = sumAmtMap.get(budgetStage.getPkValue().toString());
            // Dividing by 10000 always gives a terminating decimal, so the unscaled divide does
            // not throw here. Example: totals of 1234567 and 765433 give 2000000, then 200.00.
            totalAmt = totalAmt.divide(factor);
            sumList.add(totalAmt.setScale(2,BigDecimal.ROUND_HALF_UP));
        }
        // The sum list is stored under the sum group, so it becomes the last series.
        summaryResult.put(matchGroup(groups, "sum"), sumList);
        return summaryResult;
    }

    /**
     * 匹配对应的组
     * @param groups
     * @param groupKey
     * @return
     */
    private Group matchGroup(List<Group> groups, String groupKey) {
        // Returns the first group whose key matches, or null when none does.
        for (Group group : groups) {
            if (StringUtils.equals(group.groupKey, groupKey)) {
                return group;
            }
        }
        return null;
    }

    /**
     * 获取项目项当前阶段对应的项目预算单
     * @param sourceType
     * @param project
     * @param budgetStage
     * @return
     */
    protected DynamicObject[] getCurStageProBudgets(String sourceType, DynamicObject project, DynamicObject budgetStage) {
        // Returns approved bills of the given project, direction and stage, highest version first.
        // The field list includes the tree entry and item columns that getBudgetItemEntryRow
        // reads.
        QFilter proFilter = new QFilter("project", "=", project.getPkValue());
        QFilter typeFilter = new QFilter("sourcetype", "=", sourceType);
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        QFilter budgetStageFilter = new QFilter("budgetstage", "=", budgetStage.getPkValue());
        return BusinessDataServiceHelper.load("pmas_budget",
                "id,billno,year,version,totalamount,isvalid,treeentryentity,budgetamount,projectbudgetitem",
                new QFilter[]{proFilter, typeFilter, statusFilter, budgetStageFilter},"version desc");
    }
    /**
     * Legend group holding a display name, a lookup key, a bar color and a default legend
     * selection. It does not override equals or hashCode, so as a map key it matches only the same
     * instance.
     */
    class Group{
        String groupName;
        String groupKey;
        String color;
        Boolean selected;

        /**
         *
         * @param groupName
         * @param groupKey
         * @param color
         * @param selected  图例是否默认选中
         */

        public Group(String groupName, String groupKey, String color, Boolean selected) {
            this.groupName = groupName;
            this.groupKey = groupKey;
            this.color = color;
            this.selected = selected;
        }
    }
}
