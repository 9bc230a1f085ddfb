package unnamed;

import java.util.Random;

/**
 * Random numbers, and the fixed-point angle helpers of the touch wheel. Angles are whole degrees
 * for polarPoint and 1/64 degrees for angleOf; no floating point is used.
 */
public final class RandomUtil {
	private static final Random random = new Random();

	/** sin(d) * 256 for d = 0..90 degrees. */
	private static final int[] SIN = {0, 4, 9, 13, 18, 22, 27, 31, 36, 40, 44, 49, 53, 58, 62, 66, 71, 75, 79, 83,
			88, 92, 96, 100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 139, 143, 147, 150, 154, 158, 161, 165, 168,
			171, 175, 178, 181, 184, 187, 190, 193, 196, 199, 202, 204, 207, 210, 212, 215, 217, 219, 222, 224, 226,
			228, 230, 232, 234, 236, 237, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 254,
			255, 255, 255, 256, 256, 256, 256};

	/** A number in 0..bound-1. */
	public static int nextInt(int bound) {
		return (random.nextInt() >>> 1) % bound;
	}

	/** True with the given chance in percent. */
	public static boolean chance(int percent) {
		return nextInt(100) < percent;
	}

	private static int sin(int deg) {
		deg = (deg % 360 + 360) % 360;
		if (deg <= 90) {
			return SIN[deg];
		}
		if (deg <= 180) {
			return SIN[180 - deg];
		}
		if (deg <= 270) {
			return -SIN[deg - 180];
		}
		return -SIN[360 - deg];
	}

	/**
	 * The point at the given angle and radius, times 256, in screen coordinates: 0 degrees is to
	 * the right and 90 degrees is up.
	 */
	public static int[] polarPoint(int deg, int radius) {
		return new int[]{radius * sin(deg + 90), -radius * sin(deg)};
	}

	/**
	 * The direction of (dx, dy) in 1/64 degrees, 0..23039: 0 is straight down and the angle grows
	 * counterclockwise on screen, so right is 5760 and up is 11520. Turning it back by a quarter turn
	 * gives the angle that polarPoint takes.
	 */
	public static int angleOf(int dx, int dy) {
		int a = dx < 0 ? -dx : dx;
		int b = dy < 0 ? -dy : dy;
		// t is the angle between (a, b) and the vertical axis: the first degree d where
		// sin(d) * b >= cos(d) * a, interpolated within the degree before it.
		int t = 0;
		int prev = 0;
		for (int d = 0; d <= 90; d++) {
			int f = SIN[d] * b - SIN[90 - d] * a;
			if (f >= 0) {
				t = d << 6;
				if (d > 0 && f != prev) {
					t -= (f << 6) / (f - prev);
				}
				break;
			}
			prev = f;
		}
		if (dy < 0) {
			return dx < 0 ? 11520 + t : 11520 - t;
		}
		return dx < 0 ? (23040 - t) % 23040 : t;
	}
}
