package unnamed;

import tcc.Engine.SymbolTable;

/* Block of boolean symbols from a connection group
 */
public class BitBlock extends Block {

	public BitBlock(byte connectionType) {
		elements=SymbolTable.symbolLists[connectionType];
		type=connectionType;
	}

	/**
	 * Always 0, so callers never see changed values from a bit block.
	 */
	public int applyEntries() {
			return 0; // bit blocks report no changes
	}

}
