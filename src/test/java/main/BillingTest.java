package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.GameInfo;
import unnamed.SkillData;

/** Purchases go to the billing stand-in, which answers unpaid. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BillingTest {
    /** Buys the pack under the dialog's cursor and answers the billing panel with the left soft key. */
    private static void buy() {
        Steps.press(Game.FIRE, new Game.Condition() {
            public boolean holds() {
                return HudPanel.isActive();
            }
        });
        Steps.press(Game.LEFT_SOFT, new Game.Condition() {
            public boolean holds() {
                return !HudPanel.isActive() || HudPanel.paid;
            }
        });
        Game.frames(3);
    }

    @Test
    public void a_everyTreasurePackIsRefused() {
        Steps.newGame(false);
        Steps.systemRow(0);
        Steps.press(Game.FIRE, new Game.Condition() {
            public boolean holds() {
                return ChapterState.isDialogOpen();
            }
        });
        int gold = GameInfo.getGold();
        int items = GameInfo.getCount();
        for (int pack = 0; pack < 3; pack++) {
            Steps.press(Game.DOWN, Steps.is(ChapterState.class, "menuCursor", new Integer(pack)));
            buy();
            assertFalse(HudPanel.isActive());
            assertEquals(gold, GameInfo.getGold());
            assertEquals(items, GameInfo.getCount());
        }
        Steps.press(Game.RIGHT_SOFT, new Game.Condition() {
            public boolean holds() {
                return !ChapterState.isDialogOpen();
            }
        });
        assertEquals(17, GameState.screenId);
    }

    @Test
    public void b_reviveOfferedOnDeathIsRefusedAndTheGameIsLost() {
        Steps.press(Game.RIGHT_SOFT, Steps.screen(7));
        SkillData.setHp(0, 0);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return HudPanel.isActive();
            }
        }, 3000);
        Steps.press(Game.LEFT_SOFT, Steps.screen(25));
        assertEquals(0, SkillData.getHp(0));
    }

    @Test
    public void c_aPaidPackIsDelivered() {
        HudPanel.paid = true;
        Steps.press(Game.RIGHT_SOFT, Steps.screen(2));
        Game.waitScreen(7, 30000);
        Steps.skipStory();
        Steps.systemRow(0);
        Steps.press(Game.FIRE, new Game.Condition() {
            public boolean holds() {
                return ChapterState.isDialogOpen();
            }
        });
        int gold = GameInfo.getGold();
        Steps.press(Game.DOWN, Steps.is(ChapterState.class, "menuCursor", new Integer(1)));
        buy();
        assertEquals(gold + 20000, GameInfo.getGold());
    }
}
