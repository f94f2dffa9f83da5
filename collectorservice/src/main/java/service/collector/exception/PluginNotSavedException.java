/*
 * Unchecked; UpdateCollectorPlugin throws it for statuses of 300 or more and answers 500.
 */
package service.collector.exception;

public class PluginNotSavedException extends RuntimeException {

    public PluginNotSavedException(final String message) {
        super(message);
    }

}
