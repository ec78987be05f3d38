package unnamed;

public class BitOrAssign extends Action
{
	public BitOrAssign(Expression a, Expression b)
	{	super(a,b);
	}
	public byte execute()
	{	long aval = left.evaluate();
		long second = right.evaluate();
		// the low parts are or-ed as ints; the left value's flag bits in the top byte are kept
		long result = ((int)aval | (int)second) & 0xFFFFFFFFL | (aval & 0x5800000000000000L);
		left.store(result);
		return 10;
	}
	
	public void appendTo(StringBuffer sb)
	{	left.appendTo(sb);
		sb.append(" |= ");
		right.appendTo(sb);
	}
}
