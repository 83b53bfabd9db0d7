/*
 * Stand-in for the host platform: a tab control. It keeps the current page and tells its
 * listeners of every selection, by the user or by code (activeTab).
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import standin.FormView;

public class Tab extends Container {

    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    /** Selects the page and tells the listeners. */
    public void activeTab(String tabKey) {
        currentTab = tabKey;
        TabSelectEvent event = new TabSelectEvent(this, tabKey);
        for (TabSelectListener listener : new ArrayList<>(listeners)) {
            listener.tabSelected(event);
        }
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** Stand-in: the keys of the pages a plug-in gave the tab at run time (updateControlMetadata). */
    @SuppressWarnings("unchecked")
    public List<String> pages() {
        List<String> pages = new ArrayList<>();
        Object metadata = ((FormView) getView()).controlMetadata(getKey());
        if (metadata instanceof Map) {
            for (Map<String, Object> item : (List<Map<String, Object>>) ((Map<String, Object>) metadata).get("items")) {
                pages.add((String) item.get("key"));
            }
        }
        return pages;
    }

    /** Stand-in: the user selects a page of the tab. */
    public void select(String tabKey) {
        if (!pages().isEmpty() && !pages().contains(tabKey)) {
            throw new IllegalArgumentException("no page " + tabKey + " in " + getKey() + ": " + pages());
        }
        activeTab(tabKey);
    }
}
