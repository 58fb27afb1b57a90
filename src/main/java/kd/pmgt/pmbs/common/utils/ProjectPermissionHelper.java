package kd.pmgt.pmbs.common.utils;

import java.util.List;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Permission look-ups of the project apps.
 */
public class ProjectPermissionHelper {

    /**
     * The ids of the orgs (of the given org view type) in which the user holds the permission item
     * on the entity of the app.
     */
    public static List<Long> getAllPermOrgsByPermItem(String orgViewType, String userId, String appId, String entityId, String permItem) {
        return PermissionServiceHelper.getAllPermOrgs(Long.parseLong(userId), orgViewType, appId, entityId, permItem)
                .getHasPermOrgs();
    }
}
