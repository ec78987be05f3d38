/*
 * Replacement for javax.comm (no registry serves it): only the members Tcc calls.
 */
package javax.comm;

public class UnsupportedCommOperationException extends Exception
    {
    public UnsupportedCommOperationException(String message)
        {
        super(message);
        }
    }
