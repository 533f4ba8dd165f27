// Stand-in for the analytics client's checked exception.
package tv.agama.emp.client.exception;

public class AgamaException extends Exception {
    public AgamaException(String message) {
        super(message);
    }
}
