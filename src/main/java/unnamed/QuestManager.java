package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import main.GameCanvas;
import main.SceneScript;

/**
 * Quests and their steps, read from /script/quest.txt:
 *   quest id script scene name   a quest, the steps it follows and the scene it ends in
 *   steps script scene...        the scene of each step
 * Quest states: 0 unknown, 1 running, 2 every step done, 3 finished. A step is reached
 * (state 1) when its scene is loaded; the next load moves the quest on to its next step.
 */
public final class QuestManager {
	/** Current steps of the running quests, each {quest id, step}. */
	public static Vector tasks = new Vector();
	/** Table rows of the quests whose steps are all done. */
	public static Vector quests = new Vector();

	private static Vector rows;
	private static Vector names = new Vector();
	private static Hashtable steps = new Hashtable();
	private static byte[] state = new byte[128];
	private static byte[] shown = new byte[128];
	private static int[] step = new int[128];
	private static byte[] stepState = new byte[128];

	/** Reads the quest table the first time a scene is loaded. */
	public static void beginLoad() {
		if (rows != null) {
			return;
		}
		rows = new Vector();
		String[] lines = ImageLoader.loadLines("/script/quest.txt");
		for (int i = 0; lines != null && i < lines.length; i++) {
			String line = lines[i].trim();
			Vector w = new Vector();
			int start = 0;
			for (int j = 0; j <= line.length(); j++) {
				if (j == line.length() || line.charAt(j) == ' ') {
					if (j > start) {
						w.addElement(line.substring(start, j));
					}
					start = j + 1;
				}
			}
			if (w.size() >= 4 && w.elementAt(0).equals("quest")) {
				rows.addElement(new int[]{num(w, 1), num(w, 2), num(w, 3)});
				names.addElement(w.size() > 4 ? (String) w.elementAt(4) : "");
			} else if (w.size() >= 2 && w.elementAt(0).equals("steps")) {
				int[] scenes = new int[w.size() - 2];
				for (int k = 0; k < scenes.length; k++) {
					scenes[k] = num(w, k + 2);
				}
				steps.put(new Integer(num(w, 1)), scenes);
			}
		}
	}

	private static int num(Vector w, int i) {
		return Integer.parseInt((String) w.elementAt(i));
	}

	private static int row(int id) {
		for (int i = 0; rows != null && i < rows.size(); i++) {
			if (((int[]) rows.elementAt(i))[0] == id) {
				return i;
			}
		}
		return -1;
	}

	/** Moves running quests past the steps reached and lists the quests ready to finish. */
	public static void refresh() {
		quests.removeAllElements();
		for (int i = 0; rows != null && i < rows.size(); i++) {
			int id = getQuestId(i);
			if (state[id] == 1 && stepState[id] == 1) {
				step[id]++;
				stepState[id] = 0;
				if (getStepScene(getTaskScript(id), step[id]) < 0) {
					state[id] = 2;
				}
			}
			if (state[id] == 2) {
				quests.addElement(new Integer(i));
			}
		}
	}

	public static void updateTasks() {
		tasks.removeAllElements();
		for (int i = 0; rows != null && i < rows.size(); i++) {
			int id = getQuestId(i);
			if (state[id] == 1) {
				tasks.addElement(new int[]{id, step[id]});
			}
		}
	}

	/** Announces each quest whose state changed since the last call on the ticker. */
	public static void updateMarkers() {
		for (int i = 0; rows != null && i < rows.size(); i++) {
			int id = getQuestId(i);
			if (shown[id] == state[id]) {
				continue;
			}
			shown[id] = state[id];
			String[] labels = {"", "新任务：", "任务目标达成：", "任务完成："};
			if (state[id] > 0 && state[id] < 4) {
				GameCanvas.addScrollMessage(labels[state[id]] + names.elementAt(i), 0, 6);
			}
		}
	}

	public static int getTaskQuest(int i) {
		return ((int[]) tasks.elementAt(i))[0];
	}

	public static int getTaskStep(int i) {
		return ((int[]) tasks.elementAt(i))[1];
	}

	public static int getTaskScript(int quest) {
		int r = row(quest);
		return r < 0 ? -1 : ((int[]) rows.elementAt(r))[1];
	}

	/** The scene of a step, or -1 past the last step. */
	public static int getStepScene(int script, int n) {
		int[] scenes = (int[]) steps.get(new Integer(script));
		return scenes == null || n >= scenes.length ? -1 : scenes[n];
	}

	public static int getQuest(int i) {
		return ((Integer) quests.elementAt(i)).intValue();
	}

	public static int getQuestId(int row) {
		return ((int[]) rows.elementAt(row))[0];
	}

	public static int getQuestScene(int id) {
		int r = row(id);
		return r < 0 ? -1 : ((int[]) rows.elementAt(r))[2];
	}

	public static void setStepState(int quest, int n, int value) {
		if (step[quest] == n) {
			stepState[quest] = (byte) value;
		}
	}

	/**
	 * State 1 starts a quest at its first step and leaves a quest already started alone. i is the
	 * caller's place in its list; the state is kept by quest id.
	 */
	public static void setQuestState(byte id, int value, int i) {
		if (value == 1) {
			if (state[id] != 0) {
				return;
			}
			step[id] = 0;
			stepState[id] = 0;
		}
		state[id] = (byte) value;
	}

	/** Forgets the story progress for a new game: quests, answered triggers and the actor log. */
	public static void clear() {
		for (int i = 0; i < state.length; i++) {
			state[i] = shown[i] = stepState[i] = 0;
			step[i] = 0;
		}
		tasks.removeAllElements();
		quests.removeAllElements();
		SceneScript.clear();
		ActorLog.clear();
	}

	/** Writes the story progress for a save slot. */
	public static void writeTo(DataOutputStream out) throws IOException {
		out.write(state);
		out.write(shown);
		out.write(stepState);
		for (int i = 0; i < step.length; i++) {
			out.writeInt(step[i]);
		}
		SceneScript.writeTo(out);
		ActorLog.writeTo(out);
	}

	/** Reads back what writeTo wrote, in place of the current progress. */
	public static void readFrom(DataInputStream in) throws IOException {
		clear();
		in.readFully(state);
		in.readFully(shown);
		in.readFully(stepState);
		for (int i = 0; i < step.length; i++) {
			step[i] = in.readInt();
		}
		SceneScript.readFrom(in);
		ActorLog.readFrom(in);
	}
}
