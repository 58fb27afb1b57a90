package kd.pmgt.pmba.formplugin;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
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
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmba.formplugin.base.AbstractPmbaFormPlugin;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import org.apache.commons.lang3.StringUtils;

/**
 * Project kanban form plugin: loads the project's budget and supervision data into the form's
 * entries, with helpers for saving files to temporary URLs and building budget rows.
 */
public class ProjectKanBanUI extends AbstractPmbaFormPlugin implements HyperLinkClickListener, RowClickEventListener {

	private static final FileService fileService = FileServiceFactory.getAttachmentFileService();

	private static final TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();

	// 把附件转换成临时文件链接
	private String saveAsTempFile(String url, String name) {
		// The URL must contain "download.do?path=" followed later by "&kdedcba". Otherwise the
		// split index or the substring end of -1 throws. The path is the text between these two
		// markers.
		String path = url.split("download.do\\?path=")[1];
		path = path.substring(0, path.lastIndexOf("&kdedcba"));
		InputStream inputStream = fileService.getInputStream(path);
		// The lifetime is given in seconds: 60 * 2 * 60 = 7200.
		String tempUrl = tempFileCache.saveAsUrl(name, inputStream, 60 * 2 * 60);// 120分钟
		String address = RequestContext.get().getClientFullContextPath();
		// Ensures exactly one slash between the context path and the relative temp URL.
		if (!address.endsWith("/")) {
			address = address + "/";
		}
		tempUrl = address + tempUrl;
		return tempUrl;
	}

	/**
	 * Returns null when no transaction type with number "001" exists or when it has no rows in
	 * t_pmpt_multitxtype. Callers must handle a null filter.
	 */
	protected QFilter getTxTypeFilter() {
		QFilter txTypeFilter = new QFilter("number", "=", "001");// 按编码001过滤交易类型
		DynamicObject txType = BusinessDataServiceHelper.loadSingle("pmpt_transactiontype", "id",
				new QFilter[] { txTypeFilter });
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
								// The filter is built from the entry ids, not the parent ids.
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
		// Both entries are cleared first so that a reload does not duplicate rows.
		getModel().deleteEntryData("inbudgetentry");
		getModel().deleteEntryData("outbudgetentry");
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
		DynamicObject[] budgets = BusinessDataServiceHelper.load("pmas_projectbudgetperform",
				"name, description, siamount, viamount, budgetamount, vichangeamount, budgetitem, sourcetype, project, parent, currency, sequence, remindrate, controlrate, remainrate, remindamt, controlamt, preoccupyamt, occupyamt, performamt, remainamt, contcurrency, org, contractcurrency",
				new QFilter[] { proFilter, sourceTypeFilter });
		boolean isProControl = false;
		for (DynamicObject budget : budgets) {
			BigDecimal remindRate = budget.getBigDecimal("remindrate");
			BigDecimal controlRate = budget.getBigDecimal("controlrate");
			// A null or zero rate counts as no control. One nonzero warning or control rate on any
			// budget switches the whole view to execution figures.
			if (((remindRate != null) && (remindRate.compareTo(BigDecimal.ZERO) != 0))
					|| ((controlRate != null) && (controlRate.compareTo(BigDecimal.ZERO) != 0))) {
				isProControl = true;
				break;
			}
		}
		// Without control the planned cost budget tree is shown, and the execution columns are
		// hidden below.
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
			// The planned columns and the execution columns are mutually exclusive. Each branch
			// hides the other set.
			getView().setVisible(Boolean.FALSE, new String[]{"budgetamount", "remindamt", "controlamt", "occupyamt", "performamt", "remainamt", "remainrate", "checkbill"});
			getView().setVisible(Boolean.TRUE, new String[]{"outstageamount", "outbudgetitem", "outdescription"});
		} else {
			/**
			 * 项目级的总预算
			 */
			DynamicObject firstRow = new DynamicObject(budgetDt);
			// The string ids "1" and "0" must match the checks in the totals loop below. Changing
			// either value makes the total count itself or drop out of the sum.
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

			// Adds up only the top-level rows (pid "0") into the project total. The synthetic
			// total row with id "1" also has pid "0", so it is excluded here to avoid counting
			// itself.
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
			// Row 0 is always the synthetic total row, because both entries were cleared at the
			// start and firstRow was added before any budget rows.
			DynamicObject firstEntry = budgetEntryEntity.get(0);
			firstEntry.set("budgetamount", totalBudgetAmt);
			firstEntry.set("occupyamt", totalOccupyAmt);
			firstEntry.set("performamt", totalPerformAmt);
			firstEntry.set("remainamt", totalRemainAmt);
			BigDecimal remainRate = BigDecimal.ZERO;
			// Example: remain 300 over budget 1000 gives 0.3000000000 at scale 10. A zero total
			// budget leaves the rate at 0 instead of dividing by zero.
			if (totalBudgetAmt.compareTo(BigDecimal.ZERO) != 0) {
				remainRate = totalRemainAmt.divide(totalBudgetAmt, 10, RoundingMode.HALF_UP);
			}

			firstEntry.set("remainrate", remainRate);

			getView().setVisible(Boolean.FALSE, new String[] { "outstageamount", "outbudgetitem", "outdescription" });
			getView().setVisible(Boolean.TRUE, new String[] { "budgetamount", "remindamt", "controlamt", "occupyamt", "performamt", "remainamt", "remainrate","checkbill" });
		}

		// The cache is updated before the views refresh, so that the rows added directly to the
		// collections are displayed.
		getModel().updateEntryCache(inbudgetEntryEntity);
		getModel().updateEntryCache(budgetEntryEntity);
		getView().updateView("inbudgetentry");
		getView().updateView("outbudgetentry");
	}

	/**
	 * Returns the given budgets plus every ancestor reachable through "parent", loading missing
	 * parents level by level. The given rows come first and each loaded level is appended after
	 * them. loadIdSet gathers ids across the recursive calls so that a parent already present is
	 * not loaded again. Recursion stops once every referenced parent is present.
	 */
	protected DynamicObject[] findAllBudgets(DynamicObject[] budgets, Set<Long> loadIdSet) {
		if (loadIdSet == null) {
			loadIdSet = new HashSet<>(budgets.length);
		}
		Set<Long> parentIdSet = new HashSet<>(budgets.length);
		for (DynamicObject budget : budgets) {
			long parentId = budget.getLong("parent");
			// A null or zero parent marks a root row, which adds nothing to the parents to load.
			if ((budget.get("parent") != null) && (parentId != 0)) {
				parentIdSet.add(parentId);
			}
			loadIdSet.add(budget.getLong("id"));
		}
		// Only parents not yet loaded remain here, so a cycle or a parent that is already present
		// cannot trigger another load.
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

	/**
	 * Collects every id that some row names as its parent. An id outside this set is a leaf row.
	 */
	protected Set<Long> getAllParents(DynamicObject[] totalBudgets) {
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
		// With a zero budget amount the rate is left unset instead of dividing by zero.
		if (amount.compareTo(BigDecimal.ZERO) != 0) {
			budgetEntry.set("remainrate", remainAmt.divide(amount, 10, RoundingMode.HALF_UP));
		}

		// 设置币别 这里只处理币别，不处理汇率
		budgetEntry.set("budgetcurrency", budget.get("currency"));
		// Only leaf rows get the view-bill link text. Parent rows are aggregates and get none.
		if (!parentIdSet.contains((budget.getLong("id")))) {
			budgetEntry.set("checkbill", ResManager.loadKDString("查看单据", "ProjectKanBanUI_15",
					"pmgt-pmba-formplugin"));
		}
		return budgetEntry;
	}

	/**
	 * Returns false when there is no audited supervision bill for the project or when it has
	 * nothing visible to show. On true, the entry is filled and the record entry is hidden.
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
		int isAllHiddenOrDeleted = 0;
		List<DynamicObject> showList = new ArrayList<>(superEntryEntity.size());
		for (DynamicObject entryObj : superEntryEntity) {
			boolean isHiddenData = entryObj.getBoolean("hiddendata");
			boolean isDeleted = entryObj.getBoolean("deleted");
			if ((isHiddenData) || (isDeleted)) {
				isAllHiddenOrDeleted++;
			} else {
				showList.add(entryObj);
			}
		}
		// An empty entry collection also returns false here, since 0 >= 0.
		if (isAllHiddenOrDeleted >= superEntryEntity.size()) {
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
			spvObj.set("viewspvbill", ResManager.loadKDString("查看单据", "ProjectKanBanUI_15",
					"pmgt-pmba-formplugin"));
			spvEntryEntity.add(spvObj);
		}
		getModel().updateEntryCache(spvEntryEntity);
		getView().updateView("spventryentity");
		getView().setVisible(Boolean.FALSE, new String[] { "recordentryentity" });
		return true;
	}

}
