// Stand-in for the platform (see README): a series of a bar chart.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BarSeries {
    private final String name;
    private final List<Object> data = new ArrayList<>();
    private String color;
    private String barWidth;

    public BarSeries(String name) {
        this.name = name;
    }

    public void addData(ItemValue item) {
        data.add(item);
    }

    public void setData(Number[] values) {
        data.clear();
        data.addAll(Arrays.asList(values));
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setBarWidth(String barWidth) {
        this.barWidth = barWidth;
    }

    /**
     * This stub ignores the duration, unlike the platform, where the series keeps it for the
     * chart.
     */
    public void setAnimationDuration(int duration) {
    }

    public String getName() {
        return name;
    }

    public List<Object> getData() {
        return data;
    }

    public String getColor() {
        return color;
    }

    public String getBarWidth() {
        return barWidth;
    }
}
