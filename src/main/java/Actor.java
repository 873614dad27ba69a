import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every thing on the map. data holds the template values: [0] kind, [3] state, [6] sprite
 * sheet, [7] action, [8] x, [9] y, [14] type, [15] direction 0-7, [16] side 0 left / 1 right.
 * stats holds the live values: [1]/[2] HP, [3]/[4] MP, [5] attack, [13] speed, [14] money.
 * Flags: 8 present, 16 solid, 2048 scripted walk, 8192 hidden, 16384 dying.
 */
public abstract class Actor {
    public static int flaggedCount = 0;
    public static boolean ignoreFaction = false;
    public static boolean timeStopped = false;
    // clockwise order of the eight directions, used to step round a target
    private static final byte[] CLOCKWISE = {1, 7, 3, 6, 0, 4, 2, 5};
    public short[] data;
    public short[] stats;
    public short[] animState = new short[2];
    public short[] appearance = new short[2];
    public int flags;
    public int status;
    public short wantedDirection;
    public short wantedFacing;
    public short prevState;
    public int stateTimer;
    public short targetX;
    public short targetY;
    public short targetDir;
    public int blockedCount;
    public int lastMoveX;
    public int lastMoveY;
    public boolean onSpecialTile = false;
    public int drawOption = 0xffff00;
    // effect slots: {sheet, short[] {action, x, y, flip, mode, frame, tick}}
    private Vector effects = new Vector();
    private String text;
    private int textColor;
    private int textTimer;

    public abstract boolean update();

    public void initialize() {
    }

    /**
     * Places the actor from a map spawn record {x, y, side[, path]}, makes it present and solid,
     * and faces it to that side.
     */
    public void applyState(short[] packed) {
        this.data[8] = packed[0];
        this.data[9] = packed[1];
        this.wantedFacing = packed[2];
        this.wantedDirection = packed[2];
        this.applyFacing();
        this.applyDirection();
        if (packed.length > 3) {
            this.data[23] = packed[3];
        }

        this.setFlag(8);
        this.setFlag(16);
    }

    public final boolean hasFlag(int flag) {
        return (this.flags & flag) != 0;
    }

    public final void setFlag(int flag) {
        this.flags |= flag;
    }

    public final void clearFlag(int flag) {
        this.flags &= ~flag;
    }

    public void setState(short state) {
        this.prevState = this.data[3];
        this.data[3] = state;
        this.stateTimer = 0;
    }

    public Renderer getRenderer() {
        return Game.renderers[this.data[6]];
    }

    public void setAnimation(short action) {
        this.data[7] = action;
        this.animState[0] = 0;
        this.animState[1] = 0;
    }

    public boolean isAnimationDone() {
        Renderer renderer = this.getRenderer();
        return this.animState[0] >= this.getFrameCount() - 1 && this.animState[1] >= renderer.getFrameTime(this.data[7], this.animState[0]) - 1;
    }

    public boolean isActiveFrameStart() {
        return this.animState[1] == 0 && this.getRenderer().isActiveFrame(this.data[7], this.animState[0]);
    }

    public boolean isHitFrameStart() {
        int level = this.getRenderer().getHitLevel(this.data[7], this.animState[0]);
        return this.animState[1] == 0 && level > 0 && level < 8;
    }

    public int getFrameStep() {
        return timeStopped ? 0 : 1;
    }

    public void advanceAnimation() {
        if (!timeStopped) {
            this.getRenderer().advanceFrame(this.data[7], this.animState);
        }

        for (int i = 0; i < this.effects.size(); ++i) {
            Object[] slot = (Object[]) this.effects.elementAt(i);
            short[] effect = (short[]) slot[1];
            if (effect[4] != 0) {
                short[] state = {effect[5], effect[6]};
                ((Renderer) slot[0]).advanceFrame(effect[0], state);
                // an effect played a set number of times hides when its last run ends
                if (effect[4] > 0 && state[0] == 0 && state[1] == 0 && --effect[4] == 0) {
                    continue;
                }

                effect[5] = state[0];
                effect[6] = state[1];
            }
        }

        if (this.textTimer > 0) {
            --this.textTimer;
        }
    }

    public int getFrameCount() {
        return this.getRenderer().getFrameCount(this.data[7]);
    }

    public int getReactionValue() {
        return this.getRenderer().getReactionValue(this.data[7], this.animState[0]);
    }

    public int getMoveValue() {
        return this.getRenderer().getMoveValue(this.data[7], this.animState[0]);
    }

    public byte[][] getTileData() {
        return null;
    }

    public final void applyFacing() {
        this.data[16] = this.wantedFacing;
    }

    public final void applyDirection() {
        this.data[15] = this.wantedDirection;
    }

    public final void setDirection(short direction) {
        this.wantedDirection = direction;
        this.applyDirection();
    }

    /**
     * Left, up-left and down-left face left; right and its diagonals face right; straight up or
     * down keeps the current side.
     */
    public final short facingFromDirection(short direction) {
        switch (direction) {
            case 0:
            case 4:
            case 6:
                return 0;
            case 1:
            case 5:
            case 7:
                return 1;
            default:
                return this.data[16];
        }
    }

    public final short directionFromFacing(short side) {
        return side == 0 ? (short) 0 : 1;
    }

    public final short facingTowards(short attackerSide) {
        return attackerSide == 0 ? (short) 1 : 0;
    }

    public final short facingTo(int x1, int x2) {
        return x2 < x1 ? (short) 0 : 1;
    }

    /**
     * The next of the eight directions clockwise, so a unit following it circles its target.
     */
    public static final byte sectorFor(int direction) {
        for (int i = 0; i < CLOCKWISE.length; ++i) {
            if (CLOCKWISE[i] == direction) {
                return CLOCKWISE[(i + 1) % CLOCKWISE.length];
            }
        }

        return -1;
    }

    /**
     * Steps along a direction (0 left, 1 right, 2 up, 3 down, 4-7 up-left, up-right, down-left,
     * down-right) by the frame's move value plus the given speeds; -1 steps by the speeds alone.
     * A step onto a blocking tile or off the map is not taken and returns false.
     */
    public boolean move(int direction, int speedX, int speedY) {
        int step = direction == -1 ? 0 : this.getMoveValue();
        int dx = step + speedX;
        int dy = step + speedY;
        int x = this.data[8];
        int y = this.data[9];
        switch (direction) {
            case -1:
                x += speedX;
                y += speedY;
                break;
            case 0:
                x -= dx;
                break;
            case 1:
                x += dx;
                break;
            case 2:
                y -= dy;
                break;
            case 3:
                y += dy;
                break;
            case 4:
                x -= dx;
                y -= dy;
                break;
            case 5:
                x += dx;
                y -= dy;
                break;
            case 6:
                x -= dx;
                y += dy;
                break;
            case 7:
                x += dx;
                y += dy;
                break;
            default:
                return false;
        }

        this.lastMoveX = x;
        this.lastMoveY = y;
        if (Game.map.isBlocked(x, y)) {
            return false;
        }

        this.data[8] = (short) x;
        this.data[9] = (short) y;
        return true;
    }

    public final void moveTo(short x, short y) {
        this.data[8] = x;
        this.data[9] = y;
    }

    public short[] getAttackBox() {
        return this.frameBox((byte) 2);
    }

    public short[] getBodyBox() {
        return this.frameBox((byte) 1);
    }

    private short[] frameBox(byte type) {
        short[] box = this.getRenderer().getBox(type, this.data[7], this.animState[0]);
        if (this.data[16] == 1) {
            short left = box[0];
            box[0] = (short) (-box[2]);
            box[2] = (short) (-left);
        }

        RandomUtil.offsetBox(box, this.data[8], this.data[9]);
        return box;
    }

    /**
     * The hero's side against everyone else's; with several heroes they share a side.
     */
    public final boolean isHostile(Actor other) {
        return other != null && other != this && this instanceof Hero != other instanceof Hero;
    }

    public boolean isHittable() {
        return this.hasFlag(16) && this.hasFlag(8) && !this.hasFlag(8192);
    }

    public boolean isGrabbable() {
        return this.isHittable();
    }

    public final boolean isAlive() {
        return !this.hasFlag(16384) && !this.hasFlag(8192);
    }

    public final boolean isSolid() {
        return this.hasFlag(16);
    }

    public final boolean isBusy() {
        return this.hasFlag(16384);
    }

    public final boolean isPaused() {
        return timeStopped || this.hasFlag(8192);
    }

    public boolean takeHit(Actor attacker, int bonus) {
        this.stats[1] = (short) (this.stats[1] - (attacker.stats[5] + bonus));
        if (this.stats[1] <= 0) {
            this.setFlag(16384);
        }

        return true;
    }

    /**
     * Turns to face the hero, on the first tick of an active frame.
     */
    public final void updateSight() {
        if (Game.hero != null && Game.hero != this) {
            this.wantedFacing = this.facingTo(this.data[8], Game.hero.data[8]);
            this.applyFacing();
        }
    }

    // hook for the hit-level lookups; the shared actor keeps nothing from it
    public static final void checkValue(int value) {
    }

    // hook run on every hero state change; the shared actor keeps nothing from it
    public static final void notifyStateChange() {
    }

    // hook run on the first tick of an active frame; the shared actor keeps nothing from it
    public void land() {
    }

    /**
     * Plays an item's use effect on the actor, once.
     */
    public final void applyItem(short effect, short[] bonuses) {
        if (effect > 0 && this.effects.size() > 7) {
            this.setEffect(7, Game.effectSheet, effect, this.data[8], this.data[9], false, (byte) 1);
        }
    }

    /**
     * Adds bonuses to the stats. With toCurrent, HP and MP bonuses fill the current values only;
     * otherwise they raise the maximum too. With capped, current HP and MP stay within the maximum.
     */
    public final void applyStats(short[] bonuses, boolean toCurrent, boolean capped, boolean announce) {
        for (int i = 0; i < bonuses.length && i < this.stats.length; ++i) {
            this.stats[i] = (short) (this.stats[i] + bonuses[i]);
        }

        if (!toCurrent) {
            this.stats[2] = (short) (this.stats[2] + bonuses[1]);
            this.stats[4] = (short) (this.stats[4] + bonuses[3]);
        }

        if (capped) {
            this.recalculateStats();
        }

        if (announce && bonuses.length > 3) {
            if (bonuses[1] > 0) {
                this.showText(0, "+" + bonuses[1], 0xff4040);
            }

            if (bonuses[3] > 0) {
                this.showText(0, "+" + bonuses[3], 0x4080ff);
            }
        }
    }

    public final void recalculateStats() {
        if (this.stats[1] > this.stats[2]) {
            this.stats[1] = this.stats[2];
        }

        if (this.stats[3] > this.stats[4]) {
            this.stats[3] = this.stats[4];
        }
    }

    public final void revive() {
        this.clearFlag(16384);
        this.clearFlag(8192);
        this.setFlag(8);
        this.setFlag(16);
        if (this.stats[1] < 1) {
            this.stats[1] = 1;
        }

        this.setState((short) 0);
    }

    public final boolean addBuff(short id) {
        if (this.hasStatus(id)) {
            return false;
        }

        this.status |= 1 << id;
        return true;
    }

    public final boolean removeBuff(short id) {
        if (!this.hasStatus(id)) {
            return false;
        }

        this.status &= ~(1 << id);
        return true;
    }

    public final boolean hasStatus(int id) {
        return (this.status & 1 << id) != 0;
    }

    public final int getMoney() {
        return this.stats[14];
    }

    public final void addMoney(int amount) {
        this.stats[14] = (short) (this.stats[14] + amount);
    }

    public final void addEffect(Renderer sheet, short action, int x, int y, int dx, int dy, boolean flip, byte mode, int time) {
        this.effects.addElement(new Object[]{sheet, new short[]{action, (short) (x + dx), (short) (y + dy), (short) (flip ? 1 : 0), mode, 0, 0}});
    }

    /**
     * Mode 0 hides the slot, -1 loops it, a positive mode plays it that many times. Setting the
     * action and mode it already shows leaves its animation running.
     */
    public final void setEffect(int slot, Renderer sheet, short action, short x, short y, boolean flip, byte mode) {
        Object[] entry = (Object[]) this.effects.elementAt(slot);
        short[] effect = (short[]) entry[1];
        if (effect[0] != action || effect[4] != mode) {
            effect[5] = 0;
            effect[6] = 0;
        }

        entry[0] = sheet;
        effect[0] = action;
        effect[1] = x;
        effect[2] = y;
        effect[3] = (short) (flip ? 1 : 0);
        effect[4] = mode;
    }

    public final void showText(int slot, String message, int color) {
        this.text = message;
        this.textColor = color == 0 ? 0xffffff : color;
        this.textTimer = 30;
    }

    public final void popText(int slot, String message) {
        this.showText(slot, message, 0xffff00);
    }

    public void draw(Graphics graphics, int x, int y) {
        Renderer renderer = this.getRenderer();
        if (renderer != null) {
            renderer.drawFrame(graphics, this.data[7], this.animState[0], x, y, this.data[16] == 1);
        }
    }

    /**
     * Effects are placed in map coordinates; (x, y) is where the actor itself is drawn.
     */
    public final void drawEffects(Graphics graphics, int x, int y) {
        for (int i = 0; i < this.effects.size(); ++i) {
            Object[] slot = (Object[]) this.effects.elementAt(i);
            short[] effect = (short[]) slot[1];
            if (effect[4] != 0) {
                ((Renderer) slot[0]).drawFrame(graphics, effect[0], effect[5], x + effect[1] - this.data[8], y + effect[2] - this.data[9], effect[3] == 1);
            }
        }

        if (this.textTimer > 0) {
            RandomUtil.drawOutlinedText(graphics, this.text, x, y - 70 + this.textTimer / 2, 17, this.textColor, 0);
        }
    }

    public final void drawBars(Graphics graphics, int x, int y) {
        if (this.stats != null && this.stats[2] > 0 && this.stats[1] > 0) {
            int width = Math.min(30, this.stats[1] * 30 / this.stats[2]);
            graphics.setColor(0x400000);
            graphics.fillRect(x - 15, y, 30, 3);
            graphics.setColor(0xff2020);
            graphics.fillRect(x - 15, y, width, 3);
        }
    }

    /**
     * One small square per active buff.
     */
    public final void drawIcons(Graphics graphics, int x, int y) {
        graphics.setColor(0x40ff40);
        int shown = 0;
        for (int id = 0; id < 32; ++id) {
            if (this.hasStatus(id)) {
                graphics.fillRect(x - 15 + shown++ * 5, y, 4, 4);
            }
        }
    }
}
