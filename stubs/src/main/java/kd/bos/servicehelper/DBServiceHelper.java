/* Stand-in for the host platform: global id generation. */
package kd.bos.servicehelper;

import kd.bos.db.DB;

/**
 * Database services.
 */
public final class DBServiceHelper {

    private DBServiceHelper() {
    }

    /** Returns a new id, unique in the process, from the global id sequence. */
    public static long genGlobalLongId() {
        return DB.genLongId("global");
    }
}
