package tcc.Serial;

import java.io.Serializable;

import tcc.Engine.SymbolTable;

import unnamed.AppState;
import unnamed.DataSource;

/**
 * Holds the kinds and indexes of signals, built up one entry at a time.
 */
public class SignalList implements Serializable, DataSource
	{

	/**
	 * Array of types of signal used by this list
	 */
	public byte kinds[] = new byte[50];
	/**
	 * Array of signal indices used by this list
	 */
	public short indexes[] = new short[50];

	/**
	 * Number of entries in use, as recorded by commit
	 */
	public short total = 0;

	/**
	 * Position of the next entry
	 */
	private short current = 0;

	/**
	 * Restart at the first entry
	 */
	public void reset()
		{
		current = 0;
		}

	/**
	 * Add a signal to the list, growing the arrays if full.
	 * Kinds from 11 upward are looked up as kind 6.
	 *
	 * @param kind Signal kind
	 * @return The index, or -1 if no such signal exists.
	 */
	public short addSignal(byte kind, short index)
		{
		// Grows by 50 entries, e.g. the 51st signal extends indexes to 100.
		if (current >= indexes.length)
			{
			short tempIndex[] = new short[indexes.length + 50];
			System.arraycopy(indexes, 0, tempIndex, 0, indexes.length);
			indexes = tempIndex;
			byte tempKinds[] = new byte[indexes.length + 50];
			System.arraycopy(kinds, 0, tempKinds, 0, kinds.length);
			kinds = tempKinds;
			}

		// The kind is stored before kinds 11 and up are mapped to 6, so kinds keeps the original
		// value.
		kinds[current] = kind;
        if (kind >= 11)
            kind = 6;

        // A nonnegative index whose name is null is stored as -1. Negative indexes are stored
        // unchanged.
        if (index >= 0)
            {
            if (SymbolTable.symbolTypes[kind].elements.get(index) == null)
                index = -1;
            }

		indexes[current++] = index;
		return index;
		}


	/**
	 * Move the current position, unless it would go below zero.
	 *
	 * @param offset Relative number of entries to move
	 */
	public void jump(int offset)
		{
		// No upper bound is checked, and total changes only on commit.
		if (current + offset >= 0)
			current += offset;
		else
			System.out.println("SignalList current=" + current +
					", jump offset=" + offset
			);
		}

	/**
	 * Record the current position as the total
	 */
	public void commit()
		{
		total = current;
		}

	public String toString()
		{
		// Lists only the first total entries, so signals added after the last commit are not
		// shown.
		StringBuffer b = new StringBuffer(100);

		b.append("kinds:  ");
		for (int i = 0; i < total; ++i)
			{
			b.append(kinds[i]);
			b.append(", ");
			}
		b.append(AppState.lineSeparator);
		b.append("indexes:");
		for (int i = 0; i < total; ++i)
			{
			b.append(indexes[i]);
			b.append(", ");
			}
		b.append(AppState.lineSeparator);
		return b.toString();
		}

	public static final long serialVersionUID = 7153027396935288011L;
	}
