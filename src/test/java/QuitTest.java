/*
 * Checks that the right soft key on the locked title ends the game, so the emulator no longer
 * reports CMIDlet.instance as its current MIDlet.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.boot();
    }

    @Test
    public void backOnTheLockedTitleEndsTheMidlet() {
        Phone.toTitle();
        assertSame(CMIDlet.instance, MIDletBridge.getCurrentMIDlet());
        Phone.press(Phone.RIGHT_SOFT);
        assertNotSame(CMIDlet.instance, MIDletBridge.getCurrentMIDlet());
    }
}
