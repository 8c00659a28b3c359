/* Stand-in for the host platform: loads an assist-dimension mapping type (entity ai_asstdimmaptype). */
package kd.fi.bd.asstdimaptype;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.vo.AccountMapTypeFieldMapEntry;
import kd.fi.bd.vo.AsstDimMapType;

/**
 * Loads mapping types.
 */
public final class AsstDimMapLoader {

    private AsstDimMapLoader() {
    }

    /** Returns the mapping type with the id and one field-map row per row of its "entryentity", or null when absent. */
    public static AsstDimMapType loadAsstdimmaptype(long id) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "ai_asstdimmaptype");
        if (obj == null) {
            return null;
        }
        AsstDimMapType type = new AsstDimMapType();
        for (DynamicObject row : obj.getDynamicObjectCollection("entryentity")) {
            AccountMapTypeFieldMapEntry entry = new AccountMapTypeFieldMapEntry();
            entry.setDataType(row.getString("datatype"));
            entry.setEntityid(row.getString("entityid"));
            type.fieldMapEntrys.add(entry);
        }
        return type;
    }
}
