package unnamed;

import javax.microedition.media.Manager;

/**
 * Short sound effects. The game ships no effect files, so each effect id is a tone: a higher id
 * gives a higher note.
 */
public final class SoundPlayer {
    public static void play(int id) {
        try {
            Manager.playTone(60 + id * 2, 120, 80);
        } catch (Exception e) {
        }
    }
}
