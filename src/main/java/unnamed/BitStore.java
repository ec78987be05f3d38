package unnamed;

import java.util.BitSet;

/**
 * The notifier of a block of bits: the values last reported are kept as one bit each.
 */
public class BitStore extends ThrottledNotifier
{
    public BitSet shownBits = new BitSet();

    public BitStore (long[] values, byte type)
    {
        super(values, type);
    }

    /**
     * Any non-zero value counts as set. The method returns true only when some bit differs from
     * the one last kept, and it updates the kept bits as it goes.
     */
    protected boolean changed ()
    {
        boolean result = false;
        for (int i = 0; i < values.length; i++)
        {
            boolean bit = values[i] != 0;
            if (bit != shownBits.get(i))
            {
                shownBits.set(i, bit);
                result = true;
            }
        }
        return result;
    }
}
