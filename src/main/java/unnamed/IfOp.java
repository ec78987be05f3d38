/*
 * Conditional branch action. A satisfied condition returns 10, otherwise the encoded jump is
 * returned. A null condition acts as an unconditional ELSE jump.
 */
package unnamed;

public class IfOp extends Action {
    public IfOp(ConditionGroups condition, int jump) {
        this.condition = condition;
        this.jump = jump;
    }

    public void setJump(int i) {
        // Turns the stored value into an offset: built with 5, setJump(12) leaves 7.
        jump = i - jump;
    }

    public byte execute() {
        if (condition != null && condition.evaluate((byte) 0, true) < 0) return 10;
        return (byte) (jump + 100);
    }

    public void appendTo(StringBuffer stringbuffer) {
        if (condition != null) {
            stringbuffer.append("IF ");
            condition.appendTo(stringbuffer);
            stringbuffer.append(" THEN ");
        } else {
            stringbuffer.append(" ELSE ");
        }
    }

    public ConditionGroups condition;
    public int jump;
}
