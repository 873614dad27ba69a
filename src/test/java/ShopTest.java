/*
 * Drives the in-play system menu, the shop, the smith's refine screen and the sage's alchemy notes
 * with single key presses, then checks money, the bag and item tables, and private GameMenu flags
 * read by reflection. Each test begins with its own Phone.newGame, and up, down and ok each press
 * one key for exactly one frame, so every assertion sees the state one tick after that key. The
 * refine tests share openRefine and pickBoth to fill the smith's two slots before RIGHT and OK
 * start a run. Pixel checks read Phone.screen, the image the last frame was drawn into.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The system menu, shop, refine and alchemy screens. */
public class ShopTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.boot();
    }

    private static void up() {
        Phone.press(Phone.key(Canvas.UP));
    }

    private static void down() {
        Phone.press(Phone.key(Canvas.DOWN));
    }

    private static void ok() {
        Phone.press(Phone.fire());
    }

    /** A private GameMenu field, for dialogs that nothing public shows. */
    private static Object menuField(String name) throws Exception {
        // getDeclaredField plus setAccessible reaches private members, and get(null) works only
        // for static fields; primitive values come back boxed, which is why callers compare
        // against Boolean.TRUE or cast to Integer.
        Field field = GameMenu.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setMoney(int money) {
        // Passing the difference sets the money to an exact amount, for example 1000 already held
        // and 79 wanted gives addMoney(-921).
        Game.hero.addMoney(money - Game.hero.getMoney());
    }

    /** How many copies of a template a table of items holds (stacked counts for the bag). */
    private static int copies(Hashtable table, int template, boolean stacked) {
        int total = 0;
        for (Enumeration e = table.elements(); e.hasMoreElements();) {
            Item item = (Item) e.nextElement();
            if (item.getTemplateId() == template) {
                // Stacked bag items count by getCount, while each equipment instance is its own
                // table entry, so the unstacked case counts entries.
                total += stacked ? item.getCount() : 1;
            }
        }

        return total;
    }

    /** At the smith with the given materials in stock and the money set. */
    private static void openRefine(int money, int first, int second) {
        Phone.newGame();
        // The materials are added after newGame so that starting the game cannot clear them, and
        // the assertion on screen 88 makes a failed setup fail here rather than in a later check.
        Hero.addMaterial(first);
        Hero.addMaterial(second);
        setMoney(money);
        Phone.standBy(1);
        ok();
        assertEquals(88, GameMenu.selectedIndex);
    }

    /** OK opens the picker and OK picks, in this slot; DOWN; the same in the other slot. */
    private static void pickBoth() {
        ok();
        ok();
        down();
        ok();
        ok();
    }

    /**
     * The menu opens on its first entry; DOWN reaches the sound entry, another DOWN the help
     * entry, and two UPs from help go back to the first entry, which resumes play.
     */
    @Test
    public void theSystemMenuTogglesSoundShowsHelpAndResumes() throws Exception {
        Phone.newGame();
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(108, GameMenu.selectedIndex);
        // The finally block puts sound back off and stops the music, the state Phone.boot leaves,
        // because later tests run in the same emulator.
        try {
            down();
            // Clearing lastPlayed first proves that the 11 read afterwards was played by this OK.
            Game.sound.lastPlayed = -1;
            ok();
            assertTrue("sound on", Game.soundOn);
            assertEquals(11, Game.sound.lastPlayed);
            ok();
            assertFalse("sound off", Game.soundOn);
            ok();
            assertTrue(Game.soundOn);
            down();
            ok();
            assertEquals(Boolean.TRUE, menuField("systemHelpOpen"));
            ok();
            assertEquals("OK does not close the help", Boolean.TRUE, menuField("systemHelpOpen"));
            Phone.press(Phone.RIGHT_SOFT);
            assertEquals(Boolean.FALSE, menuField("systemHelpOpen"));
            assertEquals(108, GameMenu.selectedIndex);
            // Only the right soft key closes help; the menu stays at 108 until the resume entry is
            // chosen.
            up();
            up();
            ok();
            assertEquals(-1, GameMenu.selectedIndex);
            assertEquals(5, Game.state);
            assertEquals("the bgm restarts", Game.bgm, Game.music.playing);
        } finally {
            Game.soundOn = false;
            Game.music.stop();
        }
    }

    @Test
    public void theShopSellsAChosenQuantityForPriceTimesCountAndRefusesWithoutMoney() throws Exception {
        Phone.newGame();
        setMoney(1000);
        Phone.standBy(0);
        ok();
        assertEquals(107, GameMenu.selectedIndex);
        // cell 5 is 金创药 (bag item 0, price 50): right, right, down
        Phone.press(Phone.key(Canvas.RIGHT));
        Phone.press(Phone.key(Canvas.RIGHT));
        down();
        int bag = Hero.getBagCount();
        int stack = copies(Hero.bagById, 0, true);
        // OK opens the quantity choice; three UPs and one DOWN settle it at 3, the count that the
        // money check 1000 - 50 * 3 expects.
        ok();
        up();
        up();
        up();
        down();
        ok();
        assertEquals(1000 - 50 * 3, Game.hero.getMoney());
        assertEquals(stack + 3, copies(Hero.bagById, 0, true));
        // The bag count grows by 3 as well, so getBagCount counts stacked copies and not only
        // entries.
        assertEquals(bag + 3, Hero.getBagCount());
        // cell 2 is 草鞋 (equipment 14, price 80): two new instances
        up();
        int shoes = copies(Hero.itemsById, 14, false);
        // One UP here sets the quantity to 2, so the money drops from 850 to 690 and two separate
        // equipment entries appear.
        ok();
        up();
        ok();
        assertEquals(850 - 80 * 2, Game.hero.getMoney());
        assertEquals(shoes + 2, copies(Hero.itemsById, 14, false));
        // Money one below the price of 80: OK opens the quantity and OK confirms, which must only
        // raise shopNoMoney and leave money and equipment as they were.
        setMoney(79);
        ok();
        ok();
        assertEquals(Boolean.TRUE, menuField("shopNoMoney"));
        assertEquals(79, Game.hero.getMoney());
        assertEquals(shoes + 2, copies(Hero.itemsById, 14, false));
        ok();
        assertEquals(Boolean.FALSE, menuField("shopNoMoney"));
        // The first right soft key only leaves buying; the shop screen stays open until a second
        // one.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(Boolean.FALSE, menuField("shopBuying"));
        assertEquals(107, GameMenu.selectedIndex);
        // The three DOWNs move the cursor off the first cell before closing, so the reopen checks
        // prove the cursor is reset rather than merely left where it was.
        down();
        down();
        down();
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(-1, GameMenu.selectedIndex);
        assertEquals(5, Game.state);
        // The hero is still beside the shop keeper, so OK reopens the shop.
        ok();
        int[] cursor = (int[]) menuField("shopCursor");
        assertEquals("reopened at the first cell", 0, cursor[0]);
        assertEquals("with the window at the top (A7)", 0, cursor[5]);
    }

    @Test
    public void refiningTwoMaterialsChargesBothPricesAndGivesTheRecipesProduct() throws Exception {
        int[][] result = Hero.findRecipe(1, 2);
        assertNotNull(result);
        // The product id is read from the recipe table before the run so it can be compared with
        // the stock afterwards.
        int product = result[0][0];
        openRefine(100, 1, 2);
        pickBoth();
        // Picking takes each material out of stock at once, so both counts fall to 0 before
        // anything is charged.
        assertEquals(0, Hero.nameCounts[1]);
        assertEquals(0, Hero.nameCounts[2]);
        Phone.press(Phone.key(Canvas.RIGHT));
        ok();
        assertEquals("charged only at the end", 100, Game.hero.getMoney());
        assertTrue("the running bar is drawn with the stock empty", Phone.count(16580045) > 0);
        // Fifty-one frames are enough for the run to finish and show its result, which the money
        // and product checks below rely on.
        Phone.frames(51);
        int cost = Hero.materialPrices[1] + Hero.materialPrices[2];
        assertEquals(100 - cost, Game.hero.getMoney());
        assertEquals(1, Hero.nameCounts[product]);
        String[] messages = (String[]) menuField("smeltMessages");
        assertEquals(2, messages.length);
        assertEquals("炼化成功！", messages[0]);
        assertTrue(messages[1].indexOf(Hero.itemNames[product]) >= 0);
        assertEquals(Boolean.TRUE, menuField("smeltResult"));
        assertTrue("and so is the result", Phone.count(16580045) > 0);
        ok();
        ok();
        assertEquals(Boolean.FALSE, menuField("smeltResult"));
        assertEquals(88, GameMenu.selectedIndex);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.frame();
        assertEquals(101, GameMenu.selectedIndex);
    }

    /** Where the preview's yellow is in the refine screen's result box. */
    private static boolean[] yellowIn(Image image) {
        // Entry 11 of the sprite frames gives the result box, with x and y in indexes 1 and 2 and
        // width and height in 3 and 4, as the getRGB call uses them.
        int[] box = GameMenu.getSpriteFrames(67328)[11];
        int[] pixels = new int[box[3] * box[4]];
        image.getRGB(pixels, 0, box[3], box[1], box[2], box[3], box[4]);
        boolean[] yellow = new boolean[pixels.length];
        for (int i = 0; i < pixels.length; ++i) {
            // glyph edges are blended, so any strong yellow counts
            yellow[i] = (pixels[i] >> 16 & 0xff) > 160 && (pixels[i] >> 8 & 0xff) > 160 && (pixels[i] & 0xff) < 96;
        }

        return yellow;
    }

    /** The preview as drawn after picking first into the left slot, then second. */
    private static boolean[] preview(int first, int second) throws Exception {
        // Only the first material is in stock when the picker opens, so the left slot can only
        // take that one.
        Phone.newGame();
        Hero.addMaterial(first);
        Phone.standBy(1);
        ok();
        // If the cursor starts on the other slot, one DOWN moves it to the left slot before
        // picking.
        if (((Integer) menuField("smeltSlot")).intValue() == 1) {
            down();
        }

        ok();
        ok();
        // The second material is added after the first pick, and buildRefineLists refreshes the
        // picker lists built when the screen opened, so the other slot offers only this material.
        Hero.addMaterial(second);
        GameMenu.buildRefineLists();
        down();
        ok();
        ok();
        assertArrayEquals(new int[]{first, second}, (int[]) menuField("smeltPicks"));
        // Four frames let the preview be drawn before its pixels are read.
        Phone.frames(4);
        return yellowIn(Phone.screen);
    }

    /** A name drawn alone where the preview draws it, in the font of the last frame. */
    private static boolean[] drawn(String name) throws Exception {
        int[] box = GameMenu.getSpriteFrames(67328)[11];
        Image image = Image.createImage(240, 320);
        Graphics graphics = image.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        // Adding 3 modulo 4 steps recipeAnim back by one, for example 0 becomes 3, to match the
        // frame already drawn; values 2 and 3 use the bold font.
        int frame = (((Integer) menuField("recipeAnim")).intValue() + 3) % 4;
        graphics.setFont(frame >= 2 ? UiMetrics.boldFont : UiMetrics.font);
        // The name is centred horizontally in the box with anchor 17, which is Graphics.HCENTER |
        // TOP, and vertically by the font height.
        RandomUtil.drawOutlinedText(graphics, name, box[1] + box[3] / 2, box[2] + (box[4] - UiMetrics.fontHeight) / 2, 17, 16776960, 0);
        return yellowIn(image);
    }

    /** The preview of first then second shows the product findRecipe gives refining. */
    private static void assertPreviewMatchesRefining(int first, int second) throws Exception {
        boolean[] shown = preview(first, second);
        // Comparing whole yellow masks requires the drawn preview to match the product name
        // exactly, pixel for pixel.
        assertArrayEquals(drawn(Item.create(1, Hero.findRecipe(first, second)[2][0]).getName()), shown);
    }

    @Test
    public void thePreviewNamesWhatRefiningMakesInEitherOrder() throws Exception {
        // 2 then 0: rows 50 ({0} + {1,2,3,4}) and 56 ({2} + {0,3}) both hold them
        assertPreviewMatchesRefining(2, 0);
        // 2 then 13: only row 36 ({13} + {2}), which lists the higher id first
        assertPreviewMatchesRefining(2, 13);
    }

    @Test
    public void aPairWithoutARecipeProducesNothingAndStillCosts() throws Exception {
        // With no recipe for 7 and 8 the run must still charge both prices, consume both
        // materials, and show the failure popup.
        assertNull(Hero.findRecipe(7, 8));
        openRefine(100, 7, 8);
        pickBoth();
        Phone.press(Phone.key(Canvas.RIGHT));
        ok();
        Phone.frames(51);
        assertEquals(100 - Hero.materialPrices[7] - Hero.materialPrices[8], Game.hero.getMoney());
        assertEquals(0, Hero.nameCounts[7]);
        assertEquals(0, Hero.nameCounts[8]);
        assertEquals(Boolean.TRUE, menuField("smeltFailed"));
        assertEquals("好像什么都没产生！", menuField("popupTitle"));
        ok();
        assertEquals(Boolean.FALSE, menuField("smeltFailed"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.frame();
        assertEquals(101, GameMenu.selectedIndex);
    }

    @Test
    public void tooLittleMoneyOpensTheNoMoneyDialogAndBackReturnsThePicks() throws Exception {
        // The money is set to one less than the two prices together.
        openRefine(Hero.materialPrices[1] + Hero.materialPrices[2] - 1, 1, 2);
        int money = Game.hero.getMoney();
        pickBoth();
        Phone.press(Phone.key(Canvas.RIGHT));
        ok();
        assertEquals(Boolean.TRUE, menuField("noMoney"));
        assertEquals(Boolean.FALSE, menuField("smeltRunning"));
        // White pixels are counted while the dialog is up; fewer after OK shows that its title had
        // been drawn.
        int white = Phone.count(0xffffff);
        ok();
        assertEquals(Boolean.FALSE, menuField("noMoney"));
        assertTrue("the dialog's title was drawn", white > Phone.count(0xffffff));
        // Sixty frames are more than the 51 a run needs, so a run that had started anyway would
        // have charged by now.
        Phone.frames(60);
        assertEquals(money, Game.hero.getMoney());
        assertEquals(0, Hero.nameCounts[1] + Hero.nameCounts[2]);
        // Backing out gives the picked materials back to stock, which is why both counts return to
        // 1 only after the right soft key.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.frame();
        assertEquals("back goes to the tab strip", 101, GameMenu.selectedIndex);
        assertEquals(1, Hero.nameCounts[1]);
        assertEquals(1, Hero.nameCounts[2]);
    }

    @Test
    public void okOnAFilledSlotGivesTheMaterialBack() throws Exception {
        // Two copies of material 3 in stock: the first two OKs pick one into the slot, leaving 1,
        // and a third OK on the filled slot gives it back.
        openRefine(100, 3, 3);
        ok();
        ok();
        assertEquals(1, Hero.nameCounts[3]);
        ok();
        assertEquals(2, Hero.nameCounts[3]);
        assertArrayEquals(new int[]{-1, -1}, (int[]) menuField("smeltPicks"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.frame();
        assertEquals(101, GameMenu.selectedIndex);
        // Backing out with both slots empty must not give the material back a second time.
        assertEquals("nothing returned twice", 2, Hero.nameCounts[3]);
    }

    @Test
    public void theAlchemyNotesListUnlockedBooksAndOpenOneWithOk() throws Exception {
        Phone.newGame();
        for (int i = 0; i < GameMenu.alchemyUnlocked.length; ++i) {
            // Every book is locked first and then only book 3 unlocked; book 0 still appears in
            // the list because talking to the sage unlocks it, as WorldTest also checks.
            GameMenu.alchemyUnlocked[i] = 0;
        }

        GameMenu.alchemyUnlocked[3] = 1;
        Phone.standBy(2);
        ok();
        assertEquals(110, GameMenu.selectedIndex);
        assertArrayEquals(new String[]{GameMenu.alchemyBookNames[0], GameMenu.alchemyBookNames[3]},
                (String[]) menuField("alchemyNames"));
        byte[] nav = GameMenu.alchemyNav;
        // The same expression is read before and after DOWN; with two entries, 1 - first being the
        // new value shows DOWN moved to the other entry.
        int first = nav[1] * nav[3] + nav[0] + nav[8];
        down();
        int second = nav[1] * nav[3] + nav[0] + nav[8];
        assertEquals(1 - first, second);
        ok();
        assertEquals(Boolean.TRUE, menuField("alchemyConfirm"));
        // DOWN and 200 frames while a book is open must not move the list or close the book.
        down();
        Phone.frames(200);
        assertEquals("the list stays put while a book is open", second, nav[1] * nav[3] + nav[0] + nav[8]);
        assertEquals(Boolean.TRUE, menuField("alchemyConfirm"));
        ok();
        assertEquals(Boolean.FALSE, menuField("alchemyConfirm"));
        assertEquals(110, GameMenu.selectedIndex);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(101, GameMenu.selectedIndex);
    }
}
