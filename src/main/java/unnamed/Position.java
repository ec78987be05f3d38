package unnamed;

/**
 * Where a value of a table lives: its cell and the element index it shows.
 */
public class Position
{
    public short row;
    public short col;
    public short index;
}
