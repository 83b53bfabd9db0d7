/*
 * Stand-in for the host platform: a left join of two data sets, on one column of each, giving
 * the selected columns of both; a left row with no match gets nulls for the right columns.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private String leftKey;
    private String rightKey;
    private String[] leftFields = new String[0];
    private String[] rightFields = new String[0];

    public JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        this.leftKey = leftField;
        this.rightKey = rightField;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        List<Row> rightRows = new ArrayList<>(right.rows());
        List<Row> joined = new ArrayList<>();
        for (Row l : left.rows()) {
            List<Row> matches = new ArrayList<>();
            for (Row r : rightRows) {
                if (l.get(leftKey) != null && r.get(rightKey) != null && QFilter.same(l.get(leftKey), r.get(rightKey))) {
                    matches.add(r);
                }
            }
            if (matches.isEmpty()) {
                matches.add(null);
            }
            for (Row r : matches) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (String f : leftFields) {
                    values.put(f, l.get(f));
                }
                for (String f : rightFields) {
                    values.put(f, r == null ? null : r.get(f));
                }
                joined.add(new Row(values));
            }
        }
        return new DataSet(joined);
    }
}
