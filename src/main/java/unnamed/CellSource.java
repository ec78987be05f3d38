package unnamed;

/**
 * A source of layout values that the rules loop calls on every turn: the open serial devices
 * held in AppState.serialDevices.
 */
public interface CellSource
{
	/**
	 * Sends the current outputs and stores the inputs received.
	 * @param blocks - the symbol blocks by type
	 */
	public void evaluate(Block[] blocks);
}
