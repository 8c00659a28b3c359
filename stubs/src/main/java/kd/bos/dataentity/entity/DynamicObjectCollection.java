/* Stand-in for the host platform: the live, mutable rows of an entry or multi-select property. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.EntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final transient EntityType itemType;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(EntityType itemType) {
        this.itemType = itemType;
    }

    /**
     * Appends a new row shaped like the entry and returns it.
     */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }

    public EntityType getItemType() {
        return itemType;
    }
}
