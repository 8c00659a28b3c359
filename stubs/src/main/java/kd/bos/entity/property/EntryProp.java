/* Stand-in for the host platform: an entry (child rows) or a multi-select reference collection. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;

public class EntryProp extends DynamicProperty {
    private final EntityType itemType;

    public EntryProp(String name, String displayName, String kind, EntityType itemType) {
        super(name, "", displayName, kind);
        this.itemType = itemType;
    }

    public IDataEntityType getItemType() {
        return itemType;
    }

    /**
     * True for a multi-select reference collection, whose rows hold fbasedataid.
     */
    public boolean isMulBasedata() {
        return "mulbasedata".equals(getKind());
    }
}
