import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One sprite sheet: an image and its actions, each a list of frames. A sheet file has one frame a
 * line: action, source x, y, width, height, time in ticks, hit level, move value, reaction value,
 * active (0/1), body box left, top, right, bottom, attack box left, top, right, bottom. Boxes are
 * relative to the actor's feet. The line "image NAME" names the picture; '#' starts a comment.
 */
public final class Renderer {
    private static final int TIME = 4;
    private static final int HIT = 5;
    private static final int MOVE = 6;
    private static final int REACTION = 7;
    private static final int ACTIVE = 8;
    private static final int BODY = 9;
    private static final int ATTACK = 13;
    private Image image;
    private short[][][] actions;

    public Renderer(String name) {
        Vector frames = new Vector();
        String[] lines = RandomUtil.split(RandomUtil.readText(name), '\n');
        int count = 0;
        for (int i = 0; i < lines.length; ++i) {
            String line = lines[i].trim();
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }

            if (line.startsWith("image ")) {
                this.image = RandomUtil.loadImage(line.substring(6).trim(), false);
                continue;
            }

            String[] fields = RandomUtil.split(line, ' ');
            short[] frame = new short[fields.length];
            for (int j = 0; j < fields.length; ++j) {
                frame[j] = Short.parseShort(fields[j]);
            }

            frames.addElement(frame);
            count = Math.max(count, frame[0] + 1);
        }

        this.actions = new short[count][][];
        for (int action = 0; action < count; ++action) {
            Vector list = new Vector();
            for (int i = 0; i < frames.size(); ++i) {
                short[] frame = (short[]) frames.elementAt(i);
                if (frame[0] == action) {
                    short[] values = new short[frame.length - 1];
                    System.arraycopy(frame, 1, values, 0, values.length);
                    list.addElement(values);
                }
            }

            this.actions[action] = new short[list.size()][];
            list.copyInto(this.actions[action]);
        }
    }

    private short[] frame(int action, int frame) {
        return this.actions[action][frame];
    }

    /**
     * state is {frame, ticks into it}; the action loops after its last frame.
     */
    public final void advanceFrame(short action, short[] state) {
        if (++state[1] >= this.frame(action, state[0])[TIME]) {
            state[1] = 0;
            if (++state[0] >= this.actions[action].length) {
                state[0] = 0;
            }
        }
    }

    public final int getFrameCount(int action) {
        return this.actions[action].length;
    }

    public final int getFrameTime(int action, short frame) {
        return this.frame(action, frame)[TIME];
    }

    public final int getHitLevel(int action, short frame) {
        return this.frame(action, frame)[HIT];
    }

    public final int getMoveValue(int action, short frame) {
        return this.frame(action, frame)[MOVE];
    }

    public final int getReactionValue(int action, short frame) {
        return this.frame(action, frame)[REACTION];
    }

    public final boolean isActiveFrame(int action, short frame) {
        return this.frame(action, frame)[ACTIVE] == 1;
    }

    /**
     * type 1 is the body box, 2 the attack box; a new array each call.
     */
    public final short[] getBox(byte type, int action, short frame) {
        short[] values = this.frame(action, frame);
        int start = type == 1 ? BODY : ATTACK;
        return new short[]{values[start], values[start + 1], values[start + 2], values[start + 3]};
    }

    /**
     * Draws the frame with its bottom centre at (x, y), mirrored when flip is set.
     */
    public final void drawFrame(Graphics graphics, int action, short frame, int x, int y, boolean flip) {
        short[] values = this.frame(action, frame);
        graphics.drawRegion(this.image, values[0], values[1], values[2], values[3], flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * The frame with an outline in the given colour, for an actor under a status.
     */
    public final void drawFrameWithOption(Graphics graphics, short action, short frame, int x, int y, boolean flip, int color) {
        this.drawFrame(graphics, action, frame, x, y, flip);
        short[] values = this.frame(action, frame);
        graphics.setColor(color);
        graphics.drawRect(x - values[2] / 2, y - values[3], values[2], values[3]);
    }

    public final void draw(Graphics graphics, int action, short[] state, int x, int y, boolean flip) {
        this.drawFrame(graphics, action, state[0], x, y, flip);
    }
}
