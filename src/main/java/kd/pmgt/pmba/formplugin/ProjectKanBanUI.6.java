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
import kd.pmgt.pmbs.common.utils.CurrencyHelper;

public class ProjectKanBanUI extends AbstractPmbaFormPlugin implements HyperLinkClickListener, RowClickEventListener {



    /**
     * 从页面缓存获取收入或支出合同总金额
     */
    protected BigDecimal getContractAmount(boolean isIncomeContract) {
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
        BigDecimal totalInAmount = BigDecimal.ZERO;
        BigDecimal totalSettleAmount = BigDecimal.ZERO;
        BigDecimal totalApplyAmount = BigDecimal.ZERO;
        BigDecimal totalRegisterAmount = BigDecimal.ZERO;
        DynamicObjectCollection inContractEntry = this.getModel().getEntryEntity("incomecontdetail");
        for (DynamicObject entry : inContractEntry) {
            DynamicObject contract = entry.getDynamicObject("incomecontract");
            // The rate must come from getContractExchangeRateMap, built from these same rows. If a
            // row's contract has no entry in the map, the rate is null and multiply throws.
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
        // The unscaled project-currency total is cached as a plain string so getContractAmount can
        // rebuild it. The model field only holds the prefixed, per-10,000 display string.
        getPageCache().put("totalincontamount", totalInAmount.toString());
        DynamicObject projectCurrency = (DynamicObject) this.getModel().getValue("currency");
        String sign = projectCurrency.getString("sign");
        // The amount field is shown in units of 10,000 with the project currency sign in front.
        // For example, 1234500 becomes sign + "123.45": it is divided at scale 10, trailing zeros
        // are stripped, and toPlainString keeps a value such as 100000 from rendering as "1E+1".
        this.getModel().setValue("totalincontamount", sign + totalInAmount.divide(BigDecimal.valueOf(10000L), 10, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
        this.getModel().setValue("totalinsettleamt", totalSettleAmount);
        this.getModel().setValue("totalinapplyamt", totalApplyAmount);
        this.getModel().setValue("totalinregisteramt", totalRegisterAmount);
        this.getView().updateView("totalincontamount");
        this.getView().updateView("totalinsettleamt");
        this.getView().updateView("totalinapplyamt");
        this.getView().updateView("totalinregisteramt");

        BigDecimal totalOutAmount = BigDecimal.ZERO;
        // The settle, apply and register accumulators are reused for the cost side, so they must
        // be reset here or income totals would leak into cost totals.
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

        // Profit is income minus cost, both already converted to project currency, and it is
        // displayed the same per-10,000 way as the totals.
        BigDecimal profit = totalInAmount.subtract(totalOutAmount);
        this.getModel().setValue("profit", sign + profit.divide(BigDecimal.valueOf(10000L), 10, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
        // The profit rate is only written when income is non-zero. Otherwise the field keeps its
        // previous value. For example, income 200 and cost 150 give profit 50, so 50/200 = 0.25
        // and the rate is 25 (a percentage).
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
        HashMap<Object, BigDecimal> exchangeRateMap = new HashMap<>();
        DynamicObject projectCurrency = (DynamicObject) this.getModel().getValue("currency");
        DynamicObject exchangeTable = (DynamicObject) this.getModel().getValue("projectratetable");
        DynamicObjectCollection incomeContDetailCol;
        incomeContDetailCol = this.getModel().getEntryEntity(isIncome ? "incomecontdetail" : "outcomecontdetail");
        for (DynamicObject entry : incomeContDetailCol) {
            DynamicObject contract = entry.getDynamicObject(isIncome ? "incomecontract" : "outcomecontract");
            // The rate is keyed by contract primary key, so a contract appearing on two rows keeps
            // one rate.
            BigDecimal exchangeRate = CurrencyHelper.getExchangeRateByContract(contract, projectCurrency, exchangeTable);
            exchangeRateMap.put(contract.getPkValue(), exchangeRate);
        }
        return exchangeRateMap;
    }

    /**
     * 更新收入合同明细指标
     */
    protected void updateIncomeContDetail(DynamicObject project) {
        // The income rows are rebuilt from scratch. Contracts without multi-part settlement are
        // filled first from their own totals. Multi-part contracts are then appended with amounts
        // summed from checked apply, register and settle bills.
        this.getModel().deleteEntryData("incomecontdetail");
        QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
        QFilter payDirectionFilter = new QFilter("paydirection", "=", "in");
        QFilter billStatusFilter = new QFilter("billstatus", "=", "C");
        QFilter multiContractFilter = new QFilter("multipartsettlement", "=", false);
        // Only checked ("C") income-direction contracts of this project that are not multi-part
        // are loaded here. Multi-part ones are handled further down so they appear only once.
        DynamicObject[] inContractCol = BusinessDataServiceHelper.load("pmct_incontract", "id,currency,totaloftaxamount,totalrealoftaxamount,totalsettleoftaxamount,totalapplyoftaxamount,totalrealoftaxamount,totalinvoiceoftaxamount",
                new QFilter[]{projectFilter, payDirectionFilter, billStatusFilter, multiContractFilter});
        if (inContractCol != null && inContractCol.length > 0) {
            // The rows were just deleted, so the batch-created rows sit at indexes 0..n-1. This is
            // what lets setValue below address them by the array index i.
            this.getModel().batchCreateNewEntryRow("incomecontdetail", inContractCol.length);
            this.getModel().beginInit();
            for (int i = 0; i < inContractCol.length; i++) {
                this.getModel().setValue("incontractcurrency", inContractCol[i].getDynamicObject("currency"), i);
                this.getModel().setValue("incomecontract", inContractCol[i].getPkValue(), i);
                this.getModel().setValue("intotaloftaxamount", inContractCol[i].getBigDecimal("totaloftaxamount"), i);
                this.getModel().setValue("intotalsettleamount", inContractCol[i].getBigDecimal("totalsettleoftaxamount"), i);
                // The remaining amount is the contract total minus the settled amount, for example
                // 100000 - 60000 = 40000.
                this.getModel().setValue("insurplusamount", inContractCol[i].getBigDecimal("totaloftaxamount").subtract(inContractCol[i].getBigDecimal("totalsettleoftaxamount")), i);
                this.getModel().setValue("intotalapplyoftaxamount", inContractCol[i].getBigDecimal("totalapplyoftaxamount"), i);
                this.getModel().setValue("intotalapplyamount", inContractCol[i].getBigDecimal("totalrealoftaxamount"), i);
                BigDecimal totalSettleOfTaxAmount = inContractCol[i].getBigDecimal("totalsettleoftaxamount");
                // The collection ratio is received / settled at scale 10, for example 30000/60000
                // = 0.5. It is left unset when nothing is settled, to avoid division by zero.
                if (totalSettleOfTaxAmount != null && totalSettleOfTaxAmount.compareTo(BigDecimal.ZERO) != 0) {
                    this.getModel().setValue("inapplyradio", inContractCol[i].getBigDecimal("totalrealoftaxamount").divide(totalSettleOfTaxAmount, 10, RoundingMode.HALF_UP).doubleValue(), i);
                }
                // The uncollected receivable is settled minus received, for example 60000 - 30000
                // = 30000.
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
        // All checked apply bills are loaded without a project filter. Each entry is kept only if
        // its contpro is this project.
        DynamicObject[] incomeApplyS = BusinessDataServiceHelper.load("pmct_incomeapply", properties, new QFilter[]{new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())});
        if (incomeApplyS.length > 0) {
            for (DynamicObject incomeApply : incomeApplyS) {
                DynamicObjectCollection contractEntry = incomeApply.getDynamicObjectCollection("entryentity");
                if (contractEntry.size() > 0) {
                    List<DynamicObject> contractList = contractEntry.stream().filter(contract1 -> (contract1.getDynamicObject("contpro") != null && contract1.getDynamicObject("contpro").getPkValue().equals(project.getPkValue()))).collect(Collectors.toList());
                    if (contractList.size() > 0) {
                        for (DynamicObject contractObject : contractList) {
                            DynamicObject contract = contractObject.getDynamicObject("entrycontract");
                            if (contract != null) {
                                // The contract is reloaded to read multipartsettlement.
                                // Non-multi-part contracts are skipped because the first pass
                                // already gave them a row.
                                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_incontract"));
                                if (!contract.getBoolean("multipartsettlement")) {
                                    continue;
                                }
                                if (!contractOriginalOfTaxAmountMap.containsKey(contract.getPkValue())) {
                                    BigDecimal originalOfTaxAmount = contract.getBigDecimal("originaloftaxamount");
                                    contractOriginalOfTaxAmountMap.put(contract.getPkValue(), originalOfTaxAmount);
                                }
                                // Apply amounts are summed per contract across every matching bill
                                // entry.
                                BigDecimal applyOfTaxAmount = contractObject.getBigDecimal("applyoftaxamount");
                                if (contractApplyOfTaxAmountMap.containsKey(contract.getPkValue())) {
                                    applyOfTaxAmount = applyOfTaxAmount.add(contractApplyOfTaxAmountMap.get(contract.getPkValue()));
                                }
                                contractApplyOfTaxAmountMap.put(contract.getPkValue(), applyOfTaxAmount);
                                // This list keeps first-seen order and holds each contract once.
                                // It drives how many rows are appended and in what order.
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
        // Register bills are processed the same way as apply bills, but their receiptoftaxamount
        // is summed as the received amount.
        DynamicObject[] incomeRegisters = BusinessDataServiceHelper.load("pmct_incomeregister", properties, new QFilter[]{new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())});
        if (incomeRegisters != null && incomeRegisters.length > 0) {
            for (DynamicObject incomeRegister : incomeRegisters) {
                DynamicObjectCollection contractEntry = incomeRegister.getDynamicObjectCollection("entryentity");
                if (contractEntry.size() > 0) {
                    List<DynamicObject> contractList = contractEntry.stream().filter(contract1 -> (contract1.getDynamicObject("contpro") != null && contract1.getDynamicObject("contpro").getPkValue().equals(project.getPkValue()))).collect(Collectors.toList());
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
        // Unlike the apply and register bills, settle bills are filtered by project, status and
        // pay direction in the query itself.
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

        // One new row is appended per multi-part contract, after the single-settlement rows.
        if (multiContractList.size() > 0) {
            this.getModel().beginInit();
            for (Object contractId : multiContractList) {
                int newEntryRow = this.getModel().createNewEntryRow("incomecontdetail");
                DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractId, EntityMetadataCache.getDataEntityType("pmct_incontract"));
                BigDecimal totalSettleAmount = BigDecimal.ZERO;
                BigDecimal totalRegisterAmount = BigDecimal.ZERO;
                BigDecimal totalApplyAmount = BigDecimal.ZERO;
                // A missing or zero sum leaves the amount at zero, so later arithmetic never sees
                // null.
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
                // The received (register) sum goes into intotalapplyamount, the same field the
                // first pass fills from totalrealoftaxamount. updateContractAmount reads it as the
                // register total.
                this.getModel().setValue("intotalapplyamount", totalRegisterAmount, newEntryRow);
                // The remaining amount uses the contract's own total minus the summed settlements.
                this.getModel().setValue("insurplusamount", contract.getBigDecimal("totaloftaxamount").subtract(totalSettleAmount), newEntryRow);
                if (totalSettleAmount.compareTo(BigDecimal.ZERO) != 0) {
                    // This ratio uses scale 4, while the first pass uses scale 10.
                    this.getModel().setValue("inapplyradio", totalRegisterAmount.divide(totalSettleAmount, 4, RoundingMode.HALF_UP).doubleValue(), newEntryRow);
                }
                this.getModel().setValue("inrecvuncolamount", totalSettleAmount.subtract(totalRegisterAmount), newEntryRow);
                this.getModel().setValue("intotalinvoiceamount", contract.getBigDecimal("totalinvoiceoftaxamount"), newEntryRow);
            }
            this.getModel().endInit();
            this.getView().updateView("incomecontdetail");
        }
    }

}
