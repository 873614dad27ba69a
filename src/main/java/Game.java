/*
 * Runs the game: a thread calls tick and repaints at a fixed frame rate. tick drives the top open
 * menu, or updateWorld in world states 5 and 10; updateWorld reads keys, updates and animates the
 * actors, drops hidden ones, checks level-ups, quests and the hero's death, and moves the camera.
 * All world state sits in static fields shared with the other classes: the actors array plus the
 * index lists that rebuildLists derives from it, which must be rebuilt after any slot changes.
 * prepareStart must run before startNewGame or loadRecord, since it loads the templates and quests
 * and creates the hero they fill in. saveGame and loadRecord write and read one record of RMS_GAME
 * in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas and the world: the frame loop, the menus' host, the map and its actors, the
 * camera and the saved game. Everything but the canvas itself is static, as the other classes
 * reach it that way.
 */
public class Game extends Canvas implements Runnable {
    public static Game scene;
    public static boolean activated = false;
    /**
     * Set elsewhere and consumed by tick, which clears it before calling Billing.purchase, so each
     * request is tried only once.
     */
    public static boolean purchaseRequested = false;
    public static boolean soundOn = true;
    /**
     * Target milliseconds per frame. run sleeps away whatever the frame's work leaves of it, and
     * shakeScreen divides a duration by it to get a number of frames.
     */
    public static long frameDelay = 70L;
    public static String moreGamesUrl = "http://localhost/";
    public static SoundPlayer sound = new SoundPlayer();
    public static MusicPlayer music = new MusicPlayer();
    public static int bgm = 0;
    /**
     * tick runs the world, and draw shows it, only in states 5 and 10. setState never leaves the
     * state at 3.
     */
    public static int state = 0;
    public static int mapId = 0;
    public static int shopId = 0;
    public static boolean godMode = false;
    public static TileMap map;
    public static Renderer[] renderers;
    public static Renderer effectSheet;
    public static Hero hero;
    public static Hero player;
    public static Hero[] heroes = new Hero[1];
    public static short partySize = 1;
    /**
     * After enterMap, slot 0 holds the hero. getActor stages a drop in the last slot. freeSlot
     * hands out only the slots in between.
     */
    public static Actor[] actors = new Actor[40];
    /**
     * Filled by rebuildLists with the slot of every listed actor, the hero's included; actorCount
     * entries are valid.
     */
    public static int[] actorIndices = new int[40];
    public static int actorCount;
    public static int[] enemyIds = new int[40];
    public static int enemyCount;
    public static int[] itemIds = new int[40];
    public static int itemCount;
    public static int[] breakableIds = new int[40];
    public static int breakableCount;
    public static int[] summon = new int[40];
    public static int summonCount;
    public static int[] npcIds = new int[40];
    public static int npcCount;
    public static short[] arenaBounds;
    public static int stageIndex = 0;
    public static int cameraX;
    public static int bestCombo;
    public static String[] questTexts;
    public static int[] questTypes;
    public static int[] questProgress;
    public static int[] questGoals;
    public static int[] questStart;
    private static short[][] templates;
    private static String notice;
    private static int noticeColor;
    private static int noticeOutline;
    private static int noticeTimer;
    private static int shakeTimer;
    private static int titleTick;
    /**
     * showNotice uses its type argument as an index here, so the type must be 0 to 8.
     */
    private static final String[] NOTICES = {"获得金钱", "获得", "", "", "", "", "没有其他形态", "", "气未满"};
    private Thread loop;
    /**
     * Written by start and stop on the MIDlet's thread and read by the loop thread, so it is
     * volatile so that the loop sees a stop.
     */
    private volatile boolean running;

    /**
     * The menu system is set up and menu 0 pushed before start can run the first frame.
     */
    public Game() {
        this.setFullScreenMode(true);
        GameMenu.initMenu();
        GameMenu.loadUiResources();
        GameMenu.pushMenu(0);
    }

    public final synchronized void start() {
        // The running guard keeps a repeated startApp from starting a second loop thread.
        if (!this.running) {
            this.running = true;
            this.loop = new Thread(this);
            this.loop.start();
        }
    }

    public final void stop() {
        // The loop finishes its current frame and then exits. join waits for that, except when
        // stop is called from the loop thread itself, which could never join itself.
        this.running = false;
        Thread thread = this.loop;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
            }
        }

        this.loop = null;
    }

    public final void run() {
        while (this.running) {
            long start = System.currentTimeMillis();
            tick();
            this.repaint();
            this.serviceRepaints();
            // For example, with a 70 ms delay and a 25 ms frame the loop sleeps 45 ms. A frame
            // longer than the delay still sleeps 1 ms, so other threads get a turn.
            long rest = frameDelay - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected final void keyPressed(int keyCode) {
        // The key mask is built from both the raw key code and its game action, so either can
        // match a binding.
        KeyInput.keyDown(KeyInput.maskOf(keyCode, this.gameActionOf(keyCode)));
    }

    protected final void keyReleased(int keyCode) {
        KeyInput.keyUp(KeyInput.maskOf(keyCode, this.gameActionOf(keyCode)));
    }

    private int gameActionOf(int keyCode) {
        try {
            // getGameAction throws IllegalArgumentException for a code that is not a valid key.
            // Such keys then count as having game action 0.
            return this.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /**
     * One frame: the purchase request, then the top menu, or the world when no menu is open.
     */
    public static final void tick() {
        // Input is advanced once per frame, before any menu or world code reads it.
        KeyInput.nextFrame();
        if (purchaseRequested) {
            purchaseRequested = false;
            activated = Billing.purchase("full-game");
            if (!activated) {
                showNotice(2, "购买未成功，游戏仍未激活", 0xff4040, 0);
            }
        }

        // The notice counts down in menus as well as in the world, so it lasts 40 frames whatever
        // is on screen.
        if (noticeTimer > 0) {
            --noticeTimer;
        }

        // A selectedIndex of 0 or more means a menu is open, and the world is then frozen. Once
        // the intro is done while index 0 is selected, the intro menu is replaced by menu 1.
        if (GameMenu.selectedIndex >= 0) {
            GameMenu.runMenuAction();
            if (GameMenu.introDone && GameMenu.selectedIndex == 0) {
                GameMenu.popMenu();
                GameMenu.pushMenu(1);
            }
        } else if (state == 5 || state == 10) {
            updateWorld();
        }
    }

    protected final void paint(Graphics graphics) {
        draw(graphics);
    }

    public static final void draw(Graphics graphics) {
        // The screen is always treated as 240 by 320 and cleared to black first.
        graphics.setClip(0, 0, 240, 320);
        graphics.setFont(UiMetrics.font);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        // Menus with a selectedIndex above 1 are drawn over the world as it stands, dimmed by a
        // translucent black fill.
        if (hero != null && (state == 5 || state == 10 || GameMenu.selectedIndex > 1)) {
            drawWorld(graphics);
            if (GameMenu.selectedIndex > 1) {
                // the world stays dimly visible behind an open menu screen
                RandomUtil.fillAlphaRect(graphics, 0, 0, 240, 320, 0xd0000000);
            }
        }

        if (GameMenu.selectedIndex >= 0) {
            GameMenu.drawMenuStack(graphics);
        }

        // The notice is drawn last, so it shows above menus too.
        if (noticeTimer > 0) {
            RandomUtil.drawOutlinedText(graphics, notice, 120, 60, Graphics.HCENTER | Graphics.TOP, noticeColor, noticeOutline);
        }
    }

    public static final DataInputStream openStream(String name) throws IOException {
        InputStream in = Game.class.getResourceAsStream("/" + name);
        // getResourceAsStream returns null for a missing resource. Turning that into an
        // IOException gives callers a single failure path.
        if (in == null) {
            throw new IOException("missing resource " + name);
        }

        return new DataInputStream(in);
    }

    public static final void setViewport(int x, int y, int width, int height) {
        cameraX = x;
    }

    public static final void openUrl(CMIDlet midlet, String url) {
        try {
            // platformRequest throws ConnectionNotFoundException when the device cannot handle the
            // URL; the failure is only logged.
            midlet.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            System.out.println("no browser for " + url);
        }
    }

    /**
     * Exit from the title first shows the more-games prompt; its answer ends the MIDlet.
     */
    public static final void finishMenu() {
        if (GameMenu.selectedIndex == 1) {
            GameMenu.moreGamesPrompt = true;
        } else {
            CMIDlet.platform.exit(CMIDlet.instance);
        }
    }

    public static final void updateTitle() {
        ++titleTick;
    }

    /**
     * Blinking arrows either side of the selected title entry.
     */
    public static final void drawTitleExtras(Graphics graphics) {
        // The integer division makes the arrows blink: shown for 5 ticks, hidden for 5. rect is
        // read as x at [1], y at [2], width at [3] and height at [4]. Each arrow's tip is 4 pixels
        // outside the entry, pointing outwards, at its vertical middle.
        if (titleTick / 5 % 2 == 0) {
            int[] rect = GameMenu.getSpriteFrames(524288)[0];
            int y = rect[2] + rect[4] / 2;
            graphics.setColor(0xffff00);
            graphics.fillTriangle(rect[1] - 4, y, rect[1] + 4, y - 6, rect[1] + 4, y + 6);
            graphics.fillTriangle(rect[1] + rect[3] + 4, y, rect[1] + rect[3] - 4, y - 6, rect[1] + rect[3] - 4, y + 6);
        }
    }

    /**
     * Dims what is behind a text page; while the more-games prompt is up it also asks its
     * question.
     */
    public static final void drawBackdrop(Graphics graphics, int style) {
        RandomUtil.fillAlphaRect(graphics, 0, 0, 240, 320, 0xc0000000);
        if (GameMenu.moreGamesPrompt) {
            graphics.setColor(0xffffff);
            graphics.drawString("更多精彩游戏？", 120, 160, Graphics.HCENTER | Graphics.BASELINE);
            graphics.drawString("确定", 2, 318, Graphics.LEFT | Graphics.BOTTOM);
            graphics.drawString("退出", 238, 318, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * Icon number icon of a sheet, centred on (x, y): the first frame of that action.
     */
    public static final void drawIcon(Graphics graphics, byte sheet, int icon, int x, int y) {
        // The frame is drawn lower by half of the fourth value of frame 0's body box.
        renderers[sheet].drawFrame(graphics, icon, (short) 0, x, y + renderers[sheet].getBox((byte) 1, icon, (short) 0)[3] / 2, false);
    }

    public static final void drawImageRegion(Graphics graphics, Image image, short x, short y, short width, short height, int left, int top, int anchor, short transform) {
        if (image != null) {
            graphics.drawRegion(image, x, y, width, height, transform, left, top, anchor);
        }
    }

    public static final void showNotice(int type, String text, int color, int outline) {
        // The text is appended to the fixed prefix for the type; type 2 adds an empty prefix.
        notice = NOTICES[type] + text;
        noticeColor = color;
        noticeOutline = outline;
        noticeTimer = 40;
    }

    public static final void shakeScreen(int strength, int millis) {
        // The duration is converted to whole frames: 700 ms at 70 ms a frame gives 10 frames, and
        // anything under 70 ms gives 0. drawWorld applies the shake and updateWorld counts it
        // down.
        shakeTimer = (int) (millis / frameDelay);
    }

    public static final void setState(byte newState) {
        state = newState;
        // State 3 saves the game, then falls back to state 0 and pushes menu 1.
        if (newState == 3) {
            saveGame();
            state = 0;
            GameMenu.pushMenu(1);
        }
    }

    /**
     * Loads what every game needs and makes the hero of type 0, not yet set up.
     */
    public static final void prepareStart() {
        // The sheets, templates and quests are loaded once per run. Later games reuse them and
        // only reset the per-game data below.
        if (renderers == null) {
            renderers = new Renderer[4];
            for (int i = 0; i < renderers.length; ++i) {
                renderers[i] = new Renderer("sheet" + i);
            }

            effectSheet = new Renderer("effects");
            loadTemplates();
            loadQuests();
        }

        Hero.itemsById.clear();
        Hero.bagById.clear();
        for (int i = 0; i < Hero.nameCounts.length; ++i) {
            Hero.nameCounts[i] = 0;
            Hero.nameFlags[i] = 0;
        }

        for (int i = 0; i < GameMenu.quickSlots.length; ++i) {
            GameMenu.quickSlots[i] = -1;
        }

        // questProgress is allocated by loadQuests, so this loop depends on the loading block
        // above having run at least once.
        for (int i = 0; i < questProgress.length; ++i) {
            questProgress[i] = 0;
        }

        for (int i = 0; i < GameMenu.alchemyUnlocked.length; ++i) {
            GameMenu.alchemyUnlocked[i] = 0;
        }

        Hero.acceptedQuests.removeAllElements();
        // Each cooldown starts at 1500 and grows by one every world frame in updateWorld.
        Hero.cooldowns = new int[]{1500, 1500, 1500, 1500};
        hero = new Hero();
        // The hero gets a copy of template 0, so the template stays unchanged for any later new
        // game.
        hero.data = copy(templates[0]);
        player = hero;
        heroes[0] = hero;
        GameMenu.setHero(hero);
    }

    public static final void startNewGame(int type) {
        // The chosen type goes into data[14] before initialize runs, so initialize sees it.
        hero.data[14] = (short) type;
        hero.initialize();
        enterMap(mapId);
    }

    /**
     * Loads map mapId, puts the hero on its start and spawns the map's actors.
     */
    public static final void enterMap(int id) {
        mapId = id;
        map = new TileMap(id);
        GameSettings.gameMode = map.mode;
        arenaBounds = new short[]{0, 0, (short) map.maxX, (short) map.maxY};
        // Every slot is cleared, the drop stage included, so nothing from the previous map
        // survives.
        for (int i = 0; i < actors.length; ++i) {
            actors[i] = null;
        }

        actors[0] = hero;
        // Flags are reset so that no dying or hidden state carries over; the hero then becomes
        // present and solid again.
        hero.flags = 0;
        hero.setFlag(8);
        hero.setFlag(16);
        // The kill and damage counters start over on each map.
        Actor.flaggedCount = 0;
        BattleStats.killCount = 0;
        BattleStats.damaged = false;
        for (int i = 0; i < map.spawns.length; ++i) {
            // A spawn line is kind, template number, then the record values. For example, "enemy 5
            // 100 200 1" spawns template 5 with the record {100, 200, 1}: x 100, y 200, side 1.
            String[] fields = RandomUtil.split(map.spawns[i], ' ');
            short[] record = new short[fields.length - 2];
            for (int j = 0; j < record.length; ++j) {
                record[j] = Short.parseShort(fields[j + 2]);
            }

            if (fields[0].equals("hero")) {
                // The map's start position is used only while the hero's x is 0. A nonzero
                // position, such as one restored by loadRecord, is kept.
                if (hero.data[8] == 0) {
                    hero.applyState(record);
                }
            } else {
                Actor actor = spawn(fields[0], Integer.parseInt(fields[1]));
                actor.applyState(record);
                // When every middle slot is taken, freeSlot returns the second-to-last slot and
                // the actor there is replaced.
                actors[freeSlot()] = actor;
            }
        }

        // State 0 is set after placement, so the hero starts each map in its first state.
        hero.setState((short) 0);
        rebuildLists();
        state = 5;
        music.play(bgm, -1);
    }

    /**
     * "item" spawns a placed bag item, and "npc" spawns a bare actor whose update does nothing.
     * Any other kind spawns an Enemy built from the template.
     */
    private static Actor spawn(String kind, int template) {
        Actor actor;
        if (kind.equals("item")) {
            return Item.create(1, template).placed();
        } else if (kind.equals("npc")) {
            actor = new Actor() {
                public boolean update() {
                    return false;
                }
            };
            actor.data = copy(templates[template]);
            return actor;
        }

        return newEnemy(template);
    }

    private static Enemy newEnemy(int template) {
        Enemy enemy = new Enemy();
        enemy.data = copy(templates[template]);
        enemy.initialize();
        return enemy;
    }

    // the last slot is kept for the drop template that getActor stages
    private static int freeSlot() {
        // The search starts at 1 to skip the hero's slot and stops before the last slot to leave
        // the drop stage alone.
        for (int i = 1; i < actors.length - 1; ++i) {
            if (actors[i] == null) {
                return i;
            }
        }

        return actors.length - 2;
    }

    /**
     * Sorts the actors in play into the index lists by what they are: enemies, breakables
     * (data[0] 3), items and NPCs (data[0] 4); actorIndices holds them all, the hero too. This
     * game has no summoned units.
     */
    public static final void rebuildLists() {
        enemyCount = itemCount = breakableCount = summonCount = actorCount = npcCount = 0;
        // The last slot is not scanned, so a staged drop never appears in any list.
        for (int i = 0; i < actors.length - 1; ++i) {
            Actor actor = actors[i];
            if (actor == null) {
                continue;
            }

            // Checks run in this order, so an Enemy whose data[0] is 3 is listed as breakable, not
            // as an enemy. An actor matching none of the cases is still added to actorIndices.
            if (actor instanceof Item) {
                itemIds[itemCount++] = i;
            } else if (actor.data[0] == 4) {
                npcIds[npcCount++] = i;
            } else if (actor.data[0] == 3) {
                breakableIds[breakableCount++] = i;
            } else if (actor instanceof Enemy) {
                enemyIds[enemyCount++] = i;
            }

            actorIndices[actorCount++] = i;
        }
    }

    /**
     * The drop template id, staged in the last actor slot: an item (ids from 100 are bag item
     * templates) or an enemy. pickUp puts a copy of it in play and clears the stage.
     */
    public static final Actor getActor(short id) {
        // For example, id 105 stages bag item template 5, while id 5 stages an enemy built from
        // actor template 5.
        Actor drop = id >= 100 ? (Actor) Item.create(1, id - 100) : newEnemy(id);
        actors[actors.length - 1] = drop;
        return drop;
    }

    public static final Actor getEntity(int index) {
        return actors[index];
    }

    /**
     * Puts a copy of a dropped actor in a free slot of the world; the original can be dropped
     * again.
     */
    public static final Actor pickUp(Actor drop, boolean keepState) {
        // Items are rebuilt from their kind and template. Other actors are rebuilt from data[1],
        // their own template number as loadTemplates stored it, through getActor, which stages the
        // copy in the last slot. That stage is cleared just below before the copy is placed.
        Actor copy = drop instanceof Item ? (Actor) Item.create(((Item) drop).getKind(), ((Item) drop).getTemplateId()).placed() : getActor(drop.data[1]);
        if (keepState) {
            // With keepState, only the state value is carried over; position and everything else
            // come from the fresh copy.
            copy.data[3] = drop.data[3];
        }

        actors[actors.length - 1] = null;
        actors[freeSlot()] = copy;
        rebuildLists();
        return copy;
    }

    public static final void removeActor(Actor actor) {
        // Every slot holding this actor is cleared, not only the first.
        for (int i = 0; i < actors.length; ++i) {
            if (actors[i] == actor) {
                actors[i] = null;
            }
        }

        rebuildLists();
    }

    private static void updateWorld() {
        // A menu key clears the input and ends the world frame right away, so no actor updates in
        // that frame.
        if (KeyInput.isPressed(65536)) {
            KeyInput.clear();
            GameMenu.pushMenu(108);
            return;
        }

        if (KeyInput.isPressed(131072)) {
            KeyInput.clear();
            GameMenu.pushMenu(101);
            return;
        }

        if (KeyInput.isPressed(16384)) {
            GameMenu.useHpItem();
        }

        if (KeyInput.isPressed(32768)) {
            GameMenu.useMpItem();
        }

        // Talking ends the frame only when an NPC was actually reached. Otherwise the same press
        // goes on to the hero.
        if (KeyInput.isPressed(262656) && talkToNearby()) {
            KeyInput.clear();
            return;
        }

        if (KeyInput.anyKeyPressed()) {
            hero.advanceRules();
        }

        for (int i = 0; i < Hero.cooldowns.length; ++i) {
            ++Hero.cooldowns[i];
        }

        // Each actor updates and then animates, in slot order, so the hero in slot 0 moves first.
        for (int i = 0; i < actors.length; ++i) {
            Actor actor = actors[i];
            if (actor != null) {
                actor.update();
                actor.advanceAnimation();
            }
        }

        boolean removed = false;
        // The scan starts at 1, so a hidden hero stays in play for the death check below.
        for (int i = 1; i < actors.length; ++i) {
            if (actors[i] != null && actors[i].hasFlag(8192)) {
                actors[i] = null;
                removed = true;
            }
        }

        if (removed) {
            rebuildLists();
        }

        hero.checkLevelUp();
        updateQuests();
        // A hero that is hidden in state 33 or 34 comes back with full HP in state 38 while
        // stats[29] is above 0. Otherwise the world stops and menu 1 opens in state 0.
        if (hero.hasFlag(8192) && (hero.data[3] == 33 || hero.data[3] == 34)) {
            if (hero.stats[29] > 0) {
                hero.revive();
                hero.stats[1] = hero.stats[2];
                hero.setState((short) 38);
            } else {
                state = 0;
                GameMenu.pushMenu(1);
                return;
            }
        }

        // Centres the hero within the map's edges. With maxX 1000, a hero at x 500 gives 380, at x
        // 50 gives 0 and at x 950 gives 760. On a map narrower than 240 the result is 0.
        cameraX = Math.max(0, Math.min(hero.data[8] - 120, map.maxX - 240));

        if (shakeTimer > 0) {
            --shakeTimer;
        }
    }

    /**
     * An NPC whose body the hero's body touches answers fire or 5: 0 a shopkeeper, 1 a smith,
     * 2 a sage who unlocks book data[24], 3 a quest giver of quest data[24].
     */
    private static boolean talkToNearby() {
        // Only the first NPC in list order whose body touches the hero's body answers.
        for (int i = 0; i < npcCount; ++i) {
            Actor npc = actors[npcIds[i]];
            if (!RandomUtil.overlaps(hero.getBodyBox(), npc.getBodyBox())) {
                continue;
            }

            short arg = npc.data[24];
            switch (npc.data[14]) {
                case 0:
                    shopId = arg;
                    GameMenu.pushMenu(107);
                    break;
                case 1:
                    GameMenu.pushMenu(88);
                    break;
                case 2:
                    GameMenu.alchemyUnlocked[arg] = 1;
                    GameMenu.pushMenu(110);
                    break;
                default:
                    // A quest is accepted only once, stored as its number in text form. questStart
                    // records the kill count at that moment, so only later kills count towards it.
                    if (!Hero.acceptedQuests.contains(String.valueOf(arg))) {
                        Hero.acceptedQuests.addElement(String.valueOf(arg));
                        questProgress[arg] = 1;
                        questStart[arg] = BattleStats.killCount;
                    }

                    // Quest arg shows its name text, found at index 2 × arg.
                    showNotice(2, questTexts[2 * arg], 0xffffff, 0);
                    break;
            }

            return true;
        }

        return false;
    }

    /**
     * A quest in progress moves from 1 towards 100 as enemies fall, reaching 100 at its goal.
     */
    private static void updateQuests() {
        for (int i = 0; i < questProgress.length; ++i) {
            if (questProgress[i] > 0 && questProgress[i] < 100) {
                // For example, with goal 10, start 3 and killCount 8: 1 + 5 × 99 / 10 = 50. At 13
                // kills it reaches 1 + 990 / 10 = 100, after which the quest is no longer updated.
                questProgress[i] = Math.min(100, 1 + (BattleStats.killCount - questStart[i]) * 99 / questGoals[i]);
            }
        }
    }

    private static void drawWorld(Graphics graphics) {
        // While shaking, the view moves 3 pixels left or right on alternate frames.
        int shake = shakeTimer > 0 ? (shakeTimer % 2 == 0 ? 3 : -3) : 0;
        // Only visible columns plus one spare are drawn. With 16-pixel tiles and cameraX 100, that
        // is columns 6 to 22.
        int first = cameraX / map.tileWidth;
        for (int row = 0; row < map.rows; ++row) {
            for (int column = first; column < map.columns && column <= first + 240 / map.tileWidth + 1; ++column) {
                int type = map.types[row][column];
                graphics.setColor(type == 1 ? 0x404040 : type == 3 ? 0x305070 : 0x306030);
                graphics.fillRect(column * map.tileWidth - cameraX + shake, row * map.tileHeight, map.tileWidth, map.tileHeight);
            }
        }

        // actors lower on the screen stand in front
        int[] order = new int[actors.length];
        int count = 0;
        for (int i = 0; i < actors.length; ++i) {
            if (actors[i] != null && !actors[i].hasFlag(8192)) {
                int j = count++;
                while (j > 0 && actors[order[j - 1]].data[9] > actors[i].data[9]) {
                    order[j] = order[j - 1];
                    --j;
                }

                order[j] = i;
            }
        }

        for (int i = 0; i < count; ++i) {
            Actor actor = actors[order[i]];
            // Only x is offset by the camera; the view never scrolls vertically.
            actor.draw(graphics, actor.data[8] - cameraX + shake, actor.data[9]);
        }

        RandomUtil.drawOutlinedText(graphics, "HP " + hero.stats[1] + "/" + hero.stats[2] + " MP " + hero.stats[3] + "/" + hero.stats[4], 2, 2, Graphics.LEFT | Graphics.TOP, 0xffffff, 0);
        RandomUtil.drawOutlinedText(graphics, "金 " + hero.getMoney() + " 连击 " + bestCombo, 2, 4 + UiMetrics.fontHeight, Graphics.LEFT | Graphics.TOP, 0xffff00, 0);
    }

    /**
     * Actor templates from the text resource "actors": one a line, its number then
     * index=value pairs of data.
     */
    private static void loadTemplates() {
        String[] lines = RandomUtil.split(RandomUtil.readText("actors"), '\n');
        templates = new short[lines.length][];
        for (int i = 0; i < lines.length; ++i) {
            String[] fields = RandomUtil.split(lines[i].trim(), ' ');
            // Blank lines and lines starting with # are skipped. The array has one entry per line,
            // so template numbers must stay below the line count.
            if (fields[0].length() == 0 || fields[0].charAt(0) == '#') {
                continue;
            }

            short[] template = new short[49];
            // data[23] defaults to -1 unless the line sets it; applyState overwrites it when a
            // spawn record has a fourth value.
            template[23] = -1;
            for (int j = 1; j < fields.length; ++j) {
                int split = fields[j].indexOf('=');
                template[Integer.parseInt(fields[j].substring(0, split))] = Short.parseShort(fields[j].substring(split + 1));
            }

            // data[1] holds the template's own number, which pickUp uses to rebuild a copy.
            template[1] = Short.parseShort(fields[0]);
            templates[Integer.parseInt(fields[0])] = template;
        }
    }

    /**
     * Quests from the text resource "quests": one a line, "type|enemies to defeat|name|stages",
     * the stages as "#stage.text" parts.
     */
    private static void loadQuests() {
        // trim removes a trailing newline, so the split does not yield an empty last line.
        String[] lines = RandomUtil.split(RandomUtil.readText("quests").trim(), '\n');
        questTexts = new String[lines.length * 2];
        questTypes = new int[lines.length];
        questProgress = new int[lines.length];
        questGoals = new int[lines.length];
        questStart = new int[lines.length];
        for (int i = 0; i < lines.length; ++i) {
            String[] fields = RandomUtil.split(lines[i], '|');
            questTypes[i] = Integer.parseInt(fields[0]);
            questGoals[i] = Integer.parseInt(fields[1]);
            // Each quest takes two texts: its name at 2 × i and its stages at 2 × i + 1.
            questTexts[2 * i] = fields[2];
            questTexts[2 * i + 1] = fields[3];
        }
    }

    private static short[] copy(short[] values) {
        short[] result = new short[values.length];
        System.arraycopy(values, 0, result, 0, values.length);
        return result;
    }

    public static final int getSaveFlag() {
        try {
            // With false, openRecordStore throws when the store does not exist, and that case
            // reports no save.
            RecordStore store = RecordStore.openRecordStore("RMS_GAME", false);
            int records = store.getNumRecords();
            store.closeRecordStore();
            return records > 0 ? 1 : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    public static final void deleteSave() {
        try {
            RecordStore.deleteRecordStore("RMS_GAME");
        } catch (Exception e) {
            System.out.println("no save to delete");
        }

        // saveSlotMode 0 marks that there is no save; saveGame sets it to 1.
        GameMenu.saveSlotMode = 0;
    }

    /**
     * Record 1 of RMS_GAME: map and position, stats, equipment (template, worn), bag (template,
     * count), materials, skill ranks, quick slots, quests, unlocked alchemy books.
     */
    public static final void saveGame() {
        // The field order here must match loadRecord exactly, since the record carries no tags.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(mapId);
            out.writeShort(hero.data[8]);
            out.writeShort(hero.data[9]);
            writeShorts(out, hero.stats);
            out.writeInt(Hero.itemsById.size());
            for (Enumeration e = Hero.itemsById.elements(); e.hasMoreElements(); ) {
                Item item = (Item) e.nextElement();
                out.writeShort(item.getTemplateId());
                out.writeShort(item.getCount());
                // An item counts as worn when the equipped slot for its type holds its id.
                out.writeBoolean(hero.equippedSlots[item.getType()] == item.getId());
            }

            out.writeInt(Hero.bagById.size());
            for (Enumeration e = Hero.bagById.elements(); e.hasMoreElements(); ) {
                Item item = (Item) e.nextElement();
                out.writeShort(item.getTemplateId());
                out.writeShort(item.getCount());
            }

            writeShorts(out, Hero.nameCounts);
            for (int i = 0; i < hero.slots.length; ++i) {
                // An empty skill slot is written as -1; loadRecord reads the value but skips that
                // slot.
                out.writeShort(hero.slots[i] == null ? -1 : hero.slots[i].getCount());
            }

            for (int i = 0; i < GameMenu.quickSlots.length; ++i) {
                out.writeShort(GameMenu.quickSlots[i]);
                // Rows 6 + i of ruleTable belong to quick slot i; only their action and group
                // entries are saved.
                out.writeInt(hero.ruleTable[6 + i][Hero.ruleActionIndex]);
                out.writeInt(hero.ruleTable[6 + i][Hero.ruleGroupIndex]);
            }

            out.writeInt(Hero.acceptedQuests.size());
            for (int i = 0; i < Hero.acceptedQuests.size(); ++i) {
                int quest = Integer.parseInt((String) Hero.acceptedQuests.elementAt(i));
                out.writeInt(quest);
                out.writeInt(questProgress[quest]);
            }

            // Written as raw bytes with no length, so loadRecord's readFully into the same array
            // works only while its length is unchanged.
            out.write(GameMenu.alchemyUnlocked);

            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("RMS_GAME", true);
            // The first save adds the record, which in a new store gets id 1. Later saves
            // overwrite record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }

            store.closeRecordStore();
            GameMenu.saveSlotMode = 1;
        } catch (Exception e) {
            // On failure the error is only logged and saveSlotMode keeps its previous value.
            System.out.println("save failed: " + e);
        }
    }

    private static void writeShorts(DataOutputStream out, short[] values) throws IOException {
        out.writeInt(values.length);
        for (int i = 0; i < values.length; ++i) {
            out.writeShort(values[i]);
        }
    }

    private static short[] readShorts(DataInputStream in) throws IOException {
        short[] values = new short[in.readInt()];
        for (int i = 0; i < values.length; ++i) {
            values[i] = in.readShort();
        }

        return values;
    }

    /**
     * Restores the game saved by saveGame onto the hero prepareStart made.
     */
    public static final void loadRecord(String name, int recordId) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId)));
            store.closeRecordStore();
            // The hero is reset, and the item tables emptied, before the saved values are applied.
            hero.initialize();
            Hero.itemsById.clear();
            Hero.bagById.clear();
            mapId = in.readInt();
            hero.data[8] = in.readShort();
            hero.data[9] = in.readShort();
            // The saved stats are held back and assigned at the very end, so whatever the calls
            // below do to hero.stats is replaced by the saved values.
            short[] stats = readShorts(in);
            for (int i = 0; i < 5; ++i) {
                hero.equippedSlots[i] = -1;
            }

            for (int n = in.readInt(); n > 0; --n) {
                Item item = Item.create(0, in.readShort());
                int count = in.readShort();
                Hero.addEquipment(item);
                // The created item is given count - 1 more, so after addEquipment it carries the
                // saved count.
                item.addCount(count - 1);
                if (in.readBoolean()) {
                    hero.equippedSlots[item.getType()] = item.getId();
                }
            }

            for (int n = in.readInt(); n > 0; --n) {
                Item item = Item.create(1, in.readShort());
                // The same bag item object is added once per saved unit; a count of 0 adds
                // nothing.
                for (int count = in.readShort(); count > 0; --count) {
                    Hero.addToBag(item);
                }
            }

            short[] materials = readShorts(in);
            for (int i = 0; i < materials.length; ++i) {
                Hero.nameCounts[i] = materials[i];
                // Any positive count marks the material as known.
                Hero.nameFlags[i] = (byte) (materials[i] > 0 ? 1 : 0);
            }

            for (int i = 0; i < hero.slots.length; ++i) {
                short rank = in.readShort();
                if (hero.slots[i] != null) {
                    // The rank is rebuilt from zero by levelling the skill until its count reaches
                    // the saved rank. A saved rank of 0 or -1 leaves it at zero.
                    hero.slots[i].data[2] = 0;
                    while (hero.slots[i].getCount() < rank) {
                        hero.levelUpSkill(i);
                    }
                }
            }

            for (int i = 0; i < GameMenu.quickSlots.length; ++i) {
                GameMenu.quickSlots[i] = in.readShort();
                hero.ruleTable[6 + i][Hero.ruleActionIndex] = in.readInt();
                hero.ruleTable[6 + i][Hero.ruleGroupIndex] = in.readInt();
            }

            for (int n = in.readInt(); n > 0; --n) {
                int quest = in.readInt();
                Hero.acceptedQuests.addElement(String.valueOf(quest));
                questProgress[quest] = in.readInt();
                // the enemies already defeated for it, counted back from its progress
                questStart[quest] = -(((questProgress[quest] - 1) * questGoals[quest] + 98) / 99);
            }

            in.readFully(GameMenu.alchemyUnlocked);

            hero.stats = stats;
        } catch (Exception e) {
            // A read error ends the load at that point and is only logged.
            System.out.println("load failed: " + e);
        }
    }
}
