/*
 * Unchecked, so the commands' forEach lambdas can throw it on bad URLs.
 */
package service.collector.exception;

public class InvalidURLException extends RuntimeException {

    public InvalidURLException(final String message) {
        super(message);
    }

}
