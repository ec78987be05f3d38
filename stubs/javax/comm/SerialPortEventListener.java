/*
 * Replacement for javax.comm (no registry serves it): only the members Tcc calls.
 */
package javax.comm;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener
    {
    public void serialEvent(SerialPortEvent event);
    }
