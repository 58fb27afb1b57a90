// Stand-in for the platform (see README): permission look-ups; a user holds a permission item in
// an org where a perm_orgperm object of the store says so.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.standin.Store;

public class PermissionServiceHelper {
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum, String permItem) {
        QFilter filter = new QFilter("user", "=", userId).and("permitem", "=", permItem);
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject perm : Store.select("perm_orgperm", new QFilter[]{filter}, null, 0)) {
            orgIds.add(perm.getLong("org"));
        }
        boolean allOrgs = Store.all("bos_org").stream().allMatch(org -> orgIds.contains(org.getLong("id")));
        return new HasPermOrgResult(allOrgs, orgIds);
    }
}
