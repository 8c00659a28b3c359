/* Stand-in for the host platform: an entry inside an entry row. */
package kd.bos.entity.property;

import kd.bos.entity.EntityType;

public class SubEntryProp extends EntryProp {

    public SubEntryProp(String name, String displayName, String kind, EntityType itemType) {
        super(name, displayName, kind, itemType);
    }
}
