/*
 * Replacement for javax.comm (no registry serves it): only the members Tcc calls.
 */
package javax.comm;

import java.util.EventObject;

/**
 * What a port reports to its listener; the kinds are compile-time constants for switch labels.
 */
public class SerialPortEvent extends EventObject
    {
    public static final int DATA_AVAILABLE = 1;
    public static final int OUTPUT_BUFFER_EMPTY = 2;
    public static final int OE = 7;
    public static final int FE = 9;
    public static final int BI = 10;

    private int eventType;

    /**
     * Unlike javax.comm, whose constructor also takes an old and a new value.
     */
    public SerialPortEvent(SerialPort source, int eventType)
        {
        super(source);
        this.eventType = eventType;
        }

    public int getEventType()
        {
        return eventType;
        }
    }
