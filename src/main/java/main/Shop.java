package main;

import javax.microedition.lcdui.Graphics;

import unnamed.GameInfo;
import unnamed.ItemInfo;
import unnamed.Resources;
import unnamed.TouchWheel;

/**
 * The shop, screen 14. Category 0 sells items for gold; category 1 holds the packs of
 * ChapterState (chapters 2 to 5), which are bought through the platform's billing. Back returns to
 * the screen the shop was opened from.
 */
public final class Shop {
    /** Per category: item ids, or the chapters of the packs. */
    private static final int[][] ENTRIES = {{3, 4, 43, 49}, {2, 3, 4, 5}};
    private static final String[] CATEGORIES = {"道具", "礼包"};
    private static final String[] PACKS = {"", "", "逆天宝石", "购买金钱", "药物大礼包", "超值大礼包"};
    private static int category;
    private static int cursor;
    private static int returnScreen;
    private static String message;
    private static int messageColor;

    public static void selectCategory(int newCategory) {
        category = newCategory;
        cursor = 0;
    }

    /** Puts the cursor on the entry of the current category with this item id or pack chapter. */
    public static void selectItem(int id) {
        for (int i = 0; i < ENTRIES[category].length; i++) {
            if (ENTRIES[category][i] == id) {
                cursor = i;
            }
        }
    }

    /** Opens the shop on an entry of the current category. */
    public static void open(int id) {
        selectItem(id);
        open(true);
    }

    /** Opens the shop; without keepSelection it starts on the first item of category 0. */
    public static void open(boolean keepSelection) {
        if (!keepSelection) {
            selectCategory(0);
        }
        returnScreen = GameState.screenId;
        message = null;
        Resources.load(3);
        GameState.screenId = 14;
    }

    private static String label(int i) {
        int id = ENTRIES[category][i];
        if (category == 1) {
            return PACKS[id];
        }
        return ItemInfo.getName(id) + "  " + ItemInfo.price(id) + "金币";
    }

    /** Gold buys one item; a pack starts its billing. */
    private static void buy() {
        int id = ENTRIES[category][cursor];
        if (category == 1) {
            ChapterState.startChapter(id);
        } else if (GameInfo.getGold() >= ItemInfo.price(id)) {
            GameInfo.spendGold(ItemInfo.price(id));
            GameInfo.addItem(id, 1, 0, 1);
            message = "购买成功";
            messageColor = 65280;
        } else {
            message = "金币不足!";
            messageColor = 16711680;
        }
    }

    /** Draws the shop and handles its keys and taps, once per frame. */
    public static void update() {
        Graphics g = GameState.graphics;
        int width = GameCanvas.screenWidth;
        int height = GameCanvas.screenHeight;
        GameCanvas.drawButtonPrompt(6, "购买", "返回", true);
        g.setClip(0, 0, width, height);
        g.setColor(16777215);
        g.drawString("金币:" + GameInfo.getGold(), width - 10, 10, Graphics.TOP | Graphics.RIGHT);
        int rowHeight = Resources.images[12].getHeight();
        for (int c = 0; c < CATEGORIES.length; c++) {
            int x = width / 2 + (c * 2 - 1) * 110;
            g.drawImage(Resources.images[c == category ? 13 : 12], x, 50, Graphics.HCENTER | Graphics.VCENTER);
            g.setColor(c == category ? 16449536 : 15530752);
            g.drawString(CATEGORIES[c], x, 50, Graphics.HCENTER | Graphics.BASELINE);
            if (message == null && TouchWheel.consumePendingTap(x - Resources.images[12].getWidth() / 2, 50 - rowHeight / 2,
                    Resources.images[12].getWidth(), rowHeight)) {
                selectCategory(c);
            }
        }
        for (int i = 0; i < ENTRIES[category].length; i++) {
            int y = 95 + i * (rowHeight + 5);
            g.drawImage(Resources.images[i == cursor ? 13 : 12], width / 2, y, Graphics.HCENTER | Graphics.VCENTER);
            g.setColor(i == cursor ? 16449536 : 16777215);
            g.drawString(label(i), width / 2, y, Graphics.HCENTER | Graphics.BASELINE);
            // A first tap selects a row, a second tap on it buys.
            if (message == null && TouchWheel.consumePendingTap(width / 2 - Resources.images[12].getWidth() / 2, y - rowHeight / 2,
                    Resources.images[12].getWidth(), rowHeight)) {
                if (cursor == i) {
                    buy();
                } else {
                    cursor = i;
                }
            }
        }
        if (category == 0) {
            GameCanvas.drawItemBox(false, null, ENTRIES[0][cursor], width / 2, height - 30, width - 80, 70, true, 33);
        }
        if (message != null) {
            if (GameCanvas.drawMessageAndWait(message, messageColor)) {
                message = null;
            }
            return;
        }
        if (GameCanvas.isActionHeld(65536)) {
            GameState.screenId = returnScreen;
        } else if (GameCanvas.isActionHeld(49184)) {
            buy();
        } else if (GameCanvas.isActionHeld(4112) || GameCanvas.isActionHeld(8256)) {
            selectCategory(1 - category);
        } else if (GameCanvas.isActionHeld(1028)) {
            if (cursor > 0) {
                cursor--;
            }
        } else if (GameCanvas.isActionHeld(2304) && cursor < ENTRIES[category].length - 1) {
            cursor++;
        }
    }
}
