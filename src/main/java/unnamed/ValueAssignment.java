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
        target.assignFrom(source);
        return 10;
    }// of execute[]

}// of class [ValueAssignment]
