/*
 * Checked exception carrying a message about a product not found.
 */
package service.collector.exception;

public class ProductNotFoundException extends Exception {

    public ProductNotFoundException(final String message) {
        super(message);
    }

}
