/* Stand-in for the host platform: the id of this running instance (node). */
package kd.bos.instance;

/**
 * Identifies the running instance.
 */
public final class Instance {

    private Instance() {
    }

    /** Returns the system property "kd.instance.id", or "standin-instance". */
    public static String getInstanceId() {
        return System.getProperty("kd.instance.id", "standin-instance");
    }
}
