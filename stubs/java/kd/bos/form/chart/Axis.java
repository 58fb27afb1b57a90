// Stand-in for the platform (see README): an axis of a chart.
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Axis {
    private String name;
    private AxisType type;
    private List<String> categorys;
    private final Map<String, Object> props = new LinkedHashMap<>();

    public Axis(String name, AxisType type) {
        this.name = name;
        this.type = type;
    }

    public void setCategorys(String[] categorys) {
        this.categorys = Arrays.asList(categorys);
    }

    public void setCategorys(List<String> categorys) {
        this.categorys = categorys;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(AxisType type) {
        this.type = type;
    }

    public void setPropValue(String property, Object value) {
        props.put(property, value);
    }

    public String getName() {
        return name;
    }

    public AxisType getType() {
        return type;
    }

    public List<String> getCategorys() {
        return categorys;
    }

    public Map<String, Object> getProps() {
        return props;
    }
}
