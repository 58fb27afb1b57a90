// Stand-in for the platform (see README): a series of a pie chart; each item is a map of name,
// value and colour.
package kd.bos.form.chart;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PieSeries {
    private final String name;
    private final List<Object> data = new ArrayList<>();
    private String radius;
    private String center;

    public PieSeries(String name) {
        this.name = name;
    }

    public void setRadius(String inner, String outer) {
        this.radius = inner + "," + outer;
    }

    public void setCenter(String x, String y) {
        this.center = x + "," + y;
    }

    public void addData(String itemName, BigDecimal value, String color) {
        Map<String, Object> item = new HashMap<>();
        item.put("name", itemName);
        item.put("value", value);
        item.put("color", color);
        data.add(item);
    }

    public String getName() {
        return name;
    }

    public List<Object> getData() {
        return data;
    }

    public String getRadius() {
        return radius;
    }

    public String getCenter() {
        return center;
    }
}
