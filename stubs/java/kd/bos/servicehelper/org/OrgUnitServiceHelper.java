// Stand-in for the platform (see README): org look-ups; an org's company is the bos_org it names
// as company, or itself when it is a company.
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class OrgUnitServiceHelper {
    public static Map<String, Object> getCompanyByOrg(long orgId, boolean includeSelf, boolean checkValid) {
        Map<String, Object> company = new HashMap<>();
        DynamicObject org = Store.find("bos_org", orgId);
        if (org != null) {
            DynamicObject found = org.getDynamicObject("company") != null ? org.getDynamicObject("company")
                    : org.getBoolean("iscompany") ? org : null;
            if (found != null) {
                company.put("id", found.getLong("id"));
            }
        }
        return company;
    }
}
