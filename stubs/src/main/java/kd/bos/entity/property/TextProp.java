/* Stand-in for the host platform: a text field property. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class TextProp extends FieldProp {

    private LocaleString displayName;

    public TextProp() {
        setKind("text");
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }
}
