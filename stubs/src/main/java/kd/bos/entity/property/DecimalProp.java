/* Stand-in for the host platform: a decimal property. */
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {

    public DecimalProp(String name, String alias, String displayName, String kind) {
        super(name, alias, displayName, kind);
    }
}
