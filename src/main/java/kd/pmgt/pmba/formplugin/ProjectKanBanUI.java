/*
 * Builds a read-only project dashboard from the project approval whose id arrives in the custom
 * parameter proAppId, and reloads it both on bind and on the refresh operation. A fixed chain of
 * loaders each clears and refills its own entries or header fields from audited bills:
 * supervision, base data with milestones and dynamic fields, contracts and pie charts, team,
 * objectives, fund, schemes, budgets and files. initContractData has to run after initBaseData,
 * because the contract totals read the project currency and rate table that initBaseData sets.
 * Nine tab buttons switch which of nine flex panels is visible, while hyperlink and row-click
 * handlers open linked bills or toggle detail entries. The page cache carries state between
 * events: contract totals for the pie charts, the milestone window start, the dynamic-field JSON
 * and the ids of the currently expanded budget and supervision rows.
 */
package kd.pmgt.pmba.formplugin;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.CellStyle;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.url.UrlService;
import kd.pmgt.pmba.formplugin.base.AbstractPmbaFormPlugin;
import kd.pmgt.pmbs.common.enums.AuditStatusEnum;
import kd.pmgt.pmbs.common.enums.BillTypeEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.CompletionStatusEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.FieldTypeEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.PlanTypeEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.SupervisionIdentTypeEnum;
import kd.pmgt.pmbs.common.enums.TeamAdjustTypeEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.OpenPageUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Project dashboard form. It loads an approval's project data into entries grouped by tab, and
 * each tab is a button area paired with a flex panel.
 *
 * Form plugin that lists a project's tasks and fills attachment entries for its approval, process
 * documents, adjustments and audits. It also listens for hyperlink and row clicks.
 *
 * Project kanban form plugin: loads the project's budget and supervision data into the form's
 * entries, with helpers for saving files to temporary URLs and building budget rows.
 *
 * Form plugin that fills the project kanban from a project approval: plan dates, leader, stages,
 * close dates, crux node tasks and dynamic professional fields.
 *
 * Form plugin for the project kanban page. It opens the linked bills from hyperlink cells and
 * toggles the detail entries for budget rows and supervision rows.
 */
public class ProjectKanBanUI extends AbstractPmbaFormPlugin implements HyperLinkClickListener, RowClickEventListener {

	/**
	 * Only the catch blocks in initProFileData write to this logger. Each one records the stack
	 * trace of a failed attachment transfer before the form falls back to an empty attachment list
	 * for that row.
	 */
	private static final Log logger = LogFactory.getLog(ProjectKanBanUI.class);
	
	private static final String CURRENCY = "currency";

	private static final String CACHE_DYNAMIC_FIELD_INFO = "cache_dynamic_field_info";

	private static final String GROUPID_SUBFIX_KEY = "_groupId";

	private static final String DYNAMIC_FIELD_OUT_CONTAINER = "professionalpanelap";

	
	//控制按钮区域
	private static final String WORKSPV_BTN           = "workspvbuttonap";
	/**
	 * Keys of the tab button areas. afterBindData selects either the base button or the
	 * supervision button. The same nine keys are repeated as literals in registerListener, click
	 * and changeButtonStyle, so a tab added here also has to be added in those three places.
	 */
	private static final String BASEBUTTONAP          = "basebuttonap";
	private static final String TEAMBUTTONAP          = "teambuttonap";
	private static final String OBJEBUTTONAP          = "objebuttonap";
	private static final String FUNDBUTTONAP          = "fundbuttonap";
	private static final String PROGBUTTONAP          = "progbuttonap";
	private static final String CONTRACTBUTTONAP      = "contractbuttonap";
	
	private static final String PROBUDGET_BTN         = "probudgetbuttonap";
	private static final String PROFILE_BTN           = "profilebuttonap";
	
	//控制界面
	private static final String WORKSPV_FLEXPANEL = "workspvflexpanelap";
	
	/**
	 * Keys of the flex panels, paired one to one with the button keys above. setVisibleFlexPanel
	 * keeps its own literal list of all nine, shows one and hides the other eight.
	 */
	private static final String BASEFLEXPANELAP        = "baseflexpanelap";
	private static final String TEAMFLEXPANELAP        = "teamflexpanelap";
	private static final String OBJEFLEXPANELAP        = "objeflexpanelap";
	private static final String FUNDFLEXPANELAP        = "fundflexpanelap";
	private static final String PROGFLEXPANELAP        = "progflexpanelap";
	private static final String CONTRACTFLEXPANELAP    = "contractflexpanelap";
	
	private static final String PROBUDGET_FLEXPANEL    = "probudgetflexpanelap";
	private static final String PROFILE_FLEXPANEL      = "profileflexpanelap";
	
	/**
	 * Keys of the milestone strip. updateCruxFlex appends a slot index from 0 to 9 to the colorap,
	 * tasknamelabel, planendtimeap and cruxtasknodeap prefixes, which gives ten fixed slots.
	 */
	private static final String RIGHTARROWAP           = "rightarrowap";
	private static final String LEFTARROWAP            = "leftarrowap";
	private static final String COLORAP                = "colorap";
	private static final String TASKNAMELABEL          = "tasknamelabel";
	private static final String PLANENDTIMEAP          = "planendtimeap";
	private static final String CRUXTASKNODEAP         = "cruxtasknodeap";
	private static final String NODELAP                = "nodelap";
	
	/**
	 * Font colour that setBtnClickStyle gives the selected tab button, together with a 2px left
	 * border in the same colour. setBtnUnClickStyle gives UNCLICKCOLOR and no visible border to
	 * every other tab button.
	 */
	private static final String CLICKCOLOR             = "#5e80eb";
	private static final String UNCLICKCOLOR           = "#000000";
	
	private static final String SPV_ENTRYENTITY       = "spventryentity";
	private static final String CRUXNODE_ENTRYENTITY  = "cruxnodeentry";
	private static final String NOWTEAM_ENTRYENTITY   = "nowteamentry";
	private static final String CHTEAM_ENTRYENTITY    = "chteamentry";
	private static final String OUTNOWTEAM_ENTRYENTITY = "outnowteamentry";
	private static final String OUTCHTEAM_ENTRYENTITY  = "outchteamentry";
	private static final String PROOBJECTIVE_ENTRYENTITY = "proobjectiveentry";
	
	private static final String FUND_ENTRYENTITY        = "fundentry";
	private static final String PROSCHEME_ENTRYENTITY   = "proschemeentry";
	private static final String INBUDGET_ENTRYENTITY    = "inbudgetentry";
	private static final String OUTBUDGET_ENTRYENTITY   = "outbudgetentry";
	private static final String PERFORMBILL_ENTRYENTITY = "performbillentry";
	private static final String APPDATA_ENTRYENTITY     = "approdataentry";
	private static final String PROCESSFILE_ENTRYENTITY = "processfileentry";
	private static final String APPROVALFILE_ENTRYENTITY = "approvalfileentry";
	private static final String AUDITFILE_ENTRYENTITY   = "auditfileentry";
	private static final String PROAUDITFILE_ENTRYENTITY = "proauditfileentry";
	private static final String BILLLISTID              = "billlistap";
	private static final String RECORD_ENTRYENTITY      = "recordentryentity";
	/**
	 * The literal values of these keys match the page-cache keys used by viewSuperVisionHyperLink
	 * and checkBill. Each key holds the pk of the supervision row or budget row whose detail entry
	 * is currently expanded.
	 */
	private static final String VIEWBILLID              = "viewbillId";
	private static final String BUDGETCURRENCY          = "budgetcurrency";
	private static final String CHECKBILLID             = "checkbillid";
	
	//里程碑任务类型
	private static final Object TASKTYPE_CRUXNODE_ID = 681750946157443072L;
	
	/**
	 * Name of the attachment panel on the source bills. Every
	 * AttachmentServiceHelper.getAttachments call in initProFileData passes the same value as a
	 * literal.
	 */
	private static final String SOURCE_ATTACHMENT_PANEL_NAME = "attachmentpanel";
	
	/**
	 * saveAsTempFile uses fileService to read the stored bytes of an existing attachment by its
	 * path. It then uses tempFileCache to republish those bytes under a temporary URL that
	 * expires, so the copied attachments do not point back at the source bill's files.
	 */
	private static final FileService fileService = FileServiceFactory.getAttachmentFileService();
	private static final TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();

	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The custom parameter proAppId is the only input. When it is absent, no loader runs, the
		// supervision button is hidden and the base-information tab is selected.
		Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
		Object id = param.get("proAppId");
		boolean isDefaultShowWorkSpv = false;
		if (id != null) {
			DynamicObject proApp = BusinessDataServiceHelper.loadSingle(id, "pmas_pro_approval");
			// The supervision loader runs first because its result decides the default tab. It
			// returns true only when at least one supervision row is neither hidden nor deleted.
			isDefaultShowWorkSpv = initSupervisionData(proApp);
			
			initBaseData(proApp);//初始化基础信息
			 
			initContractData(proApp);//初始化合同信息
			
			initProjectTeamData(proApp);//初始化团队信息
			initProObjectiveData(proApp);//初始化项目目标和成效
			initFundData(proApp);//初始化资金
			
			initProSchemeData(proApp);//初始化进度计划
			initProBudgetData(proApp);//初始化项目预算
			initProFileData(proApp);//初始化项目文件
			
		}
		// 判断是否默认显示工作督办
        if(!isDefaultShowWorkSpv) {
            getView().setVisible(false, new String[] { WORKSPV_BTN});//隐藏工作督办按钮
            setBtnClickStyle(BASEBUTTONAP);//切换基本信息tab
            setVisibleFlexPanel(BASEFLEXPANELAP);//显示基本信息对应的flexPanel
        }else {            	
        	setBtnClickStyle(WORKSPV_BTN);
            setVisibleFlexPanel(WORKSPV_FLEXPANEL);
        }
		
	}
	
	
	
	
	
	/**
	 * 数据加载==========================================================
	 * 
	 */
	
	// 资金信息
	private void initFundData(DynamicObject proApp) {
		// The entry is cleared before the lookup. A project with no valid fund source therefore
		// ends with an empty fund grid rather than keeping rows from an earlier load.
		getModel().deleteEntryData(FUND_ENTRYENTITY);
		DynamicObject project = proApp.getDynamicObject("pro");
		// 查询项目有效的资金来源
		QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
		projectFilter.and(new QFilter("isvalid", "=", true));
		// This first query fetches only the id of the project's valid fund source. The second
		// loadSingle then reads the full record through its entity type, so that the fundentry
		// collection and its fields are available.
		DynamicObject fundSource = BusinessDataServiceHelper.loadSingle("pmas_projfundsource", "id", new QFilter[] {projectFilter});
		if (fundSource != null) {
			//加载完整的资金来源信息
			fundSource = BusinessDataServiceHelper.loadSingle(fundSource.getPkValue(), EntityMetadataCache.getDataEntityType("pmas_projfundsource"));
			DynamicObjectCollection fundEntry = fundSource.getDynamicObjectCollection(FUND_ENTRYENTITY);
			if (fundEntry != null && fundEntry.size() > 0) {
				// batchCreateNewEntryRow creates rows 0 to n-1 up front, so each source row i can
				// be written directly to model row i. The beginInit/endInit pair around the writes
				// makes them count as initialisation rather than user edits.
				getModel().batchCreateNewEntryRow(FUND_ENTRYENTITY, fundEntry.size());
				getModel().beginInit();
				for(int i=0;i<fundEntry.size();i++) {
					DynamicObject fundObject = fundEntry.get(i);
					getModel().setValue("sourcetype", fundObject.get("sourcetype"), i);
					getModel().setValue("formofinvest", fundObject.get("formofinvest"), i);
					getModel().setValue("amount", fundObject.get("amount"), i);
					getModel().setValue("oldamount", fundObject.get("oldamount"), i);
					getModel().setValue("diffamount", fundObject.get("diffamount"), i);
					getModel().setValue("investcurrency", fundObject.get("investcurrency"), i);
					getModel().setValue("scale", fundObject.get("scale"), i);
					// The source field is called note, but it is written to the grid column
					// funddescription. In the team entry, note is a different column.
					getModel().setValue("funddescription", fundObject.get("note"), i);
				}
				getModel().endInit();
				getView().updateView(FUND_ENTRYENTITY);//更新界面数据
			}
		}
	}
	

	//加载团队信息
	private void initProjectTeamData(DynamicObject proApp) {
		//当前项目组成员clear
		getModel().deleteEntryData(NOWTEAM_ENTRYENTITY);
		// 清空当前外部清单界面数据
		getModel().deleteEntryData(OUTNOWTEAM_ENTRYENTITY);
		// 清空变更项目组界面数据
		getModel().deleteEntryData(CHTEAM_ENTRYENTITY);
		// 清空变更外部项目组界面数据
		getModel().deleteEntryData(OUTCHTEAM_ENTRYENTITY);
		// All four team entries are cleared first because loadData and loadOutData only append
		// rows with createNewEntryRow. Without the clear, a refresh would duplicate every member
		// and every adjustment.
		DynamicObject project = proApp.getDynamicObject("pro");
		// loadData has to fill the current-team entry before it builds the change rows.
		// checkIsNowMember reads nowteamentry back from the model to decide which change rows to
		// colour.
		loadData(project.getPkValue());
		loadOutData(project.getPkValue());
		getView().updateView(NOWTEAM_ENTRYENTITY);//更新界面数据
		getView().updateView(OUTNOWTEAM_ENTRYENTITY);//更新外部当前项目组
		getView().updateView(CHTEAM_ENTRYENTITY);//更新界面数据
		getView().updateView(OUTCHTEAM_ENTRYENTITY);//更新外部变更项目组的数据
	}
	
	private void loadData(Object project) {
		QFilter filter = new QFilter("project", QCP.equals, project);
		// The current team rows come back ordered by seqno, and each row is appended in that
		// order. The grid order therefore follows the stored sequence numbers.
		DynamicObjectCollection members = QueryServiceHelper.query("pmas_nowteam", "id,project,seqno,member,ischarge,role,telno,description", new QFilter[] {filter}, "seqno");
		for(DynamicObject member : members) {
			int rowIndex = getModel().createNewEntryRow(NOWTEAM_ENTRYENTITY);
			getModel().setValue("member", member.get("member"), rowIndex); // 人员
            getModel().setValue("role", member.get("role"), rowIndex); // 角色
            getModel().setValue("telno", member.get("telno"), rowIndex); // 联系电话
            getModel().setValue("ischarge", member.get("ischarge"), rowIndex); // 项目负责人
            getModel().setValue("note", member.get("description"), rowIndex); // 备注
		}
		// The merged adjustment list is sorted by its date field, newest first, so the change grid
		// lists the most recent changes at the top.
		List<HashMap<String, Object>> adjustEntries = getAdjustEntries(project);
		//给成员变更着色(当前处于项目组的)
		EntryGrid entryGrid = this.getControl(CHTEAM_ENTRYENTITY);
		for(HashMap<String, Object> entry : adjustEntries) {
			int rowIndex = getModel().createNewEntryRow(CHTEAM_ENTRYENTITY);
			DynamicObject member = (DynamicObject) entry.get("chmember");
			DynamicObject role = (DynamicObject)entry.get("chrole");
			getModel().setValue("chmember", member, rowIndex);
			getModel().setValue("chrole", role, rowIndex);
			getModel().setValue("chtelno", entry.get("chtelno"), rowIndex);
			getModel().setValue("chnote", entry.get("chnote"), rowIndex);
			getModel().setValue("ischargech", entry.get("ischargech"), rowIndex);
			getModel().setValue("chchangetype", entry.get("chchangetype"), rowIndex);
			getModel().setValue("date", entry.get("date"), rowIndex);
			getModel().setValue("prerole", entry.get("prerole"), rowIndex);
			// Every change row whose member is still in the current team gets the #00FFFF
			// background, not just that member's latest row. The external grid in loadOutData
			// colours only the newest matching row.
			boolean hasAdjust = checkIsNowMember(member);
			if(hasAdjust) {
				entryGrid.setRowBackcolor("#00FFFF", new int[] { rowIndex });
			}
		}
	}
	
	private void loadOutData(Object project) {
		QFilter filter = new QFilter("project", QCP.equals, project);
		// External members are plain strings, not user references. The later matching in
		// checkIsLastAdjust compares the member text with StringUtils.equals.
		DynamicObjectCollection outMembers = QueryServiceHelper.query("pmas_outnowteam", "project, seqno, member, role, telno, description", new QFilter[] {filter}, "seqno");
		for(DynamicObject member: outMembers) {
			int rowIndex = getModel().createNewEntryRow(OUTNOWTEAM_ENTRYENTITY);
			getModel().setValue("outmember", member.get("member"), rowIndex); // 外部人员
			getModel().setValue("outrole", member.get("role"), rowIndex); // 外部角色
			getModel().setValue("outtelno", member.get("telno"), rowIndex); // 外部联系电话
			getModel().setValue("outnote", member.get("description"), rowIndex); // 外部备注
		}
		List<HashMap<String, Object>> outAdjustEntries = getOutAdjustEntries(project);
		EntryGrid entryGrid = this.getControl(OUTCHTEAM_ENTRYENTITY);
		//逐个设置着色
		for (HashMap<String, Object> entry : outAdjustEntries) {
			int rowIndex = getModel().createNewEntryRow(OUTCHTEAM_ENTRYENTITY);
			String outAdjustMember = (String)entry.get("outchmember");
			getModel().setValue("outchmember", outAdjustMember, rowIndex); // 外部变更人员
			getModel().setValue("outchrole", entry.get("outchrole"), rowIndex); // 外部变更角色
			getModel().setValue("outchtelno", entry.get("outchtelno"), rowIndex); // 外部变更联系电话
			getModel().setValue("outchnote", entry.get("outchnote"), rowIndex); // 外部变更人员备注                  
			getModel().setValue("outchchangetype", entry.get("outchchangetype"), rowIndex); // 外部变更人员类型
			getModel().setValue("outdate", entry.get("outdate"), rowIndex); // 外部变更日期
			getModel().setValue("outprerole", entry.get("outprerole"), rowIndex); // 外部变更前角色
			//汇总显示的行且当前已经是成员才显示  判断时间为最大的才显示
			boolean hasAdjust = checkIsLastAdjust(outMembers, entry,outAdjustEntries);
			if(hasAdjust) {
				entryGrid.setRowBackcolor("#00FFFF", new int[] {rowIndex});
			}
		}
	}
	
	/**
	 * from项目团队变更
	 * 获取最近的变更人数据已经完成的加签变更
	 * @param project
	 */
	private List<HashMap<String, Object>> getOutAdjustEntries(Object project) {
		// Merges two sources into one list of maps keyed like the outchteamentry fields. The first
		// source is audited pmas_teamadjust bills of the ADJUST type; the second is audited and
		// fully approved pmas_addtmemberbill bills. Every entry row takes its bill's auditdate as
		// outdate.
		List<HashMap<String, Object>> adjustEntries = new ArrayList<>();
		String selectors = "id,auditdate,type,description,chteamouterentry,chteamouterentry.id,chteamouterentry.outchmember,chteamouterentry.outchrole,chteamouterentry.outchtelno,chteamouterentry.outchnote,chteamouterentry.outchangetype,chteamouterentry.outchprerole";
		QFilter filter1 = new QFilter("project", QCP.equals, project);
		QFilter filter2 = new QFilter("type", QCP.equals, BillTypeEnum.ADJUST.getValue());
		QFilter filter3 = new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
		DynamicObject[] adjusts = BusinessDataServiceHelper.load("pmas_teamadjust", selectors,
				new QFilter[] { filter1, filter2, filter3 }, "auditdate desc");
		for (DynamicObject obj : adjusts) {
			//变更时间
			Object auditDate = obj.get("auditdate");
			//项目组成员列表
			DynamicObjectCollection outTeamEntries = obj.getDynamicObjectCollection("chteamouterentry");
			for (DynamicObject entry : outTeamEntries) {
				HashMap<String, Object> outMemberMap = new HashMap<String, Object>();
				// The member and role are stored with getString, so later comparisons work on
				// text.
				outMemberMap.put("outchmember", entry.getString("outchmember"));
				outMemberMap.put("outchrole", entry.getString("outchrole"));
				outMemberMap.put("outchtelno", entry.get("outchtelno"));
				outMemberMap.put("outchnote", entry.get("outchnote"));
				outMemberMap.put("outchchangetype", entry.get("outchangetype"));
				outMemberMap.put("outdate", auditDate);
				//获取该行的原本的数据
				outMemberMap.put("outprerole", entry.get("outchprerole"));
				adjustEntries.add(outMemberMap);
			}
		}
		
		//获取已审核的加签单
		QFilter proFilter = new QFilter("project", QCP.equals, project);//项目为当前项目
		// billstatus CHECKED and auditstatus AUDITED are both required, so an add-member bill that
		// is only partly through approval contributes no rows.
		proFilter.and("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());// 已审核
		proFilter.and("auditstatus", QCP.equals, AuditStatusEnum.AUDITED.getValue());//审核完成
		DynamicObject[] addTeamBills = BusinessDataServiceHelper.load("pmas_addtmemberbill",
				"id,billstatus,auditstatus,auditdate,applytime,project,opinion,outtmemberentry.id,"
						+ "outtmemberentry.outmember,outtmemberentry.outrole,outtmemberentry.outtelno,"
						+ "outtmemberentry.outnote",
				new QFilter[] { proFilter });
		//加入下面的成员
		for(DynamicObject addmember : addTeamBills){
			//变更时间
			Object auditDate = addmember.get("auditdate");
			//项目组成员列表
			DynamicObjectCollection outMemberEntries = addmember.getDynamicObjectCollection("outtmemberentry");
			for(DynamicObject entry : outMemberEntries) {
				HashMap<String, Object> memberMap = new HashMap<String, Object>();
				//添加人
				memberMap.put("outchmember", entry.get("outmember"));
				//角色
				memberMap.put("outchrole", entry.get("outrole"));
				//电话
				memberMap.put("outchtelno", entry.get("outtelno"));
				//备注
				memberMap.put("outchnote", entry.get("outnote"));
				//变更方式
				memberMap.put("outchchangetype", TeamAdjustTypeEnum.APPLY_IN.getValue());
				//变更时间
				memberMap.put("outdate",auditDate);
				// An add-member row has no previous role, so outprerole is set explicitly to null.
				// Every map then has the same keys as the adjustment rows.
				memberMap.put("outprerole", null);
				adjustEntries.add(memberMap);
			}
		}	
		// 以变更时间降序排序
		adjustEntries = adjustEntries.stream().sorted(
				Comparator.comparing((HashMap<String, Object> entry) -> ((Date) entry.get("outdate"))).reversed()).collect(Collectors.toList());
		return adjustEntries;
	}
	
    /**
     * 获取当前是否为最大的变更
     * @param outMembers
     * @param entryAdjust
     * @param outAdjustEntries
     * @return
     */
	private boolean checkIsLastAdjust(DynamicObjectCollection outMembers, HashMap<String, Object> entryAdjust,List<HashMap<String, Object>> outAdjustEntries) {
		// Example: member "A" has rows dated day 3 and day 5 and is in the current team, so only
		// the day-5 row returns true. If two of A's rows share day 5, both return true. If A is
		// not in the current team, all of A's rows return false.
		String outAdjustMember = (String)entryAdjust.get("outchmember");
		//过滤获取同一个人变更的记录
		outAdjustEntries = outAdjustEntries.stream().filter((item)-> {
			return StringUtils.equals((String)item.get("outchmember"), outAdjustMember);
		}).collect(Collectors.toList());
		// An empty current external team means no change row can belong to a current member, so
		// the method returns false before any date arithmetic.
		if(CollectionUtils.isEmpty(outMembers)) {
			return false;
		}
		boolean exists = outMembers.stream().anyMatch((outManObj) ->{
			return StringUtils.equals(outManObj.getString("member"), outAdjustMember);
		});
		//同一个人在当前的项目组中
		if(!exists) {
			return false;
		}
		//获取外部人员变更最大时间的记录
		long maxOutdata = outAdjustEntries.stream().mapToLong(item -> {
			if (item.get("outdate") == null) {
				return 0;
			}
			return  ((Date) item.get("outdate")).getTime();
		}).max().getAsLong();
		long currentOutDate = entryAdjust.get("outdate") == null ? 0 : ((Date)entryAdjust.get("outdate")).getTime();
		// Both timestamps are wrapped in BigDecimal and compared with compareTo. Because both are
		// whole millisecond counts, this gives the same result as comparing the two long values
		// directly.
		return new BigDecimal(currentOutDate).compareTo(new BigDecimal(maxOutdata)) == 0;
	}

	/**
	 * from项目团队变更
	 * 获取最近的变更人数据已经完成的加签变更
	 * @param project 当前项目
	 */
	@NotNull
	private List<HashMap<String, Object>> getAdjustEntries(Object project) {
		// Internal counterpart of getOutAdjustEntries. Members and roles stay DynamicObject
		// references so they can be written straight into the chteamentry base-data fields, and
		// the result is sorted by date, newest first.
		List<HashMap<String, Object>> adjustEntries = new ArrayList<>();
		String selectors = "id,auditdate,type,description,chteamentry,chteamentry.id,chteamentry.chmember,chteamentry.chrole,chteamentry.ischargech,chteamentry.chtelno,chteamentry.chnote,chteamentry.changetype,chteamentry.prerole";
		QFilter filter1 = new QFilter("project", QCP.equals, project);
		QFilter filter2 = new QFilter("type", QCP.equals, BillTypeEnum.ADJUST.getValue());
		QFilter filter3 = new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
		DynamicObject[] adjusts = BusinessDataServiceHelper.load("pmas_teamadjust", selectors,
				new QFilter[] { filter1, filter2, filter3 }, "auditdate desc");
		for (DynamicObject obj : adjusts) {
			//变更时间
			Object auditDate = obj.get("auditdate");
			//项目组成员列表
			DynamicObjectCollection teamEntries = obj.getDynamicObjectCollection("chteamentry");
			for (DynamicObject entry : teamEntries) {
				//成员信息
				DynamicObject member = entry.getDynamicObject("chmember");
				//角色信息
				DynamicObject role = entry.getDynamicObject("chrole");
				HashMap<String, Object> memberMap = new HashMap<String, Object>();
				// The member reference is kept as an object because checkIsNowMember later matches
				// it against current members by pk.
				memberMap.put("chmember", member);
				memberMap.put("chrole", role);
				
				memberMap.put("chtelno", entry.get("chtelno"));
				memberMap.put("chnote", entry.get("chnote"));
				memberMap.put("ischargech", entry.get("ischargech"));
				memberMap.put("chchangetype", entry.get("changetype"));
				memberMap.put("date",auditDate);
				memberMap.put("prerole", entry.get("prerole"));
				adjustEntries.add(memberMap);
			}
		}
		//获取已审核的加签单
		QFilter proFilter = new QFilter("project", QCP.equals, project);//项目为当前项目
		proFilter.and("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());// 已审核
		proFilter.and("auditstatus", QCP.equals, AuditStatusEnum.AUDITED.getValue());//审核完成
		DynamicObject[] addTeamBills = BusinessDataServiceHelper.load("pmas_addtmemberbill",
				"id,billstatus,auditstatus,auditdate,applytime,project,opinion,tmemberentry.id,"
						+ "tmemberentry.member,tmemberentry.role,tmemberentry.telno,"
						+ "tmemberentry.note",
				new QFilter[] { proFilter });
		//加入下面的成员
		for(DynamicObject addmember : addTeamBills){
			//变更时间
			Object auditDate = addmember.get("auditdate");
			//项目组成员列表
			DynamicObjectCollection memberEntries = addmember.getDynamicObjectCollection("tmemberentry");
			for(DynamicObject entry : memberEntries) {
				//成员信息
				DynamicObject member = entry.getDynamicObject("member");
				//角色信息
				DynamicObject role = entry.getDynamicObject("role");
				HashMap<String, Object> memberMap = new HashMap<String, Object>();
				memberMap.put("chmember", member);
				memberMap.put("chrole", role);
				memberMap.put("chtelno", entry.get("telno"));
				memberMap.put("chnote", entry.get("note"));
				// Add-member bills carry no charge flag, so these rows are recorded as not in
				// charge. Only adjustment bills supply ischargech.
				memberMap.put("ischargech",false);
				memberMap.put("chchangetype", TeamAdjustTypeEnum.APPLY_IN.getValue());
				memberMap.put("date",auditDate);
				memberMap.put("prerole", null);
				adjustEntries.add(memberMap);
			}
		}
		// 以变更时间降序排序
		adjustEntries = adjustEntries.stream().sorted(
				Comparator.comparing((HashMap<String, Object> entry) -> ((Date) entry.get("date"))).reversed()).collect(Collectors.toList());
		return adjustEntries;
	}

    private boolean checkIsNowMember(DynamicObject member) {
        // A change row without a member is never coloured. Otherwise the method counts
        // current-team rows whose member pk equals this one, so the current-team entry has to be
        // loaded before this is called.
        if (member == null) {
            return false;
        }
        DynamicObjectCollection entries = this.getModel().getEntryEntity("nowteamentry");
        long count = entries.stream().filter(o -> member.getPkValue().equals(o.getDynamicObject("member").getPkValue())).count();
        return count > 0L;
    }

    /**
     * One row is added per scheme with progstatus not "B" and billstatus "C". The schemenumber
     * column holds the scheme pk so a hyperlink or the viewscheme operation can find the bill
     * later.
     */
    private void initProSchemeData(DynamicObject proApp) {
        this.getModel().deleteEntryData("proschemeentry");
        DynamicObject project = proApp.getDynamicObject("pro");
        QFilter proFilter = new QFilter("project", "=", project.getPkValue());
        proFilter.and(new QFilter("progstatus", "!=", "B"));
        proFilter.and(new QFilter("billstatus", "=", "C"));
        String fields = String.join(",", "progstatus", "programme");
        DynamicObject[] proSchemes = BusinessDataServiceHelper.load("pmas_projectprogramme", fields, new QFilter[]{proFilter});
        if (proSchemes != null && proSchemes.length > 0) {
            this.getModel().batchCreateNewEntryRow("proschemeentry", proSchemes.length);
            this.getModel().beginInit();
            for(int i = 0; i < proSchemes.length; ++i) {
                this.getModel().setValue("progstatus", proSchemes[i].get("progstatus"), i);
                this.getModel().setValue("schemenumber", proSchemes[i].getPkValue(), i);
                if (i == 0) {
                    // Without a row index, setValue writes the header field. The programme panel
                    // starts by showing the first scheme's text, and the viewscheme operation in
                    // afterDoOperation swaps in the text of the row the user picks.
                    this.getModel().setValue("programme", proSchemes[i].get("programme"));
                }
            }

            this.getModel().endInit();
        } else {
            // When no scheme matches, the schemelap control is hidden. The view is still refreshed
            // below, so the cleared entry is shown as empty.
            this.getView().setVisible(Boolean.FALSE, new String[]{"schemelap"});
        }

        this.getView().updateView("proschemeentry");
    }

    /**
     * Mirrors initProSchemeData for objectives. The billnumber column holds the objective pk for
     * the hyperlink and for viewproobjective, and the header objective field shows the first row's
     * text.
     */
    private void initProObjectiveData(DynamicObject proApp) {
        this.getModel().deleteEntryData("proobjectiveentry");
        DynamicObject project = proApp.getDynamicObject("pro");
        QFilter proFilter = new QFilter("project", "=", project.getPkValue());
        proFilter.and(new QFilter("objstatus", "!=", "B"));
        proFilter.and(new QFilter("billstatus", "=", "C"));
        String fields = String.join(",", "objstatus", "objective");
        DynamicObject[] proObjectives = BusinessDataServiceHelper.load("pmas_projectobjective", fields, new QFilter[]{proFilter});
        if (proObjectives != null && proObjectives.length > 0) {
            this.getModel().batchCreateNewEntryRow("proobjectiveentry", proObjectives.length);
            this.getModel().beginInit();
            for(int i = 0; i < proObjectives.length; ++i) {
                this.getModel().setValue("objstatus", proObjectives[i].get("objstatus"), i);
                this.getModel().setValue("billnumber", proObjectives[i].getPkValue(), i);
                if (i == 0) {
                    this.getModel().setValue("objective", proObjectives[i].get("objective"));
                }
            }

            this.getModel().endInit();
        } else {
            // When no objective matches, advconap is hidden. The proobjectiveentry entry has
            // already been cleared above.
            this.getView().setVisible(Boolean.FALSE, new String[]{"advconap"});
        }

        this.getView().updateView("proobjectiveentry");
    }

	/**
	 * Reloads the attachment entries of the form from the project approval, its process documents,
	 * adjustments and audits, and then filters the task list of the project.
	 */
	private void initProFileData(DynamicObject proapp) {
		// The five attachment entries are cleared because the sections below add rows directly to
		// the entry collections and never reuse existing rows.
		this.getModel().deleteEntryData("approdataentry");
		this.getModel().deleteEntryData("processfileentry");
		this.getModel().deleteEntryData("approvalfileentry");
		this.getModel().deleteEntryData("auditfileentry");
		this.getModel().deleteEntryData("proauditfileentry");
		DynamicObject kind = proapp.getDynamicObject("kind");
		DynamicObject project = proapp.getDynamicObject("pro");
		// control setting of the project kind
		QFilter kindFilter = new QFilter("projectkind", "=", kind.getPkValue());
		DynamicObject proKindCtrlSetting = BusinessDataServiceHelper.loadSingle("pmbs_prokindctrlsetting",
				"attachtype,necessary,filetype,mustrecord", new QFilter[] { kindFilter });
		// attachment type -> necessary
		DynamicObjectCollection appAttachTypeSettingCols = proKindCtrlSetting == null ? null : proKindCtrlSetting
				.getDynamicObjectCollection("attachtypeentry");
		Map<Object, Integer> appattachTypeId2MustInputMap = new HashMap<>();
		if (appAttachTypeSettingCols != null && appAttachTypeSettingCols.size() > 0) {
			for (DynamicObject appAttachTypeSettingObj : appAttachTypeSettingCols) {
				if (appAttachTypeSettingObj != null && appAttachTypeSettingObj
						.getDynamicObject("attachtype") != null) {
					// The map goes from attachment type pk to its necessary flag. If two setting
					// rows name the same type, the later row overwrites the earlier one.
					appattachTypeId2MustInputMap.put(
							appAttachTypeSettingObj.getDynamicObject("attachtype")
									.getPkValue(),
							appAttachTypeSettingObj.getInt("necessary"));
				}
			}
		}
		// file type -> must record
		DynamicObjectCollection fileTypeCols = proKindCtrlSetting == null ? null : proKindCtrlSetting
				.getDynamicObjectCollection("filetypeentry");
		Map<Object, Integer> fileTypeId2MustInputMap = new HashMap<>();
		if (fileTypeCols != null && fileTypeCols.size() > 0) {
			for (DynamicObject fileTypeObj : fileTypeCols) {
				if (fileTypeObj != null && fileTypeObj
						.getDynamicObject("filetype") != null) {
					fileTypeId2MustInputMap.put(
							fileTypeObj.getDynamicObject("filetype").getPkValue(),
							fileTypeObj.getInt("mustrecord"));
				}
			}
		}
		// approval data of the project approval
		DynamicObjectCollection attachFileCols = proapp
				.getDynamicObjectCollection("attachtypeentry");
		DynamicObjectCollection approDataEntryCols = this.getModel()
				.getEntryEntity("approdataentry");
		DynamicObjectType approDataEntryDT = approDataEntryCols.getDynamicObjectType();
		// One approval-data row is built per attachtypeentry row on the approval, reusing that
		// row's pk as its id. The files are copied only as references to the same attachment base
		// data, with no temporary copies, unlike the sections below.
		for (DynamicObject attachFileObj : attachFileCols) {
			DynamicObject approDataEntryObj = new DynamicObject(approDataEntryDT);
			approDataEntryObj.set("id", attachFileObj.getPkValue());
			DynamicObject attachType = attachFileObj
					.getDynamicObject("attachtype");
			approDataEntryObj.set("appattachtype", attachType);
			approDataEntryObj.set("appnecessary", appattachTypeId2MustInputMap.get(attachType.getPkValue()));

			DynamicObjectCollection attachFileEntryCols = attachFileObj.getDynamicObjectCollection("upfile");
			DynamicObjectCollection appAttachFileCols = approDataEntryObj
					.getDynamicObjectCollection("appattachfile");
			DynamicObjectType appAttachFileDT = appAttachFileCols.getDynamicObjectType();
			for (DynamicObject attachFileEntryObj : attachFileEntryCols) {
				DynamicObject appAttachFileObj = new DynamicObject(appAttachFileDT);
				appAttachFileObj.set("fbasedataid", attachFileEntryObj.getDynamicObject("fbasedataid"));
				appAttachFileCols.add(appAttachFileObj);
			}
			// Setting the collection back on the row binds the filled file list to the
			// appattachfile field before the row joins the entry.
			approDataEntryObj.set("appattachfile", appAttachFileCols);
			approDataEntryCols.add(approDataEntryObj);
		}
		// audited process documents of the project
		QFilter processfileFilter = new QFilter("project", "=",
				project.getPkValue());
		QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
		// Only audited process documents of the project are listed. Each one becomes a row whose
		// attachments are republished as temporary files and re-saved against this page.
		DynamicObject[] processFileArray = BusinessDataServiceHelper.load("pmfs_projectprocessdoc",
				"billno, attachtype", new QFilter[] { processfileFilter, statusFilter });

		ORM orm = ORM.create();

		DynamicObjectCollection processFileCols = this.getModel().getEntryEntity("processfileentry");
		DynamicObjectType addDT = processFileCols.getDynamicObjectType();
		for (DynamicObject processFileObj : processFileArray) {
			List<Map<String, Object>> sources = AttachmentServiceHelper.getAttachments("pmfs_projectprocessdoc",
					processFileObj.getPkValue(), "attachmentpanel");
			// copy each attachment to a temp file under a new attachment id
			long ids[] = orm.genLongIds(EntityMetadataCache.getDataEntityType("bd_attachment"), sources.size());
			int index = 0;
			for (Map<String, Object> map : sources) {
				String url = (String) map.get("url");
				String name = (String) map.get("name");
				String tempUrl = saveAsTempFile(url, name);
				map.put("uid", String.valueOf(ids[index++]));
				map.put("url", tempUrl);
			}
			DynamicObject addObj = new DynamicObject(addDT);
			DynamicObject processattachtype = processFileObj.getDynamicObject("attachtype");
			addObj.set("id", processFileObj.getPkValue());
			addObj.set("processbillno", processFileObj.getString("billno"));
			addObj.set("processattachtype", processattachtype);
			addObj.set("processnecessary",
					processattachtype != null ? fileTypeId2MustInputMap.get(processattachtype.getPkValue()) : null);

			DynamicObjectCollection processAttachFileCols = addObj.getDynamicObjectCollection("processattachfile");
			AttachmentEdit attachmentfield = this.getView().getControl("processattachfile");
			List<DynamicObject> listAttachFileObjs;
			// saveAttachments on the processattachfile control turns the prepared source maps into
			// attachment records for this page and entity. The returned records only supply the
			// ids that are read back below.
			try {
				listAttachFileObjs = attachmentfield.getAttachmentModel().saveAttachments(attachmentfield.getModel(),
                        this.getView().getPageId(), this.getModel().getDataEntityType().getName(), sources);
			} catch (Exception e) {
				StackTraceElement[] stackTraces = e.getStackTrace();
				StringBuilder stringBuilder = new StringBuilder();
				for (StackTraceElement stackTraceElement : stackTraces) {
					stringBuilder.append(stackTraceElement.toString()).append("\r\n");
				}
				logger.error(String.format("ProjectKanBanUI.initProFileData %s", stringBuilder.toString()));
				this.getView().showTipNotification(String.format(ResManager.loadKDString("\u8fc7\u7a0b\u6587\u4ef6%s\u9644\u4ef6\u4f20\u8f93\u9519\u8bef\uff0c\u8bf7\u901a\u8fc7\u5173\u8054\u5355\u636e\u8d85\u94fe\u67e5\u770b\u9644\u4ef6\u3002",
						"ProjectKanBanUI_22", "pmgt-pmba-formplugin", new Object[0]), processFileObj.getString("billno")));
				listAttachFileObjs = new ArrayList<>();
			}
			Set<Object> attchIds = new HashSet<>(listAttachFileObjs.size());
			for (DynamicObject attachFileObj : listAttachFileObjs) {
				attchIds.add(attachFileObj.getPkValue());
			}
			// The attachment records are re-read from bd_attachment by the ids just saved, and
			// each one becomes a processattachfile entry through its fbasedataid.
			QFilter idFilter = new QFilter("id", "in", attchIds);
			QFilter[] filters = new QFilter[] { idFilter };
			DynamicObjectCollection tempCollections = orm.getByFilter("bd_attachment", filters);
			for (DynamicObject attachFileObj : tempCollections) {
				processAttachFileCols.addNew().set("fbasedataid", attachFileObj);
			}
			addObj.set("processattachfile", processAttachFileCols);
			processFileCols.add(addObj);
		}

		DynamicObjectCollection approvalfileentryCols = this.getModel().getEntryEntity("approvalfileentry");
		DynamicObjectType approvalfileentryDt = approvalfileentryCols.getDynamicObjectType();

		// latest audited adjustment, else the project approval itself
		QFilter approvalStatusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
		approvalStatusFilter.and(new QFilter("pro", "=", project.getPkValue()));
		DynamicObject[] prjAdjusts = BusinessDataServiceHelper.load("pmas_pro_approvaladjust",
				"id,billno,auditdate", new QFilter[] { approvalStatusFilter }, "auditdate desc");

		// This approval is looked up by project, not taken from the proapp argument. Its pk and
		// bill number feed the fallback branch and the two audit sections below.
		DynamicObject prjApp = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "billno", new QFilter[] {new QFilter("pro", "=", project.getPkValue())});

		if (prjAdjusts != null && prjAdjusts.length > 0) {
			DynamicObject prjAdjust = prjAdjusts[0];
			List<Map<String, Object>> sources = AttachmentServiceHelper.getAttachments("pmas_pro_approvaladjust", prjAdjust.getPkValue(), "attachmentpanel");
			if (sources != null && sources.size() > 0) {
				long ids[] = orm.genLongIds(EntityMetadataCache.getDataEntityType("bd_attachment"), sources.size());
				int index = 0;
				for (Map<String, Object> map : sources) {
					String url = (String) map.get("url");
					String name = (String) map.get("name");
					String tempUrl = saveAsTempFile(url, name);
					map.put("uid", String.valueOf(ids[index++]));
					map.put("url", tempUrl);
				}
				DynamicObject appentrydata = new DynamicObject(approvalfileentryDt);
				appentrydata.set("id", prjAdjust.getPkValue());
				appentrydata.set("approvalbillno", prjAdjust.getString("billno"));

				DynamicObjectCollection apppAttachFileCols = appentrydata
						.getDynamicObjectCollection("apppattachfile");
				AttachmentEdit approvalAttachmentField = this.getView().getControl("apppattachfile");
				List<DynamicObject> listAttachFileObjs;
				try {
					listAttachFileObjs = approvalAttachmentField.getAttachmentModel().saveAttachments(approvalAttachmentField.getModel(),
							this.getView().getPageId(), this.getModel().getDataEntityType().getName(), sources);
				} catch (Exception e) {
					StackTraceElement[] stackTraces = e.getStackTrace();
					StringBuilder stringBuilder = new StringBuilder();
					for (StackTraceElement stackTraceElement : stackTraces) {
						stringBuilder.append(stackTraceElement.toString()).append("\r\n");
					}
					logger.error(String.format("ProjectKanBanUI.initProFileData %s", stringBuilder.toString()));
					this.getView().showTipNotification(String.format(ResManager.loadKDString("\u9879\u76ee\u4fe1\u606f\u8c03\u6574\u6587\u4ef6%s\u9644\u4ef6\u4f20\u8f93\u9519\u8bef\uff0c\u8bf7\u901a\u8fc7\u5173\u8054\u5355\u636e\u8d85\u94fe\u67e5\u770b\u9644\u4ef6\u3002",
							"ProjectKanBanUI_23", "pmgt-pmba-formplugin", new Object[0]), prjAdjust.getString("billno")));
					listAttachFileObjs = new ArrayList<>();
				}
				Set<Object> attchIds = new HashSet<>(listAttachFileObjs.size());
				for (DynamicObject attachFileObj : listAttachFileObjs) {
					attchIds.add(attachFileObj.getPkValue());
				}
				QFilter idFilter = new QFilter("id", "in", attchIds);
				QFilter[] filters = new QFilter[] { idFilter };
				DynamicObjectCollection tempCollections = orm.query("bd_attachment", filters);
				for (DynamicObject attachFileObj : tempCollections) {
					apppAttachFileCols.addNew().set("fbasedataid", attachFileObj);
				}
				// In this branch the file collection is attached only when it is non-empty. The
				// fallback branch below attaches it unconditionally.
				if(apppAttachFileCols.size()>0) {
					appentrydata.set("apppattachfile", apppAttachFileCols);
				}
				approvalfileentryCols.add(appentrydata);
			}
		} else {
			List<Map<String, Object>> sources = AttachmentServiceHelper.getAttachments("pmas_pro_approval", prjApp.getPkValue(), "attachmentpanel");
			if (sources != null && sources.size() > 0) {
				long ids[] = orm.genLongIds(EntityMetadataCache.getDataEntityType("bd_attachment"), sources.size());
				int index = 0;
				for (Map<String, Object> map : sources) {
					String url = (String) map.get("url");
					String name = (String) map.get("name");
					String tempUrl = saveAsTempFile(url, name);
					map.put("uid", String.valueOf(ids[index++]));
					map.put("url", tempUrl);
				}
				DynamicObject appentrydata = new DynamicObject(approvalfileentryDt);
				appentrydata.set("id", prjApp.getPkValue());
				appentrydata.set("approvalbillno", prjApp.getString("billno"));

				DynamicObjectCollection apppAttachFileCols = appentrydata
						.getDynamicObjectCollection("apppattachfile");
				AttachmentEdit approvalAttachmentField = this.getView().getControl("apppattachfile");
				List<DynamicObject> listAttachFileObjs;
				try {
					listAttachFileObjs = approvalAttachmentField.getAttachmentModel().saveAttachments(approvalAttachmentField.getModel(),
							this.getView().getPageId(), this.getModel().getDataEntityType().getName(), sources);
				} catch (Exception e) {
					StackTraceElement[] stackTraces = e.getStackTrace();
					StringBuilder stringBuilder = new StringBuilder();
					for (StackTraceElement stackTraceElement : stackTraces) {
						stringBuilder.append(stackTraceElement.toString()).append("\r\n");
					}
					logger.error(String.format("ProjectKanBanUI.initProFileData %s", stringBuilder.toString()));
					this.getView().showTipNotification(String.format(ResManager.loadKDString("\u9879\u76ee\u4fe1\u606f\u8c03\u6574\u6587\u4ef6%s\u9644\u4ef6\u4f20\u8f93\u9519\u8bef\uff0c\u8bf7\u901a\u8fc7\u5173\u8054\u5355\u636e\u8d85\u94fe\u67e5\u770b\u9644\u4ef6\u3002",
							"ProjectKanBanUI_23", "pmgt-pmba-formplugin", new Object[0]), prjApp.getString("billno")));
					listAttachFileObjs = new ArrayList<>();
				}
				Set<Object> attchIds = new HashSet<>(listAttachFileObjs.size());
				for (DynamicObject attachFileObj : listAttachFileObjs) {
					attchIds.add(attachFileObj.getPkValue());
				}
				QFilter idFilter = new QFilter("id", "in", attchIds);
				QFilter[] filters = new QFilter[] { idFilter };
				DynamicObjectCollection tempCollections = orm.query("bd_attachment", filters);
				for (DynamicObject attachFileObj : tempCollections) {
					apppAttachFileCols.addNew().set("fbasedataid", attachFileObj);
				}
				appentrydata.set("apppattachfile", apppAttachFileCols);
				approvalfileentryCols.add(appentrydata);
			}
		}
		DynamicObjectCollection auditfileentryCols = this.getModel().getEntryEntity("auditfileentry");
		DynamicObjectType auditfileentryDt = auditfileentryCols.getDynamicObjectType();

		// audited project audits of the project approval
		processfileFilter = new QFilter("project", "=", String.valueOf(prjApp.getPkValue()));
		statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
		DynamicObject[] prjAudits = BusinessDataServiceHelper.load("pmas_proj_audit", "billno",
				new QFilter[] { processfileFilter, statusFilter });
		if (prjAudits != null && prjAudits.length > 0) {
			// Each audited project audit that has attachments adds one row to the audit-file grid.
			// An audit without attachments adds no row at all.
			for (DynamicObject proAudit : prjAudits) {
				{
					List<Map<String, Object>> sources = AttachmentServiceHelper.getAttachments("pmas_proj_audit", proAudit.getPkValue(), "attachmentpanel");
					if (sources != null && sources.size() > 0) {
						long ids[] = orm.genLongIds(EntityMetadataCache.getDataEntityType("bd_attachment"), sources.size());
						int index = 0;
						for (Map<String, Object> map : sources) {
							String url = (String) map.get("url");
							String name = (String) map.get("name");
							String tempUrl = saveAsTempFile(url, name);
							map.put("uid", String.valueOf(ids[index++]));
							map.put("url", tempUrl);
						}
						DynamicObject auditentrydata = new DynamicObject(auditfileentryDt);
						auditentrydata.set("id", proAudit.getPkValue());
						auditentrydata.set("auditbillno", proAudit.getString("billno"));

						DynamicObjectCollection auditAttachFileCols = auditentrydata
								.getDynamicObjectCollection("auditattachfile");
						AttachmentEdit auditAttachmentField = this.getView().getControl("auditattachfile");
						List<DynamicObject> listAttachFileObjs;
						try {
							listAttachFileObjs = auditAttachmentField.getAttachmentModel().saveAttachments(auditAttachmentField.getModel(),
									this.getView().getPageId(), this.getModel().getDataEntityType().getName(), sources);
						} catch (Exception e) {
							StackTraceElement[] stackTraces = e.getStackTrace();
							StringBuilder stringBuilder = new StringBuilder();
							for (StackTraceElement stackTraceElement : stackTraces) {
								stringBuilder.append(stackTraceElement.toString()).append("\r\n");
							}
							logger.error(String.format("ProjectKanBanUI.initProFileData %s", stringBuilder.toString()));
							this.getView().showTipNotification(String.format(ResManager.loadKDString("\u7acb\u9879\u5ba1\u6279\u9644\u4ef6%s\u9644\u4ef6\u4f20\u8f93\u9519\u8bef\uff0c\u8bf7\u901a\u8fc7\u5173\u8054\u5355\u636e\u8d85\u94fe\u67e5\u770b\u9644\u4ef6\u3002",
									"ProjectKanBanUI_24", "pmgt-pmba-formplugin", new Object[0]), proAudit.getString("billno")));
							listAttachFileObjs = new ArrayList<>();
						}
						Set<Object> attchIds = new HashSet<>(listAttachFileObjs.size());
						for (DynamicObject attachFileObj : listAttachFileObjs) {
							attchIds.add(attachFileObj.getPkValue());
						}
						QFilter idFilter = new QFilter("id", "in", attchIds);
						QFilter[] filters = new QFilter[] { idFilter };
						DynamicObjectCollection tempCollections = orm.query("bd_attachment", filters);
						for (DynamicObject attachFileObj : tempCollections) {
							auditAttachFileCols.addNew().set("fbasedataid", attachFileObj);
						}
						if(auditAttachFileCols.size()>0) {
							auditentrydata.set("auditattachfile", auditAttachFileCols);
						}
						auditfileentryCols.add(auditentrydata);
					}
				}
			}
		}

		DynamicObjectCollection proauditfileentryCols = this.getModel().getEntryEntity("proauditfileentry");
		DynamicObjectType proauditfileentryDt = proauditfileentryCols.getDynamicObjectType();

		// audited approval audits of the project approval
		processfileFilter = new QFilter("proapp", "=", prjApp.getPkValue());
		statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
		DynamicObject[] proAudits = BusinessDataServiceHelper.load("pmas_pro_app_audit", "billno",
				new QFilter[] { processfileFilter, statusFilter });
		if (proAudits != null && proAudits.length > 0) {
			for (DynamicObject proAudit : proAudits) {
				List<Map<String, Object>> sources = AttachmentServiceHelper.getAttachments("pmas_pro_app_audit", proAudit.getPkValue(), "attachmentpanel");

				if (sources != null && sources.size() > 0) {
					long ids[] = orm.genLongIds(EntityMetadataCache.getDataEntityType("bd_attachment"), sources.size());
					int index = 0;
					for (Map<String, Object> map : sources) {
						String url = (String) map.get("url");
						String name = (String) map.get("name");
						String tempUrl = saveAsTempFile(url, name);
						map.put("uid", String.valueOf(ids[index++]));
						// Only in this section does each source map also get the form's entity id
						// and the current data entity pk before saveAttachments is called.
						map.put("entityNum", this.getView().getEntityId());
						map.put("billPkId", String.valueOf(this.getModel().getDataEntity().getPkValue()));
						map.put("url", tempUrl);
					}
					DynamicObject auditentrydata = new DynamicObject(proauditfileentryDt);
					auditentrydata.set("id", proAudit.getPkValue());
					auditentrydata.set("proauditbillno", proAudit.getString("billno"));

					DynamicObjectCollection auditAttachFileCols = auditentrydata
							.getDynamicObjectCollection("proauditattachfile");
					AttachmentEdit proauditAttachmentField = this.getView().getControl("proauditattachfile");
					List<DynamicObject> listAttachFileObjs;
					try {
						listAttachFileObjs = proauditAttachmentField.getAttachmentModel().saveAttachments(proauditAttachmentField.getModel(),
								this.getView().getPageId(), this.getModel().getDataEntityType().getName(), sources);
					} catch (Exception e) {
						StackTraceElement[] stackTraces = e.getStackTrace();
						StringBuilder stringBuilder = new StringBuilder();
						for (StackTraceElement stackTraceElement : stackTraces) {
							stringBuilder.append(stackTraceElement.toString()).append("\r\n");
						}
						logger.error(String.format("ProjectKanBanUI.initProFileData %s", stringBuilder.toString()));
						this.getView().showTipNotification(String.format(ResManager.loadKDString("\u6838\u51c6\u5ba1\u6279\u9644\u4ef6%s\u9644\u4ef6\u4f20\u8f93\u9519\u8bef\uff0c\u8bf7\u901a\u8fc7\u5173\u8054\u5355\u636e\u8d85\u94fe\u67e5\u770b\u9644\u4ef6\u3002",
								"ProjectKanBanUI_25", "pmgt-pmba-formplugin", new Object[0]), proAudit.getString("billno")));
						listAttachFileObjs = new ArrayList<>();
					}
					Set<Object> attchIds = new HashSet<>(listAttachFileObjs.size());
					for (DynamicObject attachFileObj : listAttachFileObjs) {
						attchIds.add(attachFileObj.getPkValue());
					}
					QFilter idFilter = new QFilter("id", "in", attchIds);
					QFilter[] filters = new QFilter[] { idFilter };
					DynamicObjectCollection tempCollections = orm.query("bd_attachment", filters);
					for (DynamicObject attachFileObj : tempCollections) {
						auditAttachFileCols.addNew().set("fbasedataid", attachFileObj);
					}
					if(auditAttachFileCols.size()>0) {
						auditentrydata.set("proauditattachfile", auditAttachFileCols);
					}
					proauditfileentryCols.add(auditentrydata);
				}
			}
		}
		// The task list shows this project's latest audited tasks that are not split (relationtask
		// 0), that match the transaction-type filter, and that have at least one result document
		// marked as forced. The tasks are ordered by taskseq.
		List<QFilter> filters = new ArrayList<>();
		QFilter fTaskProRl = new QFilter("project.id", "=", project.getPkValue());
		filters.add(fTaskProRl);
		QFilter fLatestTask = new QFilter("islatest", "=", "1")
                .and("status", "=", StatusEnum.CHECKED.getValue())
                .and("relationtask", "=", 0);
		filters.add(fLatestTask);
		QFilter filterTx = getTxTypeFilter();
		filters.add(filterTx);
		// only tasks with forced result documents
		QFilter filterIsForce = new QFilter("taskresultdocentry.force", "=", DefaultEnum.YES.getValue());
		filters.add(filterIsForce);
		BillList billList = getControl("billlistap");
		billList.getFilterParameter().setQFilters(filters);
		billList.getFilterParameter().setOrderBy("taskseq asc");
		billList.refreshData();

		// Rows were added directly to the entry collections rather than through createNewEntryRow.
		// The model cache has to be told about them before the five views are refreshed, or the
		// grids would not show the new rows.
		this.getModel().updateEntryCache(approDataEntryCols);
		this.getModel().updateEntryCache(processFileCols);
		this.getModel().updateEntryCache(approvalfileentryCols);
		this.getModel().updateEntryCache(auditfileentryCols);
		this.getModel().updateEntryCache(proauditfileentryCols);
		this.getView().updateView("approdataentry");
		this.getView().updateView("processfileentry");
		this.getView().updateView("approvalfileentry");
		this.getView().updateView("auditfileentry");
		this.getView().updateView("proauditfileentry");
	}

	// 把附件转换成临时文件链接
	private String saveAsTempFile(String url, String name) {
		// The URL must contain "download.do?path=" followed by the path and then "&kdedcba".
		// Example: ".../download.do?path=/x/a.pdf&kdedcba=1" gives "/x/a.pdf". A URL missing
		// either marker makes split or substring throw.
		String path = url.split("download.do\\?path=")[1];
		path = path.substring(0, path.lastIndexOf("&kdedcba"));
		InputStream inputStream = fileService.getInputStream(path);
		// The expiry argument is 60*2*60 = 7200. The temporary copy is published under the
		// original file name.
		String tempUrl = tempFileCache.saveAsUrl(name, inputStream, 60 * 2 * 60);// 120分钟
		// saveAsUrl returns a relative URL. Appending it to the client's full context path, with
		// exactly one slash between them, gives a link the browser can open and that
		// saveAttachments can fetch.
		String address = RequestContext.get().getClientFullContextPath();
		if (!address.endsWith("/")) {
			address = address + "/";
		}
		tempUrl = address + tempUrl;
		return tempUrl;
	}

	protected QFilter getTxTypeFilter() {
		// Looks up the transaction type with number "001" and reads its rows from
		// t_pmpt_multitxtype, collecting each row's fentryid as a task id. It returns an "id in"
		// filter on those ids, or null when the type is missing or has no rows.
		QFilter txTypeFilter = new QFilter("number", "=", "001");// 按编码001过滤交易类型
		DynamicObject txType = BusinessDataServiceHelper.loadSingle("pmpt_transactiontype", "id",
				new QFilter[] { txTypeFilter });
		// The raw SQL goes to the database route of the pmpt_transactiontype entity, so it reads
		// the same database that stores that entity.
		String routeKey = EntityMetadataCache.getDataEntityType("pmpt_transactiontype").getDBRouteKey();
		String sql = " select fpkid,fentryid,fbasedataid from t_pmpt_multitxtype where fbasedataid=? ";
		List<Object> paramsList = new ArrayList<>(1);
		List<Object> taskIds = new ArrayList<>();
		if (txType != null) {
			paramsList.add(txType.getPkValue());
			taskIds = DB.query(new DBRoute(routeKey), sql, paramsList.toArray(new Object[paramsList.size()]),
					new ResultSetHandler<List<Object>>() {
						@Override
						public List<Object> handle(ResultSet rs) throws Exception {
							List<Object> result = new ArrayList<>(10);
							while (rs.next()) {
								result.add(rs.getLong("fentryid"));
							}
							return result;
						}
					});
		}
		QFilter taskFilter = null;
		if (!taskIds.isEmpty()) {
			taskFilter = new QFilter("id", "in", taskIds);
		}
		return taskFilter;
	}

	/**
	 * 查询项目相关预算，如果有预警/执行控制比例 且不为0，则显示预算分解执行情况，反之，根据不同预算来源显示不同预算金额
	 * 
	 * @param proApp
	 *            包含项目(pro)的单据
	 */
	private void initProBudgetData(DynamicObject proApp) {
		getModel().deleteEntryData("inbudgetentry");
		getModel().deleteEntryData("outbudgetentry");
		// The perform-bill detail grid starts hidden on every load. checkBill shows it when a
		// budget row's link is clicked.
		getView().setVisible(Boolean.FALSE, new String[] { "performbillentry" });// 操作分录是否可见
		/**
		 * 查询项目
		 */
		DynamicObject project = proApp.getDynamicObject("pro");

		QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
		QFilter proFilter = new QFilter("project", "=", project.getPkValue());
		QFilter validFilter = new QFilter("isvalid", "=", DefaultEnum.YES.getValue());
		QFilter sourceTypeFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.IN.getValue());
		/**
		 * 查询收入预算
		 */
		DynamicObject inBudgetObj = BusinessDataServiceHelper.loadSingle("pmas_inbudget",
				"currency,treeentryentity,treeentryentity.pid,budgetitemname,budgetamount,budgetitem,descriptionentry",
				new QFilter[] { proFilter, statusFilter, validFilter, sourceTypeFilter });
		/**
		 * 查询出的数据绑定在界面
		 */
		DynamicObjectCollection inbudgetEntryEntity = getModel().getEntryEntity("inbudgetentry");
		if (inBudgetObj != null) {
			// 查询币别
			DynamicObject currency = inBudgetObj.getDynamicObject("currency");
			// 收入预算的树形分录
			DynamicObjectCollection inbudgetTreeEntry = inBudgetObj.getDynamicObjectCollection("treeentryentity");
			DynamicObjectType inBudgetDt = inbudgetEntryEntity.getDynamicObjectType();
			DynamicObject inBudget = null;
			for (DynamicObject inbudgetTreeEntryObj : inbudgetTreeEntry) {
				inBudget = new DynamicObject(inBudgetDt);
				// 预算id
				inBudget.set("id", inbudgetTreeEntryObj.getPkValue());
				// 收入预算的上级
				inBudget.set("pid", inbudgetTreeEntryObj.getLong("pid"));
				// 收入预算的名称
				inBudget.set("budgetitemname", inbudgetTreeEntryObj.get("budgetitemname"));
				// 预算金额
				inBudget.set("instageamount", inbudgetTreeEntryObj.get("budgetamount"));
				// 预算科目
				inBudget.set("inbudgetitem", inbudgetTreeEntryObj.get("budgetitem"));
				// 说明
				inBudget.set("indescription", inbudgetTreeEntryObj.get("descriptionentry"));
				// 币别
				inBudget.set("incurrency", currency);
				inbudgetEntryEntity.add(inBudget);
			}
		}

		/**
		 *
		 * 判断成本预算是否启用控制：预警或控制比例有一个不为0，即按预算分解执行情况显示
		 */
		DynamicObjectCollection budgetEntryEntity = getModel().getEntryEntity("outbudgetentry");
		DynamicObjectType budgetDt = budgetEntryEntity.getDynamicObjectType();
		sourceTypeFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
		// This first query over the OUT budget-perform rows only decides the display mode. If any
		// row has a non-zero remind rate or control rate, the grid switches to execution view; if
		// every rate is null or zero, it shows the plain cost budget.
		DynamicObject[] budgets = BusinessDataServiceHelper.load("pmas_projectbudgetperform",
				"name, description, siamount, viamount, budgetamount, vichangeamount, budgetitem, sourcetype, project, parent, currency, sequence, remindrate, controlrate, remainrate, remindamt, controlamt, preoccupyamt, occupyamt, performamt, remainamt, contcurrency, org, contractcurrency",
				new QFilter[] { proFilter, sourceTypeFilter });
		boolean isProControl = false;
		for (DynamicObject budget : budgets) {
			BigDecimal remindRate = budget.getBigDecimal("remindrate");
			BigDecimal controlRate = budget.getBigDecimal("controlrate");
			if (((remindRate != null) && (remindRate.compareTo(BigDecimal.ZERO) != 0))
					|| ((controlRate != null) && (controlRate.compareTo(BigDecimal.ZERO) != 0))) {
				isProControl = true;
				break;
			}
		}
		// Plain mode copies the audited, valid OUT cost budget tree as it is. It then hides the
		// execution columns and the checkbill link column and shows the stage amount, item and
		// description columns.
		if (!isProControl) {
			// 查询成本预算
			DynamicObject outBudgetObj = BusinessDataServiceHelper.loadSingle("pmas_outbudget",
					"currency,treeentryentity,treeentryentity.pid,budgetitemname,budgetamount,budgetitem,descriptionentry",
					new QFilter[] { proFilter, statusFilter, validFilter, sourceTypeFilter });
			if (outBudgetObj != null) {
				// 查询币别
				DynamicObject currency = outBudgetObj.getDynamicObject("currency");
				// 成本预算的树形分录
				DynamicObjectCollection outbudgetTreeEntry = outBudgetObj.getDynamicObjectCollection("treeentryentity");
				for (DynamicObject outbudgetTreeEntryObj : outbudgetTreeEntry) {
					DynamicObject outBudget = new DynamicObject(budgetDt);
					// 预算id
					outBudget.set("id", outbudgetTreeEntryObj.getPkValue());
					outBudget.set("pid", outbudgetTreeEntryObj.getLong("pid"));
					// 名称
					outBudget.set("name", outbudgetTreeEntryObj.get("budgetitemname"));
					// 预算金额
					outBudget.set("outstageamount", outbudgetTreeEntryObj.get("budgetamount"));
					// 预算科目
					outBudget.set("outbudgetitem", outbudgetTreeEntryObj.get("budgetitem"));
					// 说明
					outBudget.set("outdescription", outbudgetTreeEntryObj.get("descriptionentry"));
					// 币别
					outBudget.set("budgetcurrency", currency);
					budgetEntryEntity.add(outBudget);
				}
			}
			getView().setVisible(Boolean.FALSE, new String[]{"budgetamount", "remindamt", "controlamt", "occupyamt", "performamt", "remainamt", "remainrate", "checkbill"});
			getView().setVisible(Boolean.TRUE, new String[]{"outstageamount", "outbudgetitem", "outdescription"});
		} else {
			/**
			 * 项目级的总预算
			 */
			DynamicObject firstRow = new DynamicObject(budgetDt);
			// Execution mode starts with a synthetic root row with id "1" and pid "0", named from
			// the project name. Because it is the first row added to the cleared entry, it is
			// always row 0, which checkBill treats as having no bills.
			firstRow.set("id", "1");
			firstRow.set("pid", "0");
			String projectName = project.getString("name");
			firstRow.set("name", String.format(ResManager.loadKDString("%s总预算",
					"ProjectKanBanUI_16", "pmgt-pmba-formplugin"), projectName));
			budgetEntryEntity.add(firstRow);

			sourceTypeFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
			budgets = BusinessDataServiceHelper.load("pmas_projectbudgetperform",
					"name, description, siamount, viamount, budgetamount, vichangeamount, budgetitem, sourcetype, project, parent, currency, sequence, remindrate, controlrate, remainrate, remindamt, controlamt, preoccupyamt, occupyamt, performamt, remainamt, contcurrency, org, contractcurrency",
					new QFilter[] { proFilter, sourceTypeFilter });
			if ((budgets != null) && (budgets.length > 0)) {
				// findAllBudgets adds any ancestor rows that are missing from the project query so
				// the tree is complete. getAllParents then collects the ids that have children, so
				// buildBudgetEntry can give the checkbill link only to leaf rows.
				DynamicObject[] totalBudgets = findAllBudgets(budgets, null);
				Set<Long> parentIdSet = getAllParents(totalBudgets);// 用此区分是否为末级节点
				for (DynamicObject budget : totalBudgets) {
					budgetEntryEntity.add(buildBudgetEntry(budget, budgetDt, parentIdSet));
				}
				// 设置币别 这里只处理币别，不处理汇率
				firstRow.set("budgetcurrency", budgets[0].get("currency"));
			}
			BigDecimal totalBudgetAmt = BigDecimal.ZERO;
			BigDecimal totalOccupyAmt = BigDecimal.ZERO;
			BigDecimal totalPerformAmt = BigDecimal.ZERO;
			BigDecimal totalRemainAmt = BigDecimal.ZERO;

			for (DynamicObject rowEntity : budgetEntryEntity) {
				// 项目级 总预算
				if ((kd.bos.dataentity.utils.StringUtils.equals(rowEntity.getString("pid"), "0"))
						&& (!kd.bos.dataentity.utils.StringUtils.equals(rowEntity.getString("id"), "1"))) {
					totalBudgetAmt = totalBudgetAmt.add(rowEntity.getBigDecimal("budgetamount"));
					totalOccupyAmt = totalOccupyAmt.add(rowEntity.getBigDecimal("occupyamt"));
					totalPerformAmt = totalPerformAmt.add(rowEntity.getBigDecimal("performamt"));
					totalRemainAmt = totalRemainAmt.add(rowEntity.getBigDecimal("remainamt"));
				}
			}
			DynamicObject firstEntry = budgetEntryEntity.get(0);
			firstEntry.set("budgetamount", totalBudgetAmt);
			firstEntry.set("occupyamt", totalOccupyAmt);
			firstEntry.set("performamt", totalPerformAmt);
			firstEntry.set("remainamt", totalRemainAmt);
			BigDecimal remainRate = BigDecimal.ZERO;
			if (totalBudgetAmt.compareTo(BigDecimal.ZERO) != 0) {
				// The remain rate is totalRemain divided by totalBudget, rounded half-up to 10
				// decimals. Example: 250 remaining of 1000 gives 0.25. A zero total budget leaves
				// the rate at zero instead of dividing.
				remainRate = totalRemainAmt.divide(totalBudgetAmt, 10, RoundingMode.HALF_UP);
			}

			firstEntry.set("remainrate", remainRate);

			getView().setVisible(Boolean.FALSE, new String[] { "outstageamount", "outbudgetitem", "outdescription" });
			getView().setVisible(Boolean.TRUE, new String[] { "budgetamount", "remindamt", "controlamt", "occupyamt", "performamt", "remainamt", "remainrate","checkbill" });
		}

		getModel().updateEntryCache(inbudgetEntryEntity);
		getModel().updateEntryCache(budgetEntryEntity);
		getView().updateView("inbudgetentry");
		getView().updateView("outbudgetentry");
	}

	/**
	 * Recursively pulls in missing parents until every non-zero parent id is in loadIdSet.
	 * Example: row 5 has parent 3 and row 3 has parent 1, with only row 5 loaded. The first pass
	 * loads row 3, the second loads row 1, and the third returns all three rows with the original
	 * rows first.
	 */
	protected DynamicObject[] findAllBudgets(DynamicObject[] budgets, Set<Long> loadIdSet) {
		if (loadIdSet == null) {
			loadIdSet = new HashSet<>(budgets.length);
		}
		Set<Long> parentIdSet = new HashSet<>(budgets.length);
		for (DynamicObject budget : budgets) {
			long parentId = budget.getLong("parent");
			// A null parent and a parent id of 0 both mean a top-level row, so neither one
			// triggers a load.
			if ((budget.get("parent") != null) && (parentId != 0)) {
				parentIdSet.add(parentId);
			}
			loadIdSet.add(budget.getLong("id"));
		}
		// Ids already loaded, in this call or an earlier recursive call, are removed. Only
		// genuinely missing ancestors are queried.
		parentIdSet.removeAll(loadIdSet);
		if (!parentIdSet.isEmpty()) {
			DynamicObject[] parentBudgets = BusinessDataServiceHelper.load("pmas_projectbudgetperform",
					"name, description, siamount, viamount, budgetamount, vichangeamount, budgetitem, sourcetype, project, parent, currency, sequence, remindrate, controlrate, remainrate, remindamt, controlamt, preoccupyamt, occupyamt, performamt, remainamt, contcurrency, org, contractcurrency",
					new QFilter[] { new QFilter("id", "in", parentIdSet) });
			DynamicObject[] totalBudgets = new DynamicObject[budgets.length + parentBudgets.length];
			System.arraycopy(budgets, 0, totalBudgets, 0, budgets.length);
			System.arraycopy(parentBudgets, 0, totalBudgets, budgets.length, parentBudgets.length);
			return findAllBudgets(totalBudgets, loadIdSet);
		}
		return budgets;
	}

	protected Set<Long> getAllParents(DynamicObject[] totalBudgets) {
		// The result is the set of ids that some row names as its parent. A row whose id is not in
		// this set has no children and counts as a leaf.
		Set<Long> parentIdSet = new HashSet<>(16);
		for (DynamicObject budget : totalBudgets) {
			long parentId = budget.getLong("parent");
			if ((budget.get("parent") != null) && (parentId != 0)) {
				parentIdSet.add(parentId);
			}
		}
		return parentIdSet;
	}

	protected DynamicObject buildBudgetEntry(DynamicObject budget, DynamicObjectType dynamicObjectType,
			Set<Long> parentIdSet) {
		DynamicObject budgetEntry = new DynamicObject(dynamicObjectType);
		budgetEntry.set("id", budget.getPkValue());
		// 上级预算的pid
		if (budget.get("parent") != null) {
			budgetEntry.set("pid", budget.getLong("parent"));
		}
		// 名称
		budgetEntry.set("name", budget.get("name"));
		// 预算金额
		budgetEntry.set("budgetamount", budget.get("budgetamount"));
		// 预警金额
		budgetEntry.set("remindamt", budget.get("remindamt"));
		// 控制金额
		budgetEntry.set("controlamt", budget.get("controlamt"));
		// 已占用额
		budgetEntry.set("occupyamt", budget.get("occupyamt"));
		// 已履行额
		budgetEntry.set("performamt", budget.get("performamt"));

		// 计算剩余额 预算总金额-占用额
		BigDecimal remainAmt = budget.getBigDecimal("budgetamount").subtract(budget.getBigDecimal("occupyamt"));
		budgetEntry.set("remainamt", remainAmt);

		// 计算剩余率 预算总金额-占用额/预算总金额
		BigDecimal amount = budget.getBigDecimal("budgetamount");
		if (amount.compareTo(BigDecimal.ZERO) != 0) {
			budgetEntry.set("remainrate", remainAmt.divide(amount, 10, RoundingMode.HALF_UP));
		}

		// 设置币别 这里只处理币别，不处理汇率
		budgetEntry.set("budgetcurrency", budget.get("currency"));
		// Only leaf rows get the link text, so only leaves route to checkBill from hyperLinkClick.
		if (!parentIdSet.contains((budget.getLong("id")))) {
			budgetEntry.set("checkbill", ResManager.loadKDString("查看单据", "ProjectKanBanUI_15",
					"pmgt-pmba-formplugin"));
		}
		return budgetEntry;
	}

	/**
	 * Returns whether any visible supervision row exists, and afterBindData uses the result to
	 * choose the default tab. The source is one audited pmfs_supervisperform bill for the project,
	 * and rows marked hidden or deleted are skipped.
	 */
	protected boolean initSupervisionData(DynamicObject proApp) {
		getModel().deleteEntryData("spventryentity");
		DynamicObject project = proApp.getDynamicObject("pro");
		QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
		QFilter proFilter = new QFilter("billproject", "=", project.getPkValue());
		DynamicObject spvPerformObj = BusinessDataServiceHelper.loadSingle("pmfs_supervisperform",
				"superentryentity,superentryentity.projectstage,superentryentity.workitem,superentryentity.estimateendtime,superentryentity.actualendtime,superentryentity.itemwarninglight,superentryentity.hiddendata,superentryentity.deleted",
				new QFilter[] { proFilter, statusFilter });
		if (spvPerformObj == null) {
			return false;
		}
		DynamicObjectCollection superEntryEntity = spvPerformObj.getDynamicObjectCollection("superentryentity");
		int hiddenOrDeletedCount = 0;
		List<DynamicObject> showList = new ArrayList<>(superEntryEntity.size());
		for (DynamicObject entryObj : superEntryEntity) {
			boolean isHiddenData = entryObj.getBoolean("hiddendata");
			boolean isDeleted = entryObj.getBoolean("deleted");
			if ((isHiddenData) || (isDeleted)) {
				hiddenOrDeletedCount++;
			} else {
				showList.add(entryObj);
			}
		}
		// If every row is hidden or deleted, the method returns false. An empty entry also returns
		// false, since 0 >= 0. The supervision grid has already been cleared at this point, so a
		// refresh in that state leaves it empty.
		if (hiddenOrDeletedCount >= superEntryEntity.size()) {
			return false;
		}

		DynamicObjectCollection spvEntryEntity = getModel().getEntryEntity("spventryentity");
		DynamicObjectType spvDt = spvEntryEntity.getDynamicObjectType();
		for (DynamicObject showSpv : showList) {
			DynamicObject spvObj = new DynamicObject(spvDt);
			spvObj.set("id", showSpv.getPkValue());
			spvObj.set("projectstage", showSpv.get("projectstage"));
			spvObj.set("itemwarninglight", showSpv.get("itemwarninglight"));
			spvObj.set("workitem", showSpv.get("workitem"));
			spvObj.set("estimateendtime", showSpv.get("estimateendtime"));
			spvObj.set("actualendtime", showSpv.get("actualendtime"));
			// The link text is shown in the viewspvbill column, but hyperLinkClick has no case for
			// that field. Supervision records are toggled instead through entryRowClick on the
			// spventryentity grid.
			spvObj.set("viewspvbill", ResManager.loadKDString("查看单据", "ProjectKanBanUI_15",
					"pmgt-pmba-formplugin"));
			spvEntryEntity.add(spvObj);
		}
		getModel().updateEntryCache(spvEntryEntity);
		getView().updateView("spventryentity");
		// The record detail grid is hidden after each successful reload, so an earlier expanded
		// list of finish records does not stay on screen.
		getView().setVisible(Boolean.FALSE, new String[] { "recordentryentity" });
		return true;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// All nine tab buttons route to click, which also receives clicks from the ten task-name
		// labels registered below.
		addClickListeners("workspvbuttonap","basebuttonap", "teambuttonap", "objebuttonap",
				"fundbuttonap", "progbuttonap", "contractbuttonap", "probudgetbuttonap", "profilebuttonap");
		// 收入
		EntryGrid incomeGrid = this.getControl("incomecontdetail");
		incomeGrid.addHyperClickListener(this);
		// 支出
		EntryGrid outcomeGrid = this.getControl("outcomecontdetail");
		outcomeGrid.addHyperClickListener(this);
		// 监理工作
		EntryGrid spvEntryGrid = this.getView().getControl("spventryentity");
		spvEntryGrid.addHyperClickListener(this);
		spvEntryGrid.addRowClickListener(this);
		//项目目标
		EntryGrid proObjectEntryGrid = this.getView().getControl("proobjectiveentry");
		proObjectEntryGrid.addHyperClickListener(this);
		//项目排期计划跟踪
		EntryGrid recordEntryGrid = this.getView().getControl("recordentryentity");
		recordEntryGrid.addHyperClickListener(this);
		//预算书
		EntryGrid outBudgetEntryGrid = this.getView().getControl("outbudgetentry");
		outBudgetEntryGrid.addHyperClickListener(this);
		//结算单
		EntryGrid performEntryGrid = this.getView().getControl("performbillentry");
		performEntryGrid.addHyperClickListener(this);
		//过程文件
		EntryGrid processFileEntryGrid = this.getView().getControl("processfileentry");
		processFileEntryGrid.addHyperClickListener(this);
		//验收文件
		EntryGrid approvalFileEntryGrid = this.getView().getControl("approvalfileentry");
		approvalFileEntryGrid.addHyperClickListener(this);
		//审计文件
		EntryGrid auditFileEntryGrid = this.getView().getControl("auditfileentry");
		auditFileEntryGrid.addHyperClickListener(this);
		//项目审计文件
		EntryGrid proAuditFileEntryGrid = this.getView().getControl("proauditfileentry");
		proAuditFileEntryGrid.addHyperClickListener(this);
		// The ten task-name labels match the ten milestone slots that updateCruxFlex fills.
		// Clicking any one of them opens the same plan-monitor list.
		Label taskNameLabel0 = this.getControl("tasknamelabel0");
		taskNameLabel0.addClickListener(this);
		Label taskNameLabel1 = this.getControl("tasknamelabel1");
		taskNameLabel1.addClickListener(this);
		Label taskNameLabel2 = this.getControl("tasknamelabel2");
		taskNameLabel2.addClickListener(this);
		Label taskNameLabel3 = this.getControl("tasknamelabel3");
		taskNameLabel3.addClickListener(this);
		Label taskNameLabel4 = this.getControl("tasknamelabel4");
		taskNameLabel4.addClickListener(this);
		Label taskNameLabel5 = this.getControl("tasknamelabel5");
		taskNameLabel5.addClickListener(this);
		Label taskNameLabel6 = this.getControl("tasknamelabel6");
		taskNameLabel6.addClickListener(this);
		Label taskNameLabel7 = this.getControl("tasknamelabel7");
		taskNameLabel7.addClickListener(this);
		Label taskNameLabel8 = this.getControl("tasknamelabel8");
		taskNameLabel8.addClickListener(this);
		Label taskNameLabel9 = this.getControl("tasknamelabel9");
		taskNameLabel9.addClickListener(this);
		// 列表超链接监听
		BillList billList = this.getControl("billlistap");
		// Hyperlinks in the task list arrive at hyperLinkClick as the "name" and "resultname"
		// cases.
		billList.addHyperClickListener(this);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		// changeButtonStyle does nothing for keys outside the nine tab buttons, so a label click
		// leaves the tab styling as it was.
		changeButtonStyle(key);
		switch (key) {
			case "basebuttonap":
				setVisibleFlexPanel("baseflexpanelap");
				break;
			case "teambuttonap":
				setVisibleFlexPanel("teamflexpanelap");
				break;
			case "objebuttonap":
				setVisibleFlexPanel("objeflexpanelap");
				break;
			case "fundbuttonap":
				setVisibleFlexPanel("fundflexpanelap");
				break;
			case "progbuttonap":
				setVisibleFlexPanel("progflexpanelap");
				break;
			case "contractbuttonap":
				setVisibleFlexPanel("contractflexpanelap");
				break;
			case "workspvbuttonap":
				setVisibleFlexPanel("workspvflexpanelap");
				break;
			case "probudgetbuttonap":
				setVisibleFlexPanel("probudgetflexpanelap");
				break;
			case "profilebuttonap":
				setVisibleFlexPanel("profileflexpanelap");
				break;
			case "tasknamelabel0": // 计划监控
			case "tasknamelabel1":
			case "tasknamelabel2":
			case "tasknamelabel3":
			case "tasknamelabel4":
			case "tasknamelabel5":
			case "tasknamelabel6":
			case "tasknamelabel7":
			case "tasknamelabel8":
			case "tasknamelabel9":
				DynamicObject project = (DynamicObject) this.getModel().getValue("project");
				Map<String, Object> map = new HashMap<>();
				// The plan monitor opens only when the header org is set, and it then also reads
				// the project's pk. Both fields are filled by initBaseData. The list opens in view
				// status in a new main tab, with orgId and proId passed as strings.
				DynamicObject org = (DynamicObject) this.getModel().getValue("org");
				if (org != null) {
					map.put("orgId", org.getPkValue().toString());
					map.put("proId", project.getPkValue().toString());
					ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("pmpt_proplanmonitor", false, 2, false);
					listShowParameter.setBillFormId("pmpt_proplanmonitor");
					listShowParameter.setFormId("pmpt_proplanmonitortpl");
					listShowParameter.setCustomParams(map);
					listShowParameter.setStatus(OperationStatus.VIEW);
					listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					this.getView().showForm(listShowParameter);
				}
				break;
		}

	}




	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String key = formOperate.getOperateKey();
		switch (key) {
			// Refresh reruns the same loaders in the same order as afterBindData. It ignores the
			// supervision result, so the selected tab and the visibility of the supervision button
			// stay as they were.
			case "refresh":
				Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
				Object id = param.get("proAppId");
				if(id!=null) {
					DynamicObject proApp = BusinessDataServiceHelper.loadSingle(id, "pmas_pro_approval");
					//监理工作
					initSupervisionData(proApp);
					//基本信息
					initBaseData(proApp);
					//合同信息
					initContractData(proApp);
					//项目团队信息
					initProjectTeamData(proApp);
					//项目目标
					initProObjectiveData(proApp);
					//资金计划信息分析页面
					initFundData(proApp);
					//项目方案信息页面
					initProSchemeData(proApp);
					//预算书页面
					initProBudgetData(proApp);
					//项目过程文件页面
					initProFileData(proApp);
				}
				break;
			// These two operations shift the milestone window by one row. The arrows that trigger
			// them are shown only when more than ten milestones exist.
			case "precruxnode":
				preCruxNode();
				break;
			case "nextcruxnode":
				nextCruxNode();
				break;
		}
	}

	protected void preCruxNode(){
		this.getView().setVisible(Boolean.TRUE, new String[]{"rightarrowap"});
		// beginIndex is written to the page cache by updateCruxNodeEntry when it finds more than
		// ten milestones, and by each move after that.
		String beginIndex = this.getPageCache().get("beginIndex");
		Integer beginRow = Integer.valueOf(beginIndex);

		DynamicObjectCollection cruxEntry = this.getModel().getEntryEntity("cruxnodeentry");

		beginRow--;
		// The left arrow stays visible while the window does not start at row 0. Moving back
		// always makes a later window available, so the right arrow is always shown.
		if(beginRow>0){
			this.getView().setVisible(Boolean.TRUE, new String[]{"leftarrowap"});
		}else{
			this.getView().setVisible(Boolean.FALSE, new String[]{"leftarrowap"});
		}
		DynamicObject[] taskArr = new DynamicObject[10];
		// Ten consecutive rows starting at beginRow are read into the fixed slots. Example:
		// beginIndex 3 becomes 2, the slots show rows 2 to 11, and the left arrow stays visible.
		for(int i=0;i<10;i++){
			taskArr[i]=cruxEntry.get(i+beginRow).getDynamicObject("cruxtask");
		}
		updateCruxFlex(taskArr);
		this.getPageCache().put("beginIndex",beginRow.toString());
	}

	protected void nextCruxNode(){
		this.getView().setVisible(Boolean.TRUE, new String[]{"leftarrowap"});
		String beginIndex = this.getPageCache().get("beginIndex");
		Integer beginRow = Integer.valueOf(beginIndex);

		DynamicObjectCollection cruxEntry = this.getModel().getEntryEntity("cruxnodeentry");

		beginRow++;
		// The right arrow stays visible while more than ten rows remain from the new start.
		// Example: with 13 rows, beginIndex 2 becomes 3, 13 - 3 = 10 is not greater than 10, so
		// the arrow hides and rows 3 to 12 form the last full window.
		if(cruxEntry.size()-beginRow>10){
			this.getView().setVisible(Boolean.TRUE, new String[]{"rightarrowap"});
		}else{
			this.getView().setVisible(Boolean.FALSE, new String[]{"rightarrowap"});
		}
		DynamicObject[] taskArr = new DynamicObject[10];
		for(int i=0;i<10;i++){
			taskArr[i]=cruxEntry.get(i+beginRow).getDynamicObject("cruxtask");
		}
		updateCruxFlex(taskArr);
		this.getPageCache().put("beginIndex",beginRow.toString());
	}



	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		if ("viewproobjective".equals(key)) {
			// The operation acts on the grid's current row. The objective text is reloaded from
			// the bill whose pk is in that row's billnumber column and then shown in the header
			// objective field.
			int row = this.getModel().getEntryCurrentRowIndex("proobjectiveentry");
			DynamicObject dynamicObject = this.getModel().getEntryEntity("proobjectiveentry").get(row);
			DynamicObject proObjective = dynamicObject.getDynamicObject("billnumber");
			if (proObjective != null) {
				proObjective = BusinessDataServiceHelper.loadSingle("pmas_projectobjective","objective",new QFilter[]{
						new QFilter("id", "=", proObjective.getPkValue())
				});
				this.getModel().setValue("objective", proObjective.get("objective"));
				this.getView().updateView("objective");
			}
		} else if ("viewscheme".equals(key)) {
			// Works the same way for schemes: the scheme pk comes from the current row's
			// schemenumber column, and the programme header field is replaced with that scheme's
			// text.
			int row = this.getModel().getEntryCurrentRowIndex("proschemeentry");
			DynamicObject dynamicObject = this.getModel().getEntryEntity("proschemeentry").get(row);
			DynamicObject proScheme = dynamicObject.getDynamicObject("schemenumber");
			if (proScheme != null) {
				proScheme = BusinessDataServiceHelper.loadSingle("pmas_projectprogramme","programme",new QFilter[]{
						new QFilter("id", "=", proScheme.getPkValue())
				});
				this.getModel().setValue("programme", proScheme.get("programme"));
				this.getView().updateView("programme");
			}
		}
	}



	/**
	 * 合同数据初始化
	 * @param proApp
	 */
	protected void initContractData(DynamicObject proApp) {
		// The order of these steps matters. The detail rows have to exist before the rate maps are
		// built from them. The totals need the rate maps and store the contract totals in the page
		// cache, and the pie charts read those cached totals and the total fields.
		DynamicObject project = proApp.getDynamicObject("pro");
		// 收入分录
		updateIncomeContDetail(project);
		// 支出分录
		updateOutComeContDetail(project);
		// 汇率
		Map<Object, BigDecimal> inExchangeRateMap = getContractExchangeRateMap(true);
		Map<Object, BigDecimal> outExchangeRateMap = getContractExchangeRateMap(false);
		// 更新合同金额
		updateContractAmount(inExchangeRateMap, outExchangeRateMap);
		// 更新饼图
		updateAllPieChart();
	}

	/**
	 * 更新饼图
	 */
	protected void updateAllPieChart(){
		// 合同结算率
		this.updateSettlePieChart(true);
		// Six charts are built, an income and an expenditure chart for each of settlement,
		// application and registration.
		this.updateSettlePieChart(false);
		// 合同申请率
		this.updateApplyPieChart(true);
		this.updateApplyPieChart(false);
		// 合同收付款率
		this.updateRegisterPieChart(true);
		this.updateRegisterPieChart(false);
	}

	/**
	 * 初始化饼图
	 * @param paramMap
	 */
	protected void initPieChart(Map<String, Object> paramMap) {
		// paramMap supplies the control name, the chart title and two labelled, coloured values.
		// The first value becomes the highlighted slice and the second the remainder of the ring.
		PieChart completePieChart = this.getView().getControl((String) paramMap.get("controlName"));
		completePieChart.clearData();
		PieSeries series = completePieChart.createPieSeries((String) paramMap.get("chartTitle"));
		// Inner and outer radii of 70% and 80% draw a thin ring. The first slice's label is placed
		// in its centre.
		series.setRadius("70%", "80%");
		series.setCenter("50%", "45%");
		series.addData((String) paramMap.get("itemOne"), (BigDecimal) paramMap.get("valueOne"), (String) paramMap.get("colorOne"));
		series.addData((String) paramMap.get("itemTwo"), (BigDecimal) paramMap.get("valueTwo"), (String) paramMap.get("colorTwo"));
		List<Object> data = series.getData();
		// 第一项：居中显示百分比
		Map<String, Object> dataMap = (HashMap) data.get(0);
		Map<String, Object> labelMap = new HashMap<>();
		Map<String, Object> normalMap = new HashMap<>();
		normalMap.put("show", true);
		normalMap.put("fontSize", 25);
		normalMap.put("position", "center");
		normalMap.put("formatter", "{d}%");
		labelMap.put("normal", normalMap);
		dataMap.put("label", labelMap);
		// 第二项：不显示标签
		Map<String, Object> dataMap1 = (HashMap) data.get(1);
		Map<String, Object> labelMap1 = new HashMap<>();
		Map<String, Object> normalMap1 = new HashMap<>();
		normalMap1.put("show", false);
		normalMap1.put("position", "inner");
		labelMap1.put("normal", normalMap1);
		dataMap1.put("label", labelMap1);
		// 提示信息
		completePieChart.setShowTooltip(true);
		// 标题位置:居中，并且在底下
		completePieChart.setTitleAlign(XAlign.center, YAlign.bottom);
		// 标题字体样式：常规字重、字体大小
		Map<String, Object> textStyleMap = new HashMap<>();
		textStyleMap.put("fontWeight", "normal");
		textStyleMap.put("fontSize", "15");
		completePieChart.setTitlePropValue("textStyle", textStyleMap);
		// 绑定图表数据
		completePieChart.bindData(null);
	}

	/**
	 * 更新合同收付款率
	 * @param isIncome
	 */
	protected void updateRegisterPieChart(boolean isIncome){
		// Example: a contract total of 1000 with 250 registered gives slices of 250 and 750, so
		// the centre reads 25%. Both totals are in project currency after the per-contract rates
		// from updateContractAmount.
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("controlName", isIncome?"inregisterpiechart":"outregisterpiechart");
		paramMap.put("chartTitle", isIncome?ResManager.loadKDString("合同收款率", "ProjectKanBanUI_0", "pmgt-pmba-formplugin", new Object[0]):
				ResManager.loadKDString("合同付款率", "ProjectKanBanUI_1", "pmgt-pmba-formplugin", new Object[0]));
		paramMap.put("itemOne", isIncome?ResManager.loadKDString("累计收款金额", "ProjectKanBanUI_2", "pmgt-pmba-formplugin", new Object[0]):
				ResManager.loadKDString("累计付款金额", "ProjectKanBanUI_3", "pmgt-pmba-formplugin", new Object[0]));
		paramMap.put("itemTwo", isIncome?ResManager.loadKDString("未收款金额", "ProjectKanBanUI_4", "pmgt-pmba-formplugin", new Object[0]):
				ResManager.loadKDString("未付款金额", "ProjectKanBanUI_5", "pmgt-pmba-formplugin", new Object[0]));
		//合同总金额
		BigDecimal totalAmount = getContractAmount(isIncome);
		//收付款登记金额
		BigDecimal totalRegisterAmount = (BigDecimal)this.getModel().getValue(isIncome?"totalinregisteramt":"totaloutregisteramt");
		// When both the contract total and the registered total are zero, the slices are set to 0
		// and 1. The ring still draws and reads 0% instead of having nothing to divide.
		if (totalAmount.compareTo(BigDecimal.ZERO) == 0 && totalRegisterAmount.compareTo(BigDecimal.ZERO) == 0) {
			paramMap.put("valueOne", BigDecimal.ZERO);
			paramMap.put("valueTwo", BigDecimal.ONE);
		} else {
			paramMap.put("valueOne", totalRegisterAmount);
			paramMap.put("valueTwo", totalAmount.subtract(totalRegisterAmount));
		}
		paramMap.put("colorOne", "#5582f3");
		paramMap.put("colorTwo", "#999");
		this.initPieChart(paramMap);
	}

	/**
	 * 更新合同申请率
	 *
	 * @param isIncome
	 */
	protected void updateApplyPieChart(boolean isIncome) {
		// Built the same way as the registration chart, but the first slice is the cumulative
		// applied amount held in totalinapplyamt or totaloutapplyamt.
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("controlName", isIncome ? "inapplypiechart" : "outapplypiechart");
		paramMap.put("chartTitle", isIncome ? ResManager.loadKDString("合同请款率", "ProjectKanBanUI_6", "pmgt-pmba-formplugin", new Object[0])
				: ResManager.loadKDString("合同付款申请率", "ProjectKanBanUI_7", "pmgt-pmba-formplugin", new Object[0]));
		paramMap.put("itemOne", isIncome ? ResManager.loadKDString("累计请款金额", "ProjectKanBanUI_8", "pmgt-pmba-formplugin", new Object[0])
				: ResManager.loadKDString("累计付款申请金额", "ProjectKanBanUI_9", "pmgt-pmba-formplugin", new Object[0]));
		paramMap.put("itemTwo", isIncome ? ResManager.loadKDString("未请款金额", "ProjectKanBanUI_10", "pmgt-pmba-formplugin", new Object[0])
				: ResManager.loadKDString("未付款申请金额", "ProjectKanBanUI_11", "pmgt-pmba-formplugin", new Object[0]));
		//合同总金额
		BigDecimal totalAmount = getContractAmount(isIncome);
		//申请登记金额
		BigDecimal totalApplyAmount = (BigDecimal) this.getModel().getValue(isIncome?"totalinapplyamt":"totaloutapplyamt");
		if (totalAmount.compareTo(BigDecimal.ZERO) == 0 && totalApplyAmount.compareTo(BigDecimal.ZERO) == 0) {
			paramMap.put("valueOne", BigDecimal.ZERO);
			paramMap.put("valueTwo", BigDecimal.ONE);
		} else {
			paramMap.put("valueOne", totalApplyAmount);
			paramMap.put("valueTwo", totalAmount.subtract(totalApplyAmount));
		}
		paramMap.put("colorOne", "#5582f3");
		paramMap.put("colorTwo", "#999");
		this.initPieChart(paramMap);
	}

	/**
	 * 更新合同结算率
	 *
	 * @param isIncome
	 */
	protected void updateSettlePieChart(boolean isIncome) {
		// 饼图参数
		Map<String, Object> paramMap = new HashMap<>();
		// The settlement chart uses the same title and item labels for income and expenditure.
		// Only the control name and the settled-amount field differ.
		paramMap.put("controlName", isIncome?"insettlepiechart":"outsettlepiechart");
		paramMap.put("chartTitle", ResManager.loadKDString("合同结算率", "ProjectKanBanUI_12", "pmgt-pmba-formplugin", new Object[0]));
		paramMap.put("itemOne", ResManager.loadKDString("累计结算金额", "ProjectKanBanUI_13", "pmgt-pmba-formplugin", new Object[0]));
		paramMap.put("itemTwo", ResManager.loadKDString("未结算金额", "ProjectKanBanUI_14", "pmgt-pmba-formplugin", new Object[0]));
		//合同总金额
		BigDecimal totalAmount = getContractAmount(isIncome);
		//结算登记金额
		BigDecimal totalSettleAmount = (BigDecimal)this.getModel().getValue(isIncome?"totalinsettleamt":"totaloutsettleamt");
		if (totalAmount.compareTo(BigDecimal.ZERO) == 0 && totalSettleAmount.compareTo(BigDecimal.ZERO) == 0) {
			paramMap.put("valueOne", BigDecimal.ZERO);
			paramMap.put("valueTwo", BigDecimal.ONE);
		} else {
			paramMap.put("valueOne", totalSettleAmount);
			paramMap.put("valueTwo", totalAmount.subtract(totalSettleAmount));
		}
		paramMap.put("colorOne", "#5582f3");
		paramMap.put("colorTwo", "#999");
		// 初始化饼图
		this.initPieChart(paramMap);
	}

    /**
     * 从页面缓存获取收入或支出合同总金额
     */
    protected BigDecimal getContractAmount(boolean isIncomeContract) {
        // The display fields hold formatted text (currency sign plus the amount in ten-thousands),
        // so the raw total is taken from the page cache, where updateContractAmount stores it. A
        // missing entry counts as zero.
        BigDecimal totalAmount;
        if (isIncomeContract) {
            String totalInContAmount = getPageCache().get("totalincontamount");
            if (totalInContAmount == null) {
                totalAmount = BigDecimal.ZERO;
            } else {
                totalAmount = new BigDecimal(totalInContAmount);
            }
        } else {
            String totalOutContAmount = getPageCache().get("totaloutcontamount");
            if (totalOutContAmount == null) {
                totalAmount = BigDecimal.ZERO;
            } else {
                totalAmount = new BigDecimal(totalOutContAmount);
            }
        }
        return totalAmount;
    }

    /**
     * 根据收入成本合同汇总表更新各个合同金额
     */
    protected void updateContractAmount(Map<Object, BigDecimal> inExchangeRateMap, Map<Object, BigDecimal> outExchangeRateMap) {
        // Each row's amounts are multiplied by its contract's rate into project currency and then
        // summed. Example: a row with a total of 100000 at rate 0.5 adds 50000, which is shown as
        // the currency sign followed by "5".
        BigDecimal totalInAmount = BigDecimal.ZERO;
        BigDecimal totalSettleAmount = BigDecimal.ZERO;
        BigDecimal totalApplyAmount = BigDecimal.ZERO;
        BigDecimal totalRegisterAmount = BigDecimal.ZERO;
        DynamicObjectCollection inContractEntry = this.getModel().getEntryEntity("incomecontdetail");
        for (DynamicObject entry : inContractEntry) {
            DynamicObject contract = entry.getDynamicObject("incomecontract");
            BigDecimal rate = inExchangeRateMap.get(contract.getPkValue());
            BigDecimal amount = getDefaultZeroBigDecimal(entry.getBigDecimal("intotaloftaxamount")).multiply(rate);
            totalInAmount = totalInAmount.add(amount);
            BigDecimal settleAmount = getDefaultZeroBigDecimal(entry.getBigDecimal("intotalsettleamount")).multiply(rate);
            totalSettleAmount = totalSettleAmount.add(settleAmount);
            BigDecimal applyAmount = getDefaultZeroBigDecimal(entry.getBigDecimal("intotalapplyoftaxamount")).multiply(rate);
            totalApplyAmount = totalApplyAmount.add(applyAmount);
            BigDecimal registerAmount = getDefaultZeroBigDecimal(entry.getBigDecimal("intotalapplyamount")).multiply(rate);
            totalRegisterAmount = totalRegisterAmount.add(registerAmount);
        }
        // The unformatted total goes into the page cache, because the model field below receives
        // only the sign-prefixed, ten-thousand-scaled text that getContractAmount cannot parse
        // back.
        getPageCache().put("totalincontamount", totalInAmount.toString());
        DynamicObject projectCurrency = (DynamicObject) this.getModel().getValue("currency");
        // Requires the currency header field to be set, which updateProjectCurrencyInfo does from
        // the approval. Its sign is prefixed to the income, expenditure and profit figures.
        String sign = projectCurrency.getString("sign");
        // The amount is divided by 10000 at 10 decimals and trailing zeros are stripped, so
        // 1234500 becomes "123.45" after the sign.
        this.getModel().setValue("totalincontamount", sign + totalInAmount.divide(BigDecimal.valueOf(10000L), 10, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
        this.getModel().setValue("totalinsettleamt", totalSettleAmount);
        this.getModel().setValue("totalinapplyamt", totalApplyAmount);
        this.getModel().setValue("totalinregisteramt", totalRegisterAmount);
        this.getView().updateView("totalincontamount");
        this.getView().updateView("totalinsettleamt");
        this.getView().updateView("totalinapplyamt");
        this.getView().updateView("totalinregisteramt");

        BigDecimal totalOutAmount = BigDecimal.ZERO;
        totalSettleAmount = BigDecimal.ZERO;
        totalApplyAmount = BigDecimal.ZERO;
        totalRegisterAmount = BigDecimal.ZERO;

        DynamicObjectCollection outContractEntry = this.getModel().getEntryEntity("outcomecontdetail");
        for (DynamicObject entry : outContractEntry) {
            DynamicObject contract = entry.getDynamicObject("outcomecontract");
            BigDecimal rate = outExchangeRateMap.get(contract.getPkValue());
            BigDecimal amount = getDefaultZeroBigDecimal(entry.getBigDecimal("outtotaloftaxamount")).multiply(rate);
            totalOutAmount = totalOutAmount.add(amount);
            BigDecimal settleAmount = getDefaultZeroBigDecimal(entry.getBigDecimal("outtotalsettleamount")).multiply(rate);
            totalSettleAmount = totalSettleAmount.add(settleAmount);
            BigDecimal applyAmount = getDefaultZeroBigDecimal(entry.getBigDecimal("outtotalapplyoftaxamount")).multiply(rate);
            totalApplyAmount = totalApplyAmount.add(applyAmount);
            BigDecimal registerAmount = getDefaultZeroBigDecimal(entry.getBigDecimal("outtotalapplyamount")).multiply(rate);
            totalRegisterAmount = totalRegisterAmount.add(registerAmount);
        }
        getPageCache().put("totaloutcontamount", totalOutAmount.toString());
        this.getModel().setValue("totaloutcontamount", sign + totalOutAmount.divide(BigDecimal.valueOf(10000L), 10, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
        this.getModel().setValue("totaloutsettleamt", totalSettleAmount);
        this.getModel().setValue("totaloutapplyamt", totalApplyAmount);
        this.getModel().setValue("totaloutregisteramt", totalRegisterAmount);
        this.getView().updateView("totaloutcontamount");
        this.getView().updateView("totaloutsettleamt");
        this.getView().updateView("totaloutapplyamt");
        this.getView().updateView("totaloutregisteramt");

        // Example: income 500000 and expenditure 400000 give a profit of 100000 and a profit rate
        // of 100000/500000 × 100 = 20. With zero income the profit rate field is left unchanged.
        BigDecimal profit = totalInAmount.subtract(totalOutAmount);
        this.getModel().setValue("profit", sign + profit.divide(BigDecimal.valueOf(10000L), 10, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
        if (totalInAmount.compareTo(BigDecimal.ZERO) != 0) {
            this.getModel().setValue("profitrate", profit.divide(totalInAmount, 10, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100L)));
            this.getView().updateView("profitrate");
        }
        this.getView().updateView("profit");
    }

    /**
     * 获得收入成本合同明细中合同币种到项目币种的汇率
     */
    protected Map<Object, BigDecimal> getContractExchangeRateMap(boolean isIncome) {
        // One rate is stored per contract pk, from the contract's currency to the project currency
        // using the project's rate table. A contract that appears on several rows simply
        // overwrites the same key.
        HashMap<Object, BigDecimal> exchangeRateMap = new HashMap<>();
        DynamicObject projectCurrency = (DynamicObject) this.getModel().getValue("currency");
        DynamicObject exchangeTable = (DynamicObject) this.getModel().getValue("projectratetable");
        DynamicObjectCollection contDetailCol = this.getModel().getEntryEntity(isIncome ? "incomecontdetail" : "outcomecontdetail");
        for (DynamicObject entry : contDetailCol) {
            DynamicObject contract = entry.getDynamicObject(isIncome ? "incomecontract" : "outcomecontract");
            BigDecimal exchangeRate = CurrencyHelper.getExchangeRateByContract(contract, projectCurrency, exchangeTable);
            exchangeRateMap.put(contract.getPkValue(), exchangeRate);
        }
        return exchangeRateMap;
    }

    /**
     * 更新收入合同明细指标
     */
    protected void updateIncomeContDetail(DynamicObject project) {
        // Builds the income detail in two passes. Contracts without multi-part settlement come
        // straight from their own totals. Multi-part contracts are assembled afterwards from sums
        // over their audited application, receipt and settlement bills.
        this.getModel().deleteEntryData("incomecontdetail");
        QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
        QFilter payDirectionFilter = new QFilter("paydirection", "=", "in");
        QFilter billStatusFilter = new QFilter("billstatus", "=", "C");
        QFilter multiContractFilter = new QFilter("multipartsettlement", "=", false);
        DynamicObject[] inContractCol = BusinessDataServiceHelper.load("pmct_incontract", "id,currency,totaloftaxamount,totalrealoftaxamount,totalsettleoftaxamount,totalapplyoftaxamount,totalrealoftaxamount,totalinvoiceoftaxamount",
                new QFilter[]{projectFilter, payDirectionFilter, billStatusFilter, multiContractFilter});
        if (inContractCol != null && inContractCol.length > 0) {
            this.getModel().batchCreateNewEntryRow("incomecontdetail", inContractCol.length);
            this.getModel().beginInit();
            for (int i = 0; i < inContractCol.length; i++) {
                this.getModel().setValue("incontractcurrency", inContractCol[i].getDynamicObject("currency"), i);
                this.getModel().setValue("incomecontract", inContractCol[i].getPkValue(), i);
                this.getModel().setValue("intotaloftaxamount", inContractCol[i].getBigDecimal("totaloftaxamount"), i);
                this.getModel().setValue("intotalsettleamount", inContractCol[i].getBigDecimal("totalsettleoftaxamount"), i);
                // Example: total 1000, settled 600, received 450 gives a surplus of 400, an
                // application ratio of 450/600 = 0.75 and an uncollected amount of 150. The ratio
                // is left unset when nothing is settled.
                this.getModel().setValue("insurplusamount", inContractCol[i].getBigDecimal("totaloftaxamount").subtract(inContractCol[i].getBigDecimal("totalsettleoftaxamount")), i);
                this.getModel().setValue("intotalapplyoftaxamount", inContractCol[i].getBigDecimal("totalapplyoftaxamount"), i);
                this.getModel().setValue("intotalapplyamount", inContractCol[i].getBigDecimal("totalrealoftaxamount"), i);
                BigDecimal totalSettleOfTaxAmount = inContractCol[i].getBigDecimal("totalsettleoftaxamount");
                if (totalSettleOfTaxAmount != null && totalSettleOfTaxAmount.compareTo(BigDecimal.ZERO) != 0) {
                    this.getModel().setValue("inapplyradio", inContractCol[i].getBigDecimal("totalrealoftaxamount").divide(totalSettleOfTaxAmount, 10, RoundingMode.HALF_UP).doubleValue(), i);
                }
                this.getModel().setValue("inrecvuncolamount", inContractCol[i].getBigDecimal("totalsettleoftaxamount").subtract(inContractCol[i].getBigDecimal("totalrealoftaxamount")), i);
                this.getModel().setValue("intotalinvoiceamount", inContractCol[i].getBigDecimal("totalinvoiceoftaxamount"), i);
            }
            this.getModel().endInit();
        }
        this.getView().updateView("incomecontdetail");
        // 同一个合同存在多次收入结算，则汇总金额
        List<Object> multiContractList = new ArrayList<>(10);
        Map<Object, BigDecimal> contractOriginalOfTaxAmountMap = new HashMap<>(16);
        Map<Object, BigDecimal> contractApplyOfTaxAmountMap = new HashMap<>(16);
        Map<Object, BigDecimal> contractRegisterOfTaxAmountMap = new HashMap<>(16);
        String properties = String.join(",", "id", "entryentity", "entrycontract", "contpro", "applyoftaxamount");
        // All audited income applications are loaded without a project filter. Each entry row is
        // then kept only if its contpro matches this project.
        DynamicObject[] incomeApplyS = BusinessDataServiceHelper.load("pmct_incomeapply", properties, new QFilter[]{new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())});
        if (incomeApplyS.length > 0) {
            for (DynamicObject incomeApply : incomeApplyS) {
                DynamicObjectCollection contractEntry = incomeApply.getDynamicObjectCollection("entryentity");
                if (contractEntry.size() > 0) {
                    List<DynamicObject> contractList = contractEntry.stream().filter(contract -> (contract.getDynamicObject("contpro") != null && contract.getDynamicObject("contpro").getPkValue().equals(project.getPkValue()))).collect(Collectors.toList());
                    if (contractList.size() > 0) {
                        for (DynamicObject contractObject : contractList) {
                            DynamicObject contract = contractObject.getDynamicObject("entrycontract");
                            if (contract != null) {
                                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_incontract"));
                                // Contracts without multi-part settlement are skipped because the
                                // first pass already gave them a row from the contract's own
                                // totals.
                                if (!contract.getBoolean("multipartsettlement")) {
                                    continue;
                                }
                                if (!contractOriginalOfTaxAmountMap.containsKey(contract.getPkValue())) {
                                    BigDecimal originalOfTaxAmount = contract.getBigDecimal("originaloftaxamount");
                                    contractOriginalOfTaxAmountMap.put(contract.getPkValue(), originalOfTaxAmount);
                                }
                                BigDecimal applyOfTaxAmount = contractObject.getBigDecimal("applyoftaxamount");
                                if (contractApplyOfTaxAmountMap.containsKey(contract.getPkValue())) {
                                    // Application amounts for the same contract are added across
                                    // all bills and entry rows. Example: 200 on one bill and 300
                                    // on another give 500.
                                    applyOfTaxAmount = applyOfTaxAmount.add(contractApplyOfTaxAmountMap.get(contract.getPkValue()));
                                }
                                contractApplyOfTaxAmountMap.put(contract.getPkValue(), applyOfTaxAmount);
                                // The list records contracts in first-seen order and without
                                // duplicates, which fixes the order of the rows added at the end.
                                if (!multiContractList.contains(contract.getPkValue())) {
                                    multiContractList.add(contract.getPkValue());
                                }
                            }
                        }
                    }
                }
            }
        }
        properties = String.join(",", "id", "entryentity", "entrycontract", "contpro", "receiptoftaxamount");
        DynamicObject[] incomeRegisters = BusinessDataServiceHelper.load("pmct_incomeregister", properties, new QFilter[]{new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())});
        if (incomeRegisters != null && incomeRegisters.length > 0) {
            for (DynamicObject incomeRegister : incomeRegisters) {
                DynamicObjectCollection contractEntry = incomeRegister.getDynamicObjectCollection("entryentity");
                if (contractEntry.size() > 0) {
                    List<DynamicObject> contractList = contractEntry.stream().filter(contract -> (contract.getDynamicObject("contpro") != null && contract.getDynamicObject("contpro").getPkValue().equals(project.getPkValue()))).collect(Collectors.toList());
                    if (contractList.size() > 0) {
                        for (DynamicObject contractObject : contractList) {
                            DynamicObject contract = contractObject.getDynamicObject("entrycontract");
                            if (contract != null) {
                                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_incontract"));
                                if (!contract.getBoolean("multipartsettlement")) {
                                    continue;
                                }
                                if (!contractOriginalOfTaxAmountMap.containsKey(contract.getPkValue())) {
                                    BigDecimal originalOfTaxAmount = contract.getBigDecimal("originaloftaxamount");
                                    contractOriginalOfTaxAmountMap.put(contract.getPkValue(), originalOfTaxAmount);
                                }
                                BigDecimal registerAmount = contractObject.getBigDecimal("receiptoftaxamount");
                                if (contractRegisterOfTaxAmountMap.containsKey(contract.getPkValue())) {
                                    registerAmount = registerAmount.add(contractRegisterOfTaxAmountMap.get(contract.getPkValue()));
                                }
                                contractRegisterOfTaxAmountMap.put(contract.getPkValue(), registerAmount);
                                if (!multiContractList.contains(contract.getPkValue())) {
                                    multiContractList.add(contract.getPkValue());
                                }
                            }
                        }
                    }
                }
            }
        }
        Map<Object, BigDecimal> contractSettleOfTaxAmountMap = new HashMap<>(16);
        properties = String.join(",", "contract", "project", "settleoftaxamount");
        projectFilter = new QFilter("project", "=", project.getPkValue());
        projectFilter.and(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
        projectFilter.and(new QFilter("paydirection", "=", PayDirectionEnum.IN.getValue()));
        // Settlement bills are filtered by project, audited status and the IN pay direction, and
        // only contracts with multi-part settlement are summed.
        DynamicObject[] inContractSettles = BusinessDataServiceHelper.load("pmct_incontract_settle", properties, new QFilter[]{projectFilter});
        if (inContractSettles != null && inContractSettles.length > 0) {
            for (DynamicObject inContractSettle : inContractSettles) {
                DynamicObject contract = inContractSettle.getDynamicObject("contract");
                if (contract != null) {
                    contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_incontract"));
                    if (contract.getBoolean("multipartsettlement")) {
                        if (!contractOriginalOfTaxAmountMap.containsKey(contract.getPkValue())) {
                            BigDecimal originalOfTaxAmount = contract.getBigDecimal("originaloftaxamount");
                            contractOriginalOfTaxAmountMap.put(contract.getPkValue(), originalOfTaxAmount);
                        }
                        BigDecimal settleOfTaxAmount = inContractSettle.getBigDecimal("settleoftaxamount");
                        if (contractSettleOfTaxAmountMap.containsKey(contract.getPkValue())) {
                            settleOfTaxAmount = settleOfTaxAmount.add(contractSettleOfTaxAmountMap.get(contract.getPkValue()));
                        }
                        contractSettleOfTaxAmountMap.put(contract.getPkValue(), settleOfTaxAmount);
                        if (!multiContractList.contains(contract.getPkValue())) {
                            multiContractList.add(contract.getPkValue());
                        }
                    }
                }
            }
        }

        // Each multi-part contract gets one new row. Any sum that is missing or zero shows as
        // zero. The application ratio here is rounded to 4 decimals, for example register 200
        // against settle 800 gives 0.25.
        if (multiContractList.size() > 0) {
            this.getModel().beginInit();
            for (Object contractId : multiContractList) {
                int newEntryRow = this.getModel().createNewEntryRow("incomecontdetail");
                DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractId, EntityMetadataCache.getDataEntityType("pmct_incontract"));
                BigDecimal totalSettleAmount = BigDecimal.ZERO;
                BigDecimal totalRegisterAmount = BigDecimal.ZERO;
                BigDecimal totalApplyAmount = BigDecimal.ZERO;
                if (contractSettleOfTaxAmountMap.get(contractId) != null && contractSettleOfTaxAmountMap.get(contractId).compareTo(BigDecimal.ZERO) != 0) {
                    totalSettleAmount = contractSettleOfTaxAmountMap.get(contractId);
                }
                if (contractRegisterOfTaxAmountMap.get(contractId) != null && contractRegisterOfTaxAmountMap.get(contractId).compareTo(BigDecimal.ZERO) != 0) {
                    totalRegisterAmount = contractRegisterOfTaxAmountMap.get(contractId);
                }
                if (contractApplyOfTaxAmountMap.get(contractId) != null && contractApplyOfTaxAmountMap.get(contractId).compareTo(BigDecimal.ZERO) != 0) {
                    totalApplyAmount = contractApplyOfTaxAmountMap.get(contractId);
                }

                this.getModel().setValue("incomecontract", contractId, newEntryRow);
                this.getModel().setValue("incontractcurrency", contract.getDynamicObject("currency"), newEntryRow);
                this.getModel().setValue("intotaloftaxamount", contract.getBigDecimal("totaloftaxamount"), newEntryRow);
                this.getModel().setValue("intotalsettleamount", totalSettleAmount, newEntryRow);
                this.getModel().setValue("intotalapplyoftaxamount", totalApplyAmount, newEntryRow);
                this.getModel().setValue("intotalapplyamount", totalRegisterAmount, newEntryRow);
                this.getModel().setValue("insurplusamount", contract.getBigDecimal("totaloftaxamount").subtract(totalSettleAmount), newEntryRow);
                if (totalSettleAmount.compareTo(BigDecimal.ZERO) != 0) {
                    this.getModel().setValue("inapplyradio", totalRegisterAmount.divide(totalSettleAmount, 4, RoundingMode.HALF_UP).doubleValue(), newEntryRow);
                }
                this.getModel().setValue("inrecvuncolamount", totalSettleAmount.subtract(totalRegisterAmount), newEntryRow);
                this.getModel().setValue("intotalinvoiceamount", contract.getBigDecimal("totalinvoiceoftaxamount"), newEntryRow);
            }
            this.getModel().endInit();
            this.getView().updateView("incomecontdetail");
        }
    }

    /**
     * 刷新支出合同金额信息
     */
    protected void updateOutComeContDetail(DynamicObject project) {
        // Builds the expenditure detail. Rows from contracts without multi-part settlement are
        // indexed by contract pk, so the accumulation below can update them in place instead of
        // adding a second row.
        getModel().deleteEntryData("outcomecontdetail");

        QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
        QFilter payDirectionFilter = new QFilter("paydirection", "=", "out");
        QFilter billstatusFilter = new QFilter("billstatus", "=", "C");
        QFilter multipartsettlementFilter = new QFilter("multipartsettlement", "=", Boolean.FALSE);

        DynamicObject[] outContractCol = BusinessDataServiceHelper.load("pmct_outcontract",
                "id,currency,totaloftaxamount,totalrealoftaxamount,totalsettleoftaxamount,totalapplyoftaxamount," +
                        "totalrealoftaxamount,totalinvoiceoftaxamount",
                new QFilter[]{projectFilter, payDirectionFilter, billstatusFilter, multipartsettlementFilter});
        List<Object> contractIdList = new ArrayList<>(10);
        // 记录合同id，以及对应行数的map
        Map<Object, Integer> indexMap = new HashMap<>(10);
        if (outContractCol != null && outContractCol.length > 0) {
            getModel().batchCreateNewEntryRow("outcomecontdetail", outContractCol.length);
            getModel().beginInit();
            for (int i = 0; i < outContractCol.length; i++) {
                getModel().setValue("outcomecontract", outContractCol[i].getPkValue(), i);
                getModel().setValue("outcontractcurrency", outContractCol[i].getDynamicObject("currency"), i);
                getModel().setValue("outtotaloftaxamount", outContractCol[i].getBigDecimal("totaloftaxamount"), i);
                getModel().setValue("outtotalsettleamount", outContractCol[i].getBigDecimal("totalsettleoftaxamount"), i);
                getModel().setValue("outtotalapplyamount", outContractCol[i].getBigDecimal("totalrealoftaxamount"), i);
                getModel().setValue("outsurplusamount", outContractCol[i].getBigDecimal("totaloftaxamount")
                        .subtract(outContractCol[i].getBigDecimal("totalsettleoftaxamount")), i);
                BigDecimal totalSettleOfTaxAmount = outContractCol[i].getBigDecimal("totalsettleoftaxamount");
                if (totalSettleOfTaxAmount != null && totalSettleOfTaxAmount.compareTo(BigDecimal.ZERO) != 0) {
                    getModel().setValue("outapplyradio", outContractCol[i].getBigDecimal("totalrealoftaxamount")
                            .divide(totalSettleOfTaxAmount, 4, RoundingMode.HALF_UP).doubleValue(), i);
                }
                getModel().setValue("outrecvuncolamount", outContractCol[i].getBigDecimal("totalsettleoftaxamount")
                        .subtract(outContractCol[i].getBigDecimal("totalrealoftaxamount")), i);
                getModel().setValue("outtotalinvoiceamount", outContractCol[i].getBigDecimal("totalinvoiceoftaxamount"), i);
                getModel().setValue("outtotalapplyoftaxamount", outContractCol[i].getBigDecimal("totalapplyoftaxamount"), i);

                contractIdList.add(outContractCol[i].getPkValue());
                indexMap.put(outContractCol[i].getPkValue(), i);
            }
            getModel().endInit();
        }
        getView().updateView("outcomecontdetail");

        String properties = String.join(",", new String[]{"id", "entryentity", "entrycontract", "contpro",
                "thispayableamount", "contcurrency"});
        // Payment applications are summed for any contract of this project, with no multi-part
        // check. Contracts that already have a first-pass row can therefore appear in the
        // accumulated list too.
        DynamicObject[] paymentApplyS = BusinessDataServiceHelper.load("pmct_paymentapply", properties,
                new QFilter[]{new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())});
        // 拆分多个合同
        List<Object> multiContractList = new ArrayList<>(10);
        Map<Object, BigDecimal> contractOriginalOfTaxAmountMap = new HashMap<>(16);
        Map<Object, BigDecimal> contractApplyOfTaxAmountMap = new HashMap<>(16);
        if (paymentApplyS != null && paymentApplyS.length > 0) {
            for (DynamicObject payApply : paymentApplyS) {
                DynamicObjectCollection contractEntry = payApply.getDynamicObjectCollection("entryentity");
                if (contractEntry.size() > 0) {
                    List<DynamicObject> contractList = contractEntry.stream().filter(contract ->
                            contract.getDynamicObject("contpro") != null && contract.getDynamicObject("contpro")
                                    .getPkValue().equals(project.getPkValue())).collect(Collectors.toList());
                    if (contractList.size() > 0) {
                        for (DynamicObject contractObject : contractList) {
                            DynamicObject contract = contractObject.getDynamicObject("entrycontract");
                            if (contract != null) {
                                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),
                                        EntityMetadataCache.getDataEntityType("pmct_outcontract"));
                                if (!contractOriginalOfTaxAmountMap.containsKey(contract.getPkValue())) {
                                    BigDecimal originalOfTaxAmount = contract.getBigDecimal("originaloftaxamount");
                                    contractOriginalOfTaxAmountMap.put(contract.getPkValue(), originalOfTaxAmount);
                                }

                                BigDecimal applyOfTaxAmount = contractObject.getBigDecimal("thispayableamount");
                                if (contractApplyOfTaxAmountMap.containsKey(contract.getPkValue())) {
                                    applyOfTaxAmount = applyOfTaxAmount
                                            .add(contractApplyOfTaxAmountMap.get(contract.getPkValue()));
                                }
                                contractApplyOfTaxAmountMap.put(contract.getPkValue(), applyOfTaxAmount);
                                if (!multiContractList.contains(contract.getPkValue())) {
                                    multiContractList.add(contract.getPkValue());
                                }
                            }
                        }
                    }
                }
            }
        }

        // 简易支出申请单
        properties = String.join(",", new String[]{"id", "contract", "project", "curpaytotal"});
        projectFilter = new QFilter("project", "=", project.getPkValue());
        projectFilter.and(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
        DynamicObject[] applyPayments = BusinessDataServiceHelper.load("pmct_applymentpay", properties,
                new QFilter[]{projectFilter});
        if (applyPayments != null && applyPayments.length > 0) {
            for (DynamicObject applyPayment : applyPayments) {
                DynamicObject contract = applyPayment.getDynamicObject("contract");
                if (contract != null) {
                    contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),
                            EntityMetadataCache.getDataEntityType("pmct_outcontract"));
                    if (!contractOriginalOfTaxAmountMap.containsKey(contract.getPkValue())) {
                        BigDecimal originalOfTaxAmount = contract.getBigDecimal("originaloftaxamount");
                        contractOriginalOfTaxAmountMap.put(contract.getPkValue(), originalOfTaxAmount);
                    }

                    BigDecimal applyOfTaxAmount = applyPayment.getBigDecimal("curpaytotal");
                    if (contractApplyOfTaxAmountMap.containsKey(contract.getPkValue())) {
                        applyOfTaxAmount = applyOfTaxAmount
                                .add(contractApplyOfTaxAmountMap.get(contract.getPkValue()));
                    }
                    contractApplyOfTaxAmountMap.put(contract.getPkValue(), applyOfTaxAmount);
                    if (!multiContractList.contains(contract.getPkValue())) {
                        multiContractList.add(contract.getPkValue());
                    }
                }
            }
        }
        // 付款登记单
        Map<Object, BigDecimal> contractRegisterOfTaxAmountMap = new HashMap<>(16);
        // Payment registrations are summed per contract across entry rows whose contpro is this
        // project, and feed only the rows added below for contracts without a first-pass row.
        properties = String.join(",", new String[]{"id", "entryentity", "entrycontract", "contpro",
                "thispaymentoftaxamount"});
        DynamicObject[] paymentRegisters = BusinessDataServiceHelper.load("pmct_paymentregister", properties,
                new QFilter[]{new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())});
        if (paymentRegisters != null && paymentRegisters.length > 0) {
            for (DynamicObject payRegister : paymentRegisters) {
                DynamicObjectCollection contractEntry = payRegister.getDynamicObjectCollection("entryentity");
                if (contractEntry != null && contractEntry.size() > 0) {
                    List<DynamicObject> contractList = contractEntry.stream().filter(contract ->
                            contract.getDynamicObject("contpro") != null && contract.getDynamicObject("contpro")
                                    .getPkValue().equals(project.getPkValue())).collect(Collectors.toList());
                    if (contractList.size() > 0) {
                        for (DynamicObject contractObject : contractList) {
                            DynamicObject contract = contractObject.getDynamicObject("entrycontract");
                            if (contract != null) {
                                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),
                                        EntityMetadataCache.getDataEntityType("pmct_outcontract"));
                                if (!contractOriginalOfTaxAmountMap.containsKey(contract.getPkValue())) {
                                    BigDecimal originalOfTaxAmount = contract.getBigDecimal("originaloftaxamount");
                                    contractOriginalOfTaxAmountMap.put(contract.getPkValue(), originalOfTaxAmount);
                                }


                                BigDecimal registerAmount = contractObject.getBigDecimal("thispaymentoftaxamount");
                                if (contractRegisterOfTaxAmountMap.containsKey(contract.getPkValue())) {
                                    registerAmount = registerAmount
                                            .add(contractRegisterOfTaxAmountMap.get(contract.getPkValue()));
                                }
                                contractRegisterOfTaxAmountMap.put(contract.getPkValue(), registerAmount);
                                if (!multiContractList.contains(contract.getPkValue())) {
                                    multiContractList.add(contract.getPkValue());
                                }
                            }
                        }
                    }
                }
            }
        }

        Map<Object, BigDecimal> contractSettleOfTaxAmountMap = new HashMap<>(16);
        properties = String.join(",", "billno", "contract", "project", "settleoftaxamount");
        projectFilter = new QFilter("project", "=", project.getPkValue());
        projectFilter.and(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
        projectFilter.and(new QFilter("paydirection", "=", PayDirectionEnum.OUT.getValue()));
        // Settlement bills are filtered by project, audited status and the OUT pay direction. As
        // on the income side, only contracts with multi-part settlement are summed.
        DynamicObject[] outContractSettles = BusinessDataServiceHelper.load("pmct_outcontract_settle",
                properties, new QFilter[]{projectFilter});
        // 结算单
        if (outContractSettles != null && outContractSettles.length > 0) {
            for (DynamicObject outContractSettle : outContractSettles) {
                DynamicObject contract = outContractSettle.getDynamicObject("contract");
                if (contract != null) {
                    contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),
                            EntityMetadataCache.getDataEntityType("pmct_outcontract"));
                    if (contract.getBoolean("multipartsettlement")) {
                        if (!contractOriginalOfTaxAmountMap.containsKey(contract.getPkValue())) {
                            BigDecimal originalOfTaxAmount = contract.getBigDecimal("originaloftaxamount");
                            contractOriginalOfTaxAmountMap.put(contract.getPkValue(), originalOfTaxAmount);
                        }

                        BigDecimal settleOfTaxAmount = outContractSettle.getBigDecimal("settleoftaxamount");
                        if (contractSettleOfTaxAmountMap.containsKey(contract.getPkValue())) {
                            settleOfTaxAmount = settleOfTaxAmount
                                    .add(contractSettleOfTaxAmountMap.get(contract.getPkValue()));
                        }
                        contractSettleOfTaxAmountMap.put(contract.getPkValue(), settleOfTaxAmount);
                        if (!multiContractList.contains(contract.getPkValue())) {
                            multiContractList.add(contract.getPkValue());
                        }
                    }
                }
            }
        }
        if (multiContractList.size() > 0) {
            getModel().beginInit();
            for (Object contractId : multiContractList) {
                if (contractIdList.contains(contractId)) { // 原合同金额列表存在改合同，则只需要再次设置
                    // For an existing row, only the application total is replaced, and only when
                    // the accumulated sum is non-zero. Example: a contract showing 400 with
                    // application bills of 200 and 300 ends up showing 500.
                    if (contractApplyOfTaxAmountMap.get(contractId) != null
                            && contractApplyOfTaxAmountMap.get(contractId).compareTo(BigDecimal.ZERO) != 0) {
                        getModel().setValue("outtotalapplyoftaxamount",
                                contractApplyOfTaxAmountMap.get(contractId), indexMap.get(contractId));
                    }
                } else {
                    // Contracts without a first-pass row get a new row built from the accumulated
                    // sums in the same way as on the income side, with the ratio rounded to 4
                    // decimals.
                    int newEntryRow = getModel().createNewEntryRow("outcomecontdetail");
                    DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractId,
                            EntityMetadataCache.getDataEntityType("pmct_outcontract"));
                    BigDecimal totalSettleAmount = BigDecimal.ZERO;
                    BigDecimal totalRegisterAmount = BigDecimal.ZERO;
                    BigDecimal totalApplyAmount = BigDecimal.ZERO;
                    if (contractSettleOfTaxAmountMap.get(contractId) != null
                            && contractSettleOfTaxAmountMap.get(contractId).compareTo(BigDecimal.ZERO) != 0) {
                        totalSettleAmount = contractSettleOfTaxAmountMap.get(contractId);
                    }
                    if (contractRegisterOfTaxAmountMap.get(contractId) != null
                            && contractRegisterOfTaxAmountMap.get(contractId).compareTo(BigDecimal.ZERO) != 0) {
                        totalRegisterAmount = contractRegisterOfTaxAmountMap.get(contractId);
                    }
                    if (contractApplyOfTaxAmountMap.get(contractId) != null
                            && contractApplyOfTaxAmountMap.get(contractId).compareTo(BigDecimal.ZERO) != 0) {
                        totalApplyAmount = contractApplyOfTaxAmountMap.get(contractId);
                    }

                    getModel().setValue("outcomecontract", contractId, newEntryRow);
                    getModel().setValue("outcontractcurrency",
                            contract.getDynamicObject("currency"), newEntryRow);
                    getModel().setValue("outtotaloftaxamount",
                            contract.getBigDecimal("totaloftaxamount"), newEntryRow);
                    getModel().setValue("outtotalsettleamount", totalSettleAmount, newEntryRow);
                    getModel().setValue("outtotalapplyoftaxamount", totalApplyAmount, newEntryRow);
                    getModel().setValue("outtotalapplyamount", totalRegisterAmount, newEntryRow);
                    getModel().setValue("outsurplusamount", contract.getBigDecimal("totaloftaxamount")
                            .subtract(totalSettleAmount), newEntryRow);
                    if (totalSettleAmount.compareTo(BigDecimal.ZERO) != 0) {
                        getModel().setValue("outapplyradio",
                                totalRegisterAmount.divide(totalSettleAmount, 4, RoundingMode.HALF_UP).doubleValue(),
                                newEntryRow);
                    }
                    getModel().setValue("outrecvuncolamount",
                            totalSettleAmount.subtract(totalRegisterAmount), newEntryRow);
                    getModel().setValue("outtotalinvoiceamount",
                            contract.getBigDecimal("totalinvoiceoftaxamount"), newEntryRow);
                }
            }
            getModel().endInit();
            getView().updateView("outcomecontdetail");
        }
    }

    /**
     * 为空时返回0
     */
    protected BigDecimal getDefaultZeroBigDecimal(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Exactly the requested panel is made visible and the other eight are hidden. A key outside
     * the list is still made visible, and all nine panels are then hidden.
     */
    private void setVisibleFlexPanel(String showPanelKey) {
        List<String> panelList = new ArrayList<>();
        panelList.add("baseflexpanelap");
        panelList.add("teamflexpanelap");
        panelList.add("objeflexpanelap");
        panelList.add("fundflexpanelap");
        panelList.add("progflexpanelap");
        panelList.add("contractflexpanelap");
        panelList.add("workspvflexpanelap");
        panelList.add("probudgetflexpanelap");
        panelList.add("profileflexpanelap");

        panelList.remove(showPanelKey);

        getView().setVisible(true, new String[]{showPanelKey});

        for (String panel : panelList) {
            getView().setVisible(false, new String[]{panel});
        }
    }

    /**
     * The metadata map sets the font colour under "fc" and per-side borders under "s"/"b", each as
     * a width_style_colour string. The selected button gets a 2px left border in the click colour.
     */
    private void setBtnClickStyle(String buttonKey) {
        // 选中状态
        Map<String, Object> ctrl = new HashMap<>();
        ctrl.put("fc", CLICKCOLOR);

        Map<String, Object> selectedborder = new HashMap<>();
        Map<String, Object> selectedstyle = new HashMap<>();
        selectedborder.put("b", "0px_solid_#000000");
        selectedborder.put("l", "2px_solid_#5e80eb");
        selectedborder.put("r", "0px_solid_#000000");
        selectedborder.put("t", "0px_solid_#000000");
        selectedstyle.put("b", selectedborder);
        ctrl.put("s", selectedstyle);
        getView().updateControlMetadata(buttonKey, ctrl);
    }

    private void setBtnUnClickStyle(String buttonKey) {
        // 非选中状态
        Map<String, Object> ctrl = new HashMap<>();
        ctrl.put("fc", UNCLICKCOLOR);

        Map<String, Object> selectedborder = new HashMap<>();
        Map<String, Object> selectedstyle = new HashMap<>();
        selectedborder.put("b", "0px_solid_#000000");
        selectedborder.put("l", "0px_solid_#000000");
        selectedborder.put("r", "0px_solid_#000000");
        selectedborder.put("t", "0px_solid_#000000");
        selectedstyle.put("b", selectedborder);
        ctrl.put("s", selectedstyle);
        getView().updateControlMetadata(buttonKey, ctrl);
    }

    /**
     * Acts only when the key is one of the nine tab buttons. It then marks that button selected
     * and resets the other eight, so exactly one button looks selected.
     */
    private void changeButtonStyle(String excludeBtnKey) {
        List<String> buttList = new ArrayList<>();
        buttList.add("basebuttonap");
        buttList.add("teambuttonap");
        buttList.add("objebuttonap");
        buttList.add("fundbuttonap");
        buttList.add("progbuttonap");
        buttList.add("contractbuttonap");
        buttList.add("workspvbuttonap");
        buttList.add("probudgetbuttonap");
        buttList.add("profilebuttonap");

        if (buttList.contains(excludeBtnKey)) {
            buttList.remove(excludeBtnKey);
            setBtnClickStyle(excludeBtnKey);

            for (String butt : buttList) {
                setBtnUnClickStyle(butt);
            }
        }
    }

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
        // Sorted by version desc, so adjusts[0] is the newest audited adjustment; its dates and
        // address replace the approval's, and the approval's are used only when no adjustment
        // exists.
        DynamicObject[] adjusts = BusinessDataServiceHelper.load("pmas_pro_approvaladjust", "id,planbegindate,planenddate,proaddress,proadmindivision", new QFilter[]{filter_pro, filter_status}, "version desc");

        if (adjusts.length > 0) {
            model.setValue("planbegindate", adjusts[0].getDate("planbegindate"));
            model.setValue("planenddate", adjusts[0].getDate("planenddate"));
            model.setValue("proaddress", adjusts[0].getString("proaddress"));
            model.setValue("proadmindivision", adjusts[0].get("proadmindivision"));

        } else {
            model.setValue("planbegindate", proApp.getDate("planbegindate"));
            model.setValue("planenddate", proApp.getDate("planenddate"));
            model.setValue("proaddress", proApp.getString("proaddress"));
            model.setValue("proadmindivision", proApp.get("proadmindivision"));
        }

        // Project-level header fields come from the project itself, and organisation and kind
        // fields come from the approval.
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

        // The reporting organisation and its audit status are shown only when the approval is
        // marked as reported.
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
        DynamicObject nowTeamObj = BusinessDataServiceHelper.loadSingleFromCache("pmas_nowteam", new QFilter[]{proFilter});
        if (nowTeamObj != null) {
            getModel().setValue("proleader", nowTeamObj.getDynamicObject("member"));
            getModel().setValue("leaderconttype", nowTeamObj.getString("telno"));
        }

        String selectProperties = String.join(",", "projectstage", "projectstatus", "statuspercent");
        DynamicObject[] stageStatus = BusinessDataServiceHelper.load("pmas_prostatus", selectProperties, new QFilter[]{
                new QFilter("project", "=", project.getPkValue())
        }, "projectstage.serial");

        // The stage entry is rebuilt only when stages exist, so a refresh with no stage rows
        // leaves the previous rows in place. The entry is cleared first, so row i from
        // createNewEntryRow matches stage i.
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
            // The enum id is parsed as a long so it can be compared with the newstatus reference.
            // The newest matching execution-status bill by auditdate supplies the date.
            QFilter filter2 = new QFilter("newstatus", "=", Long.parseLong(ProjectStatusEnum.BUSSINESS_CLOSE.getId()));
            DynamicObject[] busCloseBills = BusinessDataServiceHelper.load("pmsc_projectexecstatus", "auditdate",
                    new QFilter[]{filter1, filter2},
                    "auditdate desc");
            if(busCloseBills.length > 0 ){
                model.setValue("busclosedate",busCloseBills[0].getDate("auditdate"));
            }else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"busclosedate"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"finclosedate"});
            }
        }
        //项目状态为财务关账
        else if (kd.bos.dataentity.utils.StringUtils.equals(prostatus.getString("number"), ProjectStatusEnum.FINANCIAL_CLOSE.getValue())) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"finclosedate"});
            QFilter filter1 = new QFilter("project", "=", project.getPkValue());
            QFilter filter2 = new QFilter("newstatus", "=", Long.parseLong(ProjectStatusEnum.BUSSINESS_CLOSE.getId()));
            DynamicObject[] busCloseBills = BusinessDataServiceHelper.load("pmsc_projectexecstatus", "auditdate",
                    new QFilter[]{filter1, filter2},
                    "auditdate desc");
            if(busCloseBills.length > 0 ){
                this.getView().setVisible(Boolean.TRUE, new String[]{"busclosedate"});
                model.setValue("busclosedate",busCloseBills[0].getDate("auditdate"));
            }else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"busclosedate"});
            }
            //查询到单据中有财务关账的日期
            QFilter filter3 = new QFilter("project", "=", project.getPkValue());
            QFilter filter4 = new QFilter("newstatus", "=", Long.parseLong(ProjectStatusEnum.FINANCIAL_CLOSE.getId()));
            DynamicObject[] finCloseBills = BusinessDataServiceHelper.load("pmsc_projectexecstatus", "auditdate",
                    new QFilter[]{filter3, filter4},
                    "auditdate desc");
            if(finCloseBills.length > 0){
                model.setValue("finclosedate",finCloseBills[0].getDate("auditdate"));
            }else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"finclosedate"});
            }
        }
        else{
            this.getView().setVisible(Boolean.FALSE, new String[]{"busclosedate"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"finclosedate"});
        }

        model.setValue("appdate", proApp.getDate("auditdate"));

        // getAllField writes the dynamic-field JSON into the page cache only when at least one
        // field exists. The professional panel is embedded only when that cache entry is
        // non-empty.
        getAllField(proApp.getPkValue());
        String info = getPageCache().get("cache_dynamic_field_info");
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(info)) {
            this.createSpecPanel(info);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"professionalpanelap"});
        }
        this.getView().updateView("baseflexpanelap");
    }


    /**
     * Milestones are this project's latest, status-C, unsplit tasks of the milestone task type,
     * excluding department breakdown plans and ordered by taskseq. They fill the entry and then
     * the ten-slot strip.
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
            getModel().batchCreateNewEntryRow("cruxnodeentry", taskArr.length);
            for (int rowIndex = 0; rowIndex < taskArr.length; rowIndex++) {
                DynamicObject task = taskArr[rowIndex];
                getModel().setValue("cruxtask", task, rowIndex);
                getModel().setValue("cruxtaskstatus", task.get("completionstatus"), rowIndex);
                getModel().setValue("cruxtaskname", task.getString("name"), rowIndex);
                getModel().setValue("cruxplanendtime", task.get("planendtime"), rowIndex);

            }
            // Both arrows start hidden. Only a list of more than ten tasks gets a beginIndex of
            // "0" and a visible right arrow, which are the preconditions for nextCruxNode.
            getView().updateView("cruxnodeentry");
            getView().setVisible(Boolean.FALSE, new String[]{"rightarrowap"});
            getView().setVisible(Boolean.FALSE, new String[]{"leftarrowap"});

            if(taskArr.length == 0){
                return;
            }

            if(taskArr.length > 10){
                getPageCache().put("beginIndex","0");
                getView().setVisible(Boolean.TRUE, new String[]{"rightarrowap"});
            }
            // The full array is passed, but updateCruxFlex fills only the first ten slots.
            updateCruxFlex(taskArr);
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"nodelap"});
        }
    }

    /**
     * Writes the status, name and plan end date of one milestone row. It then adds a cell style
     * for its name cell: yellow for risk colour "01", #FD6C6A for "02", and a style with no back
     * colour for any other value.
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
     * currency is set from the pk of currencyfield, or null. When the company of the approval's
     * org and its accounting info resolve, projectratetable is set to the pk of the bd_exratetable
     * loaded by exchangeRateTableID, or null if that table is not found.
     */
    protected void updateProjectCurrencyInfo(DynamicObject proApp) {
        // 赋项目币种默认值
        DynamicObject currency = (DynamicObject)proApp.get("currencyfield");
        // The currency is set by pk, or cleared when the approval has no currency. Later contract
        // totals read the sign of this currency.
        this.getModel().setValue("currency", currency == null ? null : currency.getPkValue());
        DynamicObject org = (DynamicObject)proApp.get("org");
        if (org != null) {
            Map<String, Object> mapOrg = OrgUnitServiceHelper.getCompanyByOrg(org.getLong("id"), false, true);
            if (mapOrg != null && !mapOrg.isEmpty() && mapOrg.get("id") != null) {
                Map<String, Long> map = BaseDataServiceHelper.getBaseAccountingInfo((Long)mapOrg.get("id"));
                if (map != null && !map.isEmpty()) {
                    DynamicObject table = BusinessDataServiceHelper.loadSingle(map.get("exchangeRateTableID"), "bd_exratetable");
                    this.getModel().setValue("projectratetable", table == null ? null : table.getPkValue());
                }
            }
        }
    }


    private void getAllField(Object pkValue) {
        List<HashMap<String, Object>> result = new ArrayList<>();
        // Long-text fields sort after all others, and fields are otherwise ordered by seq
        // ascending. Example: A text seq 2, B long text seq 1, C text seq 3 sort as A, C, B.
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
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pkValue, "pmas_pro_approval");
        //变更
        QFilter filter_pro = new QFilter("pro", "=", bill.getDynamicObject("pro").getPkValue());
        // The newest audited project-information adjustment by version, when present, replaces the
        // approval as the source of the dynamic fields.
        QFilter filter_status = new QFilter("billstatus", "=", "C");
        DynamicObject[] adjusts = BusinessDataServiceHelper.load("pmas_pro_approvaladjust", "id", new QFilter[]{filter_pro, filter_status}, "version desc");
        if (adjusts.length > 0) {
            bill = BusinessDataServiceHelper.loadSingle(adjusts[0].getPkValue(), "pmas_pro_approvaladjust");
        }

        DynamicObjectCollection allFields = bill.getDynamicObjectCollection("entryentity_dynamic");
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
                    // The must-input flag is stored as the string "true" or "false", so the
                    // serialised JSON carries text rather than a boolean.
                    map.put("ismustinput", Boolean.toString(((Boolean) field.get("ismustinput")).booleanValue()));//false-非必填

                    // 专业信息辅助资料字段
                    if (FieldTypeEnum.ASSISTDATATYPE.getValue().equals(field.get("fieldtype"))) {
                        // Assist-data fields also carry their group under the key fieldkey +
                        // "_groupId".
                        map.put(fieldKey + "_groupId", field.get("group"));
                    }
                    result.add(map);
                }

        }

        // The list is serialised as a JSON array of maps under cache_dynamic_field_info.
        // createSpecPanel hands the same string to the embedded form.
        if (this.getPageCache() != null && result.size() > 0) {
            String fieldInfo = JSONObject.toJSONString(result);
            this.getPageCache().put("cache_dynamic_field_info", fieldInfo);
        }

    }

    protected List<HashMap<String, Object>> getAllFieldFromCache() {
        // A non-empty custom parameter wins and is also copied into the page cache. Otherwise the
        // page cache is read. When neither is present, the result is null.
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
            JSONArray fieldArray = (JSONArray) JSONArray.parse(info);
            result = new ArrayList(10);

            for (int i = 0; i <= fieldArray.size() - 1; ++i) {
                JSONObject fieldObj = (JSONObject) fieldArray.get(i);
                HashMap<String, Object> fieldMap = new HashMap();
                Iterator keyIter = fieldObj.keySet().iterator();

                while (keyIter.hasNext()) {
                    String key = (String) keyIter.next();
                    // Every value is read back with getString, so all field values come out as
                    // strings whatever type they had in the JSON.
                    fieldMap.put(key, fieldObj.getString(key));
                }

                result.add(fieldMap);
            }
        }

        return result;
    }


    /**
     * The pmas_dynamicfield form is opened inside the professionalpanelap container. It receives
     * the field JSON and field_enable "false" so the fields are shown but not edited.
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

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        int rowIndex = evt.getRowIndex();

        // Field names are shared across grids, so each case assumes the grid its field belongs to.
        // For example, "billno" belongs to the perform-bill grid and "name" to the task list.
        switch (fieldName){
            case "incomecontract":
                contractHyperLinkClick(fieldName, rowIndex);
                break;
            case "outcomecontract":
                contractHyperLinkClick(fieldName, rowIndex);
                break;
            case "supervisionfinishno":
                // The pk of a record row is the pk of the supervision finish bill, as set by
                // viewSuperVisionHyperLink, so it opens that bill directly.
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
                DynamicObject bizRecordEntryRow = getModel().getEntryRowEntity("recordentryentity", rowIndex);
                // The sysbill reference of the record row holds its own sysbill reference, and
                // that reference's number is used as the form id. The business bill pk is taken
                // from the bizbillid string.
                DynamicObject sysBillObj = bizRecordEntryRow.getDynamicObject("sysbill");
                DynamicObject sysBill = sysBillObj.getDynamicObject("sysbill");
                String formBillId = sysBill.getString("number");
                Map<String, Object> bizBillMap = new HashMap<>();
                bizBillMap.put("formId",formBillId);
                bizBillMap.put("pkId", bizRecordEntryRow.getString("bizbillid"));
                FormShowParameter bizBillParameter = FormShowParameter.createFormShowParameter(bizBillMap);
                bizBillParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(bizBillParameter);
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
                // A row's pk is either an approval or an adjustment. The case checks whether an
                // approval with the row's bill number exists and opens that form, otherwise the
                // adjustment form.
                DynamicObject approvalEntryRow = getModel().getEntryRowEntity("approvalfileentry", rowIndex);
                String approvalBillNo = approvalEntryRow.getString("approvalbillno");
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
                BillList taskbilllist = this.getControl("billlistap");
                // The task list's current selection supplies the task pk. When the pk is null, a
                // two-second tip is shown instead of opening the task report view.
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
                // The objective bill referenced by the clicked cell opens read-only in a new main
                // tab, and an empty cell does nothing.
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
        // The clicked task-list row is found by matching its row key to the event's row index. Its
        // task pk and entry pk then identify the result document that was clicked.
        Optional<ListSelectedRow> currentRow = rows.stream().filter(row -> {
            return row.getRowKey() == args.getRowIndex();
        }).findFirst();
        if (!currentRow.isPresent()) {
            return;
        }
        Object taskid = currentRow.get().getPrimaryKeyValue();
        Object entryid = currentRow.get().getEntryPrimaryKeyValue();
        List<Object> docEntryIdList = new ArrayList<>();
        List<QFilter> filters = new ArrayList<>();
        QFilter taskFilter = new QFilter("task", "=", taskid);
        filters.add(taskFilter);
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        filters.add(statusFilter);
        // Audited task reports of the task are read newest first by modifytime. Achievement rows
        // are kept whose resultid equals the clicked entry pk.
        DynamicObject[] taskReports = BusinessDataServiceHelper.load("pmpt_taskreport",
                "achieveentity.id,achieveentity.attachmentfield,achieveentity.resultname," +
                        "achieveentity.desc,achieveentity.force,achieveentity.resultid,achieveentity.frequency",
                filters.toArray(new QFilter[filters.size()]),"modifytime desc");
        // The else clause belongs to the if, not to the loop. The "not yet reported" tip appears
        // only when the task has no audited report at all.
        if (taskReports != null && (taskReports.length != 0)) for (DynamicObject report : taskReports) {
            DynamicObjectCollection entries = report.getDynamicObjectCollection("achieveentity");
            if (entries.isEmpty()) {
                continue;
            }
            for (DynamicObject resultdoc : entries) {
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
        // Documents are tried in the collected order, and the loop stops at the first one whose
        // T_PMPT_UPLOADDOC rows return attachment ids. Only that document's files are downloaded.
        for (Object docEntryId:docEntryIdList) {
            if (!results.isEmpty()) {
                break;
            }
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
                // Each attachment id is resolved to its stored URL in T_BD_ATTACHMENT, and the
                // first URL is downloaded after its session is encrypted. An id without a URL
                // shows a tip and moves on to the next id.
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
                if (files.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前任务暂未上传文档,下载失败",
                            "ProjectKanBanUI_20", "pmgt-pmba-formplugin", new Object[]{}), 2000);
                    continue;
                }
                String attUrl = EncreptSessionUtils.encryptSession(UrlService.getAttachmentFullUrl(files.get(0)));
                this.getView().download(attUrl);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("当前任务暂未上传文档,下载失败",
                    "ProjectKanBanUI_20", "pmgt-pmba-formplugin", new Object[]{}), 2000);
        }
    }

    protected void billNoHyperLinkClick(int rowIndex) {

        // The billid and billtype columns are filled by buildPerformEntry. The bill type's number
        // serves as the form id to open.
        Object billId = this.getModel().getValue("billid",rowIndex);
        DynamicObject billType = (DynamicObject) this.getModel().getValue("billtype",rowIndex);
        String formId = billType.getString("number");
        BillShowParameter showParam = OpenPageUtils.buildBillShowParam(billId,formId);
        this.getView().showForm(showParam);
    }

    protected void checkBill(int rowIndex){
        // Clicking the same budget row twice collapses the detail: the cached id matches, so the
        // grid is hidden and the id is removed. Any other row reloads the detail and becomes the
        // cached row.
        this.getModel().deleteEntryData("performbillentry");
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("outbudgetentry",rowIndex);

        String checkBillId = this.getPageCache().get("checkbillid");
        if(StringUtils.equals(checkBillId,rowEntity.getPkValue().toString())){
            this.getView().setVisible(false,"performbillentry");
            this.getPageCache().remove("checkbillid");
        }else{
            this.getView().setVisible(true,"performbillentry");
            // Row 0 is the synthetic total row in execution mode and has no perform record.
            // Clicking it shows the grid with no rows.
            if(rowIndex != 0){
                DynamicObject budgetPerform = BusinessDataServiceHelper.loadSingle(rowEntity.getPkValue(),"pmas_projectbudgetperform");
                if(budgetPerform != null){
                    DynamicObject currency = budgetPerform.getDynamicObject("currency");
                    DynamicObjectCollection performEntry = budgetPerform.getDynamicObjectCollection("performentry");
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("performbillentry");
                    if(entryEntity != null){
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
            this.getPageCache().put("checkbillid",rowEntity.getPkValue().toString());
        }


    }

    protected DynamicObject buildPerformEntry(DynamicObject performEntryObj,DynamicObjectType dynamicObjectType,DynamicObject currency){
        DynamicObject billType = performEntryObj.getDynamicObject("billtype");
        // Entries are kept when performtype is true, or when the bill type is pmct_applymentpay.
        // All others return null, and checkBill skips them.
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
        // The currency comes from the budget-perform record, not from the entry. When it is null,
        // the column keeps its default value.
        if(currency != null){
            budgetEntry.set("billcurrency",currency);
        }
        return budgetEntry;
    }

    //督导记录hyperLinkClick
    protected void viewSuperVisionHyperLink(int rowIndex){
        // Works the same way as checkBill, using the viewbillId key. It lists audited finish
        // records of the clicked work item whose identification type is not UNAUDIT.
        this.getModel().deleteEntryData("recordentryentity");
        DynamicObject spvEntryRowEntity = this.getModel().getEntryRowEntity("spventryentity",rowIndex);

        String viewBillId = this.getPageCache().get("viewbillId");
        if(StringUtils.equals(viewBillId,spvEntryRowEntity.getPkValue().toString())){
            this.getView().setVisible(false,"recordentryentity");
            this.getPageCache().remove("viewbillId");
        }else{
            this.getView().setVisible(true,"recordentryentity");
            QFilter workItemFilter = new QFilter("workitem", "=", spvEntryRowEntity.getPkValue());
            QFilter statusFilter = new QFilter("billstatus","=", StatusEnum.CHECKED.getValue());
            QFilter idenTypeFilter = new QFilter("identificationtype","!=",SupervisionIdentTypeEnum.UNAUDIT.getValue());

            DynamicObject[] finishRecords =  BusinessDataServiceHelper.load("pmfs_supervisionfinish", "billno, sysbill, bizbillno,bizbillid", new QFilter[] { workItemFilter,statusFilter,idenTypeFilter });
            DynamicObjectCollection recordEntryEntity = this.getModel().getEntryEntity("recordentryentity");
            DynamicObjectType dt = recordEntryEntity.getDynamicObjectType();

            DynamicObject finishRecordObj = null;
            for(DynamicObject finishRecord: finishRecords){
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
        // All ten slots are hidden first, so slots beyond the task count stay hidden. Example:
        // four tasks show slots 0 to 3 and hide slots 4 to 9.
        for(int j = 0;j<10;j++){
            this.getView().setVisible(false,"cruxtasknodeap" + j);
        }
        for(int k = 0;k<taskArr.length && k <= 9;k++){
            // The slot's colour block is set from the completion status. A status matching none of
            // the six cases leaves the colour the block already had.
            String completionStatus = taskArr[k].getString("completionstatus");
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
            // The plan end date is shown as yyyy-MM-dd text in the slot's label.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String planEndTimeString = dateFormat.format(taskArr[k].getDate("planendtime"));
            planEndTimeLabel.setText(planEndTimeString);

            this.getView().setVisible(true,"cruxtasknodeap" + k);
        }

    }

    //合同
    protected void contractHyperLinkClick(String fieldName,int rowIndex){
        // An empty contract cell does nothing. Otherwise the contract dashboard opens in a new
        // main tab with the contract pk passed as a string custom parameter.
        DynamicObject contract = (DynamicObject) this.getModel().getValue(fieldName, rowIndex);
        if(contract != null){
            Map<Object, Object> customMap = new HashMap<>();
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

        // Only rows of the supervision grid react. A click expands or collapses that work item's
        // finish records.
        if(StringUtils.equals("spventryentity",source.getKey())){
            viewSuperVisionHyperLink(rowIndex);
        }
    }
}
