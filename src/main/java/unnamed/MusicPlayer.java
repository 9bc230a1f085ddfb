package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Background music. Plays one MIDI file from the root of the jar at a time. track, currentFile
 * and looping keep the last request, so the game can start the same music again after a pause.
 */
public final class MusicPlayer {
    public int track;
    public String currentFile;
    public boolean looping;
    private Player player;

    /**
     * Replaces whatever is playing. A looping file repeats until stop; otherwise it plays count
     * times. A file that cannot be opened leaves the player silent.
     */
    public final void play(String file, boolean loop, int count) {
        stop();
        currentFile = file;
        looping = loop;
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/" + file), "audio/midi");
            player.setLoopCount(loop ? -1 : count);
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    public final void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public final boolean isPlaying() {
        return player != null && player.getState() == Player.STARTED;
    }
}
