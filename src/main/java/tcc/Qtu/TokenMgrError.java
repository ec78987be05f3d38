package tcc.Qtu;

/**
 * Thrown by the QTU lexer on a character no token can start with, or a string left open.
 */
public class TokenMgrError extends Error {
  /**
   * This is an Error, not an Exception, so callers need not declare or catch it.
   */
  public TokenMgrError(String message) {
    super(message);
  }
}
