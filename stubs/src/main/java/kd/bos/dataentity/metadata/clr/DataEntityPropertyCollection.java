/* Stand-in for the host platform: the properties of a type, in order, looked up by name ignoring case. */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;

    public boolean containsKey(String propertyName) {
        return find(propertyName) != null;
    }

    /**
     * The property with that name, ignoring case, or null.
     */
    public IDataEntityProperty find(String propertyName) {
        for (IDataEntityProperty p : this) {
            if (p.getName().equalsIgnoreCase(propertyName)) {
                return p;
            }
        }
        return null;
    }
}
