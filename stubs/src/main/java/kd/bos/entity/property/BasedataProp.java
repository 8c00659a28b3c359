/* Stand-in for the host platform: a reference to a record of another entity, stored as its id. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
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
     * Set on the references that a complex type holds: their own complex type keeps plain fields
     * only, so a walk through references ends.
     */
    private boolean plainOnly;

    /**
     * The referenced entity as the reference holds it: its name, display name, table, own fields
     * and base-data references, without its entries (its full type comes from the metadata cache);
     * a bare type of that name when it has no schema here. Reached through a complex type, it
     * keeps the plain fields only.
     */
    public IDataEntityType getComplexType() {
        EntityType full = EntityMetadataCache.find(refEntity);
        if (full == null) {
            return new EntityType(String.valueOf(refEntity), null, null, null, "long", null);
        }
        EntityType type = new EntityType(full.getName(), full.getDisplayName(), full.getAlias(), full.getPkAlias(),
                full.isStringPk() ? "string" : "long", null);
        for (IDataEntityProperty p : full.getProperties()) {
            if (p instanceof BasedataProp && !plainOnly) {
                BasedataProp ref = (BasedataProp) p;
                BasedataProp held = p instanceof FlexProp
                        ? new FlexProp(ref.getName(), ref.getAlias(), ref.getDisplayName(), ref.getKind(), ref.refEntity, ref.stringId)
                        : new BasedataProp(ref.getName(), ref.getAlias(), ref.getDisplayName(), ref.getKind(), ref.refEntity, ref.stringId);
                held.plainOnly = true;
                type.getProperties().add(held);
            } else if (!(p instanceof BasedataProp) && !(p instanceof EntryProp)) {
                type.getProperties().add(p);
            }
        }
        return type;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public boolean isStringId() {
        return stringId;
    }
}
