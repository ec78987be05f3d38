/*
 * Base class for the serial tree's container nodes: its constructors pass true where
 * SerialLeafNode passes false, and a title alone means not editable.
 */
package tcc.Serial;

public class SerialTreeNode extends MyTreeNode
    {
    public SerialTreeNode(boolean canEdit)
        {
        super(true, canEdit);
        }

    public SerialTreeNode(String title, boolean canEdit)
        {
        super(title, true, canEdit);
        }

    public SerialTreeNode(String title)
        {
        this(title, false);
        }

    public void setTitle(String defaultTitle)
        {
        super.setTitle(defaultTitle);
        }


    public static final long serialVersionUID = -2821482580968258166L;
    }
