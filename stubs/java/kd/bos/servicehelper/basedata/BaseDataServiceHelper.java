// Stand-in for the platform (see README): accounting look-ups, from the bd_accountinginfo object
// of the company.
package kd.bos.servicehelper.basedata;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class BaseDataServiceHelper {
    public static Map<String, Long> getBaseAccountingInfo(Long companyId) {
        Map<String, Long> info = new HashMap<>();
        DynamicObject[] found = Store.select("bd_accountinginfo", new QFilter[]{new QFilter("org", "=", companyId)}, null, 1);
        if (found.length > 0) {
            info.put("exchangeRateTableID", found[0].getLong("exratetable"));
        }
        return info;
    }
}
