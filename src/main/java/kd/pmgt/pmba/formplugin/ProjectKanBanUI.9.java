package kd.pmgt.pmba.formplugin;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.url.UrlService;
import kd.pmgt.pmba.formplugin.base.AbstractPmbaFormPlugin;
import kd.pmgt.pmbs.common.enums.CompletionStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.SupervisionIdentTypeEnum;
import kd.pmgt.pmbs.common.utils.OpenPageUtils;

/**
 * Form plugin for the project kanban page. It opens the linked bills from hyperlink cells and
 * toggles the detail entries for budget rows and supervision rows.
 */
public class ProjectKanBanUI extends AbstractPmbaFormPlugin implements HyperLinkClickListener, RowClickEventListener {

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        int rowIndex = evt.getRowIndex();

        // Each case reads the clicked row from its own entry. The row index only has meaning for
        // the entry that owns the clicked field.
        switch (fieldName){
            // Income and outcome contract cells go the same way: both open the contract kanban for
            // the contract held in that cell.
            case "incomecontract":
                contractHyperLinkClick(fieldName, rowIndex);
                break;
            case "outcomecontract":
                contractHyperLinkClick(fieldName, rowIndex);
                break;
            case "supervisionfinishno":
                DynamicObject recordEntryRowEntity = getModel().getEntryRowEntity("recordentryentity", rowIndex);
                Object pk = recordEntryRowEntity.getPkValue();
                Map<String, Object> map = new HashMap<>();
                map.put("formId","pmfs_supervisionfinish");
                map.put("pkId", pk.toString());
                FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(parameter);
                break;
            case "bizbillno":
                DynamicObject recordEntryRowEntity2 = getModel().getEntryRowEntity("recordentryentity", rowIndex);
                // The form id to open comes from the number of the sysbill nested inside the row's
                // sysbill. The primary key comes from bizbillid, not from the row itself.
                DynamicObject sysBillObj = recordEntryRowEntity2.getDynamicObject("sysbill");
                DynamicObject sysBill = sysBillObj.getDynamicObject("sysbill");
                String formBillId = sysBill.getString("number");
                Map<String, Object> map2 = new HashMap<>();
                map2.put("formId",formBillId);
                map2.put("pkId", recordEntryRowEntity2.getString("bizbillid"));
                FormShowParameter parameter2 = FormShowParameter.createFormShowParameter(map2);
                parameter2.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(parameter2);
                break;
            case "checkbill":
                checkBill(rowIndex);
                break;
            case "billno":
                billNoHyperLinkClick(rowIndex);
                break;
            case "processbillno":
                DynamicObject processEntryRow = getModel().getEntryRowEntity("processfileentry", rowIndex);
                BillShowParameter showParam = OpenPageUtils.buildBillShowParam(processEntryRow.getPkValue(),"pmfs_projectprocessdoc");
                this.getView().showForm(showParam);
                break;
            case "approvalbillno":
                DynamicObject approvalEntryRow = getModel().getEntryRowEntity("approvalfileentry", rowIndex);
                String approvalBillNo = approvalEntryRow.getString("approvalbillno");
                // A bill number that matches a pmas_pro_approval bill opens that form. Any other
                // number is opened as pmas_pro_approvaladjust. In both cases the entry row's own
                // primary key is passed.
                DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval","id",new QFilter[] {new QFilter("billno","=",approvalBillNo)});
                if (approval != null){
                    showParam = OpenPageUtils.buildBillShowParam(approvalEntryRow.getPkValue(),"pmas_pro_approval");
                }else {
                    showParam = OpenPageUtils.buildBillShowParam(approvalEntryRow.getPkValue(),"pmas_pro_approvaladjust");
                }
                this.getView().showForm(showParam);
                break;
            case "auditbillno":
                DynamicObject auditEntryRow = getModel().getEntryRowEntity("auditfileentry", rowIndex);
                showParam = OpenPageUtils.buildBillShowParam(auditEntryRow.getPkValue(),"pmas_proj_audit");
                this.getView().showForm(showParam);
                break;
            case "proauditbillno":
                DynamicObject proAuditEntryRow = getModel().getEntryRowEntity("proauditfileentry", rowIndex);
                showParam = OpenPageUtils.buildBillShowParam(proAuditEntryRow.getPkValue(),"pmas_pro_app_audit");
                this.getView().showForm(showParam);
                break;
            case "resultname":
                resultNameHyperLink(evt);
                break;
            case "name":
                // This case takes the list's current selected row, not the event row index. If no
                // key is found, a tip is shown for two seconds instead.
                BillList taskbilllist = this.getControl("billlistap");
                ListSelectedRow row = taskbilllist.getCurrentSelectedRowInfo();
                Long taskPk = (Long) row.getPrimaryKeyValue();
                if(taskPk != null) {
                    Map<String, Object> paramMap = new HashMap<>();
                    paramMap.put("formId", "pmpt_reporttaskview");
                    paramMap.put("pkId", String.valueOf(taskPk));
                    FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(showParameter);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("任务可能不存在", "ProjectKanBanUI_17", "pmgt-pmba-formplugin", new Object[]{}), 2000);
                }
                break;
            case "billnumber":
                // The cell holds a reference to a project objective. An empty cell opens nothing,
                // and a filled one opens read-only.
                DynamicObject proObjective = (DynamicObject)this.getModel().getValue(fieldName, rowIndex);
                if (proObjective != null) {
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setPkId(proObjective.getPkValue());
                    showParameter.setFormId("pmas_projectobjective");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setStatus(OperationStatus.VIEW);
                    this.getView().showForm(showParameter);
                }
                break;
            default:
                break;
        }
    }

    private void resultNameHyperLink(HyperLinkClickEvent args){
        BillList taskbilllist = this.getControl("billlistap");
        ListSelectedRowCollection rows = taskbilllist.getCurrentListAllRowCollection();
        // Picks the list row whose row key equals the clicked row index. With no such row the
        // click is ignored.
        Optional<ListSelectedRow> currentRow = rows.stream().filter(row -> {
            return row.getRowKey() == args.getRowIndex();
        }).findFirst();
        if (!currentRow.isPresent()) {
            return;
        }
        Object taskid = (currentRow.get()).getPrimaryKeyValue();
        Object entryid = (currentRow.get()).getEntryPrimaryKeyValue();
        List<Object> docEntryIdList = new ArrayList<>();
        List<QFilter> filters = new ArrayList<>();
        QFilter taskFilter = new QFilter("task", "=", taskid);
        filters.add(taskFilter);
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        filters.add(statusFilter);
        // Only audited reports of this task are loaded, newest modification first. Matching result
        // entries are therefore collected from the most recent report onward.
        DynamicObject[] taskReports = BusinessDataServiceHelper.load("pmpt_taskreport",
                "achieveentity.id,achieveentity.attachmentfield,achieveentity.resultname," +
                        "achieveentity.desc,achieveentity.force,achieveentity.resultid,achieveentity.frequency",
                filters.toArray(new QFilter[filters.size()]),"modifytime desc");
        // A task with no audited report shows the "not reported" tip and stops. A report with no
        // result entries is skipped.
        if (taskReports != null && (taskReports.length != 0)) for (DynamicObject report : taskReports) {
            DynamicObjectCollection entries = report.getDynamicObjectCollection("achieveentity");
            if (entries.isEmpty()) {
                continue;
            }
            for (DynamicObject resultdoc : entries) {
                // A result entry matches when its resultid text equals the clicked row's entry
                // primary key.
                if (entryid.toString().equals(resultdoc.getString("resultid"))) {
                    docEntryIdList.add(resultdoc.getPkValue());
                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("当前任务暂未开始汇报",
                    "ProjectKanBanUI_18", "pmgt-pmba-formplugin", new Object[]{}), 2000);
            return;
        }
        if (docEntryIdList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前任务暂未上传文档，下载失败。",
                    "ProjectKanBanUI_19", "pmgt-pmba-formplugin", new Object[]{}), 2000);
            return;
        }
        List<String> results = new ArrayList<>();
        for (Object docEntryId:docEntryIdList) {
            // The loop stops at the first result entry that has any uploaded base data ids. Later,
            // older entries are not queried.
            if (!results.isEmpty()) {
                break;
            }
            // Step one of two: the upload table on the "cr" route maps a result entry id to
            // attachment base data ids.
            String sql = "SELECT FBASEDATAID FROM T_PMPT_UPLOADDOC WHERE FENTRYID = " + docEntryId;
            results = DB.query(new DBRoute("cr"), sql, new ResultSetHandler<List<String>>() {
                @Override
                public List<String> handle(ResultSet rs) throws Exception {
                    List<String> result = new ArrayList<>(10);
                    while (rs.next()) {
                        result.add(rs.getString(1));
                    }
                    return result;
                }
            });
        }
        if (results != null && !results.isEmpty()) {
            for (String basedataId:results) {
                // Step two: the attachment table on the "basedata" route gives the stored URL for
                // each base data id. Every id starts its own download.
                String sql = "SELECT FURL FROM T_BD_ATTACHMENT WHERE FID = " + basedataId;
                List<String> files = DB.query(new DBRoute("basedata"), sql, new ResultSetHandler<List<String>>() {
                    @Override
                    public List<String> handle(ResultSet rs) throws Exception {
                        List<String> result = new ArrayList<>(10);
                        while (rs.next()) {
                            result.add(rs.getString(1));
                        }
                        return result;
                    }
                });
                // Only the first URL found for the id is used. It is made into a full attachment
                // URL and wrapped with the session before download.
                String attUrl = EncreptSessionUtils.encryptSession(UrlService.getAttachmentFullUrl(files.get(0)));
                this.getView().download(attUrl);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("当前任务暂未上传文档,下载失败",
                    "ProjectKanBanUI_20", "pmgt-pmba-formplugin", new Object[]{}), 2000);
        }
    }

    protected void billNoHyperLinkClick(int rowIndex) {

        Object billId = this.getModel().getValue("billid",rowIndex);
        DynamicObject billType = (DynamicObject) this.getModel().getValue("billtype",rowIndex);
        // The target form id is the number of the bill type held in the same row, and billid is
        // its primary key.
        String formId = billType.getString("number");
        BillShowParameter showParam = OpenPageUtils.buildBillShowParam(billId,formId);
        this.getView().showForm(showParam);
    }

    protected void checkBill(int rowIndex){
        // The perform entry is always cleared first, so a later fill never adds to rows left over
        // from another budget row.
        this.getModel().deleteEntryData("performbillentry");
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("outbudgetentry",rowIndex);

        String checkBillId = (String)this.getPageCache().get("checkbillid");
        // Clicking the row that is already shown hides the entry and forgets it. The next click on
        // that row opens it again.
        if(StringUtils.equals(checkBillId,rowEntity.getPkValue().toString())){
            this.getView().setVisible(false,"performbillentry");
            this.getPageCache().remove("checkbillid");
        }else{
            this.getView().setVisible(true,"performbillentry");
            // Row 0 shows an empty perform entry. It is still recorded as the open row, so a
            // second click hides it.
            if(rowIndex != 0){
                DynamicObject budgetPerform = BusinessDataServiceHelper.loadSingle(rowEntity.getPkValue(),"pmas_projectbudgetperform");
                if(budgetPerform != null){
                    DynamicObject currency = budgetPerform.getDynamicObject("currency");
                    DynamicObjectCollection performEntry = budgetPerform.getDynamicObjectCollection("performentry");
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("performbillentry");
                    if(entryEntity != null){
                        // Perform rows that buildPerformEntry rejects come back as null and are
                        // left out.
                        for(DynamicObject performEntryObj:performEntry){
                            DynamicObject performEntryObject = buildPerformEntry(performEntryObj,entryEntity.getDynamicObjectType(),currency);
                            if(performEntryObject != null){
                                entryEntity.add(performEntryObject);
                            }
                        }
                        this.getModel().updateEntryCache(entryEntity);
                        this.getView().updateView("performbillentry");
                    }
                }
            }
            // The row key is stored as text so the next click can be compared by string.
            this.getPageCache().put("checkbillid",rowEntity.getPkValue().toString());
        }


    }

    protected DynamicObject buildPerformEntry(DynamicObject performEntryObj,DynamicObjectType dynamicObjectType,DynamicObject currency){
        DynamicObject billType = performEntryObj.getDynamicObject("billtype");
        // A row is kept only when performtype is true, or its bill type number is
        // pmct_applymentpay. A null bill type with performtype false is dropped.
        if(!performEntryObj.getBoolean("performtype") && (billType == null || !billType.getString("number").equals("pmct_applymentpay"))){
            return null;
        }
        DynamicObject budgetEntry = new DynamicObject(dynamicObjectType);
        budgetEntry.set("id",performEntryObj.getPkValue());
        budgetEntry.set("billtype",billType);
        budgetEntry.set("billno",performEntryObj.getString("billno"));
        budgetEntry.set("billname",performEntryObj.getString("billname"));
        budgetEntry.set("billamt",performEntryObj.getBigDecimal("billamt"));
        budgetEntry.set("billstatus",performEntryObj.getString("billstatus"));
        budgetEntry.set("billcreator",performEntryObj.getDynamicObject("billcreator"));
        budgetEntry.set("billcreatedate",performEntryObj.getDate("billcreatedate"));
        budgetEntry.set("billauditor",performEntryObj.getDynamicObject("billauditor"));
        budgetEntry.set("billauditdate",performEntryObj.getDate("billauditdate"));
        budgetEntry.set("billid",performEntryObj.getLong("billid"));
        // The budget's header currency is applied to every row. With no currency, billcurrency
        // stays unset.
        if(currency != null){
            budgetEntry.set("billcurrency",currency);
        }
        return budgetEntry;
    }

    //督导记录hyperLinkClick
    protected void viewSuperVisionHyperLink(int rowIndex){
        // This follows the same toggle as checkBill, but under its own cache key "viewbillId". The
        // two toggles therefore do not affect each other.
        this.getModel().deleteEntryData("recordentryentity");
        DynamicObject spvEntryRowEntity = this.getModel().getEntryRowEntity("spventryentity",rowIndex);

        String viewBillId = (String)this.getPageCache().get("viewbillId");
        if(StringUtils.equals(viewBillId,spvEntryRowEntity.getPkValue().toString())){
            this.getView().setVisible(false,"recordentryentity");
            this.getPageCache().remove("viewbillId");
        }else{
            this.getView().setVisible(true,"recordentryentity");
            QFilter workItemFilter = new QFilter("workitem", "=", spvEntryRowEntity.getPkValue());
            QFilter statusFilter = new QFilter("billstatus","=", StatusEnum.CHECKED.getValue());
            // Only audited finish records for this work item are listed, and records marked with
            // the UNAUDIT identification type are left out.
            QFilter idenTypeFilter = new QFilter("identificationtype","!=",SupervisionIdentTypeEnum.UNAUDIT.getValue());

            DynamicObject[] finishRecords =  BusinessDataServiceHelper.load("pmfs_supervisionfinish", "billno, sysbill, bizbillno,bizbillid", new QFilter[] { workItemFilter,statusFilter,idenTypeFilter });
            DynamicObjectCollection recordEntryEntity = this.getModel().getEntryEntity("recordentryentity");
            DynamicObjectType dt = recordEntryEntity.getDynamicObjectType();

            DynamicObject finishRecordObj = null;
            for(DynamicObject finishRecord: finishRecords){
                // Each record keeps the finish bill's primary key as the row id. The
                // "supervisionfinishno" link opens the bill by that id.
                finishRecordObj = new DynamicObject(dt);
                finishRecordObj.set("id",finishRecord.getPkValue());
                finishRecordObj.set("supervisionfinishno",finishRecord.getString("billno"));
                finishRecordObj.set("sysbill",finishRecord.getDynamicObject("sysbill"));
                finishRecordObj.set("bizbillno",finishRecord.getString("bizbillno"));
                finishRecordObj.set("bizbillid",finishRecord.getString("bizbillid"));
                recordEntryEntity.add(finishRecordObj);
            }

            this.getPageCache().put("viewbillId",spvEntryRowEntity.getPkValue().toString());
            this.getModel().updateEntryCache(recordEntryEntity);
            this.getView().updateView("recordentryentity");
        }
    }

    protected void updateCruxFlex(DynamicObject[] taskArr){
        // All ten fixed task slots (0 to 9) are hidden first, so slots filled by an earlier call
        // do not stay visible when fewer tasks come in.
        for(int j = 0;j<10;j++){
            this.getView().setVisible(false,"cruxtasknodeap" + j);
        }
        // At most ten tasks are shown. For example, 14 tasks fill slots 0 to 9, and tasks 10 to 13
        // are not shown.
        for(int k = 0;k<taskArr.length && k <= 9;k++){
            String completionStatus = taskArr[k].getString("completionstatus");
            // Each known completion status sets its own background colour on the matching colour
            // control. Any other status leaves that control's colour as it was.
            if(StringUtils.equals(CompletionStatusEnum.OVERDUE.getValue(),completionStatus)){
                Map<String, Object> propMap = new HashMap<String, Object>(16);
                propMap.put("bc", "#FF585A");
                this.getView().updateControlMetadata("colorap" + k,propMap);
            }else if(StringUtils.equals(CompletionStatusEnum.OVERDUECOMPLETE.getValue(),completionStatus)){
                Map<String, Object> propMap = new HashMap<String, Object>(16);
                propMap.put("bc", "#2DECE9");
                this.getView().updateControlMetadata("colorap" + k,propMap);
            }else if(StringUtils.equals(CompletionStatusEnum.PROGRESSING.getValue(),completionStatus)){
                Map<String, Object> propMap = new HashMap<String, Object>(16);
                propMap.put("bc", "#00BBFF");
                this.getView().updateControlMetadata("colorap" + k,propMap);
            }else if(StringUtils.equals(CompletionStatusEnum.UNSTART.getValue(),completionStatus)){
                Map<String, Object> propMap = new HashMap<String, Object>(16);
                propMap.put("bc", "#D2DBDE");
                this.getView().updateControlMetadata("colorap" + k,propMap);
            }else if(StringUtils.equals(CompletionStatusEnum.ONTIMECOMPLETE.getValue(),completionStatus)){
                Map<String, Object> propMap = new HashMap<String, Object>(16);
                propMap.put("bc", "#83F348");
                this.getView().updateControlMetadata("colorap" + k,propMap);
            }else if(StringUtils.equals(CompletionStatusEnum.ESTIMATEDELAY.getValue(),completionStatus)){
                Map<String, Object> propMap = new HashMap<String, Object>(16);
                propMap.put("bc", "#FFC000");
                this.getView().updateControlMetadata("colorap" + k,propMap);
            }

            Label taskNameLabel = this.getControl("tasknamelabel" + k);
            taskNameLabel.setText(taskArr[k].getString("name"));
            Label planEndTimeLabel = this.getControl("planendtimeap" + k);
            // The planned end time is shown as a date only, with no time.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
            String planEndTimeString = f.format(taskArr[k].getDate("planendtime"));
            planEndTimeLabel.setText(planEndTimeString);

            this.getView().setVisible(true,"cruxtasknodeap" + k);
        }

    }

    //合同
    protected void contractHyperLinkClick(String fieldName,int rowIndex){
        DynamicObject contract = (DynamicObject) this.getModel().getValue(fieldName, rowIndex);
        if(contract != null){
            Map<Object, Object> customMap = new HashMap<>();
            // The contract id reaches the kanban as text in customParams under "contractId". An
            // empty contract cell opens nothing.
            customMap.put("contractId", contract.getPkValue().toString());
            Map<String, Object> map = new HashMap<>();
            map.put("formId", "pmct_contractkanban");
            map.put("customParams", customMap);
            FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        Control source = (Control)evt.getSource();
        int rowIndex = evt.getRow();

        // Only rows of the supervision entry react to a row click. They toggle that work item's
        // finish record list.
        if(StringUtils.equals("spventryentity",source.getKey())){
            viewSuperVisionHyperLink(rowIndex);
        }
    }
}
