/* Stand-in for the host platform: a series of a pie chart, its layout and its (name, value) data. */
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

public class PieSeries {

    private final String name;
    private final Map<String, Number> data = new LinkedHashMap<>();
    private String[] radius;
    private String[] center;

    PieSeries(String name) {
        this.name = name;
    }

    public void setRadius(String inner, String outer) {
        this.radius = new String[] {inner, outer};
    }

    public void setCenter(String x, String y) {
        this.center = new String[] {x, y};
    }

    public void addData(String itemName, Number value) {
        data.put(itemName, value);
    }

    public String getName() {
        return name;
    }

    /** Stand-in: the slices, name to value, in the order added. */
    public Map<String, Number> getData() {
        return data;
    }

    @Override
    public String toString() {
        return name + " " + data;
    }
}
