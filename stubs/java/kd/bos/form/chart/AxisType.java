// Stand-in for the platform (see README): the type of a chart axis.
package kd.bos.form.chart;

public enum AxisType {
    category, value
}
