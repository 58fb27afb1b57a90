package kd.pmgt.pmba.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmba.formplugin.base.AbstractPmbaFormPlugin;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

public class ProjectKanBanUI extends AbstractPmbaFormPlugin
        implements HyperLinkClickListener, RowClickEventListener {

    /**
     * 刷新支出合同金额信息
     */
    protected void updateOutComeContDetail(DynamicObject project) {
        // Clearing the entry first keeps a repeated refresh from appending duplicate rows for the
        // same project.
        getModel().deleteEntryData("outcomecontdetail");

        QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
        QFilter payDirectionFilter = new QFilter("paydirection", "=", "out");
        QFilter billstatusFilter = new QFilter("billstatus", "=", "C");
        // Contracts with multi-part settlement are left out here. Their settled total is built
        // from settlement bills further down instead.
        QFilter multipartsettlementFilter = new QFilter("multipartsettlement", "=", Boolean.FALSE);

        DynamicObject[] outContractCol = BusinessDataServiceHelper.load("pmct_outcontract",
                "id,currency,totaloftaxamount,totalrealoftaxamount,totalsettleoftaxamount,totalapplyoftaxamount," +
                        "totalrealoftaxamount,totalinvoiceoftaxamount",
                new QFilter[]{projectFilter, payDirectionFilter, billstatusFilter, multipartsettlementFilter});
        // Holds the contracts already given a row, so the second pass can tell existing rows from
        // new ones.
        List<Object> contractIdList = new ArrayList<>(10);
        // 记录合同id，以及对应行数的map
        Map<Object, Integer> indexList = new HashMap<>(10);
        if (outContractCol != null && outContractCol.length > 0) {
            // Rows are created in one batch before filling, so row i always matches
            // outContractCol[i].
            getModel().batchCreateNewEntryRow("outcomecontdetail", outContractCol.length);
            // Values set between beginInit and endInit are written as initialisation. updateView
            // below pushes them to the page.
            getModel().beginInit();
            for (int i = 0; i < outContractCol.length; i++) {
                getModel().setValue("outcomecontract", outContractCol[i].getPkValue(), i);
                getModel().setValue("outcontractcurrency", outContractCol[i].getDynamicObject("currency"), i);
                getModel().setValue("outtotaloftaxamount", outContractCol[i].getBigDecimal("totaloftaxamount"), i);
                getModel().setValue("outtotalsettleamount", outContractCol[i].getBigDecimal("totalsettleoftaxamount"), i);
                // This column takes the contract's real paid total (totalrealoftaxamount).
                getModel().setValue("outtotalapplyamount", outContractCol[i].getBigDecimal("totalrealoftaxamount"), i);
                // Remaining amount is total minus settled, for example 100000 - 60000 = 40000.
                getModel().setValue("outsurplusamount", outContractCol[i].getBigDecimal("totaloftaxamount")
                        .subtract(outContractCol[i].getBigDecimal("totalsettleoftaxamount")), i);
                BigDecimal totalSettleOfTaxAmount = outContractCol[i].getBigDecimal("totalsettleoftaxamount");
                // The ratio is left unset when nothing is settled, so there is no divide by zero.
                // Example: 30000 / 120000 = 0.2500 at 4 places, HALF_UP.
                if (totalSettleOfTaxAmount != null && totalSettleOfTaxAmount.compareTo(BigDecimal.ZERO) != 0) {
                    getModel().setValue("outapplyradio", outContractCol[i].getBigDecimal("totalrealoftaxamount")
                            .divide(totalSettleOfTaxAmount, 4, RoundingMode.HALF_UP).doubleValue(), i);
                }
                // Settled but not yet paid, for example 120000 - 30000 = 90000. This goes negative
                // when paid exceeds settled.
                getModel().setValue("outrecvuncolamount", outContractCol[i].getBigDecimal("totalsettleoftaxamount")
                        .subtract(outContractCol[i].getBigDecimal("totalrealoftaxamount")), i);
                getModel().setValue("outtotalinvoiceamount", outContractCol[i].getBigDecimal("totalinvoiceoftaxamount"), i);

                contractIdList.add(outContractCol[i].getPkValue());
                // Maps contract pk to its row index. The second pass uses it to write back into an
                // existing row.
                indexList.put(outContractCol[i].getPkValue(), i);
            }
            getModel().endInit();
        }
        getView().updateView("outcomecontdetail");

        String properties = String.join(",", new String[]{"id", "entryentity", "entrycontract", "contpro",
                "thispayableamount", "contcurrency"});
        // Payment applications are filtered only by status. The project match is done per entry
        // line on contpro below.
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
                    // Only entry lines whose contpro is this project count. Lines with no contpro
                    // are skipped.
                    List<DynamicObject> contractList = contractEntry.stream().filter(contract ->
                            contract.getDynamicObject("contpro") != null && contract.getDynamicObject("contpro")
                                    .getPkValue().equals(project.getPkValue())).collect(Collectors.toList());
                    if (contractList.size() > 0) {
                        for (DynamicObject contractObject : contractList) {
                            DynamicObject contract = contractObject.getDynamicObject("entrycontract");
                            if (contract != null) {
                                // Reloads the contract with all pmct_outcontract fields, so
                                // originaloftaxamount can be read.
                                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),
                                        EntityMetadataCache.getDataEntityType("pmct_outcontract"));
                                if (!contractOriginalOfTaxAmountMap.containsKey(contract.getPkValue())) {
                                    BigDecimal originalOfTaxAmount = contract.getBigDecimal("originaloftaxamount");
                                    contractOriginalOfTaxAmountMap.put(contract.getPkValue(), originalOfTaxAmount);
                                }

                                // Sums thispayableamount per contract across every matching line
                                // and bill. The first line seen is stored as is.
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
        // The filter is rebuilt rather than reused, because the first projectFilter was used alone
        // in an array.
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

                    // Simple payment applications add into the same applied total as the payment
                    // application lines.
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
        properties = String.join(",", new String[]{"id", "entryentity", "entrycontract", "contpro",
                "thispaymentoftaxamount"});
        // Registers are also loaded for every project. The contpro filter below narrows them.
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


                                // Sums thispaymentoftaxamount per contract into a separate
                                // registered total.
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
        DynamicObject[] outContractSettles = BusinessDataServiceHelper.load("pmct_outcontract_settle",
                properties, new QFilter[]{projectFilter});
        // 结算单
        if (outContractSettles != null && outContractSettles.length > 0) {
            for (DynamicObject outContractSettle : outContractSettles) {
                DynamicObject contract = outContractSettle.getDynamicObject("contract");
                if (contract != null) {
                    contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),
                            EntityMetadataCache.getDataEntityType("pmct_outcontract"));
                    // Only multi-part settlement contracts take their settled total from
                    // settlement bills. These are exactly the ones the first query excluded.
                    if (contract.getBoolean("multipartsettlement")) {
                        if (!contractOriginalOfTaxAmountMap.containsKey(contract.getPkValue())) {
                            BigDecimal originalOfTaxAmount = contract.getBigDecimal("originaloftaxamount");
                            contractOriginalOfTaxAmountMap.put(contract.getPkValue(), originalOfTaxAmount);
                        }

                        // Sums settleoftaxamount over all checked outgoing settlements of the
                        // contract.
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
        // Second pass: adds rows for contracts found only through the bills, and updates the
        // applied total on rows already present.
        if (multiContractList.size() > 0) {
            getModel().beginInit();
            for (Object contractId : multiContractList) {
                // Only outtotalapplyoftaxamount is written for a contract that already has a row.
                // Its other columns keep the values from the first pass.
                if (contractIdList.contains(contractId)) { // 原合同金额列表存在改合同，则只需要再次设置
                    // A missing or zero applied total leaves the cell as it is.
                    if (contractApplyOfTaxAmountMap.get(contractId) != null
                            && contractApplyOfTaxAmountMap.get(contractId).compareTo(BigDecimal.ZERO) != 0) {
                        getModel().setValue("outtotalapplyoftaxamount",
                                contractApplyOfTaxAmountMap.get(contractId), indexList.get(contractId));
                    }
                } else {
                    // Returns the index of the appended row, so later setValue calls target it.
                    int newEntryRow = getModel().createNewEntryRow("outcomecontdetail");
                    DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractId,
                            EntityMetadataCache.getDataEntityType("pmct_outcontract"));
                    // Each total stays zero when its map has no entry or holds zero.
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
                    // Settled, applied and registered amounts come from the summed bills, not from
                    // the contract's own totals.
                    getModel().setValue("outtotalsettleamount", totalSettleAmount, newEntryRow);
                    getModel().setValue("outtotalapplyoftaxamount", totalApplyAmount, newEntryRow);
                    getModel().setValue("outtotalapplyamount", totalRegisterAmount, newEntryRow);
                    getModel().setValue("outsurplusamount", contract.getBigDecimal("totaloftaxamount")
                            .subtract(totalSettleAmount), newEntryRow);
                    // The ratio is registered over settled, written only when settled is non-zero.
                    // Example: 30000 / 120000 = 0.2500.
                    if (totalSettleAmount.compareTo(BigDecimal.ZERO) != 0) {
                        getModel().setValue("outapplyradio",
                                totalRegisterAmount.divide(totalSettleAmount, 4, RoundingMode.HALF_UP).doubleValue(),
                                newEntryRow);
                    }
                    // Settled minus registered. This can be negative when registered exceeds
                    // settled.
                    getModel().setValue("outrecvuncolamount",
                            totalSettleAmount.subtract(totalRegisterAmount), newEntryRow);
                    getModel().setValue("outtotalinvoiceamount",
                            contract.getBigDecimal("totalinvoiceoftaxamount"), newEntryRow);
                }
            }
            getModel().endInit();
            // A second updateView is needed because rows were added after the first refresh.
            getView().updateView("outcomecontdetail");
        }
    }

    /**
     * 为空时返回0
     */
    protected BigDecimal getDefaultZeroBigDecimal(BigDecimal value) {
        // Lets callers add or compare amounts without a null check. For example, null becomes 0.
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Shows one panel and hides the other eight, so exactly one section is visible.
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

        // A key not in the list is still shown, and all nine listed panels are hidden.
        panelList.remove(showPanelKey);

        // The shown panel is set visible before the others are hidden.
        getView().setVisible(true, new String[]{showPanelKey});

        for (String panel : panelList) {
            getView().setVisible(false, new String[]{panel});
        }
    }

    /**
     * Marks a button as selected with a 2px left border and a colour change, pushed as control
     * metadata.
     */
    private void setBtnClickStyle(String buttonKey) {
        // 选中状态
        Map<String, Object> ctrl = new HashMap<>();
        ctrl.put("fc", "#5e80eb");

        Map<String, Object> selectedborder = new HashMap<>();
        Map<String, Object> selectedstyle = new HashMap<>();
        // The remaining sides are set to 0px, which clears any border left from an earlier style.
        selectedborder.put("b", "0px_solid_#000000");
        selectedborder.put("l", "2px_solid_#5e80eb");
        selectedborder.put("r", "0px_solid_#000000");
        selectedborder.put("t", "0px_solid_#000000");
        selectedstyle.put("b", selectedborder);
        ctrl.put("s", selectedstyle);
        getView().updateControlMetadata(buttonKey, ctrl);
        return;
    }

    /**
     * Resets a button to the unselected look, with black text and all four borders at 0px. This
     * undoes setBtnClickStyle.
     */
    private void setBtnUnClickStyle(String buttonKey) {
        // 非选中状态
        Map<String, Object> ctrl = new HashMap<>();
        ctrl.put("fc", "#000000");

        Map<String, Object> selectedborder = new HashMap<>();
        Map<String, Object> selectedstyle = new HashMap<>();
        selectedborder.put("b", "0px_solid_#000000");
        selectedborder.put("l", "0px_solid_#000000");
        selectedborder.put("r", "0px_solid_#000000");
        selectedborder.put("t", "0px_solid_#000000");
        selectedstyle.put("b", selectedborder);
        ctrl.put("s", selectedstyle);
        getView().updateControlMetadata(buttonKey, ctrl);
        return;
    }

    /**
     * Gives one button the selected style and resets the other eight.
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

        // A key not in the list changes no button style at all.
        if (buttList.contains(excludeBtnKey)) {
            // Removed first, so the selected button is not reset again in the loop below.
            buttList.remove(excludeBtnKey);
            setBtnClickStyle(excludeBtnKey);

            for (String butt : buttList) {
                setBtnUnClickStyle(butt);
            }
        }
    }
}
