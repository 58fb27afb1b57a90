// Stand-in for the platform (see README): the label of a chart's axis pointer.
package kd.bos.form.chart;

public class Label {
    private boolean show;
    private String backgroundColor;

    public void setShow(boolean show) {
        this.show = show;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public boolean isShow() {
        return show;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }
}
