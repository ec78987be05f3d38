/*
 * Sets the left expression to the right one's value, returning 10, and prints itself as left =
 * right.
 */
package unnamed;

public class Assignment extends Action
{
	public Assignment(Expression target, Expression source)
	{
		super(target, source);
	}

	public byte execute()
	{
		left.setValue(right.getValue());
		return 10;
	}

	public void appendTo(StringBuffer output)
	{
		left.appendTo(output);
		output.append(" = ");
		right.appendTo(output);
	}
}
