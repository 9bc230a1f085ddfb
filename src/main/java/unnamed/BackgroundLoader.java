package unnamed;

import javax.microedition.lcdui.Image;

/** Holds the three background images of the current stage: two layers and the backdrop. */
public final class BackgroundLoader {
    public static Image layer1;
    public static Image layer2;
    public static Image backdrop;

    public static void load(String layer1Path, String layer2Path, String backdropPath) {
        layer1 = ImageLoader.loadImage(layer1Path);
        layer2 = ImageLoader.loadImage(layer2Path);
        backdrop = ImageLoader.loadImage(backdropPath);
    }

    /** Drops the stage images so System.gc can reclaim them. */
    public static void releaseAll() {
        layer1 = null;
        layer2 = null;
        backdrop = null;
    }
}
