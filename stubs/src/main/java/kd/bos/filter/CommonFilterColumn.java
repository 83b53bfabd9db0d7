/* Stand-in for the host platform: a common (always shown) field of a list's filter panel. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {

    private LocaleString caption;
    private boolean multi = true;
    private boolean mustInput;
    private final List<ComboItem> comboItems = new ArrayList<>();

    public CommonFilterColumn(String fieldName, LocaleString caption) {
        super(fieldName);
        this.caption = caption;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The values the column offers. */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
