/* Stand-in for the host platform: a reference to a record of another entity, stored as its id. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;

public class BasedataProp extends DynamicProperty implements IFieldHandle {
    private final String refEntity;
    private final boolean stringId;

    public BasedataProp(String name, String alias, String displayName, String kind, String refEntity, boolean stringId) {
        super(name, alias, displayName, kind);
        this.refEntity = refEntity;
        this.stringId = stringId;
    }

    /**
     * The referenced entity's type, or a bare type of that name when it has no schema here.
     */
    public IDataEntityType getComplexType() {
        EntityType type = EntityMetadataCache.find(refEntity);
        return type != null ? type : new EntityType(String.valueOf(refEntity), null, null, null, "long", null);
    }

    public String getRefEntity() {
        return refEntity;
    }

    public boolean isStringId() {
        return stringId;
    }
}
