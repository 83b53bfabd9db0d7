/*
 * Stand-in for the host platform: the metadata of an entry grid and its columns, from which the
 * client's column features (createControl) and the server's grid control (buildRuntimeControl)
 * are made.
 */
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp {

    private boolean showSeq;
    private final List<ControlAp> items = new ArrayList<>();

    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }

    public List<ControlAp> getItems() {
        return items;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> features = super.createControl();
        features.put("showSeq", showSeq);
        List<Map<String, Object>> columns = new ArrayList<>();
        for (ControlAp item : items) {
            columns.add(item.createControl());
        }
        features.put("columns", columns);
        return features;
    }

    /** The grid control, holding one field control per column. */
    public EntryGrid buildRuntimeControl() {
        EntryGrid grid = new EntryGrid();
        grid.setKey(getKey());
        grid.setEntryKey(getKey());
        for (ControlAp item : items) {
            boolean text = item instanceof EntryFieldAp && ((EntryFieldAp) item).getField() instanceof TextField;
            FieldEdit edit = text ? new TextEdit() : new FieldEdit();
            edit.setKey(item.getKey());
            edit.setEntryKey(getKey());
            grid.getItems().add(edit);
        }
        return grid;
    }
}
