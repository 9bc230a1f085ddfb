package main;

import unnamed.ButtonLayer;
import unnamed.GameInfo;
import unnamed.ImageDrawer;
import unnamed.Keys;
import unnamed.Resources;
import unnamed.SkillData;
import unnamed.TextRenderer;
import unnamed.TouchWheel;

public final class GameCanvas extends GameState {
    public static int screenWidth;
    public static int screenHeight;
    public static DialogBox dialog;
    public static TextRenderer menu;
    static int frameCounter;
    public static int activePanel;
    private static int[] gemIds;
    private static int currentItemIndex;
    private static int dropTimer;
    private static int enhanceItem;
    private static int bossPhase;
    private static String[] attributeNames;
    private static TextRenderer choiceBox;
    public static boolean[][] attributeEnabled;
    private static int itemRow;
    private static int groundY;
    private static int lastSlot;
    private static int[] selectedIndex;
    private static int itemIndex;
    private static int animOffset;
    private static int animStep;
    private static int animTicks;
    public static boolean autoFire;
    public static boolean confirmed;

    /**
     * Runs once per frame. activePanel picks the step of the flow (0 to 10), and each case below
     * moves it on or leaves the screen.
     */
    private static void updateBuyScreen() {
        // Panels 4 and above use prompt mode 5, and lower panels use 2.
        int buttonMode = activePanel > 3 ? 5 : 2;
        String backLabel = "返回";
        String okLabel = "确定";
        if (drawButtonPrompt(buttonMode, okLabel, backLabel, false)) {
            return;
        }
        int[] offsets = getCenterOffsets();
        int originX = offsets[0];
        int originY = offsets[1];
        int areaWidth = offsets[2];
        // The list holds at most the first 4 entries of item list 14 for the current tab. It is
        // refetched lazily whenever something sets gemIds to null.
        if (gemIds == null) {
            gemIds = GameInfo.copyRange(GameInfo.getItemList(14, currentItemIndex), 0, 4);
        }

        boolean keysEnabled = activePanel == 0;
        boolean showTabs = activePanel < 4;
        int listTop = originY + 50;
        // -1 while nothing has been chosen, 0 to confirm, 1 to leave
        int action;
        // Tapping the tab that is already current breaks out with action 0, which skips the key
        // handling for this frame. Tapping any other tab switches to it and drops back to panel 0.
        tabs: {
            if (showTabs) {
                int height = Resources.images[3].getHeight();
                // With lastSlot 1, only one tab is drawn, showing the current tab's frame, and tab
                // taps are not read.
                if (lastSlot != 1) {
                    for (int tab = 0; tab < 3; tab++) {
                        ImageDrawer.drawImage(graphics, Resources.images[3], 0, listTop + tab * (height + 5), 0);
                        // images[34] holds three frames side by side, and tab n shows the frame at
                        // n * width / 3.
                        ImageDrawer.drawImageRegion(graphics, Resources.images[34],
                                Resources.images[3].getWidth() - Resources.images[34].getWidth() / 3 - 5,
                                listTop + tab * (height + 5) + 5, tab * Resources.images[34].getWidth() / 3, 0,
                                Resources.images[34].getWidth() / 3, Resources.images[34].getHeight(), 0, 20);
                        if (currentItemIndex == tab) {
                            ImageDrawer.drawImage(graphics, Resources.images[23],
                                    Resources.images[3].getWidth() - Resources.images[23].getWidth(),
                                    listTop + currentItemIndex * (height + 5) - 1, 0);
                        }
                    }

                    for (int tab = 0; tab < 3; tab++) {
                        if (TouchWheel.consumePendingTap(Resources.images[3].getWidth() - Resources.images[23].getWidth(),
                                listTop + tab * (height + 5) - 1, Resources.images[23].getWidth(),
                                Resources.images[23].getHeight())) {
                            if (currentItemIndex == tab) {
                                action = 0;
                                break tabs;
                            }

                            currentItemIndex = tab;
                            activePanel = 0;
                            gemIds = null;
                            choiceBox.setActive(false);
                            menu.setActive(false);
                        }
                    }
                } else {
                    ImageDrawer.drawImage(graphics, Resources.images[3], 0, listTop + 0 * (height + 5), 0);
                    ImageDrawer.drawImageRegion(graphics, Resources.images[34],
                            Resources.images[3].getWidth() - Resources.images[34].getWidth() / 3 - 5,
                            listTop + 0 * (height + 5) + 5, currentItemIndex * Resources.images[34].getWidth() / 3, 0,
                            Resources.images[34].getWidth() / 3, Resources.images[34].getHeight(), 0, 20);
                }

                // Keys act only in panel 0. The first mask steps toward tab 0 and the second
                // toward tab 2, clamped to 0..2. Both clear gemIds so the new tab's list loads
                // next frame.
                if (keysEnabled) {
                    if (isActionHeld(1028)) {
                        if (currentItemIndex > 0) {
                            --currentItemIndex;
                        } else {
                            currentItemIndex = 0;
                        }

                        gemIds = null;
                        choiceBox.setActive(false);
                        menu.setActive(false);
                        action = -1;
                    } else if (isActionHeld(2304)) {
                        if (currentItemIndex < 2) {
                            ++currentItemIndex;
                        } else {
                            currentItemIndex = 2;
                        }

                        gemIds = null;
                        choiceBox.setActive(false);
                        menu.setActive(false);
                        action = -1;
                    } else if (isActionHeld(49184)) {
                        action = 0;
                    } else if (isActionHeld(65536)) {
                        action = 1;
                    } else {
                        action = -1;
                    }
                } else {
                    action = -1;
                }
            } else {
                action = -1;
            }
        }

        // resetSelection() nulls gemIds, so every GameInfo.purchase(gemIds[selectedIndex[0]], ...)
        // below has to run before resetSelection() in the same branch, or it would index a null
        // array.
        selectedIndex = layoutRect(gemIds, originX + (screenWidth - 320) / 2, originY + 50, 320, 128, activePanel == 1);
        int highlightedItem = -1;
        if ((activePanel == 1 || activePanel == 3 || activePanel == 6) && gemIds != null) {
            // The list can be shorter than 4, so an index past its end means nothing is
            // highlighted.
            highlightedItem = selectedIndex[0] < gemIds.length ? gemIds[selectedIndex[0]] : -1;
        }

        // The flag is true in panels 0 to 3 and false in 4 to 10.
        drawIconAt(Resources.images[1], highlightedItem, originX + areaWidth / 2, originY + screenHeight - 30, 340, 130,
                activePanel != 4 && activePanel != 5 && activePanel != 6 && activePanel != 7
                        && activePanel != 8 && activePanel != 9 && activePanel != 10, 33);
        // From panel 4 on, this image sits 12 pixels lower.
        ImageDrawer.drawImage(graphics, Resources.images[28], screenWidth / 2,
                originY + 40 + 128 + Resources.images[28].getHeight() / 2 + (activePanel < 4 ? 0 : 12), 3);
        System.out.println("BuyState = " + activePanel);
        // Shift binds looser than subtraction, so this is (screenWidth - 340) / 2, the left edge
        // of a centred 340-wide menu; a 480-wide screen gives 70.
        int slotMenuX = screenWidth - 340 >> 1;
        int choice;
        switch(activePanel) {
        case 0:
            // Action 0 opens the list in panel 1. Action 1 leaves the screen and clears lastSlot
            // and the selection.
            if (action == 0) {
                activePanel = 1;
                return;
            }

            if (action == 1) {
                lastSlot = -1;
                selectedIndex = null;
                setMode(0);
                menu.setActive(false);
                choiceBox.setActive(false);
            }
            break;
        case 1:
            // Panel 1 adds nothing here. layoutRect above is interactive only in this panel.
            return;
        case 2:
            // Panel 2 lasts a single frame, then returns to panel 1 with the menu closed.
            activePanel = 1;
            menu.setActive(false);
            return;
        case 3:
            // The option menu is shown only when the second selection value is not 1.
            if (selectedIndex[1] != 1) {
                String[] options = new String[]{"镶嵌", "丢弃", "取消"};
                if ((choice = drawVerticalMenu(options, originY + 64, Resources.images[26].getWidth(), Resources.images[26].getHeight(), bossPhase)) == 0) {
                    // lastSlot decides where confirming goes: 0 to panel 6, 1 to panel 8 after
                    // purchasing into itemRow, 2 leaves through setMode(2), and any other value,
                    // such as -1, to panel 4.
                    if (lastSlot == 0) {
                        activePanel = 6;
                    } else if (lastSlot == 1) {
                        activePanel = 8;
                        GameInfo.purchase(gemIds[selectedIndex[0]], itemRow);
                    } else if (lastSlot == 2) {
                        setMode(2);
                        dropTimer = 3;
                        currentItemIndex = enhanceItem;
                    } else {
                        activePanel = 4;
                    }

                    choiceBox.setActive(false);
                    resetSelection();
                } else if (choice == 1) {
                    // Discarding sets the item level to -1 and returns to the list at row 0.
                    GameInfo.setItemLevel(gemIds[selectedIndex[0]], -1);
                    resetSelection();
                    itemRow = 0;
                    activePanel = 1;
                } else if (choice == 2 || choice == 3) {
                    activePanel = 2;
                    resetSelection();
                }
            }
            break;
        case 4:
            choice = drawSlotMenu(slotMenuX, 40, 340, 150, true);
            if (choice == 0) {
                // Confirming a disabled row only clears the selection. An unlocked row asks for
                // replacement (panel 5) unless lastSlot is 1 or more. A free row is filled and
                // moves to panel 9.
                if (attributeEnabled[currentItemIndex][itemRow]) {
                    if (SkillData.isUnlocked(currentItemIndex, itemRow)) {
                        if (lastSlot < 1) {
                            activePanel = 5;
                        } else {
                            itemRow = 0;
                            activePanel = 1;
                            lastSlot = 0;
                        }
                    } else {
                        GameInfo.purchase(gemIds[selectedIndex[0]], itemRow);
                        activePanel = 9;
                    }
                }

                resetSelection();
                choiceBox.setActive(false);
                menu.setActive(false);
            } else if (choice == 1) {
                itemRow = 0;
                activePanel = 1;
                animOffset = 0;
                animStep = 0;
                animTicks = 0;
                resetSelection();
                choiceBox.setActive(false);
            }
            break;
        case 5:
            drawSlotMenu(slotMenuX, 40, 340, 150, true);
            choice = dialog.showTitledDialog("替换新的宝石会摧毁以前的宝石是否继续镶嵌？", "确定", "取消");
            if (choice == 1) {
                // The dialog returns 1 for its first button and 2 for its second. On cancel with
                // lastSlot below 1, the state still moves to panel 9, but nothing is purchased.
                if (lastSlot < 1) {
                    // gemIds may still be null on this frame, since the previous frame's
                    // resetSelection() cleared it.
                    if (gemIds != null) {
                        GameInfo.purchase(gemIds[selectedIndex[0]], itemRow);
                    }

                    activePanel = 9;
                } else if (lastSlot >= 1) {
                    activePanel = 1;
                    animOffset = 0;
                    animStep = 0;
                    animTicks = 0;
                }

                resetSelection();
                choiceBox.setActive(false);
            } else if (choice == 2) {
                if (lastSlot < 1) {
                    activePanel = 9;
                } else {
                    activePanel = 8;
                }

                animOffset = 0;
                animStep = 0;
                animTicks = 0;
                resetSelection();
                choiceBox.setActive(false);
            }
            break;
        case 6:
            if ((choice = drawSlotMenu(slotMenuX, 40, 340, 150, true)) == 0) {
                if (attributeEnabled[currentItemIndex][itemRow]) {
                    if (SkillData.isUnlocked(currentItemIndex, itemRow)) {
                        activePanel = 5;
                    } else {
                        GameInfo.purchase(gemIds[selectedIndex[0]], itemRow);
                        activePanel = 7;
                    }
                }

                choiceBox.setActive(false);
                menu.setActive(false);
                resetSelection();
            } else if (choice == 1) {
                animOffset = 0;
                animStep = 0;
                animTicks = 0;
                activePanel = 1;
                itemRow = 0;
                resetSelection();
                choiceBox.setActive(false);
                menu.setActive(false);
            }
            break;
        case 7:
            if ((choice = drawSlotMenu(slotMenuX, 40, 340, 150, true)) == 0 || choice == 1) {
                if (attributeEnabled[currentItemIndex][itemRow]) {
                    // After this round with lastSlot 1, it becomes 2, so the next confirm in panel
                    // 3 leaves through setMode(2).
                    if (lastSlot == 1) {
                        lastSlot = 2;
                    }

                    itemRow = 0;
                    activePanel = 1;
                    animOffset = 0;
                    animStep = 0;
                    animTicks = 0;
                    resetSelection();
                    choiceBox.setActive(false);
                }
            }
            break;
        case 8:
            if ((choice = drawSlotMenu(slotMenuX, 40, 340, 150, true)) == 0) {
                if (attributeEnabled[currentItemIndex][itemRow]) {
                    if (SkillData.isUnlocked(currentItemIndex, itemRow)) {
                        activePanel = 5;
                    } else {
                        activePanel = 2;
                    }
                }

                resetSelection();
                choiceBox.setActive(false);
                menu.setActive(false);
            } else if (choice == 1) {
                // Cancelling here leaves the screen through setMode(2) with tab 0, lastSlot -1 and
                // dropTimer 0.
                currentItemIndex = 0;
                lastSlot = -1;
                setMode(2);
                dropTimer = 0;
            }
            break;
        case 9:
            if ((choice = drawSlotMenu(slotMenuX, 40, 340, 150, true)) == 0) {
                if (attributeEnabled[currentItemIndex][itemRow]) {
                    itemRow = 0;
                    activePanel = 1;
                    lastSlot = -1;
                    animOffset = 0;
                    animStep = 0;
                    animTicks = 0;
                }

                choiceBox.setActive(false);
                menu.setActive(false);
                resetSelection();
            } else if (choice == 1) {
                animOffset = 0;
                animStep = 0;
                animTicks = 0;
                lastSlot = -1;
                itemRow = 0;
                activePanel = 1;
                choiceBox.setActive(false);
                menu.setActive(false);
                resetSelection();
            }
            break;
        default:
            break;
        }
    }

    /**
     * This does not close choiceBox, so callers that need it closed do so themselves.
     */
    private static void resetSelection() {
        groundY = 650;
        bossPhase = 0;
        gemIds = null;
        menu.setActive(false);
    }

    // Returns 0 when the selected slot is confirmed, 1 when cancelled, -1 otherwise.
    private static int drawSlotMenu(int x, int y, int width, int height, boolean modal) {
        int rowHeight = Resources.images[24].getHeight();
        int slotHeight = Resources.images[3].getHeight();
        ImageDrawer.drawImageScaled(graphics, Resources.images[4], x, 40, 340, 150, 0);

        // A disabled slot shows images[33]. An unlocked slot shows the frame for its first level
        // cost.
        for (int slot = 0; slot < 3; ++slot) {
            ImageDrawer.drawImage(graphics, Resources.images[3], 0, 50 + slot * (slotHeight + 10), 0);
            if (!attributeEnabled[currentItemIndex][slot]) {
                ImageDrawer.drawImage(graphics, Resources.images[33], Resources.images[3].getWidth() - Resources.images[23].getWidth() + 5, 50 + slot * (slotHeight + 10) + Resources.images[3].getHeight() / 2, 6);
            } else if (SkillData.isUnlocked(currentItemIndex, slot)) {
                ButtonLayer.drawFrame(graphics, Resources.images[8], Resources.images[23].getWidth() + 9, 50 + slot * (slotHeight + 10) + Resources.images[3].getHeight() / 2, SkillData.levelCosts[currentItemIndex][slot][0], 6);
            }

            if (itemRow == slot) {
                ImageDrawer.drawImage(graphics, Resources.images[23], Resources.images[3].getWidth() - Resources.images[23].getWidth(), 50 + itemRow * (slotHeight + 10) - 2, 20);
                ImageDrawer.drawImageScaled(graphics, Resources.images[24], screenWidth / 2, 50 + itemRow * (slotHeight + 10) + Resources.images[24].getHeight() / 2, 320, rowHeight, 3);
            }

            if (attributeEnabled[currentItemIndex][slot]) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (SkillData.isUnlocked(currentItemIndex, slot)) {
                    ImageDrawer.drawText(graphics, ButtonLayer.getLabel(SkillData.levelCosts[currentItemIndex][slot][0]), screenWidth / 2, 50 + slot * (slotHeight + 10) + rowHeight / 2, 0xFFFFFF, 3);
                } else {
                    ImageDrawer.drawText(graphics, "可镶嵌", screenWidth / 2, 50 + slot * (slotHeight + 10) + rowHeight / 2, 0xFFFFFF, 3);
                }
            }
        }

        // As with the tabs, a tap on a different row only moves the cursor, and a tap on the
        // current row confirms it.
        for (int slot = 0; slot < 3; ++slot) {
            if (TouchWheel.consumePendingTap(Resources.images[3].getWidth() - Resources.images[23].getWidth() + 1, 50 + slot * (slotHeight + 10) - 1,
                    Resources.images[3].getWidth() + 320, Resources.images[3].getHeight())) {
                if (itemRow == slot) {
                    return 0;
                }

                itemRow = slot;
                choiceBox.setActive(false);
            }
        }

        String noAttributeText = "无属性";
        // The unlock level grows by 3 per row: row 0 reads +0, row 1 +3, row 2 +6.
        String lockedText = new StringBuffer("需强化").append(attributeNames[currentItemIndex]).append("至 +").append(itemRow * 3).append("后开启").toString();
        // For a 640-high screen and a 20-high images[28], this gives 640 - 40 - 150 - 20 - 30 + 11
        // - 12 = 399.
        int infoHeight = screenHeight - 40 - 150 - Resources.images[28].getHeight() - 30 + 11 - 12;
        ImageDrawer.drawImageScaled(graphics, Resources.images[1], screenWidth / 2, 265 + Resources.images[28].getHeight() / 2 - 18, 340, infoHeight, 3);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (attributeEnabled[currentItemIndex][itemRow]) {
            if (SkillData.isUnlocked(currentItemIndex, itemRow)) {
                String description = ButtonLayer.formatValue(SkillData.levelCosts[currentItemIndex][itemRow][0], 1, true, false);
                choiceBox.drawText(graphics, description, 16777215, 180, 170 + Resources.images[28].getHeight() + 10 + 12, 284, infoHeight - 20);
                // The text box closes only once its text is done, key 13 is pressed and it is not
                // busy.
                if (choiceBox.isDone() && Keys.isKeyPressed(13) && !choiceBox.isBusy()) {
                    choiceBox.setActive(false);
                }
            } else {
                ImageDrawer.drawText(graphics, noAttributeText, 180, 170 + Resources.images[28].getHeight() + 10 + 12, 16777215, 0);
            }
        } else {
            choiceBox.drawText(graphics, lockedText, 16777215, 180, 170 + Resources.images[28].getHeight() + 10 + 12, 294, infoHeight - 20);
            if (choiceBox.isDone() && Keys.isKeyPressed(13) && !choiceBox.isBusy()) {
                choiceBox.setActive(false);
            }
        }

        // The cursor is clamped to rows 0..2. Closing choiceBox makes the text for the new row
        // start over.
        if (isActionHeld(1028)) {
            if (itemRow > 0) {
                --itemRow;
            } else {
                itemRow = 0;
            }

            choiceBox.setActive(false);
        } else if (isActionHeld(2304)) {
            if (itemRow < 2) {
                ++itemRow;
            } else {
                itemRow = 2;
            }

            choiceBox.setActive(false);
        } else {
            // Confirm and cancel are read only on frames where the cursor did not move.
            if (isActionHeld(49184)) {
                return 0;
            }

            if (isActionHeld(65536)) {
                return 1;
            }
        }

        return -1;
    }

    /**
     * Stores the lowest index whose item id is 49, so a duplicate later on is ignored. It stays -1
     * when the count is 0 or nothing matches.
     */
    public static void findItemIndex() {
        itemIndex = -1;
        int count = GameInfo.getCount();

        for (int index = 0; index < count; ++index) {
            if (GameInfo.getItemId(index) == 49) {
                itemIndex = index;
                return;
            }
        }

    }

}
