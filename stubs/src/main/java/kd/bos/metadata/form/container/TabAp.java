/* Stand-in for the host platform: the metadata of a tab control and its pages. */
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class TabAp extends ControlAp {

    private final List<ControlAp> items = new ArrayList<>();

    public List<ControlAp> getItems() {
        return items;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> features = super.createControl();
        List<Map<String, Object>> pages = new ArrayList<>();
        for (ControlAp item : items) {
            pages.add(item.createControl());
        }
        features.put("items", pages);
        return features;
    }
}
