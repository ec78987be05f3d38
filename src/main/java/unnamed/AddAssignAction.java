/*
 * Adds the right expression's value into the left one, reports completion code 10, and prints as
 * left += right.
 */
package unnamed;

public class AddAssignAction extends Action {
	public AddAssignAction(Expression left, Expression right){
		super(left, right);
	}
	public byte execute() {
		left.addValue(right.getValue());  
		return 10;
	}
	public void appendTo(StringBuffer txt) {

		left.appendTo(txt);
		txt.append(" += ");
		right.appendTo(txt);
	}

}
