/* Stand-in for the host platform: a row of a data set, values by column name. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    private Object value(String name) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        throw new IllegalArgumentException("no column " + name + " in " + values.keySet());
    }

    public Object get(String name) {
        return value(name);
    }

    public Object get(int index) {
        return values.values().toArray()[index];
    }

    public String getString(String name) {
        Object v = value(name);
        return v == null ? null : v.toString();
    }

    public Long getLong(String name) {
        Object v = value(name);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
    }

    public Integer getInteger(String name) {
        Object v = value(name);
        return v == null ? null : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString());
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = value(name);
        return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Boolean getBoolean(String name) {
        Object v = value(name);
        return v == null ? null : v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    public Date getDate(String name) {
        return (Date) value(name);
    }

    /** Stand-in: the row's columns and values. */
    public Map<String, Object> values() {
        return values;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
