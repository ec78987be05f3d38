package unnamed;

/**
 * Token kinds of the QTU language (QtuParser, ExprTokenManager). The position in tokenImage is the
 * token kind, so entries must not be reordered, inserted or removed. Kinds 5 to 8 are names found
 * in the symbols; entries in angle brackets name a token rather than quoting its literal text.
 */
public interface ParserConstants {

  /** Literal token values. */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "<EOL>",
    "<COMMENT>",
    "<BYTE_VARIABLE>",
    "<BIT_VARIABLE>",
    "<TABLE>",
    "<TABLE_ENTRY>",
    "<STRING>",
    "\"byte\"",
    "\"end\"",
    "\"=\"",
    "\"+\"",
    "\"-\"",
    "\"&\"",
    "\"|\"",
    "\"^\"",
    "\"max\"",
    "\"inc\"",
    "\"dec\"",
    "\"bits\"",
    "\"+=\"",
    "\"-=\"",
    "\"max=\"",
    "\"&=\"",
    "\"|=\"",
    "\"^=\"",
    "\"!\"",
    "\"if\"",
    "\"long\"",
    "\"then\"",
    "\"else\"",
    "\"do\"",
    "\"while\"",
    "\"define\"",
    "\"table\"",
    "<NAME>",
    "<NUMBER>",
    "<LETTER>",
    "<DIGIT>",
    "<NAME_CHAR>",
    "\";\"",
    "\"{\"",
    "\"}\"",
    "\"(\"",
    "\",\"",
    "\")\"",
    "\":\"",
    "\"[\"",
    "\"]\"",
    "\"<\"",
    "\"<=\"",
    "\">\"",
    "\">=\"",
    "\"==\"",
    "\"!=\"",
  };

}
