/**
 * Key state as bit masks: 1 up, 2 down, 4 left, 8 right, 16 key 0, 32/64/128 keys 1/2/3,
 * 256/512/1024 keys 4/5/6, 2048/4096/8192 keys 7/8/9, 16384 '*', 32768 '#', 65536 left soft key,
 * 131072 right soft key, 262144 fire. Presses collected between frames count as pressed for one
 * frame; held keys stay set until released.
 */
public final class KeyInput {
    private static final int[] DIGIT_MASKS = {16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192};
    private static int held;
    private static int latched;
    private static int pressed;

    public static final int maskOf(int keyCode, int gameAction) {
        if (keyCode >= '0' && keyCode <= '9') {
            return DIGIT_MASKS[keyCode - '0'];
        }

        switch (keyCode) {
            case '*':
                return 16384;
            case '#':
                return 32768;
            case -6:
                return 65536;
            case -7:
                return 131072;
            default:
                break;
        }

        switch (gameAction) {
            case 1:
                return 1;
            case 6:
                return 2;
            case 2:
                return 4;
            case 5:
                return 8;
            case 8:
                return 262144;
            default:
                return 0;
        }
    }

    public static final synchronized void keyDown(int mask) {
        held |= mask;
        latched |= mask;
    }

    public static final synchronized void keyUp(int mask) {
        held &= ~mask;
    }

    /**
     * Called once at the start of every frame: the presses since the last frame become this
     * frame's presses.
     */
    public static final synchronized void nextFrame() {
        pressed = latched;
        latched = 0;
    }

    public static final boolean isPressed(int mask) {
        return (pressed & mask) != 0;
    }

    public static final boolean isHeld(int mask) {
        return (held & mask) != 0;
    }

    public static final boolean anyKeyPressed() {
        return pressed != 0;
    }

    public static final void clear() {
        pressed = 0;
    }
}
