/* Stand-in for the host platform: an entity or entry type built from the JSON schema files. */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class EntityType implements IDataEntityType {
    private final String name;
    private final String displayName;
    private final String table;
    private final String pkAlias;
    private final String pkType;
    private final String parentAlias;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public EntityType(String name, String displayName, String table, String pkAlias, String pkType, String parentAlias) {
        this.name = name;
        this.displayName = displayName;
        this.table = table;
        this.pkAlias = pkAlias;
        this.pkType = pkType;
        this.parentAlias = parentAlias;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getAlias() {
        return table;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /**
     * The property with that name, ignoring case, or null.
     */
    public IDataEntityProperty findProperty(String name) {
        return properties.find(name);
    }

    /**
     * The property with that name; throws for an unknown name.
     */
    public IDataEntityProperty getProperty(String name) {
        IDataEntityProperty p = properties.find(name);
        if (p == null) {
            throw new IllegalArgumentException("Property " + name + " does not exist in " + this.name);
        }
        return p;
    }

    /**
     * A new, unsaved object of this type.
     */
    public Object createInstance() {
        return new DynamicObject(this);
    }

    /**
     * The primary-key column.
     */
    public String getPkAlias() {
        return pkAlias;
    }

    /**
     * True when the primary key is text rather than a long.
     */
    public boolean isStringPk() {
        return "string".equalsIgnoreCase(pkType);
    }

    /**
     * The column that links an entry row to its parent; null for a main entity.
     */
    public String getParentAlias() {
        return parentAlias;
    }
}
