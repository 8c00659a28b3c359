/* Stand-in for the host platform: a flexible (assist dimension) reference. */
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {

    public FlexProp(String name, String alias, String displayName, String kind, String refEntity, boolean stringId) {
        super(name, alias, displayName, kind, refEntity, stringId);
    }
}
