/*
 * Walks the title screen's exit entry with the emulator helpers: fire asks to confirm, the right
 * soft key withdraws the question, and a confirmed exit must raise a second prompt whose left soft
 * key ends with the emulator running another MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.boot();
    }

    @Test
    public void exitAsksThenOffersMoreGamesThenEndsTheMidlet() {
        Phone.toOpenTitle();
        Phone.selectTitleEntry(6);
        Phone.press(Phone.fire());
        assertTrue(GameMenu.confirmExit);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse("back keeps the game", GameMenu.confirmExit);
        // The first fire asks again on the same entry; the second confirms.
        Phone.press(Phone.fire());
        Phone.press(Phone.fire());
        assertTrue(GameMenu.moreGamesPrompt);
        assertEquals(1, GameMenu.selectedIndex);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(-1, GameMenu.selectedIndex);
        assertNotSame(CMIDlet.instance, MIDletBridge.getCurrentMIDlet());
    }
}
