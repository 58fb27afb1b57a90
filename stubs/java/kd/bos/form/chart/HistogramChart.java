// Stand-in for the platform (see README): a bar chart with axes.
package kd.bos.form.chart;

public class HistogramChart extends Chart {
    public HistogramChart() {
        state.put("xAxis", xAxes);
        state.put("yAxis", yAxes);
    }

    public Axis createXAxis(String name, AxisType type) {
        beginDrawing();
        Axis axis = new Axis(name, type);
        xAxes.add(axis);
        return axis;
    }

    public Axis createYAxis(String name) {
        return createYAxis(name, AxisType.value);
    }

    public Axis createYAxis(String name, AxisType type) {
        beginDrawing();
        Axis axis = new Axis(name, type);
        yAxes.add(axis);
        return axis;
    }

    public BarSeries createSeries(String name) {
        return createBarSeries(name);
    }

    public BarSeries createBarSeries(String name) {
        beginDrawing();
        BarSeries barSeries = new BarSeries(name);
        series.add(barSeries);
        return barSeries;
    }
}
