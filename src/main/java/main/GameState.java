/*
 * Holds the static state shared across the program: input bookkeeping, the current Graphics
 * target, screen selection, level and sprite tables, and scroll values. Other classes read and
 * write these fields directly, without accessors or locking.
 */
package main;

import javax.microedition.lcdui.Graphics;

public class GameState {
    public static int heldKeys = 0;
    public static int keyCode = 0;
    public static int lastKey = 0;
    public static int unseenReleases = 0;
    public static int inputBlockFrames = 0;
    
    /**
     * The Graphics that every drawing call in DialogBox, ScoreUploadScreen and the ranking list
     * goes through, so it has to be set before any of them draw.
     */
    public static Graphics graphics;
    long frameStartMillis;
    public static boolean paused = false;
    static boolean suspended = false;
    /**
     * ScoreUploadScreen sets this to 24 to show the ranking list and to 5 when leaving it.
     */
    public static int screenId = 1;
    static int pendingScreen;
    static int transitionStep = 0;
    
    static boolean inputDisabled = false;
    static boolean vibrateOn = false;
    public static int lastScore = 0;
    public static int selectedMenu = -1;
    public static int selectedOption = -1;
    static int menuIndex = 1;
    
    static int screenFrames = 0;
    public static int sceneId;
    
    static boolean soundEnabled = false;
    static boolean storyDialogOpen = false;
    static boolean bossIntroActive;
    
    /**
     * Holds the same array object as BossState.TYPES, so a change made through either name is seen
     * through both.
     */
    static short[] spriteTable = BossState.TYPES;
    
    public static byte typeRowLength = 11;
    
    public static int cameraX = 0;
    public static int cameraY = 0;
    
    static short[] tileFlags;
    static boolean[] enemyAlive;
    public static BossState[] sprites;
    static BossState defaultSprite = new BossState();
    public static int mapWidth;
    public static Animation[] animations;
    static Animation defaultAnim = new Animation();
    static int[] enemyHealth;
    static int[][] waveTable;
    /**
     * DialogBox.advanceScroll reduces both phases to their parity before adding twice its offset
     * to each.
     */
    static int scrollPhaseB, scrollPhaseA, scrollSpeed;
    
    public static boolean scriptRunning = false;
    
    public static short[][] levelData;
    static int spawnTimer;
    
    static boolean pendingNetwork = false;
    
    /**
     * ScoreUploadScreen.show opens the upload panel only when this is 2.
     */
    public static byte platform = 2;
    
    public static boolean rankingRequested = false;
    
    public static boolean pauseRequested = false;
    
    public static boolean exitRequested = false;
}
