package main;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.ActorLog;
import unnamed.ImageLoader;
import unnamed.QuestManager;

/**
 * The scene script engine. Each scene reads /script/<sceneId>.txt, one entry a line:
 *   trigger x y w h yes no [question]  an area in world pixels; it becomes a levelData row
 *   event id                           starts event id; the commands below belong to it
 * Event 0 is the scene's entry event. A trigger with a question asks it yes/no once and fires
 * event yes or no (-1 = none); a trigger without one fires event yes each time the player
 * walks in. Commands: dialog n, say text, popup colour text, item type category count colour
 * source, goto a x y, pos a x y, face a d, state a s flag, lock a, unlock, fade, quest id state,
 * scene n, save (a save point), menu n (opens page n of the in-game menu). Actor numbers count
 * from actorOffset in GameState.sprites.
 */
public final class SceneScript {
	/** The event being run (its command lines), or null. */
	public static Object active;
	/** The walk-in trigger row the player stands in, so it fires once per entry. */
	public static Object current;
	/** Sprite index whose control the script holds, -1 = none. */
	public static int cutsceneActor = -1;
	/** Sprite index of the scene's actor 0. */
	public static int actorOffset = 0;

	private static int scene = -1;
	private static int pc;
	private static Hashtable events = new Hashtable();
	private static String[] prompts = new String[0];
	private static Vector queue = new Vector();
	// levelData of each scene visited, so answered rows stay answered on the next visit
	private static Hashtable triggerTables = new Hashtable();

	private static String[] lines(int sceneId) {
		String[] lines = ImageLoader.loadLines("/script/" + sceneId + ".txt");
		return lines == null ? new String[0] : lines;
	}

	private static String[] split(String line) {
		Vector parts = new Vector();
		int start = -1;
		for (int i = 0; i <= line.length(); i++) {
			boolean space = i == line.length() || line.charAt(i) <= ' ';
			if (space && start >= 0) {
				parts.addElement(line.substring(start, i));
				start = -1;
			} else if (!space && start < 0) {
				start = i;
			}
		}
		String[] out = new String[parts.size()];
		parts.copyInto(out);
		return out;
	}

	/** The text after the first n words of a line. */
	private static String rest(String line, int n) {
		int i = 0;
		line = line.trim();
		for (int k = 0; k < n; k++) {
			i = line.indexOf(' ', i);
			if (i < 0) {
				return "";
			}
			while (i < line.length() && line.charAt(i) == ' ') {
				i++;
			}
		}
		return line.substring(i);
	}

	public static void loadEvents(int sceneId) {
		scene = sceneId;
		events.clear();
		String[] lines = lines(sceneId);
		Vector body = null;
		for (int i = 0; i < lines.length; i++) {
			String[] w = split(lines[i]);
			if (w.length == 0 || w[0].equals("trigger")) {
				continue;
			}
			if (w[0].equals("event")) {
				body = new Vector();
				events.put(new Integer(Integer.parseInt(w[1])), body);
			} else if (body != null) {
				body.addElement(lines[i].trim());
			}
		}
	}

	public static void loadTriggers(int sceneId) {
		Integer key = new Integer(sceneId);
		String[] lines = lines(sceneId);
		Vector rows = new Vector();
		Vector texts = new Vector();
		for (int i = 0; i < lines.length; i++) {
			String[] w = split(lines[i]);
			if (w.length < 7 || !w[0].equals("trigger")) {
				continue;
			}
			// row: x, y, yes event, no event, w, h, question index, 99 once answered
			short[] row = new short[8];
			row[0] = Short.parseShort(w[1]);
			row[1] = Short.parseShort(w[2]);
			row[4] = Short.parseShort(w[3]);
			row[5] = Short.parseShort(w[4]);
			row[2] = Short.parseShort(w[5]);
			row[3] = Short.parseShort(w[6]);
			String question = rest(lines[i], 7);
			row[6] = (short) (question.length() > 0 ? texts.size() : -1);
			if (question.length() > 0) {
				texts.addElement(question);
			}
			rows.addElement(row);
		}
		prompts = new String[texts.size()];
		texts.copyInto(prompts);
		short[][] table = (short[][]) triggerTables.get(key);
		if (table == null || table.length != rows.size()) {
			table = new short[rows.size()][];
			rows.copyInto(table);
			triggerTables.put(key, table);
		}
		GameState.levelData = table;
	}

	/** Puts back what earlier script commands did to this scene's actors. */
	public static void initEvents(int sceneId) {
		active = null;
		queue.removeAllElements();
		ActorLog.replay(sceneId);
	}

	public static void startEvents(int sceneId, boolean entry) {
		if (entry && sceneId == scene && events.get(new Integer(0)) != null) {
			queue.addElement(new Integer(0));
		}
	}

	public static void reset() {
		cutsceneActor = -1;
		GameState.scriptRunning = false;
	}

	/** Fires the event a levelData row names; now runs it at once when nothing else runs. */
	public static void trigger(short event, boolean now) {
		if (event < 0 || events.get(new Integer(event)) == null) {
			return;
		}
		queue.addElement(new Integer(event));
		if (now && active == null) {
			update();
		}
	}

	/** Runs once a frame on screens 7 and 19: steps the event, or else watches the triggers. */
	public static void update() {
		// an open dialog, message, fade or prompt holds the script until it closes
		if (GameState.storyDialogOpen || GameCanvas.noticeOpen || GameCanvas.scriptFadePending || GameCanvas.dialogActive) {
			return;
		}
		if (active == null) {
			if (queue.isEmpty()) {
				GameState.scriptRunning = false;
				if (GameState.screenId == 7) {
					checkTriggers();
				}
				return;
			}
			active = events.get(queue.elementAt(0));
			queue.removeElementAt(0);
			pc = 0;
			// scriptRunning marks a running script: it holds the arrow countdown, and closing a
			// message marks its levelData row as done
			GameState.scriptRunning = true;
		}
		Vector body = (Vector) active;
		while (active != null && pc < body.size()) {
			if (run((String) body.elementAt(pc++))) {
				return;
			}
		}
		active = null;
	}

	private static void checkTriggers() {
		BossState player = GameState.sprites[0];
		int x = player.getX() >> 8;
		int y = player.getY() >> 8;
		short[][] rows = GameState.levelData;
		for (int r = 0; r < rows.length; r++) {
			short[] row = rows[r];
			boolean inside = x >= row[0] && x < row[0] + row[4] && y >= row[1] && y < row[1] + row[5];
			if (!inside) {
				if (current == row) {
					current = null;
				}
				continue;
			}
			if (row[6] >= 0) {
				if (row[7] != 99) {
					GameCanvas.dialogMessage = prompts[row[6]];
					GameCanvas.pendingTriggerRow = r;
					GameCanvas.dialogActive = true;
					return;
				}
			} else if (current != row) {
				current = row;
				trigger(row[2], true);
				return;
			}
		}
	}

	/** Runs one command; true when it opened something the script must wait for. */
	private static boolean run(String line) {
		String[] w = split(line);
		String op = w[0];
		if (op.equals("dialog")) {
			GameCanvas.startDialog(Integer.parseInt(w[1]), 0);
			return true;
		}
		if (op.equals("say")) {
			GameCanvas.showDialog(rest(line, 1));
			return true;
		}
		if (op.equals("fade")) {
			GameCanvas.scriptFadeMode = 0;
			GameCanvas.scriptFadePending = true;
			return true;
		}
		if (op.equals("popup")) {
			// each screen draws its own popups: 7 those rising at the right, 19 those over the player
			if (GameState.screenId == 7) {
				GameCanvas.addCornerPopupText(rest(line, 2), Integer.parseInt(w[1]));
			} else {
				GameCanvas.addPopupText(rest(line, 2), Integer.parseInt(w[1]));
			}
		} else if (op.equals("item")) {
			BossState player = GameState.sprites[0];
			GameCanvas.addFloatText((player.getX() >> 8) - GameState.cameraX, (player.getY() >> 8) - GameState.cameraY - 40,
					Integer.parseInt(w[1]), Integer.parseInt(w[3]), Integer.parseInt(w[2]), Integer.parseInt(w[4]),
					Integer.parseInt(w[5]));
		} else if (op.equals("goto")) {
			GameCanvas.setActorTarget(scene, Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
		} else if (op.equals("pos")) {
			GameCanvas.setActorPosition(scene, Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
		} else if (op.equals("face")) {
			GameCanvas.setActorDirection(scene, Integer.parseInt(w[1]), Integer.parseInt(w[2]));
		} else if (op.equals("state")) {
			GameCanvas.setActorState(scene, Integer.parseInt(w[1]), Integer.parseInt(w[2]), !w[3].equals("0"));
		} else if (op.equals("lock")) {
			// the actor takes no keys, and while it is held the game reads none
			cutsceneActor = actorOffset + Integer.parseInt(w[1]);
			GameState.sprites[cutsceneActor].controllable = false;
		} else if (op.equals("unlock") && cutsceneActor >= 0) {
			GameState.sprites[cutsceneActor].controllable = true;
			cutsceneActor = -1;
		} else if (op.equals("menu")) {
			GameCanvas.menuTabUnlocked[Integer.parseInt(w[1])] = true;
		} else if (op.equals("quest")) {
			QuestManager.setQuestState((byte) Integer.parseInt(w[1]), Integer.parseInt(w[2]), -1);
		} else if (op.equals("save")) {
			// a save point: screen 29 saves in a slot, and its back key returns to the stage
			GameState.screenId = 29;
			return true;
		} else if (op.equals("scene")) {
			// leaves the scene: loadScene (screen 2) runs the new one
			active = null;
			queue.removeAllElements();
			GameState.sceneId = Integer.parseInt(w[1]);
			GameState.screenId = 2;
			return true;
		}
		return false;
	}

	/** Forgets the triggers answered, for a new game. */
	public static void clear() {
		triggerTables.clear();
	}

	/** Writes every visited scene's trigger rows, answered ones marked 99 in column 7. */
	public static void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(triggerTables.size());
		for (Enumeration e = triggerTables.keys(); e.hasMoreElements();) {
			Integer key = (Integer) e.nextElement();
			short[][] table = (short[][]) triggerTables.get(key);
			out.writeInt(key.intValue());
			out.writeInt(table.length);
			for (int r = 0; r < table.length; r++) {
				for (int c = 0; c < 8; c++) {
					out.writeShort(table[r][c]);
				}
			}
		}
	}

	public static void readFrom(DataInputStream in) throws IOException {
		triggerTables.clear();
		for (int n = in.readInt(); n > 0; n--) {
			Integer key = new Integer(in.readInt());
			short[][] table = new short[in.readInt()][8];
			for (int r = 0; r < table.length; r++) {
				for (int c = 0; c < 8; c++) {
					table[r][c] = in.readShort();
				}
			}
			triggerTables.put(key, table);
		}
	}
}
