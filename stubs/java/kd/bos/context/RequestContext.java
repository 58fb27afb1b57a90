// Stand-in for the platform (see README): the current user, org and context path, from the data
// file's context.
package kd.bos.context;

import kd.bos.standin.Store;

public class RequestContext {
    public static RequestContext get() {
        return new RequestContext();
    }

    public long getOrgId() {
        return Store.context().getLongValue("orgId");
    }

    public String getUserId() {
        return Store.context().getString("userId");
    }

    public String getClientFullContextPath() {
        return Store.context().getString("contextPath");
    }
}
