/* Stand-in for the host platform: the metadata of a column of an entry grid. */
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class EntryFieldAp extends ControlAp {

    private Field field;
    private LocaleString width;

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> features = super.createControl();
        features.put("type", field == null ? null : field.getType());
        if (width != null) {
            features.put("width", width.getLocaleValue());
        }
        return features;
    }
}
