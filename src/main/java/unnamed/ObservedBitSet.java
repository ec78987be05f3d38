/*
 * Holds a block of type-4 flags, one per entry in the list given to initialize, which must run
 * before any entries are applied. applyEntries drains the queued Argument entries into values and
 * returns how many slots changed; a reset notification sets every value back to zero.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Observable;

import tcc.Engine.SymbolTable;

public class ObservedBitSet extends Block
{
    public ObservedBitSet()
    {
        this.type = 4;
        this.elements = SymbolTable.symbolLists[type];
        AppState.resetObservable.addObserver(this);
    }// of [c-tor]

    public void initialize(ArrayList indirectRefList)
    {
        this.values  = new long[indirectRefList.size()];
        this.signal  = new BitStore(this.values, this.type);
        this.elements = indirectRefList;
    }// of init

    public int applyEntries()
    {

        int i, j, len, result = 0;
        Argument arg;

        while (entries.size() != 0)
        {
            arg = (Argument) entries.remove(0);

            // Clamp so a run starting at arg.offset never writes past the values array.
            len = arg.offset + arg.values.length;
            // With 10 values, an entry at offset 8 holding 5 values stops at index 9.
            if (len > values.length)
                len = values.length;

            // A flagged entry copies its first value, unchanged, into a single slot.
            if (arg.flag)
            {
                if (arg.values[0] != values[arg.offset])
                {
                    values[arg.offset] = arg.values[0];
                    result++;
                }
                continue;
            } // of if

            for (i = arg.offset, j = 0;
                 i < len; i++, j++)
            {
                // Any nonzero input is stored as 1, and a slot counts as changed only when its
                // zero-or-nonzero state flips.
                if (arg.values[j]== 0 && values[i]!=0)
                {
                    values[i]  = 0;
                    result++;
                } // of if
                else if (arg.values[j]!=0 && values[i]==0)
                {
                    values[i]  = 1;
                    result++;
                } // of else if
            } // of for i

        } // of while

        return result;
    }

    public void update(Observable o, Object arg)
    {
        for (int i = 0; i< values.length; i++)
            values[i]   = 0L;
    }// of update[Observable, Object]

} // of class [ObservedBitSet]
