package unnamed;

import java.util.Vector;

/**
 * The banners waiting to be shown by EffectLayer, in order: a text and how many frames it stays.
 */
public final class EffectPool {
    private static final Vector texts = new Vector();
    private static final Vector frames = new Vector();
    /** Frames the first banner has been shown. */
    static int age;

    public static void add(String text, int duration) {
        texts.addElement(text);
        frames.addElement(new Integer(duration));
    }

    public static void clear() {
        texts.removeAllElements();
        frames.removeAllElements();
        age = 0;
    }

    static boolean isEmpty() {
        return texts.isEmpty();
    }

    static String first() {
        return (String) texts.elementAt(0);
    }

    /** One frame of the first banner has passed; it leaves once its time is up. */
    static void step() {
        if (++age >= ((Integer) frames.elementAt(0)).intValue()) {
            texts.removeElementAt(0);
            frames.removeElementAt(0);
            age = 0;
        }
    }
}
