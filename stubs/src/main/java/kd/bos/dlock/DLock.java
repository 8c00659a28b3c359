/* Stand-in for the host platform: named locks shared by everything in this process. */
package kd.bos.dlock;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A lock on a name. Two DLock objects with the same name exclude each other until the holder
 * closes its lock; the same object may lock again while it holds the name.
 */
public final class DLock implements AutoCloseable {

    private static final long POLL_MILLIS = 10L;
    private static final Map<String, DLock> HOLDERS = new ConcurrentHashMap<>();

    private final String key;
    private volatile String info;

    private DLock(String key) {
        this.key = key;
    }

    /** Creates an unlocked lock on the name. */
    public static DLock create(String key) {
        return new DLock(key);
    }

    /** Returns this lock (the stand-in has a single mode). */
    public DLock fastMode() {
        return this;
    }

    /** Takes the name, waiting up to the timeout while another lock holds it; false when it stays held. */
    public boolean tryLock(long timeoutMillis) {
        if (HOLDERS.get(key) == this) {
            return true;
        }
        info = key + " held by thread " + Thread.currentThread().getName() + " since " + new Date();
        long deadline = System.currentTimeMillis() + Math.max(0L, timeoutMillis);
        while (HOLDERS.putIfAbsent(key, this) != null) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            try {
                Thread.sleep(Math.min(POLL_MILLIS, left));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** Releases the name if this lock holds it. */
    @Override
    public void close() {
        HOLDERS.remove(key, this);
    }

    /** Describes who holds the name, or null when no lock holds it. */
    public static Object getLockInfo(String key) {
        DLock holder = HOLDERS.get(key);
        return holder == null ? null : holder.info;
    }
}
