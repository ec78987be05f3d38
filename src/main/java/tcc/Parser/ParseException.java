package tcc.Parser;

import unnamed.Token;

/**
 * A syntax error in a layout script. The three-argument form builds its message from the token
 * that did not fit (current.next) and the kinds that would have.
 */
public class ParseException extends Exception
{
  public ParseException()
  {
    super();
  }

  public ParseException(String message)
  {
    super(message);
  }

  public ParseException(Token current, int[][] expected, String[] tokenImage)
  {
    super(buildMessage(current, expected, tokenImage));
  }

  private static String buildMessage(Token current, int[][] expected, String[] tokenImage)
  {
    // current is the last token taken. The error is about the token after it.
    Token found = current.next;
    StringBuffer b = new StringBuffer("Encountered ");
    // End of file and end of line are shown by their names rather than their text.
    if (found.kind == 0 || found.label.indexOf('\n') != -1 || found.label.indexOf('\r') != -1)
      b.append(tokenImage[found.kind]);
    else
      b.append("\"").append(found.label).append("\"");
    b.append(" at line ").append(found.beginLine);
    b.append(", column ").append(found.beginColumn).append(".");
    // With nothing expected, the message ends after the position.
    if (expected.length > 0)
    {
      b.append(expected.length == 1 ? " Was expecting: " : " Was expecting one of: ");
      for (int i = 0; i < expected.length; i++)
      {
        if (i > 0)
          b.append(", ");
        // The tokens of one expected sequence are joined with no separator. Sequences are split by
        // commas: {{3},{5,6}} gives image 3, then images 5 and 6 run together.
        for (int j = 0; j < expected[i].length; j++)
          b.append(tokenImage[expected[i][j]]);
      }
    }
    return b.toString();
  }
}
