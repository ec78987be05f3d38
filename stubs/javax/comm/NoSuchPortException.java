/*
 * Replacement for javax.comm (no registry serves it): only the members Tcc calls.
 */
package javax.comm;

public class NoSuchPortException extends Exception
    {
    public NoSuchPortException(String message)
        {
        super(message);
        }
    }
