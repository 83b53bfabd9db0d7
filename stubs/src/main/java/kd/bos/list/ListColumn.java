/* Stand-in for the host platform: a column of a list, showing a field of the listed entity. */
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumn implements IListColumn {

    private String key;
    private String listFieldKey;
    private String fieldName;
    private LocaleString caption;
    private int visible = 11;

    @Override
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    /** The key of the field the column shows. */
    public String getFieldKey() {
        return listFieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }
}
