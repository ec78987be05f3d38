package tcc.App;

import java.io.Serializable;
import java.util.Observable;

/**
 * Persistent filter data
 */
public class FilterData extends Observable implements Serializable {
    /**
     * Titles for all the filter levels.
     */
    public String [] names;
    /**
     * Current value for all possible filter levels.
     */
    public int [] level;

    //serial version UID
    public static final long serialVersionUID = -5918834578823780119L;

    /**
     * Fills in the default names and filter levels.
     */
    public void initDefaults () {
        names = new String[] {
            "Track circuits", "Optical detectors", "Reed relays",
            "Panel switch"
        };
        // Nine levels against four names: the first four default to 30, the remaining five to 1.
        level = new int[] {30, 30, 30, 30,
            1, 1, 1, 1, 1
        };
    }

    /**
     * The given array is kept as is. setChanged is required because notifyObservers does nothing
     * unless the changed flag is set, so observers hear of every call.
     */
    public void setLevel (int[] newSettings) {
        level = newSettings;
        setChanged();
        notifyObservers();
    }
}
