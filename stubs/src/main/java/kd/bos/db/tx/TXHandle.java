/* Stand-in for the host platform: one caller's share of a transaction; close ends it when last. */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private final TX.Frame frame;

    TXHandle(TX.Frame frame) {
        this.frame = frame;
    }

    /**
     * Rolls the whole transaction back when it ends.
     */
    public void markRollback() {
        frame.rollback = true;
    }

    @Override
    public void close() {
        TX.release(frame);
    }
}
