package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Currency conversion of contract amounts.
 */
public class CurrencyHelper {

    /**
     * The rate from the contract's currency to the project currency in the given exchange-rate
     * table (bd_exrate rows, newest effective date first). The same currency, or no rate to be
     * found, gives 1.
     */
    public static BigDecimal getExchangeRateByContract(DynamicObject contract, DynamicObject projectCurrency, DynamicObject exchangeTable) {
        DynamicObject contractCurrency = contract.getDynamicObject("currency");
        if (contractCurrency == null || projectCurrency == null || exchangeTable == null
                || contractCurrency.getPkValue().equals(projectCurrency.getPkValue())) {
            return BigDecimal.ONE;
        }
        QFilter filter = new QFilter("exratetable", "=", exchangeTable.getPkValue())
                .and("orgcur", "=", contractCurrency.getPkValue())
                .and("cur", "=", projectCurrency.getPkValue());
        DynamicObject[] rates = BusinessDataServiceHelper.load("bd_exrate", "excval,effectdate",
                new QFilter[]{filter}, "effectdate desc", 1);
        return rates.length > 0 ? rates[0].getBigDecimal("excval") : BigDecimal.ONE;
    }
}
