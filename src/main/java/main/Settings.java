package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import unnamed.GameInfo;
import unnamed.QuestManager;
import unnamed.SkillData;

/**
 * The three save slots and the saved progress. Slot n is the record store recordStoreName + n
 * with one record: the summary the slot list shows (level, battle score, play time), then the
 * scene and world position, then the rest of the run. The unlocked difficulty is kept in the
 * store recordStoreName + "progress".
 */
public final class Settings {
    public static String recordStoreName = "save";

    public static boolean[] slotUsed = new boolean[3];
    public static int[][] slotLevels = new int[3][1];
    public static int[] slotScores = new int[3];
    public static int[] slotHours = new int[3];
    public static int[] slotMinutes = new int[3];

    /** Offers purchases (treasure packs, revive, gold); the purchases themselves go to billing. */
    public static boolean networkEnabled = true;
    /** Set when a scene is loaded, cleared by a save. */
    public static boolean dirty;
    /** Shows the "从这里开始！" box on the stage map of a new game. */
    public static boolean showHint;
    /** Bar over the player while progress is not 0. */
    public static int progress;
    public static int progressMax = 1;
    /** Slot whose world position the next scene load puts back, -1 for none. */
    public static int pendingSlot = -1;
    /** Zeroed on every scene load. */
    public static int counter;

    /** Play time before playStart, and the time the current run was started or loaded. */
    private static long playTime;
    private static long playStart = System.currentTimeMillis();

    private static DataInputStream open(int slot) throws Exception {
        RecordStore store = RecordStore.openRecordStore(recordStoreName + slot, false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /**
     * Reads the summary of a slot into the slot arrays. Returns false, and marks the slot empty,
     * when it has no save.
     */
    public static boolean checkSlot(int slot) {
        try {
            DataInputStream in = open(slot);
            slotLevels[slot][0] = in.readInt();
            slotScores[slot] = in.readInt();
            long minutes = in.readLong() / 60000;
            slotHours[slot] = (int) (minutes / 60);
            slotMinutes[slot] = (int) (minutes % 60);
            slotUsed[slot] = true;
        } catch (Exception e) {
            slotUsed[slot] = false;
        }
        return slotUsed[slot];
    }

    public static void saveSlot(int slot) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(SkillData.getLevel(0));
            out.writeInt(SkillData.getScore());
            out.writeLong(playTime + System.currentTimeMillis() - playStart);
            out.writeInt(GameState.sceneId);
            out.writeInt(World.posX);
            out.writeInt(World.posY);
            out.writeInt(World.direction);
            out.writeInt(World.wavesSpawned);
            out.writeInt(World.mapId);
            out.writeInt(GameCanvas.heroClass);
            out.writeInt(GameCanvas.gameDifficulty);
            for (int i = 0; i < GameCanvas.learnedSkills.length; i++) {
                out.writeInt(GameCanvas.learnedSkills[i]);
            }
            for (int i = 0; i < GameCanvas.menuTabUnlocked.length; i++) {
                out.writeBoolean(GameCanvas.menuTabUnlocked[i]);
            }
            SkillData.writeTo(out);
            GameInfo.writeTo(out);
            QuestManager.writeTo(out);
            RecordStore store = RecordStore.openRecordStore(recordStoreName + slot, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes.toByteArray(), 0, bytes.size());
            } else {
                store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
            }
            store.closeRecordStore();
            dirty = false;
            // The game shows "存档成功！" on its next frame.
            GameCanvas.saveSuccessPending = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        checkSlot(slot);
    }

    /**
     * Loads a whole run after resetGame(false). The world position is put back by the scene load
     * that follows, through pendingSlot.
     */
    public static void loadSlot(int slot) {
        try {
            DataInputStream in = open(slot);
            in.readInt();
            in.readInt();
            playTime = in.readLong();
            playStart = System.currentTimeMillis();
            GameState.sceneId = in.readInt();
            for (int i = 0; i < 5; i++) {
                in.readInt();
            }
            GameCanvas.heroClass = in.readInt();
            GameCanvas.gameDifficulty = in.readInt();
            for (int i = 0; i < GameCanvas.learnedSkills.length; i++) {
                GameCanvas.learnedSkills[i] = in.readInt();
            }
            // the '7' and '9' skill slots hold what learnSkill put there
            GameCanvas.skillButtons[0][0] = GameCanvas.learnedSkills[0] == 1 ? 7 : GameCanvas.learnedSkills[1] == 1 ? 6 : -1;
            GameCanvas.skillButtons[1][0] = GameCanvas.learnedSkills[6] == 1 ? 4 : GameCanvas.learnedSkills[7] == 1 ? 5 : -1;
            for (int i = 0; i < GameCanvas.menuTabUnlocked.length; i++) {
                GameCanvas.menuTabUnlocked[i] = in.readBoolean();
            }
            SkillData.readFrom(in);
            GameInfo.readFrom(in);
            QuestManager.readFrom(in);
            pendingSlot = slot;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Reads the saved world position of a slot into World.saved*. */
    public static void load(int slot) {
        try {
            DataInputStream in = open(slot);
            in.readInt();
            in.readInt();
            in.readLong();
            in.readInt();
            World.savedPosX = in.readInt();
            World.savedPosY = in.readInt();
            World.savedDirection = in.readInt();
            World.savedWavesSpawned = in.readInt();
            World.savedMapId = in.readInt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Starts the play time of a new run, or of a run about to be loaded. */
    public static void reset(boolean newGame) {
        playTime = 0;
        playStart = System.currentTimeMillis();
        pendingSlot = -1;
        showHint = newGame;
        // a new game starts the story over: quests, answered levelData rows, the actor log
        if (newGame) {
            QuestManager.clear();
        }
    }

    /** Stores the highest unlocked difficulty. */
    public static void saveProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore(recordStoreName + "progress", true);
            byte[] data = new byte[]{(byte) GameCanvas.unlockedDifficulty};
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, 1);
            } else {
                store.setRecord(1, data, 0, 1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Forgets the slot summaries and the unlocked difficulty before loadData reads them again. */
    public static void clearData() {
        for (int slot = 0; slot < slotUsed.length; slot++) {
            slotUsed[slot] = false;
        }
        GameCanvas.unlockedDifficulty = 0;
    }

    public static void loadData() {
        for (int slot = 0; slot < slotUsed.length; slot++) {
            checkSlot(slot);
        }
        try {
            RecordStore store = RecordStore.openRecordStore(recordStoreName + "progress", false);
            GameCanvas.unlockedDifficulty = store.getRecord(1)[0];
            store.closeRecordStore();
        } catch (Exception e) {
            // No progress saved yet: only the first difficulty is open.
        }
    }
}
