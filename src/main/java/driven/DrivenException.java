/*
 * Unchecked error whose message BackEnd returns in a 400 response.
 */
package driven;

public class DrivenException extends RuntimeException {
    public DrivenException(String message) {
        super(message);
    }
}
