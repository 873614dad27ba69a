/*
 * Checks the key layer that turns key codes into bit masks and tracks per-frame press and hold
 * state. The state is static and shared, so each test releases the keys it holds down.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class KeyInputTest {
    @Test
    public void keysMapToTheMasksTheCodeReads() {
        assertEquals(16, KeyInput.maskOf('0', 0));
        assertEquals(512, KeyInput.maskOf('5', 0));
        assertEquals(8192, KeyInput.maskOf('9', 0));
        assertEquals(16384, KeyInput.maskOf('*', 0));
        assertEquals(32768, KeyInput.maskOf('#', 0));
        assertEquals(65536, KeyInput.maskOf(-6, 0));
        assertEquals(131072, KeyInput.maskOf(-7, 0));
        assertEquals(1, KeyInput.maskOf(-1, Canvas.UP));
        assertEquals(2, KeyInput.maskOf(-2, Canvas.DOWN));
        assertEquals(4, KeyInput.maskOf(-3, Canvas.LEFT));
        assertEquals(8, KeyInput.maskOf(-4, Canvas.RIGHT));
        assertEquals(262144, KeyInput.maskOf(-5, Canvas.FIRE));
        // confirm is the left soft key or fire; attack is fire or 5
        assertTrue((327680 & KeyInput.maskOf(-6, 0)) != 0 && (327680 & KeyInput.maskOf(-5, Canvas.FIRE)) != 0);
        assertTrue((262656 & KeyInput.maskOf('5', 0)) != 0);
    }

    @Test
    public void aPressCountsForOneFrameAndHoldingLastsUntilRelease() {
        KeyInput.keyDown(4);
        KeyInput.nextFrame();
        // 260 is 256 plus 4, and isPressed is expected true when any one of its bits was pressed.
        assertTrue(KeyInput.isPressed(260));
        assertTrue(KeyInput.anyKeyPressed());
        assertTrue(KeyInput.isHeld(4));
        // A press lasts only for the first frame after keyDown; the next frame keeps it held but
        // no longer pressed.
        KeyInput.nextFrame();
        assertFalse(KeyInput.isPressed(4));
        assertTrue(KeyInput.isHeld(4));
        KeyInput.keyUp(4);
        assertFalse(KeyInput.isHeld(4));
    }

    @Test
    public void clearDropsThisFramesPresses() {
        KeyInput.keyDown(65536);
        KeyInput.nextFrame();
        KeyInput.clear();
        assertFalse(KeyInput.isPressed(65536));
        assertFalse(KeyInput.anyKeyPressed());
        KeyInput.keyUp(65536);
    }
}
