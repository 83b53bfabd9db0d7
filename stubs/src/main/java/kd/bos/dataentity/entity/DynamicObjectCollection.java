/* Stand-in for the host platform: the rows of an entry, or the rows of a query. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private transient DynamicObjectType itemType;
    private transient Object parent;
    /** Stand-in: the ids of the stored rows that the collection was loaded or last saved with. */
    private transient List<Object> storedIds;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent, List<DynamicObject> rows) {
        this(itemType, parent);
        addAll(rows);
    }

    /** Adds a new empty row of the item type at the end and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (parent instanceof DynamicObject) {
            row.setParent(parent);
        }
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        if (parent instanceof DynamicObject) {
            row.setParent(parent);
        }
        super.add(index, row);
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    public Object getParent() {
        return parent;
    }

    /** Stand-in: the ids of the stored rows that the collection was loaded or last saved with. */
    public List<Object> storedIds() {
        return storedIds == null ? new ArrayList<>() : storedIds;
    }

    public void setStoredIds(List<Object> storedIds) {
        this.storedIds = storedIds;
    }

    public void beginInit() {
    }

    public void endInit() {
    }
}
