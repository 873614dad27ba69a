/*
 * Drives the in-game menu from a new game with key presses only: the right soft key opens a tab
 * strip (screen 101) whose five tabs open screens 102 to 106, and the tests assert on the menu's
 * and hero's statics, reading three menu fields by reflection. Helpers open a tab, return to play
 * and move the bag cursor, whose position carries over between visits, so every bag test first
 * drives it to cell 0. Expected numbers such as 100 health from a potion or a quarter of a price
 * on sale are checked against the hero's stats.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The in-game menu screens 101 to 106 driven from play with the keys. */
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.boot();
    }

    private static void press(int keyCode, int times) {
        for (int i = 0; i < times; ++i) {
            Phone.press(keyCode);
        }
    }

    /** From play: RSK opens the tab strip, DOWN moves to the tab, OK opens its screen. */
    private static void openTab(int tab, int screen) {
        // Each step asserts its screen so a failure shows where the path broke; DOWN is pressed at
        // most five times, once per tab, until mainMenuState[0] equals tab.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(101, GameMenu.selectedIndex);
        for (int i = 0; i < 5 && GameMenu.mainMenuState[0] != tab; ++i) {
            Phone.press(Phone.key(Canvas.DOWN));
        }

        Phone.press(Phone.fire());
        assertEquals(screen, GameMenu.selectedIndex);
    }

    /** RSK on a screen goes to the tab strip, RSK there goes back to play. */
    private static void backToPlay() {
        // Game.state 5 is the play state these tests expect to resume.
        press(Phone.RIGHT_SOFT, 2);
        assertEquals(-1, GameMenu.selectedIndex);
        assertEquals(5, Game.state);
    }

    /** Bag grid: the cursor to cell 0 (it keeps its place between visits), then right to a cell. */
    private static void toCell(int cell) {
        // Thirty UPs and three LEFTs are meant to reach cell 0 wherever a test left the cursor;
        // RIGHT then steps cell times.
        press(Phone.key(Canvas.UP), 30);
        press(Phone.key(Canvas.LEFT), 3);
        press(Phone.key(Canvas.RIGHT), cell);
    }

    private static Object field(String name) throws Exception {
        // setAccessible lets the test read the field whatever its access; get(null) works because
        // the fields are static.
        Field field = GameMenu.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static Item bagItem(int template) {
        // Returns the first bag item, in bagById enumeration order, built from the template, or
        // null if none.
        for (Enumeration e = Hero.bagById.elements(); e.hasMoreElements();) {
            Item item = (Item) e.nextElement();
            if (item.getTemplateId() == template) {
                return item;
            }
        }

        return null;
    }

    /** The item's cell in category 6 道具. */
    private static int usableCell(Item wanted) {
        // Counts the items of types 0, 2 and 3 that come before the wanted one in bagById's
        // enumeration order, taken as the cell order of the usable category; -1 when the item is
        // not in the bag. Example: a type 1 item before it adds nothing, a type 2 item adds one.
        int cell = 0;
        for (Enumeration e = Hero.bagById.elements(); e.hasMoreElements();) {
            Item item = (Item) e.nextElement();
            if (item == wanted) {
                return cell;
            }

            if (item.getType() == 0 || item.getType() == 2 || item.getType() == 3) {
                ++cell;
            }
        }

        return -1;
    }

    private static Item newEquipment(int template) {
        // Goes through Hero.addEquipment, so the item is owned without being picked up on the map.
        Item item = Item.create(0, template);
        Hero.addEquipment(item);
        return item;
    }

    @Test
    public void theTabStripOpensEveryTabAndBackResumesPlay() {
        Phone.newGame();
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(101, GameMenu.selectedIndex);
        assertEquals(0, GameMenu.mainMenuState[0]);
        Phone.press(Phone.key(Canvas.UP));
        assertEquals("UP wraps to the last tab", 4, GameMenu.mainMenuState[0]);
        Phone.press(Phone.key(Canvas.DOWN));
        assertEquals(0, GameMenu.mainMenuState[0]);
        // Tab i opens screens[i]: the strip order is not the screen order, so tab 1 gives 104 and
        // tab 2 gives 103.
        int[] screens = {102, 104, 103, 105, 106};
        for (int tab = 0; tab < 5; ++tab) {
            Phone.press(Phone.fire());
            assertEquals(screens[tab], GameMenu.selectedIndex);
            Phone.press(Phone.RIGHT_SOFT);
            assertEquals(101, GameMenu.selectedIndex);
            assertEquals("the strip comes back on the tab left", tab, GameMenu.mainMenuState[0]);
            // DOWN moves to the next tab before the next pass opens it.
            Phone.press(Phone.key(Canvas.DOWN));
        }

        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(-1, GameMenu.selectedIndex);
        assertEquals(5, Game.state);
        assertEquals(0, GameMenu.menuState);
        int x = Game.hero.data[8];
        // Holding RIGHT five frames after the menu closes must move the hero, showing the world
        // runs again.
        Phone.hold(Phone.key(Canvas.RIGHT), 5);
        assertTrue("play goes on", Game.hero.data[8] > x);
    }

    @Test
    public void theStatusScreenPausesPlayAndGoesBackToItsTab() {
        Phone.newGame();
        int x = Game.hero.data[8];
        int hp = Game.hero.stats[1];
        openTab(0, 102);
        // RIGHT held, '0' and fire on the status screen must change neither the screen, the hero's
        // x nor its health.
        Phone.hold(Phone.key(Canvas.RIGHT), 5);
        Phone.press('0');
        Phone.press(Phone.fire());
        assertEquals("OK does nothing", 102, GameMenu.selectedIndex);
        assertEquals("the world waits", x, Game.hero.data[8]);
        assertEquals(hp, Game.hero.stats[1]);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(101, GameMenu.selectedIndex);
        assertEquals(0, GameMenu.mainMenuState[0]);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(-1, GameMenu.selectedIndex);
    }

    @Test
    public void equipAndTakeOffInThePickerAndRefuseALowLevel() {
        Phone.newGame();
        Hero hero = Game.hero;
        Item shoes = newEquipment(14);
        Item sword = newEquipment(13);
        // Stats before equipping; the shoes from template 14 are expected to add 1 defence
        // (stats[6]) and 2 agility (stats[9]).
        int defence = hero.stats[6];
        int agility = hero.stats[9];
        int attack = hero.stats[5];
        int weapon = hero.equippedSlots[0];
        openTab(1, 104);
        // slot 2 (shoes): DOWN 0→1, RIGHT 1→2
        Phone.press(Phone.key(Canvas.DOWN));
        Phone.press(Phone.key(Canvas.RIGHT));
        assertEquals(2, GameMenu.equipCursorState[0]);
        // The first fire opens the slot's picker and the second picks the shoes; the third closes
        // the result popup.
        Phone.press(Phone.fire());
        Phone.press(Phone.fire());
        assertEquals(shoes.getId(), hero.equippedSlots[2]);
        assertEquals(defence + 1, hero.stats[6]);
        assertEquals(agility + 2, hero.stats[9]);
        Phone.press(Phone.fire());
        assertEquals("OK closes the popup and the picker", 104, GameMenu.selectedIndex);

        // the worn item is first in the same picker; OK takes it off
        Phone.press(Phone.fire());
        Phone.press(Phone.fire());
        assertEquals(-1, hero.equippedSlots[2]);
        assertEquals(defence, hero.stats[6]);
        assertEquals(agility, hero.stats[9]);
        Phone.press(Phone.fire());
        Phone.press(Phone.RIGHT_SOFT);

        // level 30 sword, second in the weapon list after the worn one
        Phone.press(Phone.key(Canvas.LEFT));
        Phone.press(Phone.key(Canvas.UP));
        assertEquals(0, GameMenu.equipCursorState[0]);
        // Fire opens the weapon picker, RIGHT moves to the sword and fire tries it; the weapon
        // slot and attack must stay as they were.
        Phone.press(Phone.fire());
        Phone.press(Phone.key(Canvas.RIGHT));
        Phone.press(Phone.fire());
        assertEquals("too low a level", weapon, hero.equippedSlots[0]);
        assertEquals(attack, hero.stats[5]);
        assertTrue(hero.equippedSlots[0] != sword.getId());
        Phone.press(Phone.fire());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(104, GameMenu.selectedIndex);
        backToPlay();
    }

    @Test
    public void hashAndStarStepThroughTheEightBagCategories() throws Exception {
        Phone.newGame();
        openTab(2, 103);
        assertEquals(0, ((Integer) field("bagIndex")).intValue());
        for (int i = 1; i <= 8; ++i) {
            Phone.press('#');
            // Eight presses of '#' go through 1 to 7 and then wrap to 0.
            assertEquals(i % 8, ((Integer) field("bagIndex")).intValue());
        }

        Phone.press('*');
        assertEquals("* wraps back to 重要物品", 7, ((Integer) field("bagIndex")).intValue());
        Phone.press('*');
        assertEquals(6, ((Integer) field("bagIndex")).intValue());
        backToPlay();
    }

    @Test
    public void equipmentIsWornFromTheBag() {
        Phone.newGame();
        Item shoes = newEquipment(14);
        int agility = Game.hero.stats[9];
        openTab(2, 103);
        // Three '#' from category 0 select category 3, which the test expects to hold the new
        // shoes in cell 0.
        press('#', 3);
        toCell(0);
        Phone.press(Phone.fire());
        // RIGHT_SOFT closes only the action list and stays on the bag screen, so the next fire
        // reopens it.
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse("RSK closes the action list", GameMenu.itemActionOpen);
        assertEquals(103, GameMenu.selectedIndex);
        Phone.press(Phone.fire());
        assertTrue(GameMenu.itemActionOpen);
        // 穿上 → target 使 用 → popup 成功穿上装备！
        Phone.press(Phone.fire());
        assertTrue(GameMenu.useMenuOpen);
        Phone.press(Phone.fire());
        assertEquals(shoes.getId(), Game.hero.equippedSlots[2]);
        assertEquals(agility + 2, Game.hero.stats[9]);
        Phone.press(Phone.fire());
        backToPlay();
    }

    @Test
    public void aPotionUsedFromTheBagHealsAndLeavesTheStackOneLess() {
        Phone.newGame();
        Item potion = bagItem(0);
        int count = potion.getCount();
        // Health 150 below max lets the 100-point potion heal in full without reaching the cap.
        Game.hero.stats[1] = (short) (Game.hero.stats[2] - 150);
        int hp = Game.hero.stats[1];
        openTab(2, 103);
        // Two '*' go back from category 0 to 6, the category whose cells usableCell counts.
        press('*', 2);
        toCell(usableCell(potion));
        // 使用 → target 使 用
        press(Phone.fire(), 3);
        assertEquals(hp + 100, Game.hero.stats[1]);
        assertEquals(count - 1, potion.getCount());
        assertFalse(GameMenu.useMenuOpen);
        backToPlay();
    }

    @Test
    public void sellingGivesAQuarterOfThePrice() {
        Phone.newGame();
        Item potion = bagItem(1);
        int count = potion.getCount();
        int money = Game.hero.getMoney();
        openTab(2, 103);
        press('*', 2);
        toCell(usableCell(potion));
        Phone.press(Phone.fire());
        // 卖出 is the second action, then 确定卖出？
        Phone.press(Phone.key(Canvas.DOWN));
        Phone.press(Phone.fire());
        assertTrue(GameMenu.sellConfirm);
        Phone.press(Phone.fire());
        assertFalse(GameMenu.sellConfirm);
        // Template 1 sells for 60 / 4 = 15, and the stack drops by one.
        assertEquals(money + 60 / 4, Game.hero.getMoney());
        assertEquals(count - 1, potion.getCount());
        backToPlay();
    }

    @Test
    public void aKeyItemShowsItsTextUntilOk() throws Exception {
        Phone.newGame();
        Item letter = null;
        for (int i = 0; i < Game.itemCount; ++i) {
            Item item = (Item) Game.actors[Game.itemIds[i]];
            if (item.getTemplateId() == 60) {
                letter = item;
            }
        }

        // Finds the map item of template 60, the last one if several, and picks it up.
        Game.hero.moveTo(letter.data[8], letter.data[9]);
        Phone.press(Phone.fire());
        assertNull("picked up from map 0", Phone.slotOf(letter));
        openTab(2, 103);
        // One '*' from category 0 gives category 7, where the key item is expected in cell 0.
        Phone.press('*');
        toCell(0);
        Phone.press(Phone.fire());
        // Fire on a key item shows its description as a hint instead of an action list; fire again
        // hides it and the item stays in the bag.
        assertEquals(Boolean.TRUE, field("useHint"));
        assertEquals(letter.getDescription(), field("useHintText"));
        Phone.press(Phone.fire());
        assertEquals(Boolean.FALSE, field("useHint"));
        assertEquals(letter, Hero.findItem(String.valueOf(letter.getId())));
        backToPlay();
    }

    @Test
    public void starAndHashInPlayUseAnHpAndAnMpPotion() {
        Phone.newGame();
        Hero hero = Game.hero;
        Item hpPotion = bagItem(0);
        Item mpPotion = bagItem(1);
        int hpCount = hpPotion.getCount();
        int mpCount = mpPotion.getCount();
        // Both pools 150 below max: '*' must give 100 health and '#' 60 mana, each taking from its
        // own potion stack only.
        hero.stats[1] = (short) (hero.stats[2] - 150);
        hero.stats[3] = (short) (hero.stats[4] - 150);
        int hp = hero.stats[1];
        int mp = hero.stats[3];
        Phone.press('*');
        assertEquals(hp + 100, hero.stats[1]);
        assertEquals(hpCount - 1, hpPotion.getCount());
        assertEquals(mpCount, mpPotion.getCount());
        Phone.press('#');
        assertEquals(mp + 60, hero.stats[3]);
        assertEquals(mpCount - 1, mpPotion.getCount());
        assertEquals(hpCount - 1, hpPotion.getCount());
        // Quick use from play leaves no menu open.
        assertEquals(-1, GameMenu.selectedIndex);
    }

    @Test
    public void aLearnedSkillOnAQuickSlotFiresFromItsKey() {
        Phone.newGame();
        Hero hero = Game.hero;
        assertTrue(hero.slots[0].getCount() > 0);
        assertEquals(0, hero.slots[1].getCount());
        openTab(3, 105);
        // skill 0 (learned): OK, 6 → slot 1 (key 3), OK; the picker stays open until RSK
        Phone.press(Phone.fire());
        Phone.press('6');
        Phone.press(Phone.fire());
        assertEquals(0, GameMenu.quickSlots[1]);
        // The rule row is 6 plus the slot and its group column holds the slot, matching row 6 with
        // group 0 for slot 0 in FightTest.
        assertEquals(19, hero.ruleTable[7][Hero.ruleActionIndex]);
        assertEquals(1, hero.ruleTable[7][Hero.ruleGroupIndex]);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(105, GameMenu.selectedIndex);

        // skill 1 (unlearned): LEFT is next; OK on a slot only closes the picker
        Phone.press(Phone.key(Canvas.LEFT));
        // The picker opens for an unlearned skill too, but OK there only closes it, leaving slot 2
        // and rule row 8 at -1 and slot 1 unchanged.
        Phone.press(Phone.fire());
        Phone.press('6');
        Phone.press('6');
        Phone.press(Phone.fire());
        assertEquals(-1, GameMenu.quickSlots[2]);
        assertEquals(-1, hero.ruleTable[8][Hero.ruleActionIndex]);
        assertEquals(0, GameMenu.quickSlots[1]);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("the picker was already closed", 101, GameMenu.selectedIndex);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(-1, GameMenu.selectedIndex);

        int mp = hero.stats[3];
        // Key 3 fires whatever quick slot 1 holds.
        Phone.press('3');
        assertEquals(11, hero.data[3]);
        assertEquals(mp - Hero.skillCosts[0][1], hero.stats[3]);
    }

    @Test
    public void theQuestListShowsAnAcceptedQuestAndItsState() {
        Phone.newGame();
        for (int i = 0; i < Game.npcCount; ++i) {
            Actor npc = Game.actors[Game.npcIds[i]];
            // Stands the hero 10 pixels right of the NPC whose data[14] is 3; fire there is
            // expected to accept quest "0".
            if (npc.data[14] == 3) {
                Game.hero.moveTo((short) (npc.data[8] + 10), npc.data[9]);
            }
        }

        Phone.press(Phone.fire());
        assertTrue(Hero.acceptedQuests.contains("0"));
        openTab(4, 106);
        assertEquals(1, GameMenu.questRows.length);
        assertEquals(" 未完成", GameMenu.questRows[0][2]);
        assertEquals(" 村长托付：击败三名山贼。", GameMenu.questRows[0][1]);
        assertEquals(Game.questTexts[0], GameMenu.questNames[0]);
        // DOWN on a one-row list, then RSK: the strip must come back on tab 4.
        Phone.press(Phone.key(Canvas.DOWN));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(101, GameMenu.selectedIndex);
        assertEquals(4, GameMenu.mainMenuState[0]);
        // questProgress at 100 is expected to mark quest 0 done; reopening the tab rebuilds the
        // rows from it.
        Game.questProgress[0] = 100;
        Phone.press(Phone.fire());
        assertEquals(106, GameMenu.selectedIndex);
        assertEquals(" 已完成", GameMenu.questRows[0][2]);
        assertEquals(" 山贼已清剿，村子恢复了平静。", GameMenu.questRows[0][1]);
        backToPlay();
    }

    @Test
    public void quickUseFindsThePotionBehindItemsOfNoEffectForIt() {
        Phone.newGame();
        // Emptying the bag and adding the mana potion (template 1) before the healing one
        // (template 0) puts an item of no use to '*' ahead of the one it needs.
        Hero.bagById.clear();
        // the bag lists the mana potion first, then the healing one
        Hero.addToBag(Item.create(1, 1));
        Hero.addToBag(Item.create(1, 0));
        Game.hero.stats[1] = 10;
        Phone.press('*');
        // Health 10 plus the potion's 100 gives 110.
        assertEquals(110, Game.hero.stats[1]);
        // with the next two ids the healing potion is listed first, and the mana key must pass it
        Hero.bagById.clear();
        Hero.addToBag(Item.create(1, 1));
        Hero.addToBag(Item.create(1, 0));
        Game.hero.stats[3] = 10;
        Phone.press('#');
        // Mana 10 plus 60 gives 70, reached only if '#' passes over the healing potion.
        assertEquals(70, Game.hero.stats[3]);
    }
}
