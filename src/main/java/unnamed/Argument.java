package unnamed;

/**
 * Holds an int array, a flag and an offset together.
 */
public class Argument {
    public int[] values;
    public boolean flag;
    public short offset;

    public Argument(int[] values, boolean flag, short offset) {
        this.values = values;
        this.flag = flag;
        this.offset = offset;
    }
}
