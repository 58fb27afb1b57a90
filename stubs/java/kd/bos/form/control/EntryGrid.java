// Stand-in for the platform (see README): the grid of an entry, which keeps its hyperlink and row
// click listeners and records row colours, cell styles, column properties and footer data.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperListeners() {
        return hyperListeners;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    @Override
    public void newRequest() {
        super.newRequest();
        hyperListeners.clear();
        rowClickListeners.clear();
    }

    @SuppressWarnings("unchecked")
    public void setRowBackcolor(String color, int[] rows) {
        Map<Integer, String> colors = (Map<Integer, String>) state.computeIfAbsent("rowBackcolor", k -> new LinkedHashMap<>());
        for (int row : rows) {
            colors.put(row, color);
        }
    }

    @SuppressWarnings("unchecked")
    public void setColumnProperty(String column, String property, Object value) {
        Map<String, Map<String, Object>> columns = (Map<String, Map<String, Object>>) state.computeIfAbsent("columns", k -> new LinkedHashMap<>());
        columns.computeIfAbsent(column, k -> new LinkedHashMap<>()).put(property, value);
    }

    public void setCellStyle(List<CellStyle> styles) {
        state.put("cellStyles", new ArrayList<>(styles));
    }

    public void setFloatButtomData(Map<String, String> data) {
        state.put("footer", new LinkedHashMap<>(data));
    }
}
