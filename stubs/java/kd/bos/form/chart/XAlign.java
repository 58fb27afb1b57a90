// Stand-in for the platform (see README): a horizontal alignment.
package kd.bos.form.chart;

public enum XAlign {
    left, center, right
}
