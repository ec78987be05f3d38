package unnamed;

/* Condition that is true when the left value is less than the right.
 */
public class LessThan extends Condition {

	
	public LessThan(Expression left, Expression right) {
		this.left=left;
		this.right=right;
	}
	
	public void execute() {
		// Both sides are compared as int, so only the low 32 bits count.
		satisfied = (int)(left.getValue()) < (int)(right.getValue());
	}
	
	public void writeTo(StringBuffer txt) {
		left.appendTo(txt);
		txt.append(" < ");
		right.appendTo(txt);
	}
}
