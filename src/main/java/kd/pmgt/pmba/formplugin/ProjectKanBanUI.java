package kd.pmgt.pmba.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmba.formplugin.base.AbstractPmbaFormPlugin;
import kd.pmgt.pmbs.common.enums.AuditStatusEnum;
import kd.pmgt.pmbs.common.enums.BillTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.TeamAdjustTypeEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Project dashboard form. It loads an approval's project data into entries grouped by tab, and
 * each tab is a button area paired with a flex panel.
 */
public class ProjectKanBanUI extends AbstractPmbaFormPlugin implements HyperLinkClickListener, RowClickEventListener {

	private static final Log logger = LogFactory.getLog(ProjectKanBanUI.class);
	
	private static final String CURRENCY = "currency";

	private static final String CACHE_DYNAMIC_FIELD_INFO = "cache_dynamic_field_info";

	private static final String GROUPID_SUBFIX_KEY = "_groupId";

	private static final String DYNAMIC_FIELD_OUT_CONTAINER = "professionalpanelap";

	
	//控制按钮区域
	private static final String WORKSPV_BTN           = "workspvbuttonap";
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
	
	private static final String BASEFLEXPANELAP        = "baseflexpanelap";
	private static final String TEAMFLEXPANELAP        = "teamflexpanelap";
	private static final String OBJEFLEXPANELAP        = "objeflexpanelap";
	private static final String FUNDFLEXPANELAP        = "fundflexpanelap";
	private static final String PROGFLEXPANELAP        = "progflexpanelap";
	private static final String CONTRACTFLEXPANELAP    = "contractflexpanelap";
	
	private static final String PROBUDGET_FLEXPANEL    = "probudgetflexpanelap";
	private static final String PROFILE_FLEXPANEL      = "profileflexpanelap";
	
	private static final String RIGHTARROWAP           = "rightarrowap";
	private static final String LRFTARROWAP            = "leftarrowap";
	private static final String COLORAP                = "colorap";
	private static final String TASKNAMELABEL          = "tasknamelabel";
	private static final String PLANENDTIMEAP          = "planendtimeap";
	private static final String CRUXTASKNODEAP         = "cruxtasknodeap";
	private static final String NODELAP                = "nodelap";
	private static final String rightarrowap           = "rightarrowap";
	private static final String leftarrowap            = "leftarrowap";
	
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
	private static final String VIEWBILLID              = "viewbillId";
	private static final String BUDGETCURRENCY          = "budgetcurrency";
	private static final String CHECKBILLID             = "checkbillid";
	
	private static final Object TASKTYPE_CRUXNODE_ID = 681750946157443072L;
	
	private static final String SOURCE_ATTACHMENT_PANEL_NAME = "attachmentpanel";
	
	private static final FileService fileService = FileServiceFactory.getAttachmentFileService();
	private static final TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();

	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The approval id comes from the opener's custom parameters. Without it nothing is loaded,
		// and the dashboard opens on the base tab with the supervision button hidden.
		Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
		Object id = param.get("proAppId");
		boolean isDefaultShowWorkSpv = false;
		if (id != null) {
			DynamicObject proApp = BusinessDataServiceHelper.loadSingle(id, "pmas_pro_approval");
			// The return value decides whether the supervision tab is shown and selected by
			// default.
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
		// Cleared first so that binding again replaces the rows instead of appending to them.
		getModel().deleteEntryData(FUND_ENTRYENTITY);
		DynamicObject project = proApp.getDynamicObject("pro");
		// 查询项目有效的资金来源
		QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
		projectFilter.and(new QFilter("isvalid", "=", true));
		// Only the id is read here. The full bill is loaded afterwards so its fund entry rows are
		// available.
		DynamicObject fundSource = BusinessDataServiceHelper.loadSingle("pmas_projfundsource", "id", new QFilter[] {projectFilter});
		if (fundSource != null) {
			//加载完整的资金来源信息
			fundSource = BusinessDataServiceHelper.loadSingle(fundSource.getPkValue(), EntityMetadataCache.getDataEntityType("pmas_projfundsource"));
			DynamicObjectCollection fundEntry = fundSource.getDynamicObjectCollection(FUND_ENTRYENTITY);
			if (fundEntry != null && fundEntry.size() > 0) {
				// Rows are created in one batch and filled by index 0..size-1. This relies on
				// deleteEntryData above having left the entry empty.
				getModel().batchCreateNewEntryRow(FUND_ENTRYENTITY, fundEntry.size());
				// beginInit/endInit wrap the writes so setValue does not fire change handlers for
				// every cell. updateView then pushes the result to the grid.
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
					// The source field is "note", but on this form it is shown as funddescription.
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
		// The approval must reference a project, because getPkValue is called on it without a null
		// check.
		DynamicObject project = proApp.getDynamicObject("pro");
		loadData(project.getPkValue());
		loadOutData(project.getPkValue());
		// The grids are refreshed only after both loaders have added their rows.
		getView().updateView(NOWTEAM_ENTRYENTITY);//更新界面数据
		getView().updateView(OUTNOWTEAM_ENTRYENTITY);//更新外部当前项目组
		getView().updateView(CHTEAM_ENTRYENTITY);//更新界面数据
		getView().updateView(OUTCHTEAM_ENTRYENTITY);//更新外部变更项目组的数据
	}
	
	/**
	 * Appends rows only. The caller must clear the entries first.
	 */
	private void loadData(Object project) {
		QFilter filter = new QFilter("project", QCP.equals, project);
		// Ordered by seqno so the grid keeps the project team's own order.
		DynamicObjectCollection members = QueryServiceHelper.query("pmas_nowteam", "id,project,seqno,member,ischarge,role,telno,description", new QFilter[] {filter}, "seqno");
		for(DynamicObject member : members) {
			int rowIndex = getModel().createNewEntryRow(NOWTEAM_ENTRYENTITY);
			getModel().setValue("member", member.get("member"), rowIndex); // 人员
            getModel().setValue("role", member.get("role"), rowIndex); // 角色
            getModel().setValue("telno", member.get("telno"), rowIndex); // 联系电话
            getModel().setValue("ischarge", member.get("ischarge"), rowIndex); // 项目负责人
            getModel().setValue("note", member.get("description"), rowIndex); // 备注
		}
		// This list is newest first, so the change grid shows recent changes at the top.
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
			boolean hasAdjust = checkIsNowMember(member);
			if(hasAdjust) {
				// A cyan row marks a change whose member checkIsNowMember accepts.
				entryGrid.setRowBackcolor("#00FFFF", new int[] { rowIndex });
			}
		}
	}
	
	private void loadOutData(Object project) {
		QFilter filter = new QFilter("project", QCP.equals, project);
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
			// This cast holds for adjust-bill rows, which are stored with getString.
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
		List<HashMap<String, Object>> adjustEntries = new ArrayList<>();
		String selectors = "id,auditdate,type,description,chteamouterentry,chteamouterentry.id,chteamouterentry.outchmember,chteamouterentry.outchrole,chteamouterentry.outchtelno,chteamouterentry.outchnote,chteamouterentry.outchangetype,chteamouterentry.outchprerole";
		QFilter filter1 = new QFilter("project", QCP.equals, project);
		QFilter filter2 = new QFilter("type", QCP.equals, BillTypeEnum.ADJUST);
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
				// Stored as a String because loadOutData and checkIsLastAdjust cast this key to
				// String and compare by text.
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
				memberMap.put("outprerole", null);
				adjustEntries.add(memberMap);
			}
		}	
		// 以变更时间降序排序
		adjustEntries = adjustEntries.stream().sorted(
				Comparator.comparing((HashMap<String, Object> o7) -> ((Date) o7.get("outdate"))).reversed()).collect(Collectors.toList());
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
		String outAdjustMember = (String)entryAdjust.get("outchmember");
		//过滤获取同一个人变更的记录
		outAdjustEntries = outAdjustEntries.stream().filter((item)-> {
			return StringUtils.equals((String)item.get("outchmember"), outAdjustMember);
		}).collect(Collectors.toList());
		// With no current external members nothing can be highlighted, so the date check is
		// skipped.
		if(CollectionUtils.isEmpty(outMembers)) {
			return false;
		}
		// External members are matched by plain text on the member field. Two null names count as
		// equal.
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
		// The comparison is exact, so every row of this person that shares the newest date is
		// highlighted. Two changes audited at the same millisecond both count as the latest.
		return new BigDecimal(currentOutDate).compareTo(new BigDecimal(maxOutdata)) == 0;
	}

	/**
	 * from项目团队变更
	 * 获取最近的变更人数据已经完成的加签变更
	 * @param project 当前项目
	 */
	@NotNull
	private List<HashMap<String, Object>> getAdjustEntries(Object project) {
		List<HashMap<String, Object>> adjustEntries = new ArrayList<>();
		String selectors = "id,auditdate,type,description,chteamentry,chteamentry.id,chteamentry.chmember,chteamentry.chrole,chteamentry.ischargech,chteamentry.chtelno,chteamentry.chnote,chteamentry.changetype,chteamentry.prerole";
		QFilter filter1 = new QFilter("project", QCP.equals, project);
		QFilter filter2 = new QFilter("type", QCP.equals, BillTypeEnum.ADJUST);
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
				DynamicObject role = (DynamicObject)entry.getDynamicObject("chrole");
				HashMap<String, Object> memberMap = new HashMap<String, Object>();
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
				DynamicObject role = (DynamicObject)entry.getDynamicObject("role");
				HashMap<String, Object> memberMap = new HashMap<String, Object>();
				memberMap.put("chmember", member);
				memberMap.put("chrole", role);
				memberMap.put("chtelno", entry.get("telno"));
				memberMap.put("chnote", entry.get("note"));
				memberMap.put("ischargech",false);
				// Rows from add-member bills never mark the member as person in charge and carry
				// no previous role.
				memberMap.put("chchangetype", TeamAdjustTypeEnum.APPLY_IN.getValue());
				memberMap.put("date",auditDate);
				memberMap.put("prerole", null);
				adjustEntries.add(memberMap);
			}
		}
		// 以变更时间降序排序
		adjustEntries = adjustEntries.stream().sorted(
				Comparator.comparing((HashMap<String, Object> o8) -> ((Date) o8.get("date"))).reversed()).collect(Collectors.toList());
		return adjustEntries;
	}
}
