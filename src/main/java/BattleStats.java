/**
 * Counters of the fight on the current map: whether any enemy has been hurt, and how many have
 * been defeated.
 */
public final class BattleStats {
    public static boolean damaged = false;
    public static int killCount = 0;
}
