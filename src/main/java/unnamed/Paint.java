/*
 * A message built from literal strings and expressions, evaluated anew each time toString is
 * called.
 */
package unnamed;

public class Paint
{
  public Object[] parts;

  public Paint (Object[] parts)
  {
    this.parts = parts;
  }

  public String toString ()
  {
    StringBuffer b = new StringBuffer();
    for (int c = 0; c < parts.length; c++)
    {
      // An expression part is written as its int value, so "Train " followed by an expression
      // worth 7 gives "Train 7".
      if (parts[c] instanceof Expression)
        b.append (String.valueOf ((int) ((Expression) parts[c]).getValue ()));
      else
        b.append ((String) parts[c]);
    }
    return b.toString();
  }
}
