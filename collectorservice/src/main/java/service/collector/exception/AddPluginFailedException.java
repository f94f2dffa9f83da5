/*
 * Unchecked exception carrying a message about a failed plugin add.
 */
package service.collector.exception;

public class AddPluginFailedException extends RuntimeException {

    public AddPluginFailedException(final String message) {
        super(message);
    }

}
