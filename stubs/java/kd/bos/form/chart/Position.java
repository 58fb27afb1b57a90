// Stand-in for the platform (see README): a side of a chart.
package kd.bos.form.chart;

public enum Position {
    left, right, top, bottom
}
