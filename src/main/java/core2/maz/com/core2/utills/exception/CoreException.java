/*
 * A checked exception that keeps a message and its cause.
 */
package core2.maz.com.core2.utills.exception;

public class CoreException extends Exception {
    public CoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
