/**
 * Settings of the map being played. Game mode 0 is a peaceful map where the hero only stands,
 * walks and runs; any other mode allows fighting.
 */
public final class GameSettings {
    public static int gameMode = 1;
}
