/*
 * Checked exception carrying a message about a URL that is not supported.
 */
package service.collector.exception;

public class URLNotSupportedException extends Exception {

    public URLNotSupportedException(final String message) {
        super(message);
    }

}
