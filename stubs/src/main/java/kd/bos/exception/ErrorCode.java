/* Stand-in for the host platform: an error code with its message. */
package kd.bos.exception;

import java.io.Serializable;

/**
 * An error code and its message.
 */
public class ErrorCode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String code;
    private final String message;

    /** Creates the error code. */
    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    /** Returns the code. */
    public String getCode() {
        return code;
    }

    /** Returns the message. */
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
