package unnamed;

import tcc.Qtu.QtuSymbols;

/**
 * Callback that receives compiled code together with its symbols and the errors.
 */
public interface SymbolListener
{
  /**
   * Receives compiled code with its symbols and the errors.
   */
  void accept(byte[] code, final QtuSymbols symbols, final String errors);
}
