/*
 * Turns touch input into the game's key state through an on-screen direction wheel, a fire button,
 * bottom edge boxes for soft keys and a second wheel of key codes. onPointerPressed,
 * onPointerDragged and onPointerReleased drive a small gesture state machine held in state and
 * pendingAction. A press picks an action and usually writes it straight into GameState.heldKeys
 * through GameCanvas.mapKeyToAction, drags re-pick it, and a release passes it to toggleAction and
 * returns to state 0. paint draws the wheel, and it also reads the live pointer and the stored
 * release tap, so the fire button works only while paint runs. The first onPointerReleased while
 * active is false sets active and loads the icons and both wheel layouts.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import main.ChapterState;
import main.GameCanvas;
import main.GameCanvas2;
import main.GameState;
import main.HudPanel;

public final class TouchWheel {
	private static boolean dragging = false;
	private static int lastIndex = 0;
	/**
	 * Gesture phase: 0 idle, 1 a press on a bottom edge box, 2 a press that picked a soft-key
	 * action in the first pass, 3 routes drags to the key wheel, 4 a press on the direction wheel,
	 * 5 a press in the 40x40 top-left corner; every release resets it to 0.
	 */
	private static int state = 0;
	/**
	 * Until this is true, press and drag only record the pointer and paint draws nothing.
	 */
	public static boolean active = false;
	/**
	 * Wheel center used by drags in states 3 and 4; in state 4 each drag copies it from
	 * anchorX/anchorY, and a press with isCentered false copies it back into the anchor.
	 */
	private static int centerX;
	private static int centerY;
	public static int anchorX;
	public static int anchorY;
	private static int buttonWidth = 0;
	private static int buttonHeight = 0;
	private static int touchX;
	private static int touchY;
	/**
	 * Code chosen by the current gesture, handed to toggleAction on release and always reset to 0
	 * at the end of onPointerReleased; the diagonal slots also read its previous value to
	 * alternate.
	 */
	private static int pendingAction = 0;
	private static int holdTime = 0;
	/**
	 * Offsets of the eight direction-wheel slots from the wheel center, indexed by slot.
	 */
	private static int[][] itemOffsets;
	/**
	 * initItemWheel sets this to 8, and the angle-to-slot math scales and loops by it.
	 */
	private static int itemCount = 12;
	/**
	 * Indexed by itemOrder entries: -1 to -5 are up, down, left, right and fire as in the switch
	 * below, and 11 to 14 are diagonal slots that alternate between two directions.
	 */
	private static int[] actionCodes;
	/**
	 * Slot-to-actionCodes index for the direction wheel; -1 marks an empty slot that cannot be
	 * selected.
	 */
	private static int[] itemOrder;
	private static Image[] icons;
	private static int closeX = 0;
	private static int closeY = 0;
	private static int closeWidth = 0;
	private static int closeHeight = 0;
	private static int centerWidth = 80;
	private static int centerHeight = 80;
	private static int edgeWidth = 70;
	private static int edgeHeight = 50;
	/**
	 * Slot-to-keyCodes index for the key wheel, -1 for an empty slot.
	 */
	private static int[] keyOrder;
	/**
	 * Slot shown by drawSelection, or -1 for none; the selection code sets it only to slots whose
	 * order entry is non-negative.
	 */
	private static int selectedIndex = -1;
	private static int[][] keyOffsets;
	private static int[] keyCodes;
	/**
	 * Shared by both init methods, so after activation it holds 45, because initItemWheel runs
	 * after initKeyWheel.
	 */
	private static int radius = 0;
	private static int keyCount = 0;
	private static byte menuMode = 0;
	/**
	 * When true the wheel stays at anchorX/anchorY and paint draws its arrows and fire button;
	 * when false a press moves the anchor to centerX/centerY instead of choosing a slot.
	 */
	public static boolean isCentered = true;
	private static int pressX = 0;
	private static int pressY = 0;
	private static int releaseX = 0;
	private static int releaseY = 0;
	private static int holdCount = 0;
	private static int repeatCount = 0;
	private static int panelWidth = 100;
	private static int panelHeight = 25;
	/**
	 * Set by each release together with pendingX/pendingY, and cleared by the next press or by
	 * consumePendingTap.
	 */
	private static boolean tapPending = false;
	/**
	 * Live pointer from press and drag, reset to -1 on release so isPointerInside is false while
	 * nothing touches the screen.
	 */
	private static int pointerX = -1;
	private static int pointerY = -1;
	private static int pendingX = -1;
	private static int pendingY = -1;
	/**
	 * Key queued by hovering the fire button in paint and sent through the toggle logic when paint
	 * consumes the next tap.
	 */
	private static int pendingKey = 0;
	private static boolean fireButtonHovered = false;

	static {
		// Indexed by keyOrder entries; the first twelve are the MIDP Canvas key codes for digits 0
		// to 9, star and pound.
		keyCodes = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 500};
		actionCodes = new int[]{-1, -2, -3, -4, -5, 11, 12, 13, 14, 15, 16, 17, 18};
	}

	private static boolean isState(int state) {
		if (TouchWheel.state == state) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Lays out the key wheel with eight slots whatever count is passed. An existing keyOrder is
	 * kept, cut to eight or padded with -1; otherwise the default order is copied. Slot i sits at
	 * i*45 degrees with radius 60, and polarPoint's result is divided by 256 to get the offset.
	 */
	private static void initKeyWheel(int count) {
		keyCount = 8;
		keyOffsets = new int[8][2];
		selectedIndex = -1;
		if (keyOrder != null) {
			int[] newOrder = new int[keyCount];

			for (int i = 0; i < newOrder.length; ++i) {
				if (i < keyOrder.length) {
					newOrder[i] = keyOrder[i];
				} else {
					newOrder[i] = -1;
				}
			}

			keyOrder = newOrder;
		} else {
			keyOrder = new int[keyCount];
			// With this order slots 0 to 7 pick keyCodes 35, 51, 53, 49, 42, 55, 48 and 57.
			int[] defaultOrder = new int[]{11, 3, 5, 1, 10, 7, 0, 9};

			for (int i = 0; i < defaultOrder.length && i < keyCount; ++i) {
				keyOrder[i] = defaultOrder[i];
			}
		}

		radius = 60;

		for (int i = 0; i < keyOffsets.length; ++i) {
			// Integer degrees: i * 360 / 8 gives 0, 45, 90 and so on up to 315.
			keyOffsets[i] = RandomUtil.polarPoint(i * 360 / 8, radius);
			keyOffsets[i][0] /= 256;
			keyOffsets[i][1] /= 256;
		}

	}

	/**
	 * Highlights slot idx of the direction wheel around (cx, cy) by drawing icons[1] at that
	 * slot's offset with a transform picked per direction. Only the plain directions -1 to -4 draw
	 * anything; fire, the diagonals and idx -1 draw nothing.
	 */
	private static void drawSelection(Graphics g, int cx, int cy, int idx) {
		if (idx >= 0) {
			// idx must be a slot whose itemOrder entry is non-negative, which the selection code
			// checks before setting selectedIndex.
			switch (actionCodes[itemOrder[idx]]) {
				case -4:
					ImageDrawer.drawTransformed(g, icons[1], cx + itemOffsets[idx][0], cy + itemOffsets[idx][1], 0, 3);
					return;
				case -3:
					ImageDrawer.drawTransformed(g, icons[1], cx + itemOffsets[idx][0], cy + itemOffsets[idx][1], 1, 3);
					return;
				case -2:
					ImageDrawer.drawTransformed(g, icons[1], cx + itemOffsets[idx][0], cy + itemOffsets[idx][1], 4, 3);
					return;
				case -1:
					ImageDrawer.drawTransformed(g, icons[1], cx + itemOffsets[idx][0], cy + itemOffsets[idx][1], 6, 3);
					return;
			}
		}

	}

	/**
	 * Same layout as initKeyWheel for the direction wheel, with radius 45. With the default order
	 * slots 0 to 7 get actionCodes -4, 12, -1, 11, -3, 13, -2 and 14, so each diagonal code sits
	 * between the two directions it alternates between.
	 */
	private static void initItemWheel(int count) {
		itemCount = 8;
		itemOffsets = new int[8][2];
		selectedIndex = -1;
		if (itemOrder != null) {
			int[] newOrder = new int[itemCount];

			for (int i = 0; i < newOrder.length; ++i) {
				if (i < itemOrder.length) {
					newOrder[i] = itemOrder[i];
				} else {
					newOrder[i] = -1;
				}
			}

			itemOrder = newOrder;
		} else {
			itemOrder = new int[itemCount];
			int[] defaultOrder = new int[]{3, 6, 0, 5, 2, 7, 1, 8};

			for (int i = 0; i < defaultOrder.length && i < itemCount; ++i) {
				itemOrder[i] = defaultOrder[i];
			}
		}

		radius = 45;

		for (int i = 0; i < itemOffsets.length; ++i) {
			itemOffsets[i] = RandomUtil.polarPoint(i * 360 / 8, radius);
			itemOffsets[i][0] /= 256;
			itemOffsets[i][1] /= 256;
		}

	}

	/**
	 * Draws only when active, no dialog is open and the screen is not 17. The fire-button block
	 * also reads the live pointer and consumes the pending release tap, so it changes GameState
	 * input on every frame it runs.
	 */
	public static void paint(Graphics g) {
		if (active) {
			if (!ChapterState.isDialogOpen()) {
				boolean allowMenu = true;
				if (GameState.screenId == 17 || ChapterState.isDialogOpen()) {
					allowMenu = false;
				}

				if (allowMenu) {
					// Resets the clip to the full screen so the overlay is not cut by a clip left
					// from earlier drawing.
					g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					if (isCentered) {
						int cx = anchorX;
						int cy = anchorY;
						// The four arrows sit 70 pixels above, below, left and right of the
						// anchor, each drawn from icons[0] with its own transform and anchor
						// value.
						int r = 70;
						if (icons != null) {
							ImageDrawer.drawTransformed(g, icons[0], cx, cy - r, 6, 17);
							ImageDrawer.drawTransformed(g, icons[0], cx, cy + r, 4, 33);
							ImageDrawer.drawTransformed(g, icons[0], cx - r, cy, 1, 6);
							ImageDrawer.drawTransformed(g, icons[0], cx + r, cy, 0, 10);
							// Screen 18 shows no fire button. While the pointer is inside the
							// hover area and no key is held, fire is queued in pendingKey. The
							// next release anywhere on screen toggles it the way toggleAction does
							// and clears the hover.
							if (GameState.screenId != 18) {
								int btnX = 0;
								int btnY = 0;
								Image btn = fireButtonHovered ? icons[3] : icons[2];
								ImageDrawer.drawImage(g, btn, btnX + GameCanvas.screenWidth - 100, btnY + GameCanvas.screenHeight - 150);
								// Tested against the live pointer, which release resets to -1, so
								// the hover holds only while a finger rests on the button and the
								// first paint after a release takes the else branch.
								if (isPointerInside(btnX + GameCanvas.screenWidth - 100, btnY + GameCanvas.screenHeight - 150, icons[3].getWidth(), icons[3].getHeight())) {
									fireButtonHovered = true;
									// While inputBlockFrames is positive the button lights up but
									// no fire is queued or held.
									if (GameState.inputBlockFrames <= 0) {
										pendingKey = -5;
										GameState.heldKeys = GameCanvas.mapKeyToAction(-5);
									}
								} else if (consumePendingTap(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight)) {
									fireButtonHovered = false;
									int code = GameCanvas.mapKeyToAction(pendingKey);
									pendingKey = 0;
									if ((GameState.lastKey & code) != 0) {
										GameState.heldKeys &= ~code;
									} else {
										GameState.unseenReleases |= code;
									}
								}
							}
						}

						// Shows the slot chosen by the current press or drag, if any.
						drawSelection(g, anchorX, anchorY, selectedIndex);
					}

					// An off-center wheel is highlighted only during a wheel gesture, around
					// centerX/centerY.
					if (isState(4) && !isCentered) {
						drawSelection(g, centerX, centerY, selectedIndex);
					}

				}
			}
		}
	}

	/**
	 * Decides what a new touch means, in priority order: a bottom edge box, the top-left corner, a
	 * soft-key action for the current screen, then the direction wheel. The result is left in
	 * state and pendingAction for drag and release, and most branches also write heldKeys at once
	 * through applyAction.
	 */
	public static void onPointerPressed(int x, int y) {
		// Recorded before the active check so isPointerInside follows the finger even before
		// activation.
		pointerX = x;
		pointerY = y;
		if (!active) {
			return;
		}
		pointerX = x;
		pointerY = y;
		// A new press discards a release tap that paint has not yet consumed.
		tapPending = false;
		int action = 0;
		// This first pass only picks a soft-key code, -6 or -7, by screen; it is used further down
		// unless an edge-box branch returns first. inRect is strict, so with HudPanel mode 3 a
		// press anywhere off the screen's outermost row and column counts.
		if (HudPanel.getMode() == 3 && inRect(x, y, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight)) {
			action = -6;
		} else if (GameState.screenId == 7 || GameState.screenId == 19) {
			if (inRect(x, y, 0, GameCanvas.screenHeight - edgeHeight, edgeWidth, edgeHeight)) {
				action = -6;
			} else if (inRect(x, y, GameCanvas.screenWidth - edgeWidth, GameCanvas.screenHeight - edgeHeight, edgeWidth, edgeHeight)) {
				action = -7;
			}
		} else if (GameState.screenId == 13 || GameState.screenId == 14 || GameState.screenId == 17) {
			// The panel's soft-key buttons sit in the screen's bottom corners.
			if (HudPanel.isActive()) {
				if (HudPanel.getMode() == 3 && inRect(x, y, 0, 0, panelWidth, panelHeight)) {
					action = -6;
				}

			} else if (inRect(x, y, 0, GameCanvas.screenHeight - panelHeight, panelWidth, panelHeight)) {
				action = -6;
			} else if (inRect(x, y, GameCanvas.screenWidth - panelWidth, GameCanvas.screenHeight - panelHeight, panelWidth, panelHeight)) {
				action = -7;
			}
		}

		// On screens 7, 19 and 14 the edge boxes take state 1 only while a dialog or HudPanel is
		// up; otherwise a press there uses the action from the first pass and state 2. In state 1
		// the release toggles only inside an edge box, and drags can switch between -6 and -7.
		if (GameState.screenId == 7 || GameState.screenId == 19 || GameState.screenId == 14) {
			if (ChapterState.isDialogOpen() || HudPanel.isActive()) {
				if (inRect(x, y, 0, GameCanvas.screenHeight - edgeHeight, edgeWidth, edgeHeight)) {
					System.out.println("3");
					state = 1;
					pendingAction = -6;
					applyAction(pendingAction);
					return;
				}

				if (inRect(x, y, GameCanvas.screenWidth - edgeWidth, GameCanvas.screenHeight - edgeHeight, edgeWidth, edgeHeight)) {
					System.out.println("4");
					state = 1;
					pendingAction = -7;
					applyAction(pendingAction);
					return;
				}
			}
		} else {
			if (inRect(x, y, 0, GameCanvas.screenHeight - edgeHeight, edgeWidth, edgeHeight)) {
				System.out.println("1");
				state = 1;
				pendingAction = -6;
				applyAction(pendingAction);
				return;
			}

			if (inRect(x, y, GameCanvas.screenWidth - edgeWidth, GameCanvas.screenHeight - edgeHeight, edgeWidth, edgeHeight)) {
				System.out.println("2");
				state = 1;
				pendingAction = -7;
				applyAction(pendingAction);
				return;
			}
		}

		// The top-left corner takes state 5, which picks no action, and it wins over a soft-key
		// action chosen above.
		if (inRect(x, y, 0, 0, 40, 40)) {
			state = 5;
		} else if (action != 0) {
			System.out.println("5");
			pendingAction = action;
			applyAction(action);
			state = 2;
		} else {
			System.out.println("6");
			boolean allowMenu = true;
			if (GameState.screenId == 17 || ChapterState.isDialogOpen()) {
				allowMenu = false;
			}

			if (allowMenu) {
				// The wheel reacts only at the start of a gesture in state 0, which every release
				// restores.
				if (isState(0)) {
					// An off-center wheel is re-anchored at the last wheel center instead of
					// choosing a slot on this press.
					if (!isCentered) {
						anchorX = centerX;
						anchorY = centerY;
						state = 4;
						holdTime = 0;
						return;
					}

					// Pressing the 56x56 center button queues fire without applying it; the
					// release in state 4 sends it through toggleAction.
					int btnX = anchorX - (buttonWidth >> 1);
					int btnY = anchorY - (buttonHeight >> 1);
					if (inRect(x, y, btnX, btnY, buttonWidth, buttonHeight)) {
						pendingAction = -5;
						state = 4;
						selectedIndex = -1;
						return;
					}

					// Slots are chosen only within 90 pixels of the anchor on each axis; this test
					// reads pointerX/pointerY, which were set to (x, y) above.
					if (isPointerInside(anchorX - 90, anchorY - 90, 180, 180)) {
						// rotate the angle by a quarter turn, then map it to a wheel slot
						int rawAngle = RandomUtil.angleOf(x - anchorX, y - anchorY);
						// Since -5760 and +17280 differ by 23040, the wrap treats 23040 as a full
						// turn, 64 units per degree, making 5760 a quarter turn.
						int angle = rawAngle - 5760;
						if (angle < 0) {
							angle = rawAngle + 17280;
						}

						// scaled is the rotated angle in degrees times itemCount and slotSize is
						// 360, so each slot spans 45 degrees and selectRange 22.5. Example: 100
						// degrees gives angle 6400 and scaled 800; at i = 0 the max is 540, at i =
						// 1 it is 900, so the loop stops at i = 1 and slot 2 is chosen.
						int scaled = angle * itemCount / 64;
						int slotSize = 360 * itemCount / itemCount;
						int selectRange = slotSize / 2;

						// Angles under 22.5 degrees skip the loop and fall to slot 0 below.
						if (scaled >= selectRange) {
							for (int i = 0; i < itemCount; ++i) {
								// delta is never below min because scaled is non-negative, so the
								// test reduces to scaled < max and the first such i wins.
								int delta = scaled + selectRange + slotSize * i;
								int min = selectRange + slotSize * i;
								int max = selectRange + slotSize * (i + 1);
								if (delta >= min && scaled < max) {
									// State 4 is set even if the slot turns out empty.
									state = 4;
									int prevIndex = selectedIndex;
									// Slot i + 1 because the loop starts half a slot in; from
									// 337.5 degrees up i is 7, and the index wraps back to slot 0.
									selectedIndex = i + 1;
									if (selectedIndex >= itemOrder.length) {
										selectedIndex = 0;
									}

									if (itemOrder[selectedIndex] >= 0) {
										// Code 11 alternates the held direction between up (-1)
										// and left (-3) on each selection and marks both keys as
										// held.
										if (actionCodes[itemOrder[selectedIndex]] == 11) {
											if (pendingAction == -1) {
												pendingAction = -3;
											} else {
												pendingAction = -1;
											}

											applyAction(pendingAction);
											GameCanvas2.leftKeyFree = false;
											GameCanvas2.upKeyFree = false;
											GameCanvas2.rightKeyFree = true;
											GameCanvas2.downKeyFree = true;
											GameCanvas2.fireKeyFree = true;
											return;
										}

										// Code 12 does the same for up and right (-4), writing
										// heldKeys directly, which has the same effect as
										// applyAction.
										if (actionCodes[itemOrder[selectedIndex]] == 12) {
											if (pendingAction == -1) {
												pendingAction = -4;
											} else {
												pendingAction = -1;
											}

											GameState.heldKeys = GameCanvas.mapKeyToAction(pendingAction);
											GameCanvas2.rightKeyFree = false;
											GameCanvas2.upKeyFree = false;
											GameCanvas2.leftKeyFree = true;
											GameCanvas2.downKeyFree = true;
											GameCanvas2.fireKeyFree = true;
											return;
										}

										// Code 13 alternates between down (-2) and left (-3).
										if (actionCodes[itemOrder[selectedIndex]] == 13) {
											if (pendingAction == -2) {
												pendingAction = -3;
											} else {
												pendingAction = -2;
											}

											applyAction(pendingAction);
											GameCanvas2.leftKeyFree = false;
											GameCanvas2.downKeyFree = false;
											GameCanvas2.rightKeyFree = true;
											GameCanvas2.upKeyFree = true;
											GameCanvas2.fireKeyFree = true;
											return;
										}

										// Code 14 alternates between down (-2) and right (-4).
										if (actionCodes[itemOrder[selectedIndex]] == 14) {
											if (pendingAction == -2) {
												pendingAction = -4;
											} else {
												pendingAction = -2;
											}

											applyAction(pendingAction);
											GameCanvas2.rightKeyFree = false;
											GameCanvas2.downKeyFree = false;
											GameCanvas2.leftKeyFree = true;
											GameCanvas2.upKeyFree = true;
											GameCanvas2.fireKeyFree = true;
											return;
										}

										pendingAction = actionCodes[itemOrder[selectedIndex]];
										applyAction(pendingAction);
										// Each direction marks its own key as held: -1 up, -2
										// down, -3 left, -4 right, -5 fire. Any other code frees
										// all five.
										switch (pendingAction) {
											case -5:
												GameCanvas2.fireKeyFree = false;
												GameCanvas2.leftKeyFree = true;
												GameCanvas2.upKeyFree = true;
												GameCanvas2.fireKeyFree = true;
												GameCanvas2.rightKeyFree = true;
												return;
											case -4:
												GameCanvas2.rightKeyFree = false;
												GameCanvas2.downKeyFree = true;
												GameCanvas2.leftKeyFree = true;
												GameCanvas2.upKeyFree = true;
												GameCanvas2.fireKeyFree = true;
												return;
											case -3:
												GameCanvas2.rightKeyFree = true;
												GameCanvas2.downKeyFree = true;
												GameCanvas2.leftKeyFree = false;
												GameCanvas2.upKeyFree = true;
												GameCanvas2.fireKeyFree = true;
												return;
											case -2:
												GameCanvas2.rightKeyFree = true;
												GameCanvas2.downKeyFree = false;
												GameCanvas2.leftKeyFree = true;
												GameCanvas2.upKeyFree = true;
												GameCanvas2.fireKeyFree = true;
												return;
											case -1:
												GameCanvas2.rightKeyFree = true;
												GameCanvas2.downKeyFree = true;
												GameCanvas2.leftKeyFree = true;
												GameCanvas2.upKeyFree = false;
												GameCanvas2.fireKeyFree = true;
												return;
											default:
												GameCanvas2.fireKeyFree = true;
												GameCanvas2.rightKeyFree = true;
												GameCanvas2.downKeyFree = true;
												GameCanvas2.leftKeyFree = true;
												GameCanvas2.upKeyFree = true;
												return;
										}
									}

									// Empty slot: the previous highlight is restored and all five
									// keys are marked free.
									selectedIndex = prevIndex;
									GameCanvas2.rightKeyFree = true;
									GameCanvas2.downKeyFree = true;
									GameCanvas2.leftKeyFree = true;
									GameCanvas2.upKeyFree = true;
									GameCanvas2.fireKeyFree = true;
									return;
								}
							}
							return;
						}

						// The slot 0 path applies the action but leaves the key-free flags as they
						// were.
						if (itemOrder[0] >= 0) {
							selectedIndex = 0;
							pendingAction = actionCodes[itemOrder[selectedIndex]];
							state = 4;
							applyAction(pendingAction);
							return;
						}
					}
				}
			}
		}

	}

	/**
	 * Ends the current gesture. It stores the tap for consumePendingTap and paint, frees all five
	 * keys, sends pendingAction through toggleAction when the state calls for it, and always
	 * leaves state 0 and pendingAction 0.
	 */
	public static void onPointerReleased(int x, int y) {
		tapPending = true;
		pendingX = x;
		pendingY = y;
		// Moving the pointer to -1 ends isPointerInside hits, and with them the fire-button hover
		// in paint.
		pointerX = -1;
		pointerY = -1;
		GameCanvas2.fireKeyFree = true;
		GameCanvas2.leftKeyFree = true;
		GameCanvas2.rightKeyFree = true;
		GameCanvas2.upKeyFree = true;
		GameCanvas2.downKeyFree = true;
		// Lazy setup on the first release: loads /touch/ui0.png to /touch/ui3.png and lays out
		// both wheels. The press before it was ignored, so the state logic below then runs with
		// state still 0.
		if (!active) {
			active = true;
			icons = new Image[4];

			for (int i = 0; i < icons.length; ++i) {
				icons[i] = ImageLoader.loadImage("/touch/ui" + i + ".png");
			}

			selectedIndex = -1;
			// Close box for the key wheel, 56 pixels square, centered at (screen width - 100,
			// screen height / 2).
			closeX = GameCanvas.screenWidth - 60 - 40;
			closeY = GameCanvas.screenHeight / 2;
			closeWidth = 56;
			closeHeight = 56;
			// The wheel anchor sits 90 pixels from the left and 30 below mid-height, with the
			// 56-pixel center button around it.
			anchorX = 90;
			anchorY = GameCanvas.screenHeight / 2 + 30;
			buttonWidth = 56;
			buttonHeight = 56;
			initKeyWheel(8);
			initItemWheel(8);
			pendingAction = 0;
			holdTime = 0;
		}

		touchX = x;
		touchY = y;
		selectedIndex = -1;
		// State 1 sends the toggle only if the finger lifts inside one of the two bottom edge
		// boxes; lifting elsewhere leaves heldKeys as the press or drag set it.
		if (isState(1)) {
			state = 0;
			if (inRect(x, y, 0, GameCanvas.screenHeight - edgeHeight, edgeWidth, edgeHeight)) {
				toggleAction(pendingAction);
				pendingAction = 0;
			} else if (inRect(x, y, GameCanvas.screenWidth - edgeWidth, GameCanvas.screenHeight - edgeHeight, edgeWidth, edgeHeight)) {
				toggleAction(pendingAction);
				pendingAction = 0;
			}
		} else if (isState(2)) {
			state = 0;
			toggleAction(pendingAction);
			pendingAction = 0;
		} else if (isState(3)) {
			state = 0;
			pendingAction = 0;
		} else if (isState(4)) {
			holdTime = 0;
			if (isCentered) {
				toggleAction(pendingAction);
				pendingAction = 0;
				state = 0;
			} else if (inRect(touchX, touchY, centerX - (centerWidth >> 1), centerY - (centerHeight >> 1), centerWidth, centerHeight)) {
				pendingAction = -5;
				applyAction(pendingAction);
				pendingAction = 0;
			} else {
				state = 0;
				toggleAction(pendingAction);
				pendingAction = 0;
			}
		} else if (GameState.screenId == 17 && inRect(x, y, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight)) {
			toggleAction(pendingAction);
			pendingAction = 0;
		}

		// Unconditional reset, so no gesture state survives a release.
		pendingAction = 0;
		state = 0;
	}

	/**
	 * Re-picks the action as the finger moves during the gesture started by the press. State 1
	 * follows the edge boxes, state 3 the key wheel around centerX/centerY and state 4 the
	 * direction wheel; other states only update the pointer. Unlike the press, the wheel states
	 * accept any distance from the center.
	 */
	public static void onPointerDragged(int x, int y) {
		pointerX = x;
		pointerY = y;
		if (!active) {
			return;
		}
		touchX = x;
		touchY = y;
		if (isState(1)) {
			// Sliding from one edge box into the other switches between -6 and -7; leaving both
			// keeps the last action.
			if (inRect(x, y, 0, GameCanvas.screenHeight - edgeHeight, edgeWidth, edgeHeight)) {
				pendingAction = -6;
				applyAction(pendingAction);
				return;
			}

			if (inRect(x, y, GameCanvas.screenWidth - edgeWidth, GameCanvas.screenHeight - edgeHeight, edgeWidth, edgeHeight)) {
				pendingAction = -7;
				applyAction(pendingAction);
				return;
			}
		} else if (isState(3)) {
			int closeLeft = closeX - (closeWidth >> 1);
			int closeTop = closeY - (closeHeight >> 1);
			// The close box drops the highlight and applies code 0 in place of a key.
			if (inRect(x, y, closeLeft, closeTop, closeWidth, closeHeight)) {
				pendingAction = 0;
				selectedIndex = -1;
				applyAction(pendingAction);
				return;
			}

			// rotate the angle by a quarter turn, then map it to a wheel slot
			int rawAngle = RandomUtil.angleOf(x - centerX, y - centerY);
			int angle = rawAngle - 5760;
			if (angle < 0) {
				angle = rawAngle + 17280;
			}

			int scaled = angle * keyCount / 64;
			int slotSize = 360 * keyCount / keyCount;
			int selectRange = slotSize / 2;

			if (scaled >= selectRange) {
				for (int i = 0; i < keyCount; ++i) {
					int delta = scaled + selectRange + slotSize * i;
					int min = selectRange + slotSize * i;
					int max = selectRange + slotSize * (i + 1);
					if (delta >= min && scaled < max) {
						int prevIndex = selectedIndex;
						selectedIndex = i + 1;
						if (selectedIndex >= keyOrder.length) {
							selectedIndex = 0;
						}

						if (keyOrder[selectedIndex] >= 0) {
							// The chosen slot's keyCodes entry becomes the action; for example,
							// slot 2 with the default order gives 53.
							pendingAction = keyCodes[keyOrder[selectedIndex]];
							applyAction(pendingAction);
							return;
						}

						// Empty slot: the previous highlight is restored and nothing new is sent.
						selectedIndex = prevIndex;
						return;
					}
				}
				return;
			}

			if (keyOrder[0] >= 0) {
				selectedIndex = 0;
				pendingAction = keyCodes[keyOrder[selectedIndex]];
				applyAction(pendingAction);
				return;
			}
		} else if (isState(4)) {
			// The wheel follows the anchor on every drag.
			centerX = anchorX;
			centerY = anchorY;
			// Back in the 80x80 center, the four directions are freed and the highlight is
			// cleared, but heldKeys and the fire flag stay as they were.
			if (inRect(x, y, centerX - (centerWidth >> 1), centerY - (centerHeight >> 1), centerWidth, centerHeight)) {
				GameCanvas2.leftKeyFree = true;
				GameCanvas2.downKeyFree = true;
				GameCanvas2.rightKeyFree = true;
				GameCanvas2.upKeyFree = true;
				selectedIndex = -1;
				return;
			}

			// rotate the angle by a quarter turn, then map it to a wheel slot
			int rawAngle = RandomUtil.angleOf(x - centerX, y - centerY);
			int angle = rawAngle - 5760;
			if (angle < 0) {
				angle = rawAngle + 17280;
			}

			int scaled = angle * itemCount / 64;
			int slotSize = 360 * itemCount / itemCount;
			int selectRange = slotSize / 2;

			// Same slot selection as in onPointerPressed, but without its 180x180 bound or a state
			// change; repeated drag events inside a diagonal slot flip between its two directions
			// on each event.
			if (scaled >= selectRange) {
				for (int i = 0; i < itemCount; ++i) {
					int delta = scaled + selectRange + slotSize * i;
					int min = selectRange + slotSize * i;
					int max = selectRange + slotSize * (i + 1);
					if (delta >= min && scaled < max) {
						int prevIndex = selectedIndex;
						selectedIndex = i + 1;
						if (selectedIndex >= itemOrder.length) {
							selectedIndex = 0;
						}

						if (itemOrder[selectedIndex] >= 0) {
							if (actionCodes[itemOrder[selectedIndex]] == 11) {
								if (pendingAction == -1) {
									pendingAction = -3;
								} else {
									pendingAction = -1;
								}

								applyAction(pendingAction);
								GameCanvas2.leftKeyFree = false;
								GameCanvas2.upKeyFree = false;
								GameCanvas2.rightKeyFree = true;
								GameCanvas2.downKeyFree = true;
								GameCanvas2.fireKeyFree = true;
								return;
							}

							if (actionCodes[itemOrder[selectedIndex]] == 12) {
								if (pendingAction == -1) {
									pendingAction = -4;
								} else {
									pendingAction = -1;
								}

								GameState.heldKeys = GameCanvas.mapKeyToAction(pendingAction);
								GameCanvas2.rightKeyFree = false;
								GameCanvas2.upKeyFree = false;
								GameCanvas2.leftKeyFree = true;
								GameCanvas2.downKeyFree = true;
								GameCanvas2.fireKeyFree = true;
								return;
							}

							if (actionCodes[itemOrder[selectedIndex]] == 13) {
								if (pendingAction == -2) {
									pendingAction = -3;
								} else {
									pendingAction = -2;
								}

								applyAction(pendingAction);
								GameCanvas2.leftKeyFree = false;
								GameCanvas2.downKeyFree = false;
								GameCanvas2.rightKeyFree = true;
								GameCanvas2.upKeyFree = true;
								GameCanvas2.fireKeyFree = true;
								return;
							}

							if (actionCodes[itemOrder[selectedIndex]] == 14) {
								if (pendingAction == -2) {
									pendingAction = -4;
								} else {
									pendingAction = -2;
								}

								applyAction(pendingAction);
								GameCanvas2.rightKeyFree = false;
								GameCanvas2.downKeyFree = false;
								GameCanvas2.leftKeyFree = true;
								GameCanvas2.upKeyFree = true;
								GameCanvas2.fireKeyFree = true;
								return;
							}

							pendingAction = actionCodes[itemOrder[selectedIndex]];
							applyAction(pendingAction);
							switch (pendingAction) {
								case -5:
									// Unlike the press, fire here clears only its own flag and
									// leaves the others unchanged.
									GameCanvas2.fireKeyFree = false;
									return;
								case -4:
									GameCanvas2.rightKeyFree = false;
									GameCanvas2.downKeyFree = true;
									GameCanvas2.leftKeyFree = true;
									GameCanvas2.upKeyFree = true;
									GameCanvas2.fireKeyFree = true;
									return;
								case -3:
									GameCanvas2.rightKeyFree = true;
									GameCanvas2.downKeyFree = true;
									GameCanvas2.leftKeyFree = false;
									GameCanvas2.upKeyFree = true;
									GameCanvas2.fireKeyFree = true;
									return;
								case -2:
									GameCanvas2.rightKeyFree = true;
									GameCanvas2.downKeyFree = false;
									GameCanvas2.leftKeyFree = true;
									GameCanvas2.upKeyFree = true;
									GameCanvas2.fireKeyFree = true;
									return;
								case -1:
									GameCanvas2.rightKeyFree = true;
									GameCanvas2.downKeyFree = true;
									GameCanvas2.leftKeyFree = true;
									GameCanvas2.upKeyFree = false;
									GameCanvas2.fireKeyFree = true;
									return;
								default:
									GameCanvas2.fireKeyFree = true;
									GameCanvas2.rightKeyFree = true;
									GameCanvas2.downKeyFree = true;
									GameCanvas2.leftKeyFree = true;
									GameCanvas2.upKeyFree = true;
									return;
							}
						}

						selectedIndex = prevIndex;
						GameCanvas2.rightKeyFree = true;
						GameCanvas2.downKeyFree = true;
						GameCanvas2.leftKeyFree = true;
						GameCanvas2.upKeyFree = true;
						GameCanvas2.fireKeyFree = true;
						return;
					}
				}
				return;
			}

			// The slot 0 path here also leaves the key-free flags unchanged.
			if (itemOrder[0] >= 0) {
				selectedIndex = 0;
				pendingAction = actionCodes[itemOrder[selectedIndex]];
				applyAction(pendingAction);
				return;
			}
		}

	}

	/**
	 * Returns true when a tap is pending and its release point lies in the rectangle. The first
	 * such call clears the point to -1, so later calls return false until the next release.
	 */
	public static boolean consumePendingTap(int x, int y, int w, int h) {
		if (tapPending && inRect(pendingX, pendingY, x, y, w, h)) {
			tapPending = false;
			pendingX = -1;
			pendingY = -1;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Tests the live pointer, not the release point, with strict bounds, so it is false after a
	 * release (pointer -1) and on the rectangle's edges.
	 */
	public static boolean isPointerInside(int x, int y, int w, int h) {
		if (pointerX > x && pointerX < x + w && pointerY > y && pointerY < y + h) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Strict on all four sides: with x = 0 and w = 70, px must be from 1 to 69.
	 */
	private static boolean inRect(int px, int py, int x, int y, int w, int h) {
		if (px > x && px < x + w && py > y && py < y + h) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Overwrites heldKeys with the single mapped action, so only one action is active at a time.
	 */
	private static void applyAction(int action) {
		GameState.heldKeys = GameCanvas.mapKeyToAction(action);
	}

	/**
	 * If the mapped bit is already set in lastKey, it is cleared from heldKeys. Otherwise it is
	 * added to unseenReleases.
	 */
	private static void toggleAction(int action) {
		int code = GameCanvas.mapKeyToAction(action);
		if ((GameState.lastKey & code) != 0) {
			GameState.heldKeys &= ~code;
		} else {
			GameState.unseenReleases |= code;
		}

	}
}
