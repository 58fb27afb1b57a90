package kd.pmgt.pmba.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.pmgt.pmba.formplugin.base.AbstractPmbaFormPlugin;
import kd.pmgt.pmbs.common.enums.FieldTypeEnum;
import kd.pmgt.pmbs.common.enums.PlanTypeEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;

/**
 * Form plugin that fills the project kanban from a project approval: plan dates, leader, stages,
 * close dates, crux node tasks and dynamic professional fields.
 */
public class ProjectKanBanUI extends AbstractPmbaFormPlugin implements HyperLinkClickListener, RowClickEventListener {

    //里程碑任务类型
    private static final Object TASKTYPE_CRUXNODE_ID = 681750946157443072L;

    /**
     * Order matters: currency and crux nodes are filled first, then the base fields, and the
     * dynamic field panel last, because it depends on the page cache written by getAllField.
     */
    private void initBaseData(DynamicObject proApp) {
        IDataModel model = getModel();
        // 初始化项目币种
        updateProjectCurrencyInfo(proApp);

        //初始化关键节点
        updateCruxNodeEntry(proApp);

        DynamicObject project = proApp.getDynamicObject("pro");
        DynamicObject prostatus = project.getDynamicObject("prostatus");

        //查询本轮次项目变更单
        QFilter filter_pro = new QFilter("pro", "=", project.getPkValue());
        QFilter filter_status = new QFilter("billstatus", "=", "C");
        // Sorted by version desc, so objects[0] is the newest audited adjustment; its dates and
        // address replace the approval's, and the approval's are used only when no adjustment
        // exists.
        DynamicObject[] objects = BusinessDataServiceHelper.load("pmas_pro_approvaladjust", "id,planbegindate,planenddate,proaddress,proadmindivision", new QFilter[]{filter_pro, filter_status}, "version desc");

        if (objects.length > 0) {
            model.setValue("planbegindate", objects[0].getDate("planbegindate"));
            model.setValue("planenddate", objects[0].getDate("planenddate"));
            model.setValue("proaddress", objects[0].getString("proaddress"));
            model.setValue("proadmindivision", objects[0].get("proadmindivision"));

        } else {
            model.setValue("planbegindate", proApp.getDate("planbegindate"));
            model.setValue("planenddate", proApp.getDate("planenddate"));
            model.setValue("proaddress", proApp.getString("proaddress"));
            model.setValue("proadmindivision", proApp.get("proadmindivision"));
        }

        model.setValue("pronumber", project.getString("number"));
        model.setValue("project", project);
        model.setValue("parentpro", project.getDynamicObject("parent"));
        model.setValue("group", proApp.getDynamicObject("kind"));
        model.setValue("org", proApp.getDynamicObject("org"));
        model.setValue("department", proApp.getDynamicObject("department"));
        model.setValue("syscreateorg", proApp.getDynamicObject("syscreateorg"));
        model.setValue("accountorg", proApp.getDynamicObject("accountorg"));
        model.setValue("prostatus", project.getDynamicObject("prostatus"));
        //查询项目申报 设置建设理由 项目目标 管控方式
        DynamicObject projectApp = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", String.join(",", "billno",
                "proproposal", "bugproname", "proctrltype", "proleader", "leaderconttype", "assetratio", "isreport", "reportorg", "repaudstatus","projcetbugamt"), new QFilter[]{new QFilter("id", "=", proApp.getPkValue())});
        getModel().setValue("proproposal", projectApp.get("proproposal"));
        getModel().setValue("bugproname", projectApp.get("bugproname"));
        getModel().setValue("proctrltype", projectApp.get("proctrltype"));
        getModel().setValue("assetratio", projectApp.get("assetratio"));
        getModel().setValue("isreport", projectApp.get("isreport"));
        getModel().setValue("reportorg", projectApp.get("reportorg"));
        getModel().setValue("repaudstatus", projectApp.get("repaudstatus"));
        getModel().setValue("projcetbugamt", projectApp.get("projcetbugamt"));

        // reportorg and repaudstatus are shown only while isreport is true.
        if (projectApp.getBoolean("isreport")) {
            getView().setVisible(Boolean.TRUE, new String[]{"reportorg"});
            getView().setVisible(Boolean.TRUE, new String[]{"repaudstatus"});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"reportorg"});
            getView().setVisible(Boolean.FALSE, new String[]{"repaudstatus"});
        }
        //设置项目负责人
        DynamicObject proLeaderRoleObj = BusinessDataServiceHelper.loadSingleFromCache("117VXH+9X6P2", "perm_role");
        QFilter proFilter = new QFilter("project", "=", project.getPkValue());
        proFilter.and(new QFilter("role","=", proLeaderRoleObj.getPkValue()));
        // Leader and phone are set only when a current team row matches both project and role;
        // otherwise they keep their earlier values.
        DynamicObject nowTeamObj = BusinessDataServiceHelper.loadSingleFromCache("pmas_nowteam", new QFilter[]{proFilter});
        if (nowTeamObj != null) {
            getModel().setValue("proleader", nowTeamObj.getDynamicObject("member"));
            getModel().setValue("leaderconttype", nowTeamObj.getString("telno"));
        }

        String selectProperties = String.join(",", "projectstage", "projectstatus", "statuspercent");
        // Ordered by stage serial, so row i of stageentity holds the i-th stage; the entity is
        // cleared just before, so new rows line up with index i.
        DynamicObject[] stageStatus = BusinessDataServiceHelper.load("pmas_prostatus", selectProperties, new QFilter[]{
                new QFilter("project", "=", project.getPkValue())
        }, "projectstage.serial");

        // With no status rows the existing stage rows are kept, not cleared.
        if (stageStatus != null && stageStatus.length > 0) {
            model.deleteEntryData("stageentity");
            for (int i = 0; i < stageStatus.length; i++) {
                model.createNewEntryRow("stageentity");
                //阶段
                model.setValue("prostage", stageStatus[i].getDynamicObject("projectstage"), i);
                //阶段状态
                model.setValue("stagestatus", stageStatus[i].getDynamicObject("projectstatus"), i);
                //进度状态
                model.setValue("currentstatus", stageStatus[i].getBigDecimal("statuspercent"), i);
            }
        }
            //项目状态为业务关账
        if (kd.bos.dataentity.utils.StringUtils.equals(prostatus.getString("number"), ProjectStatusEnum.BUSSINESS_CLOSE.getValue())) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"busclosedate"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"finclosedate"});
            //查询到单据中有业务关账的日期
            QFilter filter1 = new QFilter("project", "=", project.getPkValue());
            // Newest audited change to business close gives busclosedate; without one both close
            // date fields are hidden.
            QFilter filter2 = new QFilter("newstatus", "=", Long.parseLong(ProjectStatusEnum.BUSSINESS_CLOSE.getId()));
            DynamicObject[] load = BusinessDataServiceHelper.load("pmsc_projectexecstatus", "auditdate",
                    new QFilter[]{filter1, filter2},
                    "auditdate desc");
            if(load.length > 0 ){
                model.setValue("busclosedate",load[0].getDate("auditdate"));
            }else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"busclosedate"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"finclosedate"});
            }
        }
        //项目状态为财务关账
        else if (kd.bos.dataentity.utils.StringUtils.equals(prostatus.getString("number"), ProjectStatusEnum.FINANCIAL_CLOSE.getValue())) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"finclosedate"});
            QFilter filter1 = new QFilter("project", "=", project.getPkValue());
            // A financial-close project also looks up the business-close record, so both close
            // dates can be shown; each date field stays visible only when its audited status
            // record exists.
            QFilter filter2 = new QFilter("newstatus", "=", Long.parseLong(ProjectStatusEnum.BUSSINESS_CLOSE.getId()));
            DynamicObject[] load = BusinessDataServiceHelper.load("pmsc_projectexecstatus", "auditdate",
                    new QFilter[]{filter1, filter2},
                    "auditdate desc");
            if(load.length > 0 ){
                this.getView().setVisible(Boolean.TRUE, new String[]{"busclosedate"});
                model.setValue("busclosedate",load[0].getDate("auditdate"));
            }else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"busclosedate"});
            }
            //查询到单据中有财务关账的日期
            QFilter filter3 = new QFilter("project", "=", project.getPkValue());
            QFilter filter4 = new QFilter("newstatus", "=", Long.parseLong(ProjectStatusEnum.FINANCIAL_CLOSE.getId()));
            DynamicObject[] load1 = BusinessDataServiceHelper.load("pmsc_projectexecstatus", "auditdate",
                    new QFilter[]{filter3, filter4},
                    "auditdate desc");
            if(load1.length > 0){
                model.setValue("finclosedate",load1[0].getDate("auditdate"));
            }else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"finclosedate"});
            }
        }
        else{
            this.getView().setVisible(Boolean.FALSE, new String[]{"busclosedate"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"finclosedate"});
        }

        model.setValue("appdate", proApp.getDate("auditdate"));

        // getAllField fills the page cache key read next; the professional panel is opened only
        // when that key holds text, otherwise it is hidden.
        getAllField(proApp.getPkValue());
        String info = getPageCache().get("cache_dynamic_field_info");
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(info)) {
            this.createSpecPanel(info);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"professionalpanelap"});
        }
        // Refreshes the base panel so the values and visibility set above show together.
        this.getView().updateView("baseflexpanelap");
    }


    /**
     * Rebuilds the crux node entry from the latest audited tasks of this project that are not
     * split (relationtask 0), are of the milestone task type and are outside department
     * decomposition plans, ordered by taskseq.
     */
    private void updateCruxNodeEntry(DynamicObject proApp){
        getModel().deleteEntryData("cruxnodeentry");
        DynamicObject project = proApp.getDynamicObject("pro");
        QFilter filter = new QFilter("islatest", "=", "1");
        filter.and(new QFilter("project", "=", project.getPkValue()));
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("belongplantype.plantype", "!=", PlanTypeEnum.DEPTFENJIEPLAN.getValue()));
        // 过滤已拆分任务
        filter.and(new QFilter("relationtask", "=", 0));

        filter.and(new QFilter("tasktype", "=", TASKTYPE_CRUXNODE_ID));
        DynamicObject[] taskArr = BusinessDataServiceHelper.load("pmpt_task", "id,taskseq,name,planendtime,realendtime,majortype,percent,realtimedeviation," +
                "responsibleperson,responsibledept,multicooperationperson,multicooperationdept,version,completionstatus,riskcolor", new QFilter[]{filter}, "taskseq");
        if (taskArr.length > 0) {
            getView().setVisible(Boolean.TRUE, new String[]{"nodelap"});
            // Rows are created in one batch, so row rowIndex always holds taskArr[rowIndex].
            getModel().batchCreateNewEntryRow("cruxnodeentry", taskArr.length);
            for (int rowIndex = 0; rowIndex < taskArr.length; rowIndex++) {
                DynamicObject task = taskArr[rowIndex];
                getModel().setValue("cruxtask", task, rowIndex);
                getModel().setValue("cruxtaskstatus", task.get("completionstatus"), rowIndex);
                getModel().setValue("cruxtaskname", task.getString("name"), rowIndex);
                getModel().setValue("cruxplanendtime", task.get("planendtime"), rowIndex);

            }
            getView().updateView("cruxnodeentry");
            getView().setVisible(Boolean.FALSE, new String[]{"rightarrowap"});
            getView().setVisible(Boolean.FALSE, new String[]{"leftarrowap"});

            if(taskArr.length == 0){
                return;
            }

            // Arrows are hidden first, so with 10 or fewer tasks neither shows. Example: 12 tasks
            // sets beginIndex to "0" and shows only the right arrow.
            if(taskArr.length > 10){
                getPageCache().put("beginIndex","0");
                getView().setVisible(Boolean.TRUE, new String[]{"rightarrowap"});
            }
            updateCruxFlex(taskArr);
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"nodelap"});
        }
    }

    /**
     * Fills one crux row and adds a style for its name cell to the caller's list: riskcolor "01"
     * gives yellow, "02" gives #FD6C6A, any other value adds a style without a back color.
     */
    protected void setCruxTaskDetail(DynamicObject task, int rowIndex, List<CellStyle> styles) {
        getModel().setValue("cruxtaskstatus", task.get("completionstatus"), rowIndex);
        getModel().setValue("cruxtaskname", task.getString("name"), rowIndex);
        getModel().setValue("cruxplanendtime", task.get("planendtime"), rowIndex);
        CellStyle style = new CellStyle();
        style.setRow(rowIndex);
        style.setFieldKey("cruxtaskname");
        String riskColor = task.getString("riskcolor");
        if ("01".equals(riskColor)) {
            style.setBackColor("yellow");
        } else if ("02".equals(riskColor)) {
            style.setBackColor("#FD6C6A");
        }
        styles.add(style);
    }

    /**
     * currency is first set from the pk of currencyfield, or null. When a company and its
     * accounting info resolve, it is set again to the pk of the bd_exratetable loaded by
     * exchangeRateTableID, or null if that table is not found.
     */
    protected void updateProjectCurrencyInfo(DynamicObject project) {
        // 赋项目币种默认值
        DynamicObject currency = (DynamicObject)project.get("currencyfield");
        this.getModel().setValue("currency", currency == null ? null : currency.getPkValue());
        DynamicObject org = (DynamicObject)project.get("currencyfield");
        if (org != null) {
            Map<String, Object> mapOrg = OrgUnitServiceHelper.getCompanyByOrg(org.getLong("id"), false, true);
            if (mapOrg != null && !mapOrg.isEmpty() && mapOrg.get("id") != null) {
                Map<String, Long> map = BaseDataServiceHelper.getBaseAccountingInfo((Long)mapOrg.get("id"));
                if (map != null && !map.isEmpty()) {
                    DynamicObject table = BusinessDataServiceHelper.loadSingle(map.get("exchangeRateTableID"), "bd_exratetable");
                    this.getModel().setValue("currency", table == null ? null : table.getPkValue());
                }
            }
        }
    }


    private void getAllField(Object pkValue) {
        List<HashMap<String, Object>> result = new ArrayList<>();
        // Long text fields sort after all other types; everything else sorts by ascending seq.
        // Example: (seq 1, long text), (seq 3, text), (seq 2, text) sorts to seq 2, seq 3, then
        // seq 1. fieldtype and seq must be non-null on every row.
        Comparator<DynamicObject> dynamicObjectComparator = (d1, d2) -> {
            // 富文本分类处理，拍在后面
            String fieldType1 = (String) d1.get("fieldtype");
            String fieldType2 = (String) d2.get("fieldtype");
            if (!fieldType1.equals(fieldType2)) {
                if (FieldTypeEnum.LONGTEXTTYPE.getValue().equals(fieldType1)) {
                    return 1;
                } else if (FieldTypeEnum.LONGTEXTTYPE.getValue().equals(fieldType2)) {
                    return -1;
                }
            }
            Integer seq1 = (Integer) d1.get("seq");
            Integer seq2 = (Integer) d2.get("seq");
            return seq1 - seq2;
        };

        //立项
        DynamicObject ob = BusinessDataServiceHelper.loadSingle(pkValue, "pmas_pro_approval");
        //变更
        QFilter filter_pro = new QFilter("pro", "=", ob.getDynamicObject("pro").getPkValue());
        QFilter filter_status = new QFilter("billstatus", "=", "C");
        // Dynamic fields come from the newest audited adjustment when one exists, otherwise from
        // the approval itself.
        DynamicObject[] objects = BusinessDataServiceHelper.load("pmas_pro_approvaladjust", "id", new QFilter[]{filter_pro, filter_status}, "version desc");
        if (objects.length > 0) {
            ob = BusinessDataServiceHelper.loadSingle(objects[0].getPkValue(), "pmas_pro_approvaladjust");
        }

        DynamicObjectCollection allFields = ob.getDynamicObjectCollection("entryentity_dynamic");
        if (!allFields.isEmpty()) {
            //按照字段顺序号排序 富文本拍后面
            allFields.sort(dynamicObjectComparator);

                for (DynamicObject field : allFields) {
                    HashMap<String, Object> map = new HashMap<>();
                    String fieldKey = field.getString("fieldkey");
                    map.put("fieldkey", fieldKey);
                    map.put("showname", field.get("fieldname"));
                    map.put("fieldtype", field.get("fieldtype"));
                    map.put("fieldvalue", field.get("fieldvalue"));
                    // Stored as the string "true" or "false"; the cast needs a non-null Boolean.
                    map.put("ismustinput", Boolean.toString(((Boolean) field.get("ismustinput")).booleanValue()));//false-非必填

                    // 专业信息辅助资料字段
                    if (FieldTypeEnum.ASSISTDATATYPE.getValue().equals(field.get("fieldtype"))) {
                        // Assist data fields carry an extra key, the field key plus "_groupId",
                        // holding the group.
                        map.put(fieldKey + "_groupId", field.get("group"));
                    }
                    result.add(map);
                }

        }

        // The cache is written only when at least one field was read, so an empty result leaves
        // any earlier value under this key in place.
        if (this.getPageCache() != null && result.size() > 0) {
            String fieldInfo = JSONObject.toJSONString(result);
            this.getPageCache().put("cache_dynamic_field_info", fieldInfo);
        }

    }

    /**
     * Field JSON passed in by the opening form wins over the page cache and is copied into it.
     * Returns null when neither holds text. Every value comes back as a string through getString,
     * so fieldvalue and the group id lose their original types.
     */
    protected List<HashMap<String, Object>> getAllFieldFromCache() {
        String customParam = (String) this.getView().getFormShowParameter().getCustomParam("cache_dynamic_field_info");
        String info;
        List result = null;
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(customParam)) {
            info = customParam;
            this.getPageCache().put("cache_dynamic_field_info", info);
        } else {
            info = this.getPageCache().get("cache_dynamic_field_info");
        }

        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(info)) {
            JSONArray parse = (JSONArray) JSONArray.parse(info);
            result = new ArrayList(10);

            for (int i = 0; i <= parse.size() - 1; ++i) {
                JSONObject o = (JSONObject) parse.get(i);
                HashMap<String, Object> temp = new HashMap();
                Iterator keyIter = o.keySet().iterator();

                while (keyIter.hasNext()) {
                    String str = (String) keyIter.next();
                    temp.put(str, o.getString(str));
                }

                result.add(temp);
            }
        }

        return result;
    }


    /**
     * Opens pmas_dynamicfield inside professionalpanelap, passing the field JSON under the same
     * key getAllFieldFromCache reads; field_enable is passed as the string "false".
     */
    private void createSpecPanel(String info) {
        this.getView().setVisible(Boolean.TRUE, new String[]{"professionalpanelap"});
        Map<String, Object> map = new HashMap();
        map.put("formId", "pmas_dynamicfield");
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
        parameter.getCustomParams().put("cache_dynamic_field_info", info);
        parameter.getCustomParams().put("field_enable", "false");

        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("professionalpanelap");
        this.getView().showForm(parameter);
    }

}
