package unnamed;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

import tcc.App.TbDesktop;

public class ThrottleMap {
    private static ArrayList cache = null;

    /**
     * Each line reads "name hexh". Lines whose second token does not end in h are skipped. A read
     * or parse error keeps the entries loaded so far.
     */
    private static void load() {
        cache = new ArrayList();
        ArrayList arraylist = new ArrayList();
        try (BufferedReader bufferedreader = TbDesktop.openResource("throttle.map")) {
            if (bufferedreader != null) {
                String s;
                while ((s = bufferedreader.readLine()) != null) {
                    StringTokenizer stringtokenizer = new StringTokenizer(s);
                    String s1 = null, s2 = null;
                    if (stringtokenizer.hasMoreTokens()) s1 = stringtokenizer.nextToken();
                    if (stringtokenizer.hasMoreTokens()) s2 = stringtokenizer.nextToken();
                    if (s2 != null && s2.endsWith("h")) {
                        int i = Integer.parseInt(s2.substring(0, s2.length() - 1), 16);
                        arraylist.add(new ListingEntry(i, s1));
                    }
                }
            }
        } catch (Exception exception) {
            System.err.println(exception.getMessage());
            exception.printStackTrace(System.err);
        }
        // An empty map is stored even on failure, so the file is read at most once.
        cache.add(new ThrottleMap(1, arraylist));
    }

    /**
     * The argument is ignored; every caller gets the same single list.
     */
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
