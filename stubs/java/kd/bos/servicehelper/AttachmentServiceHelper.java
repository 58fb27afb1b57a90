// Stand-in for the platform (see README): the attachments of a bill, from the bd_attachment
// objects of the store, each with the download URL of its file.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;
import kd.bos.url.UrlService;

public class AttachmentServiceHelper {
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        QFilter filter = new QFilter("formid", "=", formId).and("interid", "=", pkId).and("attachmentpanel", "=", attachKey);
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject file : Store.select("bd_attachment", new QFilter[]{filter}, "id", 0)) {
            Map<String, Object> attachment = new HashMap<>();
            attachment.put("uid", file.getString("id"));
            attachment.put("name", file.getString("name"));
            attachment.put("url", UrlService.getAttachmentFullUrl(file.getString("url")) + "&kdedcba=" + file.getString("id"));
            attachments.add(attachment);
        }
        return attachments;
    }
}
