/*
 * Compares two expressions: create turns an operator string into a subclass and swaps the operands
 * for > and >=, so a > b becomes LessThan(b, a). Each result is interned in a static list by
 * equals, so repeated requests share one instance. executeAll runs every cached condition,
 * exposing each one through current, then updates symbol type 0; it snapshots the list on its
 * first call, so all conditions must be created before then.
 */
package unnamed;

import java.util.Vector;

import tcc.Engine.SymbolTable;

public abstract class Condition implements DataSource
{
    public Expression left;
    public Expression right;

    public boolean    satisfied;

    private static Vector instances     = new Vector();
    private static Condition[] instanceArray = null;

    public static Condition current;

    /**
     * Counts every request, cached or not; cacheStats reports unique/requested, for example 3/10.
     */
    public static int createdCount    = 0;

    public abstract void execute();

    public static Condition create(Expression left,
                                   String operator,
                                   Expression right)
        throws IllegalArgumentException
    {
        Condition c = null;

        createdCount++;

        if (operator.equals("="))
            c = new EqualityCheck(left, right);

        if (operator.equals("<"))
            c = new LessThan(left, right);

        if (operator.equals("<="))
            c = new LessEqualExpr(left, right);

        if (operator.equals("<>"))
            c = new NotEqualCondition(left, right);

        if (operator.equals(">"))
            c = new LessThan(right, left);

        if (operator.equals(">="))
            c = new LessEqualExpr(right, left);

        // An operator other than =, <, <=, <>, > or >= throws.
        if (c == null)
            throw new IllegalArgumentException();

        int i = instances.indexOf(c);

        if (i== -1)
        {
            instances.addElement(c);
            return c;
        } // of if

        return (Condition) instances.elementAt(i);
    } // of create[Expression, String, Expression]

    /**
     * Mouse flags share the same cache and counter as comparisons.
     */
    public static Condition createFlag(boolean rightButton, CellTriple reference)
    {
        MouseCondition mc = new MouseCondition(rightButton, reference);
        createdCount++;

        int i = instances.indexOf(mc);

        if (i== -1)
        {
            instances.addElement(mc);
            return mc;
        } // of if

        return (Condition) instances.elementAt(i);
    }// of createFlag[boolean, CellTriple]

    public static String cacheStats()
    {
        return String.valueOf(instances.size())+"/"+
               String.valueOf(createdCount);
    }// of cacheStats[]

    /**
     * Operands are compared by reference, so equal but separate expression objects give separate
     * cached conditions.
     */
    public boolean equals(Object obj)
    {
        return left == ((Condition) obj).left &&
               right == ((Condition) obj).right &&
               this.getClass() == obj.getClass();
    }// of eqaual()[Object]

    private static int toArray()
    {
        if (instanceArray == null)
            instanceArray =
                (Condition[]) instances.toArray(new Condition[instances.size()]);

        return instanceArray.length;
    }// of toArray[]

    /** Executes all pre-allocated conditions. */
    public static void executeAll()
    {
        int i;

        // Runs from the last created condition back to the first.
        for (i = toArray() -1 ; i >=0 ; i--)
        {
            current = instanceArray[i];
            current.execute();
        }// of for i

        SymbolTable.symbolTypes[0].update(null, null);

    }// of executeAll[]

    public abstract void writeTo(StringBuffer output);
}
