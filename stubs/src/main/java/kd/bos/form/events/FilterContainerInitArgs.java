/* Stand-in for the host platform: a list's filter panel is built from its common and scheme columns. */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient List<FilterColumn> commonFilterColumns;
    private final transient List<FilterColumn> schemeFilterColumns;

    public FilterContainerInitArgs(Object source, List<FilterColumn> commonFilterColumns, List<FilterColumn> schemeFilterColumns) {
        super(source);
        this.commonFilterColumns = commonFilterColumns;
        this.schemeFilterColumns = schemeFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }
}
