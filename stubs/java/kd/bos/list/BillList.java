// Stand-in for the platform (see README): a list control; it lists the rows of its entity that
// match its filters, in its order, one row per entry row when the layout names an entry.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.standin.Query;

public class BillList extends Control {
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final ListFilterParameter filterParameter = new ListFilterParameter();
    private ListSelectedRowCollection rows = new ListSelectedRowCollection();
    private int selectedRow = -1;
    private String entity;
    private String entry;
    private List<String> fields;

    /** The entity, entry and shown fields, from the form layout. */
    public void setSource(String entity, String entry, List<String> fields) {
        this.entity = entity;
        this.entry = entry;
        this.fields = fields;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperListeners() {
        return hyperListeners;
    }

    @Override
    public void newRequest() {
        super.newRequest();
        hyperListeners.clear();
    }

    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void refreshData() {
        rows = Query.listRows(entity, entry, fields, filterParameter.getQFilters(), filterParameter.getOrderBy());
        selectedRow = -1;
        state.put("rows", rows);
    }

    public void selectRow(int row) {
        selectedRow = row;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRow >= 0 && selectedRow < rows.size() ? rows.get(selectedRow) : null;
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return rows;
    }
}
