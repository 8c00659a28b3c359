/* Stand-in for the host platform: an entity, entry or base-data type. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

    String getName();

    DataEntityPropertyCollection getProperties();

    /**
     * The database table.
     */
    String getAlias();
}
