/*
 * Unchecked; UpdateCollectorPlugin uses it for I/O errors and answers 500.
 */
package service.collector.exception;

public class UpdatePluginFailedException extends RuntimeException {

    public UpdatePluginFailedException(final String message) {
        super(message);
    }

}
