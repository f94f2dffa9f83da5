/*
 * Checked; both command servlets catch it and answer 501 Not Implemented.
 */
package service.collector.exception;

public class CollectorRoleNotActivatedException extends Exception {

    public CollectorRoleNotActivatedException(final String message) {
        super(message);
    }

}
