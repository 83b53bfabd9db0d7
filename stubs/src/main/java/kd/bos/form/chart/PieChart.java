/* Stand-in for the host platform: a pie chart control; it keeps its series and properties as shown. */
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class PieChart extends Control {

    private final List<PieSeries> series = new ArrayList<>();
    private final Map<String, Object> properties = new LinkedHashMap<>();
    private boolean legendVertical;

    public PieSeries createPieSeries(String name) {
        PieSeries s = new PieSeries(name);
        series.add(s);
        return s;
    }

    public void clearData() {
        series.clear();
    }

    public void clearGraphic() {
        properties.clear();
    }

    public void setLegendVertical(boolean legendVertical) {
        this.legendVertical = legendVertical;
    }

    public void addProperty(String key, Object value) {
        properties.put(key, value);
    }

    public void refresh() {
    }

    /** Stand-in: the series the chart shows. */
    public List<PieSeries> getSeries() {
        return series;
    }

    /** Stand-in: the chart properties set (legend, label, ...). */
    public Map<String, Object> getProperties() {
        return properties;
    }
}
