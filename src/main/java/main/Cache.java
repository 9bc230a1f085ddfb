package main;

import java.util.Hashtable;

/**
 * The stage table once read (GameStateReset.getStageInfo), and the rows already looked up by
 * scene. A new game empties both, so the table is read afresh.
 */
public final class Cache {
    /** The lines of /data/stages.txt, each starting with its scene id; null until first needed. */
    public static int[][] data;
    private static final Hashtable rows = new Hashtable();

    /** The row of scene without its id, or null when the table has none. */
    public static int[] row(int scene) {
        Integer key = new Integer(scene);
        int[] row = (int[]) rows.get(key);
        if (row == null && data != null) {
            for (int i = 0; i < data.length; i++) {
                if (data[i][0] == scene) {
                    row = new int[data[i].length - 1];
                    System.arraycopy(data[i], 1, row, 0, row.length);
                    rows.put(key, row);
                    break;
                }
            }
        }
        return row;
    }

    public static void clear() {
        rows.clear();
    }
}
