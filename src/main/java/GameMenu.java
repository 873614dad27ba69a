/*
 * Implements the menu layer: an intro sequence, a title menu, and in-game screens that equip, use,
 * sell and buy items, assign skills to quick slots, combine materials by recipe, and list quests
 * and recipe books. A stack of menu ids selects the active screen. runMenuAction dispatches input
 * for the top id, and drawMenuStack draws every stacked id from the bottom up. Layout rectangles
 * come from marker parts of sprite data that initMenu loads and caches, so initMenu and
 * loadUiResources must run before any screen is drawn. List cursors live in small byte and int
 * arrays with fixed layouts, and the screens share several scratch fields.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu
{
  /**
   * Offset between the tab cursor and the tab drawn in the first tab slot of drawItemMenu. Every
   * assignment in this class sets it to 0, so tab i is drawn in slot i.
   */
  private static int menuIndex = 0;

  /**
   * Images loaded by readUiImages, indexed by the image number in element 0 of each drawable
   * spriteFrames entry. Slots that the resource does not list stay null.
   */
  private static Image[] uiImages;

  /**
   * One short array per sprite part. A drawable part holds the image index, then source x, y,
   * width and height, with an optional transform at index 5. A part whose element 0 is negative is
   * a layout marker, and its elements 4 and 5 give its width and height.
   */
  public static short[][] spriteFrames;

  /**
   * Indexed [group][state][frame]. Each innermost array is a run of (part id, dx, dy) triples into
   * spriteFrames, with offsets measured from the point the frame is drawn around.
   */
  public static short[][][][] spriteFrameGroups;

  /**
   * Maps the decimal string of a packed id (group << 16 | state << 8 | frame) to the marker
   * rectangles of that frame. The rectangles are in screen coordinates for a frame drawn at the
   * screen centre.
   */
  private static Hashtable spriteCache;

  /**
   * Scratch rectangle for drawSpriteXY. Only its position and a zero size are set, so the sprite
   * centre lands exactly on the given point.
   */
  private static int[] tmpRect = new int[5];

  /**
   * The whole 240 by 320 screen in the rectangle layout used throughout: [0] tag, [1] x, [2] y,
   * [3] width, [4] height. Its centre (120, 160) is the same origin buildSpriteCache adds to
   * marker offsets.
   */
  public static final int[] screenRect = { 0, 0, 0, 240, 320 };

  /**
   * Pixels the drawScrollText marquee has advanced. It restarts when a different text is passed.
   */
  public static int textScrollOffset;

  /**
   * Text drawn by the previous drawScrollText call, compared with the next text to detect a
   * change.
   */
  public static String lastText = null;

  /**
   * Id of the menu on top of the stack, or -1 when the stack is empty. runMenuAction dispatches on
   * it.
   */
  public static int selectedIndex;

  /**
   * Menu ids from bottom to top. It holds at most 15, so pushing more distinct ids than that would
   * index past the end.
   */
  private static int[] menuStack = new int[15];

  /**
   * Index of the top entry in menuStack; -1 means the stack is empty.
   */
  private static int menuStackTop = -1;

  /**
   * Hero whose money the refine and shop screens show and check. It is set from Game.player or
   * Game.heroes[0], depending on the screen entered.
   */
  private static Hero hero;

  /**
   * Marker rectangles of the sprite frame currently being laid out. Many draw methods reload it,
   * so a helper that draws another frame leaves it changed for its caller.
   */
  private static int[][] frameRects;

  /**
   * Rectangle taken from curRects while placing intro sprites.
   */
  private static int[] curRect = new int[5];

  /**
   * Two-element buffer passed to Renderer.draw when drawing the hero preview on the equipment
   * screen.
   */
  private static final short[] stateBuf = new short[2];

  /**
   * Step of the intro sequence, 0 to 15. drawIntroScreen advances it and finishIntro waits for 15.
   */
  private static int introStage;

  /**
   * Per-frame counter reused by several intro steps: characters revealed so far, hold time, or
   * animation frame.
   */
  private static int textScroll;

  /**
   * Packed sprite ids built with packId. Each "+ 1" below selects the next frame of the same group
   * and state.
   */
  private static final int textTagA = packId(0, 2, 0);

  private static final int textTagB = textTagA + 1;

  private static final int textTagC = packId(0, 3, 0);

  private static final int textTagD = textTagC + 1;

  private static final int textTagE = packId(0, 4, 0);

  private static final int textTagF = textTagE + 1;

  private static final int textTagG = packId(0, 6, 0);

  /**
   * Background frames for the intro steps, all in group 1 with frame 0.
   */
  private static final int introFrameA = packId(1, 0, 0);

  private static final int introFrameB = packId(1, 1, 0);

  private static final int introFrameC = packId(1, 2, 0);

  private static final int introFrameD = packId(1, 3, 0);

  private static final int introFrameE = packId(1, 4, 0);

  /**
   * Marker rectangles of the intro frame being shown.
   */
  private static int[][] curRects;

  /**
   * Set once the intro reaches its final step, so that other code can poll for the end of the
   * intro.
   */
  public static boolean introDone = false;

  /**
   * Pixels the right-hand intro sprite moves right (slideX) and the left-hand one moves left
   * (slideY). Both grow by one per frame and stop at 40.
   */
  private static int slideX;

  /**
   * Height of the top black bar in intro steps 9 and 10. It shrinks from 160 by 4 pixels per
   * frame.
   */
  private static int panelHeight;

  private static int slideY;

  /**
   * Top edge of the bottom black bar. It grows from 160 by 4 pixels per frame, so the two bars
   * open from the middle of the screen.
   */
  private static int panelTop;

  /**
   * Background colour that drawFadeIn paints under the intro. Step 6 raises it by 65793 per frame.
   */
  private static int fadeColor;

  /**
   * Colour of the overlay that drawFadeOut paints over everything; startFade sets it.
   */
  private static int fadeRgb;

  /**
   * Alpha, 0 to 255, of the background fill drawn by drawFadeIn.
   */
  private static int fadeAlpha;

  /**
   * Alpha of the overlay drawn by drawFadeOut. isFadeComplete compares it with 0 or 255.
   */
  private static int fadeAlphaOut;

  /**
   * Direction for the background alpha: 0 raises it, 1 lowers it, and any other value leaves it
   * unchanged.
   */
  private static byte fadeDirIn;

  /**
   * Direction that startFade sets for the overlay alpha, with the same meaning as fadeDirIn.
   */
  private static byte fadeDirOut;

  /**
   * Alpha change per frame for each layer. startFade computes the overlay step from a duration.
   */
  private static int fadeStepIn;

  private static int fadeStepOut;

  /**
   * Title menu entries. The up and down keys in handleMainInput skip index 2, and drawTitleScreen
   * draws that index in a different colour. Index 3 gets a sound suffix when drawn.
   */
  public static String[] mainMenuItems =
  { "\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u66f4\u591a\u6e38\u620f",
      "\u58f0\u97f3", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa" };

  /**
   * Shared scratch rectangle that most draw methods reassign.
   */
  private static int[] rect = new int[5];

  /**
   * Cursor into mainMenuItems on the title screen.
   */
  public static int mainMenuIndex;

  /**
   * Title-screen dialog flags. handleMainInput serves the first one set, in declaration order from
   * confirmSave to moreGamesPrompt, and drawTitleScreen draws each one as an overlay.
   */
  private static boolean confirmSave = false;

  private static boolean noSaveShown = false;

  private static boolean helpOpen = false;

  private static boolean hotlineOpen = false;

  public static boolean confirmExit = false;

  public static boolean moreGamesPrompt = false;

  /**
   * Read from Game.getSaveFlag when the class is initialised. The value 1 enables loading the
   * record and makes a new game ask before deleting the save.
   */
  public static int saveSlotMode = Game.getSaveFlag();

  /**
   * Loaded the first time the title screen is drawn, then kept.
   */
  public static Image splashImage = null;

  /**
   * Vertical offset of the scrolling help text. It starts at 160 and moves upward.
   */
  public static int helpScroll = 0;

  public static int hotlineScroll = 0;

  /**
   * Tab cursor, in navInit3 layout, over the five mainTabNames.
   */
  public static byte[] mainMenuState;

  public static final String[] mainTabNames =
  { "\u5c5e   \u6027", "\u88c5   \u5907", "\u7269   \u54c1", "\u6280   \u80fd",
      "\u4efb   \u52a1" };

  /**
   * Tab to select when the tab menu is entered. Each sub-screen sets it before returning, and
   * resetItemMenu copies it into mainMenuState[0].
   */
  public static byte menuState;

  /**
   * Counter that cycles 3, 2, 1, 0 each time a highlighted entry is drawn. Its parity shifts the
   * side arrows by one pixel, so they jitter.
   */
  public static int blinkTimer;

  /**
   * System menu entries. Index 1 gets a sound suffix when drawn.
   */
  private static final String[] systemMenuItems;

  private static byte[] systemMenuState;

  private static boolean systemHelpOpen;

  private static boolean confirmReturn;

  /**
   * Horizontal list state over party members, shared by the status, equipment and skill screens
   * and by the highlight in drawOptionGrid.
   */
  public static byte[] subMenuState;

  private static String[] slotNames;

  /**
   * Slot-cursor state per page. Only page 0 is created.
   */
  public static byte[][] equipStates;

  /**
   * List state per page and equipment slot, sized by the number of candidate items for that slot.
   */
  public static byte[][][] equipSlotStates;

  /**
   * Item keys into Hero.itemsById, per page and slot type, filled by buildEquipLists.
   */
  public static Vector[][] equipLists;

  /**
   * Grid state, in initGrid layout, of the candidate picker opened from a slot.
   */
  private static int[] equipGrid;

  /**
   * The twelve picker cell rectangles copied from sprite frame 66305.
   */
  private static int[][] equipCellRects;

  /**
   * Icon id of each candidate in the open picker, in list order.
   */
  private static short[] equipIcons;

  /**
   * Candidate under the picker cursor, or null on an empty cell. drawEquipScreen describes it.
   */
  private static Item hoverItem;

  /**
   * State of the current page's slot cursor; it is one of the equipStates entries.
   */
  public static byte[] equipCursorState;

  /**
   * List state of the slot the cursor is on.
   */
  public static byte[] equipRowState;

  public static byte equipPage;

  public static byte equipRow;

  /**
   * Vertical offset of the description text currently scrolling; 0 shows the text from its top.
   */
  private static int scrollOffset;

  /**
   * Frames to wait before the description starts scrolling. Handlers set it whenever the cursor
   * moves.
   */
  private static int scrollDelay;

  /**
   * True while the equipment candidate picker is open.
   */
  private static boolean itemDetailOpen;

  /**
   * True after a successful equip. The next press of mask 327680 closes both the message and the
   * picker.
   */
  private static boolean equipConfirm;

  /**
   * Flag of the message box set by showPopup. Several callers clear it right away and show the
   * stored message through their own flag instead.
   */
  private static boolean popupOpen;

  private static String popupTitle;

  private static String popupLeft;

  private static String popupRight;

  /**
   * Popup position. Exactly (120, 160) selects the framed box in drawPopupAt.
   */
  private static int popupX;

  private static int popupY;

  /**
   * Scroll offset for popup titles too wide for one line. It carries over from one popup to the
   * next.
   */
  private static int popupScroll;

  /**
   * Paged list state created with navInit6, 16 rows per page.
   */
  public static byte[] bagState;

  /**
   * Bag overlays: the action list, the per-member use list, the sale confirmation and the level-up
   * notice.
   */
  public static boolean itemActionOpen;

  public static boolean useMenuOpen;

  public static boolean sellConfirm;

  public static boolean levelUpShown;

  private static byte[] actionMenuState;

  /**
   * Labels and matching action ids for the selected bag item. Ids 0 and 2 open the use list, 1
   * asks to sell, 3 unequips and 4 closes.
   */
  private static String[] actionLabels;

  private static byte[] actionIds;

  private static byte[] useMenuState;

  private static String[] useLabels;

  /**
   * Rectangles computed by showSubMenuLabels: one per label, then a surrounding frame as the last
   * entry.
   */
  private static int[][] optionRects;

  /**
   * Grid state of the bag list: 120 cells in 4 columns, with 16 visible.
   */
  private static int[] bagListState;

  /**
   * Per category, icon ids and optional count labels, aligned with the key lists in bagLists.
   */
  private static short[][] bagIconLists;

  private static String[][] bagCountLabels;

  /**
   * Eight key lists in the order of bagCategoryNames, rebuilt by rebuildBagLists.
   */
  private static Vector[] bagLists;

  /**
   * Selected bag category, 0 to 7.
   */
  private static int bagIndex;

  /**
   * Shows an item's description as a hint box until mask 327680 is pressed.
   */
  private static boolean useHint;

  private static String useHintText;

  public static final String[] bagCategoryNames;

  /**
   * Skill-list state per party member: a cursor over that member's filled skill slots.
   */
  public static byte[][] charNav;

  /**
   * For each member, the indices of non-null Game.player.slots entries, stored as decimal strings.
   */
  public static Vector[] charItemLists;

  /**
   * State of the skill cursor for the member currently shown.
   */
  public static byte[] charNavState;

  /**
   * True while choosing a quick slot for the selected skill; charActionIndex is that slot, 0 to 3.
   */
  private static boolean charActionOpen;

  private static short charActionIndex;

  /**
   * Four quick slots. Each holds a position in the skill list, or -1 when empty.
   */
  public static short[] quickSlots;

  /**
   * Refine-screen phases and dialogs. handleRefineInput serves them in a fixed priority order.
   */
  private static boolean smeltRunning;

  private static boolean smeltResult;

  private static boolean smeltFailed;

  private static boolean noMoney;

  private static boolean smeltPickOpen;

  private static boolean smeltConfirm;

  private static boolean smeltCancel;

  /**
   * Paged state of the material list, four rows per page.
   */
  private static byte[] smeltNav;

  /**
   * Names, count labels and material ids of stocked materials, aligned by index.
   */
  private static String[] smeltNames;

  private static String[] smeltCounts;

  private static int[] smeltIds;

  /**
   * Which of the two ingredient slots, 0 or 1, is selected.
   */
  private static int smeltSlot;

  /**
   * Material id in each ingredient slot, or -1 when empty. A picked material is taken out of stock
   * and given back when the slot is cleared or the screen is left.
   */
  private static int[] smeltPicks;

  /**
   * Result of Hero.findRecipe for the last run, indexed [category][entry], with -1 for an empty
   * entry.
   */
  private static int[][] smeltResultRows;

  /**
   * Messages shown one at a time after a successful run; messageIndex selects the current one.
   */
  private static String[] smeltMessages;

  private static int messageIndex;

  /**
   * Frames elapsed in a run. The run completes once this exceeds 50.
   */
  private static int smeltProgress;

  /**
   * Counter from 0 to 3; the predicted result is drawn in bold on values 2 and 3.
   */
  private static int recipeAnim;

  /**
   * Counter from 0 to 3 that selects the flashing outline colour of the confirm button.
   */
  private static int flashIndex;

  /**
   * Y position of each stripe in the scrolling background; scrollStep is the stripe height.
   */
  public static int[] scrollYs;

  public static int scrollStep;

  /**
   * Quest list state, three rows per page.
   */
  public static byte[] questNav;

  /**
   * For each quest: its position and name, the current stage text, and a status text.
   */
  public static String[][] questRows;

  public static String[] questNames;

  /**
   * Paged list state over unlocked books, five rows per page. The array has 12 bytes, but only
   * indices 0 to 8 are written.
   */
  public static byte[] alchemyNav;

  public static byte[] alchemyUnlocked;

  /**
   * Names and recipe lines of the unlocked books, in book order.
   */
  private static String[] alchemyNames;

  private static String[][] alchemyRows;

  public static final String[][] alchemyBookRecipes;

  public static final String[] alchemyBookNames;

  /**
   * True while the detail box of a book is open.
   */
  private static boolean alchemyConfirm;

  /**
   * Horizontal position of long recipe lines, in quarter pixels; 1000 means not yet placed.
   */
  private static int alchemyScroll;

  /**
   * Frames to wait before long recipe lines start scrolling.
   */
  private static int alchemyDelay;

  /**
   * Shop rows as built by buildShopList, plus the names, price labels and icon ids cut from them.
   */
  private static String[][] shopRows;

  private static byte[] shopNav;

  private static String[] shopNames;

  private static String[] shopPriceLabels;

  private static String[] shopIconIds;

  /**
   * Grid state of the shop list: 60 cells in 3 columns, with 9 visible.
   */
  private static int[] shopCursor;

  /**
   * Shows the not-enough-money box until mask 327680 is pressed.
   */
  private static boolean shopNoMoney;

  /**
   * Stock returned by Item.getShopStock, aligned with shopRows.
   */
  private static Item[] shopItems;

  /**
   * Purchase dialog state. shopItem is the item and shopCount the quantity, from 1 to 99.
   */
  private static boolean shopBuying;

  private static Item shopItem;

  private static int shopCount;

  /**
   * Builds the navigation state arrays. The byte layouts are documented at navInit5, navInit3 and
   * initGrid.
   */
  static
  {
    mainMenuState = new byte[3];
    // Five tabs with the vertical flag set, so masks 1 and 2 move between them.
    navInit3(mainMenuState, mainTabNames.length, 1);
    menuState = 0;
    blinkTimer = 3;
    systemMenuItems = new String[]
    { "\u7ee7\u7eed\u6e38\u620f", "\u58f0\u97f3", "\u5e2e\u52a9", "\u56de\u4e3b\u83dc\u5355" };
    systemHelpOpen = false;
    confirmReturn = false;
    systemMenuState = new byte[3];
    navInit3(systemMenuState, systemMenuItems.length, 1);
    subMenuState = new byte[3];
    slotNames = GameData.slotNames;
    bagState = new byte[9];
    navInit6(bagState, 0, 16, (byte) -1, (byte) 2, 4);
    actionMenuState = new byte[3];
    navInit3(actionMenuState, 0, 1);
    useMenuState = new byte[3];
    navInit3(useMenuState, 0, 1);
    bagListState = new int[8];
    // 120 cells in 4 columns with 4 visible rows, matching the 16 cell rectangles that
    // drawBagScreen passes to drawItemList.
    initGrid(bagListState, 120, 4, 4);
    bagCategoryNames = new String[]
    { "\u5168\u90e8", "\u6b66\u5668", "\u9632\u5177", "\u978b\u5b50", "\u5934\u51a0",
        "\u6212\u6307", "\u9053\u5177", "\u91cd\u8981\u7269\u54c1" };
    charActionOpen = false;
    charActionIndex = 0;
    // -1 marks an empty quick slot.
    quickSlots = new short[]
    { -1, -1, -1, -1 };
    smeltNav = new byte[9];
    // Four rows per page, matching the four material rectangles in drawRefineScreen.
    navInit5(smeltNav, 0, 4, (byte) -1, (byte) 1);
    recipeAnim = 0;
    flashIndex = 0;
    questNav = new byte[9];
    // Three rows per page, matching the three row rectangles in drawTaskScreen.
    navInit5(questNav, 0, 3, (byte) -1, (byte) 2);
    // One unlock flag per entry of alchemyBookNames and alchemyBookRecipes. All three arrays must
    // stay the same length, because initAlchemy indexes them together.
    alchemyUnlocked = new byte[]
    { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    alchemyBookRecipes = new String[][]
    { { "\u5996\u517d\u76ae+\u7075\u6728\u679d/\u846c\u82b1\u9b42/\u5730\u5996\u9cde=\u56de\u547d\u8349",
        "\u5996\u517d\u76ae+\u4ed9\u517d\u6d8e/\u51dd\u9b42\u6676/\u843d\u76ee=\u6d3b\u8840\u6563",
        "\u7075\u6728\u679d+\u7075\u6728\u679d/\u7cbe\u7532\u6b8b\u7247=\u56de\u6c14\u4e39",
        "\u7075\u6728\u679d+\u4ed9\u517d\u6d8e/\u51dd\u9b42\u6676/\u843d\u76ee=\u884c\u6c14\u6563",
        "\u846c\u82b1\u9b42+\u5996\u517d\u76ae/\u5730\u5996\u9cde=\u89e3\u6bd2\u8349",
        "\u5730\u5996\u9cde+\u5996\u517d\u76ae/\u7cbe\u7532\u6b8b\u7247=\u70bd\u7130\u4e39",
        "\u7cbe\u7532\u6b8b\u7247+\u5996\u517d\u76ae/\u846c\u82b1\u9b42=\u5e7d\u8150\u6c34" },
        { "\u4ed9\u517d\u6d8e+\u90aa\u5ff5\u77f3/\u5584\u5ff5\u77f3=\u6e05\u5fc3\u4e39",
            "\u5996\u517d\u76ae+\u90aa\u5ff5\u77f3/\u5584\u5ff5\u77f3=\u91d1\u75ae\u836f",
            "\u5730\u5996\u9cde+\u8680\u9b44\u6db2/\u6d4a\u51dd\u8840=\u91d1\u7075\u4e39",
            "\u7075\u6728\u679d+\u82cd\u751f\u77f3/\u90aa\u6676=\u518d\u9020\u4e39",
            "\u7075\u6728\u679d+\u90aa\u5ff5\u77f3/\u5584\u5ff5\u77f3=\u5c0f\u8fd8\u4e39",
            "\u51dd\u9b42\u6676/+\u82cd\u751f\u77f3/\u65e0\u5ff5\u65e0\u60f3=\u5927\u8fd8\u4e39",
            "\u4ed9\u517d\u6d8e+\u82cd\u751f\u77f3=\u7eed\u547d\u4e39" },
        { "\u846c\u82b1\u9b42+\u7d2b\u5e7d\u91d1/\u5389\u9b42\u77f3=\u9f99\u6d8e\u9999",
            "\u4ed9\u517d\u6d8e+\u7d2b\u5e7d\u91d1/\u5389\u9b42\u77f3/\u90aa\u5239\u7389=\u7075\u8840\u51dd\u96fe",
            "\u843d\u76ee+\u65e0\u5ff5\u65e0\u60f3/\u8d64\u706b\u7409\u7483=\u4e5d\u82b1\u7389\u9732",
            "\u90aa\u5239\u7389+\u8d64\u706b\u7409\u7483=\u771f\u706b\u795e\u4e39",
            "\u82cd\u751f\u77f3+\u7d2b\u5e7d\u91d1/\u5389\u9b42\u77f3/\u90aa\u5239\u7389=\u70c8\u9633\u4e39",
            "\u65e0\u5ff5\u65e0\u60f3+\u8680\u9b44\u6db2/\u6d4a\u51dd\u8840/\u8d64\u706b\u7409\u7483=\u7384\u9634\u4e39",
            "\u5584\u5ff5\u77f3/\u90aa\u5ff5\u77f3+\u6df7\u6c8c\u77f3=\u7075\u547d\u4ed9\u4e39/\u7384\u4ed9\u795e\u9732" },
        { "\u4e94\u54c1\u9668\u94c1+\u7075\u6728\u679d=\u8fc5\u98ce\u5200",
            "\u56db\u54c1\u9668\u94c1+\u7cbe\u7532\u6b8b\u7247=\u90aa\u5149\u5200",
            "\u4e09\u54c1\u9668\u94c1+\u82cd\u751f\u77f3=\u88c2\u7a7a\u5200",
            "\u4e09\u54c1\u9668\u94c1+\u7d2b\u5e7d\u91d1=\u5e7d\u9b42\u523a",
            "\u4e09\u54c1\u9668\u94c1+\u8680\u9b44\u6db2=\u5e7b\u6708\u97ad" },
        { "\u4e8c\u54c1\u9668\u94c1+\u90aa\u6676=\u4fee\u7f57\u65a9",
            "\u4e8c\u54c1\u9668\u94c1+\u5389\u9b42\u77f3=\u7384\u7f57\u523a",
            "\u4e8c\u54c1\u9668\u94c1+\u6d4a\u51dd\u8840=\u51e4\u7ffc\u97ad",
            "\u4e00\u54c1\u9668\u94c1+\u65e0\u5ff5\u65e0\u60f3=\u8ba1\u90fd\u7f57\u777a",
            "\u4e00\u54c1\u9668\u94c1+\u90aa\u5239\u7389=\u5e7d\u9f99\u78a7\u543b",
            "\u4e00\u54c1\u9668\u94c1+\u8d64\u706b\u7409\u7483=\u6e21\u52ab\u5e7d\u83b2" },
        { "\u5929\u5730\u795e\u77f3+\u6df7\u6c8c\u77f3=\u5929\u65a9\u4e00\u65ad",
            "\u5929\u5730\u795e\u77f3+\u5929\u5149\u77f3=\u65ad\u5149\u788e\u5f71",
            "\u5929\u5730\u795e\u77f3+\u5929\u6697\u77f3=\u516b\u8352\u5bc2\u706d",
            "\u56db\u54c1\u9668\u94c1+\u5929\u5149\u77f3=\u5c01\u9b54\u795e\u5370",
            "\u56db\u54c1\u9668\u94c1+\u5929\u6697\u77f3=\u5343\u9b42\u5239\u7389" },
        { "\u4e00\u54c1\u9668\u94c1+\u5929\u5149\u77f3=\u7834\u519b\u795e\u94e0",
            "\u4e00\u54c1\u9668\u94c1+\u5929\u6697\u77f3=\u4e5d\u7384\u7687\u8863",
            "\u4e8c\u54c1\u9668\u94c1+\u5929\u5149\u77f3=\u5929\u5c0a\u51a0",
            "\u4e8c\u54c1\u9668\u94c1+\u5929\u6697\u77f3=\u8574\u865a\u795e\u7c2a",
            "\u4e09\u54c1\u9668\u94c1+\u5929\u5149\u77f3=\u96f7\u795e\u8fc5\u70c8",
            "\u4e09\u54c1\u9668\u94c1+\u5929\u6697\u77f3=\u7d2b\u8587\u6218\u9774" },
        { "\u846c\u82b1\u9b42+\u7075\u7b26=\u88c2\u51b0\u7b26",
            "\u5730\u5996\u9cde+\u7075\u7b26=\u77ac\u5149\u7b26",
            "\u7075\u6728\u679d+\u7075\u7b26=\u6b7b\u79fd\u7b26",
            "\u7cbe\u7532\u6b8b\u7247+\u7075\u7b26=\u706d\u9b44\u7b26",
            "\u5996\u517d\u76ae+\u7075\u7b26=\u5316\u9b42\u7b26" },
        { "\u51dd\u9b42\u6676+\u7075\u7b26=\u5343\u5149\u5e7b\u7b26",
            "\u4ed9\u517d\u6d8e+\u7075\u7b26=\u5e7d\u8840\u7b26",
            "\u843d\u76ee+\u7075\u7b26=\u566c\u706d\u51b0\u7b26",
            "\u90aa\u5ff5\u77f3+\u7075\u7b26=\u8d64\u70bc\u795e\u7b26",
            "\u5584\u5ff5\u77f3+\u7075\u7b26=\u6781\u4e50\u7b26" },
        { "\u79bb\u571f+\u7075\u7b26=\u5929\u5578\u72c2\u96f7\u7b26",
            "\u51a5\u6c34+\u7075\u7b26=\u98ce\u96ea\u5929\u4e0b\u7b26",
            "\u6597\u98ce+\u7075\u7b26=\u51a5\u72f1\u4e71\u5996\u7b26",
            "\u7384\u706b+\u7075\u7b26=\u4e09\u6627\u771f\u706b\u7b26" },
        { "\u7075\u6728\u679d+\u846c\u82b1\u9b42=\u82cd\u751f\u77f3",
            "\u5730\u5996\u9cde+\u51dd\u9b42\u6676=\u90aa\u6676",
            "\u90aa\u5ff5\u77f3+\u5584\u5ff5\u77f3=\u65e0\u5ff5\u65e0\u60f3",
            "\u7075\u6728\u679d+\u5730\u5996\u9cde=\u7d2b\u5e7d\u91d1", "\u846c\u82b1\u9b42+\u51dd\u9b42\u6676=\u5389\u9b42\u77f3",
            "\u90aa\u5ff5\u77f3+\u51dd\u9b42\u6676=\u90aa\u5239\u7389" },
        { "\u4ed9\u517d\u6d8e+\u7cbe\u7532\u6b8b\u7247=\u8680\u9b44\u6db2",
            "\u4ed9\u517d\u6d8e+\u843d\u76ee=\u6d4a\u51dd\u8840",
            "\u5584\u5ff5\u77f3+\u7cbe\u7532\u6b8b\u7247=\u8d64\u706b\u7409\u7483",
            "\u5929\u5149\u77f3+\u5929\u6697\u77f3=\u6df7\u6c8c\u77f3", "\u6597\u98ce+\u7384\u706b=\u5929\u5149\u77f3",
            "\u51a5\u6c34+\u79bb\u571f=\u5929\u6697\u77f3" } };
    alchemyBookNames = new String[]
    { "\u3010\u8574\u4e39\u7ecf\u00b7\u4e0a\u7bc7\u3011", "\u3010\u8574\u4e39\u7ecf\u00b7\u4e2d\u7bc7\u3011",
        "\u3010\u8574\u4e39\u7ecf\u00b7\u4e0b\u7bc7\u3011", "\u3010\u795e\u94f8\u4e66\u00b7\u4e0a\u5377\u3011",
        "\u3010\u795e\u94f8\u4e66\u00b7\u4e0b\u5377\u3011", "\u3010\u795e\u94f8\u4e66\u00b7\u6b66\u5377\u3011",
        "\u3010\u795e\u94f8\u4e66\u00b7\u62a4\u5377\u3011", "\u3010\u5316\u7b26\u5f55\u00b7\u4e0a\u518c\u3011",
        "\u3010\u5316\u7b26\u5f55\u00b7\u4e2d\u518c\u3011", "\u3010\u5316\u7b26\u5f55\u00b7\u4e0b\u518c\u3011",
        "\u3010\u7145\u795e\u8c31\u00b7\u4e0a\u5377\u3011", "\u3010\u7145\u795e\u8c31\u00b7\u4e0b\u5377\u3011" };
    alchemyNav = new byte[12];
    // Five rows per page, for the five book rows drawn by drawAlchemyScreen.
    navInit5(alchemyNav, 0, 5, (byte) -1, (byte) 2);
    shopNav = new byte[9];
    // Six rows per page for the shop's paged state.
    navInit5(shopNav, 0, 6, (byte) -1, (byte) 2);
    shopCursor = new int[8];
    // 60 cells with 3 rows by 3 columns visible, matching the nine list rectangles in
    // drawShopScreen.
    initGrid(shopCursor, 60, 3, 3);
  }

  /**
   * Same as navInit5, then overwrites nav[7], which navInit5 sets to 1, with extra7.
   */
  private static void navInit6(byte[] nav, int count, int pageSize,
      byte extra5, byte extra6, int extra7)
  {
    navInit5(nav, count, pageSize, extra5, extra6);
    nav[7] = (byte) extra7;
  }

  // Paged list state: [0] row on page, [1] page, [2] page count, [3] page size,
  // [4] rows on the last page, [8] row shift within the page.
  private static void navInit5(byte[] nav, int count, int pageSize,
      byte extra5, byte extra6)
  {
    nav[0] = 0;
    nav[8] = 0;
    nav[1] = 0;
    // Ceiling division: 10 entries at 4 per page give 2 full pages plus 1, so 3 pages. All values
    // are stored as bytes, so counts must keep the page count within byte range.
    byte pages = (byte) (count / pageSize);
    if (count % pageSize != 0)
      pages++;
    nav[2] = pages;
    nav[3] = (byte) pageSize;
    // Rows on the last page: 10 % 4 = 2. An exact multiple such as 8 gives a full page of 4, and 0
    // entries give 0.
    byte lastRows = (byte) (count % pageSize);
    if ((count != 0) && (count % pageSize == 0))
      lastRows = nav[3];
    nav[4] = lastRows;
    // nav[5] and nav[6] are kept so that navScroll can rebuild the layout with the same values.
    nav[5] = extra5;
    nav[6] = extra6;
    nav[7] = 1;
  }

  /**
   * Entry count recovered from the layout, e.g. (3 - 1) * 4 + 2 = 10; 0 when there are no pages.
   */
  private static int navTotal(byte[] nav)
  {
    if (nav[2] == 0)
      return 0;
    return (nav[2] - 1) * nav[3] + nav[4];
  }

  /**
   * Rebuilds the layout for a new entry count and keeps the cursor as close to its old index as
   * the new count allows, by replaying navNext from index 0. Callers use it after a list changes
   * size.
   */
  public static final void navScroll(byte[] nav, int count)
  {
    // Example: with an old index of 5 and a new count of 3, the loop stops after two steps,
    // leaving index 2.
    int oldIndex = navIndex(nav);
    navInit5(nav, count, nav[3], nav[5], nav[6]);
    // navTotal is evaluated on the new layout, so oldIndex is clamped to newTotal - 1.
    for (int step = 0; (step < oldIndex) && (step < navTotal(nav) - 1); step++)
      navNext(nav);
  }

  /**
   * Moves the paged cursor with mask 2 (next) or mask 1 (previous) and returns 0. Only when
   * neither is pressed does it report mask 327680 as -1 or mask 131072 as -2.
   */
  private static int navInput(byte[] nav)
  {
    if (KeyInput.isPressed(2))
      navNext(nav);
    else if (KeyInput.isPressed(1))
      navPrev(nav);
    else
    {
      if (KeyInput.isPressed(327680))
        return -1;
      if (KeyInput.isPressed(131072))
        return -2;
    }
    return 0;
  }

  /**
   * Moves the paged cursor back one entry. At the top row the cursor stays on row 0 and the window
   * scrolls up one entry through nav[8]; from index 0 it wraps to the last entry.
   */
  private static final int navPrev(byte[] nav)
  {
    if (nav[2] <= 0)
      return 0;
    nav[0]--;
    if (navIndex(nav) < 0)
    {
      // Wrap from index 0. With 10 entries at 4 per page this gives page 2, row 3 and shift 9 - 8
      // - 3 = -2, so the window shows entries 6 to 9 with the cursor on entry 9.
      nav[1] = (byte) (nav[2] - 1);
      if (nav[2] == 1)
      {
        // With a single page no scrolling is needed, so the cursor goes straight to the last row,
        // nav[4] - 1.
        nav[0] = (byte) (navLastIndex(nav) - 1);
        nav[8] = 0;
      }
      else
      {
        nav[0] = (byte) (nav[3] - 1);
        nav[8] = (byte) (navTotal(nav) - 1 - nav[3] * nav[1]
            - nav[0]);
      }
    }
    else if (nav[0] < 0)
    {
      // The cursor moved above the top row: keep it on row 0 and scroll the window up one entry
      // instead. When the shift reaches minus a full page it is folded into the page number. From
      // page 1, shift -3, row 0 (entry 1), this yields page 0, shift 0.
      nav[0]++;
      nav[8]--;
      if (nav[8] <= -nav[3])
      {
        nav[1]--;
        nav[8] = 0;
      }
    }
    return 0;
  }

  /**
   * Moves the paged cursor forward one entry. Past the last entry it wraps to index 0 and resets
   * the window.
   */
  private static final int navNext(byte[] nav)
  {
    if (nav[2] <= 0)
      return 0;
    nav[0]++;
    if (navIndex(nav) > navTotal(nav) - 1)
    {
      nav[0] = 0;
      nav[1] = 0;
      nav[8] = 0;
    }
    else if (nav[0] > nav[3] - 1)
    {
      // The cursor moved below the bottom row: keep it there and scroll one entry. A positive
      // shift is folded into the next page with shift 1 - pageSize, which leaves the index
      // unchanged. With 4 per page, page 0, row 3, shift 1 (entry 4) becomes page 1, shift -3, and
      // 1 * 4 + 3 - 3 = 4.
      nav[0] = (byte) (nav[3] - 1);
      nav[8]++;
      if (nav[8] > 0)
      {
        nav[1]++;
        nav[8] = (byte) (-nav[3] + 1);
      }
    }
    return 0;
  }

  /**
   * Rows on the current page: nav[4] on the last page, the page size otherwise.
   */
  private static byte navLastIndex(byte[] nav)
  {
    if (nav[1] == nav[2] - 1)
      return nav[4];
    return nav[3];
  }

  /**
   * Absolute entry index of the cursor. The first visible entry is nav[1] * nav[3] + nav[8], which
   * the list drawers use to index their rows.
   */
  private static int navIndex(byte[] nav)
  {
    return nav[1] * nav[3] + nav[0] + nav[8];
  }

  /**
   * Draws a vertical track in rect with a knob whose centre moves from the top edge (index 0) to
   * the bottom edge (index total - 1). Example: height 80, total 5, index 2 gives knobY = top + 2
   * * 80 / 4 = top + 40. A single entry leaves the knob at the top, and a total of 0 or less draws
   * only the track.
   */
  private static final void drawSliderBox(Graphics gc, int total, int index,
      int[] rect)
  {
    fillRectArea(gc, rect, 16435021);
    drawBorder(gc, rect, 10936059);
    drawOutlineRect(gc, rect[1] + 1, rect[2] + 1, rect[3] - 2, rect[4] - 2,
        10936059);
    if (total <= 0)
      return;
    int knobX = rect[1] + rect[3] / 2;
    int knobY = rect[2];
    if (total == 1)
      knobY += 0;
    else
      knobY += index * rect[4] / (total - 1);
    // Three nested squares of 8, 6 and 4 pixels form the knob.
    gc.setColor(16435021);
    gc.fillRect(knobX - 4, knobY - 4, 8, 8);
    gc.setColor(0);
    gc.fillRect(knobX - 3, knobY - 3, 6, 6);
    gc.setColor(16435021);
    gc.fillRect(knobX - 2, knobY - 2, 4, 4);
  }

  // Simple list state: [0] cursor, [1] item count, [2] 0 = horizontal, 1 = vertical.
  private static void navInit3(byte[] nav, int count, int vertical)
  {
    nav[0] = 0;
    nav[1] = (byte) count;
    nav[2] = (byte) vertical;
  }

  /**
   * Moves a navInit3 cursor with wrap-around: masks 1 and 2 move back and forward in vertical
   * mode, masks 4 and 8 in horizontal mode. Each move also restarts the description scroll.
   * Returns -1 for mask 327680, -2 for mask 131072 and 0 otherwise; a move and a result can happen
   * in the same call.
   */
  private static int navHandleFull(byte[] nav)
  {
    int result = 0;
    if (nav[1] > 0)
    {
      if (((nav[2] == 0) && (KeyInput.isPressed(4))) || ((nav[2] == 1) && (KeyInput.isPressed(1))))
      {
        // Wrapping up from the first entry resets the tab offset menuIndex to 0, as does the
        // nav[1] - 6 bound.
        if ((nav[0] <= nav[1] - 6) && (nav[2] == 1) && (KeyInput.isPressed(1)))
          menuIndex = 0;
        if ((nav[0] == 0) && (nav[2] == 1) && (KeyInput.isPressed(1)))
          menuIndex = 0;
        scrollDelay = 5;
        scrollOffset = 0;
        // Pre-decrement, then wrap: from 0 the cursor goes to nav[1] - 1.
        nav[0] = (--nav[0] < 0 ? (byte) (nav[1] - 1)
            : nav[0]);
      }
      if (((nav[2] == 0) && (KeyInput.isPressed(8))) || ((nav[2] == 1) && (KeyInput.isPressed(2))))
      {
        if ((nav[0] >= nav[1] - 2) && (nav[2] == 1) && (KeyInput.isPressed(2)))
          menuIndex = 0;
        if ((nav[0] == nav[1] - 1) && (nav[2] == 1) && (KeyInput.isPressed(2)))
          menuIndex = 0;
        scrollDelay = 5;
        scrollOffset = 0;
        // Pre-increment, then wrap: from nav[1] - 1 the cursor goes back to 0.
        nav[0] = (++nav[0] > nav[1] - 1 ? (byte) 0
            : nav[0]);
      }
    }
    if (KeyInput.isPressed(327680))
    {
      result = -1;
    }
    else if (KeyInput.isPressed(131072))
    {
      result = -2;
    }
    return result;
  }

  /**
   * Moves the cursor exactly as navHandleFull does, but only mask 327680 produces a result (-1);
   * this method never returns -2.
   */
  private static int navHandleSimple(byte[] nav)
  {
    int result = 0;
    if (nav[1] > 0)
    {
      if (((nav[2] == 0) && (KeyInput.isPressed(4))) || ((nav[2] == 1) && (KeyInput.isPressed(1))))
      {
        if ((nav[0] <= nav[1] - 6) && (nav[2] == 1) && (KeyInput.isPressed(1)))
          menuIndex = 0;
        if ((nav[0] == 0) && (nav[2] == 1) && (KeyInput.isPressed(1)))
          menuIndex = 0;
        scrollDelay = 5;
        scrollOffset = 0;
        nav[0] = (--nav[0] < 0 ? (byte) (nav[1] - 1)
            : nav[0]);
      }
      if (((nav[2] == 0) && (KeyInput.isPressed(8))) || ((nav[2] == 1) && (KeyInput.isPressed(2))))
      {
        if ((nav[0] >= nav[1] - 2) && (nav[2] == 1) && (KeyInput.isPressed(2)))
          menuIndex = 0;
        if ((nav[0] == nav[1] - 1) && (nav[2] == 1) && (KeyInput.isPressed(2)))
          menuIndex = 0;
        scrollDelay = 5;
        scrollOffset = 0;
        nav[0] = (++nav[0] > nav[1] - 1 ? (byte) 0
            : nav[0]);
      }
    }
    if (KeyInput.isPressed(327680))
      result = -1;
    return result;
  }

  /**
   * Horizontal-only variant that leaves the scroll alone. Mask 4 steps forward and mask 8 steps
   * back, the reverse of navHandleFull's horizontal mode, and both wrap. Results are as in
   * navHandleFull.
   */
  private static int navHandleHoriz(byte[] nav)
  {
    int result = 0;
    if (nav[1] > 0)
    {
      if (KeyInput.isPressed(4))
        nav[0] = (++nav[0] > nav[1] - 1 ? (byte) 0 : nav[0]);
      if (KeyInput.isPressed(8))
        nav[0] = (--nav[0] < 0 ? (byte) (nav[1] - 1)
            : nav[0]);
    }
    if (KeyInput.isPressed(327680))
    {
      result = -1;
    }
    else if (KeyInput.isPressed(131072))
    {
      result = -2;
    }
    return result;
  }

  /**
   * Moves a five-position cursor through fixed neighbour links instead of arithmetic. Mask 8 goes
   * 0 to 4, 1 to 2 and 2 to 3. Mask 4 goes from the last entry to 0, 3 to 2 and 2 to 1. Mask 1
   * goes 3 to 4 and 1 to 0. Mask 2 goes 4 to 3 and 0 to 1. Moves not listed leave the cursor in
   * place, and each move resets the description scroll.
   */
  private static int navHandleGrid(byte[] nav)
  {
    int result = 0;
    if (nav[1] > 0)
    {
      if (KeyInput.isPressed(4))
      {
        // The wrap to 0 is tested first. The next if then reads the updated cursor, so with five
        // entries position 4 becomes 0 and does not move again in the same press.
        if (nav[0] == nav[1] - 1)
        {
          nav[0] = 0;
          scrollDelay = 5;
          scrollOffset = 0;
        }
        if ((nav[0] == 3) || (nav[0] == 2))
        {
          nav[0]--;
          scrollDelay = 5;
          scrollOffset = 0;
        }
      }
      if (KeyInput.isPressed(8))
      {
        if (nav[0] == 0)
        {
          nav[0] = 4;
          scrollDelay = 5;
          scrollOffset = 0;
        }
        if ((nav[0] == 1) || (nav[0] == 2))
        {
          nav[0]++;
          scrollDelay = 5;
          scrollOffset = 0;
        }
      }
      if (KeyInput.isPressed(1))
      {
        if (nav[0] == 3)
        {
          nav[0] = 4;
          scrollDelay = 5;
          scrollOffset = 0;
        }
        if (nav[0] == 1)
        {
          nav[0] = 0;
          scrollDelay = 5;
          scrollOffset = 0;
        }
      }
      if (KeyInput.isPressed(2))
      {
        if (nav[0] == 4)
        {
          nav[0] = 3;
          scrollDelay = 5;
          scrollOffset = 0;
        }
        if (nav[0] == 0)
        {
          nav[0] = 1;
          scrollDelay = 5;
          scrollOffset = 0;
        }
      }
    }
    if (KeyInput.isPressed(327680))
    {
      result = -1;
    }
    else if (KeyInput.isPressed(131072))
    {
      result = -2;
    }
    return result;
  }

  // Grid state: [0] cursor, [1] cell count, [2] visible cells, [3] rows, [4] columns, [5] first visible cell.
  private static final void initGrid(int[] grid, int cellCount,
      int rows, int columns)
  {
    grid[0] = 0;
    grid[1] = cellCount;
    grid[3] = rows;
    grid[4] = columns;
    grid[2] = (rows * columns);
    grid[5] = 0;
    grid[6] = 0;
    grid[7] = -1;
  }

  /**
   * Draws one screen of a grid: visible cell i shows item grid[5] + i. The cursor cell gets a
   * triple frame. Cells past the end of icons show no icon, and labels, when given, are drawn only
   * for the indices they cover.
   */
  private static final void drawItemList(Graphics gc, int[] grid,
      int[][] cellRects, short[] icons, String[] labels)
  {
    int first = grid[5];
    int count = cellRects.length;
    for (int cell = 0; cell < count; cell++)
    {
      if (cell + first == grid[0])
        drawDoubleFrame(gc, cellRects[cell], 10675500, 2854105, 10675500);
      short icon;
      if (cell + first >= icons.length)
        icon = -1;
      else
        icon = icons[cell + first];
      if (icon > -1)
        Game.drawIcon(gc, (byte) 2, icon, cellRects[cell][1]
            + cellRects[cell][3] / 2, cellRects[cell][2]
            + cellRects[cell][4] / 2);
      if ((labels != null) && (cell + first < labels.length)
          && (labels[cell + first] != null))
        RandomUtil.drawTextInRect(gc, labels[cell + first], cellRects[cell],
            true);
    }
  }

  /**
   * Moves a grid cursor by a row (grid[4] cells) for masks 1 and 2 and by one cell for masks 4 and
   * 8. The visible window scrolls by a row when the target leaves it. A target below 0 or past the
   * last cell is refused, so there is no wrap-around. Returns -1 or -2 for masks 327680 or 131072.
   */
  private static final int handleListInput(int[] grid)
  {
    int result = 0;
    int target = grid[0];
    if (KeyInput.isPressed(1))
    {
      target -= grid[4];
      scrollDelay = 5;
      scrollOffset = 0;
      KeyInput.clear();
    }
    else if (KeyInput.isPressed(2))
    {
      target += grid[4];
      scrollDelay = 5;
      scrollOffset = 0;
      KeyInput.clear();
    }
    else if (KeyInput.isPressed(4))
    {
      scrollDelay = 5;
      scrollOffset = 0;
      target--;
      KeyInput.clear();
    }
    else if (KeyInput.isPressed(8))
    {
      scrollDelay = 5;
      scrollOffset = 0;
      target++;
      KeyInput.clear();
    }
    // The target is above the window. Example with 4 columns: first visible 4, cursor 4, mask 4
    // gives target 3 < 4, so the window moves up to start at 0. A negative target keeps the old
    // cursor.
    if (target < grid[5])
    {
      if (target < 0)
        target = grid[0];
      else
        grid[5] -= grid[4];
    }
    else if (target > grid[5] + grid[2] - 1)
    {
      // The target is below the window. The window moves down a row if the cell exists; otherwise
      // the cursor stays. Example with 16 visible: first 0, cursor 13, mask 2 targets 17, and with
      // 18 or more cells the window starts at 4.
      if (target > grid[1] - 1)
        target = grid[0];
      else
        grid[5] += grid[4];
    }
    grid[0] = target;
    if (KeyInput.isPressed(327680))
    {
      result = -1;
      KeyInput.clear();
    }
    else if (KeyInput.isPressed(131072))
    {
      result = -2;
      KeyInput.clear();
    }
    return result;
  }

  /**
   * Loads the layout resource, empties the menu stack and builds the marker cache. The cache is
   * built from spriteFrames, so readSpriteData must finish first, and getSpriteFrames depends on
   * this method having run.
   */
  public static final void initMenu()
  {
    readSpriteData("ud");
    selectedIndex = -1;
    for (int i = menuStack.length - 1; i >= 0; i--)
      menuStack[i] = -1;
    buildSpriteCache();
  }

  /**
   * Loads the UI images once; readUiImages returns at once when they are already present.
   */
  public static final void loadUiResources()
  {
    readUiImages("ur");
  }

  /**
   * Reads big-endian shorts: a part count, then each part as a length followed by its values; then
   * a group count, and for each group its states, for each state its frames, and each frame as a
   * length followed by its values. Any exception is only logged, leaving the arrays filled as far
   * as reading got.
   */
  private static void readSpriteData(String name)
  {
    try
    {
      DataInputStream dis = Game.openStream(name);
      spriteFrames = new short[dis.readShort()][];
      for (int j = 0; j < spriteFrames.length; j++)
      {
        spriteFrames[j] = new short[dis.readShort()];
        for (int i = 0; i < spriteFrames[j].length; i++)
          spriteFrames[j][i] = dis.readShort();
      }
      spriteFrameGroups = new short[dis.readShort()][][][];
      int groupCount = spriteFrameGroups.length;
      for (int group = 0; group < groupCount; group++)
      {
        spriteFrameGroups[group] = new short[dis.readShort()][][];
        int stateCount = spriteFrameGroups[group].length;
        for (int state = 0; state < stateCount; state++)
        {
          spriteFrameGroups[group][state] = new short[dis.readShort()][];
          int frameCount = spriteFrameGroups[group][state].length;
          for (int frame = 0; frame < frameCount; frame++)
          {
            spriteFrameGroups[group][state][frame] = new short[dis.readShort()];
            int valueCount = spriteFrameGroups[group][state][frame].length;
            for (int i = 0; i < valueCount; i++)
              spriteFrameGroups[group][state][frame][i] = dis.readShort();
          }
        }
      }
      dis.close();
    }
    catch (Exception e)
    {
      System.out.println("readDataInfo()");
    }
  }

  /**
   * Format: the total number of image slots (short) and the number of stored images (short), then
   * for each image its slot index (short), byte length (int) and encoded bytes, which
   * Image.createImage decodes. Slots not listed stay null, and errors are only logged.
   */
  private static void readUiImages(String name)
  {
    if (uiImages != null)
      return;
    try
    {
      DataInputStream dis = Game.openStream(name);
      uiImages = new Image[dis.readShort()];
      short count = dis.readShort();
      for (int j = 0; j < count; j++)
      {
        short itemIndex = dis.readShort();
        byte[] data = new byte[dis.readInt()];
        dis.readFully(data);
        uiImages[itemIndex] = Image.createImage(data, 0, data.length);
      }
      dis.close();
    }
    catch (Exception e)
    {
      System.out.println("readPicInfo()");
    }
  }

  /**
   * Returns the marker rectangles of a packed id, each as [kind, x, y, width, height], or null
   * when that frame has no marker parts.
   */
  public static final int[][] getSpriteFrames(int id)
  {
    return (int[][]) spriteCache.get(String.valueOf(id));
  }

  /**
   * Scans every group frame for marker parts and records each one as a screen rectangle: the
   * marker's offset plus the screen centre (120, 160), minus half its size. Example: a 40 by 20
   * marker at offset (-50, 30) becomes x 50, y 180. Frames without markers get no entry, and when
   * no part is a marker the cache stays empty.
   */
  private static void buildSpriteCache()
  {
    spriteCache = new Hashtable();
    Hashtable markers = new Hashtable();
    int frameCount = spriteFrames.length;
    for (int id = 0; id < frameCount; id++)
      if (spriteFrames[id][0] < 0)
        markers.put(String.valueOf(id), spriteFrames[id]);
    if (markers.size() == 0)
      return;
    int groupCount = spriteFrameGroups.length;
    for (int group = 0; group < groupCount; group++)
    {
      int stateCount = spriteFrameGroups[group].length;
      for (int state = 0; state < stateCount; state++)
      {
        int stateFrames = spriteFrameGroups[group][state].length;
        for (int frame = 0; frame < stateFrames; frame++)
        {
          Vector found = new Vector();
          int parts = spriteFrameGroups[group][state][frame].length / 3;
          // Even a frame shorter than one triple has its first value checked.
          int partCount = parts == 0 ? 1 : parts;
          for (int part = 0; part < partCount; part++)
          {
            String str = String.valueOf(spriteFrameGroups[group][state][frame][(part * 3)]);
            if (markers.containsKey(str))
            {
              short[] marker = (short[]) markers.get(str);
              short kind = marker[0];
              short width = marker[4];
              short height = marker[5];
              short x = spriteFrameGroups[group][state][frame][(part * 3 + 1)];
              short y = spriteFrameGroups[group][state][frame][(part * 3 + 2)];
              found.addElement(new int[]
              { kind, x - (width >> 1) + 120, y - (height >> 1) + 160, width, height });
            }
          }
          if (found.size() != 0)
          {
            int[][] rects = new int[found.size()][5];
            int rectCount = rects.length;
            int src = 0;
            for (int dst = 0; dst < rectCount; dst++)
              rects[dst] = ((int[]) found.elementAt(src++));
            // Keyed by the same packing as packId, written as a decimal string.
            spriteCache.put(String.valueOf(group << 16 | state << 8 | frame), rects);
          }
        }
      }
    }
  }

  /**
   * Draws every non-marker part of a packed frame id around (x, y). Each part is centred on (x + 1
   * + dx, y + dy) and copied from its source region in uiImages with its optional transform.
   * Marker parts are skipped together with their offsets. Requires initMenu and loadUiResources to
   * have run.
   */
  public static final void drawSpriteGroup(Graphics gc, int id, int x, int y)
  {
    // Unpacks the id; for example, 65792 is group 1, state 1, frame 0.
    int groupId = id >> 16 & 0xFF;
    int state = id >> 8 & 0xFF;
    int frameId = id >> 0 & 0xFF;
    int drawX = x + 1;
    short[] group = spriteFrameGroups[groupId][state][frameId];
    int length = group.length;
    int pos = 0;
    while (pos < length)
    {
      short subId = group[pos++];
      short[] frame;
      if ((frame = spriteFrames[subId])[0] < 0)
      {
        pos++;
        pos++;
        continue;
      }
      short transform;
      if (frame.length > 5)
        transform = frame[5];
      else
        transform = 0;
      short dx = group[pos++];
      short dy = group[pos++];
      // A missing image is reported together with the ids involved, and the draw call still
      // follows.
      if (uiImages[frame[0]] == null)
      {
        System.out.println("UI image=null! subImgID=" + subId);
        System.out.println("\tid=" + groupId + "  state=" + state + "  frameID=" + frameId);
      }
      Game.drawImageRegion(gc, uiImages[frame[0]], frame[1], frame[2], frame[3], frame[4],
          drawX + dx - (frame[3] >> 1), y + dy - (frame[4] >> 1), 20, transform);
    }
  }

  /**
   * Draws a frame centred exactly on (x, y), using the shared tmpRect.
   */
  private static void drawSpriteXY(Graphics gc, int id, int x, int y)
  {
    tmpRect[1] = x;
    tmpRect[2] = y;
    tmpRect[3] = 0;
    tmpRect[4] = 0;
    drawSpriteInRect(gc, id, tmpRect);
  }

  /**
   * Draws a frame centred on rect. With marker rectangles from getSpriteFrames, this places
   * sprites in layout slots.
   */
  public static final void drawSpriteInRect(Graphics gc, int id, int[] rect)
  {
    drawSpriteGroup(gc, id, rect[1] + (rect[3] >> 1), rect[2] + (rect[4] >> 1));
  }

  /**
   * Draws a frame at the screen centre, the placement buildSpriteCache assumes, so the frame's
   * cached markers match what is drawn.
   */
  public static final void drawSpriteById(Graphics gc, int id)
  {
    drawSpriteInRect(gc, id, screenRect);
  }

  /**
   * Returns the point of rect that matches a MIDP Graphics anchor: 3 centre, 6 left middle, 10
   * right middle, 17 top centre, 20 top left, 24 top right, 33 bottom centre, 36 bottom left, 40
   * bottom right. For 65 (baseline centre) it returns the centre shifted by UiMetrics.textOffset.
   * Any other anchor gives (0, 0).
   */
  private static int[] anchorPoint(int[] rect, int anchorExt)
  {
    int[] point = new int[2];
    switch (anchorExt)
    {
    case 3:
      point[0] = rect[1] + (rect[3] >> 1);
      point[1] = rect[2] + (rect[4] >> 1);
      break;
    case 6:
      point[0] = rect[1];
      point[1] = rect[2] + (rect[4] >> 1);
      break;
    case 10:
      point[0] = rect[1] + rect[3];
      point[1] = rect[2] + (rect[4] >> 1);
      break;
    case 17:
      point[0] = rect[1] + (rect[3] >> 1);
      point[1] = rect[2];
      break;
    case 20:
      point[0] = rect[1];
      point[1] = rect[2];
      break;
    case 24:
      point[0] = rect[1] + rect[3];
      point[1] = rect[2];
      break;
    case 33:
      point[0] = rect[1] + (rect[3] >> 1);
      point[1] = rect[2] + rect[4];
      break;
    case 36:
      point[0] = rect[1];
      point[1] = rect[2] + rect[4];
      break;
    case 40:
      point[0] = rect[1] + rect[3];
      point[1] = rect[2] + rect[4];
      break;
    case 65:
      point[0] = rect[1] + (rect[3] >> 1);
      point[1] = rect[2] + (rect[4] >> 1) + UiMetrics.textOffset;
      break;
    }
    return point;
  }

  /**
   * Draws text at the anchor point of rect using the same anchor; null text draws nothing.
   */
  public static final void drawLabel(Graphics gc, String text, int[] rect,
      int anchorExt)
  {
    if (text != null)
    {
      int[] p = anchorPoint(rect, anchorExt);
      gc.drawString(text, p[0], p[1], anchorExt);
    }
  }

  // '&' forces a line break; maxChars < 0 draws the whole text.
  public static final int drawWrappedText(Graphics gc, String text, int scroll,
      int x, int y, int width, int height, int anchor, int maxChars)
  {
    String line = null;
    int lineWidth = 0;
    int drawX = x;
    int lineY = y;
    int bottom = 0;
    int start = 0;
    // Limiting the characters drawn gives the intro its typewriter effect, where maxChars rises by
    // one per frame.
    if (maxChars >= 0 && maxChars < text.length())
      text = text.substring(0, maxChars);
    int slen = text.length();
    for (int i = 0; i < slen; i++)
    {
      // A character's width is added before it is tested, so the overflow check measures the line
      // including that character.
      lineWidth += gc.getFont().charWidth(text.charAt(i));
      if (text.charAt(i) == '&')
      {
        // Ends the line just before the '&'; the marker itself is never drawn.
        line = text.substring(start, i - 1 + 1);
        start = i + 1;
        lineWidth = 0;
      }
      else if (lineWidth > width)
      {
        // On overflow the line ends before the current character. Setting start, together with the
        // loop's i++, makes that character the first of the next line.
        i--;
        line = text.substring(start, i + 1);
        lineWidth = 0;
        start = i + 1;
      }
      else if (i == text.length() - 1)
      {
        // The last character flushes the remaining text.
        line = text.substring(start, i + 1);
        lineWidth = 0;
      }
      if (line != null)
      {
        // Each line is clipped to the box, then the clip returns to the full screen, so lines that
        // scroll moves outside the box stay hidden.
        gc.setClip(x, y, width, height);
        // Only anchors 17 (top centre) and 20 (top left) draw; with any other anchor the line
        // position still advances.
        switch (anchor)
        {
        case 17:
          drawX = x + width / 2;
          gc.drawString(line, drawX, lineY + scroll, anchor);
          break;
        case 20:
          gc.drawString(line, drawX, lineY + scroll, anchor);
          break;
        }
        // Lines are spaced one pixel more than the font height, so three lines in a 12-pixel font
        // return 39. The height counts lines scrolled out of view too, and callers compare it with
        // the box height to decide whether to scroll.
        bottom = lineY += gc.getFont().getHeight() + 1;
        line = null;
        gc.setClip(0, 0, 240, 320);
      }
    }
    return bottom - y;
  }

  /**
   * Draws text as a marquee that starts near the right edge of the box and moves left one pixel
   * per call. textScrollOffset restarts when the text differs from the previous call and wraps
   * after text.length() * 8 + width pixels. The clip set here is left for the caller to restore.
   */
  public static final int drawScrollText(Graphics gc, String text, int offset,
      int x, int y, int width, int height, int anchor, int maxChars, int color)
  {
    int drawX = x + width - 5;
    int drawY = y;
    if (text != null && lastText != null && lastText.compareTo(text) != 0)
      textScrollOffset = 0;
    lastText = text;
    gc.setClip(x + 8, y, width, height);
    if (drawX == drawX - text.length() * 7 - width)
      drawX += width;
    int scrolledX = drawX - textScrollOffset;
    // Example: a 10-character text in a 97-pixel box restarts after 177 pixels.
    if (textScrollOffset > text.length() * 8 + width)
      textScrollOffset = 0;
    textScrollOffset++;
    RandomUtil.drawOutlinedText(gc, text, scrolledX, drawY, 20, color, 0);
    return drawY;
  }

  /**
   * Rectangle form of drawScrollText with no character limit.
   */
  public static final int drawScrollTextRect(Graphics gc, String text,
      int offset, int[] rect, int anchor, int color)
  {
    return drawScrollText(gc, text, offset, rect[1], rect[2], rect[3], rect[4],
        anchor, -1, color);
  }

  /**
   * drawWrappedText with no character limit.
   */
  public static final int drawWrappedTextSimple(Graphics gc, String text,
      int offset, int x, int y, int width, int height, int anchor)
  {
    return drawWrappedText(gc, text, offset, x, y, width, height, anchor, -1);
  }

  /**
   * Rectangle form of drawWrappedTextSimple.
   */
  public static final int drawWrappedTextRect(Graphics gc, String text,
      int offset, int[] rect, int anchor)
  {
    return drawWrappedTextSimple(gc, text, offset, rect[1], rect[2], rect[3],
        rect[4], anchor);
  }

  /**
   * Rectangle form with a character limit, used by the intro's typewriter steps.
   */
  public static final int drawWrappedTextRectLimited(Graphics gc,
      String text, int offset, int[] rect, int anchor, int maxChars)
  {
    return drawWrappedText(gc, text, offset, rect[1], rect[2], rect[3],
        rect[4], anchor, maxChars);
  }

  /**
   * Refreshes the hero field from Game.player.
   */
  public static final void setHero(Hero newHero)
  {
    hero = Game.player;
  }

  /**
   * Runs the input handler of the top menu. When the stack is empty, selectedIndex is -1 and
   * nothing happens.
   */
  public static final void runMenuAction()
  {
    onUpdateState(selectedIndex);
  }

  /**
   * Draws each stacked menu from the bottom up, so a menu pushed over another is painted on top of
   * it.
   */
  public static final void drawMenuStack(Graphics gc)
  {
    for (int i = 0; i <= menuStackTop; i++)
      onDrawState(gc, menuStack[i]);
  }

  /**
   * Makes menuId the top menu. If it is already on the stack, everything above it is dropped;
   * otherwise it is pushed. In both cases onEnterState runs, so re-selecting a menu resets it.
   * Example: with stack [1, 101, 104], pushMenu(101) leaves [1, 101] and runs resetItemMenu.
   */
  public static final void pushMenu(int menuId)
  {
    boolean found = false;
    int pos = 0;
    while (pos <= menuStackTop)
    {
      if (menuStack[pos] != menuId)
      {
        pos++;
        continue;
      }
      found = true;
      menuStackTop = pos;
      selectedIndex = menuStack[menuStackTop];
      break;
    }
    if (!found)
    {
      selectedIndex = menuId;
      menuStackTop++;
      menuStack[menuStackTop] = selectedIndex;
    }
    onEnterState(selectedIndex);
  }

  /**
   * Drops the top menu and selects the one below, or -1 when none remain. The revealed menu is not
   * re-entered, so it keeps its state.
   */
  public static final void popMenu()
  {
    menuStackTop--;
    if (menuStackTop >= 0)
    {
      selectedIndex = menuStack[menuStackTop];
      return;
    }
    selectedIndex = -1;
    // Extra pops keep the top index at -1.
    if (menuStackTop < -1)
      menuStackTop = -1;
  }

  /**
   * Fills rect with color and restores the previous drawing colour.
   */
  public static final void fillRectArea(Graphics gc, int[] rect, int color)
  {
    fillColorRect(gc, rect[1], rect[2], rect[3], rect[4], color);
  }

  public static final void fillColorRect(Graphics gc, int x, int y, int w,
      int h, int color)
  {
    int c = gc.getColor();
    gc.setColor(color);
    gc.fillRect(x, y, w, h);
    gc.setColor(c);
  }

  /**
   * Draws the rect's edges in two colours: style 0 puts 16777215 on the top and left edges and 0
   * on the bottom and right, and style 1 swaps them. Other styles draw nothing. The drawing colour
   * is left changed.
   */
  public static final void drawBevel(Graphics gc, int[] rect, int style)
  {
    if (style == 0)
    {
      gc.setColor(16777215);
      gc.drawLine(rect[1], rect[2], rect[1], rect[2] + rect[4]);
      gc.drawLine(rect[1], rect[2], rect[1] + rect[3], rect[2]);
      gc.setColor(0);
      gc.drawLine(rect[1] + rect[3], rect[2], rect[1] + rect[3], rect[2]
          + rect[4]);
      gc.drawLine(rect[1], rect[2] + rect[4], rect[1] + rect[3], rect[2]
          + rect[4]);
    }
    else if (style == 1)
    {
      gc.setColor(0);
      gc.drawLine(rect[1], rect[2], rect[1], rect[2] + rect[4]);
      gc.drawLine(rect[1], rect[2], rect[1] + rect[3], rect[2]);
      gc.setColor(16777215);
      gc.drawLine(rect[1] + rect[3], rect[2], rect[1] + rect[3], rect[2]
          + rect[4]);
      gc.drawLine(rect[1], rect[2] + rect[4], rect[1] + rect[3], rect[2]
          + rect[4]);
    }
  }

  public static final void drawBorder(Graphics gc, int[] rect, int color)
  {
    drawOutlineRect(gc, rect[1], rect[2], rect[3], rect[4], color);
  }

  /**
   * Outlines exactly w by h pixels: MIDP drawRect covers width + 1 pixels, hence the - 1. The
   * previous colour is restored.
   */
  public static final void drawOutlineRect(Graphics gc, int x, int y, int w,
      int h, int color)
  {
    int c = gc.getColor();
    gc.setColor(color);
    gc.drawRect(x, y, w - 1, h - 1);
    gc.setColor(c);
  }

  /**
   * Three outlines, each inset one pixel further than the last.
   */
  public static final void drawDoubleFrame(Graphics gc, int[] rect,
      int outerColor, int midColor, int innerColor)
  {
    drawBorder(gc, rect, outerColor);
    drawOutlineRect(gc, rect[1] + 1, rect[2] + 1, rect[3] - 2, rect[4] - 2,
        midColor);
    drawOutlineRect(gc, rect[1] + 2, rect[2] + 2, rect[3] - 4, rect[4] - 4,
        innerColor);
  }

  /**
   * Copies a vector of strings into an array in the same order.
   */
  public static final String[] vectorToStrings(Vector vector)
  {
    String[] strings = new String[vector.size()];
    int count = strings.length;
    for (int i = 0; i < count; i++)
      strings[i] = ((String) vector.elementAt(i));
    return strings;
  }

  /**
   * Converts a vector of string vectors into rows, then empties the input vector.
   */
  public static final String[][] vectorToStringGrid(Vector vector)
  {
    String[][] grid = new String[vector.size()][];
    int count = grid.length;
    for (int i = 0; i < count; i++)
      grid[i] = vectorToStrings((Vector) vector.elementAt(i));
    vector.removeAllElements();
    return grid;
  }

  /**
   * Draws the frame id at the screen centre.
   */
  public static final void drawActorPanel(Graphics gc, int id, Actor actor, int extra, boolean flag)
  {
    drawSpriteById(gc, id);
  }

  /**
   * Picks one marker rectangle of a frame by side: 0 gives marker 2, 1 gives marker 1, 2 gives
   * marker 3 and 3 gives marker 0. Any other side gives null.
   */
  public static final int[] rectOf(int id, int side)
  {
    int[][] rects = getSpriteFrames(id);
    switch (side)
    {
    case 0:
      return rects[2];
    case 1:
      return rects[1];
    case 2:
      return rects[3];
    case 3:
      return rects[0];
    default:
      return null;
    }
  }

  /**
   * Resets the screen for a menu id when it is pushed. The ids here, in onUpdateState and in
   * onDrawState must match: 0, 1, 88, 101 to 108, and 110. Id 102 needs no reset, and unknown ids
   * do nothing.
   */
  private static void onEnterState(int id)
  {
    switch (id)
    {
    case 0:
      resetIntro();
      return;
    case 1:
      resetMenuState();
      return;
    case 88:
      resetRefineMenu();
      return;
    case 101:
      resetItemMenu();
      return;
    case 102:
      return;
    case 103:
      resetBagMenu();
      return;
    case 104:
      enterEquipMenu();
      return;
    case 105:
      resetSkillMenu();
      return;
    case 106:
      resetQuestMenu();
      return;
    case 107:
      resetShopMenu();
      break;
    case 108:
      resetSystemMenu();
      return;
    case 110:
      initAlchemy();
      return;
    default:
      break;
    }
  }

  /**
   * Runs the input handler for a menu id; runMenuAction calls it once per call.
   */
  private static void onUpdateState(int id)
  {
    switch (id)
    {
    case 0:
      finishIntro();
      return;
    case 1:
      handleMainInput();
      return;
    case 88:
      handleRefineInput();
      return;
    case 101:
      handleItemInput();
      return;
    case 102:
      handleStatusInput();
      return;
    case 103:
      handleBagInput();
      return;
    case 104:
      handleEquipInput();
      return;
    case 105:
      handleSkillInput();
      return;
    case 106:
      handleQuestInput();
      return;
    case 107:
      handleShopInput();
      break;
    case 108:
      handleSystemInput();
      return;
    case 110:
      handleAlchemyInput();
      return;
    default:
      break;
    }
  }

  /**
   * Draws the screen for a menu id; drawMenuStack calls it for every stacked id.
   */
  private static void onDrawState(Graphics graphics, int id)
  {
    switch (id)
    {
    case 0:
      drawIntroScreen(graphics);
      return;
    case 1:
      drawTitleScreen(graphics);
      return;
    case 88:
      drawRefineScreen(graphics);
      return;
    case 101:
      drawItemMenu(graphics);
      return;
    case 102:
      drawStatusScreen(graphics);
      return;
    case 103:
      drawBagScreen(graphics);
      return;
    case 104:
      drawEquipScreen(graphics);
      return;
    case 105:
      drawSkillScreen(graphics);
      return;
    case 106:
      drawTaskScreen(graphics);
      return;
    case 107:
      drawShopScreen(graphics);
      break;
    case 108:
      drawSystemMenu(graphics);
      return;
    case 110:
      drawAlchemyScreen(graphics);
      return;
    default:
      break;
    }
  }

  /**
   * Packs a frame address into one int, the key format used by getSpriteFrames and
   * drawSpriteGroup. Each part must be 0 to 255. Example: packId(1, 3, 1) = 65536 + 768 + 1 =
   * 66305.
   */
  private static int packId(int group, int state, int frame)
  {
    return group << 16 | state << 8 | frame;
  }

  /**
   * Starts the intro at step 0 with an opaque background in colour 0 and an overlay fading from
   * opaque to clear. At startFade's step of 17, the fade takes 15 frames.
   */
  public static final void resetIntro()
  {
    introStage = 0;
    textScroll = 0;
    startFade((byte) 1, 1000, 0);
    fadeAlpha = 255;
    fadeColor = 0;
    introDone = false;
  }

  /**
   * The intro reports done only once drawIntroScreen has reached stage 15.
   */
  public static final void finishIntro()
  {
    if (introStage == 15)
    {
      introDone = true;
    }
  }

  /**
   * Draws one frame of the intro and advances its step. Steps mostly come in pairs: show a frame
   * while the overlay clears, then fade to the overlay before the next frame. isFadeComplete gates
   * most transitions. drawFadeIn paints the background first and drawFadeOut paints the overlay
   * last, so the overlay covers each step's drawing.
   */
  public static final void drawIntroScreen(Graphics gc)
  {
    drawFadeIn(gc);
    switch (introStage)
    {
    case 0:
      curRects = getSpriteFrames(introFrameA);
      drawSpriteById(gc, introFrameA);
      // Wait until the overlay started by resetIntro has cleared.
      if (isFadeComplete())
      {
        introStage = 1;
      }
      break;
    case 1:
      curRects = getSpriteFrames(introFrameA);
      drawSpriteById(gc, introFrameA);
      gc.setColor(16777215);
      drawWrappedTextRectLimited(gc, "\u8fd9\u662f\u4e00\u90e8\u65e0\u804a\u7684\u7535\u5f71...", 0, curRects[1], 20, textScroll);
      // One more character is revealed per frame. The text is 13 characters long, so the step ends
      // when textScroll reaches 24, holding the full text for about 11 frames.
      textScroll++;
      if (textScroll - "\u8fd9\u662f\u4e00\u90e8\u65e0\u804a\u7684\u7535\u5f71...".length() > 10)
      {
        introStage = 2;
        startFade((byte) 0, 1000, 0);
        textScroll = 0;
      }
      break;
    case 2:
      curRects = getSpriteFrames(introFrameA);
      drawSpriteById(gc, introFrameA);
      gc.setColor(16777215);
      // A maxChars of -1 draws the whole text while the overlay darkens.
      drawWrappedTextRectLimited(gc, "\u8fd9\u662f\u4e00\u90e8\u65e0\u804a\u7684\u7535\u5f71...", 0, curRects[1], 20, -1);
      if (isFadeComplete())
      {
        introStage = 3;
        startFade((byte) 1, 1000, 0);
      }
      break;
    case 3:
      curRects = getSpriteFrames(introFrameB);
      drawSpriteById(gc, introFrameB);
      if (isFadeComplete())
      {
        introStage = 4;
      }
      break;
    case 4:
      curRects = getSpriteFrames(introFrameB);
      drawSpriteById(gc, introFrameB);
      gc.setColor(16777215);
      drawWrappedTextRectLimited(gc, "\u8fd9\u662f\u4e00\u90e8\u65e0\u804a\u7684\u7535\u5f71...", 0, curRects[1], 20, textScroll);
      textScroll++;
      if (textScroll - "\u8fd9\u662f\u4e00\u90e8\u65e0\u804a\u7684\u7535\u5f71...".length() > 10)
      {
        introStage = 5;
        startFade((byte) 0, 1000, 0);
        textScroll = 0;
      }
      break;
    case 5:
      curRects = getSpriteFrames(introFrameB);
      drawSpriteById(gc, introFrameB);
      gc.setColor(16777215);
      drawWrappedTextRectLimited(gc, "\u8fd9\u662f\u4e00\u90e8\u65e0\u804a\u7684\u7535\u5f71...", 0, curRects[1], 20, -1);
      if (isFadeComplete())
      {
        introStage = 6;
        startFade((byte) 1, 1000, 0);
        // The background colour for steps 6 onward starts at 15066597 and rises each frame in step
        // 6.
        fadeColor = 15066597;
      }
      break;
    case 6:
      curRects = getSpriteFrames(introFrameC);
      curRect = curRects[2];
      // Two sprites, drawn around marker rectangles 2 and 1, move apart by slideX and slideY.
      drawSpriteGroup(gc, textTagD, curRect[1] + curRect[3] / 2 + slideX, curRect[2] + curRect[4] / 2);
      curRect = curRects[1];
      drawSpriteXY(gc, textTagB, curRect[1] + curRect[3] / 2 - slideY, curRect[2] + curRect[4] / 2);
      slideX++;
      slideY++;
      if (slideX > 40)
      {
        slideX = 40;
      }
      if (slideY > 40)
      {
        slideY = 40;
      }
      // Adds 1 to each of the three colour bytes. From 15066597 it takes 26 frames to reach
      // 16777215, which ends the step.
      fadeColor += 65793;
      if (fadeColor >= 16777215)
      {
        fadeColor = 16777215;
      }
      if (fadeColor == 16777215)
      {
        introStage = 7;
      }
      break;
    case 7:
      curRects = getSpriteFrames(introFrameC);
      curRect = curRects[2];
      drawSpriteGroup(gc, textTagC, curRect[1] + curRect[3] / 2 + slideX, curRect[2] + curRect[4] / 2);
      curRect = curRects[1];
      drawSpriteXY(gc, textTagA, curRect[1] + curRect[3] / 2 - slideY, curRect[2] + curRect[4] / 2);
      slideX++;
      slideY++;
      if (slideX > 40)
      {
        slideX = 40;
      }
      if (slideY > 40)
      {
        slideY = 40;
      }
      textScroll++;
      // Advances once both slides are at 40 and 21 frames have passed in this step.
      if ((slideX == 40) && (slideY == 40) && (textScroll > 20))
      {
        introStage = 8;
        startFade((byte) 0, 1000, 0);
        textScroll = 0;
      }
      break;
    case 8:
      curRects = getSpriteFrames(introFrameC);
      curRect = curRects[2];
      drawSpriteGroup(gc, textTagC, curRect[1] + curRect[3] / 2 + slideX, curRect[2] + curRect[4] / 2);
      curRect = curRects[1];
      drawSpriteXY(gc, textTagA, curRect[1] + curRect[3] / 2 - slideY, curRect[2] + curRect[4] / 2);
      if (isFadeComplete())
      {
        introStage = 9;
        // Sets up two black bars for step 9, each covering half the screen.
        panelTop = 160;
        panelHeight = 160;
        startFade((byte) 1, 1000, 0);
      }
      break;
    case 9:
      curRects = getSpriteFrames(introFrameD);
      curRect = curRects[1];
      drawSpriteInRect(gc, textTagF, curRect);
      fillColorRect(gc, 0, 0, 240, panelHeight, 0);
      fillColorRect(gc, 0, panelTop, 240, 320 - panelTop, 0);
      // Each bar recedes 4 pixels per frame. The step ends when the overlay has cleared and the
      // bars have passed marker rectangles 3 and 2.
      panelHeight -= 4;
      panelTop += 4;
      if ((isFadeComplete()) && (panelHeight <= curRects[3][2] + curRects[3][4]) && (panelTop >= curRects[2][2]))
      {
        introStage = 10;
      }
      break;
    case 10:
      curRects = getSpriteFrames(introFrameD);
      curRect = curRects[1];
      drawSpriteInRect(gc, textTagE, curRect);
      fillColorRect(gc, 0, 0, 240, panelHeight, 0);
      fillColorRect(gc, 0, panelTop, 240, 320 - panelTop, 0);
      textScroll++;
      // Holds the revealed picture for 21 frames, then starts the fade out.
      if (textScroll > 20)
      {
        textScroll = 0;
        startFade((byte) 0, 1000, 0);
        introStage = 11;
      }
      break;
    case 11:
      if (isFadeComplete())
      {
        introStage = 12;
        startFade((byte) 1, 1000, 0);
      }
      break;
    case 12:
      curRects = getSpriteFrames(introFrameE);
      curRect = curRects[0];
      drawSpriteInRect(gc, textTagG, curRect);
      if (isFadeComplete())
      {
        introStage = 13;
      }
      break;
    case 13:
      curRects = getSpriteFrames(introFrameE);
      curRect = curRects[0];
      // textScroll / 5 steps through three consecutive frames, 0 to 2, over 15 frames.
      drawSpriteInRect(gc, textTagG + textScroll / 5, curRect);
      textScroll++;
      if (textScroll >= 15)
      {
        introStage = 14;
        startFade((byte) 0, 1000, 0);
      }
      break;
    case 14:
      if (isFadeComplete())
      {
        introStage = 15;
      }
      break;
    default:
      break;
    }
    // Drawn last, so the overlay dims everything drawn above.
    drawFadeOut(gc);
  }

  /**
   * Paints the whole screen in fadeColor at alpha fadeAlpha, then moves fadeAlpha by fadeStepIn in
   * the direction fadeDirIn, clamped to 0 to 255.
   */
  private static void drawFadeIn(Graphics gc)
  {
    RandomUtil.fillAlphaRect(gc, 0, 0, 240, 320, (fadeAlpha << 24) + fadeColor);
    if (fadeDirIn == 0)
    {
      fadeAlpha += fadeStepIn;
      if (fadeAlpha > 255)
      {
        fadeAlpha = 255;
      }
    }
    else if (fadeDirIn == 1)
    {
      fadeAlpha -= fadeStepIn;
      if (fadeAlpha < 0)
      {
        fadeAlpha = 0;
      }
    }
  }

  /**
   * Paints the overlay in fadeRgb at alpha fadeAlphaOut, then steps the alpha by fadeStepOut in
   * the direction fadeDirOut, clamped to 0 to 255.
   */
  private static void drawFadeOut(Graphics gc)
  {
    RandomUtil.fillAlphaRect(gc, 0, 0, 240, 320, (fadeAlphaOut << 24) + fadeRgb);
    if (fadeDirOut == 0)
    {
      fadeAlphaOut += fadeStepOut;
      if (fadeAlphaOut > 255)
      {
        fadeAlphaOut = 255;
      }
    }
    else if (fadeDirOut == 1)
    {
      fadeAlphaOut -= fadeStepOut;
      if (fadeAlphaOut < 0)
      {
        fadeAlphaOut = 0;
      }
    }
  }

  /**
   * Starts the overlay fade: direction 0 rises from clear to opaque, direction 1 falls from opaque
   * to clear. The step assumes 70 ms per frame, the value this class gives Game.frameDelay.
   * Duration 1000 gives 255 * 70 / 1000 = 17 per frame, 15 frames in all. A duration above 17850
   * gives a step of 0, and the fade then never completes.
   */
  private static void startFade(byte direction, int duration, int color)
  {
    if (direction == 0)
    {
      fadeAlphaOut = 0;
    }
    else if (direction == 1)
    {
      fadeAlphaOut = 255;
    }
    fadeRgb = color;
    fadeDirOut = direction;
    fadeStepOut = (255 * 70 / duration);
  }

  /**
   * True when the overlay alpha has reached the end value for its direction. The clamping in
   * drawFadeOut makes it land exactly on 0 or 255.
   */
  private static boolean isFadeComplete()
  {
    if ((fadeDirOut == 0) && (fadeAlphaOut == 255))
    {
      return true;
    }
    if ((fadeDirOut == 1) && (fadeAlphaOut == 0))
    {
      return true;
    }
    return false;
  }

  /**
   * Prepares the title screen: cursor on the first entry, every dialog closed, the full-screen
   * viewport restored and Hero.acceptedQuests emptied.
   */
  private static void resetMenuState()
  {
    mainMenuIndex = 0;
    confirmSave = false;
    noSaveShown = false;
    helpOpen = false;
    hotlineOpen = false;
    confirmExit = false;
    moreGamesPrompt = false;
    Game.setViewport(0, 0, 240, 320);
    Hero.acceptedQuests.removeAllElements();
  }

  /**
   * Title screen input. Before activation, the confirm keys request a purchase and back exits the
   * app. After activation, any open dialog (save confirm, no save, help, hotline, exit, more games)
   * takes all input before menu navigation.
   */
  private static void handleMainInput()
  {
    if (!Game.activated)
    {
      if (KeyInput.isPressed(327680))
      {
        KeyInput.clear();
        Game.purchaseRequested = true;
        return;
      }
      if (KeyInput.isPressed(131072))
      {
        KeyInput.clear();
        CMIDlet.platform.exit(CMIDlet.instance);
      }
      return;
    }
    Game.updateTitle();
    if (confirmSave)
    {
      // The dialog reacts only when a save exists; otherwise it stays open and takes all input.
      if (saveSlotMode == 1)
      {
        if (KeyInput.isPressed(327680))
        {
          KeyInput.clear();
          // Confirming deletes the save and starts a new game on map 0 with the 70 ms frame delay.
          Game.deleteSave();
          Game.mapId = 0;
          popMenu();
          Game.startNewGame(0);
          Game.frameDelay = 70L;
          confirmSave = false;
        }
        else if (KeyInput.isPressed(131072))
        {
          KeyInput.clear();
          confirmSave = false;
        }
      }
    }
    else if (noSaveShown)
    {
      if (KeyInput.isPressed(131072))
      {
        KeyInput.clear();
        noSaveShown = false;
      }
    }
    else if (helpOpen)
    {
      if (KeyInput.isPressed(131072))
      {
        KeyInput.clear();
        helpOpen = false;
      }
    }
    else if (hotlineOpen)
    {
      if (KeyInput.isPressed(131072))
      {
        KeyInput.clear();
        hotlineOpen = false;
      }
    }
    else if (confirmExit)
    {
      if (KeyInput.isPressed(327680))
      {
        KeyInput.clear();
        confirmExit = false;
        Game.finishMenu();
        Game.music.stop();
      }
      else if (KeyInput.isPressed(131072))
      {
        KeyInput.clear();
        confirmExit = false;
        moreGamesPrompt = false;
      }
    }
    else if (moreGamesPrompt)
    {
      if (KeyInput.isPressed(327680))
      {
        KeyInput.clear();
        moreGamesPrompt = false;
        Game.openUrl(CMIDlet.instance, Game.moreGamesUrl);
        popMenu();
        Game.finishMenu();
      }
      else if (KeyInput.isPressed(131072))
      {
        KeyInput.clear();
        moreGamesPrompt = false;
        popMenu();
        Game.finishMenu();
      }
    }
    else
    {
      // Masks 260 and 1032 step the cursor with wrap-around and skip index 2: moving up from 3
      // lands on 1, and moving down from 1 lands on 3.
      if (KeyInput.isPressed(260))
      {
        KeyInput.clear();
        mainMenuIndex--;
        if (2 == mainMenuIndex)
          mainMenuIndex--;
        if (mainMenuIndex < 0)
          mainMenuIndex = (mainMenuItems.length - 1);
      }
      if (KeyInput.isPressed(1032))
      {
        KeyInput.clear();
        mainMenuIndex++;
        if (2 == mainMenuIndex)
          mainMenuIndex++;
        if (mainMenuIndex >= mainMenuItems.length)
          mainMenuIndex = 0;
      }
      if (KeyInput.isPressed(328192))
      {
        KeyInput.clear();
        // Entry actions: 0 starts a game, asking first when a save exists; 1 loads record 1 of
        // "RMS_GAME" or shows the no-save notice; 2 opens Game.moreGamesUrl; 3 toggles sound; 4
        // and 5 open scrolling text boxes at offset 160; 6 asks before exiting.
        switch (mainMenuIndex)
        {
        case 0:
          Game.prepareStart();
          if (saveSlotMode == 1)
          {
            confirmSave = true;
            return;
          }
          Game.mapId = 0;
          popMenu();
          Game.startNewGame(0);
          Game.frameDelay = 70L;
          return;
        case 1:
          if (saveSlotMode == 1)
          {
            Game.prepareStart();
            popMenu();
            Game.loadRecord("RMS_GAME", 1);
            Game.enterMap(Game.mapId);
            Game.frameDelay = 70L;
            return;
          }
          noSaveShown = true;
          return;
        case 2:
          Game.openUrl(CMIDlet.instance, Game.moreGamesUrl);
          return;
        case 3:
          // When sound is turned on, sound 11 plays and the background music is restarted.
          Game.soundOn = !Game.soundOn;
          if (Game.soundOn)
          {
            Game.sound.play(11);
            Game.music.stop();
            Game.music.play(Game.bgm, -1);
            return;
          }
          Game.music.stop();
          return;
        case 4:
          helpScroll = 160;
          helpOpen = true;
          return;
        case 5:
          hotlineScroll = 160;
          hotlineOpen = true;
          return;
        case 6:
          confirmExit = true;
          break;
        default:
          break;
        }
      }
    }
  }

  /**
   * Draws the splash centred. Before activation it adds a wrapped text block and two soft-key
   * labels and stops there. Afterwards it shows only the current entry of mainMenuItems, inside
   * marker rectangle 0 of frame 524288 (packId(8, 0, 0)), followed by any open dialogs.
   */
  private static void drawTitleScreen(Graphics gc)
  {
    if (splashImage == null)
      splashImage = RandomUtil.loadImage("splash", false);
    gc.drawImage(splashImage, 120, 160, 3);
    if (!Game.activated)
    {
      gc.setColor(16777215);
      curRect = new int[]
      { 20, 0, 160, 220, 300 };
      drawWrappedTextRect(gc,
          "\u7687\u6743\u6559\u6743&\u5b70\u8f7b\u5b70\u91cd&\u8c0b\u671d\u7be1\u4f4d&\u65a9\u5c3d\u6740\u7edd&8\u5143\u6c38\u4e45\u6fc0\u6d3b&\u5c3d\u5728\u795e\u5723\u9a91\u58eb&\u5ba2\u670d:02055501234-0000",
          0, curRect, 17);
      gc.drawString("\u786e\u5b9a", 2, 318, 36);
      gc.drawString("\u8fd4\u56de", 238, 318, 40);
      return;
    }
    gc.setColor(16777215);
    gc.drawString("\u5ba2\u670d\uff1a02055501234-0000", 120, 160, 17);
    Game.drawTitleExtras(gc);
    frameRects = getSpriteFrames(524288);
    gc.setColor(16777215);
    gc.drawString("\u786e\u8ba4", 0, 320, 36);
    gc.setColor(16777215);
    rect = frameRects[0];
    String str = mainMenuItems[mainMenuIndex];
    if (mainMenuIndex == 3)
      str = str + (Game.soundOn ? " \u5f00" : " \u5173");
    // Entry 2 is drawn in colour 16711680 instead of 16777215.
    if (mainMenuIndex == 2)
      RandomUtil.drawOutlinedText(gc, str, rect[1] + rect[3] / 2,
          rect[2] + (rect[4] - UiMetrics.fontHeight) / 2 + 3, 17, 16711680, 0);
    else
      RandomUtil.drawOutlinedText(gc, str, rect[1] + rect[3] / 2,
          rect[2] + (rect[4] - UiMetrics.fontHeight) / 2 + 3, 17, 16777215, 0);
    if (confirmSave)
    {
      fillRectArea(gc, UiMetrics.dialogRect, 0);
      gc.setColor(16777215);
      gc.drawString("\u65b0\u6e38\u620f\u662f\u5426\u5220\u9664\u5b58\u6863\uff1f", 120, 160, 65);
      gc.drawString("\u662f", 0, 320, 36);
      gc.drawString("\u5426", 240, 320, 40);
    }
    if (noSaveShown)
    {
      fillRectArea(gc, UiMetrics.dialogRect, 0);
      gc.setColor(16777215);
      gc.drawString("\u6ca1\u6709\u5b58\u6863", 120, 160, 65);
      gc.drawString("\u8fd4\u56de", 240, 320, 40);
    }
    if (helpOpen)
      drawHelpScreen(gc);
    if (hotlineOpen)
      drawHotlineScreen(gc);
    if (confirmExit)
    {
      fillRectArea(gc, UiMetrics.dialogRect, 0);
      gc.setColor(16777215);
      gc.drawString("\u9000\u51fa\u6e38\u620f\uff1f", 120, 160, 65);
      gc.drawString("\u662f", 0, 320, 36);
      gc.drawString("\u5426", 240, 320, 40);
    }
    if (moreGamesPrompt)
      Game.drawBackdrop(gc, 0);
  }

  /**
   * Draws the help text over a backdrop and scrolls it up 2 pixels per frame. Once it has moved
   * its own height plus 10 pixels above the box, it restarts at 320.
   */
  public static final void drawHelpScreen(Graphics gc)
  {
    Game.drawBackdrop(gc, 0);
    gc.setColor(16777215);
    int height = RandomUtil.drawWrappedText(gc,
        "\u83dc\u5355\u64cd\u4f5c\uff1a&\u65b9\u5411\u952e\uff1a\u79fb\u52a8\u9009\u9879&\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a&\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de&&\u6e38\u620f\u64cd\u4f5c\uff1a&\u65b9\u5411\u952e\u62162\u30014\u30016\u30018\u952e\uff1a\u63a7\u5236\u4e3b\u89d2\u79fb\u52a8&\u53cc\u51fb\u65b9\u5411\u952e\u62162\u30014\u30016\u30018\u952e\uff1a\u63a7\u5236\u4e3b\u89d2\u8dd1\u52a8&\u4e2d\u95f4\u952e\u62165\u952e\uff1a\u653b\u51fb\u53ca\u5bf9\u8bdd&\u8dd1\u52a8\u65f6\u63095\u952e\uff1a\u53d1\u52a8\u8dd1\u52a8\u653b\u51fb&1\u30013\u30017\u30019\u952e\uff1a\u63a7\u5236\u4e3b\u89d2\u91ca\u653e\u5927\u62db&*\u952e\uff1a\u4f7f\u7528\u52a0\u8840\u836f\u54c1\uff0c#\u952e\uff1a\u4f7f\u7528\u52a0\u6c14\u836f\u54c1&\u5de6\u8f6f\u952e\uff1a\u8c03\u51fa\u7cfb\u7edf\u83dc\u5355&\u53f3\u8f6f\u952e\uff1a\u8c03\u51fa\u5c5e\u6027\u83dc\u5355",
        helpScroll, new int[]
        { 0, 5, 5, 230, 295 }, 17);
    helpScroll -= 2;
    if (helpScroll < -height - 10)
      helpScroll = 320;
    gc.setColor(16777215);
    gc.drawString("\u8fd4\u56de", 240, 318, 40);
  }

  /**
   * Draws one text line at hotlineScroll over a backdrop, resetting the offset to 320 once it is
   * above -height - 10.
   */
  public static final void drawHotlineScreen(Graphics gc)
  {
    Game.drawBackdrop(gc, 0);
    gc.setColor(16777215);
    int height = RandomUtil.drawWrappedText(gc, "\u5ba2\u670d:020-55501234", hotlineScroll, new int[]
    { 0, 5, 5, 230, 295 }, 17);
    if (hotlineScroll < -height - 10)
      hotlineScroll = 320;
    gc.setColor(16777215);
    gc.drawString("\u8fd4\u56de", 240, 318, 40);
  }

  /**
   * Entering the tab menu restores the tab last stored in menuState and stops the music.
   */
  private static final void resetItemMenu()
  {
    mainMenuState[0] = menuState;
    menuIndex = 0;
    Game.music.stop();
  }

  /**
   * -2 closes the menus, resumes the background music and sets game state 5. -1 replaces the tab
   * menu with the screen for the selected tab (0 opens 102, 1 opens 104, 2 opens 103, 3 opens 105,
   * 4 opens 106) and records the tab in menuState, so returning reselects it.
   */
  private static final void handleItemInput()
  {
    switch (navHandleFull(mainMenuState))
    {
    case -2:
      KeyInput.clear();
      popMenu();
      menuState = 0;
      Game.music.play(Game.bgm, -1);
      Game.setState((byte) 5);
      break;
    case -1:
      KeyInput.clear();
      // Popping first makes the sub-screen replace the tab menu on the stack rather than sit above
      // it.
      popMenu();
      switch (mainMenuState[0])
      {
      case 0:
        menuState = 0;
        pushMenu(102);
        break;
      case 1:
        menuState = 1;
        pushMenu(104);
        break;
      case 2:
        menuState = 2;
        pushMenu(103);
        break;
      case 3:
        menuState = 3;
        pushMenu(105);
        break;
      case 4:
        menuState = 4;
        pushMenu(106);
        break;
      default:
        break;
      }
      return;
    default:
      break;
    }
  }

  /**
   * Draws frame 65792 (packId(1, 1, 0)) and the five tabs in marker rectangles 2 to 6. The
   * selected tab gets a highlight frame, jittering arrows on both sides and its own colour, and
   * blinkTimer counts down once per frame here.
   */
  private static final void drawItemMenu(Graphics gc)
  {
    frameRects = getSpriteFrames(65792);
    drawSpriteById(gc, 65792);
    for (int tab = 0; tab < 5; tab++)
    {
      rect = frameRects[(2 + tab)];
      int color;
      if (tab == mainMenuState[0] - menuIndex)
      {
        drawSpriteInRect(gc, 65793, rect);
        // blinkTimer % 2 alternates between 1 and 0 as the timer counts 3, 2, 1, 0, so the arrows
        // shift one pixel every frame.
        drawSpriteGroup(gc, 518, rect[1] - 7 - blinkTimer % 2, rect[2] + rect[4] / 2);
        drawSpriteGroup(gc, 519, rect[1] + rect[3] + 6 + blinkTimer % 2, rect[2] + rect[4] / 2);
        color = 15001352;
        blinkTimer--;
        if (blinkTimer <= -1)
          blinkTimer = 3;
      }
      else
      {
        drawSpriteInRect(gc, 65794, rect);
        color = 11071986;
      }
      RandomUtil.drawOutlinedText(gc, mainTabNames[(tab + menuIndex)], rect[1] + rect[3] / 2, rect[2] + (rect[4] - UiMetrics.fontHeight) / 2 + 3, 17, color, 0);
    }
    // The arrows in marker rectangles 9 and 10 depend on menuIndex.
    if (menuIndex == 0)
    {
      rect = frameRects[9];
      drawSpriteGroup(gc, 517, rect[1] + 6, rect[2] + 5 + blinkTimer % 2);
    }
    if (menuIndex == 1)
    {
      rect = frameRects[10];
      drawSpriteGroup(gc, 516, rect[1] + 6, rect[2] - blinkTimer % 2);
    }
    rect = frameRects[8];
    RandomUtil.drawOutlinedText(gc, " \u83dc \u5355 ", rect[1] + rect[3] / 2, rect[2] + (rect[4] - UiMetrics.fontHeight) / 2 + 2, 17, 2658262, 997751);
  }

  /**
   * Opens the system menu on its first entry with both dialogs closed, and stops the music.
   */
  private static final void resetSystemMenu()
  {
    systemMenuState[0] = 0;
    systemHelpOpen = false;
    confirmReturn = false;
    Game.music.stop();
  }

  /**
   * The help and return-confirm dialogs take input first. In the list, -1 acts on the entry: 0
   * resumes play in game state 5, 1 toggles sound, 2 opens help and 3 asks for confirmation. -2
   * has no effect here.
   */
  private static final void handleSystemInput()
  {
    if (systemHelpOpen)
    {
      if (KeyInput.isPressed(131072))
        systemHelpOpen = false;
      return;
    }
    if (confirmReturn)
    {
      if (KeyInput.isPressed(327680))
      {
        popMenu();
        // Confirming leaves for game state 3 and empties all quick slots.
        Game.setState((byte) 3);
        confirmReturn = false;
        for (int i = 0; i < quickSlots.length; i++)
          quickSlots[i] = -1;
        return;
      }
      if (KeyInput.isPressed(131072))
      {
        confirmReturn = false;
      }
      return;
    }
    switch (navHandleFull(systemMenuState))
    {
    case -1:
      switch (systemMenuState[0])
      {
      case 0:
        popMenu();
        Game.music.play(Game.bgm, -1);
        Game.setState((byte) 5);
        return;
      case 1:
        Game.soundOn = !Game.soundOn;
        if (Game.soundOn)
          Game.sound.play(11);
        return;
      case 2:
        helpScroll = 160;
        systemHelpOpen = true;
        return;
      case 3:
        confirmReturn = true;
        return;
      default:
        return;
      }
    default:
      break;
    }
  }

  /**
   * Draws frame 65536 (packId(1, 0, 0)) with its four entries in marker rectangles 0 to 3 and the
   * title in rectangle 4, then the help or confirm overlay.
   */
  private static final void drawSystemMenu(Graphics gc)
  {
    frameRects = getSpriteFrames(65536);
    drawSpriteById(gc, 65536);
    int count = systemMenuItems.length;
    for (int item = 0; item < count; item++)
    {
      rect = frameRects[item];
      int color;
      if (item == systemMenuState[0])
      {
        drawSpriteInRect(gc, 65537, rect);
        color = 13882888;
        drawSpriteGroup(gc, 518, rect[1] - 7 - blinkTimer % 2, rect[2] + rect[4] / 2);
        drawSpriteGroup(gc, 519, rect[1] + rect[3] + 6 + blinkTimer % 2, rect[2] + rect[4] / 2);
        blinkTimer--;
        if (blinkTimer <= -1)
          blinkTimer = 3;
      }
      else
      {
        color = 10280928;
        drawSpriteInRect(gc, 65538, rect);
      }
      String str = systemMenuItems[item];
      if (item == 1)
        str = str + (Game.soundOn ? "  \u5f00" : "  \u5173");
      RandomUtil.drawOutlinedText(gc, str, rect[1] + rect[3] / 2, rect[2] + (rect[4] - UiMetrics.fontHeight) / 2 + 4, 17, color, 0);
    }
    rect = frameRects[4];
    RandomUtil.drawOutlinedText(gc, "\u7cfb \u7edf", rect[1] + rect[3] / 2, rect[2] + (rect[4] - UiMetrics.fontHeight) / 2 + 2, 17, 2658262, 997751);
    if (systemHelpOpen)
      drawHelpScreen(gc);
    if (confirmReturn)
    {
      fillRectArea(gc, UiMetrics.dialogRect, 0);
      gc.setColor(16777215);
      gc.drawString("\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", 120, 160, 65);
      gc.drawString("\u662f", 0, 320, 36);
      gc.drawString("\u5426", 240, 320, 40);
    }
  }

  /**
   * -2 returns to the tab menu on tab 0, and mask 16 cycles subMenuState through its entries.
   * Entering id 102 resets nothing, so subMenuState keeps the count set by whichever screen last
   * initialised it.
   */
  private static final void handleStatusInput()
  {
    switch (navHandleFull(subMenuState))
    {
    case -2:
      popMenu();
      menuState = 0;
      pushMenu(101);
      break;
    default:
      break;
    }
    if ((subMenuState[1] > 0) && (KeyInput.isPressed(16)))
    {
      KeyInput.clear();
      subMenuState[0] = (++subMenuState[0] > subMenuState[1] - 1 ? (byte) 0 : subMenuState[0]);
    }
  }

  /**
   * Draws frame 66048 (packId(1, 2, 0)) and fills marker rectangles 8 to 17 from Game.player. It
   * shows stats 16, 5, 6, 0, 10 and 9 singly, the money, and the stat pairs 32/11, 1/2 and 3/4.
   */
  private static final void drawStatusScreen(Graphics gc)
  {
    frameRects = getSpriteFrames(66048);
    drawSpriteById(gc, 66048);
    rect = frameRects[2];
    drawSpriteInRect(gc, 2055, rect);
    drawSpriteInRect(gc, 0, frameRects[2]);
    drawSpriteInRect(gc, 256, frameRects[5]);
    Actor actor = Game.player;
    rect = frameRects[8];
    RandomUtil.drawTextInRect(gc, "" + actor.stats[16], rect, false);
    rect = frameRects[9];
    RandomUtil.drawTextInRect(gc, "" + actor.getMoney(), rect, false);
    rect = frameRects[10];
    RandomUtil.drawTextInRect(gc, "" + actor.stats[32] + '/' + actor.stats[11], rect, false);
    rect = frameRects[11];
    RandomUtil.drawTextInRect(gc, "" + actor.stats[1] + '/' + actor.stats[2], rect, false);
    rect = frameRects[12];
    RandomUtil.drawTextInRect(gc, "" + actor.stats[3] + '/' + actor.stats[4], rect, false);
    rect = frameRects[13];
    RandomUtil.drawTextInRect(gc, "" + actor.stats[5], rect, false);
    rect = frameRects[14];
    RandomUtil.drawTextInRect(gc, "" + actor.stats[6], rect, false);
    rect = frameRects[15];
    RandomUtil.drawTextInRect(gc, "" + actor.stats[0], rect, false);
    rect = frameRects[16];
    RandomUtil.drawTextInRect(gc, "" + actor.stats[10], rect, false);
    rect = frameRects[17];
    RandomUtil.drawTextInRect(gc, "" + actor.stats[9], rect, false);
  }

  /**
   * Builds the equipment screen. It copies twelve picker cells from frame 66305 (packId(1, 3, 1)),
   * creates state for one page whose slot cursor runs over slotNames, fills the per-slot candidate
   * lists, and gives each slot a horizontal list state sized to its list. Both cursors start on
   * the first slot.
   */
  public static final void enterEquipMenu()
  {
    frameRects = getSpriteFrames(66305);
    equipCellRects = new int[12][];
    for (int i = 0; i <= 11; i++)
      equipCellRects[i] = frameRects[i];
    scrollOffset = 0;
    equipStates = null;
    equipSlotStates = null;
    equipLists = null;
    // One entry in the page selector.
    navInit3(subMenuState, 1, 0);
    equipStates = new byte[1][3];
    int stateCount = equipStates.length;
    for (int i = 0; i < stateCount; i++)
      navInit3(equipStates[i], slotNames.length, 1);
    equipSlotStates = new byte[1][slotNames.length][3];
    equipLists = new Vector[1][slotNames.length];
    equipGrid = new int[8];
    buildEquipLists();
    int pageCount = equipSlotStates.length;
    for (int page = 0; page < pageCount; page++)
    {
      int rowCount = equipSlotStates[page].length;
      for (int row = 0; row < rowCount; row++)
        navInit3(equipSlotStates[page][row], equipLists[page][row].size(), 0);
    }
    equipPage = 0;
    equipRow = 0;
    hero = Game.player;
    subMenuState[0] = equipPage;
    equipCursorState = equipStates[equipPage];
    equipCursorState[0] = 0;
    equipRowState = equipSlotStates[equipPage][equipRow];
    equipRowState[0] = 0;
  }

  /**
   * For each of Game.partySize lists, collects the keys of items that Game.player can use (checked
   * against stats[33]) and that are either unequipped or held by Game.player, split by types 0 to
   * 4. An item whose id is in the matching equippedSlots entry goes to the front of its list.
   */
  private static final void buildEquipLists()
  {
    Vector[] allWeapons = new Vector[Game.partySize];
    Vector[] allArmors = new Vector[Game.partySize];
    Vector[] allShoes = new Vector[Game.partySize];
    Vector[] allHats = new Vector[Game.partySize];
    Vector[] allRings = new Vector[Game.partySize];

    int count = allWeapons.length;
    for (int i = 0; i < count; i++)
      allWeapons[i] = new Vector();
    count = allArmors.length;
    for (int i = 0; i < count; i++)
      allArmors[i] = new Vector();
    count = allShoes.length;
    for (int i = 0; i < count; i++)
      allShoes[i] = new Vector();
    count = allHats.length;
    for (int i = 0; i < count; i++)
      allHats[i] = new Vector();
    count = allRings.length;
    for (int i = 0; i < count; i++)
      allRings[i] = new Vector();

    short partySize = Game.partySize;
    // Hashtable enumeration has no defined order, so apart from the equipped item at the front,
    // the list order is arbitrary.
    Enumeration keys = Hero.itemsById.keys();
    while (keys.hasMoreElements())
    {
      String key = (String) keys.nextElement();
      Item item = (Item) Hero.itemsById.get(key);
      for (int member = 0; member < partySize; member++)
      {
        Hero player = Game.player;
        if (item.isUsableBy(player.stats[33]) && (!isEquipped(item) || isSlotHolding(player, item)))
        {
          switch (item.getType())
          {
          case 0:
            if (player.equippedSlots[0] == item.getId())
            {
              allWeapons[member].insertElementAt(key, 0);
              break;
            }
            allWeapons[member].addElement(key);
            break;
          case 1:
            if (player.equippedSlots[1] == item.getId())
            {
              allArmors[member].insertElementAt(key, 0);
              break;
            }
            allArmors[member].addElement(key);
            break;
          case 2:
            if (player.equippedSlots[2] == item.getId())
            {
              allShoes[member].insertElementAt(key, 0);
              break;
            }
            allShoes[member].addElement(key);
            break;
          case 3:
            if (player.equippedSlots[3] == item.getId())
            {
              allHats[member].insertElementAt(key, 0);
              break;
            }
            allHats[member].addElement(key);
            break;
          case 4:
            if (player.equippedSlots[4] == item.getId())
            {
              allRings[member].insertElementAt(key, 0);
              break;
            }
            allRings[member].addElement(key);
            break;
          default:
            break;
          }
        }
      }
    }
    // Row r of each page takes the type-r list of the party list whose index equals the page.
    int pageCount = equipLists.length;
    for (int page = 0; page < pageCount; page++)
    {
      int rowCount = equipLists[page].length;
      for (int row = 0; row < rowCount; row++)
      {
        switch (row)
        {
        case 0:
          equipLists[page][row] = allWeapons[page];
          break;
        case 1:
          equipLists[page][row] = allArmors[page];
          break;
        case 2:
          equipLists[page][row] = allShoes[page];
          break;
        case 3:
          equipLists[page][row] = allHats[page];
          break;
        case 4:
          equipLists[page][row] = allRings[page];
          break;
        default:
          break;
        }
      }
    }
  }

  /**
   * Three modes, in priority order. An open popup waits for mask 327680. In the candidate picker
   * the cursor moves over equipGrid and -1 equips or unequips. Otherwise navHandleGrid moves the
   * slot cursor, mask 16 changes page, mask 327680 opens the picker and mask 131072 returns to tab
   * 1 of the tab menu.
   */
  public static final void handleEquipInput()
  {
    if (popupOpen)
    {
      if (KeyInput.isPressed(327680))
        popupOpen = false;
      return;
    }
    if (itemDetailOpen)
    {
      // After a successful equip, mask 327680 closes both the message and the picker.
      if (equipConfirm)
      {
        if (KeyInput.isPressed(327680))
        {
          KeyInput.clear();
          equipConfirm = false;
          itemDetailOpen = false;
        }
        return;
      }
      if (KeyInput.isPressed(131072))
      {
        KeyInput.clear();
        itemDetailOpen = false;
      }
      int result = handleListInput(equipGrid);
      Item item;
      // The grid has at least 24 cells, so cells past the end of the list are empty and give a
      // null item.
      if (equipGrid[0] < equipLists[equipPage][equipRow].size())
      {
        String key = (String) equipLists[equipPage][equipRow].elementAt(equipGrid[0]);
        item = (Item) Hero.itemsById.get(key);
      }
      else
      {
        item = null;
      }
      hoverItem = item;
      if (result == -1)
      {
        if (equipGrid[0] < equipLists[equipPage][equipRow].size())
        {
          // If fewer copies are equipped than owned, try to equip; a refusal reports the level
          // from getAttr(2). If every copy is equipped, selecting unequips one.
          if (countEquipped(item) < item.getCount())
          {
            if (Game.player.equipItem(item))
            {
              equipConfirm = true;
              showPopup("\u88c5\u5907" + item.getName() + "\uff01", "\u786e\u5b9a", null);
              // The message is shown through equipConfirm instead of popupOpen, so the picker
              // keeps drawing it.
              popupOpen = false;
              return;
            }
            short level = item.getAttr(2);
            showPopup("\u7b49\u7ea7\u4e0d\u8db3\uff0c" + level + "\u7ea7\u624d\u53ef\u88c5\u5907\uff01", "\u786e\u5b9a", null);
            return;
          }
          Game.player.unequipItem(item);
          showPopup("\u5378\u4e0b" + item.getName() + "\uff01", "\u786e\u5b9a", null);
          return;
        }
        showPopup("\u6ca1\u6709\u53ef\u7528\u7684\u88c5\u5907\uff01", "\u786e\u5b9a", null);
      }
      return;
    }
    if (subMenuState[1] > 0)
    {
      if (KeyInput.isPressed(16))
      {
        KeyInput.clear();
        subMenuState[0] = (++subMenuState[0] > subMenuState[1] - 1 ? (byte) 0 : subMenuState[0]);
      }
      // Switching page keeps the slot cursor position and resets every slot's list cursor on the
      // new page.
      equipPage = subMenuState[0];
      byte cursor = equipCursorState[0];
      equipCursorState = equipStates[equipPage];
      equipCursorState[0] = cursor;
      int rowCount = equipSlotStates[equipPage].length;
      for (int row = 0; row < rowCount; row++)
        equipSlotStates[equipPage][row][0] = 0;
    }
    navHandleGrid(equipCursorState);
    // After any direction key, the selected slot row follows the cursor.
    if ((KeyInput.isPressed(1)) || (KeyInput.isPressed(2)) || (KeyInput.isPressed(4))
        || (KeyInput.isPressed(8)))
    {
      KeyInput.clear();
      equipRow = equipCursorState[0];
      equipRowState = equipSlotStates[equipPage][equipRow];
      equipRowState[0] = 0;
    }
    if (KeyInput.isPressed(327680))
    {
      KeyInput.clear();
      if (equipLists[equipPage][equipRow].size() <= 0)
      {
        showPopup("\u6ca1\u6709\u53ef\u7528\u7684\u88c5\u5907\uff01", "\u786e\u5b9a", null);
        return;
      }
      // Rebuilt so the picker reflects equipment changes made since the screen was entered.
      buildEquipLists();
      // Cell count: 24 for up to 24 items; otherwise (size / 6 + 1) * 6. For example, 25 items
      // give 30 cells and 30 items give 36.
      int cells = equipLists[equipPage][equipRow].size() > 24 ? (equipLists[equipPage][equipRow]
          .size() / 6 + 1) * 6 : 24;
      initGrid(equipGrid, cells, 3, 4);
      equipIcons = new short[equipLists[equipPage][equipRow].size()];
      int iconCount = equipIcons.length;
      for (int i = 0; i < iconCount; i++)
        equipIcons[i] = -1;
      int pos = 0;
      Enumeration elements = equipLists[equipPage][equipRow].elements();
      while (elements.hasMoreElements())
      {
        String key = (String) elements.nextElement();
        Item item = (Item) Hero.itemsById.get(key);
        equipIcons[pos] = item.getIconId();
        pos++;
      }
      itemDetailOpen = true;
      // The cursor sits on cell 0 after initGrid, which exists because the list is non-empty.
      String key = (String) equipLists[equipPage][equipRow].elementAt(equipGrid[0]);
      hoverItem = (Item) Hero.itemsById.get(key);
      return;
    }
    if (KeyInput.isPressed(131072))
    {
      popMenu();
      menuState = 1;
      scrollDelay = 5;
      scrollOffset = 0;
      pushMenu(101);
    }
  }

  public static final void drawEquipScreen(Graphics gc)
  {
    frameRects = getSpriteFrames(66304);
    if (equipLists[equipPage][equipRow].size() > 0)
    {
      String key = (String) equipLists[equipPage][equipRow].elementAt(equipRowState[0]);
      Hero.itemsById.get(key);
    }
    drawSpriteById(gc, 66304);
    rect = frameRects[13];
    short partySize = Game.partySize;
    for (int i = 0; i < partySize; i++)
    {
      Actor actor = Game.player;
      rect = frameRects[i];
      if (subMenuState[0] == i)
      {
        drawSpriteInRect(gc, 2055, rect);
        int[] point = anchorPoint(frameRects[12], 65);
        Renderer renderer;
        if (actor != null && (renderer = actor.getRenderer()) != null)
          renderer.draw(gc, 0, stateBuf, point[0], point[1] + 10, false);
      }
      else
      {
        drawSpriteInRect(gc, 2056, rect);
      }
      drawSpriteInRect(gc, 0, frameRects[i]);
      drawSpriteInRect(gc, 256, frameRects[(3 + i)]);
    }
    // The slot count comes from the cursor state, and slot i shows equippedSlots[i] for i from 0
    // to 4.
    byte slotCount = equipCursorState[1];
    for (int i = 0; i < slotCount; i++)
    {
      rect = frameRects[(6 + i)];
      if (i == equipCursorState[0])
        drawSpriteInRect(gc, 66307, rect);
      int slot = -1;
      switch (i)
      {
      case 0:
        slot = 0;
        break;
      case 1:
        slot = 1;
        break;
      case 2:
        slot = 2;
        break;
      case 3:
        slot = 3;
        break;
      case 4:
        slot = 4;
        break;
      default:
        break;
      }
      if (slot != -1)
      {
        String key = String.valueOf(Game.player.equippedSlots[slot]);
        Item item;
        if ((item = (Item) Hero.itemsById.get(key)) != null)
          Game.drawIcon(gc, (byte) 2, item.getIconId(), rect[1]
              + (rect[3] >> 1), rect[2] + (rect[4] >> 1));
      }
    }
    rect = frameRects[11];
    gc.setColor(16777215);
    Item shown;
    if (itemDetailOpen)
    {
      shown = hoverItem;
    }
    else
    {
      int id;
      if ((id = Game.player.equippedSlots[equipRow]) >= 0)
        shown = (Item) Hero.itemsById.get(String.valueOf(id));
      else
        shown = null;
    }
    if (shown != null)
    {
      int height;
      // Once the scroll delay has run out, text taller than the box moves up 3 pixels per frame,
      // while text that fits stays at offset 0. After scrolling past its own height, it restarts
      // rect[3] pixels down.
      if ((height = drawWrappedTextRect(gc, shown.getName() + '&'
          + shown.getDescription(), scrollOffset, rect, 20)) > rect[4] && scrollDelay-- < 0)
        scrollOffset -= 3;
      else
        scrollOffset = 0;
      if (-scrollOffset > height)
        scrollOffset = rect[3];
    }
    else
    {
      gc.setColor(16777215);
      drawLabel(gc, "\u7a7a", rect, 65);
    }
    if (itemDetailOpen)
    {
      frameRects = getSpriteFrames(66305);
      drawSpriteById(gc, 66305);
      drawItemList(gc, equipGrid, equipCellRects, equipIcons, null);
      // Slider in rows: 36 cells in 4 columns give 9 positions, and cursor 13 is on row 3.
      int row = equipGrid[0] / equipGrid[4];
      drawSliderBox(gc, equipGrid[1] / equipGrid[4], row, frameRects[12]);
      if (equipConfirm)
        drawPopupHelper(gc);
    }
    if (popupOpen)
      drawPopupHelper(gc);
  }

  /**
   * Opens the generic message box at the screen centre, which drawPopupAt shows in the framed
   * style.
   */
  public static final void showPopup(String title, String left, String right)
  {
    showPopupAt(title, left, right, 120, 160);
  }

  /**
   * Stores the message and marks it open; the left and right labels may be null.
   */
  public static final void showPopupAt(String title, String left, String right, int x, int y)
  {
    popupTitle = null;
    popupTitle = title;
    popupLeft = left;
    popupRight = right;
    popupOpen = true;
    popupX = x;
    popupY = y;
  }

  public static final void drawPopupHelper(Graphics gc)
  {
    drawPopupAt(gc, popupTitle, popupLeft, popupRight, popupX, popupY);
  }

  public static final void drawPopupDefault(Graphics gc, String title, String left, String right)
  {
    drawPopupAt(gc, title, left, right, 120, 160);
  }

  /**
   * At exactly (120, 160) it draws the framed box in marker rectangle 0 of frame 196610 (packId(3,
   * 0, 2)). Anywhere else it draws only the title text, centred on its baseline.
   */
  public static final void drawPopupAt(Graphics gc, String title, String left, String right, int x, int y)
  {
    if ((x == 120) && (y == 160))
    {
      drawPopupRect(gc, title, left, right, getSpriteFrames(196610)[0]);
      return;
    }
    gc.setColor(16777215);
    gc.drawString(title, x, y + UiMetrics.textOffset, 65);
  }

  /**
   * Draws frame 196610 and the title: centred if it is narrower than rect, otherwise wrapped and
   * scrolled up 3 pixels per frame, restarting rect[4] pixels down after its full height. The
   * labels go at the bottom-left and bottom-right corners.
   */
  public static final void drawPopupRect(Graphics gc, String title, String left, String right, int[] rect)
  {
    drawSpriteById(gc, 196610);
    gc.setColor(16777215);
    if (UiMetrics.font.stringWidth(title) < rect[3])
    {
      gc.drawString(title, rect[1] + (rect[3] >> 1), rect[2]
          + (rect[4] >> 1) + UiMetrics.textOffset, 65);
    }
    else
    {
      int height;
      if ((height = drawWrappedTextRect(gc, title, popupScroll, rect, 17)) > rect[4])
        popupScroll -= 3;
      if (-popupScroll > height)
        popupScroll = rect[4];
    }
    if (left != null)
      gc.drawString(left, rect[1], rect[2] + rect[4], 36);
    if (right != null)
      gc.drawString(right, rect[1] + rect[3], rect[2] + rect[4], 40);
  }

  /**
   * Loops Game.partySize times and counts the passes in which Game.player has the item's id in one
   * of equippedSlots 0 to 4. handleEquipInput compares the result with the owned count.
   */
  public static final int countEquipped(Item item)
  {
    int count = 0;
    int id = item.getId();
    short partySize = Game.partySize;
    for (int i = 0; i < partySize; i++)
    {
      Hero player;
      if ((player = Game.player).equippedSlots[0] == id || player.equippedSlots[1] == id || player.equippedSlots[2] == id || player.equippedSlots[3] == id || player.equippedSlots[4] == id)
      {
        count++;
      }
    }
    return count;
  }

  /**
   * Opens the bag on category 0, with the description at its top, and rebuilds the lists.
   */
  private static final void resetBagMenu()
  {
    bagIndex = 0;
    scrollOffset = 0;
    rebuildBagLists();
  }

  /**
   * Rebuilds the eight category lists from Hero.itemsById and Hero.bagById. Entries from itemsById
   * appear only when not equipped; they go into list 0 and are sorted into lists 1 to 5 by types 0
   * to 4. Every bag entry goes into list 0, types 0, 2 and 3 also into list 6, and type 4 into
   * list 7. Each entry gets its icon id and, for kind 1 items, a "*count" label.
   */
  private static final void rebuildBagLists()
  {
    Vector weapons = new Vector();
    Vector armors = new Vector();
    Vector shoes = new Vector();
    Vector hats = new Vector();
    Vector rings = new Vector();
    Vector usables = new Vector();
    Vector keyItems = new Vector();
    Vector allItems = new Vector();
    Enumeration keys = Hero.itemsById.keys();
    while (keys.hasMoreElements())
    {
      String str = (String) keys.nextElement();
      Item item = (Item) Hero.itemsById.get(str);
      short type = item.getType();
      if (!isEquipped(item))
      {
        allItems.addElement(str);
        switch (type)
        {
        case 0:
          weapons.addElement(str);
          continue;
        case 1:
          armors.addElement(str);
          continue;
        case 2:
          shoes.addElement(str);
          continue;
        case 3:
          hats.addElement(str);
          continue;
        case 4:
          rings.addElement(str);
          continue;
        default:
          continue;
        }
      }
    }
    Enumeration bagKeys = Hero.bagById.keys();
    while (bagKeys.hasMoreElements())
    {
      String str = (String) bagKeys.nextElement();
      allItems.addElement(str);
      Item item = (Item) Hero.bagById.get(str);
      short type = item.getType();
      if (type != 0 && type != 3 && type != 2)
      {
        if (type == 4)
        {
          keyItems.addElement(str);
        }
        continue;
      }
      usables.addElement(str);
    }
    // The order must match bagCategoryNames, which drawBagScreen indexes with bagIndex.
    bagLists = new Vector[]
    { allItems, weapons, armors, shoes, hats, rings, usables, keyItems };
    bagIconLists = new short[bagLists.length][];
    bagCountLabels = new String[bagLists.length][];
    int listCount = bagLists.length;
    for (int i = 0; i < listCount; i++)
    {
      Vector list = bagLists[i];
      bagIconLists[i] = new short[list.size()];
      bagCountLabels[i] = new String[list.size()];
      int size = list.size();
      for (int j = 0; j < size; j++)
      {
        Item item = Hero.findItem((String) list.elementAt(j));
        bagIconLists[i][j] = item.getIconId();
        if (item.getKind() == 1)
          bagCountLabels[i][j] = "*" + item.getCount();
        else
          bagCountLabels[i][j] = null;
      }
    }
  }

  /**
   * Serves one layer per call, in priority order: popup, level-up notice, hint box, sale
   * confirmation, use list, action list, then the grid. Masks 32768 and 16384 cycle the categories
   * with wrap-around. On the grid, -2 returns to tab 2 of the tab menu and -1 builds the action
   * list for the selected item.
   */
  private static final void handleBagInput()
  {
    if (popupOpen)
    {
      if (KeyInput.isPressed(327680))
        popupOpen = false;
      return;
    }
    if (levelUpShown)
    {
      if (KeyInput.isPressed(327680))
      {
        levelUpShown = false;
        KeyInput.clear();
      }
      return;
    }
    if (useHint)
    {
      if (KeyInput.isPressed(327680))
      {
        KeyInput.clear();
        useHint = false;
      }
      return;
    }
    if (sellConfirm)
    {
      if (KeyInput.isPressed(327680))
      {
        KeyInput.clear();
        // Selling removes one unit and pays a quarter of the price, rounded down: a price of 150
        // pays 37.
        Item item = Hero.findItem((String) bagLists[bagIndex].elementAt(bagListState[0]));
        short price = item.getPrice();
        if (item.getKind() == 0)
          Hero.consumeItem(item, 1);
        else if (item.getKind() == 1)
          Hero.removeItemFromBag(item, 1);
        Game.heroes[0].addMoney(price / 4);
        sellConfirm = false;
        rebuildBagLists();
        return;
      }
      if (KeyInput.isPressed(131072))
      {
        KeyInput.clear();
        sellConfirm = false;
      }
      return;
    }
    if (useMenuOpen)
    {
      Item item = Hero.findItem((String) bagLists[bagIndex].elementAt(bagListState[0]));
      int result;
      // -1 applies the item to Game.player: kind 0 is equipped, and kind 1 of type 0 or 3 is used.
      // -2 closes the list.
      if ((result = navHandleFull(useMenuState)) == -1)
      {
        Hero player = Game.player;
        if (item.getKind() == 0)
        {
          if (player.equipItem(item))
          {
            showPopup("\u6210\u529f\u7a7f\u4e0a\u88c5\u5907\uff01", "\u786e\u5b9a", null);
          }
          else
          {
            short level = item.getAttr(2);
            showPopup("\u7b49\u7ea7\u4e0d\u591f\uff0c" + level + "\u7b49\u7ea7\u53ef\u7a7f", "\u786e\u5b9a", null);
          }
        }
        else if (item.getKind() == 1 && (item.getType() == 0 || item.getType() == 3))
        {
          // The level is recorded before using the item, so the level-up notice appears only if
          // checkLevelUp reports a higher level.
          short level = player.stats[16];
          player.useItemOnSelf(item, 1);
          if (player.checkLevelUp() > level)
          {
            levelUpShown = true;
            showPopup(player.getHeroName() + "\u5347\u81f3" + player.stats[16] + "\u7ea7", "\u786e\u5b9a", null);
            popupOpen = false;
          }
          rebuildBagLists();
        }
        useMenuOpen = false;
        rebuildBagLists();
        return;
      }
      if (result == -2)
        useMenuOpen = false;
      return;
    }
    if (itemActionOpen)
    {
      switch (navHandleFull(actionMenuState))
      {
      case -2:
        itemActionOpen = false;
        break;
      case -1:
        Item item = Hero.findItem((String) bagLists[bagIndex].elementAt(bagListState[0]));
        // Actions are chosen by the id stored for the row, not by the row position.
        switch (actionIds[actionMenuState[0]])
        {
        case 0:
        case 2:
          useMenuOpen = true;
          itemActionOpen = false;
          Vector labels = new Vector();
          short partySize = Game.partySize;
          // One use entry per party member, all with the same label.
          for (int i = 0; i < partySize; i++)
            labels.addElement("\u4f7f  \u7528");
          useLabels = new String[labels.size()];
          int size = labels.size();
          for (int i = 0; i < size; i++)
            useLabels[i] = ((String) labels.elementAt(i));
          navInit3(useMenuState, useLabels.length, 1);
          break;
        case 1:
          sellConfirm = true;
          // The question is drawn through sellConfirm, so popupOpen is cleared.
          showPopup("\u786e\u5b9a\u5356\u51fa\uff1f", "\u662f", "\u5426");
          popupOpen = false;
          itemActionOpen = false;
          break;
        case 3:
          for (int i = 0; i < Game.partySize; i++)
          {
            Hero player;
            if (isSlotHolding(player = Game.player, item))
            {
              player.unequipItem(item);
              break;
            }
          }
          itemActionOpen = false;
          break;
        case 4:
          itemActionOpen = false;
          break;
        default:
          break;
        }
        return;
      default:
        break;
      }
      return;
    }
    // Any key restarts the description from its top.
    if (KeyInput.anyKeyPressed())
      scrollOffset = 0;
    if (KeyInput.isPressed(32768))
    {
      KeyInput.clear();
      bagIndex++;
      if (bagIndex >= bagLists.length)
        bagIndex = 0;
      scrollDelay = 10;
      scrollOffset = 0;
    }
    if (KeyInput.isPressed(16384))
    {
      KeyInput.clear();
      bagIndex--;
      if (bagIndex < 0)
        bagIndex = bagLists.length - 1;
      scrollDelay = 10;
      scrollOffset = 0;
    }
    switch (handleListInput(bagListState))
    {
    case -2:
      popMenu();
      menuState = 2;
      pushMenu(101);
      break;
    case -1:
      if (bagLists[bagIndex].size() > 0)
      {
        Item item = null;
        // The cursor can sit on an empty cell past the list, so its position is checked before the
        // lookup.
        if (bagListState[0] < bagLists[bagIndex].size())
          item = Hero.findItem((String) bagLists[bagIndex].elementAt(bagListState[0]));
        if (item != null)
        {
          if ((item.getKind() == 0) || (item.getKind() == 1))
          {
            Vector labels = new Vector();
            Vector ids = new Vector();
            // Actions by item: kind 0 unequipped offers ids 2, 1 and 4; kind 0 equipped offers 3,
            // labelled with the holder's name, and 4. Kind 1 of type 0 or 3 offers 0, 1 and 4;
            // kind 1 of type 2 only shows a message, and type 4 shows its description as a hint.
            if (item.getKind() == 0)
            {
              if (!isEquipped(item))
              {
                labels.addElement("\u7a7f\u4e0a");
                ids.addElement(new Byte((byte) 2));
                labels.addElement("\u5356\u51fa");
                ids.addElement(new Byte((byte) 1));
                labels.addElement("\u8fd4\u56de");
                ids.addElement(new Byte((byte) 4));
              }
              else
              {
                Hero holder = null;
                short partySize = Game.partySize;
                // The loop body is empty; the condition itself assigns holder on each pass.
                for (int i = 0; (i < partySize) && (!isSlotHolding(holder = Game.player, item)); i++)
                {
                }
                labels.addElement("\u5378\u4e0b[" + holder.getHeroName() + "]");
                ids.addElement(new Byte((byte) 3));
                labels.addElement("\u8fd4\u56de");
                ids.addElement(new Byte((byte) 4));
              }
            }
            else if (item.getKind() == 1)
            {
              if ((item.getType() != 0) && (item.getType() != 3))
              {
                if (item.getType() == 2)
                {
                  showPopup("\u6218\u6597\u4e2d\u7269\u54c1\uff0c\u5f53\u524d\u65e0\u6cd5\u4f7f\u7528", "\u786e\u5b9a", null);
                }
                else if (item.getType() == 4)
                {
                  useHint = true;
                  useHintText = item.getDescription();
                }
              }
              else
              {
                labels.addElement("\u4f7f\u7528");
                ids.addElement(new Byte((byte) 0));
                labels.addElement("\u5356\u51fa");
                ids.addElement(new Byte((byte) 1));
                labels.addElement("\u8fd4\u56de");
                ids.addElement(new Byte((byte) 4));
              }
            }
            if (labels.size() > 0)
            {
              actionLabels = new String[labels.size()];
              actionIds = new byte[ids.size()];
              int count = actionLabels.length;
              for (int k = 0; k < count; k++)
              {
                actionLabels[k] = ((String) labels.elementAt(k));
                actionIds[k] = ((Byte) ids.elementAt(k)).byteValue();
              }
              // The action list is a vertical navInit3 list over the labels.
              navInit3(actionMenuState, actionLabels.length, 1);
              showSubMenuLabels(actionLabels);
              itemActionOpen = true;
            }
          }
        }
        else
        {
          showPopup("\u6ca1\u6709\u53ef\u7528\u7684\u7269\u54c1\uff01", "\u786e\u5b9a", null);
        }
        return;
      }
      showPopup("\u6ca1\u6709\u53ef\u7528\u7684\u7269\u54c1\uff01", "\u786e\u5b9a", null);
      return;
    default:
      break;
    }
  }

  /**
   * Uses the first usable entry in the current bag category whose getBonuses()[1] is positive.
   * resetBagMenu runs first, so the search always covers category 0 (all items).
   */
  public static final void useHpItem()
  {
    resetBagMenu();
    int size = bagLists[bagIndex].size();
    for (int i = 0; i < size; i++)
    {
      Item item;
      if ((item = Hero.findItem((String) bagLists[bagIndex].elementAt(i))) != null && item.getKind() == 1
          && (item.getType() == 0 || item.getType() == 3))
      {
        if (item.getBonuses()[1] > 0)
        {
          Game.player.useItemOnSelf(item, 1);
          return;
        }
      }
    }
  }

  /**
   * Mana counterpart of useHpItem: it checks getBonuses()[3] instead of [1].
   */
  public static final void useMpItem()
  {
    resetBagMenu();
    for (int i = 0; i < bagLists[bagIndex].size(); i++)
    {
      Item item;
      if ((item = Hero.findItem((String) bagLists[bagIndex].elementAt(i))) != null && item.getKind() == 1
          && (item.getType() == 0 || item.getType() == 3))
      {
        if (item.getBonuses()[3] > 0)
        {
          Game.player.useItemOnSelf(item, 1);
          return;
        }
      }
    }
  }

  /**
   * Draws frame 66560 (packId(1, 4, 0)), 16 cell backgrounds in marker rectangles 4 to 19, the
   * money, the visible page of the category through drawItemList, a slider, the selected item's
   * description, the category name and two key hints. Overlays follow in the same order as the
   * layers of handleBagInput.
   */
  private static final void drawBagScreen(Graphics gc)
  {
    Item item = null;
    if ((bagLists[bagIndex].size() > 0) && (bagListState[0] < bagLists[bagIndex].size()))
    {
      item = Hero.findItem((String) bagLists[bagIndex].elementAt(bagListState[0]));
    }
    frameRects = getSpriteFrames(66560);
    drawSpriteById(gc, 66560);
    for (int j = 4; j <= 19; j++)
    {
      rect = frameRects[j];
      drawSpriteInRect(gc, 66562, rect);
    }
    rect = frameRects[1];
    RandomUtil.drawTextInRect(gc, String.valueOf(Game.player.getMoney()), rect, false);
    int[][] cellRects =
    { frameRects[4], frameRects[5], frameRects[6], frameRects[7], frameRects[8], frameRects[9], frameRects[10], frameRects[11],
        frameRects[12], frameRects[13], frameRects[14], frameRects[15], frameRects[16], frameRects[17], frameRects[18], frameRects[19] };
    rect = frameRects[20];
    drawItemList(gc, bagListState, cellRects, bagIconLists[bagIndex], bagCountLabels[bagIndex]);
    int row = bagListState[0] / bagListState[4];
    // 120 cells in 4 columns give 30 slider positions, and cursor 9 is on row 2.
    drawSliderBox(gc, bagListState[1] / bagListState[4], row, frameRects[20]);
    rect = frameRects[2];
    gc.setColor(16777215);
    if (item != null)
    {
      int height;
      // After scrollDelay runs out, text taller than rect moves up 3 pixels per frame and restarts
      // rect[4] pixels down once it is fully past.
      if ((height = drawWrappedTextRect(gc, item.getName() + '&'
          + item.getInfo(), scrollOffset, rect, 20)) > rect[4] && scrollDelay-- < 0)
        scrollOffset -= 3;
      if (-scrollOffset > height)
        scrollOffset = rect[4];
    }
    else
    {
      gc.setColor(16777215);
      drawLabel(gc, "\u7a7a", rect, 65);
    }
    rect = frameRects[21];
    RandomUtil.drawOutlinedText(gc, bagCategoryNames[bagIndex],
        rect[1] + rect[3] / 2, rect[2] + (rect[4] - UiMetrics.fontHeight) / 2, 17, 16777215, 0);
    rect = frameRects[22];
    RandomUtil.drawOutlinedText(gc, "*", rect[1] + rect[3] / 2, rect[2]
        + (rect[4] - UiMetrics.fontHeight) / 2, 17, 16777215, 0);
    rect = frameRects[23];
    RandomUtil.drawOutlinedText(gc, "#", rect[1] + rect[3] / 2, rect[2]
        + (rect[4] - UiMetrics.fontHeight) / 2, 17, 16777215, 0);
    if (itemActionOpen)
      drawOptionList(gc, actionMenuState, actionLabels);
    if (useMenuOpen)
      drawOptionGrid(gc, useMenuState, useLabels);
    if (popupOpen)
      drawPopupHelper(gc);
    if (sellConfirm)
      drawPopupHelper(gc);
    if (useHint)
    {
      frameRects = getSpriteFrames(66561);
      drawPopupRect(gc, useHintText, "\u786e\u5b9a", null, frameRects[1]);
    }
    if (levelUpShown)
      drawPopupHelper(gc);
  }

  /**
   * True if, in any of Game.partySize passes, Game.player's equippedSlots 0 to 4 contain the
   * item's id.
   */
  public static final boolean isEquipped(Item item)
  {
    int id = item.getId();
    short partySize = Game.partySize;
    for (int i = 0; i < partySize; i++)
    {
      Hero player;
      if ((player = Game.player).equippedSlots[0] == id || player.equippedSlots[1] == id || player.equippedSlots[2] == id || player.equippedSlots[3] == id || player.equippedSlots[4] == id)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * True when member has the item's id in one of equippedSlots 0 to 4.
   */
  public static final boolean isSlotHolding(Hero member, Item item)
  {
    int id = item.getId();
    if ((member.equippedSlots[0] != id) && (member.equippedSlots[1] != id) && (member.equippedSlots[2] != id) && (member.equippedSlots[3] != id) && (member.equippedSlots[4] != id))
    {
      return false;
    }
    return true;
  }

  /**
   * Lays the labels out as a centred column. Each row is as wide as the widest label and
   * fontHeight + 1 tall, and the last entry of optionRects frames them with a margin of one font
   * width and one font height. Example: 3 labels, widest 48, font height 12 give rows at x 96
   * starting at y 141, and a frame height of 63.
   */
  public static final void showSubMenuLabels(String[] labels)
  {
    optionRects = new int[labels.length + 1][5];
    int maxWidth = -1;
    int n = labels.length;
    for (int i = 0; i < n; i++)
    {
      int width;
      if ((width = UiMetrics.font.stringWidth(labels[i])) > maxWidth)
        maxWidth = width;
    }
    int totalHeight = labels.length * (UiMetrics.fontHeight + 1);
    int left = 120 - maxWidth / 2;
    int top = 160 - totalHeight / 2;
    int count = labels.length;
    for (int i = 0; i < count; i++)
    {
      optionRects[i][0] = -1;
      optionRects[i][1] = left;
      optionRects[i][2] = (top + (UiMetrics.fontHeight + 1) * i);
      optionRects[i][3] = maxWidth;
      optionRects[i][4] = (UiMetrics.fontHeight + 1);
    }
    int frameX = left - UiMetrics.fontWidth;
    int frameY = top - UiMetrics.fontHeight;
    int frameW = maxWidth + UiMetrics.fontWidth * 2;
    int frameH = totalHeight + UiMetrics.fontHeight * 2;
    optionRects[(optionRects.length - 1)][0] = -1;
    optionRects[(optionRects.length - 1)][1] = frameX;
    optionRects[(optionRects.length - 1)][2] = frameY;
    optionRects[(optionRects.length - 1)][3] = frameW;
    optionRects[(optionRects.length - 1)][4] = frameH;
  }

  /**
   * Draws frame 66564 with the labels in marker rectangles 1 onward. The entry at nav[0] gets
   * highlight sprite 66565 and colour 15001352.
   */
  public static final void drawOptionList(Graphics gc, byte[] nav, String[] labels)
  {
    frameRects = getSpriteFrames(66564);
    drawSpriteById(gc, 66564);
    int count = labels.length;
    for (int i = 0; i < count; i++)
    {
      rect = frameRects[(i + 1)];
      if (nav[0] == i)
      {
        drawSpriteInRect(gc, 66565, rect);
        gc.setColor(15001352);
      }
      else
      {
        gc.setColor(11071986);
      }
      RandomUtil.drawOutlinedText(gc, labels[i], rect[1] + rect[3] / 2, rect[2] + (rect[4] - UiMetrics.fontHeight) / 2 + 3, 17, gc.getColor(), 0);
    }
  }

  /**
   * Chooses a layout by label count, 1 to 3, each with its own frame (66566, 66567, 66568) and
   * marker positions. Each layout draws a portrait, a/b text and two bars for stats 1/2 and 3/4,
   * then the labels with the nav[0] entry highlighted. Zero labels draw nothing. stats[2] and
   * stats[4] must be non-zero.
   */
  public static final void drawOptionGrid(Graphics gc, byte[] nav, String[] labels)
  {
    int[] hpText = new int[5];
    int[] hpBar = new int[5];
    int[] hpGap = new int[5];
    int[] mpText = new int[5];
    int[] mpBar = new int[5];
    int[] mpGap = new int[5];
    switch (labels.length)
    {
    case 0:
      return;
    case 1:
    {
      frameRects = getSpriteFrames(66566);
      drawSpriteById(gc, 66566);
      Actor actor = Game.player;
      rect = frameRects[0];
      drawSpriteInRect(gc, 2055, rect);
      drawSpriteInRect(gc, 0, rect);
      rect = frameRects[1];
      RandomUtil.drawTextInRect(gc, "" + actor.stats[1] + '/' + actor.stats[2], rect, true);
      rect = frameRects[4];
      gc.setColor(16449536);
      gc.fillRect(rect[1], rect[2], rect[3], rect[4]);
      rect = frameRects[6];
      // Bar fill: the full bar is painted, then the part of the gap rectangle's width past
      // stats[1] / stats[2] is painted black. With 30 of 120 and a width of 60, 15 pixels stay and
      // 45 are covered.
      int hpWidth = actor.stats[1] * rect[3] / actor.stats[2];
      gc.setColor(0);
      gc.fillRect(rect[1] + hpWidth, rect[2], rect[3] - hpWidth, rect[4]);
      rect = frameRects[2];
      RandomUtil.drawTextInRect(gc, "" + actor.stats[3] + '/' + actor.stats[4], rect, true);
      rect = frameRects[5];
      gc.setColor(255);
      gc.fillRect(rect[1], rect[2], rect[3], rect[4]);
      rect = frameRects[7];
      int mpWidth = actor.stats[3] * rect[3] / actor.stats[4];
      gc.setColor(0);
      gc.fillRect(rect[1] + mpWidth, rect[2], rect[3] - mpWidth, rect[4]);
      rect = frameRects[3];
      gc.setColor(15001352);
      RandomUtil.drawOutlinedText(gc, labels[0], rect[1] + rect[3] / 2, rect[2] + (rect[4] - UiMetrics.fontHeight) / 2, 17, gc.getColor(), 0);
      return;
    }
    case 2:
    {
      frameRects = getSpriteFrames(66567);
      drawSpriteById(gc, 66567);
      // The switch gives each member index its own text, bar and gap rectangles.
      for (int member = 0; member < Game.partySize; member++)
      {
        Actor actor;
        short look = (actor = Game.player).appearance[1];
        rect = frameRects[member];
        if (subMenuState[0] == member)
          drawSpriteInRect(gc, 2055, rect);
        else
          drawSpriteInRect(gc, 2056, rect);
        drawSpriteInRect(gc, 0 + look, rect);
        switch (member)
        {
        case 0:
          hpText = frameRects[8];
          hpBar = frameRects[2];
          hpGap = frameRects[9];
          mpText = frameRects[10];
          mpBar = frameRects[3];
          mpGap = frameRects[11];
          break;
        case 1:
          hpText = frameRects[12];
          hpBar = frameRects[4];
          hpGap = frameRects[13];
          mpText = frameRects[14];
          mpBar = frameRects[5];
          mpGap = frameRects[15];
          break;
        default:
          break;
        }
        rect = hpText;
        RandomUtil.drawTextInRect(gc, "" + actor.stats[1] + '/' + actor.stats[2], rect, true);
        rect = hpBar;
        gc.setColor(16449536);
        gc.fillRect(rect[1], rect[2], rect[3], rect[4]);
        rect = hpGap;
        int hpWidth = actor.stats[1] * rect[3] / actor.stats[2];
        gc.setColor(0);
        gc.fillRect(rect[1] + hpWidth, rect[2], rect[3] - hpWidth, rect[4]);
        rect = mpText;
        RandomUtil.drawTextInRect(gc, "" + actor.stats[3] + '/' + actor.stats[4], rect, true);
        rect = mpBar;
        gc.setColor(255);
        gc.fillRect(rect[1], rect[2], rect[3], rect[4]);
        rect = mpGap;
        int mpWidth = actor.stats[3] * rect[3] / actor.stats[4];
        gc.setColor(0);
        gc.fillRect(rect[1] + mpWidth, rect[2], rect[3] - mpWidth, rect[4]);
      }
      int count = labels.length;
      for (int i = 0; i < count; i++)
      {
        rect = frameRects[(i + 6)];
        if (nav[0] == i)
        {
          drawSpriteInRect(gc, 66565, rect);
          gc.setColor(15001352);
        }
        else
        {
          gc.setColor(11071986);
        }
        RandomUtil.drawOutlinedText(gc, labels[i], rect[1] + rect[3] / 2, rect[2] + (rect[4] - UiMetrics.fontHeight) / 2, 17, gc.getColor(), 0);
      }
      return;
    }
    case 3:
    {
      frameRects = getSpriteFrames(66568);
      drawSpriteById(gc, 66568);
      short partySize = Game.partySize;
      for (int member = 0; member < partySize; member++)
      {
        Actor actor;
        short look = (actor = Game.player).appearance[1];
        rect = frameRects[member];
        if (subMenuState[0] == member)
          drawSpriteInRect(gc, 2055, rect);
        else
          drawSpriteInRect(gc, 2056, rect);
        drawSpriteInRect(gc, 0 + look, rect);
        switch (member)
        {
        case 0:
          hpText = frameRects[12];
          hpBar = frameRects[3];
          hpGap = frameRects[13];
          mpText = frameRects[16];
          mpBar = frameRects[4];
          mpGap = frameRects[14];
          break;
        case 1:
          hpText = frameRects[15];
          hpBar = frameRects[5];
          hpGap = frameRects[17];
          mpText = frameRects[18];
          mpBar = frameRects[6];
          mpGap = frameRects[19];
          break;
        case 2:
          hpText = frameRects[20];
          hpBar = frameRects[7];
          hpGap = frameRects[21];
          mpText = frameRects[22];
          mpBar = frameRects[8];
          mpGap = frameRects[23];
          break;
        default:
          break;
        }
        rect = hpText;
        RandomUtil.drawTextInRect(gc, "" + actor.stats[1] + '/' + actor.stats[2], rect, true);
        rect = hpBar;
        gc.setColor(16449536);
        gc.fillRect(rect[1], rect[2], rect[3], rect[4]);
        rect = hpGap;
        int hpWidth = actor.stats[1] * rect[3] / actor.stats[2];
        gc.setColor(0);
        gc.fillRect(rect[1] + hpWidth, rect[2], rect[3] - hpWidth, rect[4]);
        rect = mpText;
        RandomUtil.drawTextInRect(gc, "" + actor.stats[3] + '/' + actor.stats[4], rect, true);
        rect = mpBar;
        gc.setColor(255);
        gc.fillRect(rect[1], rect[2], rect[3], rect[4]);
        rect = mpGap;
        int mpWidth = actor.stats[3] * rect[3] / actor.stats[4];
        gc.setColor(0);
        gc.fillRect(rect[1] + mpWidth, rect[2], rect[3] - mpWidth, rect[4]);
      }
      int count = labels.length;
      for (int i = 0; i < count; i++)
      {
        rect = frameRects[(i + 9)];
        if (nav[0] == i)
        {
          drawSpriteInRect(gc, 66565, rect);
          gc.setColor(15001352);
        }
        else
        {
          gc.setColor(11071986);
        }
        RandomUtil.drawOutlinedText(gc, labels[i], rect[1] + rect[3] / 2, rect[2] + (rect[4] - UiMetrics.fontHeight) / 2, 17, gc.getColor(), 0);
      }
      break;
    }
    default:
      break;
    }
  }

  /**
   * For each party member, lists the indices of non-null entries in Game.player.slots and gives
   * them a vertical navInit3 state. The member selector is horizontal over Game.partySize. The
   * screen starts on member 0 with the quick-slot chooser closed.
   */
  private static final void resetSkillMenu()
  {
    scrollOffset = 0;
    charItemLists = new Vector[Game.partySize];
    charNav = new byte[Game.partySize][3];
    short partySize = Game.partySize;
    for (int member = 0; member < partySize; member++)
    {
      int count = 0;
      charItemLists[member] = new Vector();
      Hero player;
      int slotCount = (player = Game.player).slots.length;
      for (int slot = 0; slot < slotCount; slot++)
        if (player.slots[slot] != null)
        {
          count++;
          charItemLists[member].addElement(String.valueOf(slot));
        }
      navInit3(charNav[member], count, 1);
    }
    navInit3(subMenuState, Game.partySize, 0);
    subMenuState[0] = 0;
    charActionOpen = false;
    charActionIndex = 0;
    charNavState = charNav[subMenuState[0]];
  }

  /**
   * While a quick slot is being chosen, masks 260 and 1032 move over slots 0 to 3 with
   * wrap-around, mask 327680 assigns the skill and mask 131072 closes the chooser. Otherwise mask
   * 16 cycles members, navHandleHoriz moves over skills, -1 opens the chooser and -2 returns to
   * tab 3.
   */
  private static final void handleSkillInput()
  {
    if (charActionOpen)
    {
      if (KeyInput.isPressed(260))
      {
        KeyInput.clear();
        charActionIndex--;
        if (charActionIndex < 0)
          charActionIndex = 3;
      }
      if (KeyInput.isPressed(1032))
      {
        KeyInput.clear();
        charActionIndex++;
        if (charActionIndex > 3)
          charActionIndex = 0;
      }
      if (KeyInput.isPressed(327680))
      {
        KeyInput.clear();
        Vector itemIndexVec = charItemLists[subMenuState[0]];
        Item skill;
        if ((skill = Game.player.slots[Integer.parseInt((String) itemIndexVec.elementAt(charNavState[0]))]) != null)
        {
          // A count of 0 only closes the chooser. Otherwise the skill's list position, not its
          // slot index, is assigned, which is how quickSlots and drawSlotGrid read it.
          if (skill.getCount() == 0)
            charActionOpen = false;
          else
            assignQuickSlot(charNavState[0], charActionIndex);
        }
      }
      if (KeyInput.isPressed(131072))
      {
        KeyInput.clear();
        charActionOpen = false;
      }
      return;
    }
    if ((subMenuState[1] > 0) && (KeyInput.isPressed(16)))
    {
      KeyInput.clear();
      subMenuState[0] = (++subMenuState[0] > subMenuState[1] - 1 ? (byte) 0 : subMenuState[0]);
    }
    int result = navHandleHoriz(charNavState);
    if ((KeyInput.isPressed(4)) || (KeyInput.isPressed(8)))
    {
      scrollDelay = 10;
      scrollOffset = 0;
    }
    switch (result)
    {
    case -2:
      popMenu();
      menuState = 3;
      pushMenu(101);
      break;
    case -1:
      charActionOpen = true;
      return;
    default:
      break;
    }
  }

  /**
   * Draws frame 66816 (packId(1, 5, 0)), member portraits and up to six skill icons in marker
   * rectangles 7 to 12. For the selected skill it shows the name, one of two state lines chosen by
   * whether getCount() is 0, and the description. The quick-slot chooser is drawn last.
   */
  private static final void drawSkillScreen(Graphics gc)
  {
    frameRects = getSpriteFrames(66816);
    drawSpriteById(gc, 66816);
    short partySize = Game.partySize;
    for (int member = 0; member < partySize; member++)
    {
      rect = frameRects[1 + member];
      if (subMenuState[0] == member)
        drawSpriteInRect(gc, 2055, rect);
      else
        drawSpriteInRect(gc, 2056, rect);
      drawSpriteInRect(gc, 0, frameRects[1 + member]);
      drawSpriteInRect(gc, 256, frameRects[4 + member]);
    }
    Vector items = charItemLists[subMenuState[0]];
    for (int i = 0; i < 6; i++)
    {
      rect = frameRects[7 + i];
      if (i < items.size())
      {
        if (charNavState[0] == i)
          drawSpriteInRect(gc, 66817, rect);
        Item skill = Game.player.slots[Integer.parseInt((String) items.elementAt(i))];
        int[] point = anchorPoint(rect, 3);
        Game.drawIcon(gc, (byte) 2, skill.getIconId(), point[0], point[1]);
      }
    }
    rect = frameRects[0];
    gc.setColor(16777215);
    Item skill = null;
    if (items.size() > 0)
      skill = Game.player.slots[Integer.parseInt((String) items.elementAt(charNavState[0]))];
    if (skill != null)
    {
      String state;
      if (skill.getCount() == 0)
        state = "\u672a\u4e60\u5f97";
      else
        state = "\u5df2\u4e60\u5f97";
      String stateLine = state + "&";
      int height;
      if ((height = drawWrappedTextRect(gc, skill.getName() + '&' + stateLine + skill.getDescription(),
          scrollOffset, rect, 20)) > rect[4] && scrollDelay-- < 0)
        scrollOffset -= 3;
      if (-scrollOffset > height)
        scrollOffset = rect[4];
    }
    else
    {
      drawLabel(gc, "\u7a7a", rect, 65);
    }
    if (charActionOpen)
      drawSlotGrid(gc, charActionIndex, items);
  }

  /**
   * Puts skill into slot, first removing it from any other quick slot so that it occupies only
   * one. Rule entries whose action is skill + 19 are cleared, and rule 6 + slot gets that action
   * with the slot as its group. Example: skill 2 into slot 1 sets quickSlots[1] = 2 and gives
   * ruleTable[7] action 21 and group 1.
   */
  private static void assignQuickSlot(byte skill, short slot)
  {
    int n = quickSlots.length;
    for (int i = 0; i < n; i++)
      if (quickSlots[i] == skill)
        quickSlots[i] = -1;
    quickSlots[slot] = skill;
    int ruleCount = Game.player.ruleTable.length;
    for (int i = 0; i < ruleCount; i++)
      if (Game.player.ruleTable[i][Hero.ruleActionIndex] == skill + 19)
        Game.player.ruleTable[i][Hero.ruleActionIndex] = -1;
    Game.player.ruleTable[6 + slot][Hero.ruleActionIndex] = skill + 19;
    Game.player.ruleTable[6 + slot][Hero.ruleGroupIndex] = slot;
  }

  /**
   * Draws frame 66818 with each quick slot's skill icon, looked up through items by the stored
   * list position, and an outline around the selected slot.
   */
  private static void drawSlotGrid(Graphics graphics, short selected, Vector items)
  {
    frameRects = getSpriteFrames(66818);
    drawSpriteById(graphics, 66818);
    int count = quickSlots.length;
    for (int slot = 0; slot < count; slot++)
    {
      int x = frameRects[slot][1] + (frameRects[slot][3] >> 1);
      int y = frameRects[slot][2] + (frameRects[slot][4] >> 1);
      if (quickSlots[slot] != -1)
        Game.drawIcon(graphics, (byte) 2, Game.player.slots[Integer.parseInt((String) items.elementAt(quickSlots[slot]))].getIconId(), x, y);
      if (selected == slot)
      {
        graphics.setColor(16776960);
        graphics.drawRect(frameRects[slot][1] - 1, frameRects[slot][2] - 2, 25, 20);
      }
    }
  }

  /**
   * Opens the refine screen idle and uses Game.heroes[0] for its money. It rebuilds the material
   * list and empties both ingredient slots.
   */
  public static final void resetRefineMenu()
  {
    smeltRunning = false;
    smeltPickOpen = false;
    smeltConfirm = false;
    hero = Game.heroes[0];
    buildRefineLists();
    if (smeltPicks == null)
      smeltPicks = new int[2];
    int j = smeltPicks.length;
    for (int i = 0; i < j; i++)
      smeltPicks[i] = -1;
  }

  /**
   * Lists the materials whose flag and stock count are both above 0 as aligned name, "*count" and
   * id arrays. It then rebuilds smeltNav for the new count, keeping the cursor near its old index.
   */
  public static final void buildRefineLists()
  {
    Vector itemNames = new Vector();
    Vector itemCounts = new Vector();
    Vector itemIds = new Vector();
    int count = Hero.nameFlags.length;
    for (int i = 0; i < count; i++)
      if ((Hero.nameFlags[i] > 0) && (Hero.nameCounts[i] > 0))
      {
        itemNames.addElement(Hero.itemNames[i]);
        itemCounts.addElement("*" + Hero.nameCounts[i]);
        itemIds.addElement(String.valueOf(i));
      }
    smeltNames = new String[itemNames.size()];
    smeltCounts = new String[itemCounts.size()];
    smeltIds = new int[itemCounts.size()];
    int nameCount = smeltNames.length;
    for (int i = 0; i < nameCount; i++)
    {
      smeltNames[i] = ((String) itemNames.elementAt(i));
      smeltCounts[i] = ((String) itemCounts.elementAt(i));
      smeltIds[i] = Integer.parseInt((String) itemIds.elementAt(i));
    }
    navScroll(smeltNav, smeltNames.length);
  }

  /**
   * Serves one state per call, in priority order: money warning, cancel, running, result messages,
   * failure message, material picker, confirmation, and finally the idle screen. On the idle
   * screen, masks 1 and 2 switch between the two ingredient slots, mask 327680 empties a filled
   * slot or opens the picker, mask 8 asks to confirm and mask 131072 cancels.
   */
  public static final void handleRefineInput()
  {
    if (noMoney)
    {
      if ((KeyInput.isPressed(327680)) || (KeyInput.isPressed(131072)))
      {
        noMoney = false;
        KeyInput.clear();
      }
      return;
    }
    // Leaving returns any picked materials to stock and goes back to the tab menu.
    if (smeltCancel)
    {
      if (smeltPicks[0] > -1)
        Hero.addMaterial(smeltPicks[0]);
      if (smeltPicks[1] > -1)
        Hero.addMaterial(smeltPicks[1]);
      smeltCancel = false;
      popMenu();
      pushMenu(101);
      return;
    }
    if (smeltRunning)
    {
      // A run lasts 51 frames, and the price is charged only when it ends.
      smeltProgress++;
      if (smeltProgress > 50)
      {
        // The cost is the sum of the two material prices, e.g. 30 + 45 = 75.
        int neededGold = Hero.materialPrices[smeltPicks[0]]
            + Hero.materialPrices[smeltPicks[1]];
        Game.heroes[0].addMoney(-neededGold);
        smeltResultRows = Hero.findRecipe(smeltPicks[0], smeltPicks[1]);
        if (smeltResultRows == null)
        {
          smeltFailed = true;
          showPopup("\u597d\u50cf\u4ec0\u4e48\u90fd\u6ca1\u4ea7\u751f\uff01", null, null);
          popupOpen = false;
        }
        else
        {
          smeltResult = true;
          messageIndex = 0;
          Vector messages = new Vector();
          messages.addElement("\u70bc\u5316\u6210\u529f\uff01");
          int categoryCount = smeltResultRows.length;
          for (int category = 0; category < categoryCount; category++)
          {
            int entryCount = smeltResultRows[category].length;
            for (int index = 0; index < entryCount; index++)
            {
              int resultId;
              if ((resultId = smeltResultRows[category][index]) != -1)
              {
                // Result categories: 0 adds a material, 1 creates a kind 0 item as equipment and 2
                // creates a kind 1 item for the bag. Entries of -1 are skipped.
                switch (category)
                {
                case 0:
                  Hero.addMaterial(resultId);
                  messages.addElement("\u83b7\u5f97\u6750\u6599\u201c" + Hero.itemNames[resultId] + "\u201d\u3002");
                  break;
                case 1:
                {
                  Item resultItem;
                  Hero.addEquipment(resultItem = Item.create(0, resultId));
                  messages.addElement("\u83b7\u5f97\u88c5\u5907\u201c" + resultItem.getName() + "\u201d\u3002");
                  break;
                }
                case 2:
                {
                  Item resultItem;
                  Hero.addToBag(resultItem = Item.create(1, resultId));
                  messages.addElement("\u83b7\u5f97\u7269\u54c1\u201c" + resultItem.getName() + "\u201d\u3002");
                  break;
                }
                default:
                  break;
                }
              }
            }
          }
          smeltMessages = new String[messages.size()];
          int messageCount = messages.size();
          for (int i = 0; i < messageCount; i++)
            smeltMessages[i] = String.valueOf(messages.elementAt(i));
          // The first message is shown through smeltResult. Mask 262144 steps through the rest and
          // closes the display after the last one.
          showPopup(smeltMessages[messageIndex], null, null);
          popupOpen = false;
        }
        // The ingredients left stock when they were picked, so the slots are simply emptied.
        smeltPicks[0] = -1;
        smeltPicks[1] = -1;
        smeltRunning = false;
        buildRefineLists();
      }
      return;
    }
    if (smeltResult)
    {
      if (KeyInput.isPressed(262144))
      {
        messageIndex++;
        if (messageIndex >= smeltMessages.length)
          smeltResult = false;
        else
        {
          showPopup(smeltMessages[messageIndex], null, null);
          popupOpen = false;
        }
        KeyInput.clear();
      }
      return;
    }
    if (smeltFailed)
    {
      if (KeyInput.isPressed(327680))
      {
        smeltFailed = false;
        KeyInput.clear();
      }
      return;
    }
    if (smeltPickOpen)
    {
      if (KeyInput.isPressed(131072))
      {
        KeyInput.clear();
        smeltPickOpen = false;
      }
      if (KeyInput.isPressed(327680))
      {
        KeyInput.clear();
        // Picking takes the entry under the cursor out of stock and puts it into the selected
        // slot.
        if (navTotal(smeltNav) > 0)
        {
          int materialId = smeltIds[navIndex(smeltNav)];
          smeltPicks[smeltSlot] = materialId;
          Hero.removeMaterial(materialId);
          smeltPickOpen = false;
          buildRefineLists();
        }
      }
      navInput(smeltNav);
      return;
    }
    if (smeltConfirm)
    {
      if (KeyInput.isPressed(327680))
      {
        // A run starts only with both slots filled and enough money. With a slot empty, the press
        // is consumed and nothing changes.
        if (smeltPicks[0] != -1 && smeltPicks[1] != -1)
        {
          int neededGold = Hero.materialPrices[smeltPicks[0]] + Hero.materialPrices[smeltPicks[1]];
          if (hero.getMoney() < neededGold)
          {
            noMoney = true;
            smeltConfirm = false;
          }
          else
          {
            smeltRunning = true;
            smeltConfirm = false;
            // Eight background stripes for the running overlay.
            setupScrollRows(8);
            smeltProgress = 0;
          }
        }
        KeyInput.clear();
        return;
      }
      // Mask 4 returns from the confirmation to the idle screen.
      if (KeyInput.isPressed(4))
      {
        smeltConfirm = false;
        KeyInput.clear();
        return;
      }
      if (KeyInput.isPressed(131072))
      {
        smeltConfirm = false;
        smeltCancel = true;
        KeyInput.clear();
      }
      return;
    }
    if (KeyInput.isPressed(8))
    {
      KeyInput.clear();
      smeltConfirm = true;
      return;
    }
    if (KeyInput.isPressed(1))
    {
      KeyInput.clear();
      smeltSlot--;
      if (smeltSlot < 0)
      {
        smeltSlot = 1;
        return;
      }
    }
    else if (KeyInput.isPressed(2))
    {
      KeyInput.clear();
      smeltSlot++;
      if (smeltSlot >= 2)
      {
        smeltSlot = 0;
        return;
      }
    }
    else if (KeyInput.isPressed(327680))
    {
      KeyInput.clear();
      if (smeltPicks[smeltSlot] >= 0)
      {
        int materialId = smeltPicks[smeltSlot];
        smeltPicks[smeltSlot] = -1;
        Hero.addMaterial(materialId);
        buildRefineLists();
        return;
      }
      if (navTotal(smeltNav) > 0)
      {
        smeltPickOpen = true;
        return;
      }
    }
    else if (KeyInput.isPressed(131072))
    {
      smeltCancel = true;
      KeyInput.clear();
    }
  }

  /**
   * Draws frame 67328 (packId(1, 7, 0)): the money, the two slots with their material names, the
   * confirm button, the summed price, the visible rows of the material list, a slider and the
   * predicted result. The running, failure, result and money overlays follow.
   */
  public static final void drawRefineScreen(Graphics graphics)
  {
    frameRects = getSpriteFrames(67328);
    drawSpriteById(graphics, 67328);
    rect = frameRects[12];
    RandomUtil.drawTextInRect(graphics, hero.getMoney() + "", rect, false);
    for (int i = 0; i <= 1; i++)
    {
      rect = frameRects[i];
      // The slot highlight is hidden while confirming or picking.
      if ((!smeltConfirm) && (!smeltPickOpen) && (smeltSlot == i))
        drawSpriteInRect(graphics, 67330, rect);
      if (smeltPicks[i] >= 0)
      {
        RandomUtil.drawOutlinedText(graphics, Hero.itemNames[smeltPicks[i]], rect[1] + rect[3] / 2, rect[2] + (rect[4] - UiMetrics.fontHeight) / 2, 17, 16777215, 0);
      }
      else
      {
        RandomUtil.drawOutlinedText(graphics, "\u7a7a", rect[1] + rect[3] / 2, rect[2]
            + (rect[4] - UiMetrics.fontHeight) / 2, 17, 16777215, 0);
      }
    }
    rect = frameRects[2];
    // While confirming, the button is drawn pressed, with a flashing outline.
    if (smeltConfirm)
    {
      drawBevel(graphics, rect, 1);
      drawFlashRect(graphics, rect);
      drawSpriteInRect(graphics, 67331, rect);
    }
    else
    {
      drawBevel(graphics, rect, 0);
    }
    rect = frameRects[3];
    RandomUtil.drawOutlinedText(graphics, "\u6240\u9700\u91d1\u94b1:", rect[1] + rect[3] / 2, rect[2]
        + (rect[4] - UiMetrics.fontHeight) / 2, 17, 16777215, 0);
    rect = frameRects[4];
    int neededMoney = 0;
    if (smeltPicks[0] != -1)
      neededMoney = 0 + Hero.materialPrices[smeltPicks[0]];
    if (smeltPicks[1] != -1)
      neededMoney += Hero.materialPrices[smeltPicks[1]];
    RandomUtil.drawTextInRect(graphics, neededMoney + "", rect, false);
    int[][] materialCellRects = { frameRects[5], frameRects[6],
        frameRects[7], frameRects[8] };
    boolean picking = smeltPickOpen;
    // With no materials in stock the list below draws no rows; the preview and the running, result
    // and failure overlays still follow.
    byte page = smeltNav[1];
    byte pageSize = smeltNav[3];
    graphics.setFont(UiMetrics.font);
    byte rows = smeltNav[3];
    int idx;
    for (int i = 0; (i < rows)
        && ((idx = pageSize * page + smeltNav[8] + i) < navTotal(smeltNav)); i++)
    {
      int color;
      // The row highlight appears only while the picker is open.
      if ((i == smeltNav[0]) && (picking))
      {
        drawSpriteInRect(graphics, 67330, materialCellRects[i]);
        color = 15001352;
      }
      else
      {
        graphics.setColor(11071986);
        color = 11071986;
      }
      RandomUtil.drawOutlinedText(graphics, smeltNames[idx], materialCellRects[i][1] + 5, materialCellRects[i][2] + (materialCellRects[i][4] - UiMetrics.fontHeight) / 2, 20,
          color, 0);
      // The count label is drawn 40 pixels to the right of the name.
      RandomUtil.drawTextInRect(graphics, smeltCounts[idx],
          new int[] { materialCellRects[i][0],
              materialCellRects[i][1] + 40, materialCellRects[i][2],
              materialCellRects[i][3], materialCellRects[i][4] }, true);
    }
    rect = frameRects[9];
    drawSliderBox(graphics, navTotal(smeltNav), navIndex(smeltNav), rect);
    RandomUtil.drawOutlinedText(graphics, "\u5408\u6210\u7269:", frameRects[10][1]
        + frameRects[10][3] / 2, frameRects[10][2] + (frameRects[10][4] - UiMetrics.fontHeight) / 2, 17, 16777215, 0);
    String resultName = "\u65e0";
    rect = frameRects[11];
    if ((smeltPicks.length >= 2) && (smeltPicks[0] >= 0) && (smeltPicks[1] >= 0))
    {
      int recipeIndex = -1;
      // Recipe rows hold two ingredient lists. The lower id is matched against list 0 and the
      // higher against list 1; only when no row matched is it tried the other way round. When
      // several recipes match, the last one wins.
      for (int pass = 0; (pass < 2) && (recipeIndex == -1); pass++)
      {
        if ((smeltPicks[0] <= smeltPicks[1]) == (pass == 0))
        {
          int recipeCount = Hero.recipeTable.length;
          for (int recipe = 0; recipe < recipeCount; recipe++)
          {
            int firstCount = Hero.recipeTable[recipe][0].length;
            for (int a = 0; a < firstCount; a++)
            {
              if (Hero.recipeTable[recipe][0][a] == smeltPicks[0])
              {
                int secondCount = Hero.recipeTable[recipe][1].length;
                for (int b = 0; b < secondCount; b++)
                {
                  if (Hero.recipeTable[recipe][1][b] == smeltPicks[1])
                    recipeIndex = recipe;
                }
              }
            }
          }
        }
        else
        {
          int recipeCount = Hero.recipeTable.length;
          for (int recipe = 0; recipe < recipeCount; recipe++)
          {
            int firstCount = Hero.recipeTable[recipe][1].length;
            for (int a = 0; a < firstCount; a++)
            {
              if (Hero.recipeTable[recipe][1][a] == smeltPicks[0])
              {
                int secondCount = Hero.recipeTable[recipe][0].length;
                for (int b = 0; b < secondCount; b++)
                {
                  if (Hero.recipeTable[recipe][0][b] == smeltPicks[1])
                    recipeIndex = recipe;
                }
              }
            }
          }
        }
      }
      // When several result columns are set, the later one wins: bag item over equipment over
      // material.
      if (recipeIndex != -1)
      {
        if (Hero.recipeTable[recipeIndex][2][0] != -1)
        {
          resultName = Hero.itemNames[Hero.recipeTable[recipeIndex][2][0]];
        }
        if (Hero.recipeTable[recipeIndex][3][0] != -1)
        {
          resultName = Item.create(0, Hero.recipeTable[recipeIndex][3][0]).getName();
        }
        if (Hero.recipeTable[recipeIndex][4][0] != -1)
        {
          resultName = Item.create(1, Hero.recipeTable[recipeIndex][4][0]).getName();
        }
      }
    }
    // recipeAnim cycles from 0 to 3, so the name is drawn in bold for two frames out of every
    // four.
    if (recipeAnim >= 2)
      graphics.setFont(UiMetrics.boldFont);
    else
      graphics.setFont(UiMetrics.font);
    RandomUtil.drawOutlinedText(graphics, resultName, rect[1] + rect[3] / 2, rect[2]
        + (rect[4] - UiMetrics.fontHeight) / 2, 17, 16776960, 0);
    recipeAnim++;
    if (recipeAnim == 4)
      recipeAnim = 0;
    graphics.setFont(UiMetrics.font);
    if (smeltRunning)
    {
      fillRectArea(graphics, UiMetrics.dialogRect, 16580045);
      drawScrollRows(graphics, 16744803, 2);
      frameRects = getSpriteFrames(67329);
      fillRectArea(graphics, frameRects[0], 7121108);
      drawBevel(graphics, frameRects[0], 0);
      rect = frameRects[1];
      RandomUtil.drawOutlinedText(graphics, "\u7194\u70bc\u4e2d", rect[1] + rect[3] / 2, rect[2] + (rect[4] - UiMetrics.fontHeight) / 2, 17, 16777215, 0);
      rect = frameRects[2];
      fillRectArea(graphics, rect, 0);
      // Progress bar width is rect width times smeltProgress / 50; e.g. 25 of 50 on a 100-pixel
      // bar fills 50 pixels.
      int progressWidth = rect[3] * smeltProgress / 50;
      fillColorRect(graphics, rect[1], rect[2], progressWidth, rect[4], 16776960);
    }
    if (smeltFailed)
    {
      fillRectArea(graphics, UiMetrics.dialogRect, 16580045);
      drawScrollRows(graphics, 16744803, 2);
      drawPopupHelper(graphics);
    }
    if (smeltResult)
    {
      fillRectArea(graphics, UiMetrics.dialogRect, 16580045);
      drawScrollRows(graphics, 16744803, 2);
      drawPopupHelper(graphics);
    }
    if (noMoney)
    {
      drawPopupDefault(graphics, "\u6ca1\u6709\u8db3\u591f\u7684\u91d1\u94b1", null, null);
    }
  }

  /**
   * Outlines rect with a margin of about two pixels, alternating between two colours every two
   * frames.
   */
  private static void drawFlashRect(Graphics gc, int[] rect)
  {
    switch (flashIndex)
    {
    case 0:
    case 1:
      drawOutlineRect(gc, rect[1] - 2, rect[2] - 1, rect[3] + 2, rect[4] + 4, 15001352);
      break;
    case 2:
    case 3:
      drawOutlineRect(gc, rect[1] - 2, rect[2] - 1, rect[3] + 2, rect[4] + 4, 16711680);
      break;
    default:
      break;
    }
    flashIndex++;
    if (flashIndex == 4)
      flashIndex = 0;
  }

  /**
   * Creates rowCount stripes, each scrollStep pixels tall and separated by a gap of the same
   * height. Example: a dialog height of 150 and 8 rows give (150 + 50) / 16 = 12, with stripes
   * starting at 0, 24, 48 and so on.
   */
  public static final void setupScrollRows(int rowCount)
  {
    scrollYs = new int[rowCount];
    scrollStep = ((UiMetrics.dialogRect[4] + 50) / (rowCount * 2));
    int rows = scrollYs.length;
    for (int i = 0; i < rows; i++)
      scrollYs[i] = (i * 2 * scrollStep);
  }

  /**
   * Draws each stripe across the full width and moves it up by offset. A stripe that is fully
   * above the top reappears at the dialog height.
   */
  public static final void drawScrollRows(Graphics gc, int color, int offset)
  {
    int rows = scrollYs.length;
    for (int i = 0; i < rows; i++)
    {
      gc.setColor(color);
      gc.fillRect(0, scrollYs[i], 240, scrollStep);
      scrollYs[i] -= offset;
      if (scrollYs[i] < -scrollStep)
        scrollYs[i] = UiMetrics.dialogRect[4];
    }
  }

  /**
   * Builds the quest list from Hero.acceptedQuests, keeping quests whose Game.questTypes entry is
   * 0. Each row holds the position and name, the stage text chosen by progress, and a status: one
   * string for progress 1 to 99, another for 100, and empty otherwise. The rows are then sorted
   * and questNav is rebuilt.
   */
  private static final void resetQuestMenu()
  {
    Vector rows = new Vector();
    Vector names = new Vector();
    int questCount = Hero.acceptedQuests.size();
    for (int i = 0; i < questCount; i++)
    {
      int questId = Integer.parseInt((String) Hero.acceptedQuests.elementAt(i));
      if (Game.questTypes[questId] == 0)
      {
        // Quest texts are stored in pairs: the name at questId * 2 and the staged description at
        // questId * 2 + 1.
        names.addElement(Game.questTexts[questId << 1]);
        Vector row = new Vector();
        row.addElement(String.valueOf(i) + " " + Game.questTexts[questId << 1]);
        String text = pickQuestText(Game.questTexts[(questId << 1) + 1], Game.questProgress[questId]);
        row.addElement(" " + text);
        String state = "";
        if (Game.questProgress[questId] == 1)
          state = state + " \u672a\u5b8c\u6210";
        else if ((Game.questProgress[questId] > 1) && (Game.questProgress[questId] <= 99))
          state = state + " \u672a\u5b8c\u6210";
        else if (Game.questProgress[questId] == 100)
          state = state + " \u5df2\u5b8c\u6210";
        row.addElement(state);
        rows.addElement(row);
      }
    }
    questRows = vectorToStringGrid(rows);
    questNames = new String[names.size()];
    int nameCount = questNames.length;
    for (int i = 0; i < nameCount; i++)
      questNames[i] = ((String) names.elementAt(i));
    sortQuestRows();
    navScroll(questNav, questNames.length);
  }

  // Texts are "#stage.text" parts; picks the last part whose stage is reached.
  private static String pickQuestText(String text, int progress)
  {
    String[] parts = RandomUtil.split(text, '#');
    String result = null;
    int count = parts.length;
    for (int i = 0; i < count; i++)
      if (parts[i].length() > 0)
      {
        int hashPos = parts[i].indexOf('#');
        int dotPos = parts[i].indexOf('.');
        // Example: parts 0.a, 50.b and 100.c with progress 60 give b. When no stage has been
        // reached, the result is null.
        if (Integer.parseInt(parts[i].substring(hashPos + 1, dotPos)) <= progress)
          result = parts[i].substring(dotPos + 1, parts[i].length());
      }
    return result;
  }

  /**
   * Stable partition: rows whose status differs from the progress 1 to 99 string come first,
   * followed by the rest, each group in its original order. Names move with their rows.
   */
  public static final void sortQuestRows()
  {
    String[][] sortedRows = new String[questRows.length][];
    String[] sortedNames = new String[questNames.length];
    int pos = 0;
    int rowCount = questRows.length;
    for (int i = 0; i < rowCount; i++)
    {
      if (!questRows[i][2].equals(" \u672a\u5b8c\u6210"))
      {
        sortedRows[pos] = new String[questRows[i].length];
        sortedNames[pos] = questNames[i];
        sortedRows[pos++] = questRows[i];
      }
    }
    rowCount = questRows.length;
    for (int i = 0; i < rowCount; i++)
    {
      if (questRows[i][2].equals(" \u672a\u5b8c\u6210"))
      {
        sortedRows[pos] = new String[questRows[i].length];
        sortedNames[pos] = questNames[i];
        sortedRows[pos++] = questRows[i];
      }
    }
    questNames = sortedNames;
    questRows = sortedRows;
  }

  /**
   * Moves over quests with navInput. -2 returns to tab 4 with the marquee reset, and -1 does
   * nothing here.
   */
  private static final void handleQuestInput()
  {
    int result = navInput(questNav);
    if ((KeyInput.isPressed(1)) || (KeyInput.isPressed(2)))
    {
      scrollDelay = 10;
      scrollOffset = 0;
    }
    switch (result)
    {
    case -2:
      popMenu();
      menuState = 4;
      textScrollOffset = 0;
      scrollDelay = 10;
      scrollOffset = 0;
      pushMenu(101);
      break;
    default:
      break;
    }
  }

  /**
   * Draws frame 67072 (packId(1, 6, 0)), three list rows, a slider and the current quest's stage
   * text, which scrolls up one pixel per frame after the delay.
   */
  private static final void drawTaskScreen(Graphics gc)
  {
    frameRects = getSpriteFrames(67072);
    drawSpriteById(gc, 67072);
    rect = frameRects[0];
    gc.setColor(16777215);
    RandomUtil.drawOutlinedText(gc, "\u4efb\u52a1\u5217\u8868", rect[1] + rect[3] / 2, rect[2] + (rect[4] - UiMetrics.fontHeight) / 2 + 1, 17, 2658262, 997751);
    int[][] rows = new int[][]
    { frameRects[1], frameRects[2], frameRects[3] };
    drawQuestList(gc, questNav, questNames, rows, -1, -1, -1, -1, 16711680, 16777215, 1, 0, true, questRows);
    drawSliderBox(gc, navTotal(questNav), navIndex(questNav), frameRects[4]);
    rect = frameRects[5];
    if (questRows.length > 0)
    {
      gc.setColor(16777215);
      int index = navIndex(questNav);
      int height;
      if ((height = drawWrappedTextRect(gc, questRows[index][1],
          scrollOffset, rect, 20)) > rect[4] && scrollDelay-- < 0)
        scrollOffset--;
      if (-scrollOffset > height)
        scrollOffset = rect[4];
      return;
    }
    gc.setColor(16777215);
    drawLabel(gc, "\u7a7a", rect, 65);
  }

  /**
   * Draws the visible rows of a paged list: row i shows entry page * pageSize + shift + i,
   * stopping at the last entry. When showArrowOnSelect is set, the cursor row gets sprite 67073
   * and a marquee of name and status in a widened clip. Other rows show the name clipped to 105
   * pixels. A fill, sprite or colour argument of -1 disables that part.
   */
  private static void drawQuestList(Graphics graphics, byte[] nav, String[] namesAll, int[][] itemRects, int selSprite, int unSelSprite, int selFill, int unSelFill, int selColor, int unSelColor, int forceShowArrow, int disableArrow, boolean showArrowOnSelect, String[][] origRows)
  {
    if (nav[2] <= 0)
      return;
    byte page = nav[1];
    byte pageSize = nav[3];
    graphics.setFont(UiMetrics.font);
    byte rows = nav[3];
    for (int i = 0; i < rows; i++)
    {
      int[] textRect = new int[5];
      textRect[1] = (itemRects[i][1] + 5);
      textRect[2] = (itemRects[i][2] + (itemRects[i][4] - UiMetrics.fontHeight) / 2);
      textRect[3] = 97;
      textRect[4] = 20;
      int idx;
      if ((idx = pageSize * page + nav[8] + i) >= navTotal(nav))
        return;
      String name = namesAll[idx] + " " + origRows[idx][2];
      if ((i == nav[0]) && (showArrowOnSelect))
      {
        if (selFill != -1)
          fillRectArea(graphics, itemRects[i], selFill);
        if (selSprite != -1)
          drawSpriteInRect(graphics, selSprite, itemRects[i]);
        if (selColor != -1)
        {
          graphics.setClip(textRect[1] - 10, textRect[2] - 5, textRect[3] + 42, textRect[4] + 10);
          drawSpriteInRect(graphics, 67073, itemRects[i]);
          drawScrollTextRect(graphics, name, 5, textRect, 20, 15001352);
        }
      }
      else
      {
        if (unSelFill != -1)
          fillRectArea(graphics, itemRects[i], unSelFill);
        if (unSelSprite != -1)
          drawSpriteInRect(graphics, unSelSprite, itemRects[i]);
        if (unSelColor != -1)
        {
          int col = 11071986;
          graphics.setClip(textRect[1], textRect[2], 105, 20);
          RandomUtil.drawOutlinedText(graphics, namesAll[idx], itemRects[i][1] + 5, itemRects[i][2] + (itemRects[i][4] - UiMetrics.fontHeight) / 2 + 2, 20, col, 0);
        }
      }
      // Restores the full-screen clip that the row text narrowed.
      graphics.setClip(0, 0, 240, 320);
    }
  }

  /**
   * Collects the names and recipe lines of books whose flag is above 0, in book order, and
   * rebuilds the list. Long recipe lines wait 50 frames before they start scrolling.
   */
  private static final void initAlchemy()
  {
    alchemyDelay = 50;
    alchemyScroll = 1000;
    alchemyConfirm = false;
    int count = 0;
    for (int i = 0; i < alchemyUnlocked.length; i++)
      if (alchemyUnlocked[i] > 0)
        count++;
    alchemyNames = new String[count];
    int nameIndex = 0;
    for (int i = 0; i < alchemyBookNames.length; i++)
      if (alchemyUnlocked[i] > 0)
        alchemyNames[(nameIndex++)] = alchemyBookNames[i];
    alchemyRows = new String[alchemyNames.length][];
    int rowIndex = 0;
    for (int i = 0; i < alchemyBookRecipes.length; i++)
      if (alchemyUnlocked[i] > 0)
      {
        alchemyRows[rowIndex] = new String[alchemyBookRecipes[i].length];
        alchemyRows[(rowIndex++)] = alchemyBookRecipes[i];
      }
    navScroll(alchemyNav, alchemyNames.length);
  }

  /**
   * While a book is open, list movement is suppressed, mask 327680 closes the book and keys are
   * cleared every frame. Otherwise -1 opens the selected book with an 80-frame delay and -2
   * returns to the tab menu.
   */
  private static final void handleAlchemyInput()
  {
    int nav = alchemyConfirm ? 0 : navInput(alchemyNav);
    if ((KeyInput.isPressed(1)) || (KeyInput.isPressed(2)))
    {
      scrollDelay = 10;
      scrollOffset = 0;
    }
    if (alchemyConfirm)
    {
      if (KeyInput.isPressed(327680))
      {
        KeyInput.clear();
        alchemyConfirm = false;
      }
      KeyInput.clear();
      return;
    }
    switch (nav)
    {
    case -2:
      KeyInput.clear();
      popMenu();
      pushMenu(101);
      break;
    case -1:
      alchemyConfirm = true;
      alchemyDelay = 80;
      alchemyScroll = 1000;
      return;
    default:
      break;
    }
  }

  /**
   * Draws frame 67584 with up to five book names and a slider. drawAlchemyDetail draws the open
   * book's lines; frameRects is reloaded afterwards because the detail replaced it.
   */
  private static final void drawAlchemyScreen(Graphics graphics)
  {
    frameRects = getSpriteFrames(67584);
    drawSpriteById(graphics, 67584);
    rect = frameRects[0];
    graphics.setColor(16777215);
    RandomUtil.drawOutlinedText(graphics, "\u70bc \u5316 \u5fc3 \u5f97", rect[1] + rect[3] / 2, rect[2] + (rect[4] - UiMetrics.fontHeight) / 2, 17, 2658262, 997751);
    int[][] rows = new int[][]
    { frameRects[1], frameRects[2], frameRects[3], frameRects[4], frameRects[5] };
    drawQuestListSimple(graphics, alchemyNav, alchemyNames, rows, -1, -1, -1, -1, 16711680, 16777215, 0, 0, true);
    drawSliderBox(graphics, navTotal(alchemyNav), navIndex(alchemyNav), frameRects[6]);
    if ((alchemyConfirm) && (navIndex(alchemyNav) > -1))
    {
      drawAlchemyDetail(graphics, navIndex(alchemyNav));
      frameRects = getSpriteFrames(67584);
    }
  }

  private static void drawAlchemyDetail(Graphics gc, int book)
  {
    frameRects = getSpriteFrames(67585);
    drawSpriteById(gc, 67585);
    rect = frameRects[1];
    int offsetY = 0;
    if ((alchemyRows.length > 0) && (alchemyNames.length > 0) && (alchemyRows[book].length > 0) && (alchemyRows[book] != null))
    {
      int lineCount = alchemyRows[book].length;
      for (int line = 0; line < lineCount; line++)
      {
        if (alchemyRows[book][line] != null)
        {
          int textWidth;
          if ((textWidth = alchemyRows[book][line].length() * UiMetrics.fontWidth) > rect[3] - rect[1])
          {
            if (alchemyScroll == 1000)
              alchemyScroll = rect[3] * 4;
            gc.setClip(rect[1], rect[2], rect[3], rect[4]);
            drawLabel(gc, alchemyRows[book][line], new int[] { rect[0], alchemyScroll / 4,
                rect[2] + offsetY, rect[3], rect[4] }, 20);
            if (alchemyDelay > 0)
              alchemyDelay--;
            else
              alchemyScroll--;
            if (alchemyScroll / 4 <= rect[1] - textWidth - 20)
              alchemyScroll = rect[3] * 4;
          }
          else
          {
            drawLabel(gc, alchemyRows[book][line], new int[] { rect[0], rect[1], rect[2] + offsetY, rect[3], rect[4] }, 17);
          }
          offsetY += 16;
        }
      }
    }
    if (offsetY == 0)
      drawLabel(gc, "\u7a7a", rect, 65);
  }

  /**
   * Works like drawQuestList but draws only the name, centred in its row. The cursor row uses
   * sprite 67586 and colour 15001352.
   */
  private static void drawQuestListSimple(Graphics gc, byte[] nav, String[] namesAll, int[][] itemRects, int selSprite, int unSelSprite, int selFill, int unSelFill, int selColor, int unSelColor, int useSelColors, int disableListen, boolean useRadio)
  {
    if (nav[2] <= 0)
      return;
    byte page = nav[1];
    byte pageSize = nav[3];
    int color = 0;
    gc.setFont(UiMetrics.font);
    byte rows = nav[3];
    for (int row = 0; row < rows; row++)
    {
      int idx;
      if ((idx = pageSize * page + nav[8] + row) >= navTotal(nav))
        return;
      if ((row == nav[0]) && (useRadio))
      {
        if (selFill != -1)
          fillRectArea(gc, itemRects[row], selFill);
        if (selSprite != -1)
          drawSpriteInRect(gc, selSprite, itemRects[row]);
        if (selColor != -1)
        {
          drawSpriteInRect(gc, 67586, itemRects[row]);
          color = 15001352;
        }
      }
      else
      {
        if (unSelFill != -1)
          fillRectArea(gc, itemRects[row], unSelFill);
        if (unSelSprite != -1)
          drawSpriteInRect(gc, unSelSprite, itemRects[row]);
        if (unSelColor != -1)
        {
          gc.setColor(11071986);
          color = 11071986;
        }
      }
      RandomUtil.drawOutlinedText(gc, namesAll[idx], itemRects[row][1]
          + itemRects[row][3] / 2, itemRects[row][2]
          + (itemRects[row][4] - UiMetrics.fontHeight) / 2, 17, color, 0);
    }
  }

  /**
   * Opens the shop on the first cell with the window at the top, using Game.heroes[0] when no hero
   * is set, and rebuilds the stock list.
   */
  private static final void resetShopMenu()
  {
    if (hero == null)
      hero = Game.heroes[0];
    shopCursor[0] = 0;
    shopCursor[5] = 0;
    scrollOffset = 0;
    buildShopList();
  }

  /**
   * Builds shop rows as "id name", " price", " info" and " icon", and from them the names, the
   * price labels and the icon ids that drawShopList receives.
   */
  private static void buildShopList()
  {
    Vector shopRowsVector = new Vector();
    shopItems = Item.getShopStock(Game.shopId);
    int itemCount = shopItems.length;
    for (int i = 0; i < itemCount; i++)
    {
      Item item = shopItems[i];
      Vector row = new Vector();
      row.addElement(String.valueOf(item.getId()) + " " + item.getName());
      row.addElement(" " + String.valueOf(item.getPrice()));
      row.addElement(" " + item.getInfo());
      row.addElement(" " + item.getIconId());
      shopRowsVector.addElement(row);
    }
    shopRows = vectorToStringGrid(shopRowsVector);
    shopNames = new String[shopRows.length];
    shopPriceLabels = new String[shopRows.length];
    shopIconIds = new String[shopRows.length];
    int rowCount = shopNames.length;
    for (int i = 0; i < rowCount; i++)
    {
      // Each column keeps the text after its first space, so " 150" gives "150" and the
      // id-and-name cell gives just the name.
      int start = shopRows[i][0].indexOf(" ") + 1;
      int end = shopRows[i][0].length();
      shopNames[i] = shopRows[i][0].substring(start, end);
      start = shopRows[i][1].indexOf(" ") + 1;
      end = shopRows[i][1].length();
      shopPriceLabels[i] = shopRows[i][1].substring(start, end);
      start = shopRows[i][3].indexOf(" ") + 1;
      end = shopRows[i][3].length();
      shopIconIds[i] = shopRows[i][3].substring(start, end);
    }
    navScroll(shopNav, shopRows.length);
  }

  /**
   * Layers, in order: popup, money warning, purchase dialog, then the grid. In the dialog, masks 1
   * and 2 change the quantity within 1 to 99, mask 327680 buys if affordable and mask 131072
   * cancels. On the grid, -1 opens the dialog for a stocked cell and -2 leaves the shop.
   */
  private static final void handleShopInput()
  {
    if (popupOpen)
    {
      if (KeyInput.isPressed(327680))
        popupOpen = false;
      return;
    }
    if (shopNoMoney)
    {
      if (KeyInput.isPressed(327680))
        shopNoMoney = false;
      return;
    }
    if (shopBuying)
    {
      if (KeyInput.isPressed(1))
      {
        shopCount++;
        if (shopCount > 99)
        {
          shopCount = 99;
          return;
        }
      }
      else if (KeyInput.isPressed(2))
      {
        shopCount--;
        if (shopCount < 1)
        {
          shopCount = 1;
          return;
        }
      }
      else
      {
        if ((KeyInput.isPressed(327680)) && (shopCount > 0))
        {
          int cost;
          // The cost is price times quantity, e.g. 20 * 3 = 60, compared with the money of
          // Game.heroes[0].
          if ((cost = shopItem.getPrice() * shopCount) <= Game.heroes[0].getMoney())
          {
            Game.heroes[0].addMoney(-cost);
            for (int i = 0; i < shopCount; i++)
            {
              // Kind 0 gets a new item from the template for each unit; kind 1 passes the shop
              // item itself once per unit.
              if (shopItem.getKind() == 0)
                Hero.addEquipment(Item.create(shopItem.getKind(), shopItem.getTemplateId()));
              else if (shopItem.getKind() == 1)
                Hero.addToBag(shopItem);
            }
            shopBuying = false;
          }
          else
          {
            shopNoMoney = true;
          }
          return;
        }
        if (KeyInput.isPressed(131072))
        {
          shopBuying = false;
        }
      }
      return;
    }
    int result = handleListInput(shopCursor);
    if ((KeyInput.isPressed(1)) || (KeyInput.isPressed(2)) || (KeyInput.isPressed(4)) || (KeyInput.isPressed(8)))
    {
      scrollDelay = 10;
      scrollOffset = 0;
    }
    if (KeyInput.anyKeyPressed())
    {
      scrollOffset = 0;
    }
    switch (result)
    {
    case -2:
      popMenu();
      // Leaving keeps game state 10 if it is current, and otherwise returns to state 5.
      if (Game.state == 10)
        Game.setState((byte) 10);
      else
        Game.setState((byte) 5);
      KeyInput.clear();
      break;
    case -1:
      if (shopRows.length > 0)
      {
        // The grid has 60 cells, so a cell past the stock shows an empty-shop message.
        if (shopCursor[0] < shopIconIds.length)
        {
          shopCount = 1;
          shopBuying = true;
          shopItem = shopItems[shopCursor[0]];
          KeyInput.clear();
          return;
        }
        showPopup("\u6ca1\u6709\u7269\u54c1\uff01", "\u786e\u5b9a", null);
        return;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Draws frame 67840 (packId(1, 9, 0)): the money, nine list cells, a slider and the selected
   * item's description, scrolling one pixel per frame. The purchase, money and popup overlays
   * follow.
   */
  private static final void drawShopScreen(Graphics graphics)
  {
    int[][] frames = getSpriteFrames(67840);
    drawSpriteById(graphics, 67840);
    rect = frames[0];
    RandomUtil.drawOutlinedText(graphics, "\u5546  \u5e97", rect[1] + rect[3] / 2, rect[2] + (rect[4] - UiMetrics.fontHeight) / 2 + 3, 17, 2658262, 997751);
    rect = frames[12];
    RandomUtil.drawTextInRect(graphics, String.valueOf(hero.getMoney()), rect, false);
    int[][] listRects = { frames[2], frames[3], frames[4], frames[5], frames[6], frames[7], frames[8], frames[9], frames[10] };
    drawShopList(graphics, shopCursor, listRects, shopIconIds, shopPriceLabels);
    int row = shopCursor[0] / shopCursor[4];
    // 60 cells in 3 columns give 20 slider positions.
    drawSliderBox(graphics, shopCursor[1] / shopCursor[4], row, frames[11]);
    rect = frames[1];
    graphics.setColor(16777215);
    Item selectedItem = null;
    if ((shopItems.length > 0) && (shopCursor[0] < shopIconIds.length))
      selectedItem = shopItems[shopCursor[0]];
    if (selectedItem != null)
    {
      graphics.setColor(16777215);
      int height;
      if ((height = drawWrappedTextRect(graphics, selectedItem.getName() + '&'
          + selectedItem.getInfo(), scrollOffset, rect, 20)) > rect[4] && scrollDelay-- < 0)
        scrollOffset--;
      else
        scrollOffset = 0;
      if (-scrollOffset > height)
        scrollOffset = rect[4];
    }
    else
    {
      graphics.setColor(16777215);
      drawLabel(graphics, "\u7a7a", rect, 65);
    }
    if (shopBuying)
    {
      drawShopDetail(graphics);
    }
    if (shopNoMoney)
    {
      drawPopupAt(graphics, "\u91d1\u5e01\u4e0d\u8db3\uff01", "\u786e\u5b9a", null, 120, 160);
    }
    if (popupOpen)
    {
      drawPopupHelper(graphics);
    }
  }

  /**
   * Draws the visible cells of the shop grid, starting at nav[5]. Each cell gets a background by
   * selection. Stocked cells also get the icon, a price tag sprite 67843 at the bottom and the
   * price text, placed by its length at 8 pixels per character.
   */
  private static void drawShopList(Graphics graphics, int[] nav, int[][] rects, String[] iconIds, String[] prices)
  {
    int first = nav[5];
    int itemCount = rects.length;
    for (int j = 0; j < itemCount; j++)
    {
      if (j + first == nav[0])
        drawSpriteInRect(graphics, 67841, rects[j]);
      else
        drawSpriteInRect(graphics, 67842, rects[j]);
      int iconId;
      if (j + first >= iconIds.length)
        iconId = -1;
      else
        iconId = Integer.parseInt(iconIds[(j + first)]);
      if (iconId > -1)
      {
        Game.drawIcon(graphics, (byte) 2, iconId,
            rects[j][1] + rects[j][3] / 2,
            rects[j][2] + rects[j][4] / 2);
        drawSpriteGroup(graphics, 67843,
            rects[j][1] + rects[j][3] / 2,
            rects[j][2] + rects[j][4] - 5);
        RandomUtil.drawTextInRect(graphics, prices[(j + first)], new int[] { rects[j][0], rects[j][1] + (rects[j][3] + 6 + prices[(j + first)].length() * 8) / 2 - 2,
            rects[j][2] + rects[j][4] - 5, 0, 0 }, true);
      }
    }
  }

  /**
   * Draws frame 131331 (packId(2, 1, 3)) with boxes for the item name, a unit label, the total
   * price and the quantity already held (found with Hero.findItem on the item id). It also draws
   * the chosen quantity, arrow sprites and the money of Game.heroes[0].
   */
  public static final void drawShopDetail(Graphics graphics)
  {
    int[][] frames = getSpriteFrames(131331);
    drawSpriteById(graphics, 131331);
    Item selItem = shopItem;
    int[] nameRect = frames[1];
    drawStatBox(graphics, nameRect, 10851696, null, false, false, false, false, 0);
    graphics.setColor(16777215);
    drawLabel(graphics, selItem.getName(), nameRect, 24);
    int[] unitRect = frames[2];
    drawStatBox(graphics, unitRect, 10851696, null, false, false, false, false, 0);
    graphics.setColor(16777215);
    drawLabel(graphics, "\u4e2a", unitRect, 24);
    int[] totalRect = frames[3];
    drawStatBox(graphics, totalRect, 10851696, null, false, false, false, false, 0);
    graphics.setColor(16777215);
    drawLabel(graphics, "\u603b\u4ef7:" + shopCount * selItem.getPrice(), totalRect, 20);
    int[] heldRect = frames[4];
    drawStatBox(graphics, heldRect, 10851696, null, false, false, false, false, 0);
    int heldQty = 0;
    graphics.setColor(16777215);
    Item held;
    if ((held = Hero.findItem(String.valueOf(selItem.getId()))) != null)
    {
      heldQty = held.getCount();
    }
    drawLabel(graphics, "\u73b0\u6709:" + heldQty, heldRect, 20);
    int[] countRect = frames[5];
    drawLabel(graphics, String.valueOf(shopCount), countRect, 20);
    int[] upRect = frames[7];
    if (shopCount > 0)
      drawSpriteInRect(graphics, 516, upRect);
    int[] downRect = frames[8];
    if (shopCount >= 99)
      drawSpriteInRect(graphics, 517, downRect);
    int[] moneyRect = frames[6];
    drawStatBox(graphics, moneyRect, 10851696, null, false, false, false, false, 0);
    graphics.setColor(16777215);
    drawLabel(graphics, String.valueOf(Game.heroes[0].getMoney()), moneyRect, 17);
  }

  /**
   * Fills rect, then with gradientStrength 1 overlays a band over its middle half (a 20-pixel box
   * gets a band from 5 to 15). outlineArr is drawn as rings growing outward, with its last colour
   * innermost. Corner sprites 512 to 515 are added where requested, and the colour is restored.
   */
  public static final void drawStatBox(Graphics graphics, int[] rect, int fillColor, int[] outlineArr, boolean topLeft, boolean bottomLeft, boolean topRight, boolean bottomRight, int gradientStrength)
  {
    int oldColor = graphics.getColor();
    graphics.setColor(fillColor);
    graphics.fillRect(rect[1], rect[2], rect[3], rect[4]);

    if (gradientStrength == 1)
    {
      graphics.setColor(2176408);
      int gradientHeight = rect[4] / 4;
      graphics.fillRect(rect[1], rect[2] + gradientHeight, rect[3],
          rect[4] - gradientHeight * 2);
    }

    if (outlineArr != null)
    {
      int outlineCount = outlineArr.length;
      for (int i = 0; i < outlineCount; i++)
      {
        graphics.setColor(outlineArr[(outlineCount - i - 1)]);
        graphics.drawRect(rect[1] - i, rect[2] - i, rect[3] + i * 2, rect[4] + i
            * 2);
      }
    }

    if (topLeft)
      drawSpriteXY(graphics, 512, rect[1], rect[2]);
    if (bottomLeft)
      drawSpriteXY(graphics, 513, rect[1], rect[2] + rect[4]);
    if (topRight)
      drawSpriteXY(graphics, 514, rect[1] + rect[3], rect[2]);
    if (bottomRight)
      drawSpriteXY(graphics, 515, rect[1] + rect[3], rect[2] + rect[4]);
    graphics.setColor(oldColor);
  }
}
