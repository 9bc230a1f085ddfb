package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import main.GameCanvas;

/**
 * Keeps every script command given to a scene's actors (scene first), so that the scene shows
 * them again when it is loaded later. Records: target (scene, 0, -1, -1, x, y), state
 * (scene, actor, state, flag, -1, -1), position (scene, actor, x, y), direction (scene, actor, d).
 */
public final class ActorLog {
	private static Vector records = new Vector();
	private static boolean replaying = false;

	private static void add(int[] record) {
		if (!replaying) {
			records.addElement(record);
		}
	}

	public static void record(int scene, int actor, int a, int b, int c, int d) {
		add(new int[]{scene, actor, a, b, c, d});
	}

	public static void record(int scene, int actor, int x, int y) {
		add(new int[]{scene, actor, x, y});
	}

	public static void record(int scene, int actor, int direction) {
		add(new int[]{scene, actor, direction});
	}

	/** Gives the scene's commands again, in their order, once the scene's actors exist. */
	public static void replay(int scene) {
		replaying = true;
		for (int i = 0; i < records.size(); i++) {
			int[] r = (int[]) records.elementAt(i);
			if (r[0] != scene) {
				continue;
			}
			if (r.length == 3) {
				GameCanvas.setActorDirection(r[0], r[1], r[2]);
			} else if (r.length == 4) {
				GameCanvas.setActorPosition(r[0], r[1], r[2], r[3]);
			} else if (r[2] == -1 && r[3] == -1) {
				GameCanvas.setActorTarget(r[0], r[1], r[4], r[5]);
			} else {
				GameCanvas.setActorState(r[0], r[1], r[2], r[3] != 0);
			}
		}
		replaying = false;
	}

	public static void clear() {
		records.removeAllElements();
	}

	public static void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(records.size());
		for (int i = 0; i < records.size(); i++) {
			int[] r = (int[]) records.elementAt(i);
			out.writeByte(r.length);
			for (int k = 0; k < r.length; k++) {
				out.writeInt(r[k]);
			}
		}
	}

	public static void readFrom(DataInputStream in) throws IOException {
		records.removeAllElements();
		for (int n = in.readInt(); n > 0; n--) {
			int[] r = new int[in.readByte()];
			for (int k = 0; k < r.length; k++) {
				r[k] = in.readInt();
			}
			records.addElement(r);
		}
	}
}
