package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Loads the game's resources from the jar: PNG images by path, and the dialog text files
 * (/dalog_data/<n>.t, UTF-8, one entry per line).
 */
public class ImageLoader {

    /** The image at path, or null when it cannot be read. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            System.out.println("image not loaded: " + path);
            return null;
        }
    }

    /** The non-empty lines of a UTF-8 text resource, or null when it is missing. */
    public static String[] loadLines(String path) {
        InputStream in = ImageLoader.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            byte[] buffer = new byte[1024];
            byte[] data = new byte[0];
            int n;
            while ((n = in.read(buffer)) > 0) {
                byte[] grown = new byte[data.length + n];
                System.arraycopy(data, 0, grown, 0, data.length);
                System.arraycopy(buffer, 0, grown, data.length, n);
                data = grown;
            }
            in.close();
            String text = new String(data, "UTF-8");
            Vector lines = new Vector();
            int start = 0;
            for (int i = 0; i <= text.length(); i++) {
                if (i == text.length() || text.charAt(i) == '\n') {
                    String line = text.substring(start, i);
                    if (line.endsWith("\r")) {
                        line = line.substring(0, line.length() - 1);
                    }
                    if (line.length() > 0) {
                        lines.addElement(line);
                    }
                    start = i + 1;
                }
            }
            String[] result = new String[lines.size()];
            lines.copyInto(result);
            return result;
        } catch (IOException e) {
            System.out.println("text not loaded: " + path);
            return null;
        }
    }

    /**
     * One step of the loading screen: lets the collector reclaim what the loading steps have
     * released before the next step loads more.
     */
    public static void tick() {
        System.gc();
    }
}
