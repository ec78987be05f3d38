package unnamed;

import tcc.Qtu.QtuSymbols;

/**
 * Callback that receives decoded symbols together with their use ids and a name.
 */
public interface SymbolListener
{
  /**
   * Receives decoded symbols with their use ids and a name.
   */
  void accept(byte[] useIds, final QtuSymbols symbols, final String name);
}
