/*
 * Runs a score-upload flow as a per-frame state machine: show() arms it, updateAndDraw() draws the
 * panel for the current state and reacts to held keys, and handleResponse() moves the state when a
 * reply or a timeout arrives. Most panels use a pair of states: the first waits for the text to
 * finish, and the second accepts input. State 6 waits for a reply, and states 9 and 10 compare the
 * server's best score with the local one. checkTimeout() turns a reply that never comes into a
 * failed response. drawRankings() renders the list fetched by requestRankings() and goes back to
 * screen 5.
 */
package main;

import unnamed.TextUtil;
import unnamed.TextRenderer;
import unnamed.CommunityClient;
import unnamed.SkillData;
import unnamed.ImageDrawer;
import unnamed.GameCore;

public final class ScoreUploadScreen {
    /**
     * Client for the network calls; this screen is passed to its constructor.
     */
    private CommunityClient connection;
    
    /**
     * When false, show() returns without opening the panel.
     */
    public static boolean enabled = true;
    
    /**
     * Static so that the static show() can reset it; values 0 to 11 select the branch that
     * updateAndDraw runs.
     */
    private static int state = 0;
    
    /**
     * Set by the cancel branches so that the current frame returns true once; it is cleared in the
     * same call.
     */
    private boolean closeRequested = false;
    
    private String scoreMessage = "战斗力评分等同于积分，属性越高战斗力评分越高\n";
    
    /**
     * Rows parsed from the ranking reply; column 0 is drawn at mid-screen and column 1 in the
     * clipped right column. It is null until a list arrives and after the list is left.
     */
    private String[][] rankings;
    
    /**
     * -1 before any ranking reply, 0 after a failed one, 1 after an empty one; chooses the message
     * drawRankings shows while rankings is null.
     */
    private int rankingStatus = -1;
    
    // Horizontal scroll offsets for names that do not fit
    private int[] nameScrollOffsets = new int[11];
    
    /**
     * One direction shared by all rows, so the first row to pass its limit reverses the scrolling
     * of every row.
     */
    private boolean scrollingLeft = true;
    
    /**
     * Indexed by the 1-based row number, so slots 1 to 10 are used; an entry stays true once set.
     */
    private boolean[] nameOverflow = new boolean[11];
    
    static boolean visible = false;
    
    /**
     * Score of the server record, read in state 9; it is -1 when getRecord gives null.
     */
    private int bestScore = 0;
    
    private long timeoutTicks;
    
    /**
     * Response type that checkTimeout will report as failed; -1000 means nothing is pending.
     */
    private int pendingResponse;

    public ScoreUploadScreen() {
        connection = new CommunityClient(cMIDlet.instance, cMIDlet.canvas.display, cMIDlet.canvas, this, 240, '\u0140', -6, -7, 111, 117, "");
    }

    /**
     * Draws one frame for the current state and handles that frame's keys. It returns true on the
     * frame a cancel closes the panel through closeRequested, and otherwise returns visible, so a
     * caller can keep calling while the result is true.
     */
    public final boolean updateAndDraw() {
        
        if (visible) {
            ImageDrawer.clear(GameState.graphics, 536648);
            
            // The panel's top is half the leftover space. A screen of 320
            // gives height 200 from y 60 to 260; a screen of 208 gives height 168 from y 20 to
            // 188.
            int panelHeight = GameCanvas.screenHeight > 220 ? 200 : GameCanvas.screenHeight - 40;
            
            switch (state) {
                case 0:
                case 1: {
                    // Show score upload confirmation dialog
                    StringBuffer msg = new StringBuffer();
                    msg.append("积分获得条件：\n").append(scoreMessage).append("您目前获得的积分：").append(SkillData.getScore()).append("分。\n上传积分即可保存至社区并与其他QQ玩家分享。");
                    drawMessagePanel(msg.toString(), GameCanvas.screenWidth, panelHeight, GameCanvas.screenHeight - panelHeight >> 1);
                    
                    // Keys are read only after the text box has shown all text and stopped
                    // scrolling. The first such frame only moves from 0 to 1, so a key is read no
                    // earlier than the next frame.
                    if (GameCanvas.textBox.isFullyShown() && !GameCanvas.textBox.isScrolling()) {
                        TextRenderer.drawSoftKeys(GameState.graphics, "免费上传", "取消");
                        if (state == 1) {
                            if (GameCanvas.isActionHeld(32768)) {
                                // Waits in state 6. pendingResponse 3 with the tick count at 0 arms
                                // checkTimeout before the request goes out, so a reply that comes
                                // at once disarms it, and no reply counts as a failed response 3
                                // and leads to state 4.
                                state = 6;
                                pendingResponse = 3;
                                timeoutTicks = 0L;
                                connection.submitScore(SkillData.getScore(), "", 0, 0, "", "", "");
                                GameCanvas.textBox.reset(false);
                            } else if (GameCanvas.isActionHeld(65536)) {
                                // Setting both flags makes this frame return true and later frames
                                // return false.
                                closeRequested = true;
                                visible = false;
                                GameCanvas.textBox.reset(false);
                            }
                        } else {
                            state++;
                        }
                    }
                } break;
                
                case 2:
                case 3: {
                    // Upload success - show QQ community
                    drawMessagePanel("恭喜积分上传成功，您的当前最高分为：" + SkillData.getScore(),
                        GameCanvas.screenWidth, panelHeight, GameCanvas.screenHeight - panelHeight >> 1);
                    
                    if (GameCanvas.textBox.isFullyShown() && !GameCanvas.textBox.isScrolling()) {
                        TextRenderer.drawSoftKeys(GameState.graphics, "QQ社区", "返回游戏");
                        if (state == 3) {
                            if (GameCanvas.isActionHeld(32768)) {
                                // Leaves the panel and switches to the ranking screen.
                                requestRankings();
                            } else if (GameCanvas.isActionHeld(65536)) {
                                closeRequested = true;
                                visible = false;
                                GameCanvas.textBox.reset(false);
                            }
                        } else {
                            state++;
                        }
                    }
                } break;
                
                case 4:
                case 5: {
                    // Upload failed
                    drawMessagePanel("积分上传失败请重试。",
                        GameCanvas.screenWidth, panelHeight, GameCanvas.screenHeight - panelHeight >> 1);
                    
                    if (GameCanvas.textBox.isFullyShown() && !GameCanvas.textBox.isScrolling()) {
                        TextRenderer.drawSoftKeys(GameState.graphics, "确定", "返回游戏");
                        if (state == 5) {
                            if (GameCanvas.isActionHeld(32768)) {
                                // Goes back to state 0, which shows the upload prompt again and
                                // waits for its text to finish before reading keys.
                                state = 0;
                                GameCanvas.textBox.reset(false);
                            } else if (GameCanvas.isActionHeld(65536)) {
                                closeRequested = true;
                                visible = false;
                                GameCanvas.textBox.reset(false);
                            }
                        } else {
                            state++;
                        }
                    }
                } break;
                
                case 6: {
                    // Loading/processing
                    TextRenderer.drawOutlined(GameState.graphics, "积分上传中……",
                        -1, GameCanvas.screenHeight - TextUtil.lineHeight() >> 1, 9387303, 16769194, 20);
                } break;
                
                case 7:
                case 8: {
                    // Score too low message
                    drawMessagePanel("当前积分低于以往最高分，积分上传失败，您的当前最高积分为" + bestScore,
                        GameCanvas.screenWidth, panelHeight, GameCanvas.screenHeight - panelHeight >> 1);
                    
                    if (GameCanvas.textBox.isFullyShown() && !GameCanvas.textBox.isScrolling()) {
                        TextRenderer.drawSoftKeys(GameState.graphics, "QQ社区", "返回游戏");
                        if (state == 8) {
                            if (GameCanvas.isActionHeld(32768)) {
                                requestRankings();
                            } else if (GameCanvas.isActionHeld(65536)) {
                                // Unlike the other cancels, closeRequested stays false, so this
                                // frame returns false; clearKeys(0) is also called here.
                                visible = false;
                                GameCanvas.textBox.reset(false);
                                GameCanvas.clearKeys(0);
                            }
                        } else {
                            state++;
                        }
                    }
                } break;
                
                case 9: {
                    // Get best score from server
                    bestScore = connection.getRecord() != null ? connection.getRecord().score : -1;
                    if (bestScore > 0) {
                        GameCanvas.textBox.reset(false);
                        state = 10;
                    }
                } break;
                
                case 10: {
                    // Compare local vs server score
                    if (bestScore > SkillData.getScore()) {
                        state = 7;
                    } else if (bestScore <= SkillData.getScore()) {
                        state = 2;
                    }
                } break;
                
                case 11: {
                    // Reached after a submission reply with status 0. The panel is drawn for a
                    // single frame, then the screen waits in state 6 while request 1001 is out; a
                    // type-7 reply with status 0 moves it on to 9.
                    drawMessagePanel("积分上传中....",
                        GameCanvas.screenWidth, panelHeight, GameCanvas.screenHeight - panelHeight >> 1);
                    state = 6;
                    connection.sendRequest(1001);
                } break;
            }
            
            // The flag is cleared before returning so that only one call reports the close.
            if (closeRequested) {
                closeRequested = false;
                return true;
            }
        }
        return visible;
    }

    public final void requestRankings() {
        // The ranking list is screen 24; the upload panel closes so that screen is drawn.
        visible = false;
        GameState.screenId = 24;
        // Asks for ranks 1 to 10; the reply handled as type 12 in handleResponse fills rankings.
        this.connection.fetchRankings(1, 10);
    }

    /**
     * Maps a reply to a new state. A null packet, which checkTimeout sends, gives status -1, and
     * every branch treats that as failure: types 3 and 7 go to state 4, and type 12 sets
     * rankingStatus to 0. Any other type only disarms the timeout.
     */
    public final void handleResponse(int responseType, GameCore packet) {
        int status = packet == null ? -1 : packet.getStatus();
        // Any reply disarms checkTimeout, so a reply that came in time is not later reported as
        // a timeout.
        pendingResponse = -1000;
        
        switch (responseType) {
            case 3:
                // Score submission response
                switch (status) {
                    case 0:
                        state = 11;
                        return;
                    default:
                        state = 4;
                        return;
                }
                
            case 7:
                switch (status) {
                    case 0:
                        state = 9;
                        return;
                    default:
                        state = 4;
                        return;
                }
                
            case 12:
                // Ranking list response
                switch (status) {
                    case 0: {
                        // Parse ranking data
                        String data = packet.getData();
                        // Data of length 0 or 1 counts as an empty list and sets rankingStatus to
                        // 1.
                        if (data != null && data.length() > 1) {
                            // Split by "|#|"
                            String[] items = TextRenderer.split(data, "|#|");
                            // The last split item never becomes a row, so n items give n-1 rows.
                            // Each preallocated inner array is then replaced by the split result
                            // of its item.
                            rankings = new String[items.length - 1][2];
                            for (int i = 0; i < items.length - 1; i++) {
                                // Split each item by "|"
                                rankings[i] = TextRenderer.split(items[i], "|");
                            }
                        } else {
                            rankingStatus = 1;
                        }
                    } break;
                    default:
                        rankingStatus = 0;
                        return;
                }
                return;
        }
    }

    /**
     * Draws the ranking screen and handles its keys on every call. Rows are lineHeight + 2 pixels
     * tall, and at most listHeight / rowHeight - 1 rows are shown below the header line. For
     * example, with screen height 320 and lineHeight 16, listHeight is 265 and rowHeight is 18, so
     * 14 - 1 = 13 rows fit.
     */
    public final void drawRankings() {
        ImageDrawer.clear(GameState.graphics, 0);

        // Title bar
        ImageDrawer.fillGradient(GameState.graphics, 0, 0, GameCanvas.screenWidth, 30, new int[]{2059, 16769194, 9387303});
        TextRenderer.drawOutlined(GameState.graphics, "积分榜单", -1, 30 - TextUtil.lineHeight() >> 1, 16777098, 6493184, 20);

        TextRenderer.drawSoftKeys(GameState.graphics, "QQ社区", "返回");

        // Leaves 30 pixels for the title bar above the list and 25 pixels below it.
        int listHeight = GameCanvas.screenHeight - 30 - 25;
        ImageDrawer.fillGradient(GameState.graphics, 0, 30, GameCanvas.screenWidth, listHeight, new int[]{4278645, 14416364, 10542272});
        TextRenderer.drawColoredString(GameState.graphics, "排名", 10158080, 4, 34, 20);
        TextRenderer.drawColoredString(GameState.graphics, "分数", 10158080, GameCanvas.screenWidth >> 1, 34, 24);
        TextRenderer.drawColoredString(GameState.graphics, "QQ昵称", 10158080, (GameCanvas.screenWidth >> 1) + (GameCanvas.screenWidth / 2 - TextUtil.stringWidth("QQ昵称") >> 1), 34, 20);

        if (rankings != null) {
            int rowHeight = TextUtil.lineHeight() + 2;
            int visibleRows = listHeight / rowHeight - 1;
            int rowCount = rankings.length < visibleRows ? rankings.length : visibleRows;
            // Vertical separator just right of the rank column, as tall as the header plus the
            // drawn rows.
            ImageDrawer.drawLine(GameState.graphics, 4 + TextUtil.stringWidth("排名") + 2, 34, 4 + TextUtil.stringWidth("排名") + 2, 34 + (rowCount + 1) * rowHeight, 14109);
            for (int i = 1; i <= rowCount; i++) {
                ImageDrawer.drawLine(GameState.graphics, 4, 34 + i * rowHeight, GameCanvas.screenWidth - 4, 34 + i * rowHeight, 14109);
                GameState.graphics.setColor(0);
                // Rank numbers start at 1 and use anchor 24, TOP|RIGHT in MIDP Graphics, so they
                // end at the right edge of the rank label.
                GameState.graphics.drawString(String.valueOf(i) + ".", 4 + TextUtil.stringWidth("排名"), 35 + i * rowHeight, 24);
                GameState.graphics.drawString(rankings[i - 1][0], GameCanvas.screenWidth >> 1, 35 + i * rowHeight, 24);
                // A name counts as overflowing when its centered start in the right half lies left
                // of x 144. On a 240-wide screen, a 60-pixel name starts at 120 + 30 = 150 and is
                // not marked, while a 90-pixel name starts at 135 and is.
                if ((GameCanvas.screenWidth >> 1) + (GameCanvas.screenWidth / 2 - TextUtil.stringWidth(rankings[i - 1][1]) >> 1) < 144) {
                    nameOverflow[i] = true;
                }
                // Names are clipped to a 90-pixel window that starts 110 pixels from the right
                // edge; the clip is widened again for the next row.
                GameState.graphics.setClip(GameCanvas.screenWidth - 110, 35 + i * rowHeight, 90, rowHeight);
                GameState.graphics.drawString(rankings[i - 1][1],
                                        (GameCanvas.screenWidth >> 1) + (GameCanvas.screenWidth / 2 - TextUtil.stringWidth(rankings[i - 1][1]) >> 1) + (nameOverflow[i] ? nameScrollOffsets[i] : 0),
                                        35 + i * rowHeight, 20);
                GameState.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // Offsets move one pixel per drawn frame. The shared direction flips once a row
                // passes half its name width, so a 90-pixel name turns back past -45 or +45.
                if (nameOverflow[i]) {
                    if (scrollingLeft) {
                        nameScrollOffsets[i]--;
                        if (nameScrollOffsets[i] < -(TextUtil.stringWidth(rankings[i - 1][1]) >> 1)) {
                            scrollingLeft = false;
                        }
                    } else {
                        nameScrollOffsets[i]++;
                        if (nameScrollOffsets[i] > (TextUtil.stringWidth(rankings[i - 1][1]) >> 1)) {
                            scrollingLeft = true;
                        }
                    }
                }
            }
        } else {
            // rankingStatus -1 and 0 show the same waiting text, 1 shows the empty-list text, and
            // any other value draws an empty string.
            String statusMsg = "";
            if (rankingStatus == -1) {
                statusMsg = "更新中请稍候……";
            } else if (rankingStatus == 0) {
                statusMsg = "更新中请稍候……";
            } else if (rankingStatus == 1) {
                statusMsg = "积分榜单暂无用户信息";
            }
            TextRenderer.drawOutlined(GameState.graphics, statusMsg, -1, GameCanvas.screenHeight - TextUtil.lineHeight() >> 1, 9387303, 16769194, 20);
        }

        if (GameCanvas.isActionHeld(32768)) { // Left soft key - QQ community
            GameState.rankingRequested = true;
            requestRankings();
        } else if (GameCanvas.isActionHeld(65536)) { // Right soft key - back
            // Drops the list and resets the status so that the next visit shows the waiting text
            // until a reply arrives; System.gc only asks the VM to collect.
            rankings = null;
            System.gc();
            rankingStatus = -1;
            GameState.screenId = 5;
        }

    }
    
    /**
     * Resets the flow to state 0 and makes the panel visible, unless it is disabled or the
     * platform is not 2.
     */
    public static void show() {
        if (!enabled) {
            return;
        }
        
        if (GameState.platform != 2) {
            return;
        }
        
        GameCanvas.textBox.reset(false);
        state = 0;
        visible = true;
    }
    
    // Reports a timeout for the pending request after 150 unpaused ticks
    final void checkTimeout() {
        if (pendingResponse == -1000) {
            return;
        }
        if (!GameState.paused) {
            // The post-increment compares the old count, so the request is reported on the 152nd
            // unpaused call; calls made while paused do not count.
            if (timeoutTicks++ <= 150L) {
                return;
            }
            // Reports the pending type with a null packet, which handleResponse treats as status
            // -1.
            handleResponse(pendingResponse, null);
            pendingResponse = -1000;
        }
    }
    
    /**
     * Fills a panel of the given size, centered horizontally at panelTop, and lays the text out
     * inside it below 6 pixels of top padding. Held keys scroll text that is fully shown, or call
     * advance while the text is still being revealed.
     */
    private static void drawMessagePanel(String text, int dialogWidth, int panelHeight, int panelTop) {
        ImageDrawer.fillTranslucentRect(GameState.graphics, GameCanvas.screenWidth - dialogWidth >> 1, panelTop, dialogWidth, panelHeight, 2130706432);
        GameCanvas.textBox.drawText(GameState.graphics, text, 15597476,
                         GameCanvas.screenWidth - (dialogWidth - 2 - TextUtil.charWidth()) + 4 >> 1,
                         panelTop + 6, dialogWidth - TextUtil.charWidth(), panelHeight - 8);
        if (GameCanvas.isActionHeld(51488)) {
            if (GameCanvas.textBox.isFullyShown()) {
                GameCanvas.textBox.scrollDown();
            } else {
                GameCanvas.textBox.advance();
            }
        } else if (GameCanvas.isActionHeld(1028)) {
            if (GameCanvas.textBox.isFullyShown()) {
                GameCanvas.textBox.scrollUp();
            } else {
                GameCanvas.textBox.advance();
            }
        }
    }
}
