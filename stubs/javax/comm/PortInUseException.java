/*
 * Replacement for javax.comm (no registry serves it): only the members Tcc calls.
 */
package javax.comm;

public class PortInUseException extends Exception
    {
    public PortInUseException(String message)
        {
        super(message);
        }
    }
