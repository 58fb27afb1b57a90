// Stand-in for the platform (see README): a control of a form, which keeps its click listeners
// and records what it is given in its state.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
    protected final Map<String, Object> state = new LinkedHashMap<>();
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private String key;
    private IFormView view;

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    /** The host begins a new request: the listeners of the earlier plug-in instance are dropped. */
    public void newRequest() {
        clickListeners.clear();
    }

    /** What the control was given, to be shown. */
    public Map<String, Object> getState() {
        return state;
    }
}
