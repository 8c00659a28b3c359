/* Stand-in for the host platform: a logger with "{}" message templates. */
package kd.bos.logging;

/**
 * A logger. Templates use "{}" placeholders, filled by the arguments in order.
 */
public interface Log {

    /** Logs an error. */
    void error(Throwable e);

    /** Logs an error message. */
    void error(String message);

    /** Logs an error from a template. */
    void error(String template, Object... args);

    /** Logs an error message with its cause. */
    void error(String message, Throwable e);

    /** Logs a warning from a one-argument template. */
    void warn(String template, Object arg);

    /** Logs an information message. */
    void info(String message);

    /** Logs an information message from a template. */
    void info(String template, Object... args);
}
