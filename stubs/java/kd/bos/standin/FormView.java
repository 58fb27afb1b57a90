// Stand-in for the platform (see README): an open form. It is the view the plug-in works on,
// records what the plug-in shows, plays the user's actions on the plug-in's listeners and gives
// the form's state.
package kd.bos.standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.PieChart;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class FormView implements IFormView {
    /** The cache region where a download's permission check is registered. */
    static final String PERM_CHECK_REGION = "fileurlpermcheck";

    private final Layout layout;
    private final FormShowParameter showParameter;
    private AbstractFormPlugin plugin;
    private final FormModel model;
    private final String pageId = UUID.randomUUID().toString();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> metadata = new LinkedHashMap<>();
    /** What the last action showed: forms, tips, downloads, a picker's rows, an error. */
    private final Map<String, List<Object>> shown = new LinkedHashMap<>();

    /** Opens a form as the platform does: registerListener, afterCreateNewData, afterBindData. */
    public static FormView open(String formId, Map<String, Object> customParams) throws Exception {
        Layout layout = Layout.load(formId);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setAppId(layout.app);
        parameter.getCustomParams().putAll(customParams);
        FormView view = new FormView(layout, parameter);
        view.run(() -> {
            // Only registerListener, afterCreateNewData and afterBindData are raised here; the
            // platform also raises initialize and beforeBindData when it opens a form, and
            // plug-ins never receive those here.
            view.newPlugin();
            view.plugin.afterCreateNewData(new EventObject(view));
            view.plugin.afterBindData(new EventObject(view));
        });
        return view;
    }

    private FormView(Layout layout, FormShowParameter showParameter) {
        this.layout = layout;
        this.showParameter = showParameter;
        this.model = new FormModel(layout, () -> plugin);
    }

    /**
     * As the platform does for each request: a new instance of the form's plug-in, whose
     * listeners replace those of the earlier one.
     */
    private void newPlugin() {
        controls.values().forEach(Control::newRequest);
        try {
            plugin = (AbstractFormPlugin) Class.forName(layout.plugin).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        plugin.setView(this);
        plugin.registerListener(new EventObject(this));
    }

    /**
     * Plays one user action (see README) on a new instance of the plug-in and gives the form's
     * state after it. A failure of the plug-in is shown as the state's error, as the platform
     * shows it to the user.
     */
    public Map<String, Object> play(String action) {
        shown.clear();
        String[] parts = action.split(":", 2);
        String argument = parts.length > 1 ? parts[1] : "";
        run(() -> {
            newPlugin();
            switch (parts[0]) {
                case "click":
                    Control clicked = getControl(argument);
                    for (ClickListener listener : clicked.getClickListeners()) {
                        listener.click(new EventObject(clicked));
                    }
                    break;
                case "op":
                    FormOperate operate = new FormOperate(argument);
                    plugin.beforeDoOperation(new BeforeDoOperationEventArgs(operate));
                    // afterDoOperation follows even when a listener cancels in beforeDoOperation,
                    // and no operation runs between the two; on the platform a cancel stops the
                    // operation, and its afterDoOperation is not raised.
                    plugin.afterDoOperation(new AfterDoOperationEventArgs(operate, argument));
                    break;
                case "link":
                    link(argument.split(":")[0], Integer.parseInt(argument.split(":")[1]));
                    break;
                case "row":
                    String entry = argument.split(":")[0];
                    int row = Integer.parseInt(argument.split(":")[1]);
                    model.setEntryCurrentRowIndex(entry, row);
                    EntryGrid grid = getControl(entry);
                    for (RowClickEventListener listener : grid.getRowClickListeners()) {
                        listener.entryRowClick(new RowClickEvent(grid, row));
                    }
                    break;
                case "set":
                    String field = argument.split("=", 2)[0];
                    String text = argument.split("=", 2)[1];
                    model.setValue(field, layout.referencedEntity(field) != null && text.matches("-?\\d+") ? Long.parseLong(text) : text);
                    break;
                case "f7":
                    f7(argument);
                    break;
                default:
                    throw new IllegalArgumentException("unknown action " + action);
            }
        });
        return state();
    }

    private void run(Runnable step) {
        try {
            step.run();
        } catch (RuntimeException e) {
            e.printStackTrace();
            record("error", e.toString());
        }
    }

    /** A list that shows the field owns its link before an entry grid that holds the field. */
    private void link(String field, int row) {
        Control owner = null;
        List<HyperLinkClickListener> listeners = new ArrayList<>();
        for (String key : layout.controls.keySet()) {
            if (owner == null && isList(key) && layout.controls.getJSONObject(key).getJSONArray("fields").contains(field)) {
                BillList list = getControl(key);
                list.selectRow(row);
                owner = list;
                listeners = list.getHyperListeners();
            }
        }
        String entry = layout.entryOfField.get(field);
        if (owner == null && entry != null) {
            EntryGrid grid = getControl(entry);
            owner = grid;
            listeners = grid.getHyperListeners();
        }
        if (owner == null) {
            throw new IllegalArgumentException("no grid or list shows the field " + field);
        }
        for (HyperLinkClickListener listener : listeners) {
            listener.hyperLinkClick(new HyperLinkClickEvent(owner, field, row));
        }
    }

    private void f7(String field) {
        String entity = layout.referencedEntity(field);
        BasedataEdit edit = getControl(field);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entity);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, () -> field, parameter);
        for (BeforeF7SelectListener listener : edit.getBeforeF7SelectListeners()) {
            listener.beforeF7Select(event);
        }
        QFilter[] filters = parameter.getListFilterParameter().getQFilters().toArray(new QFilter[0]);
        for (DynamicObject row : Store.select(entity, filters, "id", 0)) {
            record("f7", row);
        }
    }

    private boolean isList(String key) {
        Object spec = layout.controls.get(key);
        return spec instanceof JSONObject && "BillList".equals(((JSONObject) spec).getString("type"));
    }

    private void record(String kind, Object item) {
        shown.computeIfAbsent(kind, k -> new ArrayList<>()).add(item);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    private Control createControl(String key) {
        Object spec = layout.controls.get(key);
        String type = spec instanceof JSONObject ? ((JSONObject) spec).getString("type") : (String) spec;
        if (type == null && layout.entries.contains(key)) {
            type = layout.treeEntries.contains(key) ? "TreeEntryGrid" : "EntryGrid";
        }
        Control control;
        switch (type == null ? "Control" : type) {
            case "EntryGrid":
                control = new EntryGrid();
                break;
            case "TreeEntryGrid":
                control = new TreeEntryGrid();
                break;
            case "Label":
                control = new Label();
                break;
            case "PieChart":
                control = new PieChart();
                break;
            case "HistogramChart":
                control = new HistogramChart();
                break;
            case "AttachmentEdit":
                control = new AttachmentEdit();
                break;
            case "BasedataEdit":
                control = new BasedataEdit();
                break;
            case "BillList":
                JSONObject list = (JSONObject) spec;
                BillList billList = new BillList();
                billList.setSource(list.getString("entity"), list.getString("entry"), list.getJSONArray("fields").toJavaList(String.class));
                control = billList;
                break;
            default:
                control = new Control();
        }
        control.setKey(key);
        control.setView(this);
        return control;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return layout.id;
    }

    @Override
    public void setVisible(Boolean visibility, String... keys) {
        for (String key : keys) {
            visible.put(key, visibility);
        }
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> data) {
        metadata.computeIfAbsent(key, k -> new LinkedHashMap<>()).putAll(data);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        record("shownForms", parameter);
    }

    @Override
    public void showTipNotification(String message) {
        record("tips", message);
    }

    @Override
    public void showTipNotification(String message, int duration) {
        // The duration is ignored, and the message is only recorded with the other tips.
        record("tips", message);
    }

    @Override
    public void showSuccessNotification(String message, int duration) {
        // A success notice is recorded among the plain tips, and its duration is ignored; the
        // platform shows it in its own success style for that time.
        record("tips", message);
    }

    @Override
    public void download(String url) {
        Map<String, Object> download = new LinkedHashMap<>();
        download.put("url", url);
        download.put("file", Store.tempFile(url) == null ? null : Store.tempFile(url).toString());
        download.put("permCheck", JSON.parse(Store.cache(PERM_CHECK_REGION).get(url)));
        record("downloads", download);
    }

    /**
     * The form's state: header values, entries, visibility, control metadata, what the controls
     * were given, and what the last action showed.
     */
    public Map<String, Object> state() {
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("form", layout.id);
        Map<String, Object> header = new LinkedHashMap<>();
        for (String field : layout.headerFields.keySet()) {
            Object value = model.getDataEntity().getValues().get(field);
            if (value != null) {
                header.put(field, print(value));
            }
        }
        state.put("header", header);
        Map<String, Object> entries = new LinkedHashMap<>();
        for (String entry : layout.entries) {
            DynamicObjectCollection rows = model.getEntryEntity(entry);
            if (!rows.isEmpty()) {
                entries.put(entry, print(rows));
            }
        }
        state.put("entries", entries);
        state.put("visible", visible);
        state.put("metadata", print(metadata));
        Map<String, Object> controlStates = new LinkedHashMap<>();
        controls.forEach((key, control) -> {
            if (control.getState().values().stream().anyMatch(v -> !(v instanceof Collection) || !((Collection<?>) v).isEmpty())) {
                controlStates.put(key, print(control.getState()));
            }
        });
        state.put("controls", controlStates);
        state.put("pageCache", pageCache);
        shown.forEach((kind, items) -> state.put(kind, print(items)));
        return state;
    }

    /** The state as JSON text. */
    public String stateJson() {
        return JSON.toJSONString(state(), com.alibaba.fastjson.serializer.SerializerFeature.PrettyFormat,
                com.alibaba.fastjson.serializer.SerializerFeature.DisableCircularReferenceDetect);
    }

    private Object print(Object value) {
        if (value instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                Map<String, Object> printed = new LinkedHashMap<>();
                row.getValues().forEach((field, fieldValue) -> {
                    if (fieldValue != null) {
                        printed.put(field, print(fieldValue));
                    }
                });
                rows.add(printed);
            }
            return rows;
        }
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            Map<String, Object> reference = new LinkedHashMap<>();
            for (String field : Arrays.asList("id", "number", "billno", "name")) {
                if (object.get(field) != null) {
                    reference.put(field, print(object.get(field)));
                }
            }
            return reference;
        }
        if (value instanceof FormShowParameter) {
            return printShown((FormShowParameter) value);
        }
        if (value instanceof Date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime((Date) value);
            boolean midnight = calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0 && calendar.get(Calendar.SECOND) == 0;
            return new SimpleDateFormat(midnight ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof LocaleString || value instanceof Enum) {
            return value.toString();
        }
        if (value instanceof Map) {
            Map<String, Object> printed = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> printed.put(String.valueOf(k), print(v)));
            return printed;
        }
        if (value instanceof Collection) {
            List<Object> printed = new ArrayList<>();
            ((Collection<?>) value).forEach(item -> printed.add(print(item)));
            return printed;
        }
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        return print(JSON.toJSON(value));
    }

    private Map<String, Object> printShown(FormShowParameter parameter) {
        Map<String, Object> printed = new LinkedHashMap<>();
        printed.put("formId", parameter.getFormId());
        if (parameter instanceof BillShowParameter) {
            printed.put("pkId", print(((BillShowParameter) parameter).getPkId()));
        }
        if (parameter instanceof ListShowParameter) {
            printed.put("billFormId", ((ListShowParameter) parameter).getBillFormId());
        }
        printed.put("status", print(parameter.getStatus()));
        printed.put("showType", print(parameter.getOpenStyle().getShowType()));
        printed.put("targetKey", parameter.getOpenStyle().getTargetKey());
        printed.put("customParams", print(parameter.getCustomParams()));
        return printed;
    }
}
