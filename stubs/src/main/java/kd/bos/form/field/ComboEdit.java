/* Stand-in for the host platform: a combo field's control and its items. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {

    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    /** Stand-in: the items offered. */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
