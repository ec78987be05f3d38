/*
 * Loads name and hexadecimal address pairs from the throttle.map resource once and caches them.
 * entriesFor triggers the load on first use and returns the single cached map's entries, whatever
 * argument it is given.
 */
package unnamed;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

import tcc.App.TbDesktop;

public class ThrottleMap {
    private static ArrayList cache = null;

    private static void load() {
        cache = new ArrayList();
        ArrayList arraylist = new ArrayList();
        try (BufferedReader bufferedreader = TbDesktop.openResource("throttle.map")) {
            if (bufferedreader != null) {
                String s;
                while ((s = bufferedreader.readLine()) != null) {
                    StringTokenizer stringtokenizer = new StringTokenizer(s);
                    String name = null, hex = null;
                    if (stringtokenizer.hasMoreTokens()) name = stringtokenizer.nextToken();
                    if (stringtokenizer.hasMoreTokens()) hex = stringtokenizer.nextToken();
                    // Only a second token ending in "h" is used, so "speed 1Fh" yields address 31
                    // and all other lines are skipped.
                    if (hex != null && hex.endsWith("h")) {
                        int address = Integer.parseInt(hex.substring(0, hex.length() - 1), 16);
                        arraylist.add(new ListingEntry(address, name));
                    }
                }
            }
        } catch (Exception exception) {
            System.err.println(exception.getMessage());
            exception.printStackTrace(System.err);
        }
        cache.add(new ThrottleMap(1, arraylist));
    }

    public static ArrayList entriesFor(int i) {
        if (cache == null) load();
        ThrottleMap throttlemap = (ThrottleMap) cache.get(0);
        return throttlemap.entries;
    }

    private ThrottleMap(int i, ArrayList arraylist) {
        id = i;
        entries = arraylist;
    }

    public int id;
    public ArrayList entries;
}
