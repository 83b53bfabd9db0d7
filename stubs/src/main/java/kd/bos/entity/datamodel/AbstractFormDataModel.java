/*
 * Stand-in for the host platform: the data model of an open form. It keeps the form's data
 * entity, finds a field in the header or in an entry (the current row of each entry above it),
 * turns ids into base-data objects and tells the view of every changed value.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import standin.Store;

public abstract class AbstractFormDataModel implements IDataModel {

    private final MainEntityType type;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initLevel;
    private Consumer<Object> eventSink = e -> { };
    private boolean dataChanged;

    protected AbstractFormDataModel(MainEntityType type) {
        this.type = type;
        this.dataEntity = new DynamicObject(type);
    }

    /** Stand-in: who is told of changed values and added or deleted rows (the view's plug-ins). */
    public void setEventSink(Consumer<Object> eventSink) {
        this.eventSink = eventSink;
    }

    /** Stand-in: new data, with the metadata's default values. */
    public void createNewData() {
        dataEntity = new DynamicObject(type);
        currentRows.clear();
        Store.applyDefaults(dataEntity);
    }

    /** Stand-in: shows the given object. */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
    }

    /** The entries from the header down to the one that holds the key (empty for a header field). */
    private List<EntryProp> entryPath(DynamicObjectType t, String key) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                List<EntryProp> path = itemType.getProperty(key) != null ? new ArrayList<>() : entryPath(itemType, key);
                if (path != null) {
                    path.add(0, (EntryProp) p);
                    return path;
                }
            }
        }
        return null;
    }

    /** Stand-in: the property of a field or entry key, in the header or any entry. */
    public IDataEntityProperty findProperty(String key) {
        if (type.getProperty(key) != null) {
            return type.getProperty(key);
        }
        List<EntryProp> path = entryPath(type, key);
        if (path == null) {
            return null;
        }
        return path.get(path.size() - 1).getDynamicCollectionItemPropertyType().getProperty(key);
    }

    /** The object that holds the key's value: the header, or the row of its entry. */
    private DynamicObject holder(String key, int row) {
        return holder(key, row, -1);
    }

    private DynamicObject holder(String key, int row, int parentRow) {
        if (type.getProperty(key) != null) {
            return dataEntity;
        }
        List<EntryProp> path = entryPath(type, key);
        if (path == null) {
            throw new IllegalArgumentException("no field " + key + " in " + type.getName());
        }
        DynamicObject current = dataEntity;
        for (int i = 0; i < path.size(); i++) {
            String entry = path.get(i).getName();
            DynamicObjectCollection rows = current.getDynamicObjectCollection(entry);
            int index = i == path.size() - 1 && row >= 0 ? row
                    : i == path.size() - 2 && parentRow >= 0 ? parentRow : getEntryCurrentRowIndex(entry);
            if (index < 0 || index >= rows.size()) {
                return null;
            }
            current = rows.get(index);
        }
        return current;
    }

    /** The rows of an entry (for a sub-entry: those of its parent's current row). */
    private DynamicObjectCollection rows(String entryKey) {
        if (type.getProperty(entryKey) != null) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        DynamicObject parent = holder(entryKey, -1);
        return parent == null ? new DynamicObjectCollection() : parent.getDynamicObjectCollection(entryKey);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        IDataEntityProperty prop = findProperty(key);
        if (prop instanceof EntryProp) {
            return rows(key);
        }
        if (prop == null && key.indexOf('.') > 0 && findProperty(key.substring(0, key.indexOf('.'))) instanceof EntryProp) {
            DynamicObject entryRow = getEntryRowEntity(key.substring(0, key.indexOf('.')), row);
            return entryRow == null ? null : entryRow.get(key.substring(key.indexOf('.') + 1));
        }
        if (prop == null && key.endsWith("_id") && findProperty(key.substring(0, key.length() - 3)) != null) {
            DynamicObject holder = holder(key.substring(0, key.length() - 3), row);
            return holder == null ? null : holder.get(key);
        }
        DynamicObject holder = holder(key, row);
        return holder == null ? null : holder.get(key);
    }

    @Override
    public Object getValue(String key, int row, int parentRow) {
        DynamicObject holder = holder(key, row, parentRow);
        return holder == null ? null : holder.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        setValue(key, value, row, -1);
    }

    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        DynamicObject holder = holder(key, row, parentRow);
        if (holder == null) {
            return;
        }
        DynamicProperty prop = (DynamicProperty) holder.getDataEntityType().getProperty(key);
        if ("basedata".equals(prop.getKind()) && value != null && !(value instanceof DynamicObject)) {
            value = Store.get().loadById(prop.getRefEntity(), value);
        }
        Object old = holder.get(key);
        holder.set(key, value);
        Object now = holder.get(key);
        if (initLevel == 0 && !QFilter.same(old, now)) {
            dataChanged = true;
            int index = row >= 0 || holder == dataEntity ? row : rowOf(holder);
            eventSink.accept(new PropertyChangedArgs(prop, new ChangeData[] {new ChangeData(holder, index, old, now)}));
        }
    }

    private static int rowOf(DynamicObject row) {
        Object parent = row.getParent();
        if (parent instanceof DynamicObject) {
            for (IDataEntityProperty p : ((DynamicObject) parent).getDataEntityType().getProperties()) {
                if (p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType() == row.getDataEntityType()) {
                    return ((DynamicObject) parent).getDynamicObjectCollection(p.getName()).indexOf(row);
                }
            }
        }
        return -1;
    }

    @Override
    public void setItemValueByID(String key, Object id) {
        setValue(key, id, -1);
    }

    @Override
    public void setItemValueByID(String key, Object id, int row) {
        setValue(key, id, row);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The includeEntry flag is ignored in this stub and the same object comes back either way; on
     * the platform, true asks for the data with its entry rows loaded.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = rows(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return rows(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return insertEntryRow(entryKey, getEntryRowCount(entryKey));
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = rows(entryKey);
        int index = Math.max(0, Math.min(row, rows.size()));
        DynamicObject added = new DynamicObject(rows.getDynamicObjectType());
        Store.applyDefaults(added);
        rows.add(index, added);
        for (int i = 0; added.getDataEntityType().getProperty("seq") != null && i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        afterAddRows(entryKey, new int[] {index});
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = rows(entryKey);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            Store.applyDefaults(rows.addNew());
            indexes[i] = rows.size() - 1;
        }
        afterAddRows(entryKey, indexes);
        return indexes;
    }

    /** Rows with the setter's values, its fields set in order on each new row. */
    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter valueSetter) {
        DynamicObjectCollection rows = rows(entryKey);
        int[] indexes = new int[valueSetter.rows().size()];
        for (int i = 0; i < indexes.length; i++) {
            DynamicObject row = rows.addNew();
            Store.applyDefaults(row);
            Object[] values = valueSetter.rows().get(i);
            for (int f = 0; f < valueSetter.fields().size(); f++) {
                row.set(valueSetter.fields().get(f), f < values.length ? values[f] : null);
            }
            indexes[i] = rows.size() - 1;
        }
        afterAddRows(entryKey, indexes);
        return indexes;
    }

    private void afterAddRows(String entryKey, int[] indexes) {
        dataChanged = true;
        if (initLevel > 0) {
            return;
        }
        DynamicObjectCollection rows = rows(entryKey);
        RowDataEntity[] added = new RowDataEntity[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            added[i] = new RowDataEntity(indexes[i], rows.get(indexes[i]));
        }
        eventSink.accept(new AfterAddRowEventArgs((EntryProp) findProperty(entryKey), added));
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = rows(entryKey);
        int[] sorted = rowIndexes.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        // the focus moves to the row above the first deleted one (or the first row)
        if (rows.isEmpty() || sorted.length == 0) {
            currentRows.remove(entryKey);
        } else {
            currentRows.put(entryKey, Math.min(Math.max(0, sorted[0] - 1), rows.size() - 1));
        }
        dataChanged = true;
        if (initLevel == 0) {
            eventSink.accept(new AfterDeleteRowEventArgs((EntryProp) findProperty(entryKey), sorted));
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        rows(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    /**
     * An empty body in this stub, so no data is written to a cache; on the platform this stores
     * the model's current data in the form's cache.
     */
    @Override
    public void updateCache() {
    }

    /**
     * An empty body in this stub, so the given rows are not written to any cache, unlike the
     * platform, which updates the cached entry data.
     */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        if (row != null) {
            return row;
        }
        return rows(entryKey).isEmpty() ? -1 : 0;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel--;
    }
}
