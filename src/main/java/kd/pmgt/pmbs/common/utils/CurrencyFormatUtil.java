package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Display of amounts in a currency.
 */
public class CurrencyFormatUtil {

    /**
     * The amount with the currency's sign, rounded to the currency's amount precision. Without a
     * currency the amount is shown as it is.
     */
    public static String getAfterFormatString(DynamicObject currency, BigDecimal amount) {
        if (currency == null) {
            return amount.toPlainString();
        }
        String sign = currency.getString("sign") == null ? "" : currency.getString("sign");
        return sign + amount.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP).toPlainString();
    }
}
