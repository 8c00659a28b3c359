/* Stand-in for the host platform: a long integer property. */
package kd.bos.entity.property;

public class BigIntProp extends DecimalProp {

    public BigIntProp(String name, String alias, String displayName, String kind) {
        super(name, alias, displayName, kind);
    }
}
