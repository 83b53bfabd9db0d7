/* Stand-in for the host platform: SQL text built in parts, with its parameters in order. */
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String part, Object... values) {
        sql.append(part);
        for (Object value : values) {
            params.add(value);
        }
        return this;
    }

    /** Appends " field in (?, ...)" with the values as parameters ("1 = 0" for none). */
    public SqlBuilder appendIn(String field, List<?> values) {
        if (values.isEmpty()) {
            sql.append(" 1 = 0");
            return this;
        }
        sql.append(' ').append(field).append(" in (");
        for (int i = 0; i < values.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
            params.add(values.get(i));
        }
        sql.append(')');
        return this;
    }

    public SqlBuilder appendIn(String field, Object[] values) {
        List<Object> list = new ArrayList<>();
        for (Object value : values) {
            list.add(value);
        }
        return appendIn(field, list);
    }

    /** Stand-in: the SQL text. */
    public String getSql() {
        return sql.toString();
    }

    /** Stand-in: the parameters in order. */
    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql + " " + params;
    }
}
