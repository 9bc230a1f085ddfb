package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The image cache of the in-game menu. images[n] is /UI/GameMenuUI/ui<n>.png; each menu panel
 * loads the ones it draws, and setting the array to null releases them. uiImages are the frame
 * of the menu screens: [0] the background, [2] the seven stacked titles, [4] the item panel.
 */
public final class Resources {
    public static Image[] images;
    /** The buttons of the pause menu (11 to 13), kept apart from images. */
    public static Image[] menuImages;
    public static Image[] uiImages;
    /** Sound data kept with the panel images. The effects are tones (SoundPlayer), so it stays empty. */
    public static Object[] sounds;

    /** Images per panel: 0 skills, 1 equipment (with gem inlay), 2 attributes, 3 system (with the treasure dialog), 4 gems. */
    private static final int[][] PANELS = {{1, 3, 4, 17, 18, 19}, {1, 3, 4, 7, 8, 10, 23, 24, 26, 27, 28, 33, 34},
            {1, 4, 7, 28}, {11, 12, 13}, {1, 3, 4, 7, 8, 10, 23, 24, 26, 27, 28, 33, 34}};
    /** Images per menu: 0 the main menu (buttons and row background). */
    private static final int[][] MENUS = {{0, 1, 2}};

    /** Loads the images of a menu panel, and the menu frame. */
    public static void load(int panel) {
        loadImages(PANELS[panel]);
        if (panel == 3) {
            menuImages = images;
        }
    }

    /** Loads the images of the main menu, and the menu frame. */
    public static void loadMenu(int menu) {
        loadImages(MENUS[menu]);
    }

    private static void loadImages(int[] numbers) {
        if (images == null) {
            images = new Image[35];
        }
        for (int i = 0; i < numbers.length; i++) {
            if (images[numbers[i]] == null) {
                images[numbers[i]] = ImageLoader.loadImage("/UI/GameMenuUI/ui" + numbers[i] + ".png");
            }
        }
        if (uiImages == null) {
            uiImages = new Image[5];
            for (int n = 0; n < 5; n += 2) {
                uiImages[n] = ImageLoader.loadImage("/UI/MenuUI/ui" + n + ".png");
            }
        }
    }
}
