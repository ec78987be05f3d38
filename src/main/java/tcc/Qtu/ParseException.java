package tcc.Qtu;

import unnamed.NodeInfo;

/**
 * Thrown by QtuParser when the next token cannot be taken. The line and column are added by
 * QtuParser.reportError, which reads them from the character stream.
 */
public class ParseException extends Exception {
  public ParseException() {
    super("Syntax error");
  }

  public ParseException(String message) {
    super(message);
  }

  public ParseException(NodeInfo currentToken, int[][] expectedTokenSequences, String[] tokenImage) {
    super(describe(currentToken, expectedTokenSequences, tokenImage));
  }

  /**
   * For example: Encountered "}". Was expecting one of: ";" "+" "-"
   */
  private static String describe(NodeInfo currentToken, int[][] expected, String[] tokenImage) {
    StringBuffer sb = new StringBuffer("Encountered ");
    NodeInfo next = currentToken.next;
    // A missing next token is reported as end of input, image 0.
    if (next == null || next.kind == 0) {
      sb.append(tokenImage[0]);
    } else {
      sb.append('"').append(next.label).append('"');
    }
    sb.append('.');
    if (expected.length == 1) {
      sb.append(" Was expecting:");
    } else if (expected.length > 1) {
      sb.append(" Was expecting one of:");
    }
    // Every expected token is written after its own space. The sequences are not set apart from
    // each other.
    for (int i = 0; i < expected.length; i++) {
      for (int j = 0; j < expected[i].length; j++) {
        sb.append(' ').append(tokenImage[expected[i][j]]);
      }
    }
    return sb.toString();
  }
}
