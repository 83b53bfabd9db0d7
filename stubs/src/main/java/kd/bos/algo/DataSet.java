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

    @Override
    public void close() {
    }
}
