package tcc.Serial;

/*
    Thrown when the serial port cannot be configured with the requested
    parameters or flow control.
 */
public class SerialConnectionException extends Exception
    {

    /**
     * open() shows this message in the interface's status node.
     */
    public SerialConnectionException(String s)
        {
        super(s);
        }

    public SerialConnectionException()
        {
        super();
        }
    }
