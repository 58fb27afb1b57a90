package kd.pmgt.pmba.formplugin;
import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmba.formplugin.base.AbstractPmbaFormPlugin;

public class ProjectKanBanUI extends AbstractPmbaFormPlugin implements HyperLinkClickListener, RowClickEventListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Each button key registered here has a case in click that shows its own flex panel.
		addClickListeners("workspvbuttonap","basebuttonap", "teambuttonap", "objebuttonap",
				"fundbuttonap", "progbuttonap", "contractbuttonap", "probudgetbuttonap", "profilebuttonap");
		// 收入
		EntryGrid incomeGrid = (EntryGrid) this.getControl("incomecontdetail");
		incomeGrid.addHyperClickListener(this);
		// 支出
		EntryGrid outcomeGrid = (EntryGrid) this.getControl("outcomecontdetail");
		outcomeGrid.addHyperClickListener(this);
		// 监理工作
		EntryGrid spvEntryGrid = (EntryGrid) this.getView().getControl("spventryentity");
		spvEntryGrid.addHyperClickListener(this);
		spvEntryGrid.addRowClickListener(this);
		//项目目标
		EntryGrid proObjectEntryGrid = (EntryGrid) this.getView().getControl("proobjectiveentry");
		proObjectEntryGrid.addHyperClickListener(this);
		//项目排期计划跟踪
		EntryGrid recordEntryGrid = (EntryGrid) this.getView().getControl("recordentryentity");
		recordEntryGrid.addHyperClickListener(this);
		//预算书
		EntryGrid outBudgetEntryGrid = (EntryGrid) this.getView().getControl("outbudgetentry");
		outBudgetEntryGrid.addHyperClickListener(this);
		//结算单
		EntryGrid performEntryGrid = (EntryGrid) this.getView().getControl("performbillentry");
		performEntryGrid.addHyperClickListener(this);
		//过程文件
		EntryGrid processFileEntryGrid = (EntryGrid) this.getView().getControl("processfileentry");
		processFileEntryGrid.addHyperClickListener(this);
		//验收文件
		EntryGrid approvalFileEntryGrid = (EntryGrid) this.getView().getControl("approvalfileentry");
		approvalFileEntryGrid.addHyperClickListener(this);
		//审计文件
		EntryGrid auditFileEntryGrid = (EntryGrid) this.getView().getControl("auditfileentry");
		auditFileEntryGrid.addHyperClickListener(this);
		//项目审计文件
		EntryGrid proAuditFileEntryGrid = (EntryGrid) this.getView().getControl("proauditfileentry");
		proAuditFileEntryGrid.addHyperClickListener(this);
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
		billList.addHyperClickListener(this);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		// This runs for every clicked control, including task labels, before the switch picks what
		// to show.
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
				// All ten task labels open the same plan monitor list; the clicked label does not
				// change the target. The project is read without a null check, so it must be set
				// whenever an org is set.
				DynamicObject project = (DynamicObject) this.getModel().getValue("project");
				Map<String, Object> map = new HashMap<>();
				DynamicObject org = (DynamicObject) this.getModel().getValue("org");
				// With no org selected, a label click opens nothing.
				if (org != null) {
					// The IDs are passed as strings in the custom params of the list form.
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
			case "refresh":
				Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
				Object id = param.get("proAppId");
				// Without a proAppId custom param, a refresh leaves every section as it was.
				if(id!=null) {
					// Every section below is rebuilt from this one loaded project approval.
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
			case "precruxnode":
				preCruxNode();
				break;
			case "nextcruxnode":
				nextCruxNode();
				break;
		}
	}

	protected void preCruxNode(){
		// Stepping back always leaves at least one row after the window, so the right arrow is
		// shown unconditionally.
		this.getView().setVisible(Boolean.TRUE, new String[]{"rightarrowap"});
		// beginIndex must already be in the page cache as a decimal string; the arrows read it and
		// write it back.
		String beginIndex = (String) this.getPageCache().get("beginIndex");
		Integer beginRow = Integer.valueOf(beginIndex);

		DynamicObjectCollection cruxEntry = this.getModel().getEntryEntity("cruxnodeentry");

		// The start row is decremented before the checks. The left arrow stays visible only while
		// rows before the new start remain. For example, a cached start of "1" becomes 0, which
		// hides the left arrow and shows rows 0 to 9.
		beginRow--;
		if(beginRow>0){
			this.getView().setVisible(Boolean.TRUE, new String[]{"leftarrowap"});
		}else{
			this.getView().setVisible(Boolean.FALSE, new String[]{"leftarrowap"});
		}
		DynamicObject[] taskArr = new DynamicObject[10];
		// Ten slots match the ten tasknamelabel controls. The entry must hold at least beginRow +
		// 10 rows for every get to succeed.
		for(int i=0;i<10;i++){
			taskArr[i]=((DynamicObject)cruxEntry.get(i+beginRow)).getDynamicObject("cruxtask");
		}
		updateCruxFlex(taskArr);
		// The new start is saved so the next arrow click moves on from this window.
		this.getPageCache().put("beginIndex",beginRow.toString());
	}

	protected void nextCruxNode(){
		this.getView().setVisible(Boolean.TRUE, new String[]{"leftarrowap"});
		String beginIndex = (String) this.getPageCache().get("beginIndex");
		Integer beginRow = Integer.valueOf(beginIndex);

		DynamicObjectCollection cruxEntry = this.getModel().getEntryEntity("cruxnodeentry");

		beginRow++;
		// The right arrow stays visible only while more than ten rows remain from the new start.
		// For example, 15 rows with a start of 5 leaves exactly 10, so the arrow is hidden and
		// rows 5 to 14 are shown.
		if(cruxEntry.size()-beginRow>10){
			this.getView().setVisible(Boolean.TRUE, new String[]{"rightarrowap"});
		}else{
			this.getView().setVisible(Boolean.FALSE, new String[]{"rightarrowap"});
		}
		DynamicObject[] taskArr = new DynamicObject[10];
		for(int i=0;i<10;i++){
			taskArr[i]=((DynamicObject)cruxEntry.get(i+beginRow)).getDynamicObject("cruxtask");
		}
		updateCruxFlex(taskArr);
		// The new start is saved so the next arrow click moves on from this window.
		this.getPageCache().put("beginIndex",beginRow.toString());
	}



	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		if ("viewproobjective".equals(key)) {
			// The row comes from the entry's current selection. Only the objective field of the
			// referenced bill is loaded, and it is copied into the header field for display.
			int row = this.getModel().getEntryCurrentRowIndex("proobjectiveentry");
			DynamicObject dynamicObject = (DynamicObject) this.getModel().getEntryEntity("proobjectiveentry").get(row);
			DynamicObject proObjective = dynamicObject.getDynamicObject("billnumber");
			// If the row has no bill reference, the previously shown objective is left unchanged.
			if (proObjective != null) {
				proObjective = BusinessDataServiceHelper.loadSingle("pmas_projectobjective","objective",new QFilter[]{
						new QFilter("id", "=", proObjective.getPkValue())
				});
				this.getModel().setValue("objective", proObjective.get("objective"));
				this.getView().updateView("objective");
			}
		} else if ("viewscheme".equals(key)) {
			// The row comes from the entry's current selection. Only the programme field of the
			// referenced bill is loaded, and it is copied into the header field.
			int row = this.getModel().getEntryCurrentRowIndex("proschemeentry");
			DynamicObject dynamicObject = (DynamicObject) this.getModel().getEntryEntity("proschemeentry").get(row);
			DynamicObject proScheme = dynamicObject.getDynamicObject("schemenumber");
			// If the row has no scheme reference, the previously shown programme is left
			// unchanged.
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
		// paramMap must supply controlName, chartTitle, itemOne/itemTwo, valueOne/valueTwo and
		// colorOne/colorTwo. The values are cast to BigDecimal and the rest to String.
		PieChart completePieChart = this.getView().getControl((String) paramMap.get("controlName"));
		// Existing data is cleared first so repeated refreshes never stack series on the same
		// chart.
		completePieChart.clearData();
		PieSeries series = completePieChart.createPieSeries((String) paramMap.get("chartTitle"));
		// The inner radius of 70% and outer radius of 80% make a thin ring, which leaves room for
		// the centred percentage label.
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
		// This follows the same rule as the settle chart: with both amounts zero it draws a 0%
		// ring, otherwise the slices are the registered amount and the total minus the registered
		// amount.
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
		// This follows the same rule as the settle chart: with both amounts zero it draws a 0%
		// ring, otherwise the slices are the applied amount and the total minus the applied
		// amount.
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
		// The title and item labels are the same for income and outcome; only the target control
		// differs.
		paramMap.put("controlName", isIncome?"insettlepiechart":"outsettlepiechart");
		paramMap.put("chartTitle", ResManager.loadKDString("合同结算率", "ProjectKanBanUI_12", "pmgt-pmba-formplugin", new Object[0]));
		paramMap.put("itemOne", ResManager.loadKDString("累计结算金额", "ProjectKanBanUI_13", "pmgt-pmba-formplugin", new Object[0]));
		paramMap.put("itemTwo", ResManager.loadKDString("未结算金额", "ProjectKanBanUI_14", "pmgt-pmba-formplugin", new Object[0]));
		//合同总金额
		BigDecimal totalAmount = getContractAmount(isIncome);
		//结算登记金额
		BigDecimal totalSettleAmount = (BigDecimal)this.getModel().getValue(isIncome?"totalinsettleamt":"totaloutsettleamt");
		// When both the contract total and the settled amount are zero, the chart gets 0 and 1 so
		// it still draws a full grey ring labelled 0%. Otherwise the first slice is the settled
		// amount and the second is the remainder: a total of 1000 with 250 settled gives 250 and
		// 750, shown as 25%.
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
}
