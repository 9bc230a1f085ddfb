package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import main.ScoreUploadScreen;

/**
 * Stand-in for the QQ score community SDK and its server, which cannot be had here. Scores are
 * kept on this machine in the record store "community", one record (score, nick) per accepted
 * upload; the best score and the ranking are computed from them. A score below the best is
 * refused, as the server does. Each request is answered at once through
 * ScoreUploadScreen.handleResponse: type 3 for an upload, 7 for the record request 1001 and 12
 * for a ranking page. Status 0 is OK, -1 a failure of the store.
 */
public final class CommunityClient {
    private final ScoreUploadScreen listener;
    private GameCore record;

    /**
     * The MIDlet, display, canvas, screen size, soft keys and game ids are what the real SDK
     * needs to draw its own pages; the local stand-in needs only the listener.
     */
    public CommunityClient(MIDlet midlet, Display display, Canvas canvas, ScoreUploadScreen listener, int width, int height,
            int leftKey, int rightKey, int gameId, int channel, String extra) {
        this.listener = listener;
    }

    /** Uploads a score. The nick is the player's name; without one the score counts as this machine's player. */
    public void submitScore(int score, String nick, int type, int mode, String extra1, String extra2, String extra3) {
        int status = 0;
        try {
            Vector rows = readRows();
            if (rows.isEmpty() || score >= ((GameCore) rows.elementAt(0)).score) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeInt(score);
                out.writeUTF(nick.length() > 0 ? nick : "本机玩家");
                RecordStore store = RecordStore.openRecordStore("community", true);
                store.addRecord(bytes.toByteArray(), 0, bytes.size());
                store.closeRecordStore();
            }
        } catch (Exception e) {
            status = -1;
        }
        listener.handleResponse(3, new GameCore(status, null));
    }

    /** Request 1001 reads the player's record: the best score kept so far. */
    public void sendRequest(int code) {
        try {
            Vector rows = readRows();
            record = new GameCore(0, null);
            record.score = rows.isEmpty() ? 0 : ((GameCore) rows.elementAt(0)).score;
        } catch (Exception e) {
            listener.handleResponse(7, new GameCore(-1, null));
            return;
        }
        listener.handleResponse(7, record);
    }

    /** The record read by the last request 1001, or null before one was answered. */
    public GameCore getRecord() {
        return record;
    }

    /** Sends one page of the ranking, best score first, count rows per page from page 1. */
    public void fetchRankings(int page, int count) {
        StringBuffer data = new StringBuffer();
        try {
            Vector rows = readRows();
            for (int i = (page - 1) * count; i < rows.size() && i < page * count; i++) {
                GameCore row = (GameCore) rows.elementAt(i);
                data.append(row.score).append('|').append(row.getData()).append("|#|");
            }
        } catch (Exception e) {
            listener.handleResponse(12, new GameCore(-1, null));
            return;
        }
        listener.handleResponse(12, new GameCore(0, data.toString()));
    }

    /** All kept scores as records (score, nick in data), sorted best first. */
    private static Vector readRows() throws Exception {
        Vector rows = new Vector();
        RecordStore store = RecordStore.openRecordStore("community", true);
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        while (records.hasNextElement()) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
            int score = in.readInt();
            GameCore row = new GameCore(0, in.readUTF());
            row.score = score;
            int at = 0;
            while (at < rows.size() && ((GameCore) rows.elementAt(at)).score >= score) {
                at++;
            }
            rows.insertElementAt(row, at);
        }
        records.destroy();
        store.closeRecordStore();
        return rows;
    }
}
