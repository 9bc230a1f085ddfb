package unnamed;

import java.util.Vector;

import main.Cache;
import main.GameState;
import main.World;

/**
 * The stage table and the new-game reset of the world. /data/stages.txt has one line per scene:
 *   scene mapCode width height startX startY next, then the waves, three numbers each: x type count
 * mapCode / 100 is the N of the map images /m_image/m<N>_1.png, _2.png and _bk.png; width and
 * height are the map in pixels; (startX, startY) is where the player enters; next is the scene
 * a cleared stage leads to. A wave comes once the player walks past x and the wave before it is
 * beaten: count objects of actor type (BossState.TYPES). Scenes below 100 are the world map and
 * towns, the others stages. A line starting with '#' is a comment.
 */
public final class GameStateReset {

    /** The row of scene stage from mapCode on, or null when the table has no such scene. */
    public static int[] getStageInfo(int stage) {
        if (Cache.data == null) {
            Cache.data = read();
        }
        return Cache.row(stage);
    }

    private static int[][] read() {
        String[] lines = ImageLoader.loadLines("/data/stages.txt");
        Vector rows = new Vector();
        for (int i = 0; lines != null && i < lines.length; i++) {
            if (lines[i].charAt(0) == '#') {
                continue;
            }
            Vector values = new Vector();
            int start = -1;
            for (int j = 0; j <= lines[i].length(); j++) {
                boolean space = j == lines[i].length() || lines[i].charAt(j) <= ' ';
                if (space && start >= 0) {
                    values.addElement(Integer.valueOf(lines[i].substring(start, j)));
                    start = -1;
                } else if (!space && start < 0) {
                    start = j;
                }
            }
            if (values.size() > 0) {
                int[] row = new int[values.size()];
                for (int j = 0; j < row.length; j++) {
                    row[j] = ((Integer) values.elementAt(j)).intValue();
                }
                rows.addElement(row);
            }
        }
        int[][] table = new int[rows.size()][];
        rows.copyInto(table);
        return table;
    }

    /** A new game: no position, wave or map is kept from the run before, nor a saved copy of them. */
    public static void reset() {
        World.posX = World.posY = World.direction = World.wavesSpawned = World.mapId = 0;
        World.savedPosX = World.savedPosY = World.savedDirection = World.savedWavesSpawned = World.savedMapId = 0;
        GameState.cameraX = GameState.cameraY = 0;
    }
}
