package unnamed;

/**
 * A named slot in an owning block; state and useCount are mutable and both start at zero.
 */
public class Variable
{
    public final String name;
    public final short index;
    public final byte   type;
    public final byte   kind;   // the type, as expressions report it
    public final Block  owner;

    public byte state;
    public int useCount;

    public Variable(String name, short index, byte type, Block owner)
    {
        this.name  = name;
        this.index = index;
        this.type  = type;
        this.kind  = type;
        this.owner = owner;

        this.useCount = 0;
        this.state = 0;
    } // of [c-tor]

    public String toString()
    {
        // Produces "name=type[index] @owner", with the type as its raw byte value.
        return name+"="+type+"["+index+"] @"+owner;
    }// of toString()[Object]

} // of [Variable] class
