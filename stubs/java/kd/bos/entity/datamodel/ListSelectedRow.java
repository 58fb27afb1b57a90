// Stand-in for the platform (see README): a row of a list, with its key, primary key, entry
// primary key and shown values.
package kd.bos.entity.datamodel;

import java.util.Map;

public class ListSelectedRow {
    private final int rowKey;
    private final Object primaryKeyValue;
    private final Object entryPrimaryKeyValue;
    private final Map<String, Object> values;

    public ListSelectedRow(int rowKey, Object primaryKeyValue, Object entryPrimaryKeyValue, Map<String, Object> values) {
        this.rowKey = rowKey;
        this.primaryKeyValue = primaryKeyValue;
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
        this.values = values;
    }

    public int getRowKey() {
        return rowKey;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    public Map<String, Object> getValues() {
        return values;
    }
}
