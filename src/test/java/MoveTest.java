/*
 * Checks hero movement in a fresh map 0 game: walking in eight directions on the number keys,
 * running after a double press of RIGHT, and being stopped by a wall and the map's left edge.
 * Before each test only one enemy is left on the map, placed at (900, 300) with setFlag(8192), and
 * the hero starts at (300, 200).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MoveTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.boot();
    }

    @Before
    public void play() {
        Phone.newGame();
        Phone.onlyEnemy(900, 300).setFlag(8192);
        Game.hero.moveTo((short) 300, (short) 200);
    }

    @Test
    public void theHeroWalksInEightDirections() {
        // Each keys row pairs with the moves row of the same index, which gives the expected sign
        // of the x and y change: '2' lowers y, '8' raises it, '4' lowers x, '6' raises it, and two
        // keys together combine both signs.
        int[][] keys = {{'2'}, {'8'}, {'4'}, {'6'}, {'2', '4'}, {'2', '6'}, {'8', '4'}, {'8', '6'}};
        int[][] moves = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}, {-1, -1}, {1, -1}, {-1, 1}, {1, 1}};
        for (int i = 0; i < moves.length; ++i) {
            // Resetting to (300, 200) for every direction makes each pass measure its own
            // displacement.
            Game.hero.moveTo((short) 300, (short) 200);
            for (int k = 0; k < keys[i].length; ++k) {
                Game.scene.keyPressed(keys[i][k]);
            }

            Phone.frames(8);
            for (int k = 0; k < keys[i].length; ++k) {
                Game.scene.keyReleased(keys[i][k]);
            }

            // Two frames run after the release before the position is read.
            Phone.frames(2);
            // Integer.signum compares only direction, so any walking speed passes.
            assertEquals("direction " + i, moves[i][0], Integer.signum(Game.hero.data[8] - 300));
            assertEquals("direction " + i, moves[i][1], Integer.signum(Game.hero.data[9] - 200));
        }
    }

    @Test
    public void aDoublePressRunsFasterThanWalking() {
        // Five frames of a held RIGHT give the walking distance used as the baseline.
        Phone.hold(Phone.key(Canvas.RIGHT), 5);
        int walked = Game.hero.data[8] - 300;
        Phone.frames(8);
        Game.hero.moveTo((short) 300, (short) 200);
        // One press, a two-frame gap, then RIGHT held for four frames: one frame fewer than the
        // walk, yet the hero must end up farther and data[3] must read 2.
        Phone.press(Phone.key(Canvas.RIGHT));
        Phone.frames(2);
        Phone.hold(Phone.key(Canvas.RIGHT), 4);
        assertEquals(2, Game.hero.data[3]);
        assertTrue(Game.hero.data[8] - 300 > walked);
    }

    @Test
    public void wallsAndTheMapEdgeStopTheHero() {
        // Starting at y 70 and holding UP for ten frames, y must stay at or above 64.
        Game.hero.moveTo((short) 300, (short) 70);
        Phone.hold(Phone.key(Canvas.UP), 10);
        assertTrue(Game.hero.data[9] >= 64);
        // At that spot move with first argument 2 must report false; at x 3, move with first
        // argument 0 must fail and leave x at 3.
        assertFalse(Game.hero.move(2, 5, 5));
        Game.hero.moveTo((short) 3, (short) 200);
        assertFalse(Game.hero.move(0, 5, 5));
        assertEquals(3, Game.hero.data[8]);
    }
}
