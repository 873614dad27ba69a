/*
 * Drives a key-controlled Actor. Each update first turns held keys and completed key-sequence
 * rules into an action code, then runs the handler for the current state data[3], which moves,
 * attacks or calls setState. Animation and hit-box queries go to one of three sources: the battle
 * renderer after enterBattle, the summon item's sheet shifted by frameOffset, or the Actor base.
 * Static Hashtables hold equipment (itemsById) and bag stacks (bagById), while static arrays track
 * material counts and a two-ingredient recipe table. initialize must run before the first update,
 * because it builds stats, effect slots, gear, bag items and the six skill slots.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Hero extends Actor {
    /**
     * Indexed by state data[3]; entry 0 of each row is the animation applyStateAnimation passes to
     * setAnimation. When gameMode is not 0, rows 38, 39 and 40 replace the rows for states 0, 1
     * and 2.
     */
    public static final short[][] frameTable;
    /**
     * Rebuilt at the start of each update by readInput: 0 for no input, 1-4 for single direction
     * keys, 5-8 for the key pairs, or the action column of a completed rule. Every state handler
     * switches on this value.
     */
    private int actionState;
    /**
     * Copied from a completed rule's group column in readInput; updateIdle uses it to index
     * cooldowns when a skill starts.
     */
    private int skillIndex;
    /**
     * Set by updateDirectionInput when the requested direction is the exact opposite of data[15];
     * walk and run then drop to idle instead of turning.
     */
    private boolean turnBlocked = false;
    /**
     * Position in the attack chain. setState ties states 5, 6 and 7 to steps 0, 1 and 2, and
     * updateCombo sends steps 3 and 4 to states 12 and 13.
     */
    private int comboStep = 0;
    /**
     * While non-null, this item's sheet (data[6]) and frameOffset replace the hero's own animation
     * source, and updateCombo fires it on hit frames instead of calling attackTargets.
     */
    public Item summon;
    /**
     * Combo counter. update adds 1 per tick, and each landed hit adds 20 and rounds down to a
     * multiple of 20, so tick / 20 is the hit count of the current chain.
     */
    public int tick = 0;
    public static int unusedCounter = 0;
    /**
     * Score total raised only through addPoints; initialize sets it back to 0.
     */
    public static int points = 0;
    /**
     * -1 means off. Entering state 20, 33 or 34 sets it to 40; update counts it down; draw skips
     * odd values and 0, and isHittable refuses hits while it is positive.
     */
    public static int blinkTimer = -1;
    /**
     * True while the form-selection mode is open. update then spends the input on cursor moves,
     * and every setState clears it.
     */
    public static boolean paused = false;
    // key sequence rules, columns addressed by the rule*Index constants
    public int[][] ruleTable = new int[][]{{-2, -1, 0, 1, 0, 1, -1}, {0, 1, 0, 0, 9, 6, -1}, {0, 1, 0, 0, 10, 6, -1}, {0, 1, 0, 0, 11, 6, -1}, {0, 1, 0, 0, 12, 6, -1}, {0, 2, 0, 0, 18, 1, -1}, {0, 5, 0, 0, -1, 5, -1}, {0, 5, 0, 0, -1, 5, -1}, {0, 5, 0, 0, -1, 5, -1}, {0, 5, 0, 0, -1, 5, -1}};
    // per skill: cooldown in seconds, mana cost
    public static short[][] skillCosts = new short[][]{{25, 150}, {25, 250}, {25, 50}, {25, 100}};
    /**
     * Counters compared against skillCosts: a skill starts only when its value is above cost
     * seconds * 30, so 25 s needs more than 750. The start value of 1500 lets each skill be used
     * once, and use sets the counter to 0.
     */
    public static int[] cooldowns = new int[]{1500, 1500, 1500, 1500};
    /**
     * Cleared at the start of every hit frame in attackTargets and set when an enemy or breakable
     * is struck; chaining in updateCombo requires it.
     */
    public boolean attacked = false;
    /**
     * Buffered attack presses. updateCombo adds one each tick the action is 18 and spends one per
     * chain step; setState clears it on entering states 5-7.
     */
    public int comboHits = 0;
    /**
     * Animation state (frame, tick) of sheet action 40, drawn over the hero while
     * hasPendingMessage is set; draw advances it before each frame.
     */
    public short[] pendingMessage = new short[2];
    /**
     * Set by checkLevelUp. Cleared in draw once the overlay animation state comes back to frame 0,
     * tick 0.
     */
    public static boolean hasPendingMessage = false;
    public static boolean godMode = false;
    /**
     * Per rule, the key masks to press in order; row i pairs with ruleTable row i. For example row
     * 1 needs mask 65 twice, and row 0 is empty, matching the disabled state of ruleTable row 0.
     */
    public int[][] requirementTable = new int[][]{new int[0], {65, 65}, {4098, 4098}, {260, 260}, {1032, 1032}, {262656}, {32}, {128}, {2048}, {8192}};
    /**
     * Column positions in each ruleTable row. State holds the next index into requirementTable, or
     * -1 when complete, or -2 when disabled. Counter counts ticks since the last progress, and
     * limit is its reset period. Action becomes actionState; priority settles clashes between
     * completed rules. Flag 1 keeps a completed rule alive while its last key is held, and group
     * becomes skillIndex.
     */
    public static int ruleStateIndex = 0;
    public static int rulePriorityIndex = 1;
    public static int ruleCounterIndex = 2;
    public static int ruleFlagIndex = 3;
    public static int ruleActionIndex = 4;
    public static int ruleLimitIndex = 5;
    public static int ruleGroupIndex = 6;
    /**
     * Last state accepted by setState. In gameMode 0 a request for any state other than 0, 1, 2 or
     * 21 is replaced by this value, so the hero repeats its previous state.
     */
    private static short pendingAction = -1;
    /**
     * Index into Game.actors of the enemy currently held, or -1. findGrabTarget sets it; setState
     * clears it on entering states 1 and 5-7.
     */
    public int targetIndex = -1;
    /**
     * One row per stage: the sheet ids the player can pick as forms. Game.stageIndex selects the
     * row and skillCursor the entry.
     */
    public short[][] skillsCurrent = new short[0][];
    /**
     * One row per stage of sheet ids used while transformed, indexed by the same cursor as
     * skillsCurrent.
     */
    public short[][] skillsAlt = new short[0][];
    /**
     * Form under selection; each setState sets it back to lastSkill, so a cursor move that is not
     * confirmed does not persist.
     */
    public int skillCursor = 0;
    /**
     * Cursor value of the form applied last; applyForm compares against it to tell whether the
     * choice changed.
     */
    public int lastSkill = 0;
    public boolean transformed = false;
    /**
     * Set by enterBattle and cleared by leaveBattle. While true, every animation query uses
     * battleRenderer, and the idle and run handlers follow their battle branches.
     */
    private static boolean controlledByBattle;
    private static Renderer battleRenderer;
    /**
     * Id of the equipped item for each slot 0-4 (the item type), or -1 for an empty slot.
     */
    public int[] equippedSlots = new int[5];
    /**
     * Source of ids given to new equipment and bag entries; the id also serves as the String key
     * in both Hashtables.
     */
    public static short nextItemId;
    /**
     * Equipment items keyed by String.valueOf(id); equip and unequip look items up here.
     */
    public static Hashtable itemsById;
    /**
     * Bag items keyed by String.valueOf(id); data[2] of each entry is its stack count.
     */
    public static Hashtable bagById;
    /**
     * Six skill items built by initialize. Per slot, data[4] is the GameData.skillValues row,
     * data[2] the level and data[1] the current value.
     */
    public Item[] slots;
    /**
     * Unlocked ids stored as Strings; unlock keeps each one at most once.
     */
    public static Vector unlockedNames;
    /**
     * Material names; index i lines up with nameCounts, nameFlags and materialPrices.
     */
    public static final String[] itemNames;
    public static final int[] itemFlagsUnused;
    /**
     * Each recipe holds five int lists: allowed first ingredients, allowed second ingredients,
     * then three result lists that findRecipe returns unchanged, -1 entries included.
     */
    public static final int[][][] recipeTable;
    /**
     * Number held of each itemNames material; addMaterial raises it and removeMaterial lowers it,
     * never below 0.
     */
    public static short[] nameCounts;
    /**
     * Set to 1 the first time a material is recorded; removeMaterial leaves it set even when the
     * count drops to 0.
     */
    public static byte[] nameFlags;
    // ids of the accepted quests, as Strings
    public static Vector acceptedQuests = new Vector();
    // refining price of each itemNames material
    public static int[] materialPrices = {10, 10, 10, 20, 20, 30, 30, 30, 30, 30, 30, 40, 40, 15, 50, 80, 120, 160, 200, 60, 60, 60, 80, 100, 80, 80, 80, 80, 80, 100, 150, 150, 200};

    /**
     * True only on the first tick of a frame (animState[1] == 0) that the chosen renderer marks
     * active. The summon path asks for action data[7] + frameOffset on the summon's sheet. update
     * uses this both to call land and to step animState[1].
     */
    public final boolean isActiveFrameStart() {
        boolean active;
        if (controlledByBattle) {
            active = battleRenderer.isActiveFrame(this.data[7], this.animState[0]);
            if (this.animState[1] == 0 && active) {
                return true;
            }
        } else if (this.summon != null) {
            active = Game.renderers[this.summon.data[6]].isActiveFrame(this.data[7] + this.summon.frameOffset(), this.animState[0]);
            if (this.animState[1] == 0 && active) {
                return true;
            }
        } else {
            return super.isActiveFrameStart();
        }

        return false;
    }

    /**
     * True on the first tick of a frame whose hit level lies between 1 and 7. attackTargets needs
     * this and isActiveFrameStart to agree before it deals any damage.
     */
    public final boolean isHitFrameStart() {
        int level;
        if (controlledByBattle) {
            Actor.checkValue(level = battleRenderer.getHitLevel(this.data[7], this.animState[0]));
            if (this.animState[1] == 0 && level > 0 && level < 8) {
                return true;
            }
        } else if (this.summon != null) {
            Actor.checkValue(level = Game.renderers[this.summon.data[6]].getHitLevel(this.data[7] + this.summon.frameOffset(), this.animState[0]));
            if (this.animState[1] == 0 && level > 0 && level < 8) {
                return true;
            }
        } else {
            return super.isHitFrameStart();
        }

        return false;
    }

    /**
     * Same three-way routing as the other animation queries: battle renderer, then summon sheet
     * with offset action, then the Actor base.
     */
    public final int getMoveValue() {
        if (controlledByBattle) {
            return battleRenderer.getMoveValue(this.data[7], this.animState[0]);
        } else {
            return this.summon != null ? Game.renderers[this.summon.data[6]].getMoveValue(this.data[7] + this.summon.frameOffset(), this.animState[0]) : super.getMoveValue();
        }
    }

    /**
     * Reads the attack box (kind 2) for the current frame from the same source as the other
     * queries; the box is mirrored for facing 1 and then placed at the hero's position.
     */
    public final short[] getAttackBox() {
        short[] box;
        if (controlledByBattle) {
            box = battleRenderer.getBox((byte) 2, this.data[7], this.animState[0]);
        } else if (this.summon != null) {
            box = Game.renderers[this.summon.data[6]].getBox((byte) 2, this.data[7] + this.summon.frameOffset(), this.animState[0]);
        } else {
            return super.getAttackBox();
        }

        // mirror the box when facing the other way
        if ((box[0] != 0 || box[0] != box[2]) && this.data[16] == 1) {
            // Mirrors about the hero's origin. For example a left edge of 5 and a right edge of 20
            // become -20 and -5, so left stays smaller than right.
            short left = box[0];
            box[0] = (short) (-box[2]);
            box[2] = (short) (-left);
        }

        // The offset comes after the mirroring, so the flip happens in actor-relative coordinates
        // before data[8], data[9] are applied.
        RandomUtil.offsetBox(box, this.data[8], this.data[9]);
        return box;
    }

    /**
     * Body box (kind 1), built with the same routing, mirroring and offset as getAttackBox;
     * enemies' attack boxes are tested against it.
     */
    public final short[] getBodyBox() {
        short[] box;
        if (controlledByBattle) {
            box = battleRenderer.getBox((byte) 1, this.data[7], this.animState[0]);
        } else if (this.summon != null) {
            box = Game.renderers[this.summon.data[6]].getBox((byte) 1, this.data[7] + this.summon.frameOffset(), this.animState[0]);
        } else {
            return super.getBodyBox();
        }

        // mirror the box when facing the other way
        if ((box[0] != 0 || box[0] != box[2]) && this.data[16] == 1) {
            short left = box[0];
            box[0] = (short) (-box[2]);
            box[2] = (short) (-left);
        }

        RandomUtil.offsetBox(box, this.data[8], this.data[9]);
        return box;
    }

    /**
     * Unlike the other queries, the summon path skips the step when the sheet id is not positive,
     * the action is negative or no renderer is loaded for that sheet, so the animation state stays
     * frozen.
     */
    public final void advanceAnimation() {
        if (controlledByBattle) {
            battleRenderer.advanceFrame(this.data[7], this.animState);
        } else if (this.summon != null) {
            short sheet = this.summon.data[6];
            short action = (short) (this.data[7] + this.summon.frameOffset());
            if (sheet > 0 && action >= 0) {
                Renderer renderer;
                if ((renderer = Game.renderers[sheet]) != null) {
                    renderer.advanceFrame(action, this.animState);
                }
            }
        } else {
            super.advanceAnimation();
        }

    }

    /**
     * Frame count of the current action, routed the same way as isActiveFrameStart.
     */
    public final int getFrameCount() {
        if (controlledByBattle) {
            return battleRenderer.getFrameCount(this.data[7]);
        } else {
            return this.summon != null ? Game.renderers[this.summon.data[6]].getFrameCount(this.data[7] + this.summon.frameOffset()) : super.getFrameCount();
        }
    }

    /**
     * Reaction value of the current frame; attackTargets sends a struck enemy to state 13 plus
     * this value. Without battle or summon it reads Game.renderers[data[6]] directly.
     */
    public final int getReactionValue() {
        if (controlledByBattle) {
            return battleRenderer.getReactionValue(this.data[7], this.animState[0]);
        } else {
            return this.summon != null ? Game.renderers[this.summon.data[6]].getReactionValue(this.data[7] + this.summon.frameOffset(), this.animState[0]) : Game.renderers[this.data[6]].getReactionValue(this.data[7], this.animState[0]);
        }
    }

    /**
     * Resets the hero for a new game from its type (data[14]): base stats, nine effect slots,
     * starting equipment, bag items and skills, in that order. Equipment must be added before
     * equipping, since equip looks it up by id.
     */
    public final void initialize() {
        short type = this.data[14];
        // Index roles used in this class: 1/2 current and max health, 3/4 current and max mana, 5
        // attack, 11 experience per level step, 13 move speed, 16 level, 29 a count lowered when
        // dying ends, 32 experience, 35 level cap, 36 levels gained.
        this.stats = new short[37];
        this.stats[35] = 50;
        this.stats[11] = 1;
        this.stats[16] = 0;
        this.stats[14] = 1000;
        this.wantedDirection = this.data[15];
        this.wantedFacing = this.data[16];
        this.stats[5] = this.data[22];
        // Health and mana start from the same type value data[21], and current starts equal to
        // max.
        this.stats[1] = this.stats[2] = this.data[21];
        this.stats[3] = this.stats[4] = this.data[21];
        this.stats[29] = this.data[23];
        this.stats[30] = this.data[24];
        points = 0;
        blinkTimer = -1;
        this.lastSkill = 0;
        this.skillCursor = 0;
        this.transformed = false;
        // Each call fills one effect slot. update and setState later write slot 8 through
        // setEffect, so all nine must exist before the first update.
        this.addEffect(Game.effectSheet, (short) 31, 210, 35, 0, 0, false, (byte) 0, 100);
        this.addEffect(Game.effectSheet, (short) 31, 210, 35, 0, 0, false, (byte) 0, 100);
        this.addEffect(Game.effectSheet, (short) 31, 210, 35, 0, 0, false, (byte) 0, 100);
        this.addEffect(Game.effectSheet, (short) 31, 210, 35, 0, 0, false, (byte) 0, 100);
        this.addEffect(Game.effectSheet, (short) 31, 210, 35, 0, 0, false, (byte) 0, 100);
        this.addEffect(Game.effectSheet, (short) 31, 210, 35, 0, 0, false, (byte) 0, 100);
        this.addEffect(Game.effectSheet, (short) 31, 210, 35, 0, 0, false, (byte) 0, 100);
        this.addEffect(Game.effectSheet, (short) 31, 210, 35, 0, 0, false, (byte) 0, 100);
        this.addEffect(Game.effectSheet, (short) 31, 210, 35, 0, 0, false, (byte) 0, 100);
        // -1 marks a free slot; equip only unequips when the slot is not -1, so these must be
        // reset before the starting gear goes on.
        this.equippedSlots[0] = -1;
        this.equippedSlots[1] = -1;
        this.equippedSlots[2] = -1;
        this.equippedSlots[3] = -1;
        this.equippedSlots[4] = -1;
        // startEquipment holds five item ids per hero type, one per slot. A null result from
        // Item.create leaves that slot empty.
        Item weapon = Item.create(0, GameData.startEquipment[type][0]);
        Item armor = Item.create(0, GameData.startEquipment[type][1]);
        Item helmet = Item.create(0, GameData.startEquipment[type][2]);
        Item boots = Item.create(0, GameData.startEquipment[type][3]);
        Item accessory = Item.create(0, GameData.startEquipment[type][4]);
        if (weapon != null) {
            // addEquipment must come first: equip looks the item up in itemsById by the id that
            // addEquipment assigns.
            addEquipment(weapon);
            this.equipItem(weapon);
        }

        if (armor != null) {
            addEquipment(armor);
            this.equipItem(armor);
        }

        if (helmet != null) {
            addEquipment(helmet);
            this.equipItem(helmet);
        }

        if (boots != null) {
            addEquipment(boots);
            this.equipItem(boots);
        }

        if (accessory != null) {
            addEquipment(accessory);
            this.equipItem(accessory);
        }

        // startItems rows are pairs (item id, count). Each pair creates one Item and passes it to
        // addToBag count times; addToBag adds one unit per call, either to a matching stack or by
        // storing this item.
        for (int i = 0; i < GameData.startItems[type].length; i += 2) {
            Item item = Item.create(1, GameData.startItems[type][i]);

            for (int n = 0; n < GameData.startItems[type][i + 1]; ++n) {
                addToBag(item);
            }
        }

        // Columns 3, 5, ..., 13 of the startSkills row hold skill ids, and the column after each
        // holds how many levels to grant.
        this.slots = new Item[6];
        int slot = 0;

        for (int column = 3; column <= 13; column += 2) {
            // -1 or an invalid id leaves the slot null, but slot still advances, so slot i always
            // pairs with column 3 + 2i; column 7, for example, fills slot 2.
            if (GameData.startSkills[type][column] != -1 && GameData.isSkillValid(GameData.startSkills[type][column])) {
                int tableIndex = GameData.skillIndexOf(GameData.startSkills[type][column]);
                this.slots[slot] = Item.create(2, GameData.startSkills[type][column]);
                // levelUpSkill reads GameData.skillValues through this index, so it has to be set
                // before the level-up loop below.
                this.slots[slot].data[4] = (short) tableIndex;

                for (int n = 0; n < GameData.startSkills[type][column + 1]; ++n) {
                    this.levelUpSkill(slot);
                }
            }

            ++slot;
        }

        // In battle mode the hero starts in state 2 instead of keeping its current state.
        if (controlledByBattle) {
            this.setState((short) 2);
        }

    }

    /**
     * Chooses the animation for the state just set. Battle mode maps states 0 and 2 to action 1, 6
     * to 3 and 9 to 2, and leaves other states unchanged. State 100 keeps whatever is playing;
     * every other state reads frameTable.
     */
    public final void applyStateAnimation() {
        if (controlledByBattle) {
            switch (this.data[3]) {
                case 0:
                    this.setAnimation((short) 1);
                    break;
                case 2:
                    this.setAnimation((short) 1);
                    break;
                case 6:
                    this.setAnimation((short) 3);
                    break;
                case 9:
                    this.setAnimation((short) 2);
                    break;
                default:
                    break;
            }

        } else if (this.data[3] == 100) {
            return;
        } else {
            if (this.data[3] == 1) {
                if (GameSettings.gameMode == 0) {
                    super.setAnimation(frameTable[this.data[3]][0]);
                } else {
                    super.setAnimation(frameTable[39][0]);
                }
            } else if (this.data[3] == 2) {
                if (GameSettings.gameMode == 0) {
                    super.setAnimation(frameTable[this.data[3]][0]);
                } else {
                    super.setAnimation(frameTable[40][0]);
                }
            } else if (this.data[3] == 0) {
                if (GameSettings.gameMode == 0) {
                    super.setAnimation(frameTable[this.data[3]][0]);
                } else {
                    super.setAnimation(frameTable[38][0]);
                }
            } else {
                super.setAnimation(frameTable[this.data[3]][0]);
            }

        }
    }

    public final boolean update() {
        // Input is read first so that actionState and the wanted direction are current before any
        // handler below uses them.
        this.readInput();
        this.updateDirectionInput();
        // The combo counter stands still while the hero is hurt (state 20) or time is stopped.
        if (this.data[3] != 20 && !Actor.timeStopped) {
            ++this.tick;
        }

        // Ends a combo after 19 ticks without a hit. After a third hit tick is 60; 19 ticks later
        // it is 79, 79 % 20 == 19, bestCombo becomes at least 3 and tick resets to 0.
        if (this.tick % 20 == 19) {
            if (this.tick / 20 > Game.bestCombo) {
                Game.bestCombo = this.tick / 20;
            }

            this.tick = 0;
        }

        if (this.isActiveFrameStart()) {
            this.land();
        }

        if (blinkTimer >= 0) {
            --blinkTimer;
        }

        // Action 27 opens form selection only when there is more than one form and mana is full
        // (stats[3] not below stats[4]); otherwise notice 8 (mana not full) or notice 6 (no
        // choice) is shown.
        if (this.actionState == 27) {
            if (this.hasFormChoices()) {
                if (this.stats[3] < this.stats[4]) {
                    Game.showNotice(8, "", 16579514, 6369797);
                } else {
                    paused = true;
                    this.nextForm();
                }
            } else {
                Game.showNotice(6, "", 16579514, 6369797);
            }
        }

        // Action 28 toggles the alternate form. Reverting waits for state 41's animation to end,
        // while transforming swaps the sheet at once and plays state 40. The early return skips
        // the state handler for this tick.
        if (!paused && this.actionState == 28 && this.hasAltForms()) {
            if (this.transformed) {
                this.setState((short) 41);
            } else {
                this.transform();
                this.setState((short) 40);
            }

            return false;
        }

        // form selection mode consumes the input
        if (paused) {
            // Actions 3/11 and 4/12 move the cursor and 18 confirms. A changed form empties mana
            // and plays state 39; confirming the same form just closes selection. Every path
            // returns, so no state handler runs while selecting.
            if (this.actionState == 3 || this.actionState == 11) {
                this.previousForm();
            }

            if (this.actionState == 4 || this.actionState == 12) {
                this.nextForm();
            }

            if (this.actionState == 18) {
                if (this.applyForm()) {
                    this.stats[3] = 0;
                    this.setState((short) 39);
                    this.transformed = false;
                    return false;
                }

                paused = false;
            }

            return false;
        }

        // States with no case here (3, 4, 8, 15-17 and others) do nothing during this step.
        switch (this.data[3]) {
            case 0:
                this.updateIdle();
                break;
            case 1:
                this.updateWalk();
                break;
            case 2:
                this.updateRun();
                break;
            case 5:
            case 6:
            case 7:
                this.updateCombo();
                break;
            case 9:
                this.updateRunAttack();
                break;
            case 10:
                this.updateFourthSkill();
                break;
            case 11:
                this.updateFirstSkill();
                break;
            case 12:
                this.updateSecondSkill();
                break;
            case 13:
                this.updateThirdSkill();
                break;
            case 14:
                this.updateHolding();
                break;
            case 18:
                this.updateThrow();
                break;
            case 19:
                this.updatePickUp();
                break;
            case 20:
                this.updateHurt();
                break;
            case 21:
                this.updateRest();
                break;
            case 22:
                this.updateGetUp();
                break;
            case 23:
            case 24:
                this.updateStagger();
                break;
            case 25:
                this.updateKnockdown();
                break;
            case 29:
                this.updateFall();
                break;
            case 33:
            case 34:
                this.updateDying();
                break;
            case 36:
                this.updatePowerUp();
                break;
            case 37:
                this.updateCharge();
                break;
            case 38:
                this.updateRespawn();
                break;
            case 39:
                this.updateFormSwitch();
                break;
            case 40:
                this.updateTransform();
                break;
            case 41:
                this.updateRevert();
                break;
            case 100:
                this.updateAutoMove();
                break;
            default:
                break;
        }

        // The frame step is added to the ticks into the frame only on the first tick of an active
        // frame where no hit has landed.
        if (this.isActiveFrameStart() && !this.attacked) {
            this.animState[1] += this.getFrameStep();
        }

        // A layer-2 tile value of 3 marks the special ground. Effect slot 8 is switched on with
        // mode -1 only on entering it, and reset with mode 0 on every tick spent off it. setState
        // reads onSpecialTile to choose between effects 6 and 7.
        if (Game.map.tileAt((byte) 2, this.data[8], this.data[9]) == 3) {
            if (!this.onSpecialTile) {
                this.onSpecialTile = true;
                this.setEffect(8, Game.effectSheet, (short) 6, this.data[8], this.data[9], false, (byte) -1);
            }
        } else {
            this.onSpecialTile = false;
            this.setEffect(8, Game.effectSheet, (short) 6, this.data[8], this.data[9], false, (byte) 0);
        }

        return false;
    }

    /**
     * Idle handler. No input for more than 40 ticks leads to state 21, direction actions start a
     * walk, actions 9-16 start a run, 17 leads to state 3, 18 picks up or attacks, and 19-22 start
     * skills.
     */
    public final void updateIdle() {
        // In battle only actions 1 and 2 do anything, as fixed moves in directions 2 and 3.
        if (controlledByBattle) {
            switch (this.actionState) {
                case 1:
                    this.move(2, 0, 1);
                    break;
                case 2:
                    this.move(3, 0, 1);
            }

        } else {
            switch (this.actionState) {
                case 0:
                    // setState zeroes stateTimer, so the 41st tick without input moves the hero to
                    // state 21.
                    ++this.stateTimer;
                    if (this.stateTimer > 40) {
                        this.setState((short) 21);
                    }
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    // Both branches enter walk; a changed direction is applied first so the walk
                    // starts facing the new way.
                    if (this.data[15] != this.wantedDirection) {
                        this.applyFacing();
                        this.applyDirection();
                        this.setState((short) 1);
                    } else {
                        this.setState((short) 1);
                    }

                    return;
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                    this.setState((short) 2);
                    return;
                case 17:
                    this.setState((short) 3);
                    return;
                case 18:
                    // Takes the first item in Game.itemIds that touches the hero; with none it
                    // falls through to the first attack, state 5, otherwise it plays the pick-up
                    // state 19.
                    boolean pickedUp = false;

                    for (int i = 0; i < Game.itemCount; ++i) {
                        Item item;
                        if ((item = (Item) Game.getEntity(Game.itemIds[i])) != null) {
                            if (item.isTouching(this)) {
                                item.pickUp(Game.scene);
                                pickedUp = true;
                                break;
                            }
                        }
                    }

                    if (!pickedUp) {
                        this.setState((short) 5);
                    } else {
                        this.setState((short) 19);
                    }

                    return;
                case 19:
                    // Skills are off in gameMode 0. The cooldown must exceed cost seconds * 30 (25
                    // * 30 = 750), and mana must be strictly greater than the cost, so 150 needs
                    // at least 151. Success spends mana, enters state 11 and zeroes the cooldown.
                    if (GameSettings.gameMode == 0) {
                        return;
                    }

                    if (cooldowns[this.skillIndex] <= skillCosts[0][0] * 30) {
                        this.showText(0, "冷却时间不够", 0);
                        return;
                    }

                    if (this.stats[3] > skillCosts[0][1]) {
                        this.stats[3] = (short) (this.stats[3] - skillCosts[0][1]);
                        this.setState((short) 11);
                        cooldowns[this.skillIndex] = 0;
                    } else {
                        this.showText(0, "魔法不够", 0);
                    }

                    return;
                case 20:
                    if (GameSettings.gameMode == 0) {
                        return;
                    }

                    // The second skill also needs GameMenu.quickSlots[1] to be set (not -1), and
                    // then follows the same checks to state 12.
                    if (GameMenu.quickSlots[1] == -1) {
                        return;
                    }

                    if (cooldowns[this.skillIndex] <= skillCosts[1][0] * 30) {
                        this.showText(0, "冷却时间不够", 0);
                        return;
                    }

                    if (this.stats[3] > skillCosts[1][1]) {
                        this.stats[3] = (short) (this.stats[3] - skillCosts[1][1]);
                        this.setState((short) 12);
                        cooldowns[this.skillIndex] = 0;
                    } else {
                        this.showText(0, "魔法不够", 0);
                    }

                    return;
                case 21:
                    if (GameSettings.gameMode == 0) {
                        return;
                    }

                    // Third skill: the same checks with the costs of row 2, entering state 13.
                    if (cooldowns[this.skillIndex] <= skillCosts[2][0] * 30) {
                        this.showText(0, "冷却时间不够", 0);
                        return;
                    }

                    if (this.stats[3] > skillCosts[2][1]) {
                        this.stats[3] = (short) (this.stats[3] - skillCosts[2][1]);
                        this.setState((short) 13);
                        cooldowns[this.skillIndex] = 0;
                    } else {
                        this.showText(0, "魔法不够", 0);
                    }

                    return;
                case 22:
                    if (GameSettings.gameMode == 0) {
                        return;
                    }

                    // Fourth skill: the same checks with the costs of row 3, entering state 10.
                    if (cooldowns[this.skillIndex] <= skillCosts[3][0] * 30) {
                        this.showText(0, "冷却时间不够", 0);
                        return;
                    }

                    if (this.stats[3] > skillCosts[3][1]) {
                        this.stats[3] = (short) (this.stats[3] - skillCosts[3][1]);
                        this.setState((short) 10);
                        cooldowns[this.skillIndex] = 0;
                    } else {
                        this.showText(0, "魔法不够", 0);
                    }
            }

        }
    }

    public final void updateWalk() {
        // On an active frame with nothing held, a hittable enemy under the attack box is grabbed.
        // It turns toward the hero, enters state 10 and is placed one unit ahead in x and one unit
        // up in y, while the hero enters the holding state 14.
        if (this.isActiveFrameStart() && this.targetIndex == -1 && this.findGrabTarget(0)) {
            Game.actors[this.targetIndex].wantedFacing = this.facingTowards(this.data[16]);
            Game.actors[this.targetIndex].setState((short) 10);
            if (this.data[16] == 0) {
                Game.actors[this.targetIndex].data[8] = (short) (this.data[8] - 1);
            } else {
                Game.actors[this.targetIndex].data[8] = (short) (this.data[8] + 1);
            }

            Game.actors[this.targetIndex].data[9] = (short) (this.data[9] - 1);
            this.setState((short) 14);
        } else if (this.turnBlocked) {
            this.setState((short) 0);
        } else {
            switch (this.actionState) {
                case 0:
                    this.setState((short) 0);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    if (this.data[15] != this.wantedDirection) {
                        this.applyFacing();
                        this.applyDirection();
                    }

                    // Steps in the current direction with stats[13], which setState resets to 5 on
                    // every state change.
                    this.move(this.data[15], this.stats[13], this.stats[13]);
                    break;
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                    // Run actions are ignored while walking; only idle turns them into a run.
                    return;
                case 17:
                    this.setState((short) 3);
                    break;
                case 18:
                    boolean pickedUp = false;

                    for (int i = 0; i < Game.itemCount; ++i) {
                        Item item;
                        if ((item = (Item) Game.getEntity(Game.itemIds[i])) != null) {
                            if (item.isTouching(this)) {
                                item.pickUp(Game.scene);
                                pickedUp = true;
                                break;
                            }
                        }
                    }

                    // Same pick-up-or-attack rule as in updateIdle.
                    if (!pickedUp) {
                        this.setState((short) 5);
                    } else {
                        this.setState((short) 19);
                    }
                    break;
                default:
            }

        }
    }

    public final void updateRun() {
        // attackTargets runs every tick but only deals damage on a hit frame, so running into
        // enemies can hit them.
        this.attackTargets();
        if (controlledByBattle) {
            // In battle, each held direction adds a half-speed offset through move with direction
            // -1, then a forward move in direction 1 follows. For example stats[13] = 5 gives
            // offsets of 2 or -2 by integer division.
            switch (this.actionState) {
                case 1:
                    this.move(-1, 0, -this.stats[13] / 2);
                    break;
                case 2:
                    this.move(-1, 0, this.stats[13] / 2);
                    break;
                case 3:
                    this.move(-1, -this.stats[13] / 2, 0);
                    break;
                case 4:
                    this.move(-1, this.stats[13] / 2, 0);
                    break;
                case 5:
                    this.move(-1, -this.stats[13] / 2, -this.stats[13] / 2);
                    break;
                case 6:
                    this.move(-1, this.stats[13] / 2, -this.stats[13] / 2);
                    break;
                case 7:
                    this.move(-1, -this.stats[13] / 2, this.stats[13] / 2);
                    break;
                case 8:
                    this.move(-1, this.stats[13] / 2, this.stats[13] / 2);
            }

            this.move(1, this.stats[13], this.stats[13]);
        } else if (this.turnBlocked) {
            this.setState((short) 0);
        } else {
            switch (this.actionState) {
                case 0:
                    // stateTimer drops by one on each tick without input, starting from the 0 that
                    // setState sets, and input does not reset it. The sixth such tick (-6 < -5)
                    // returns to idle, and the run keeps moving until then.
                    if (this.stateTimer > 0) {
                        this.stateTimer = -1;
                    } else {
                        --this.stateTimer;
                    }

                    if (this.stateTimer < -5) {
                        this.setState((short) 0);
                    }

                    this.move(this.data[15], this.stats[13], this.stats[13]);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    if (this.data[15] != this.wantedDirection) {
                        this.applyFacing();
                        this.applyDirection();
                    }

                    this.move(this.data[15], this.stats[13], this.stats[13]);
                    break;
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                    if (this.data[15] != this.wantedDirection) {
                        this.applyFacing();
                        this.applyDirection();
                    }

                    this.move(this.data[15], this.stats[13], this.stats[13]);
                    break;
                case 17:
                    // Action 17 leads to state 4 and action 18 to the running attack, state 9.
                    this.setState((short) 4);
                    break;
                case 18:
                    this.setState((short) 9);
                default:
            }

        }
    }

    public final void updateCombo() {
        // On active frames a summon whose data[13] is not negative fires on hit frames in place of
        // the melee check. The hero is then turned to match its facing so the strike goes forward.
        if (this.isActiveFrameStart()) {
            if (this.summon != null && this.summon.data[13] >= 0) {
                if (this.summon != null && this.isHitFrameStart()) {
                    short boxLeft = this.getAttackBox()[0];
                    short boxTop = this.getAttackBox()[1];
                    // Fires from the attack box's left edge at the hero's y, with the vertical
                    // distance from the box top to the hero's y as the height.
                    this.summon.fire(this.data[16] == 1, boxLeft, this.data[9], Math.abs(boxTop - this.data[9]));
                }
            } else {
                this.attackTargets();
            }

            this.wantedDirection = this.directionFromFacing(this.data[16]);
            this.applyDirection();
        }

        switch (this.actionState) {
            // With no input, the chain advances when the animation ends, provided a hit landed and
            // a press is buffered. Step 1 enters state 6 and step 2 state 7, while steps 3 and 4
            // jump to states 12 and 13. Past 4 the step wraps to 0 without a state change.
            case 0:
                if (this.isAnimationDone()) {
                    if (this.attacked && this.comboHits > 0) {
                        --this.comboHits;
                        ++this.comboStep;
                        if (this.comboStep <= 2) {
                            // setState zeroes comboHits when entering 6 or 7, so buffered presses
                            // never carry into the next step.
                            this.setState((short) (5 + this.comboStep));
                        } else {
                            if (this.comboStep == 3) {
                                this.setState((short) 12);
                            }

                            if (this.comboStep == 4) {
                                this.setState((short) 13);
                            }

                            if (this.comboStep > 4) {
                                this.comboStep = 0;
                            }
                        }

                        return;
                    }

                    this.setState((short) 0);
                    return;
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // Direction input lets the attack finish, then continues as a walk; the direction
                // is still applied during the swing.
                if (this.isAnimationDone()) {
                    this.setState((short) 1);
                }

                if (this.data[15] != this.wantedDirection) {
                    this.applyFacing();
                    this.applyDirection();
                }
                break;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                // Run input lets the attack finish and then switches to running.
                if (this.isAnimationDone()) {
                    this.setState((short) 2);
                }

                if (this.data[15] != this.wantedDirection) {
                    this.applyFacing();
                    this.applyDirection();
                }
                break;
            case 17:
                this.setState((short) 3);
                break;
            case 18:
                // Every tick with action 18 buffers one more press. At the end a landed hit moves
                // one step on, otherwise the chain restarts at 0, and a step above 2 wraps. For
                // example, a hit in state 7 gives step 3, which wraps to state 5.
                ++this.comboHits;
                if (this.isAnimationDone()) {
                    if (this.attacked && this.comboHits > 0) {
                        --this.comboHits;
                        ++this.comboStep;
                    } else {
                        this.comboStep = 0;
                    }

                    if (this.comboStep > 2) {
                        this.comboStep = 0;
                        this.setState((short) (5 + this.comboStep));
                        return;
                    }

                    this.setState((short) (5 + this.comboStep));
                }
        }

    }

    /**
     * Running attack: keeps striking and moving at stats[13] until the animation ends. It then
     * goes idle, or back to running if a direction or run action is held.
     */
    public final void updateRunAttack() {
        this.attackTargets();
        switch (this.actionState) {
            case 0:
                if (this.isAnimationDone()) {
                    this.setState((short) 0);
                }

                this.move(this.data[15], this.stats[13], this.stats[13]);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                if (this.isAnimationDone()) {
                    this.setState((short) 2);
                }

                if (this.data[15] != this.wantedDirection) {
                    this.applyFacing();
                    this.applyDirection();
                }

                this.move(this.data[15], this.stats[13], this.stats[13]);
                break;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                if (this.isAnimationDone()) {
                    this.setState((short) 2);
                }

                if (this.data[15] != this.wantedDirection) {
                    this.applyFacing();
                    this.applyDirection();
                }

                this.move(this.data[15], this.stats[13], this.stats[13]);
                break;
            case 17:
                if (this.isAnimationDone()) {
                    this.setState((short) 0);
                }
                break;
            case 18:
                if (this.isAnimationDone()) {
                    this.setState((short) 0);
                }
                break;
            case 19:
                if (this.isAnimationDone()) {
                    this.setState((short) 0);
                }
                break;
            case 20:
                if (this.isAnimationDone()) {
                    this.setState((short) 0);
                }
                break;
            case 21:
                if (this.isAnimationDone()) {
                    this.setState((short) 0);
                }
                break;
            case 22:
                if (this.isAnimationDone()) {
                    this.setState((short) 0);
                }
        }

    }

    /**
     * Fourth skill state: strikes every hit frame and, once the animation ends, returns to running
     * for movement input or to idle otherwise. The hero does not move during it.
     */
    public final void updateFourthSkill() {
        this.attackTargets();
        switch (this.actionState) {
            case 0:
                if (this.isAnimationDone()) {
                    this.setState((short) 0);
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                if (this.isAnimationDone()) {
                    this.setState((short) 2);
                }
                break;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                if (this.isAnimationDone()) {
                    this.setState((short) 2);
                }
                break;
            case 17:
                if (this.isAnimationDone()) {
                    this.setState((short) 0);
                }
                break;
            case 18:
                if (this.isAnimationDone()) {
                    this.setState((short) 0);
                }
                break;
            case 19:
                if (this.isAnimationDone()) {
                    this.setState((short) 0);
                }
                break;
            case 20:
                if (this.isAnimationDone()) {
                    this.setState((short) 0);
                }
                break;
            case 21:
                if (this.isAnimationDone()) {
                    this.setState((short) 0);
                }
                break;
            case 22:
                if (this.isAnimationDone()) {
                    this.setState((short) 0);
                }
        }

    }

    public final void updateFirstSkill() {
        ++this.stateTimer;
        // setState zeroes stateTimer, so the sound plays on the first update in this state only.
        if (this.stateTimer == 1) {
            Game.sound.play(10);
        }

        // A direction held during the skill turns the hero, which changes the side the attack box
        // covers.
        switch (this.actionState) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                if (this.data[15] != this.wantedDirection) {
                    this.applyFacing();
                    this.applyDirection();
                }
                break;
            default:
                break;
        }

        this.attackTargets();
        if (this.isAnimationDone()) {
            this.setState((short) 0);
        }

    }

    /**
     * Second skill state: turns with held directions, strikes on hit frames and goes idle when the
     * animation ends.
     */
    public final void updateSecondSkill() {
        ++this.stateTimer;
        switch (this.actionState) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                if (this.data[15] != this.wantedDirection) {
                    this.applyFacing();
                    this.applyDirection();
                }
                break;
            default:
                break;
        }

        this.attackTargets();
        if (this.isAnimationDone()) {
            this.setState((short) 0);
        }

    }

    /**
     * Third skill state: same turn, strike and return-to-idle cycle as the second skill.
     */
    public final void updateThirdSkill() {
        ++this.stateTimer;
        switch (this.actionState) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                if (this.data[15] != this.wantedDirection) {
                    this.applyFacing();
                    this.applyDirection();
                }
                break;
            default:
                break;
        }

        this.attackTargets();
        if (this.isAnimationDone()) {
            this.setState((short) 0);
        }

    }

    /**
     * Holding a grabbed enemy. A left (3/11) or right (4/12) action held past tick 3 turns to that
     * side and throws (state 18), action 18 throws the way the hero faces, and 25/26 throw left or
     * right at once.
     */
    public final void updateHolding() {
        ++this.stateTimer;
        switch (this.actionState) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
            case 8:
                break;
            case 3:
            case 11:
                if (this.stateTimer > 3) {
                    this.wantedFacing = 0;
                    this.wantedDirection = 0;
                    this.applyFacing();
                    this.applyDirection();
                    this.setState((short) 18);
                    return;
                }
                break;
            case 4:
            case 12:
                if (this.stateTimer > 3) {
                    this.wantedFacing = 1;
                    this.wantedDirection = 1;
                    this.applyFacing();
                    this.applyDirection();
                    this.setState((short) 18);
                    return;
                }
                break;
            case 9:
            case 10:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            default:
                break;
            case 18:
                this.setState((short) 18);
                return;
            case 25:
                this.wantedFacing = 0;
                this.wantedDirection = 0;
                this.applyFacing();
                this.applyDirection();
                this.setState((short) 18);
                return;
            case 26:
                this.wantedFacing = 1;
                this.wantedDirection = 1;
                this.applyFacing();
                this.applyDirection();
                this.setState((short) 18);
        }

    }

    /**
     * Plays the pick-up animation and then returns to idle.
     */
    public final void updatePickUp() {
        if (this.isAnimationDone()) {
            this.setState((short) 0);
        }

    }

    public final void updateThrow() {
        // On the throw frame the held enemy is faced the same way as the hero, placed one unit
        // ahead and one up, sent to state 20 and hit for attack plus (level - 1) * 20; level 3,
        // for example, adds 40.
        if (this.isActiveFrameStart() && this.targetIndex != -1) {
            Game.actors[this.targetIndex].wantedDirection = this.directionFromFacing(this.data[16]);
            Game.actors[this.targetIndex].wantedFacing = this.data[16];
            if (this.data[16] == 0) {
                Game.actors[this.targetIndex].data[8] = (short) (this.data[8] - 1);
            } else {
                Game.actors[this.targetIndex].data[8] = (short) (this.data[8] + 1);
            }

            Game.actors[this.targetIndex].data[9] = (short) (this.data[9] - 1);
            Game.actors[this.targetIndex].setState((short) 20);
            int level;
            if (this.summon == null) {
                level = Game.renderers[this.data[6]].getHitLevel(this.data[7], this.animState[0]);
            } else {
                level = Game.renderers[this.summon.data[6]].getHitLevel(this.data[7] + this.summon.frameOffset(), this.animState[0]);
            }

            Game.actors[this.targetIndex].takeHit(this, (level - 1) * 20);
        }

        if (this.isAnimationDone()) {
            this.setState((short) 0);
        }

        // Action 20 during a throw switches directly to state 12.
        switch (this.actionState) {
            case 20:
                this.setState((short) 12);
                break;
            default:
                break;
        }

    }

    /**
     * Hurt state: returns to idle once the animation ends.
     */
    public final void updateHurt() {
        this.attackTargets();
        if (this.isAnimationDone()) {
            this.setState((short) 0);
        }

    }

    /**
     * Getting up keeps sliding in data[15] at stats[13] and can strike until the animation ends.
     */
    public final void updateGetUp() {
        if (this.isAnimationDone()) {
            this.setState((short) 0);
        }

        this.attackTargets();
        this.move(this.data[15], this.stats[13], this.stats[13]);
    }

    /**
     * Rest ends at the end of its animation or as soon as any input arrives.
     */
    public final void updateRest() {
        if (this.isAnimationDone()) {
            this.setState((short) 0);
        }

        if (this.actionState > 0) {
            this.setState((short) 0);
        }

    }

    public final void updateStagger() {
        if (this.isAnimationDone()) {
            this.setState((short) 0);
        }

    }

    /**
     * Knockdown slides the hero along data[15] and ends in the get-up state 22.
     */
    public final void updateKnockdown() {
        if (this.isAnimationDone()) {
            this.setState((short) 22);
        }

        this.move(this.data[15], this.stats[13], this.stats[13]);
    }

    /**
     * Falling behaves like knockdown: it slides and then gets up through state 22.
     */
    public final void updateFall() {
        if (this.isAnimationDone()) {
            this.setState((short) 22);
        }

        this.move(this.data[15], this.stats[13], this.stats[13]);
    }

    public final void updateDying() {
        // Flag 8192 makes takeHit and takeDamage ignore hits, isHittable refuse, and draw skip
        // effects, bars and icons.
        if (this.isAnimationDone()) {
            --this.stats[29];
            this.setFlag(8192);
            this.clearFlag(16);
            this.clearFlag(8);
        }

        this.move(this.data[15], this.stats[13], this.stats[13]);
    }

    public final void updatePowerUp() {
        // Attack is recomputed from the base data[22] every tick, so repeated ticks do not stack
        // the 5000 bonus.
        this.stats[5] = (short) (this.data[22] + 5000);
        this.stats[29] = 10;
        this.attackTargets();
        if (this.isAnimationDone()) {
            this.setState((short) 0);
        }

    }

    /**
     * Charging forces speed 12 every tick, since setState resets it to 5. The direction is always
     * 1, 5 or 7 (the codes updateDirectionInput gives actions 4, 6 and 8), so up or down input
     * only angles the charge and it never turns back.
     */
    public final void updateCharge() {
        switch (this.actionState) {
            case 0:
                this.stats[13] = 12;
                this.wantedDirection = 1;
                this.applyDirection();
                break;
            case 1:
            case 6:
            case 9:
            case 14:
                this.stats[13] = 12;
                this.wantedDirection = 5;
                this.applyDirection();
                break;
            case 2:
            case 8:
            case 10:
            case 16:
                this.stats[13] = 12;
                this.wantedDirection = 7;
                this.applyDirection();
                break;
            case 3:
            case 11:
                this.stats[13] = 12;
                this.wantedDirection = 1;
                this.applyDirection();
                break;
            case 4:
            case 12:
                this.stats[13] = 12;
                this.wantedDirection = 1;
                this.applyDirection();
                break;
            case 5:
            case 13:
                this.stats[13] = 12;
                this.wantedDirection = 5;
                this.applyDirection();
                break;
            case 7:
            case 15:
                this.stats[13] = 12;
                this.wantedDirection = 7;
                this.applyDirection();
        }

        this.attackTargets();
        this.move(this.data[15], this.stats[13], this.stats[13]);
    }

    /**
     * Mana is refilled every tick. Unless the layer-2 tile there is 1, the hero is pinned to x =
     * cameraX + 120 for the whole respawn animation.
     */
    public final void updateRespawn() {
        this.stats[3] = this.stats[4];
        if (Game.map.tileAt((byte) 2, Game.cameraX + 120, this.data[9]) != 1) {
            this.data[8] = (short) (Game.cameraX + 120);
        }

        if (this.isAnimationDone()) {
            this.setState((short) 0);
        }

        this.attackTargets();
    }

    /**
     * State 39, entered after a new form is applied, plays its animation and returns to idle.
     */
    public final void updateFormSwitch() {
        if (this.isAnimationDone()) {
            this.setState((short) 0);
        }

    }

    /**
     * State 40 starts after transform has already swapped the sheet; it returns to idle when its
     * animation ends.
     */
    public final void updateTransform() {
        if (this.isAnimationDone()) {
            this.setState((short) 0);
        }

    }

    public final void updateRevert() {
        // The sheet swaps back only after the revert animation has finished, so that animation
        // plays on the transformed sheet.
        if (this.isAnimationDone()) {
            this.setState((short) 0);
            this.revertForm();
        }

    }

    public final void updateAutoMove() {
        this.moveToTarget();
    }

    /**
     * Walks toward (targetX, targetY), matching x first and then y; direction 1 is the default
     * when already there. A failed move counts as blocked; after 4 blocked moves or on arrival the
     * hero idles, takes targetDir and clears flag 2048 together with Actor.flaggedCount.
     */
    public final void moveToTarget() {
        int direction = 1;
        if (this.data[8] < this.targetX) {
            direction = 1;
        } else if (this.data[8] > this.targetX) {
            direction = 0;
        } else if (this.data[9] < this.targetY) {
            direction = 3;
        } else if (this.data[9] > this.targetY) {
            direction = 2;
        }

        if (direction != this.data[15]) {
            this.setDirection((short) direction);
        }

        this.wantedFacing = this.facingFromDirection((short) direction);
        this.applyFacing();
        // A move that returns false counts toward the four-block limit that ends the walk.
        if (!this.move(this.data[15], 0, 0)) {
            ++this.blockedCount;
        }

        // snap onto the target when the step went past it
        switch (this.data[15]) {
            case 0:
                if (lastMoveX < this.targetX) {
                    this.data[8] = this.targetX;
                }
                break;
            case 1:
                if (lastMoveX > this.targetX) {
                    this.data[8] = this.targetX;
                }
                break;
            case 2:
                if (lastMoveY < this.targetY) {
                    this.data[9] = this.targetY;
                }
                break;
            case 3:
                if (lastMoveY > this.targetY) {
                    this.data[9] = this.targetY;
                }
        }

        if (this.blockedCount >= 4 || this.data[8] == this.targetX && this.data[9] == this.targetY) {
            this.setState((short) 0);
            this.setDirection(this.targetDir);
            this.wantedFacing = this.facingFromDirection(this.targetDir);
            this.applyFacing();
            if (this.hasFlag(2048)) {
                this.clearFlag(2048);
                --Actor.flaggedCount;
            }
        }

    }

    /**
     * Without a summon the hero's own or the battle sheet is drawn, using drawOption under status
     * 4; with a summon the summon sheet frame is drawn and then the summon itself. Bars and icons
     * go above unless flag 8192 is set, then the level-up overlay.
     */
    public final void draw(Graphics graphics, int x, int y) {
        Renderer renderer;
        if (this.summon == null) {
            renderer = this.getRenderer();
            if (controlledByBattle) {
                renderer = battleRenderer;
            }

            if (renderer == null) {
                return;
            }

            if (this.hasStatus(4)) {
                // Visible when blinkTimer is negative or positive and even: from 40 it shows on
                // 40, 38, ... 2 and is hidden on odd values and on 0.
                if (blinkTimer < 0 || blinkTimer > 0 && blinkTimer % 2 == 0) {
                    renderer.drawFrameWithOption(graphics, this.data[7], this.animState[0], x, y, this.data[16] == 1, this.drawOption);
                }
            } else if (blinkTimer < 0 || blinkTimer > 0 && blinkTimer % 2 == 0) {
                renderer.drawFrame(graphics, this.data[7], this.animState[0], x, y, this.data[16] == 1);
            }
        }

        if (this.summon != null) {
            if (blinkTimer < 0 || blinkTimer > 0 && blinkTimer % 2 == 0) {
                this.summon.getRenderer().drawFrame(graphics, this.data[7] + this.summon.frameOffset(), this.animState[0], x, y, this.data[16] == 1);
            }

            this.summon.draw(graphics, x, y);
        }

        if (!this.hasFlag(8192)) {
            this.drawEffects(graphics, x, y);
            this.drawBars(graphics, x, y - 50);
            this.drawIcons(graphics, x, y - 55);
        }

        if (hasPendingMessage) {
            renderer = this.getRenderer();
            // The overlay is advanced before it is drawn; once its state comes back to frame 0,
            // tick 0 the message is considered finished and drawing stops.
            renderer.advanceFrame((short) 40, this.pendingMessage);
            if (this.pendingMessage[0] == 0 && this.pendingMessage[1] == 0) {
                hasPendingMessage = false;
            } else {
                renderer.drawFrame(graphics, 40, this.pendingMessage[0], x, y, false);
            }
        }

    }

    public final byte[][] getExtraData() {
        return (byte[][]) null;
    }

    /**
     * stats[1] == -1 excludes the hero outright. Otherwise flags 16 and 8 must be set and 8192
     * clear, the state must not be one of the listed hurt, dying, skill or form states, and no
     * blink may be running.
     */
    public final boolean isHittable() {
        if (this.stats != null && this.stats[1] == -1) {
            return false;
        }

        return this.hasFlag(16) && this.hasFlag(8) && !this.hasFlag(8192) && this.data[3] != 33 && this.data[3] != 20 && this.data[3] != 34 && this.data[3] != 23 && this.data[3] != 25 && this.data[3] != 11 && this.data[3] != 22 && this.data[3] != 37 && this.data[3] != 39 && this.data[3] != 40 && this.data[3] != 41 && this.data[3] != 38 && blinkTimer <= 0;
    }

    /**
     * Grabbing needs the same flags but only excludes states 22 through 34.
     */
    public final boolean isGrabbable() {
        return this.stats != null && this.stats[1] == -1 ? false : this.hasFlag(16) && this.hasFlag(8) && !this.hasFlag(8192) && (this.data[3] < 22 || this.data[3] > 34);
    }

    /**
     * Converts actionState into wantedFacing and wantedDirection. Actions 3/5/7 (and +8) face 0
     * and 4/6/8 (and +8) face 1, while 1/9 and 2/10 keep the facing. Directions are 2, 3, 0, 1, 4,
     * 5, 6, 7 for actions 1-8, and with no direction action the last wish stays.
     */
    public final void updateDirectionInput() {
        this.turnBlocked = false;
        switch (this.actionState) {
            case 3:
            case 5:
            case 7:
            case 11:
            case 13:
            case 15:
                this.wantedFacing = 0;
                break;
            case 4:
            case 6:
            case 8:
            case 12:
            case 14:
            case 16:
                this.wantedFacing = 1;
        }

        switch (this.actionState) {
            case 1:
            case 9:
                this.wantedDirection = 2;
                break;
            case 2:
            case 10:
                this.wantedDirection = 3;
                break;
            case 3:
            case 11:
                this.wantedDirection = 0;
                break;
            case 4:
            case 12:
                this.wantedDirection = 1;
                break;
            case 5:
            case 13:
                this.wantedDirection = 4;
                break;
            case 6:
            case 14:
                this.wantedDirection = 5;
                break;
            case 7:
            case 15:
                this.wantedDirection = 6;
                break;
            case 8:
            case 16:
                this.wantedDirection = 7;
        }

        // a request for the exact opposite direction blocks the turn
        if (this.wantedDirection == 2 && this.data[15] == 3) {
            // Opposite pairs are 2-3, 0-1, 4-7 and 5-6; for example running in direction 3 while
            // pressing action 1 (direction 2) blocks the turn.
            this.turnBlocked = true;
        } else if (this.wantedDirection == 3 && this.data[15] == 2) {
            this.turnBlocked = true;
        } else if (this.wantedDirection == 0 && this.data[15] == 1) {
            this.turnBlocked = true;
        } else if (this.wantedDirection == 1 && this.data[15] == 0) {
            this.turnBlocked = true;
        } else if (this.wantedDirection == 4 && this.data[15] == 7) {
            this.turnBlocked = true;
        } else if (this.wantedDirection == 7 && this.data[15] == 4) {
            this.turnBlocked = true;
        } else if (this.wantedDirection == 5 && this.data[15] == 6) {
            this.turnBlocked = true;
        } else if (this.wantedDirection == 6 && this.data[15] == 5) {
            this.turnBlocked = true;
        }

    }

    public final void readInput() {
        // Key pairs are checked before single keys, so masks 65 and 260 held together give 5, not
        // 1.
        this.actionState = 0;
        int activeRule = 0;
        if (KeyInput.isHeld(65) && KeyInput.isHeld(260)) {
            this.actionState = 5;
        } else if (KeyInput.isHeld(65) && KeyInput.isHeld(1032)) {
            this.actionState = 6;
        } else if (KeyInput.isHeld(4098) && KeyInput.isHeld(260)) {
            this.actionState = 7;
        } else if (KeyInput.isHeld(4098) && KeyInput.isHeld(1032)) {
            this.actionState = 8;
        } else if (KeyInput.isHeld(65)) {
            this.actionState = 1;
        } else if (KeyInput.isHeld(4098)) {
            this.actionState = 2;
        } else if (KeyInput.isHeld(260)) {
            this.actionState = 3;
        } else if (KeyInput.isHeld(1032)) {
            this.actionState = 4;
        }

        // a rule whose state is -1 has been fully entered
        for (int rule = 0; rule < this.ruleTable.length; ++rule) {
            if (this.ruleTable[rule][ruleStateIndex] == -1) {
                if (this.actionState == 0) {
                    this.actionState = this.ruleTable[rule][ruleActionIndex];
                    this.skillIndex = this.ruleTable[rule][ruleGroupIndex];
                    activeRule = rule;
                    if (this.ruleTable[rule][ruleFlagIndex] != 1 || !KeyInput.isHeld(this.requirementTable[rule][this.requirementTable[rule].length - 1])) {
                        this.resetRule(rule);
                    }
                } else if (this.ruleTable[rule][rulePriorityIndex] > this.ruleTable[activeRule][rulePriorityIndex]) {
                    this.resetRule(activeRule);
                    this.actionState = this.ruleTable[rule][ruleActionIndex];
                    this.skillIndex = this.ruleTable[rule][ruleGroupIndex];
                    activeRule = rule;
                    if (this.ruleTable[rule][ruleFlagIndex] != 1 || !KeyInput.isHeld(this.requirementTable[rule][this.requirementTable[rule].length - 1])) {
                        this.resetRule(rule);
                    }
                }
            } else if (this.ruleTable[rule][ruleStateIndex] >= 0) {
                // Partial rules reset when counter % limit reaches 0; with limit 6 they last 6
                // ticks without progress, and with limit 1 they reset on every call.
                this.ruleTable[rule][ruleCounterIndex]++;
                if (this.ruleTable[rule][ruleCounterIndex] % this.ruleTable[rule][ruleLimitIndex] == 0) {
                    this.resetRule(rule);
                }
            }
        }

    }

    /**
     * rule -1 resets every rule. Disabled rules (state -2) are never touched, so they stay off.
     */
    public final void resetRule(int rule) {
        if (rule == -1) {
            for (int i = 0; i < this.ruleTable.length; ++i) {
                if (this.ruleTable[i][ruleStateIndex] != -2) {
                    this.ruleTable[i][ruleStateIndex] = 0;
                    this.ruleTable[i][ruleCounterIndex] = 0;
                }
            }
        } else {
            if (this.ruleTable[rule][ruleStateIndex] != -2) {
                this.ruleTable[rule][ruleStateIndex] = 0;
                this.ruleTable[rule][ruleCounterIndex] = 0;
            }
        }

    }

    /**
     * Each call advances a rule when the next required mask is pressed, otherwise returns it to
     * the start. For example row 1 (65, 65): the first press sets state 1 and the second gives 2 ≥
     * length, so state -1, and readInput then produces action 9.
     */
    public final void advanceRules() {
        for (int rule = 0; rule < this.ruleTable.length; ++rule) {
            int step;
            if ((step = this.ruleTable[rule][ruleStateIndex]) >= 0) {
                if (KeyInput.isPressed(this.requirementTable[rule][step])) {
                    ++this.ruleTable[rule][ruleStateIndex];
                    this.ruleTable[rule][ruleCounterIndex] = 0;
                    if (this.ruleTable[rule][ruleStateIndex] >= this.requirementTable[rule].length) {
                        this.ruleTable[rule][ruleStateIndex] = -1;
                    }
                } else {
                    this.resetRule(rule);
                }
            }
        }

    }

    public final void setState(short state) {
        // In gameMode 0 only states 0, 1, 2 and 21 may be entered; any other request repeats the
        // last accepted state. For example setState(5) after setState(1) sets state 1 again.
        if (GameSettings.gameMode == 0) {
            switch (state) {
                case 0:
                case 1:
                case 2:
                case 21:
                    break;
                default:
                    state = pendingAction;
            }
        }

        pendingAction = state;
        Actor.notifyStateChange();
        // Any state change closes form selection and drops an unconfirmed cursor move.
        paused = false;
        this.skillCursor = this.lastSkill;
        this.prevState = this.data[3];
        this.data[3] = state;
        // Handlers count from here, e.g. the 40-tick idle timeout and the first-tick sound in
        // updateFirstSkill.
        this.stateTimer = 0;
        this.applyFacing();
        this.applyDirection();
        // Leaving idle restarts the combo chain at step 0.
        switch (this.prevState) {
            case 0:
                this.comboStep = 0;
                break;
            default:
                break;
        }

        switch (this.data[3]) {
            case 1:
                this.targetIndex = -1;
                break;
            // States 5, 6 and 7 fix comboStep at 0, 1 and 2, clear the press buffer and drop any
            // grab target.
            case 5:
                this.comboHits = 0;
                this.comboStep = 0;
                this.targetIndex = -1;
                break;
            case 6:
                this.comboHits = 0;
                this.comboStep = 1;
                this.targetIndex = -1;
                break;
            case 7:
                this.comboHits = 0;
                this.comboStep = 2;
                this.targetIndex = -1;
                break;
            case 8:
            case 10:
                this.attacked = false;
                break;
            // Skill and run-attack states turn the direction to match the facing so the attack
            // goes forward.
            case 9:
            case 11:
            case 12:
            case 13:
                this.wantedDirection = this.directionFromFacing(this.data[16]);
                this.applyDirection();
                break;
            // Hurt and dying states start a 40-tick blink; isHittable refuses hits for as long as
            // it runs.
            case 20:
                blinkTimer = 40;
                break;
            case 25:
                if (this.summon != null) {
                    this.summon.updateIdle();
                }
                break;
            case 33:
                blinkTimer = 40;
                break;
            case 34:
                blinkTimer = 40;
                break;
            default:
                break;
        }

        // The animation is chosen after data[3] and the entry fields are set, since
        // applyStateAnimation reads the new state.
        this.applyStateAnimation();
        // Every state entry resets move speed to 5; states that need more, such as charging, set
        // it again on every tick.
        this.stats[13] = 5;
        // On the special tile, idle and walk show effect 6 and every other state effect 7 in slot
        // 8.
        if (this.onSpecialTile) {
            boolean idleOrWalk = false;
            switch (this.data[3]) {
                case 0:
                case 1:
                    idleOrWalk = true;
                    break;
                default:
                    break;
            }

            if (idleOrWalk) {
                this.setEffect(8, Game.effectSheet, (short) 6, this.data[8], this.data[9], false, (byte) -1);
            } else {
                this.setEffect(8, Game.effectSheet, (short) 7, this.data[8], this.data[9], false, (byte) -1);
            }
        }

    }

    /**
     * Finds the first enemy in Game.enemyIds order that is hostile, alive, passes the mode test (0
     * hittable, 1 grabbable) and overlaps the hero's attack box, and stores its actor index in
     * targetIndex. Any other mode leaves targetIndex at -1 and returns false.
     */
    public final boolean findGrabTarget(int mode) {
        this.targetIndex = -1;
        switch (mode) {
            case 0:
                for (int i = 0; i < Game.enemyCount; ++i) {
                    if (Game.actors[Game.enemyIds[i]] != null && this.isHostile(Game.actors[Game.enemyIds[i]]) && Game.actors[Game.enemyIds[i]].isAlive() && Game.actors[Game.enemyIds[i]].isHittable() && RandomUtil.overlaps(this.getAttackBox(), Game.actors[Game.enemyIds[i]].getBodyBox())) {
                        this.targetIndex = Game.enemyIds[i];
                        return true;
                    }
                }
                break;
            case 1:
                for (int i = 0; i < Game.enemyCount; ++i) {
                    if (Game.actors[Game.enemyIds[i]] != null && this.isHostile(Game.actors[Game.enemyIds[i]]) && Game.actors[Game.enemyIds[i]].isAlive() && Game.actors[Game.enemyIds[i]].isGrabbable() && RandomUtil.overlaps(this.getAttackBox(), Game.actors[Game.enemyIds[i]].getBodyBox())) {
                        this.targetIndex = Game.enemyIds[i];
                        return true;
                    }
                }
                break;
            default:
                break;
        }

        return false;
    }

    public final void attackTargets() {
        // Damage is dealt only on a tick that starts both an active frame and a hit frame, so each
        // hit frame strikes once.
        if (this.isActiveFrameStart() && this.isHitFrameStart()) {
            this.attacked = false;

            for (int i = 0; i < Game.enemyCount; ++i) {
                Actor enemy;
                // When Actor.ignoreFaction is set, every enemy in range counts whatever isHostile
                // says.
                if ((enemy = Game.actors[Game.enemyIds[i]]) != null && (this.isHostile(enemy) && !Actor.ignoreFaction || Actor.ignoreFaction) && enemy.isAlive() && enemy.isHittable() && RandomUtil.overlaps(this.getAttackBox(), enemy.getBodyBox())) {
                    // enemies in states 4 to 8 block with a third of their chance
                    int blockChance;
                    if (enemy.data[3] == 4 || enemy.data[3] == 5 || enemy.data[3] == 6 || enemy.data[3] == 7 || enemy.data[3] == 8) {
                        // Integer division: a block stat of 30 gives 10 for enemies in states 4-8.
                        blockChance = enemy.stats[27] / 3;
                    } else {
                        blockChance = enemy.stats[27];
                    }

                    // A blocked strike sends the enemy to state 9 and skips damage, the combo
                    // count and points for that enemy.
                    if (RandomUtil.chance(blockChance, 100)) {
                        enemy.setState((short) 9);
                        continue;
                    }

                    // The enemy is turned toward the hero and its hurt state is 13 plus the
                    // reaction value of the hero's current frame.
                    enemy.wantedDirection = this.facingTo((int) enemy.data[8], (int) this.data[8]);
                    enemy.setState((short) (13 + this.getReactionValue()));
                    int level;
                    if (this.summon == null) {
                        level = Game.renderers[this.data[6]].getHitLevel(this.data[7], this.animState[0]);
                    } else {
                        level = Game.renderers[this.summon.data[6]].getHitLevel(this.data[7] + this.summon.frameOffset(), this.animState[0]);
                    }

                    // Bonus is (hit level - 1) * 20, with the level taken from the hero's or the
                    // summon's sheet; level 1 adds nothing, and levels above 3 also shake the
                    // screen.
                    enemy.takeHit(this, (level - 1) * 20);
                    if (level > 3) {
                        Game.shakeScreen(1, 400);
                    }

                    this.attacked = true;
                    // Adding 20 and rounding down makes tick / 20 the hit count. Every tenth hit
                    // pays (hits / 10)^2 * 100: 10 hits give 100, 20 give 400 and 30 give 900.
                    // Each enemy struck in the same frame counts as a hit.
                    this.tick += 20;
                    this.tick = this.tick / 20 * 20;
                    if (this.tick / 20 / 10 > 0 && this.tick / 20 % 10 == 0 && this.tick % 10 == 0) {
                        this.addPoints(this.tick / 20 / 10 * (this.tick / 20 / 10) * 100);
                    }

                    // Each hit in states 5-13 pays 2 + 2 * hits, so the third hit in a chain pays
                    // 8; charging hits (state 37) pay a flat 500.
                    switch (this.data[3]) {
                        case 5:
                            this.addPoints(2 + this.tick / 20 * 2);
                            break;
                        case 6:
                            this.addPoints(2 + this.tick / 20 * 2);
                            break;
                        case 7:
                            this.addPoints(2 + this.tick / 20 * 2);
                            break;
                        case 8:
                            this.addPoints(2 + this.tick / 20 * 2);
                            break;
                        case 9:
                            this.addPoints(2 + this.tick / 20 * 2);
                            break;
                        case 10:
                            this.addPoints(2 + this.tick / 20 * 2);
                            break;
                        case 11:
                            this.addPoints(2 + this.tick / 20 * 2);
                            break;
                        case 12:
                            this.addPoints(2 + this.tick / 20 * 2);
                            break;
                        case 13:
                            this.addPoints(2 + this.tick / 20 * 2);
                            break;
                        case 37:
                            this.addPoints(500);
                            break;
                        default:
                            break;
                    }
                }
            }

            // Breakables are checked after the enemies, so the sound below reflects hits on both.
            this.hitAllNearby();
            // Without a summon a hit plays sound 1 or 2 at random and a miss sound 0; with a
            // summon a hit plays 8 and a miss 7 or 6.
            int roll = RandomUtil.randomInt(2);
            if (this.summon == null) {
                if (this.attacked) {
                    if (roll == 0) {
                        Game.sound.play(1);
                    } else {
                        Game.sound.play(2);
                    }
                } else {
                    Game.sound.play(0);
                }
            } else if (this.attacked) {
                Game.sound.play(8);
            } else if (roll == 0) {
                Game.sound.play(7);
            } else {
                Game.sound.play(6);
            }

        }
    }

    /**
     * Returns false only once flag 8192 is set. Damage is the attacker's stats[5] plus bonus;
     * health at or below 0 enters state 33 with flag 16384, and a held enemy is released to state
     * 1.
     */
    public final boolean takeHit(Actor attacker, int bonus) {
        if (this.hasFlag(8192)) {
            return false;
        } else {
            this.stats[1] = (short) (this.stats[1] - (attacker.stats[5] + bonus));
            if (this.stats[1] <= 0) {
                this.setState((short) 33);
                this.setFlag(16384);
            }

            if (this.targetIndex != -1) {
                Game.actors[this.targetIndex].setState((short) 1);
                this.targetIndex = -1;
            }

            Game.sound.play(9);
            return true;
        }
    }

    /**
     * Takes damage as a plain amount, with no attacker stat, and first calls updateIdle on the
     * summon.
     */
    public final void takeDamage(int amount) {
        if (!this.hasFlag(8192)) {
            if (this.summon != null) {
                this.summon.updateIdle();
            }

            this.stats[1] = (short) (this.stats[1] - amount);
            if (this.stats[1] <= 0) {
                this.setState((short) 33);
                this.setFlag(16384);
            }
        }
    }

    /**
     * Breakables take damage with the same level bonus but cannot block and get no reaction state,
     * combo count or points.
     */
    private void hitAllNearby() {
        for (int i = 0; i < Game.breakableCount; ++i) {
            Actor target;
            if ((target = Game.actors[Game.breakableIds[i]]) != null && this.isHostile(target) && target.isHittable() && RandomUtil.overlaps(this.getAttackBox(), target.getBodyBox())) {
                int level;
                if (this.summon == null) {
                    level = Game.renderers[this.data[6]].getHitLevel(this.data[7], this.animState[0]);
                } else {
                    level = Game.renderers[this.summon.data[6]].getHitLevel(this.data[7] + this.summon.frameOffset(), this.animState[0]);
                }

                target.takeHit(this, (level - 1) * 20);
                this.attacked = true;
            }
        }

    }

    /**
     * All point awards in this class go through here into the static total.
     */
    public final void addPoints(int amount) {
        points += amount;
    }

    /**
     * True when the current stage offers more than one form sheet.
     */
    public final boolean hasFormChoices() {
        return this.skillsCurrent[Game.stageIndex].length <= 1 ? false : true;
    }

    /**
     * Steps forward and wraps: with three forms, 0, 1, 2 and then back to 0.
     */
    public final void nextForm() {
        if (this.skillCursor < this.skillsCurrent[Game.stageIndex].length) {
            ++this.skillCursor;
        }

        if (this.skillCursor >= this.skillsCurrent[Game.stageIndex].length) {
            this.skillCursor = 0;
        }

    }

    /**
     * Steps back and wraps from 0 to the last form.
     */
    public final void previousForm() {
        if (this.skillCursor > 0) {
            --this.skillCursor;
        } else {
            this.skillCursor = this.skillsCurrent[Game.stageIndex].length - 1;
        }

    }

    /**
     * Returns true only when a different form was chosen; data[6] selects the sprite sheet for
     * every renderer lookup.
     */
    public final boolean applyForm() {
        if (this.lastSkill != this.skillCursor) {
            this.lastSkill = this.skillCursor;
            this.data[6] = this.skillsCurrent[Game.stageIndex][this.skillCursor];
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when the current stage has alternate sheets, which update requires before toggling on
     * action 28.
     */
    public final boolean hasAltForms() {
        return this.skillsAlt[Game.stageIndex].length == 0 ? false : true;
    }

    /**
     * Uses the same cursor as the current form, so entry i of the alternate row is the transformed
     * version of entry i of skillsCurrent.
     */
    public final void transform() {
        this.data[6] = this.skillsAlt[Game.stageIndex][this.skillCursor];
        this.transformed = true;
    }

    /**
     * Restores the normal sheet for the current cursor and clears the transformed flag.
     */
    public final void revertForm() {
        this.data[6] = this.skillsCurrent[Game.stageIndex][this.skillCursor];
        this.transformed = false;
    }

    /**
     * The renderer must be given here before battle mode starts, since every animation query reads
     * battleRenderer while the flag is set.
     */
    public static final void enterBattle(Renderer renderer) {
        controlledByBattle = true;
        battleRenderer = renderer;
    }

    /**
     * Keeps the battle renderer reference and only turns routing back to the normal sources.
     */
    public static final void leaveBattle() {
        controlledByBattle = false;
    }

    /**
     * 2 in battle and 0 otherwise.
     */
    public static final short getBattleMode() {
        return controlledByBattle ? (short) 2 : 0;
    }

    /**
     * Spends experience (stats[32]) in steps of stats[11] until it no longer covers one step. Each
     * step below the cap stats[35] raises the level with its growth and adds one to stats[36].
     */
    public final int checkLevelUp() {
        // Returns -1 when no step was spent, otherwise the last level read. For example stats[11]
        // = 1, stats[32] = 3 and level 0 below cap give three steps, level 3 and 0 experience
        // left.
        short level = -1;

        while (this.stats[32] >= this.stats[11]) {
            hasPendingMessage = true;
            this.stats[32] = (short) (this.stats[32] - this.stats[11]);
            // At the cap experience is still spent and the overlay still shows, but the level
            // stays. setLevel can change stats[11] itself, so later steps may cost a different
            // amount.
            if ((level = this.stats[16]) < this.stats[35]) {
                ++level;
                this.stats[16] = level;
                ++this.stats[36];
                this.showText(0, "升级", 0);
                this.setLevel(level, false);
            }
        }

        return level;
    }

    /**
     * Adds each grown stat from 0 to 11: the full curve value with fromZero, otherwise the
     * difference to level - 1. For curve {0, 0, 500, 1000}, level 3 gives 25 and level 2 gives 20,
     * so 5 is added.
     */
    public final void setLevel(int level, boolean fromZero) {
        this.stats[16] = (short) level;

        for (int stat = 0; stat <= 11; ++stat) {
            short[] curve;
            if (hasGrowth(curve = GameData.growth[this.data[14]][stat])) {
                this.stats[stat] = (short) (this.stats[stat] + (growthValue(level, curve) - (fromZero ? 0 : growthValue(level - 1, curve))));
            }
        }

        // Health and mana are refilled after growth, overwriting whatever growth did to the
        // current values.
        this.stats[1] = this.stats[2];
        this.stats[3] = this.stats[4];
        // Every filled skill slot gains one level per character level; levelUpSkill does nothing
        // to a skill already at its maximum.
        if (level >= 1) {
            for (int i = 0; i < this.slots.length; ++i) {
                if (this.slots[i] != null) {
                    this.levelUpSkill(i);
                }
            }
        }

    }

    /**
     * A curve of four zeros marks a stat that does not grow, and setLevel leaves it alone.
     */
    private static final boolean hasGrowth(short[] curve) {
        return curve[0] == 0 && curve[1] == 0 && curve[2] == 0 && curve[3] == 0 ? false : true;
    }

    // cubic growth curve, coefficients scaled by 100
    private static final short growthValue(int level, short[] curve) {
        // Truncating division: curve {1, 0, 0, 0} gives 10 at level 10 but 0 at level 4 (64 /
        // 100).
        return (short) ((curve[0] * level * level * level + curve[1] * level * level + curve[2] * level + curve[3]) / 100);
    }

    /**
     * Name taken from column 0 of the hero type's row in GameData.heroNames.
     */
    public final String getHeroName() {
        short type = this.data[14];
        return GameData.heroNames[type][0];
    }

    /**
     * Ids are kept as Strings; a second unlock of the same id adds nothing.
     */
    public static final void unlock(int id) {
        if (!unlockedNames.contains(String.valueOf(id))) {
            unlockedNames.addElement(String.valueOf(id));
        }

    }

    /**
     * Searches equipment first, so a key present in both maps returns the equipment item.
     */
    public static final Item findItem(String key) {
        Item item;
        return (item = (Item) itemsById.get(key)) != null ? item : (Item) bagById.get(key);
    }

    public static final int getTotalItemCount() {
        return getEquipmentCount() + getBagCount();
    }

    /**
     * Accepts while the combined count is at most 500. The id passes through assignId and
     * nextItemId is then raised again, so equipment ids advance by two.
     */
    public static final boolean addEquipment(Item item) {
        if (getTotalItemCount() > 500) {
            return false;
        } else {
            item.addCount(1);
            itemsById.put(String.valueOf(item.assignId(nextItemId++)), item);
            ++nextItemId;
            return true;
        }
    }

    /**
     * Looks the item up in itemsById by id and refuses it when stats[16] is below attribute 2. An
     * item in the target slot is unequipped first, which subtracts its bonuses. Each non-zero
     * bonus adds to the stat at the same index, and recalculateStats runs last.
     */
    public final boolean equip(int id) {
        Item item = (Item) itemsById.get(String.valueOf(id));
        if (this.stats[16] < item.getAttr(2)) {
            return false;
        } else {
            int slot = -1;
            switch (item.getType()) {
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

            if (this.equippedSlots[slot] != -1) {
                this.unequip(this.equippedSlots[slot]);
            }

            this.equippedSlots[slot] = id;
            short[] bonuses = item.getBonuses();

            for (int i = 0; i < bonuses.length; ++i) {
                if (bonuses[i] != 0) {
                    this.stats[i] = (short) (this.stats[i] + bonuses[i]);
                }
            }

            this.recalculateStats();
            return true;
        }
    }

    /**
     * Convenience form that equips by the item's own id.
     */
    public final boolean equipItem(Item item) {
        return this.equip(item.getId());
    }

    /**
     * Reverses equip: frees the slot by item type, subtracts the same bonuses and calls
     * recalculateStats.
     */
    public final boolean unequip(int id) {
        Item item = (Item) itemsById.get(String.valueOf(id));
        int slot = -1;
        switch (item.getType()) {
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

        this.equippedSlots[slot] = -1;
        short[] bonuses = item.getBonuses();

        for (int i = 0; i < bonuses.length; ++i) {
            if (bonuses[i] != 0) {
                this.stats[i] = (short) (this.stats[i] - bonuses[i]);
            }
        }

        this.recalculateStats();
        return true;
    }

    /**
     * Convenience form that unequips by the item's own id.
     */
    public final boolean unequipItem(Item item) {
        return this.unequip(item.getId());
    }

    /**
     * Counts entries, not units, since each equipment item is one map entry.
     */
    public static final int getEquipmentCount() {
        return itemsById.size();
    }

    /**
     * Adds one unit. Material type items are recorded and announced before the capacity check, so
     * that happens even when the add is refused. The first stored item of the same kind gains one;
     * otherwise this item gains one and is stored under a new id.
     */
    public static final boolean addToBag(Item item) {
        if (item != null && item.getType() == 1) {
            recordMaterial(item.getName());
            Game.showNotice(1, item.getName(), 16579514, 6369797);
        }

        if (getTotalItemCount() > 500) {
            return false;
        } else {
            Enumeration keys = bagById.keys();

            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                Item stored;
                if (Item.isSameKind(stored = (Item) bagById.get(key), item)) {
                    ++stored.data[2];
                    return true;
                }
            }

            ++item.data[2];
            bagById.put(String.valueOf(item.assignId(nextItemId++)), item);
            return true;
        }
    }

    /**
     * The id must be a bag key. With enough units, item attribute 6 and the bonuses go to
     * applyItem and the effect pairs are applied. Attribute 2 of 5 or 6 revives the target, other
     * values apply the stats, and amount units are consumed.
     */
    public static final boolean useItem(Actor target, int id, int amount, boolean announce) {
        Item item;
        if ((item = (Item) bagById.get(String.valueOf(id))).getCount() >= amount) {
            short[] bonuses = item.getBonuses();
            target.applyItem(item.getAttr(6), bonuses);
            short[] effects = item.getEffects();

            // pairs of buff id and add (1) or remove
            for (int i = 0; i < effects.length; i += 2) {
                if (effects[i + 1] == 1) {
                    // The added buff's name is shown only when a random roll of 30 succeeds.
                    if (target.addBuff(effects[i]) && RandomUtil.roll(30)) {
                        target.popText(0, String.valueOf(GameData.buffNames[effects[i]]));
                    }
                } else if (target.removeBuff(effects[i])) {
                    target.popText(0, new StringBuffer().append("减").append(GameData.buffNames[effects[i]]).toString());
                }
            }

            // For attribute 2 values 0, 1 and 4 the second argument of applyStats is true, for the
            // rest false.
            if (item.getAttr(2) != 5 && item.getAttr(2) != 6) {
                target.applyStats(bonuses, item.getAttr(2) == 0 || item.getAttr(2) == 1 || item.getAttr(2) == 4, true, announce);
            } else {
                target.revive();
                target.applyStats(bonuses, true, false, announce);
                target.popText(0, "复活");
            }

            consumeItem(item, amount);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Once the count reaches zero or less the item leaves the map its storage value names: 0 for
     * equipment, 1 for the bag.
     */
    public static final void consumeItem(Item item, int amount) {
        item.addCount(-amount);
        if (item.getCount() <= 0) {
            if (item.getStorage() == 0) {
                itemsById.remove(String.valueOf(item.getId()));
            } else if (item.getStorage() == 1) {
                bagById.remove(String.valueOf(item.getId()));
            }
        }

    }

    public final boolean useItemOnSelf(Item item, int amount) {
        return useItem(this, item.getId(), amount, true);
    }

    /**
     * Removes the whole entry when amount is not smaller than the stack: with 3 held, removing 3
     * deletes the key, while removing 2 leaves 1. Always returns true.
     */
    public static final boolean removeFromBag(int id, int amount) {
        Item item;
        int remaining;
        if ((remaining = (item = (Item) bagById.get(String.valueOf(id))).data[2] - amount) > 0) {
            item.data[2] = (short) remaining;
        } else {
            bagById.remove(String.valueOf(id));
        }

        return true;
    }

    public static final boolean removeItemFromBag(Item item, int amount) {
        return removeFromBag(item.getId(), amount);
    }

    /**
     * Sums stack counts across the bag, skipping type 4 items and negative counts.
     */
    public static final short getBagCount() {
        short total = 0;
        Enumeration keys = bagById.keys();

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Item item;
            short count;
            if ((item = (Item) bagById.get(key)).getType() != 4 && (count = item.data[2]) >= 0) {
                total = (short) (total + count);
            }
        }

        return total;
    }

    /**
     * The skill's count is its level. Below getMaxCount it gains a level and data[1] takes the
     * skillValues entry for that level, index level - 1, so level 1 reads entry 0. Returns the new
     * level, or -1 for an empty slot or a maxed skill.
     */
    public final int levelUpSkill(int slot) {
        Item skill;
        if ((skill = this.slots[slot]) == null) {
            return -1;
        } else if (skill.getCount() < skill.getMaxCount()) {
            ++skill.data[2];
            short[] values = GameData.skillValues[skill.data[4]];
            skill.data[1] = values[skill.data[2] - 1];
            return skill.getCount();
        } else {
            return -1;
        }
    }

    /**
     * Adds a count for every itemNames index whose name equals the given one.
     */
    public static final void recordMaterial(String name) {
        for (int i = 0; i < itemNames.length; ++i) {
            if (name.equals(itemNames[i])) {
                addMaterial(i);
            }
        }

    }

    /**
     * Raises the count and marks the material as having been held at least once.
     */
    public static final void addMaterial(int index) {
        ++nameCounts[index];
        nameFlags[index] = 1;
    }

    /**
     * Lowers the count but never below 0; the seen flag is kept.
     */
    public static final void removeMaterial(int index) {
        if (nameCounts[index] > 0) {
            --nameCounts[index];
        }

    }

    /**
     * Ingredients match in either order, and the first matching recipe wins. For example (1, 2) or
     * (2, 1) both match recipe 0 and give rows {20}, {-1}, {-1}. The three result lists are copied
     * into new arrays and returned; null means no recipe fits.
     */
    public static final int[][] findRecipe(int first, int second) {
        for (int recipe = 0; recipe < recipeTable.length; ++recipe) {
            boolean firstFound = false;
            boolean secondFound = false;

            for (int i = 0; i < recipeTable[recipe][0].length; ++i) {
                if (first == recipeTable[recipe][0][i]) {
                    firstFound = true;
                    break;
                }
            }

            for (int i = 0; i < recipeTable[recipe][1].length; ++i) {
                if (second == recipeTable[recipe][1][i]) {
                    secondFound = true;
                    break;
                }
            }

            // try the ingredients the other way round
            if (!firstFound || !secondFound) {
                // The failed first pass is cleared so that only the swapped match decides.
                firstFound = false;
                secondFound = false;

                for (int i = 0; i < recipeTable[recipe][0].length; ++i) {
                    if (second == recipeTable[recipe][0][i]) {
                        secondFound = true;
                        break;
                    }
                }

                for (int i = 0; i < recipeTable[recipe][1].length; ++i) {
                    if (first == recipeTable[recipe][1][i]) {
                        firstFound = true;
                        break;
                    }
                }
            }

            if (firstFound && secondFound) {
                Vector results = new Vector();
                Vector materials = new Vector();
                Vector equipment = new Vector();
                Vector others = new Vector();

                for (int i = 0; i < recipeTable[recipe][2].length; ++i) {
                    materials.addElement(String.valueOf(recipeTable[recipe][2][i]));
                }

                results.addElement(materials);

                for (int i = 0; i < recipeTable[recipe][3].length; ++i) {
                    equipment.addElement(String.valueOf(recipeTable[recipe][3][i]));
                }

                results.addElement(equipment);

                for (int i = 0; i < recipeTable[recipe][4].length; ++i) {
                    others.addElement(String.valueOf(recipeTable[recipe][4][i]));
                }

                results.addElement(others);
                // The lists go through Vectors of Strings and are parsed back, giving a fresh
                // int[3][] that callers can change without touching recipeTable.
                int[][] table = new int[results.size()][];

                for (int row = 0; row < table.length; ++row) {
                    Vector values = (Vector) results.elementAt(row);
                    table[row] = new int[values.size()];

                    for (int column = 0; column < table[row].length; ++column) {
                        table[row][column] = Integer.parseInt((String) values.elementAt(column));
                    }
                }

                return table;
            }
        }

        return (int[][]) null;
    }

    static {
        // Rows line up with state numbers: states 33 and 34 share animation 34, and state 36
        // reuses 20.
        frameTable = new short[][]{{0}, {1}, {2}, {3}, {4}, {5}, {6}, {7}, {8}, {9}, {10}, {11}, {13}, {12}, {14}, {15}, {16}, {17}, {18}, {19}, {20}, {21}, {22}, {23}, {24}, {27}, new short[0], new short[0], new short[0], {31}, new short[0], new short[0], new short[0], {34}, {34}, new short[0], {20}, {36}, {37}, {38}, {39}, {40}};
        itemsById = new Hashtable();
        bagById = new Hashtable();
        unlockedNames = new Vector();
        itemNames = new String[]{"紫芯花", "青彬叶", "罗萨根", "魔法石", "精甲残片", "凝魂晶", "落目", "斗风", "冥水", "玄火", "离土", "邪念石", "善念石", "灵符", "五品陨铁", "四品陨铁", "三品陨铁", "二品陨铁", "一品陨铁", "仙兽涎", "苍生石", "邪晶", "无念无想", "天地神石", "紫幽金", "厉魂石", "邪刹玉", "蚀魄液", "浊凝血", "赤火琉璃", "天光石", "天暗石", "混沌石"};
        itemFlagsUnused = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        recipeTable = new int[][][]{{{1}, {2}, {20}, {-1}, {-1}}, {{3}, {5}, {21}, {-1}, {-1}}, {{11}, {12}, {22}, {-1}, {-1}}, {{1}, {3}, {24}, {-1}, {-1}}, {{2}, {5}, {25}, {-1}, {-1}}, {{11}, {5}, {26}, {-1}, {-1}}, {{19}, {4}, {27}, {-1}, {-1}}, {{19}, {6}, {28}, {-1}, {-1}}, {{12}, {4}, {29}, {-1}, {-1}}, {{7}, {9}, {30}, {-1}, {-1}}, {{8}, {10}, {31}, {-1}, {-1}}, {{30}, {31}, {32}, {-1}, {-1}}, {{14}, {1}, {-1}, {1}, {-1}}, {{15}, {4}, {-1}, {2}, {-1}}, {{16}, {20}, {-1}, {3}, {-1}}, {{17}, {21}, {-1}, {4}, {-1}}, {{18}, {22}, {-1}, {5}, {-1}}, {{23}, {32}, {-1}, {6}, {-1}}, {{14}, {2}, {-1}, {8}, {-1}}, {{15}, {0}, {-1}, {9}, {-1}}, {{16}, {24}, {-1}, {10}, {-1}}, {{17}, {25}, {-1}, {11}, {-1}}, {{18}, {26}, {-1}, {12}, {-1}}, {{23}, {30}, {-1}, {13}, {-1}}, {{16}, {27}, {-1}, {17}, {-1}}, {{17}, {28}, {-1}, {18}, {-1}}, {{18}, {29}, {-1}, {19}, {-1}}, {{23}, {31}, {-1}, {20}, {-1}}, {{18}, {30}, {-1}, {26}, {-1}}, {{18}, {31}, {-1}, {50}, {-1}}, {{17}, {30}, {-1}, {32}, {-1}}, {{17}, {31}, {-1}, {56}, {-1}}, {{16}, {30}, {-1}, {38}, {-1}}, {{16}, {31}, {-1}, {62}, {-1}}, {{15}, {30}, {-1}, {44}, {-1}}, {{15}, {31}, {-1}, {68}, {-1}}, {{13}, {2}, {-1}, {-1}, {24}}, {{13}, {3}, {-1}, {-1}, {25}}, {{13}, {1}, {-1}, {-1}, {19}}, {{13}, {4}, {-1}, {-1}, {23}}, {{13}, {0}, {-1}, {-1}, {22}}, {{13}, {11}, {-1}, {-1}, {28}}, {{13}, {12}, {-1}, {-1}, {34}}, {{13}, {5}, {-1}, {-1}, {30}}, {{13}, {19}, {-1}, {-1}, {33}}, {{13}, {6}, {-1}, {-1}, {31}}, {{13}, {10}, {-1}, {-1}, {36}}, {{13}, {8}, {-1}, {-1}, {37}}, {{13}, {7}, {-1}, {-1}, {29}}, {{13}, {9}, {-1}, {-1}, {38}}, {{0}, {1, 2, 3, 4}, {-1}, {-1}, {0}}, {{0}, {5, 6, 19}, {-1}, {-1}, {54}}, {{0}, {11, 12}, {-1}, {-1}, {55}}, {{1}, {1, 4}, {-1}, {-1}, {4}}, {{1}, {5, 6, 19}, {-1}, {-1}, {5}}, {{1}, {11, 12}, {-1}, {-1}, {6}}, {{2}, {0, 3}, {-1}, {-1}, {7}}, {{3}, {0, 4}, {-1}, {-1}, {9}}, {{4}, {0, 2}, {-1}, {-1}, {8}}, {{19}, {11, 12}, {-1}, {-1}, {20}}, {{1}, {20, 21}, {-1}, {-1}, {11}}, {{2}, {24, 25}, {-1}, {-1}, {12}}, {{3}, {27, 28}, {-1}, {-1}, {2}}, {{5}, {20, 22}, {-1}, {-1}, {21}}, {{19}, {24, 25, 26}, {-1}, {-1}, {13}}, {{6}, {22, 29}, {-1}, {-1}, {27}}, {{20}, {24, 25, 26}, {-1}, {-1}, {52}}, {{22}, {27, 28, 29}, {-1}, {-1}, {51}}, {{12}, {32}, {-1}, {-1}, {70}}, {{11}, {32}, {-1}, {-1}, {69}}, {{19}, {20}, {-1}, {-1}, {26}}, {{26}, {29}, {-1}, {-1}, {39}}};
        // Sized from itemNames so that every material index has a count and a flag.
        nameCounts = new short[itemNames.length];
        nameFlags = new byte[itemNames.length];
    }
}
