/* Stand-in for the host platform: the design-time metadata of a control, built at run time by plug-ins. */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public abstract class ControlAp {

    private String id;
    private String key;
    private LocaleString name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** The control's features as the client draws it: key, name and the type's own ones. */
    public Map<String, Object> createControl() {
        Map<String, Object> features = new LinkedHashMap<>();
        features.put("id", id == null ? key : id);
        features.put("key", key);
        features.put("name", name == null ? null : name.getLocaleValue());
        return features;
    }
}
