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

    /** How many pixels of the last drawn frame have this colour. */
    static int count(int rgb) {
        int[] pixels = new int[240 * 320];
        screen.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        int count = 0;
        for (int i = 0; i < pixels.length; ++i) {
            if ((pixels[i] & 0xffffff) == rgb) {
                ++count;
            }
        }

        return count;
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

    static int key(int gameAction) {
        return Game.scene.getKeyCode(gameAction);
    }

    static int fire() {
        return key(Canvas.FIRE);
    }

    static void toTitle() {
        for (int i = 0; i < 600 && GameMenu.selectedIndex != 1; ++i) {
            frame();
        }
    }

    /** The title, unlocked by a purchase the billing stand-in is told to accept. */
    static void toOpenTitle() {
        toTitle();
        if (!Game.activated) {
            Billing.paid = true;
            press(LEFT_SOFT);
            frame();
        }

        // back to the title as a game over does, which also closes any dialog a test left open
        Game.state = 0;
        while (GameMenu.selectedIndex >= 0) {
            GameMenu.popMenu();
        }

        GameMenu.pushMenu(1);
    }

    /** A new game on map 0, started from the title's first entry. */
    static void newGame() {
        toOpenTitle();
        selectTitleEntry(0);
        press(fire());
        if (GameMenu.selectedIndex == 1) {
            press(fire());
        }
    }

    /** Leaves one enemy on the map, placed at (x, y), and returns it. */
    static Enemy onlyEnemy(int x, int y) {
        Enemy kept = (Enemy) Game.actors[Game.enemyIds[0]];
        for (int i = 1; i < Game.actors.length; ++i) {
            if (Game.actors[i] instanceof Enemy && Game.actors[i] != kept) {
                Game.actors[i] = null;
            }
        }

        Game.rebuildLists();
        kept.moveTo((short) x, (short) y);
        return kept;
    }

    /** The actor's slot in the world, or null when it is gone. */
    static Integer slotOf(Actor actor) {
        for (int i = 0; i < Game.actors.length; ++i) {
            if (Game.actors[i] == actor) {
                return new Integer(i);
            }
        }

        return null;
    }

    /** The NPC with a role (0 shop, 1 smith, 2 sage, 3 quest giver), with the hero beside it. */
    static Actor standBy(int role) {
        for (int i = 0; i < Game.npcCount; ++i) {
            Actor npc = Game.actors[Game.npcIds[i]];
            if (npc.data[14] == role) {
                Game.hero.moveTo((short) (npc.data[8] + 10), npc.data[9]);
                return npc;
            }
        }

        return null;
    }

    static void hold(int keyCode, int count) {
        Game.scene.keyPressed(keyCode);
        frames(count);
        Game.scene.keyReleased(keyCode);
    }

    /** Moves the title carousel to an entry with RIGHT. */
    static void selectTitleEntry(int entry) {
        for (int i = 0; i < 8 && GameMenu.mainMenuIndex != entry; ++i) {
            press(key(Canvas.RIGHT));
        }
    }
}
