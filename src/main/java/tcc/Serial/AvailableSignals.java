package tcc.Serial;

import java.io.Serializable;

import unnamed.DataSource;

/**
 * Keeps the next free signal index and the number of available signals,
 * for each signal type, while signals are allocated to the tree nodes.
 */
public class AvailableSignals implements DataSource, Serializable {
  /** The next available index, for each type */
  public short[] nextSignal = new short[12];
  /** The number of available signals, for each type */
  public short[] numSignals = new short[12];
  /** The stack whose signals are being looked up */
  public transient StackNode currentStack;
  /** The output signal list of that stack */
  public transient SignalList signalList;
  /**
   * Index counters for inputs and outputs, kept with the per-type arrays.
   */
  public int currentInput, currentOutput;
}
