/* Stand-in for the host platform: a date-time property. */
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {

    public DateTimeProp(String name, String alias, String displayName, String kind) {
        super(name, alias, displayName, kind);
    }
}
