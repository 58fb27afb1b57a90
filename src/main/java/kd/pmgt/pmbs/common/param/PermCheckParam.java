package kd.pmgt.pmbs.common.param;

/**
 * The permission a file URL is checked against: the form and app it was made in, and the
 * permission item.
 */
public class PermCheckParam {
    private final String url;
    private final String formId;
    private final String appId;
    private final String permItem;

    public PermCheckParam(String url, String formId, String appId, String permItem) {
        this.url = url;
        this.formId = formId;
        this.appId = appId;
        this.permItem = permItem;
    }

    public String getUrl() {
        return url;
    }

    public String getFormId() {
        return formId;
    }

    public String getAppId() {
        return appId;
    }

    public String getPermItem() {
        return permItem;
    }
}
