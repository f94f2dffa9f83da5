/*
 * Checked exception that only wraps a cause, with no message of its own.
 */
package service.collector.exception;

public class CallException extends Exception {

    public CallException(final Throwable cause) {
        super(cause);
    }

}
