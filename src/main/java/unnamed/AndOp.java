/*
 * Performs "left &= right" on an expression pair and writes it back as source text.
 */
package unnamed;

public class AndOp extends Action {
    public AndOp(Expression left, Expression right) {
        super(left, right);
    }

    public byte execute() {
        long l = left.next();
        // The low 32 bits are anded. Bits of the old left value under mask 0x5800000000000000L
        // survive, and all other high bits are cleared.
        left.onStore((int) l & (int) right.next() & 0xFFFFFFFFL | l & 0x5800000000000000L);
        return 10;
    }

    public void appendTo(StringBuffer stringbuffer) {
        left.appendTo(stringbuffer);
        stringbuffer.append(" &= ");
        right.appendTo(stringbuffer);
    }
}
