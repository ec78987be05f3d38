/*
 * Plain holder for a name and two untyped lists; it has no behaviour.
 */
package unnamed;

import java.util.ArrayList;

public class Section {
    public String name;
    public ArrayList first, second;

    public Section() {
    }
}
