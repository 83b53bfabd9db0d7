/*
 * Stand-in for the host platform: the one in-memory H2 database that holds every entity's rows.
 * Tables and columns come from the metadata (see Meta); the ORM helpers and kd.bos.db.DB share it.
 */
package standin;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public final class Store {

    private static Store instance;

    private final Connection connection;
    /**
     * New ids count up from 1,000,001, so the first is 1,000,001, and the count starts again after
     * each reset, so the same ids come back across resets. The platform instead hands out
     * generated long ids.
     */
    private final AtomicLong ids = new AtomicLong(1_000_000L);

    /** A base-data value not loaded yet: the referenced entity and the row id. */
    public static final class Ref {
        public final String entity;
        public final Object id;

        Ref(String entity, Object id) {
            this.entity = entity;
            this.id = id;
        }
    }

    private Store() {
        try {
            // The whole store is one in-memory H2 database that is kept while the JVM runs, so no
            // data outlives the process. The platform writes to its own relational database.
            connection = DriverManager.getConnection("jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1", "sa", "");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        createTables();
    }

    public static synchronized Store get() {
        if (instance == null) {
            instance = new Store();
        }
        return instance;
    }

    /** Empties the database: every table is made anew. */
    public synchronized void reset() {
        execute("DROP ALL OBJECTS");
        ids.set(1_000_000L);
        createTables();
    }

    public Connection connection() {
        return connection;
    }

    public long newId() {
        return ids.incrementAndGet();
    }

    private void createTables() {
        for (String id : Meta.allIds()) {
            Meta meta = Meta.of(id);
            if (meta.stored() && meta.entityId().equals(id)) {
                createTable(meta.type());
            }
        }
    }

    private void createTable(DynamicObjectType type) {
        execute("CREATE TABLE IF NOT EXISTS " + type.getTable() + " (" + type.getKeyColumn() + " "
                + (textKeyed(type) ? "VARCHAR" : "BIGINT") + " PRIMARY KEY)");
        if (type.getParentColumn() != null) {
            execute("ALTER TABLE " + type.getTable() + " ADD COLUMN IF NOT EXISTS " + type.getParentColumn() + " BIGINT");
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                if (stored(p)) {
                    createTable(((EntryProp) p).getDynamicCollectionItemPropertyType());
                }
            } else if (!((DynamicProperty) p).getColumn().equalsIgnoreCase(type.getKeyColumn())) {
                execute("ALTER TABLE " + type.getTable() + " ADD COLUMN IF NOT EXISTS "
                        + ((DynamicProperty) p).getColumn() + " " + (textKey(((DynamicProperty) p).getRefEntity())
                        ? "VARCHAR" : sqlType(((DynamicProperty) p).getKind())));
            }
        }
    }

    /** False for an entry the metadata keeps out of the store ("stored": false): a form's working grid. */
    private static boolean stored(IDataEntityProperty entry) {
        return ((EntryProp) entry).getDynamicCollectionItemPropertyType().getTable() != null;
    }

    private static String sqlType(String kind) {
        switch (kind) {
            case "int":
                return "INT";
            case "long":
            case "basedata":
                return "BIGINT";
            case "decimal":
                return "DECIMAL(38,10)";
            case "bool":
                return "BOOLEAN";
            case "date":
                return "TIMESTAMP";
            default:
                return "VARCHAR";
        }
    }

    public void execute(String sql, Object... params) {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    /** A value made to fit the property's type. */
    public Object convert(DynamicProperty prop, Object value) {
        if (value == null) {
            return null;
        }
        String kind = prop.getKind();
        if ("raw".equals(kind)) {
            return value;
        }
        if ("mulbasedata".equals(kind)) {
            return MulBasedata.of(prop, null, value);
        }
        if (prop.getRefEntity() != null && "basedata".equals(kind)) {
            if (value instanceof DynamicObject) {
                return value;
            }
            if (textKey(prop.getRefEntity())) {
                return value.toString().isEmpty() ? null : new Ref(prop.getRefEntity(), textId(value.toString()));
            }
            long id = value instanceof Number ? ((Number) value).longValue() : value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
            return id == 0L ? null : new Ref(prop.getRefEntity(), id);
        }
        String text = value.toString();
        switch (kind) {
            case "int":
                return value instanceof Number ? ((Number) value).intValue() : text.isEmpty() ? 0 : new BigDecimal(text).intValue();
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : text.isEmpty() ? 0L : Long.parseLong(text);
            case "decimal":
                return value instanceof BigDecimal ? value : text.isEmpty() ? null : new BigDecimal(text);
            case "bool":
                return value instanceof Boolean ? value : "1".equals(text) || "true".equalsIgnoreCase(text);
            case "date":
                return value instanceof Date ? value : parseDate(text);
            default:
                return value instanceof String || !(value instanceof Number || value instanceof Boolean) ? value : text;
        }
    }

    private static Date parseDate(String text) {
        try {
            // Only the "yyyy-MM-dd" form and, for text longer than ten characters, the "yyyy-MM-dd
            // HH:mm:ss" form are read here. Any other text throws IllegalArgumentException.
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    /** True when the entity's rows are keyed by text (its metadata's idType: "text"), not only by number. */
    static boolean textKey(String entityId) {
        Meta meta = entityId == null ? null : Meta.find(entityId);
        return meta != null && textKeyed(meta.type());
    }

    /** True when the type's id is text. */
    private static boolean textKeyed(DynamicObjectType type) {
        IDataEntityProperty id = type.getProperty("id");
        return id instanceof DynamicProperty && "text".equals(((DynamicProperty) id).getKind());
    }

    /** A text id as it reads back: a number when it is all digits (ids given as numbers), else the text. */
    private static Object textId(String id) {
        // A text key of 1 to 18 digits, such as "42", comes back as the Long 42, and any other
        // text stays a String. For a text-keyed entity the platform gives the id back as a String.
        return id.matches("\\d{1,18}") ? (Object) Long.valueOf(id) : id;
    }

    /** The id as the key column holds it. */
    private static Object key(DynamicObjectType type, Object id) {
        return textKeyed(type) ? id.toString() : Long.valueOf(id.toString());
    }

    public DynamicObject loadRef(Ref ref) {
        return loadById(ref.entity, ref.id);
    }

    // ----- rows ---------------------------------------------------------------------------------

    /**
     * Saves the object and its entry rows, giving new ids to the rows that have none. As in the
     * platform, of the entry rows only those that the object holds, or was loaded with and has since
     * dropped, are replaced or deleted: rows written meanwhile by plain SQL stay.
     */
    public synchronized void save(DynamicObject obj) {
        DynamicObjectType type = obj.getDataEntityType();
        Object id = assignId(obj);
        deleteHeld(type, obj, id);
        insert(type, obj, null);
    }

    /** Deletes the object's row and its entry rows, held now or dropped since they were loaded. */
    private void deleteHeld(DynamicObjectType type, DynamicObject obj, Object id) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && stored(p)) {
                DynamicObjectType itemType = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                List<Object> dropped = new ArrayList<>(rows.storedIds());
                for (DynamicObject row : rows) {
                    if (row.getPkValue() != null) {
                        Object rowId = key(itemType, row.getPkValue());
                        dropped.remove(rowId);
                        deleteHeld(itemType, row, rowId);
                    }
                }
                for (Object rowId : dropped) {
                    deleteRows(itemType, rowId);
                }
            }
        }
        execute("DELETE FROM " + type.getTable() + " WHERE " + type.getKeyColumn() + " = ?", id);
    }

    private Object assignId(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (!(obj.getDataEntityType().getProperty("id") instanceof DynamicProperty) || textKeyed(obj.getDataEntityType())) {
            if (pk == null || "".equals(pk.toString()) || "0".equals(pk.toString())) {
                pk = String.valueOf(newId());
                obj.set("id", pk);
            }
            return pk.toString();
        }
        long id = pk == null ? 0L : Long.parseLong(pk.toString());
        if (id == 0L) {
            id = newId();
            obj.set("id", id);
        }
        return id;
    }

    private void insert(DynamicObjectType type, DynamicObject obj, Object parentId) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        if (parentId != null) {
            columns.add(type.getParentColumn());
            values.add(parentId);
        }
        List<EntryProp> entries = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                if (stored(p)) {
                    entries.add((EntryProp) p);
                }
                continue;
            }
            DynamicProperty prop = (DynamicProperty) p;
            columns.add(prop.getColumn());
            values.add(columnValue(prop, obj.rawValues().get(prop.getName())));
        }
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        execute("INSERT INTO " + type.getTable() + " (" + String.join(",", columns) + ") VALUES (" + marks + ")", values.toArray());
        Object id = key(type, obj.getPkValue());
        for (EntryProp entry : entries) {
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry.getName());
            List<Object> stored = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                stored.add(assignId(row));
                row.set("seq", i + 1);
                insert(entry.getDynamicCollectionItemPropertyType(), row, id);
            }
            rows.setStoredIds(stored);
        }
        obj.getDataEntityState().clearDirty();
    }

    private static Object columnValue(DynamicProperty prop, Object value) {
        if (value instanceof Ref) {
            return ((Ref) value).id;
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        // A multi-select base-data value is written to its own column as one comma list of ids.
        // The platform keeps such values as rows of a separate table.
        if (value instanceof DynamicObjectCollection) {
            return MulBasedata.ids((DynamicObjectCollection) value);
        }
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value == null && "id".equals(prop.getName())) {
            return 0L;
        }
        return value;
    }

    private void deleteRows(DynamicObjectType type, Object id) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && stored(p)) {
                DynamicObjectType itemType = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                for (Long childId : ids("SELECT " + itemType.getKeyColumn() + " FROM " + itemType.getTable() + " WHERE " + itemType.getParentColumn() + " = ?", id)) {
                    deleteRows(itemType, childId);
                }
            }
        }
        if (type.getParentColumn() != null) {
            execute("DELETE FROM " + type.getTable() + " WHERE " + type.getParentColumn() + " = ?", id);
        }
        execute("DELETE FROM " + type.getTable() + " WHERE " + type.getKeyColumn() + " = ?", id);
    }

    private List<Long> ids(String sql, Object param) {
        List<Long> result = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setObject(1, param);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(rs.getLong(1));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
        return result;
    }

    public synchronized void delete(String entityId, Object id) {
        deleteRows(Meta.of(entityId).type(), key(Meta.of(entityId).type(), id));
    }

    public List<DynamicObject> loadAll(String entityId) {
        DynamicObjectType type = Meta.of(entityId).type();
        // Rows come back sorted by the key column here. A SQL query without an order by guarantees
        // no order.
        return load(type, "SELECT * FROM " + type.getTable() + " ORDER BY " + type.getKeyColumn(), new Object[0]);
    }

    public DynamicObject loadById(String entityId, Object id) {
        if (id == null) {
            return null;
        }
        DynamicObjectType type = Meta.of(entityId).type();
        List<DynamicObject> rows = load(type, "SELECT * FROM " + type.getTable() + " WHERE " + type.getKeyColumn() + " = ?",
                new Object[] {key(type, id)});
        return rows.isEmpty() ? null : rows.get(0);
    }

    private synchronized List<DynamicObject> load(DynamicObjectType type, String sql, Object[] params) {
        List<DynamicObject> result = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DynamicObject obj = new DynamicObject(type);
                    for (IDataEntityProperty p : type.getProperties()) {
                        if (p instanceof EntryProp) {
                            continue;
                        }
                        DynamicProperty prop = (DynamicProperty) p;
                        obj.rawValues().put(prop.getName(), fromColumn(prop, rs.getObject(prop.getColumn())));
                    }
                    result.add(obj);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
        for (DynamicObject obj : result) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp && stored(p)) {
                    DynamicObjectType itemType = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                    DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                    rows.addAll(load(itemType, "SELECT * FROM " + itemType.getTable() + " WHERE " + itemType.getParentColumn()
                            + " = ? ORDER BY fseq", new Object[] {obj.getPkValue()}));
                    List<Object> stored = new ArrayList<>();
                    rows.forEach(row -> stored.add(key(itemType, row.getPkValue())));
                    rows.setStoredIds(stored);
                }
            }
        }
        return result;
    }

    private Object fromColumn(DynamicProperty prop, Object value) {
        if (value instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) value).stripTrailingZeros();
            // Decimals come back with trailing zeros stripped, for example 12.5000000000 from the
            // DECIMAL(38,10) column reads as 12.5 and 100.0000000000 as 100. The platform keeps
            // the scale of the column.
            return d.scale() < 0 ? d.setScale(0) : d;
        }
        if (value instanceof Timestamp) {
            return new Date(((Timestamp) value).getTime());
        }
        if ("mulbasedata".equals(prop.getKind())) {
            return value == null ? null : MulBasedata.of(prop, null, value);
        }
        if ("basedata".equals(prop.getKind()) && value instanceof String) {
            return ((String) value).isEmpty() ? null : new Ref(prop.getRefEntity(), textId((String) value));
        }
        if ("id".equals(prop.getName()) && value instanceof String) {
            return textId((String) value);
        }
        if ("basedata".equals(prop.getKind())) {
            return value == null || ((Number) value).longValue() == 0L ? null : new Ref(prop.getRefEntity(), ((Number) value).longValue());
        }
        return value;
    }

    // ----- seed ---------------------------------------------------------------------------------

    /** A new object of the type filled from JSON: field values, base-data ids, entry rows as arrays. */
    public DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        applyDefaults(obj);
        fill(obj, json);
        return obj;
    }

    /** Sets the metadata's default values of the object's fields. */
    public static void applyDefaults(DynamicObject obj) {
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof DynamicProperty && ((DynamicProperty) p).getDefaultValue() != null) {
                obj.set(p.getName(), ((DynamicProperty) p).getDefaultValue());
            }
        }
    }

    private void fill(DynamicObject obj, JSONObject json) {
        for (Map.Entry<String, Object> e : json.entrySet()) {
            IDataEntityProperty prop = obj.getDataEntityType().getProperty(e.getKey());
            if (prop instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object row : (JSONArray) e.getValue()) {
                    DynamicObject added = rows.addNew();
                    applyDefaults(added);
                    fill(added, (JSONObject) row);
                }
            } else {
                obj.set(e.getKey(), e.getValue());
            }
        }
    }
}
