/*
 * Drives the running game through its in-game menu, shop and bag, with each test starting from the
 * screen, gold and items the previous one left, which is why the methods run in name order. Each
 * key press is paired with the condition expected to follow it, often a named field reaching a
 * value. Gold is set directly through GameInfo, and results are read from GameCanvas, GameInfo and
 * SkillData. The enhance and enchant helpers walk one action's two confirm steps to a chosen
 * outcome state, and close returns to screen 7 between pages.
 */
package main;

import static main.Steps.is;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.GameInfo;
import unnamed.ItemInfo;
import unnamed.SkillData;

/** The in-game menu's skill, equipment, gem, attribute and enchant pages, the shop, potions and drops. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemMenuTest {
    /**
     * The right soft key leaves the open page, and the wait ends on screen 7, where the next test
     * opens its page from.
     */
    private static void close() {
        Steps.press(Game.RIGHT_SOFT, Steps.screen(7));
    }

    /**
     * Reaches an exact amount by adding the difference, which is negative when lowering: with 250
     * gold, setGold(100) adds 100 - 250 = -150.
     */
    private static void setGold(int gold) {
        GameInfo.addGold(gold - GameInfo.getGold());
    }

    /** On the equipment page: enhances the piece under the cursor, up to its outcome (4 done, 5 refused). */
    private static void enhance(int outcome) {
        // Two FIRE presses move equipmentState to 1 and then 2, and LEFT_SOFT accepts the cost;
        // the outcome state then shows whether the gold was enough.
        Steps.press(Game.FIRE, is("equipmentState", 1));
        Steps.press(Game.FIRE, is("equipmentState", 2));
        Steps.press(Game.LEFT_SOFT, is("equipmentState", outcome));
    }

    /** On the enchant page: enchants the piece under the cursor, up to its outcome (6 rolled, 7 refused). */
    private static void enchant(int outcome) {
        // Two FIRE presses move activePanel to 3 and then 5, and LEFT_SOFT accepts, landing on the
        // given outcome.
        Steps.press(Game.FIRE, is("activePanel", 3));
        Steps.press(Game.FIRE, is("activePanel", 5));
        Steps.press(Game.LEFT_SOFT, is("activePanel", outcome));
    }

    @Test
    public void a_learnsASkillForGold() {
        Steps.newGame(false);
        // The gold falls from 100 to 90, so learning the first skill here costs 10.
        setGold(100);
        Steps.page(1);
        Steps.press(Game.FIRE, is("activePanel", 4));
        // LEFT_SOFT confirms, and learnedSkills[0] becoming 1 marks the row's first skill as
        // learned.
        Steps.press(Game.LEFT_SOFT, () -> GameCanvas.learnedSkills[0] == 1);
        assertEquals(90, GameInfo.getGold());
        // The learned skill is put on the first button as skill 7, and SkillData reports it
        // available.
        assertEquals(7, GameCanvas.skillButtons[0][0]);
        assertTrue(SkillData.isAvailable(7));
        close();
    }

    @Test
    public void b_goingOnOpensTheEquipmentPageThatEnhancesForGoldAndRefusesWithout() {
        // RIGHT is held rather than tapped, for up to ten seconds, until a dialog opens; only then
        // is it released.
        cMIDlet.canvas.keyPressed(Game.RIGHT);
        Game.waitFor(() -> GameCanvas.dialogActive, 10000);
        cMIDlet.canvas.keyReleased(Game.RIGHT);
        Steps.press(Game.LEFT_SOFT, () -> !GameCanvas.dialogActive);
        // Menu tabs 2 and 3 must both be unlocked before the equipment page (page 2) and the gem
        // page can be opened.
        Steps.press(Game.FIRE, () -> GameCanvas.menuTabUnlocked[2] && GameCanvas.menuTabUnlocked[3]);
        Steps.skipStory();
        // From 600 gold the first enhance leaves 100, so it costs 500, and the piece's level in
        // equipment[0][1] becomes 2. The second, with only 100 left, is refused and changes
        // neither the level nor the gold.
        setGold(600);
        Steps.page(2);
        enhance(4);
        assertEquals(2, SkillData.equipment[0][1]);
        assertEquals(100, GameInfo.getGold());
        enhance(5);
        assertEquals(2, SkillData.equipment[0][1]);
        assertEquals(100, GameInfo.getGold());
        // the shop opens after the refusal
        Steps.press(Game.FIRE, Steps.screen(14));
    }

    @Test
    public void c_buysInTheShopWithGoldAndIsRefusedWithout() {
        // LEFT is pressed until category 0 is shown, and the count of item 3 is read before
        // buying.
        Steps.press(Game.LEFT, () -> Steps.get(Shop.class, "category").equals(0));
        int potions = Steps.count(3);
        // 99 gold is one short of the 100 the item costs, so FIRE shows the shortage message and
        // the next FIRE clears it. With exactly 100, the purchase leaves 0 gold and adds one to
        // the count.
        setGold(99);
        Steps.press(Game.FIRE, () -> "金币不足!".equals(Steps.get(Shop.class, "message")));
        Steps.press(Game.FIRE, () -> Steps.get(Shop.class, "message") == null);
        setGold(100);
        Steps.press(Game.FIRE, () -> GameInfo.getGold() == 0);
        assertEquals(potions + 1, Steps.count(3));
        // The purchase also leaves a message up, which is closed before the taps.
        Steps.press(Game.FIRE, () -> Steps.get(Shop.class, "message") == null);
        // the first touch sets up the wheel; then the 返回 button in the bottom-right corner leaves the shop
        Game.tap(5, 5);
        // The point (620, 350) lies near the bottom-right corner of the 640 by 360 screen.
        Game.tap(620, 350);
        Game.waitFor(() -> GameState.screenId != 14, 2000);
        close();
    }

    @Test
    public void d_inlaysAGemAndAnotherReplacesIt() {
        // One each of items 52 and 53. The attack changes show that 52 adds 5 and 53 adds 15.
        GameInfo.addItem(52, 1, 0, 1);
        GameInfo.addItem(53, 1, 0, 1);
        int attack = SkillData.getAttack(0);
        Steps.page(3);
        Steps.inlayIntoFirstSocket();
        // Inlaying into the empty first socket ends on activePanel 9, with the gem stored in
        // socketGems[0][0][0].
        Steps.press(Game.FIRE, is("activePanel", 9));
        assertEquals(52, SkillData.socketGems[0][0][0]);
        assertEquals(attack + 5, SkillData.getAttack(0));
        Steps.inlayIntoFirstSocket();
        // A filled socket asks first (activePanel 5), and LEFT_SOFT accepts the replacement.
        Steps.press(Game.FIRE, is("activePanel", 5));
        Steps.press(Game.LEFT_SOFT, is("activePanel", 9));
        assertEquals(53, SkillData.socketGems[0][0][0]);
        // The attack ends at +15 rather than +20, so the replaced gem's bonus is taken off, and
        // the bag holds neither gem afterwards.
        assertEquals(attack + 15, SkillData.getAttack(0));
        assertEquals(0, Steps.count(52) + Steps.count(53));
        close();
        // 镶嵌 on the equipment page's filled socket asks first, then opens the gem page's item selection
        Steps.page(2);
        // equipmentState 1 is the action list; DOWN moves to its second entry, then the states run
        // 3, 7, and on to panelMode 3 with equipmentState reset to 0.
        Steps.press(Game.FIRE, is("equipmentState", 1));
        Steps.press(Game.DOWN, is("verticalMenuCursor", 1));
        Steps.press(Game.FIRE, is("equipmentState", 3));
        Steps.press(Game.FIRE, is("equipmentState", 7));
        Steps.press(Game.LEFT_SOFT, is("panelMode", 3));
        assertEquals(0, Steps.get(GameCanvas.class, "equipmentState"));
        close();
    }

    @Test
    public void e_readsTheAttributesPage() {
        Steps.page(4);
        // Three frames draw the page, and RIGHT_SOFT then brings panelMode back to 0. Nothing on
        // the page itself is asserted.
        Game.frames(3);
        Steps.press(Game.RIGHT_SOFT, is("panelMode", 0));
        close();
    }

    @Test
    public void f_starAndHashDrinkAnHpAndAnMpPotion() {
        // One of each potion is added, so each count is at least one before drinking.
        GameInfo.addItem(3, 1, 0, 1);
        GameInfo.addItem(4, 1, 0, 1);
        int hp = Steps.count(3), mp = Steps.count(4);
        // well above half: a foe's blow must not bring on the automatic drink in the frame that takes '*'
        SkillData.setHp(0, 190);
        SkillData.setMp(0, 40);
        // '*' drinks item 3 and '#' drinks item 4, each press waiting until its count drops by
        // one. From 190 HP and 40 MP, HP ends above 200 and MP at 70 or more.
        Steps.press('*', () -> Steps.count(3) == hp - 1);
        Steps.press('#', () -> Steps.count(4) == mp - 1);
        assertTrue(SkillData.getHp(0) > 200);
        assertTrue(SkillData.getMp(0) >= 70);
    }

    @Test
    public void g_aFallenFoesGoldIsCounted() {
        BossState foe = null;
        // Searches from index 1 for a foe with flag 3 set, hp above 0, and a value above 0 at
        // offset 8 of its type's 11-entry row in BossState.TYPES.
        for (int i = 1; i < GameState.sprites.length && foe == null; i++) {
            BossState a = GameState.sprites[i];
            foe = a != null && a.flags[3] && a.hp > 0 && BossState.TYPES[a.type * 11 + 8] > 0 ? a : null;
        }
        // The expected total is computed before the foe falls: with 50 gold and a TYPES value of
        // 4, the wait is for 54.
        int gold = GameInfo.getGold() + BossState.TYPES[foe.type * 11 + 8];
        // Setting hp to 0 fells the foe without a fight.
        foe.hp = 0;
        Game.waitFor(() -> GameInfo.getGold() == gold, 10000);
    }

    @Test
    public void h_aSecondSkillOfARowReplacesTheFirstAndRowsNeedTheirLevel() {
        setGold(100);
        Steps.page(1);
        // Column 1 of row 0 is learned on top of test a's skill: learnedSkills[0] returns to 0,
        // the gold drops by changeCosts[0], the button becomes skill 6, and skill 7 is no longer
        // available.
        Steps.press(Game.RIGHT, is("selectedColumn", 1));
        Steps.press(Game.FIRE, is("activePanel", 2));
        Steps.press(Game.LEFT_SOFT, () -> GameCanvas.learnedSkills[1] == 1);
        assertEquals(0, GameCanvas.learnedSkills[0]);
        assertEquals(100 - SkillData.changeCosts[0], GameInfo.getGold());
        assertEquals(6, GameCanvas.skillButtons[0][0]);
        assertFalse(SkillData.isAvailable(7));
        // Row 1 is refused: FIRE opens activePanel 1, the next FIRE closes it to 0, and nothing is
        // learned.
        Steps.press(Game.DOWN, is("selectedRow", 1));
        Steps.press(Game.FIRE, is("activePanel", 1));
        Steps.press(Game.FIRE, is("activePanel", 0));
        close();
    }

    @Test
    public void i_enhancingOpensSocketsAtPlusThreeAndSixAndStopsAtPlusTen() {
        // Levels are written directly: at 4 the second piece has attribute 1 enabled but not
        // attribute 2, while at 11 the third piece has attribute 2 enabled.
        SkillData.equipment[1][1] = 4;
        SkillData.equipment[2][1] = 11;
        Steps.page(2);
        Steps.press(Game.DOWN, is("currentItemIndex", 1));
        // Two frames pass before attributeEnabled is read for the piece now under the cursor.
        Game.frames(2);
        assertTrue(GameCanvas.attributeEnabled[1][1]);
        assertFalse(GameCanvas.attributeEnabled[1][2]);
        // declining the cost goes back to the actions for the same piece
        Steps.press(Game.FIRE, is("equipmentState", 1));
        Steps.press(Game.FIRE, is("equipmentState", 2));
        // RIGHT_SOFT at the cost step goes back to state 1, with the cursor still on piece 1, and
        // a second RIGHT_SOFT leaves to state 0.
        Steps.press(Game.RIGHT_SOFT, is("equipmentState", 1));
        assertEquals(1, Steps.get(GameCanvas.class, "currentItemIndex"));
        Steps.press(Game.RIGHT_SOFT, is("equipmentState", 0));
        Steps.press(Game.DOWN, is("currentItemIndex", 2));
        Game.frames(2);
        assertTrue(GameCanvas.attributeEnabled[2][2]);
        // Even with 100000 gold, a piece at level 11 goes to equipmentState 6 instead of the cost
        // step, and its level stays 11.
        setGold(100000);
        Steps.press(Game.FIRE, is("equipmentState", 1));
        Steps.press(Game.FIRE, is("equipmentState", 6));
        assertEquals(11, SkillData.equipment[2][1]);
        Steps.press(Game.FIRE, is("equipmentState", 1));
        close();
    }

    @Test
    public void j_potionsRestoreHalfTheHpAndThirtyPercentMpTwiceWithTheirSkills() {
        // Slots 0 to 3 hold the HP and MP after a potion pair at skill levels 0 and 1; slot 4
        // holds useItem's result with no HP potion left.
        final int[] got = new int[5];
        Steps.serially(() -> {
            // The loop repeats while useItem(3) returns 0 and stops once it returns nonzero, using
            // up the HP potions; got[4] then expects 1 for an empty bag. The bag is then given
            // exactly two of each potion.
            while (GameInfo.useItem(3) == 0) {
            }
            GameInfo.addItem(3, 1, 0, 2);
            GameInfo.addItem(4, 1, 0, 2);
            for (int skill = 0; skill < 2; skill++) {
                // Both potion skill entries, learnedSkills[2] and [3], are set to the loop's
                // level: 0, then 1.
                GameCanvas.learnedSkills[2] = GameCanvas.learnedSkills[3] = skill;
                // Starting from 1 shows each restore in full. With a max HP of 300, got[0] is 151,
                // and with the skill the HP reaches the maximum. With a max MP of 100, the MP is
                // 31 without the skill and 61 with it.
                SkillData.setHp(0, 1);
                SkillData.setMp(0, 1);
                GameInfo.useItem(3);
                GameInfo.useItem(4);
                got[skill * 2] = SkillData.getHp(0);
                got[skill * 2 + 1] = SkillData.getMp(0);
            }
            got[4] = GameInfo.useItem(3);
        });
        assertEquals(1 + SkillData.getMaxHp(0) / 2, got[0]);
        assertEquals(1 + SkillData.getMaxMp(0) * 30 / 100, got[1]);
        assertEquals(SkillData.getMaxHp(0), got[2]);
        assertEquals(1 + SkillData.getMaxMp(0) * 60 / 100, got[3]);
        assertEquals(1, got[4]);
    }

    @Test
    public void k_loadingPutsTheLearnedSkillsBackOnTheirKeys() {
        // Saves to slot 2, wipes the first button, and loads; the button gets back skill 6,
        // learned in test h, and button [1][0] stays -1.
        Settings.saveSlot(2);
        // FIRE closes the save's success notice, which has to be gone before loading.
        Steps.press(Game.FIRE, () -> !GameCanvas.saveSuccessPending);
        GameCanvas.skillButtons[0][0] = -1;
        Settings.loadSlot(2);
        assertEquals(6, GameCanvas.skillButtons[0][0]);
        assertEquals(-1, GameCanvas.skillButtons[1][0]);
    }

    /** The text that 查看 shows for the slot, with or without its enchant bonuses. */
    private static String describe(int slot, boolean bonuses) {
        return ItemInfo.describe(GameInfo.getItemId(slot), 1, true, bonuses, GameInfo.getItemGrade(slot), slot);
    }

    @Test
    public void l_enchantingWantsAMagicSeedAndSpendsOneARollUntilThePieceGainsABonus() {
        // slot is the first entry that GameInfo.getItemList(0, 2) returns, and its description is
        // compared with and without bonuses; equal text means no enchant bonus.
        int slot = GameInfo.getItemList(0, 2)[0];
        Steps.page(6);
        // Every magic seed (item 49) was used up earlier, so the enchant is refused (outcome 7);
        // two FIRE presses close the refusal to activePanel 1, and the text still shows no bonus.
        enchant(7);
        Steps.press(Game.FIRE, is("activePanel", 8));
        Steps.press(Game.FIRE, is("activePanel", 1));
        assertEquals(0, Steps.count(49));
        assertEquals(describe(slot, false), describe(slot, true));
        close();
        // too little gold to enhance opens the shop, which sells magic seeds
        setGold(0);
        Steps.page(2);
        enhance(5);
        Steps.press(Game.FIRE, Steps.screen(14));
        Steps.press(Game.LEFT, () -> Steps.get(Shop.class, "category").equals(0));
        Steps.press(Game.DOWN, () -> Steps.get(Shop.class, "cursor").equals(3));
        // 6 * 200 = 1200 gold buys exactly six seeds at 200 each, and the loop ends when the gold
        // reaches 0.
        setGold(6 * 200);
        while (GameInfo.getGold() > 0) {
            int seeds = Steps.count(49);
            Steps.press(Game.FIRE, () -> Steps.count(49) == seeds + 1);
            Steps.press(Game.FIRE, () -> Steps.get(Shop.class, "message") == null);
        }
        close();
        Steps.page(6);
        // a roll may add no bonus, so it enchants until the piece shows one
        while (describe(slot, true).equals(describe(slot, false))) {
            int seeds = Steps.count(49);
            // The test fails here if the seeds run out before a bonus appears.
            assertTrue(seeds > 0);
            enchant(6);
            // Each roll spends exactly one seed.
            Steps.press(Game.FIRE, () -> Steps.count(49) == seeds - 1);
        }
        // The second entry of the action list opens activePanel 4, and FIRE returns it to 1.
        Steps.press(Game.FIRE, is("activePanel", 3));
        Steps.press(Game.DOWN, is("listCursor", 1));
        Steps.press(Game.FIRE, is("activePanel", 4));
        Steps.press(Game.FIRE, is("activePanel", 1));
        close();
    }
}
