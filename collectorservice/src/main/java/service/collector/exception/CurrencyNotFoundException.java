/*
 * Checked exception carrying a message about a currency not found.
 */
package service.collector.exception;

public class CurrencyNotFoundException extends Exception {

    public CurrencyNotFoundException(final String message) {
        super(message);
    }

}
