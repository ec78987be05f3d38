package unnamed;

/**
 * Delegates to the target's assignFrom instead of copying one value.
 */
public class ValueAssignment extends Assignment
{
    public ValueAssignment(Expression target, Expression source)
    {
        super(target, source);
    }// of [c-tor]

    public byte execute()
    {
        left.assignFrom(right);
        return 10;
    }// of execute[]

}// of class [ValueAssignment]
