// Stand-in for the platform (see README): the grid of a tree entry.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
    public void setCollapse(boolean collapse) {
        state.put("collapse", collapse);
    }
}
