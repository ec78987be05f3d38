package unnamed;

/**
 * Holds an int array, a flag and a size together.
 */
public class Argument {
    public int[] values;
    public boolean flag;
    public short size;

    public Argument(int[] values, boolean flag, short size) {
        this.values = values;
        this.flag = flag;
        this.size = size;
    }
}
