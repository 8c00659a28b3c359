/* Stand-in for the host platform: an unchecked business error shown to the user. */
package kd.bos.exception;

/**
 * A business error with a message for the user.
 */
public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** Creates the error with its message. */
    public KDBizException(String message) {
        super(message);
    }
}
