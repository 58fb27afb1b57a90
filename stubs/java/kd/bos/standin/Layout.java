// Stand-in for the platform (see README): reads a form's layout, the JSON resource
// metadata/FORMID.json: its plug-in, header fields, entries and their fields ("name" or
// "name:referenced entity"), and the type of each control the plug-in casts.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public final class Layout {
    final String id;
    final String app;
    final String plugin;
    final JSONObject controls;
    /** Header fields, in layout order, with their referenced entity or null. */
    final Map<String, String> headerFields = new LinkedHashMap<>();
    /** Every field of every entry, with its referenced entity or null. */
    final Map<String, String> entryFields = new HashMap<>();
    final Map<String, String> entryOfField = new HashMap<>();
    final List<String> entries = new ArrayList<>();
    final List<String> treeEntries = new ArrayList<>();

    private Layout(JSONObject json) {
        id = json.getString("id");
        app = json.getString("app");
        plugin = json.getString("plugin");
        controls = json.getJSONObject("controls");
        readFields(json.getJSONArray("fields").toJavaList(String.class), headerFields);
        JSONObject entryJson = json.getJSONObject("entries");
        for (String entry : entryJson.keySet()) {
            JSONObject spec = entryJson.getJSONObject(entry);
            entries.add(entry);
            if (spec.getBooleanValue("tree")) {
                treeEntries.add(entry);
            }
            Map<String, String> fields = new LinkedHashMap<>();
            readFields(spec.getJSONArray("fields").toJavaList(String.class), fields);
            entryFields.putAll(fields);
            fields.keySet().forEach(field -> entryOfField.put(field, entry));
        }
    }

    private static void readFields(List<String> specs, Map<String, String> fields) {
        for (String spec : specs) {
            String[] parts = spec.split(":");
            fields.put(parts[0], parts.length > 1 ? parts[1] : null);
        }
    }

    static Layout load(String formId) throws IOException {
        try (InputStream in = Layout.class.getResourceAsStream("/metadata/" + formId + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no layout for form " + formId);
            }
            return new Layout(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField));
        }
    }

    /** The entity a field references, or null for a plain field. */
    String referencedEntity(String field) {
        return headerFields.containsKey(field) ? headerFields.get(field) : entryFields.get(field);
    }
}
