/* Stand-in for the host platform: rows of values for fields, made into entry rows in one batch. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {

    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    public void addField(String field) {
        fields.add(field);
    }

    /** One row: its values in the order of the fields. */
    public TableValueSetter addRow(Object... values) {
        rows.add(values);
        return this;
    }

    /** Stand-in: the fields in order. */
    public List<String> fields() {
        return fields;
    }

    /** Stand-in: the rows added. */
    public List<Object[]> rows() {
        return rows;
    }
}
