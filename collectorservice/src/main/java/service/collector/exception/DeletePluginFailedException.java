/*
 * Unchecked exception carrying a message about a failed plugin delete.
 */
package service.collector.exception;

public class DeletePluginFailedException extends RuntimeException {

    public DeletePluginFailedException(final String message) {
        super(message);
    }

}
