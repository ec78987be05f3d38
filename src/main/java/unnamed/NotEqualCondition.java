package unnamed;

public class NotEqualCondition extends Condition {

    public NotEqualCondition(Expression left, Expression right) {
        this.left = left;
        this.right = right;
    }

    public void execute() {
        // satisfied is set true when the values differ, and it is read as the condition's result.
        satisfied = (int) left.next() != (int) right.next();
    }

    public void writeTo(StringBuffer stringbuffer) {
        left.appendTo(stringbuffer);
        stringbuffer.append(" <> ");
        right.appendTo(stringbuffer);
    }
}
