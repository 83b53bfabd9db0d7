/* Stand-in for the host platform: a field of a list's filter panel. */
package kd.bos.filter;

public class FilterColumn {

    private String fieldName;

    public FilterColumn() {
    }

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
