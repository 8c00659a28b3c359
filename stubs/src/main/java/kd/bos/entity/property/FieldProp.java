/* Stand-in for the host platform: a plain value property (text, int, boolean). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty implements IFieldHandle {

    public FieldProp(String name, String alias, String displayName, String kind) {
        super(name, alias, displayName, kind);
    }
}
