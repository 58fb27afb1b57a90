// Stand-in for the platform (see README): the attachment model of an attachment field. Saving
// moves each uploaded temporary file into the file service and stores a bd_attachment object.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.standin.Store;

public class AttachmentModel {
    public List<DynamicObject> saveAttachments(IDataModel model, String pageId, String entityName, List<Map<String, Object>> attachments) {
        List<DynamicObject> saved = new ArrayList<>(attachments.size());
        for (Map<String, Object> attachment : attachments) {
            String name = (String) attachment.get("name");
            if (name == null || name.trim().isEmpty()) {
                throw new IllegalArgumentException("an attachment without a name cannot be saved");
            }
            byte[] content = Store.readTempFile((String) attachment.get("url"));
            String path = "/" + entityName + "/" + attachment.get("uid") + "/" + name;
            Store.files().put(path, content);
            DynamicObject file = new DynamicObject(Store.type("bd_attachment"));
            file.set("id", Long.parseLong((String) attachment.get("uid")));
            file.set("name", name);
            file.set("url", path);
            file.set("formid", attachment.getOrDefault("entityNum", entityName));
            file.set("interid", attachment.getOrDefault("billPkId", pageId));
            Store.add("bd_attachment", file);
            saved.add(file);
        }
        return saved;
    }
}
