/*
 * Checked exception whose only state is the message handed to Exception.
 */
package service.exception;

public class InvalidRequestDataException extends Exception {

    public InvalidRequestDataException(final String message) {
        super(message);
    }

}
