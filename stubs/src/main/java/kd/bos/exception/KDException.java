/* Stand-in for the host platform: an unchecked platform error carrying an error code. */
package kd.bos.exception;

/**
 * A platform error with an error code and an optional cause.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    /** Creates the error from its cause and code; the message is the code's message. */
    public KDException(Throwable cause, ErrorCode code) {
        super(code == null ? null : code.toString(), cause);
        this.errorCode = code;
    }

    /** Returns the error code. */
    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
