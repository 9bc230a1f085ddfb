package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ButtonLayer;
import unnamed.GameInfo;
import unnamed.ImageDrawer;
import unnamed.Keys;
import unnamed.Resources;
import unnamed.SkillData;
import unnamed.TextRenderer;
import unnamed.TextUtil;
import unnamed.TouchWheel;

/**
 * Equipment screen drawing: the item grid with its scroll bar, the skill list, the three attribute
 * slots per item and a slide-in action menu. State is kept in static fields, so only one such
 * screen is active at a time.
 */
public final class EquipScreen extends GameState {

	public static int screenWidth;
	public static int screenHeight;
	public static TextRenderer menu;
	static int frameCounter;
	public static int frameCount;
	public static Image[] dialogImages;
	public static int activePanel;
	private static int[] gemIds;
	private static int currentItemIndex;
	private static int dropTimer;
	private static int enhanceItem;
	private static int bossPhase;
	private static String[] attributeNames;
	private static TextRenderer choiceBox;
	public static boolean[][] attributeUnlocked;
	private static int itemRow;
	private static int groundY;
	private static int lastSlot;
	private static int animOffset;
	private static int animStep;
	/**
	 * First visible row of the item grid; animStep is the cursor row within the visible rows and
	 * animOffset the cursor column.
	 */
	private static int installStateInt7;
	// offset of the bobbing cursor arrow
	private static int cursorBob;
	private static boolean cursorBlinkUp;
	static int selectedSlot;

	public static int[] drawItemGrid(boolean itemRecords, int[] items, int x, int y, int width, int height, boolean handleKeys) {
		// Cells are 33 px apart, and 15 px on the right are kept for the scroll bar. For example,
		// width 200 gives (200 - 25) / 33 = 5 columns, gridWidth 172 and offsetX (185 - 172) / 2 =
		// 6.
		int cols = (width - 15 - 10) / 33;
		int rows = (height - 10) / 33;
		int gridWidth = cols * 33 + 7;
		int gridHeight = rows * 33 + 7;
		int offsetX = (width - 15 - gridWidth) / 2;
		int offsetY = (height - gridHeight) / 2;
		int totalRows;
		if (items == null) {
			totalRows = 0;
		} else {
			// Rounds up, so 11 items in 5 columns need 3 rows.
			totalRows = items.length / cols + (items.length % cols == 0 ? 0 : 1);
		}
		// Clamp to the last full page first, then to 0. With fewer rows than fit, totalRows - rows
		// is negative and the second check brings it to 0, so the order matters.
		if (installStateInt7 >= (totalRows - rows)) {
			installStateInt7 = totalRows - rows;
		}
		if (installStateInt7 < 0) {
			installStateInt7 = 0;
		}
		int cursorRow = animStep + installStateInt7;
		// Index into items of the cursor cell, counted before this frame's key handling.
		int selected = animStep * cols + animOffset + installStateInt7 * cols;
		ImageDrawer.draw(GameState.graphics, Resources.images[4], x - 2, y - 2, width + 4, height + 4, 0);
		Graphics g = GameState.graphics;
		// scroll bar at the right edge
		final int barHeight = height - (offsetY << 1);
		final int barY = y + offsetY;
		final int barX = x + width - 13;
		g.setClip(barX, barY, 5, barHeight);
		g.setColor(2296579);
		g.fillRect(barX, barY, 5, barHeight);
		g.setColor(7088903);
		g.fillRect(barX + 1, barY + 1, 3, barHeight - 2);
		// The track is split into one slot per scroll position, at least 1 px each. For example,
		// barHeight 100, 6 rows and 4 visible give 98 / 3 = 32.
		int thumbHeight = (barHeight - 2) / (totalRows - rows <= 0 ? 1 : totalRows - rows + 1) >= 1 ? (barHeight - 2) / (totalRows - rows <= 0 ? 1 : totalRows - rows + 1) : 1;
		int thumbIndex = cursorRow - animStep <= 0 ? 0 : cursorRow - animStep;
		g.setColor(1863255);
		g.setClip(barX + 1, barY + thumbIndex * thumbHeight + 1, 3, thumbHeight);
		g.fillRect(barX + 1, barY + thumbIndex * thumbHeight + 1, 3, thumbHeight);
		g.setColor(3990501);
		g.setClip(barX + 2, barY + thumbIndex * thumbHeight + 1 + 1, 1, thumbHeight - 2);
		g.fillRect(barX + 2, barY + thumbIndex * thumbHeight + 1 + 1, 1, thumbHeight - 2);
		// Empty cell frames are drawn for every visible position, filled or not.
		for (int col = 0; col < cols; col++) {
			for (int row = 0; row < rows; row++) {
				int cellX = x + col * (gridWidth / cols) + gridWidth / cols / 2;
				int cellY = y + row * (gridHeight / rows) + gridHeight / rows / 2;
				ImageDrawer.fillPanel(GameState.graphics, cellX + offsetX, cellY + offsetY, 26, 26, 338182, 3);
				ImageDrawer.strokePanel(GameState.graphics, cellX + offsetX, cellY + offsetY, 26, 26, 14994112, 3);
			}
		}

		for (int col = 0; col < cols; col++) {
			for (int row = 0; row < rows; row++) {
				int cellX = x + col * (gridWidth / cols) + gridWidth / cols / 2;
				int cellY = y + row * (gridHeight / rows) + gridHeight / rows / 2;
				// Tapping the cursor cell again opens panel 1 from panel 0; from any other panel
				// it opens panel 3, but only for a real item. Tapping another cell moves the
				// cursor there and shows panel 1.
				if (TouchWheel.consumePendingTap(cellX, cellY, 26, 26)) {
					if (animOffset == col && animStep == row) {
						if (activePanel == 0) {
							activePanel = 1;
						} else if (items != null && selected < items.length && GameInfo.itemId(items[selected]) != -1) {
							activePanel = 3;
						}
					} else {
						activePanel = 1;
						animOffset = col;
						animStep = row;
						menu.reset(false);
					}
				}
			}
		}

		if (items != null) {
			int drawn = 0;
			for (int index = 0; index < items.length; index++) {
				// Items above the scroll offset are skipped. drawn counts only the visible ones,
				// and the loop stops once the page is full.
				if (index < installStateInt7 * cols) {
					continue;
				}
				int col = drawn % cols;
				int row = drawn / cols;
				int shiftX = 0;
				int shiftY = 0;
				int cellX = x + col * (gridWidth / cols) + gridWidth / cols / 2;
				int cellY = y + row * (gridHeight / rows) + gridHeight / rows / 2;
				int id;
				int col0r;
				// With records, the icon and tier come from GameInfo. Plain ids are drawn on
				// colour 0.
				if (itemRecords) {
					id = GameInfo.itemId(items[index]);
					col0r = ButtonLayer.tierColor(GameInfo.itemTier(items[index]));
				} else {
					id = items[index];
					col0r = 0;
				}
				ImageDrawer.fillPanel(GameState.graphics, cellX + offsetX, cellY + offsetY, 24, 24, col0r, 3);
				ButtonLayer.drawIcon(GameState.graphics, Resources.images[8], cellX + offsetX, cellY + offsetY, id, 3);
				drawn++;
				if (drawn >= cols * rows) {
					break;
				}
			}

		}
		boolean handled = false;
		if (handleKeys) {
			ImageDrawer.draw(GameState.graphics, Resources.images[10], x + offsetX + 26 + animOffset * 33 + cursorBob, y + offsetY + 26 + animStep * 33 + cursorBob, 0, 0, 12, 8, 3);
			// The arrow bobs between 0 and 3 px, one step per frame.
			if (cursorBlinkUp) {
				cursorBob++;
				if (cursorBob > 2) {
					cursorBlinkUp = false;
				}
			} else {
				cursorBob--;
				if (cursorBob <= 0) {
					cursorBlinkUp = true;
				}
			}
			if (isActionHeld(1028)) {
				animStep--;
				// Moving up past the top row scrolls up and does not wrap.
				if (animStep < 0) {
					animStep = 0;
					installStateInt7--;
					if (installStateInt7 < 0) {
						installStateInt7 = 0;
					}
				}
				menu.reset(false);
				handled = true;
			} else if (isActionHeld(2304)) {
				animStep++;
				// Moving down past the last row scrolls down. Past the end of the list the cursor
				// and scroll jump back to the first cell.
				if (animStep >= rows) {
					animStep = rows - 1;
					installStateInt7++;
					if (installStateInt7 > totalRows - rows) {
						installStateInt7 = totalRows - rows;
						menu.reset(false);
						animOffset = 0;
						animStep = 0;
						installStateInt7 = 0;
					} else if (installStateInt7 < 0) {
						installStateInt7 = 0;
					}
				}
				menu.reset(false);
				handled = true;
			} else if (isActionHeld(4112)) {
				animOffset--;
				// Left and right wrap within the row.
				if (animOffset < 0) {
					animOffset = cols - 1;
				}
				menu.reset(false);
				handled = true;
			} else if (isActionHeld(8256)) {
				animOffset++;
				if (animOffset >= cols) {
					animOffset = 0;
				}
				menu.reset(false);
				handled = true;
			} else if (isActionHeld(65536)) {
				// lastSlot > 0 means the grid was opened from an empty attribute slot. Back
				// returns to mode 2 with the remembered item and clears lastSlot so this happens
				// once. Otherwise the cursor is reset and panel 0 shown.
				if (lastSlot > 0) {
					dropTimer = 3;
					currentItemIndex = enhanceItem;
					lastSlot = -1;
					setMode(2);
				} else {
					menu.reset(false);
					animOffset = 0;
					animStep = 0;
					installStateInt7 = 0;
					activePanel = 0;
				}
				handled = true;
			} else if (isActionHeld(16416) || isActionHeld(32768)) {
				// Panel 3 opens only for an occupied cell. handled stays false when items is null.
				if (itemRecords) {

					if (items != null) {
						if (selected < items.length && GameInfo.itemId(items[selected]) != -1) {
							activePanel = 3;
						}
						handled = true;
						menu.reset(false);
					}
				} else if (items != null) {
					if (selected < items.length && items[selected] != -1) {
						activePanel = 3;
					}
					handled = true;
					menu.reset(false);
				}
			}
		}
		// Returns the cursor index after this frame's moves, 1 if a key was handled, and the
		// cursor arrow's x and y.
		int result[] = {
			animStep * cols + animOffset + installStateInt7 * cols, (handled ? 1 : 0), x + offsetX + 26 + animOffset * 33, y + offsetY + 26 + animStep * 33
		};
		return result;
	}

	/**
	 * Returns true on a confirm key or a tap anywhere, so it must be called each frame until then.
	 */
	public static boolean drawMessageAndWait(String text, int textColor) {
		boolean result = false;
		ImageDrawer.draw(GameState.graphics, dialogImages[0], screenWidth / 2, screenHeight / 2, screenWidth, TextUtil.lineHeight() + 20, 3);
		GameState.graphics.setClip(0, 0, screenWidth, screenHeight);
		ImageDrawer.draw(GameState.graphics, text, screenWidth / 2, screenHeight / 2, textColor, 1785939, 3);

		if (isActionHeld(16416) || isActionHeld(32768))
			result = true;
		else if (TouchWheel.consumePendingTap(0, 0, screenWidth, screenHeight))
			result = true;
		return result;
	}


	private static void applyTierEffect(BossState boss, int tier) {
		// Tiers map in pairs (8 to 10 share one) to a phase. Other tiers leave the boss untouched.
		switch (tier) {
			case 0:
			case 1:
				boss.flags[0] = true;
				boss.setPhase(3, 0);
				return;
			case 2:
			case 3:
				boss.flags[0] = true;
				boss.setPhase(2, 0);
				return;
			case 4:
			case 5:
				boss.flags[0] = true;
				boss.setPhase(19, 0);
				return;
			case 6:
			case 7:
				boss.flags[0] = true;
				boss.setPhase(62, 0);
				return;
			case 8:
			case 9:
			case 10:
				boss.flags[0] = true;
				boss.setPhase(67, 0);
				break;
			default:
				break;
		}
	}

	/**
	 * One row per entry of ids. Row i draws frame i of images[34], whose width is cut into thirds.
	 */
	private static void drawItemList(int x, int y, String ids[]) {
		int textWidth = screenWidth - 320;
		ImageDrawer.draw(GameState.graphics, Resources.images[4], x + screenWidth / 2, y + 140 - 3 * 15, textWidth, 140, 3);
		for (int i = 0; i < ids.length; i++) {
			ImageDrawer.draw(GameState.graphics, Resources.images[3], x + 5, y + 30 + i * (Resources.images[3].getHeight() + 10), 0);

			ImageDrawer.draw(GameState.graphics, Resources.images[34], x + Resources.images[3].getWidth() - Resources.images[34].getWidth() / 3, y + 30 + i * (Resources.images[3].getHeight() + 10) + 5, i * Resources.images[34].getWidth() / 3, 0, Resources.images[34].getWidth() / 3, Resources.images[34].getHeight(), 0, 20);

			if (currentItemIndex == i) {
				ImageDrawer.draw(GameState.graphics, Resources.images[23], x + Resources.images[3].getWidth() - Resources.images[23].getWidth() + 5, y + 30 + currentItemIndex * (Resources.images[3].getHeight() + 10) - 1, 0);
				ImageDrawer.draw(GameState.graphics, Resources.images[24], x + screenWidth / 2, y + 70 - 20 + currentItemIndex * (Resources.images[3].getHeight() + 10), screenWidth - textWidth - 20, Resources.images[24].getHeight(), 3);
			}
			GameState.graphics.setClip(0, 0, screenWidth, screenHeight);
			// The level is shown as an extra amount above 1: level 3 reads " + 2", level 1 shows
			// no suffix.
			ImageDrawer.draw(GameState.graphics, ids[i] + (SkillData.skillTable[i][1] - 1 > 0 ? " + " + (SkillData.skillTable[i][1] - 1) : ""), x + screenWidth / 2, y + 70 - 20 + i * (Resources.images[3].getHeight() + 10), 16777215, 3);
		}

		for (int i = 0; i < ids.length; i++) {
			if (TouchWheel.consumePendingTap(x + Resources.images[3].getWidth() - Resources.images[23].getWidth() + 5, y + 40 + i * (Resources.images[3].getHeight() + 10) - 1, Resources.images[23].getWidth() + screenWidth - textWidth - 20, Resources.images[3].getHeight())) {
				// The first tap selects a row. A tap on the selected row sets dropTimer to 1.
				if (currentItemIndex != i) {
					currentItemIndex = i;
					choiceBox.reset(false);
				} else {
					choiceBox.reset(false);
					dropTimer = 1;
				}
			}
		}

		ImageDrawer.draw(GameState.graphics, Resources.images[28], x + screenWidth / 2, y + 140 - 3 * 15 + 70 + Resources.images[28].getHeight() / 2, 1, 3);
		int textHeight = (screenHeight - 30 - 140 - Resources.images[28].getHeight() - 30) + 11 - 18;
		ImageDrawer.draw(GameState.graphics, Resources.images[1], x + screenWidth / 2, y + 140 - 3 * 15 + 140 + Resources.images[28].getHeight() - 18, textWidth, textHeight, 3);
		String message = null;
		message = ButtonLayer.formatItem(SkillData.skillTable[currentItemIndex][0], SkillData.skillTable[currentItemIndex][1], false, false, -1, -1, -1, false);

		GameState.graphics.setClip(0, 0, screenWidth, screenHeight);
		choiceBox.draw(GameState.graphics, message, 16777215, x + textWidth / 2 + 10, y + 30 + 140 + Resources.images[28].getHeight() + 10 - 18, textWidth - TextUtil.margin(), textHeight);
		// Enter on fully shown text restarts the box.
		if (!choiceBox.isHidden() && choiceBox.isComplete() && Keys.isPressed('\r') && !choiceBox.isBusy()) {
			choiceBox.reset(false);
		}
	}

	private static void drawAttributeList(int x, int y) {
		int textWidth = screenWidth - 320;
		int realTextWidth = textWidth - 20;
		int highlightHeight = Resources.images[24].getHeight();
		int row_height = Resources.images[3].getHeight() + 10;
		GameState.graphics.setClip(0, 0, screenWidth, screenHeight);
		ImageDrawer.draw(GameState.graphics, Resources.images[4], x + screenWidth / 2, y + 75 + 30, textWidth, 150, 3);
		// Each item has three slots: locked shows a lock, filled shows its gem icon and tier name,
		// and an unlocked empty slot shows the fixed placeholder text.
		for (int i = 0; i < 3; i++) {
			ImageDrawer.draw(GameState.graphics, Resources.images[3], x, y + 40 + i * (Resources.images[3].getHeight() + 10), 0);
			if (!attributeUnlocked[currentItemIndex][i]) {
				ImageDrawer.draw(GameState.graphics, Resources.images[33], x + Resources.images[3].getWidth() - Resources.images[23].getWidth() + 5, y + 40 + Resources.images[3].getHeight() / 2 + i * row_height, 6);
			} else if (SkillData.hasAttribute(currentItemIndex, i)) {
				ButtonLayer.drawIcon(GameState.graphics, Resources.images[8], x + Resources.images[23].getWidth() + 9, y + 40 + Resources.images[3].getHeight() / 2 + i * row_height, SkillData.attributeTable[currentItemIndex][i][0], 6);
			}
			if (itemRow == i) {
				ImageDrawer.draw(GameState.graphics, Resources.images[23], x + Resources.images[3].getWidth() - Resources.images[23].getWidth(), y + 40 + itemRow * row_height - 2, 20);
				ImageDrawer.draw(GameState.graphics, Resources.images[24], x + screenWidth / 2, y + 75 - 10 + itemRow * row_height, realTextWidth, highlightHeight, 3);
			}
			if (attributeUnlocked[currentItemIndex][i]) {
				GameState.graphics.setClip(0, 0, screenWidth, screenHeight);
				if (SkillData.hasAttribute(currentItemIndex, i)) {
					ImageDrawer.draw(GameState.graphics, ButtonLayer.tierName(SkillData.attributeTable[currentItemIndex][i][0]), x + screenWidth / 2, y + 75 - 10 + i * row_height + 1, 16777215, 3);
				} else {
					ImageDrawer.draw(GameState.graphics, "无镶嵌", x + screenWidth / 2, y + 75 - 10 + i * row_height + 1, 16777215, 3);
				}
			}
		}

		for (int i = 0; i < 3; i++) {
			if (TouchWheel.consumePendingTap(x + Resources.images[3].getWidth() - Resources.images[23].getWidth() + 1, y + 40 + i * row_height - 1, Resources.images[23].getWidth() + realTextWidth, Resources.images[23].getHeight())) {
				if (itemRow != i) {
					itemRow = i;
				} else if (attributeUnlocked[currentItemIndex][itemRow]) {
					enhanceItem = currentItemIndex;
					if (SkillData.hasAttribute(currentItemIndex, itemRow)) {
						bossPhase = 0;
						dropTimer = 7;
					} else {
						setMode(3);
						lastSlot = 1;
						dropTimer = 0;
						activePanel = 1;
						gemIds = null;
					}
				}
				// Both text boxes restart after any tap so the new text is shown from the start.
				choiceBox.reset(false);
				menu.reset(false);
			}
		}

		String noAttribute = "无属性";
		// Slot unlock levels step by 3: slot 0 at +0, slot 1 at +3, slot 2 at +6.
		String needText = "需强化" + attributeNames[currentItemIndex] + "至 +" + (itemRow * 3) + "后开启";
		ImageDrawer.draw(GameState.graphics, Resources.images[28], x + screenWidth / 2, y + 75 + 10 + 75 + Resources.images[28].getHeight(), 1, 3);
		int textHeight = screenHeight - 30 - 150 - Resources.images[28].getHeight() - 30 - 3;
		ImageDrawer.draw(GameState.graphics, Resources.images[1], x + screenWidth / 2, y + 75 + 10 + 150 + Resources.images[28].getHeight() - 3, textWidth, textHeight, 3);
		String message = null;

		GameState.graphics.setClip(0, 0, screenWidth, screenHeight);
		if (attributeUnlocked[currentItemIndex][itemRow]) {
			if (SkillData.hasAttribute(currentItemIndex, itemRow)) {
				message = ButtonLayer.formatItem(SkillData.attributeTable[currentItemIndex][itemRow][0], 1, true, false);
				choiceBox.draw(GameState.graphics, message, 16777215, x + textWidth / 2 + 10, y + 30 + 150 + 3 + 5 + Resources.images[28].getHeight() - 3, textWidth - 16, textHeight - 16);
				if (choiceBox.isComplete() && Keys.isPressed('\r') && !choiceBox.isBusy()) {
					choiceBox.reset(false);
				}
			} else {
				ImageDrawer.draw(GameState.graphics, noAttribute, x + textWidth / 2 + 10, y + 30 + 150 + 3 + 5 + Resources.images[28].getHeight() - 3, 16777215, 0);
			}
		} else {
			menu.draw(GameState.graphics, needText, 16777215, x + textWidth / 2 + 10, y + 30 + 150 + 3 + 5 + Resources.images[28].getHeight() - 3, textWidth - 20, 70);
			if (!menu.isHidden() && menu.isComplete() && Keys.isPressed('\r') && !menu.isBusy()) {
				menu.reset(false);
			}
		}
	}

	/**
	 * min_width is the top y, height the row pitch less 10, and width the menu width. groundY is
	 * the menu's x.
	 */
	private static int drawVerticalMenu(String options[], int min_width, int width, int height, int key_pos) {
		for (int i = 0; i < options.length; i++) {
			ImageDrawer.draw(GameState.graphics, Resources.images[26], groundY, min_width + i * (height + 10), 0);
			if (key_pos == i) {
				ImageDrawer.draw(GameState.graphics, Resources.images[27], groundY, min_width + key_pos * (height + 10), 0);
			}
			GameState.graphics.setClip(0, 0, screenWidth, screenHeight);
			ImageDrawer.draw(GameState.graphics, options[i], groundY + width / 2 + 9, min_width + i * (height + 10) + height / 2, 16777215, 10);
		}

		// slide the menu in from the right edge
		if (groundY > 640 - (width + 4)) {
			// Slides 10 px a frame. On the frame it passes the stop x, it is snapped back to that
			// x.
			groundY -= 10;
		} else {
			groundY = 640 - (width + 4);
		}
		for (int i = 0; i < options.length; i++) {
			if (TouchWheel.consumePendingTap(groundY, min_width + i * (height + 10), Resources.images[27].getWidth(), Resources.images[27].getHeight())) {
				// As in the lists, the first tap selects and a second tap on the same row picks
				// it. Only rows 0 to 2 can be returned.
				if (bossPhase != i) {
					bossPhase = i;
				} else {
					switch (bossPhase) {
						case 0: {
							return 0;
						}
						case 1: {
							return 1;
						}
						case 2: {
							return 2;
						}
						default:
							break;
					}
				}
			}
		}
		if (isActionHeld(1028)) {
			if (bossPhase > 0) {
				bossPhase--;
			} else {
				bossPhase = options.length - 1;
			}
		} else if (isActionHeld(2304)) {
			if (bossPhase < options.length - 1) {
				bossPhase++;
			} else {
				bossPhase = 0;
			}
		} else if (isActionHeld(49184)) {
			switch (bossPhase) {
				case 0: {
					return 0;
				}
				case 1: {
					return 1;
				}
				case 2: {
					return 2;
				}
				default:
					break;
			}
		} else if (isActionHeld(65536)) {
			// Back returns 3 and -1 means nothing chosen this frame, so neither may be used as
			// option indexes.
			return 3;
		}
		return -1;
	}

	private static void resetScrollX() {
		// Starts 10 px right of x 640 so the next drawVerticalMenu call slides the menu in.
		groundY = 640 + 10;
	}
}
