/* Stand-in for the host platform: deep copies of records, entries included. */
package kd.bos.dataentity.entity;

import java.util.Map;

/**
 * Ignores both flags: the copy keeps its id, which the platform's clearPrimaryKeyValue clears.
 */
public class CloneUtils {

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
    }

    public Object clone(Object source) {
        DynamicObject from = (DynamicObject) source;
        DynamicObject copy = new DynamicObject(from.getDataEntityType());
        for (Map.Entry<String, Object> e : from.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getItemType());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add((DynamicObject) clone(row));
                }
                v = rows;
            }
            copy.getValues().put(e.getKey(), v);
        }
        return copy;
    }
}
