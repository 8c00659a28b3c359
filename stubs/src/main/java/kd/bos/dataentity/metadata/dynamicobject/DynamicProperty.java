/* Stand-in for the host platform: base class of every property read from the JSON entity metadata. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String alias;
    private final String displayName;
    private final String kind;

    public DynamicProperty(String name, String alias, String displayName, String kind) {
        this.name = name;
        this.alias = alias;
        this.displayName = displayName;
        this.kind = kind;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The schema kind: text, long, int, decimal, boolean, datetime, basedata, flex, mulbasedata,
     * entry or subentry.
     */
    public String getKind() {
        return kind;
    }
}
