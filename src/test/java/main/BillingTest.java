package main;

import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.GameInfo;
import unnamed.SkillData;

/** Purchases go to the billing stand-in, which answers unpaid. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BillingTest {
    /** "开启宝箱" on the system page opens the packs over the stage. */
    private static void packs() {
        Steps.systemRow(0);
        Steps.press(Game.FIRE, ChapterState::isDialogOpen);
    }

    /** Buys the pack under the cursor and answers the billing panel's left soft key until it closes. */
    private static void buy(int pack) {
        Steps.press(Game.DOWN, Steps.is(ChapterState.class, "menuCursor", pack));
        Steps.press(Game.FIRE, HudPanel::isActive);
        Steps.press(Game.LEFT_SOFT, () -> !HudPanel.isActive());
    }

    @Test
    public void a_everyTreasurePackIsRefused() {
        Steps.newGame(false);
        packs();
        int gold = GameInfo.getGold();
        int items = GameInfo.getCount();
        for (int pack = 0; pack < 3; pack++) {
            buy(pack);
            assertEquals(gold, GameInfo.getGold());
            assertEquals(items, GameInfo.getCount());
        }
        Steps.press(Game.RIGHT_SOFT, () -> !ChapterState.isDialogOpen());
        assertEquals(7, GameState.screenId);
    }

    @Test
    public void b_reviveOfferedOnDeathIsRefusedAndTheGameIsLost() {
        SkillData.setHp(0, 0);
        Game.waitFor(HudPanel::isActive, 3000);
        Steps.press(Game.LEFT_SOFT, Steps.screen(25));
        assertEquals(0, SkillData.getHp(0));
    }

    @Test
    public void c_aPaidPackIsDelivered() {
        HudPanel.paid = true;
        Steps.press(Game.RIGHT_SOFT, Steps.screen(2));
        Game.waitScreen(7, 30000);
        Steps.skipStory();
        packs();
        int gold = GameInfo.getGold();
        buy(1);
        assertEquals(gold + 20000, GameInfo.getGold());
    }
}
