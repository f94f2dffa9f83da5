/*
 * Checked exception; UpdateCollectorPlugin answers it with 400 Bad Request.
 */
package service.collector.exception;

public class InvalidPluginException extends Exception {

    public InvalidPluginException(final String message) {
        super(message);
    }

}
