package unnamed;

import tcc.Parser.ParseException;

/**
 * Parse errors raised outside the parser itself.
 */
public class ParseErrors
{
  public static ParseException invalidSyntax()
  {
    return new ParseException("Invalid syntax on line " + AsciiCharStream.getBeginLine());
  }
}
