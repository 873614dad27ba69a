/**
 * Text that rises over an actor for a moment, such as an enemy's shot.
 */
public final class FloatText {
    public static final void show(String text, short id, boolean left, short x, short y, int height, Enemy owner) {
        owner.showText(id, text, 0xffffff);
    }
}
