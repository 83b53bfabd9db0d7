/* Stand-in for the host platform: a list's filter panel. */
package kd.bos.filter;

import kd.bos.form.control.Control;

public class FilterContainer extends Control {

    private FilterContainerFilterValues cachedFilterValues;

    public FilterContainerFilterValues getCachedFilterValues() {
        return cachedFilterValues;
    }

    /** Stand-in: the values the user chose. */
    public void setCachedFilterValues(FilterContainerFilterValues cachedFilterValues) {
        this.cachedFilterValues = cachedFilterValues;
    }
}
