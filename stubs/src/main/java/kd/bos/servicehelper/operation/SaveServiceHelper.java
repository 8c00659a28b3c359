/* Stand-in for the host platform: saves records with their entries, assigning missing ids in place. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject record : objects) {
            DataStore.save(record);
        }
        return objects;
    }
}
