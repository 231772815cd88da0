/*
 * Checked exception carrying only a message, declared by sendRequest.
 */
package unnamed;

public final class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
