/* Stand-in for the host platform: loads whole entity objects from the store. */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import standin.Meta;
import standin.Orm;
import standin.Store;

public class BusinessDataServiceHelper {

    /**
     * The selected properties are ignored in this stub, and whole objects are loaded, unlike the
     * platform, which fills only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Orm.select(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = Orm.select(entityName, filters);
        Orm.sort(rows, orderBy);
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.get().loadById(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return Store.get().loadById(entityName, pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = Orm.select(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * No cache is read in this stub; each call loads from the store.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return Orm.byId(Orm.select(entityName, filters));
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Meta.of(entityName).type());
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.get().loadById(entityName, pk);
            if (obj != null) {
                result.put(obj.getPkValue(), obj);
            }
        }
        return result;
    }

    /** Loads the base data that the objects refer to (entry rows too) into them. */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
        for (Object obj : dataEntities) {
            DynamicObject data = (DynamicObject) obj;
            for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
                if (p instanceof EntryProp) {
                    loadRefence(data.getDynamicObjectCollection(p.getName()).toArray(), type);
                } else if (p instanceof BasedataProp) {
                    data.get(p.getName());
                }
            }
        }
    }
}
