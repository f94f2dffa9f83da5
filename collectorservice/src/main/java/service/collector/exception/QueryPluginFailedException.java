/*
 * Unchecked, so lambdas can throw it; QueryCollectorPlugins answers it with 500.
 */
package service.collector.exception;

public class QueryPluginFailedException extends RuntimeException {

    public QueryPluginFailedException(final String message) {
        super(message);
    }

}
