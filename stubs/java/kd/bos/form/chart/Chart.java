// Stand-in for the platform (see README): the base of charts, which records its series, axes and
// properties.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Chart extends Control {
    protected final List<Object> series = new ArrayList<>();
    protected final List<Axis> xAxes = new ArrayList<>();
    protected final List<Axis> yAxes = new ArrayList<>();
    /** Whether the series and axes it holds were drawn in an earlier request. */
    private boolean drawnEarlier;

    public Chart() {
        state.put("series", series);
    }

    /** Drops the series and axes drawn so far. */
    public void clearData() {
        series.clear();
        xAxes.clear();
        yAxes.clear();
        drawnEarlier = false;
    }

    @Override
    public void newRequest() {
        super.newRequest();
        drawnEarlier = true;
    }

    /**
     * A drawing goes to the client whole: the first series or axis of a request replaces what an
     * earlier request drew.
     */
    protected void beginDrawing() {
        if (drawnEarlier) {
            clearData();
        }
    }

    public void refresh() {
    }

    public void bindData(Object data) {
    }

    public void setShowTooltip(boolean show) {
        state.put("showTooltip", show);
    }

    public void setTitleAlign(XAlign x, YAlign y) {
        state.put("titleAlign", x + "," + y);
    }

    public void setTitlePropValue(String property, Object value) {
        props("title").put(property, value);
    }

    public void setLegendPropValue(String property, Object value) {
        props("legend").put(property, value);
    }

    public void setLegendVertical(boolean vertical) {
        props("legend").put("vertical", vertical);
    }

    public void setLegendAlign(XAlign x, YAlign y) {
        props("legend").put("align", x + "," + y);
    }

    public void setMargin(Position position, String margin) {
        props("margin").put(position.name(), margin);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> props(String group) {
        return (Map<String, Object>) state.computeIfAbsent(group, k -> new LinkedHashMap<>());
    }
}
