/* Stand-in for the host platform: flat queries of selected fields. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Orm;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Orm.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return Orm.query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return Orm.query(entityName, selectFields, filters, orderBys, top);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Orm.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Orm.select(entityName, filters).isEmpty();
    }

    /**
     * The algo key is ignored in this stub, and all result rows are copied into memory at once.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        List<Row> rows = new ArrayList<>();
        DynamicObjectCollection result = Orm.query(entityName, selectFields, filters, orderBys, -1);
        for (DynamicObject obj : result) {
            Map<String, Object> values = new LinkedHashMap<>(obj.rawValues());
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : Orm.query(entityName, "id", filters, orderBys, top)) {
            pks.add(row.get("id"));
        }
        return pks;
    }
}
