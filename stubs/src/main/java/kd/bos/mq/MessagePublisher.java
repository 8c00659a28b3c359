/* Stand-in for the host platform: a publisher of messages to one queue. */
package kd.bos.mq;

/**
 * Publishes messages to the queue it was created for.
 */
public interface MessagePublisher {

    /** Publishes the message as part of the current database transaction (dropped if it rolls back). */
    void publishInDbTranscation(String region, Object message);

    /** Releases the publisher. */
    void close();
}
