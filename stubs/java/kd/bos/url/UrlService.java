// Stand-in for the platform (see README): URLs of stored attachments.
package kd.bos.url;

import kd.bos.context.RequestContext;

public class UrlService {
    public static String getAttachmentFullUrl(String path) {
        return RequestContext.get().getClientFullContextPath() + "attachment/download.do?path=" + path;
    }
}
