/**
 * Scripted paths. frameOffsets rows are x, y steps, one pair a frame (pair 0 unused); a path is a
 * list of {frameOffsets row, times to repeat it, action to play}.
 */
public final class AnimData {
    public static short[][] frameOffsets = {{0, 0, 3, 0, 3, 0, 3, 0, 3, 0}, {0, 0, -3, 0, -3, 0, -3, 0, -3, 0}, {0, 0, 0, 3, 0, 3, 0, 3, 0, 3}, {0, 0, 0, -3, 0, -3, 0, -3, 0, -3}};
    public static short[][][] pathSets = {{{1, 8, 1}, {2, 4, 1}, {0, 8, 1}, {3, 4, 1}}};
}
