/*
 * Checks the title screen: the intro giving way to menu 1, the purchase lock and the billing
 * answer, browsing with wrap-around, the sound toggle, and the help and hotline pages. The class
 * boots the emulator once, so each test first returns to the title with Phone.toTitle or
 * Phone.toOpenTitle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class TitleTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.boot();
    }

    @Test
    public void theIntroPlaysThenGivesWayToTheTitle() {
        Phone.toTitle();
        assertTrue(GameMenu.introDone);
        assertEquals(1, GameMenu.selectedIndex);
        // the intro was taken off, so closing the title leaves no screen behind it
        GameMenu.popMenu();
        assertEquals(-1, GameMenu.selectedIndex);
        GameMenu.pushMenu(1);
    }

    @Test
    public void theLockedTitleStaysLockedUntilTheBillingAnswersPaid() {
        Phone.toTitle();
        // Forcing the game locked and the billing to refuse makes the left soft key's request
        // fail.
        Game.activated = false;
        Billing.paid = false;
        Phone.press(Phone.LEFT_SOFT);
        Phone.frame();
        assertFalse(Game.activated);
        assertFalse(Game.purchaseRequested);
        assertEquals(1, GameMenu.selectedIndex);
        assertTrue("the title says the purchase failed", Phone.count(0xff4040) > 0);
        // While the title is locked RIGHT does not browse; mainMenuIndex stays 0.
        Phone.press(Phone.key(Canvas.RIGHT));
        assertEquals(0, GameMenu.mainMenuIndex);
        Billing.paid = true;
        Phone.press(Phone.key(Canvas.FIRE));
        Phone.frame();
        assertTrue(Game.activated);
    }

    @Test
    public void browsingSkipsMoreGamesAndWrapsBothWays() {
        Phone.toOpenTitle();
        // Entry 2 is skipped both ways: RIGHT goes 0 to 1, '6' goes 1 to 3, LEFT goes 3 to 1, two
        // presses of '4' go 1 to 0 and wrap to 6, and RIGHT from 6 wraps to 0.
        GameMenu.mainMenuIndex = 0;
        Phone.press(Phone.key(Canvas.RIGHT));
        assertEquals(1, GameMenu.mainMenuIndex);
        Phone.press('6');
        assertEquals(3, GameMenu.mainMenuIndex);
        Phone.press(Phone.key(Canvas.LEFT));
        assertEquals(1, GameMenu.mainMenuIndex);
        Phone.press('4');
        Phone.press('4');
        assertEquals(6, GameMenu.mainMenuIndex);
        Phone.press(Phone.key(Canvas.RIGHT));
        assertEquals(0, GameMenu.mainMenuIndex);
    }

    @Test
    public void soundTogglesTheMusicAndEffects() {
        Phone.toOpenTitle();
        Phone.selectTitleEntry(3);
        // Sound is forced on so the first FIRE turns it off and stops the music; the second FIRE
        // turns it back on, plays effect 11 and restarts the bgm.
        Game.soundOn = true;
        Phone.press(Phone.fire());
        assertFalse(Game.soundOn);
        assertEquals(-1, Game.music.playing);
        Game.sound.lastPlayed = -1;
        Game.sound.play(11);
        assertEquals("no effect while sound is off", -1, Game.sound.lastPlayed);
        Phone.press(Phone.fire());
        assertTrue(Game.soundOn);
        assertEquals(11, Game.sound.lastPlayed);
        assertEquals(Game.bgm, Game.music.playing);
    }

    @Test
    public void helpAndHotlineOpenAndCloseWithBack() {
        Phone.toOpenTitle();
        Phone.selectTitleEntry(4);
        Phone.press(Phone.fire());
        Phone.frames(3);
        // After three frames helpScroll must have fallen below 160.
        assertTrue("the help text scrolls up", GameMenu.helpScroll < 160);
        // While help or the hotline page is open RIGHT is taken by the page, so the index only
        // moves after the right soft key closes it.
        Phone.press(Phone.key(Canvas.RIGHT));
        assertEquals("the open help takes the keys", 4, GameMenu.mainMenuIndex);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.key(Canvas.RIGHT));
        assertEquals(5, GameMenu.mainMenuIndex);
        Phone.press(Phone.fire());
        assertEquals(160, GameMenu.hotlineScroll);
        Phone.press(Phone.key(Canvas.RIGHT));
        assertEquals(5, GameMenu.mainMenuIndex);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.key(Canvas.RIGHT));
        assertEquals(6, GameMenu.mainMenuIndex);
    }
}
