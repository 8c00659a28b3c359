/* Stand-in for the host platform: while open, this thread's reads are routed to the read replica. */
package kd.bos.db.splittingread;

public class RWContext implements AutoCloseable {
    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();
    private final String previous;

    public RWContext(String key) {
        previous = CURRENT.get();
        CURRENT.set(key);
    }

    /**
     * The key of the open read-replica context of this thread, or null.
     */
    public static String current() {
        return CURRENT.get();
    }

    @Override
    public void close() {
        CURRENT.set(previous);
    }
}
