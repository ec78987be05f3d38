package tcc.Serial;

/**
 * Leaf node in the serial interface subtree, holding either a text
 * or a numeric value.
 */
public class SerialLeafNode extends MyTreeNode
    {
    public SerialLeafNode(String title, boolean canEdit)
        {
        super(title, false, canEdit);
        }

    public SerialLeafNode(String title)
        {
        this(title, false);
        }

    public SerialLeafNode(String title, String value)
        {
        this(title, false);
        this.value = value;
        }

    /**
     * Keeps the number and its text in step, e.g. 9600 gives intValue 9600 and value "9600".
     */
    public SerialLeafNode(String title, int value)
        {
        this(title, false);
        intValue = value;
        this.value = String.valueOf(intValue);
        }

    public static final long serialVersionUID = -4106373788601885322L;
    }
