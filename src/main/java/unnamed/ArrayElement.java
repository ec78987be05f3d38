package unnamed;

/**
 * Reference into a block where consecutive elements are four slots apart.
 */
public class ArrayElement extends IndirectRef
{

	public ArrayElement(Variable variable, Expression index)
	{
		super(variable, index);
	} // of [c-tor]

	public int resolveIndex()
	{
		if(index == null)
			return offset;

		// Resolve index: expected name[n]
		int n = (int) index.getValue();

		// Elements lie four slots apart, index 1 at the base offset
		n = (offset + n*4) - 4;
		// Out-of-range indexes fall back to slot 0; e.g. offset 8, n 2 gives slot 12.
		if(n < 0 || n >= ((Block) container).values.length)
			n = 0;
		return n;
	} // of resolveIndex[]

	public void appendTo(StringBuffer output)
	{
		output.append("&");
		output.append((String) container.elements.get(offset));
		output.append("[");
		index.writeTo(output);
		output.append("]");
	} // of writeTo

}
