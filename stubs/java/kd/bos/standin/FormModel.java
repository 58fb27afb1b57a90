// Stand-in for the platform (see README): the data model of an open form. Header and entry values
// live in one data entity; setting an id into a reference field stores the referenced object, and
// outside beginInit/endInit a changed value fires propertyChanged on the plug-in.
package kd.bos.standin;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormModel implements IDataModel {
    private final Layout layout;
    private final MainEntityType type;
    private final DynamicObject data;
    /** The plug-in instance of the current request, which hears the changes. */
    private final Supplier<AbstractFormPlugin> plugin;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;

    FormModel(Layout layout, Supplier<AbstractFormPlugin> plugin) {
        this.layout = layout;
        this.plugin = plugin;
        type = new MainEntityType(layout.id);
        for (String entry : layout.treeEntries) {
            type.getEntryType(entry).getDefaults().put("pid", 0L);
        }
        data = new DynamicObject(type);
    }

    @Override
    public Object getValue(String name) {
        String entry = layout.entryOfField.get(name);
        return entry == null ? data.get(name) : getValue(name, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String name, int row) {
        String entry = layout.entryOfField.get(name);
        return entry == null ? data.get(name) : getEntryRowEntity(entry, row).get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        String entry = layout.entryOfField.get(name);
        if (entry == null) {
            set(data, name, value);
        } else {
            setValue(name, value, getEntryCurrentRowIndex(entry));
        }
    }

    @Override
    public void setValue(String name, Object value, int row) {
        String entry = layout.entryOfField.get(name);
        set(entry == null ? data : getEntryRowEntity(entry, row), name, value);
    }

    private void set(DynamicObject target, String name, Object value) {
        String entity = layout.referencedEntity(name);
        if (entity != null && !(value instanceof DynamicObject)) {
            value = value == null || "".equals(value) ? null : Store.find(entity, value);
        }
        Object old = target.get(name);
        target.set(name, value);
        if (initDepth == 0 && !Objects.equals(old, value)) {
            plugin.get().propertyChanged(new PropertyChangedArgs(() -> name));
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        return getEntryEntity(entry).get(row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        return currentRows.getOrDefault(entry, 0);
    }

    void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    @Override
    public int createNewEntryRow(String entry) {
        getEntryEntity(entry).addNew();
        return getEntryEntity(entry).size() - 1;
    }

    @Override
    public void batchCreateNewEntryRow(String entry, int count) {
        for (int i = 0; i < count; i++) {
            createNewEntryRow(entry);
        }
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
    }

    /**
     * Does nothing in this stub, where entry rows live only in the data entity. The platform's
     * data model writes the given entry collection back to the form's cache; code that edits an
     * entry collection directly calls it before refreshing the view.
     */
    @Override
    public void updateEntryCache(DynamicObjectCollection entry) {
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth--;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }
}
