/*
 * Unchecked exception thrown by Validation.exception when a check fails. It extends
 * RuntimeException, so it passes through parser code without throws declarations.
 */
package network.parser.general;

public class ValidationException extends RuntimeException {
    public ValidationException() {
        super();
    }

    public ValidationException(String errorMessage) {
        super(errorMessage);
    }

    public ValidationException(String errorMessage, Throwable cause) {
        super(errorMessage, cause);
    }

    public ValidationException(Throwable cause) {
        super(cause);
    }

    protected ValidationException(String errorMessage,
                               Throwable cause,
                               boolean enableSuppression,
                               boolean writableStackTrace) {
        super(errorMessage, cause, enableSuppression, writableStackTrace);
    }

    /**
     * Returns only the message, without the class-name prefix that Throwable.toString adds, so
     * logs show the plain validation text. It returns null when the exception has no message.
     */
    @Override
    public String toString() {
        return getLocalizedMessage();
    }

}
