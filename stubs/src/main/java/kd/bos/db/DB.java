/* Stand-in for the host platform: plain SQL on the stand-in's one H2 database. */
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import standin.Store;

public class DB {

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Store.get().execute(sql, params == null ? new Object[0] : params);
        return true;
    }

    /**
     * Each count is set to 1, however many rows the statement changed.
     */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        int[] counts = new int[params.size()];
        for (int i = 0; i < params.size(); i++) {
            Store.get().execute(sql, params.get(i));
            counts[i] = 1;
        }
        return counts;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        List<Row> rows = new ArrayList<>();
        try (PreparedStatement ps = Store.get().connection().prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (int c = 1; c <= md.getColumnCount(); c++) {
                        values.put(md.getColumnLabel(c).toLowerCase(), rs.getObject(c));
                    }
                    rows.add(new Row(values));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
        return new DataSet(rows);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    /**
     * The table name is ignored here; the id comes from Store.newId, the same source genLongIds
     * draws on for each of its ids.
     */
    public static long genLongId(String tableName) {
        return Store.get().newId();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.get().newId();
        }
        return ids;
    }
}
