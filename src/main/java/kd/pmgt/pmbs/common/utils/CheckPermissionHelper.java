package kd.pmgt.pmbs.common.utils;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.pmgt.pmbs.common.param.PermCheckParam;

/**
 * Permission checks of downloads.
 */
public class CheckPermissionHelper {

    /** Cache region where the platform's download looks up the permission check of a URL. */
    public static final String FILE_URL_PERM_CHECK_REGION = "fileurlpermcheck";

    /**
     * Registers the permission check of a file URL, so that the download of that URL is checked
     * against the form, app and permission item.
     */
    public static void setFileUrlPermCheckParam(PermCheckParam param) {
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(FILE_URL_PERM_CHECK_REGION)
                .put(param.getUrl(), JSON.toJSONString(param));
    }
}
