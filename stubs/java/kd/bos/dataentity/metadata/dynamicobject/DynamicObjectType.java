// Stand-in for the platform (see README): the type of a business object or entry row: its name,
// the defaults of its fields and the row types of its entries.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

public class DynamicObjectType {
    private final String name;
    private final Map<String, Object> defaults = new HashMap<>();
    private final Map<String, DynamicObjectType> entryTypes = new HashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getDefaults() {
        return defaults;
    }

    public Object getDefaultValue(String field) {
        return defaults.get(field);
    }

    public DynamicObjectType getEntryType(String entry) {
        return entryTypes.computeIfAbsent(entry, DynamicObjectType::new);
    }
}
