/*
 * Stand-in for the host platform: the grid of an entry. It keeps the selected rows, the row and
 * hyperlink click listeners, the operate items shown per row and the column properties set.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.BindingContext;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Container {

    private String entryKey;
    private int[] selectRows = new int[0];
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final Map<String, Boolean> operateItems = new LinkedHashMap<>();
    private final Map<String, Object> columnProperties = new LinkedHashMap<>();
    private Object boundData;

    public String getEntryKey() {
        return entryKey == null ? getKey() : entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    public void selectRows(int[] rows) {
        selectRows(rows, rows.length == 0 ? -1 : rows[0]);
    }

    public void selectRows(int[] rows, int focusRow) {
        this.selectRows = rows.clone();
    }

    public void showOperateItems(String columnKey, int row, List<String> itemKeys) {
        for (String item : itemKeys) {
            operateItems.put(columnKey + "." + item + "." + row, Boolean.TRUE);
        }
    }

    public void hideOperateItems(String columnKey, int row, List<String> itemKeys) {
        for (String item : itemKeys) {
            operateItems.put(columnKey + "." + item + "." + row, Boolean.FALSE);
        }
    }

    /** Stand-in: whether an operate item of a column is shown on the row (shown unless hidden). */
    public boolean isOperateItemShown(String columnKey, String itemKey, int row) {
        return operateItems.getOrDefault(columnKey + "." + itemKey + "." + row, Boolean.TRUE);
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        columnProperties.put(fieldKey + "." + property, value);
    }

    /** Stand-in: a column property set by a plug-in. */
    public Object getColumnProperty(String fieldKey, String property) {
        return columnProperties.get(fieldKey + "." + property);
    }

    /** Stand-in: the column headers set by a plug-in, by column. */
    public Map<String, String> columnHeaders() {
        Map<String, String> headers = new LinkedHashMap<>();
        columnProperties.forEach((key, value) -> {
            if (key.endsWith(".header")) {
                headers.put(key.substring(0, key.length() - ".header".length()),
                        value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : String.valueOf(value));
            }
        });
        return headers;
    }

    /** Stand-in: the user clicks a row; it becomes the selected and current row. */
    public void fireRowClick(int row) {
        selectRows(row);
        RowClickEvent event = new RowClickEvent(this, row);
        for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(event);
        }
    }

    /** Stand-in: the user clicks a hyperlink cell; its row becomes the current row. */
    public void fireHyperLinkClick(String fieldName, int row) {
        getView().getModel().setEntryCurrentRowIndex(getEntryKey(), row);
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener listener : new ArrayList<>(hyperClickListeners)) {
            listener.hyperLinkClick(event);
        }
    }

    /** Shows the rows of the data the grid is bound to. */
    public void bindData(BindingContext context) {
        boundData = context.getDataEntity();
    }
}
