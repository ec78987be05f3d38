package unnamed;

public class XorOp extends Action {
    public XorOp(Expression left, Expression right) {
        super(left, right);
    }

    public byte execute() {
        // Both sides are cut to 32 bits before the xor, so high bits of the left value are lost;
        // the result keeps only the low 32 bits.
        left.onStore(((int) left.next() ^ (int) right.next()) & 0xFFFFFFFFL);
        return 10;
    }

    public void appendTo(StringBuffer stringbuffer) {
        left.appendTo(stringbuffer);
        stringbuffer.append(" ^= ");
        right.appendTo(stringbuffer);
    }
}
