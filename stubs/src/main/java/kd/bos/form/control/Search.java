/* Stand-in for the host platform: a search box. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {

    private final List<SearchEnterListener> listeners = new ArrayList<>();
    private String searchKey;

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    /** Stand-in: the user searches the text. */
    public void fireSearch(String text) {
        SearchEnterEvent event = new SearchEnterEvent(this, text);
        for (SearchEnterListener listener : new ArrayList<>(listeners)) {
            listener.search(event);
        }
    }
}
