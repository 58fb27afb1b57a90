// Stand-in for the platform (see README): a vertical alignment.
package kd.bos.form.chart;

public enum YAlign {
    top, center, bottom
}
