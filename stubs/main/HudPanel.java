package main;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the platform overlay: the QQ game centre and the SMS billing service, which
 * cannot be had here. The game centre page (screen 86) only says that it cannot be reached. The
 * billing panel shows the item ChapterState offers and answers every purchase unpaid, so a
 * purchase always ends through ChapterState.onChapterStop(). Only a test may set paid.
 */
public final class HudPanel {
    /** Answers purchases paid. Set by tests only; nothing in the game sets it. */
    static boolean paid = false;
    /** 0 closed, 1 game centre page, 3 billing panel (a tap anywhere is the left soft key). */
    private static int mode;
    /** Billing panel: 0 asks to buy, 1 reports that the payment failed. */
    private static int step;

    public static void init() {
        mode = 0;
    }

    /** Opens the game centre page from the main menu. */
    public static void open() {
        mode = 1;
        GameState.screenId = 86;
    }

    /**
     * Starts the purchase of ChapterState.chapter. The tier picks the price point on the real
     * service; the stand-in has no prices, so it only opens the panel.
     */
    public static void setLevel(int tier) {
        step = 0;
        mode = 3;
    }

    public static int getMode() {
        return mode;
    }

    public static boolean isActive() {
        return mode != 0;
    }

    /**
     * Draws the billing panel and reads its soft keys while a purchase is open. It returns true
     * then, and the game skips the rest of the frame.
     */
    public static boolean isBlocking() {
        if (mode != 3) {
            return false;
        }
        if (step == 0) {
            drawPage("购买", ChapterState.getIntro() + "\n" + ChapterState.getNote(), "购买", "返回");
            if ((GameState.keyCode & 0x8000) != 0) {
                if (paid) {
                    mode = 0;
                    ChapterState.onChapterStart();
                } else {
                    step = 1;
                }
            } else if ((GameState.keyCode & 0x10000) != 0) {
                mode = 0;
                ChapterState.onChapterStop();
            }
        } else {
            drawPage("购买", "支付失败，未能完成购买。", "确定", "");
            if ((GameState.keyCode & 0x18000) != 0) {
                mode = 0;
                ChapterState.onChapterStop();
            }
        }
        return true;
    }

    /** Screen 86: the game centre page. Either soft key goes back to the main menu. */
    public static void draw() {
        drawPage("QQ游戏中心", "无法连接游戏中心，请稍后再试。", "", "返回");
        if ((GameState.keyCode & 0x18000) != 0) {
            mode = 0;
            GameState.screenId = 5;
        }
    }

    private static void drawPage(String title, String text, String left, String right) {
        Graphics g = GameState.graphics;
        int w = GameCanvas.screenWidth;
        int h = GameCanvas.screenHeight;
        Font font = g.getFont();
        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(16777215);
        g.drawString(title, w >> 1, 10, Graphics.HCENTER | Graphics.TOP);
        int y = 20 + font.getHeight();
        int start = 0;
        // Breaks the text at newlines and wherever the next character would pass the margins.
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n' || font.substringWidth(text, start, i + 1 - start) > w - 40) {
                g.drawSubstring(text, start, i - start, 20, y, Graphics.LEFT | Graphics.TOP);
                y += font.getHeight() + 2;
                start = i < text.length() && text.charAt(i) == '\n' ? i + 1 : i;
            }
        }
        g.drawString(left, 4, h - 4, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString(right, w - 4, h - 4, Graphics.RIGHT | Graphics.BOTTOM);
    }
}
