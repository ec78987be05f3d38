/*
 * Plain record of per-node numbers and a label, chained through next. forType returns a new empty
 * record whatever the type, because its switch has only a default.
 */
package unnamed;

public class NodeInfo
    {
    public int kind;
    
    public int flags;
    
    public int order;

    public int weight;
    
    public int depth;
    
    /**
     * The text returned by toString().
     */
    public String label;
    
    public NodeInfo next;
    
    public final String toString()
        {
        // Null until label is set.
        return label;
        }
        
    public static final NodeInfo forType(int type)
        {
        NodeInfo info;
        switch (type)
            {
            default:
                info = new NodeInfo();
            }
        return info;
        }
    }
