package unnamed;

/**
 * Plain assignment; always returns 10 after storing the source value.
 */
public class Assignment extends Action
{
	public Assignment(Expression target, Expression source)
	{
		super(target, source);
	}

	public byte execute()
	{
		target.setValue(source.getValue());
		return 10;
	}

	public void writeTo(StringBuffer output)
	{
		target.writeTo(output);
		output.append(" = ");
		source.writeTo(output);
	}
}
