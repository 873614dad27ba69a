/*
 * Plays whole flows of the game: a new game with and without a save, saving on the way back to the
 * title and continuing, the NPC screens, quest progress over kills and across a continue, the
 * soft-key menus, camera clamping, and the actor index lists after a kill. All tests share one
 * booted emulator, so tests that depend on whether a save exists call deleteSave or saveGame
 * first. returnToTitle is the path from play back to the title, and it is the path that writes the
 * save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class WorldTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.boot();
    }

    /** From play: the system menu's last entry, confirmed twice. */
    private static void returnToTitle() {
        // The system menu opens on its first entry, so UP wraps to its last; the first FIRE
        // chooses it and the second confirms.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(108, GameMenu.selectedIndex);
        Phone.press(Phone.key(Canvas.UP));
        Phone.press(Phone.fire());
        Phone.press(Phone.fire());
    }

    @Test
    public void aNewGameWithoutASavePutsTheHeroAndTheMapsActorsInPlay() {
        // Deleting the save first keeps newGame from meeting the overwrite prompt.
        Game.deleteSave();
        Phone.newGame();
        assertEquals(5, Game.state);
        assertEquals(-1, GameMenu.selectedIndex);
        assertSame(Game.hero, Game.player);
        assertSame(Game.hero, Game.heroes[0]);
        assertEquals(60, Game.hero.data[8]);
        // Map 0 starts with 3 enemies, 3 items, 1 breakable and 4 NPCs.
        assertEquals(3, Game.enemyCount);
        assertEquals(3, Game.itemCount);
        assertEquals(1, Game.breakableCount);
        assertEquals(4, Game.npcCount);
        assertEquals(1, GameSettings.gameMode);
        assertTrue(Game.actors[Game.itemIds[0]] instanceof Item);
    }

    @Test
    public void aNewGameOverASaveAsksBeforeDeletingIt() {
        Phone.newGame();
        Game.saveGame();
        Phone.toOpenTitle();
        // With a save present FIRE only opens the prompt; the right soft key declines and keeps
        // the save, then FIRE twice reopens the prompt and accepts, deleting the save and starting
        // play.
        Phone.press(Phone.fire());
        assertEquals("the prompt keeps the title up", 1, GameMenu.selectedIndex);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, Game.getSaveFlag());
        Phone.press(Phone.fire());
        Phone.press(Phone.fire());
        assertEquals(0, Game.getSaveFlag());
        assertEquals(5, Game.state);
    }

    @Test
    public void returningToTheTitleSavesAndContinueRestoresTheGame() {
        Phone.newGame();
        // Position, money, bag and an alchemy flag are changed after newGame so that a continue
        // restoring the values cannot be mistaken for a fresh game.
        Game.hero.moveTo((short) 500, (short) 250);
        Game.hero.addMoney(234);
        Hero.addToBag(Item.create(1, 100));
        GameMenu.alchemyUnlocked[2] = 1;
        int money = Game.hero.getMoney();
        int bag = Hero.getBagCount();
        returnToTitle();
        assertEquals(1, GameMenu.selectedIndex);
        assertEquals(1, Game.getSaveFlag());
        Phone.selectTitleEntry(1);
        Phone.press(Phone.fire());
        assertEquals(5, Game.state);
        assertEquals(500, Game.hero.data[8]);
        assertEquals(250, Game.hero.data[9]);
        assertEquals(money, Game.hero.getMoney());
        assertEquals(bag, Hero.getBagCount());
        assertEquals(1, Hero.nameCounts[0]);
        assertEquals(1, GameMenu.alchemyUnlocked[2]);
    }

    @Test
    public void continueWithoutASaveSaysSo() {
        Game.deleteSave();
        Phone.toOpenTitle();
        Phone.selectTitleEntry(1);
        Phone.press(Phone.fire());
        assertEquals(1, GameMenu.selectedIndex);
        assertEquals(0, Game.state);
        // The dialog area is width times height from dialogRect; more than half of that in black
        // pixels means the dialog is shown.
        int dialog = UiMetrics.dialogRect[3] * UiMetrics.dialogRect[4];
        assertTrue("没有存档 is drawn on its black dialog", Phone.count(0) > dialog / 2);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue("返回 closes it", Phone.count(0) < dialog / 2);
        assertEquals(1, GameMenu.selectedIndex);
    }

    @Test
    public void eachNpcOpensItsScreen() {
        Phone.newGame();
        Phone.standBy(0);
        Phone.press(Phone.fire());
        assertEquals(107, GameMenu.selectedIndex);
        assertEquals(0, Game.shopId);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(-1, GameMenu.selectedIndex);
        assertEquals(5, Game.state);
        Phone.standBy(1);
        Phone.press(Phone.fire());
        assertEquals(88, GameMenu.selectedIndex);
        // The smith and sage screens are closed with popMenu directly rather than through their
        // own back keys.
        GameMenu.popMenu();
        Phone.standBy(2);
        Phone.press(Phone.fire());
        assertEquals(110, GameMenu.selectedIndex);
        assertEquals(1, GameMenu.alchemyUnlocked[0]);
        GameMenu.popMenu();
    }

    @Test
    public void aQuestFromItsGiverAdvancesAsEnemiesFallUntilDone() {
        Phone.newGame();
        Phone.standBy(3);
        Phone.press(Phone.fire());
        assertTrue(Hero.acceptedQuests.contains("0"));
        assertEquals(1, Game.questProgress[0]);
        for (int i = 0; i < 3; ++i) {
            Enemy enemy = (Enemy) Game.actors[Game.enemyIds[i]];
            // Setting stats[1] to 1 lets a single takeHit end each enemy; progress must stay below
            // 100 until the third one falls.
            enemy.stats[1] = 1;
            enemy.takeHit(Game.hero, 0);
            Phone.frame();
            assertTrue(Game.questProgress[0] < 100 || i == 2);
        }

        assertEquals(100, Game.questProgress[0]);
    }

    @Test
    public void aQuestInProgressCarriesOnAfterContinue() {
        Phone.newGame();
        Phone.standBy(3);
        Phone.press(Phone.fire());
        for (int i = 0; i < 3; ++i) {
            Enemy enemy = (Enemy) Game.actors[Game.enemyIds[i]];
            enemy.stats[1] = 1;
            enemy.takeHit(Game.hero, 0);
            Phone.frame();
            // After the first kill the game is saved through returnToTitle and continued, and the
            // progress read before must come back unchanged; the remaining two kills then complete
            // the quest.
            if (i == 0) {
                int progress = Game.questProgress[0];
                returnToTitle();
                Phone.selectTitleEntry(1);
                Phone.press(Phone.fire());
                assertEquals(progress, Game.questProgress[0]);
            }
        }

        assertEquals(100, Game.questProgress[0]);
    }

    @Test
    public void theSoftKeysOpenTheMenusAndBackResumesPlay() {
        Phone.newGame();
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(108, GameMenu.selectedIndex);
        // FIRE on the system menu's first entry resumes play; the right soft key opens menu 101
        // and a second press closes it.
        Phone.press(Phone.fire());
        assertEquals(-1, GameMenu.selectedIndex);
        assertEquals(5, Game.state);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(101, GameMenu.selectedIndex);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(-1, GameMenu.selectedIndex);
        int x = Game.hero.data[8];
        Phone.hold(Phone.key(Canvas.RIGHT), 5);
        assertTrue("play goes on", Game.hero.data[8] > x);
    }

    @Test
    public void theCameraFollowsTheHeroInsideTheMap() {
        Phone.newGame();
        // The camera centres the hero on the 240-wide screen and clamps to the map: x 40 gives 40
        // - 120, clamped to 0; x 500 gives 380; near maxX it clamps to maxX - 240.
        Game.hero.moveTo((short) 40, (short) 200);
        Phone.frame();
        assertEquals(0, Game.cameraX);
        Game.hero.moveTo((short) 500, (short) 200);
        Phone.frame();
        assertEquals(500 - 120, Game.cameraX);
        Game.hero.moveTo((short) (Game.map.maxX - 10), (short) 200);
        Phone.frame();
        assertEquals(Game.map.maxX - 240, Game.cameraX);
    }

    @Test
    public void theIndexListsFollowAKillAndADrop() {
        Phone.newGame();
        Enemy enemy = (Enemy) Game.actors[Game.enemyIds[0]];
        // With stats[26] at 100 and stats[1] at 1, one hit must add exactly one item at the
        // enemy's x.
        enemy.stats[26] = 100;
        enemy.stats[1] = 1;
        int items = Game.itemCount;
        enemy.takeHit(Game.hero, 0);
        assertEquals(items + 1, Game.itemCount);
        Actor drop = Game.actors[Game.itemIds[Game.itemCount - 1]];
        assertTrue(drop instanceof Item);
        assertEquals(enemy.data[8], drop.data[8]);
        // Up to 40 frames pass until the enemy leaves the actor slots; afterwards enemyCount is 2
        // and every listed id must point to a live slot, so the lists were rebuilt after the
        // removal.
        for (int i = 0; i < 40 && Phone.slotOf(enemy) != null; ++i) {
            Phone.frame();
        }

        assertEquals(2, Game.enemyCount);
        for (int i = 0; i < Game.enemyCount; ++i) {
            assertNotNull(Game.actors[Game.enemyIds[i]]);
        }
    }
}
