/* Stand-in for the host platform: transactions on the embedded database, one connection each, per thread. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public class TX {
    private static final ThreadLocal<Deque<Frame>> FRAMES = ThreadLocal.withInitial(ArrayDeque::new);

    static final class Frame {
        final Connection connection;
        int handles = 1;
        boolean rollback;

        Frame(Connection connection) {
            this.connection = connection;
        }
    }

    /**
     * Joins this thread's transaction, or opens one.
     */
    public static TXHandle required(String name) {
        Frame top = FRAMES.get().peek();
        if (top != null) {
            top.handles++;
            return new TXHandle(top);
        }
        return requiresNew();
    }

    /**
     * Opens an independent transaction until its handle closes.
     */
    public static TXHandle requiresNew() {
        try {
            Connection c = DB.newConnection();
            c.setAutoCommit(false);
            Frame frame = new Frame(c);
            FRAMES.get().push(frame);
            return new TXHandle(frame);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The connection of this thread's innermost transaction, or null.
     */
    public static Connection currentConnection() {
        Frame top = FRAMES.get().peek();
        return top == null ? null : top.connection;
    }

    static void release(Frame frame) {
        if (--frame.handles > 0) {
            return;
        }
        FRAMES.get().remove(frame);
        try (Connection c = frame.connection) {
            if (frame.rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
