/* Stand-in for the host platform: a data set, rows kept in memory, read once by iteration. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final List<Row> rows;
    private int next;

    public DataSet(List<Row> rows) {
        this.rows = new ArrayList<>(rows);
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(next++);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /** Stand-in: the rows not read yet. */
    public List<Row> rows() {
        return rows.subList(next, rows.size());
    }

    /**
     * The unread rows with the columns of the expressions: "col", "col alias" or
     * "Cast(col as Long|Integer|String|BigDecimal) alias".
     */
    public DataSet select(String fields) {
        List<String[]> columns = new ArrayList<>();
        for (String field : fields.split(",(?![^(]*\\))")) {
            String f = field.trim();
            java.util.regex.Matcher cast = java.util.regex.Pattern.compile("(?i)cast\\((\\w+) as (\\w+)\\)\\s*(\\w*)").matcher(f);
            if (cast.matches()) {
                columns.add(new String[] {cast.group(1), cast.group(3).isEmpty() ? cast.group(1) : cast.group(3), cast.group(2)});
            } else {
                String[] words = f.split("\\s+");
                columns.add(new String[] {words[0], words[words.length - 1], null});
            }
        }
        List<Row> selected = new ArrayList<>();
        for (Row row : rows()) {
            java.util.Map<String, Object> values = new java.util.LinkedHashMap<>();
            for (String[] column : columns) {
                values.put(column[1], cast(row.get(column[0]), column[2]));
            }
            selected.add(new Row(values));
        }
        return new DataSet(selected);
    }

    private static Object cast(Object value, String type) {
        if (value == null || type == null) {
            return value;
        }
        String text = value.toString().trim();
        switch (type.toLowerCase()) {
            case "long":
                return text.isEmpty() ? null : Long.valueOf(text);
            case "integer":
            case "int":
                return text.isEmpty() ? null : Integer.valueOf(text);
            case "bigdecimal":
            case "decimal":
                return text.isEmpty() ? null : new java.math.BigDecimal(text);
            default:
                return text;
        }
    }

    /** A left join of the unread rows with the other data set's. */
    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right);
    }

    /**
     * Empty in this stub, since its rows are held in memory; the platform's data set releases the
     * resources of its query when closed.
     */
    @Override
    public void close() {
    }
}
