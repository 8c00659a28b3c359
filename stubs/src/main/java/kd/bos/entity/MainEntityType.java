/* Stand-in for the host platform: the type of a main (header) entity. */
package kd.bos.entity;

public class MainEntityType extends EntityType {

    public MainEntityType(String name, String displayName, String table, String pkAlias, String pkType) {
        super(name, displayName, table, pkAlias, pkType, null);
    }
}
