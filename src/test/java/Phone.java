import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator without a window, the way the phone starts CMIDlet, then
 * takes over its frame loop so that a test drives it one frame at a time.
 */
final class Phone {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static Image screen;

    static void boot() throws Exception {
        new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[]{"--resizableDevice", "240", "320", "--appclassloader", "system", "CMIDlet"});
            }
        }).start();
        long end = System.currentTimeMillis() + 30000;
        while (Game.scene == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }

        Thread.sleep(500);
        Game.scene.stop();
        // this machine has no sound device; the sound test turns sound on itself
        Game.soundOn = false;
        screen = Image.createImage(240, 320);
    }

    static void frame() {
        Game.tick();
        Game.draw(screen.getGraphics());
    }

    static void frames(int count) {
        for (int i = 0; i < count; ++i) {
            frame();
        }
    }

    static void press(int keyCode) {
        Game.scene.keyPressed(keyCode);
        frame();
        Game.scene.keyReleased(keyCode);
    }

    static int fire() {
        return Game.scene.getKeyCode(Canvas.FIRE);
    }

    static void toTitle() {
        for (int i = 0; i < 600 && GameMenu.selectedIndex != 1; ++i) {
            frame();
        }
    }

    /** The title, unlocked by a purchase the billing stand-in is told to accept. */
    static void toOpenTitle() {
        toTitle();
        Billing.paid = true;
        press(LEFT_SOFT);
        frame();
    }

    /** Moves the title carousel to an entry with RIGHT. */
    static void selectTitleEntry(int entry) {
        while (GameMenu.menuIndex2 != entry) {
            press(Game.scene.getKeyCode(Canvas.RIGHT));
        }
    }
}
