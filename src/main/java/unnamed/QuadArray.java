/*
 * Block that groups its entries into quads, one Quad per four entries, and reads or links values
 * through the quad holding an index.
 */
package unnamed;

import java.util.ArrayList;

public class QuadArray extends LongBlock {
    public void initialize(ArrayList arraylist) {
        super.initialize(arraylist);
        // Entries past the last full group of four get no quad. Index 9 maps to quad 2.
        int i = arraylist.size() / 4;
        quads = new Quad[i];
        for (int j = 0; j < i; j++)
            quads[j] = new Quad(j);
    }

    public void link(int i, int j) {
        quads[i / 4].copyFrom(quads[j / 4]);
    }

    public int get(int i) {
        return quads[i / 4].update(this);
    }

    public QuadArray(byte type, int i) {
        super(type, i);
    }

    public Quad quads[];
}
