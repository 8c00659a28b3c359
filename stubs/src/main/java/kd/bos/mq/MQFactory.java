/* Stand-in for the host platform: message queues backed by an outbox table of the database. */
package kd.bos.mq;

import java.sql.Timestamp;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Creates publishers. A published message becomes one row of the outbox table t_mq_outbox
 * (region, queue, the message as JSON, time), written through the database so that it belongs to
 * the caller's transaction.
 */
public final class MQFactory {

    private static final MQFactory INSTANCE = new MQFactory();

    private MQFactory() {
    }

    /** Returns the factory. */
    public static MQFactory get() {
        return INSTANCE;
    }

    /** Creates a publisher for the queue of the region. */
    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new OutboxPublisher(region, queue);
    }

    private static final class OutboxPublisher implements MessagePublisher {
        private final String region;
        private final String queue;
        private boolean closed;

        OutboxPublisher(String region, String queue) {
            this.region = region;
            this.queue = queue;
        }

        @Override
        public void publishInDbTranscation(String region, Object message) {
            if (closed) {
                throw new IllegalStateException("The publisher of queue " + queue + " is closed");
            }
            String target = region == null ? this.region : region;
            DB.execute(DBRoute.of(target),
                    "insert into t_mq_outbox (fregion, fqueue, fmessage, fcreatetime) values (?, ?, ?, ?)",
                    target, queue, SerializationUtils.toJsonString(message),
                    new Timestamp(System.currentTimeMillis()));
        }

        @Override
        public void close() {
            closed = true;
        }
    }
}
