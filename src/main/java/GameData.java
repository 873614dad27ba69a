/**
 * Tables for hero type 0 and the enemy types, indexed by type (data[14]).
 */
public final class GameData {
    public static String[][] heroNames = {{"凌风"}};
    public static String[] slotNames = {"武器", "防具", "鞋子", "头冠", "戒指"};
    public static String[] buffNames = {"力量", "守护", "疾风", "中毒"};
    // equipment templates worn at the start: weapon, armour, shoes, hat, ring (-1 none)
    public static int[][] startEquipment = {{0, 1, -1, -1, -1}};
    // bag items at the start: template, count pairs
    public static int[][] startItems = {{0, 3, 1, 2}};
    // columns 3 to 14: skill id and starting rank pairs, one pair a skill slot
    public static short[][] startSkills = {{0, 0, 0, 0, 1, 1, 0, 2, 0, 3, 0, -1, 0, -1, 0}};
    // per skill row, its value at each rank
    public static short[][] skillValues = {{40, 60, 80, 100, 120}, {50, 75, 100, 125, 150}, {60, 90, 120, 150, 180}, {80, 120, 160, 200, 240}};
    // per hero type and stat 0 to 11, cubic growth coefficients times 100
    public static short[][][] growth = {{{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 5000, 0}, {0, 0, 0, 0}, {0, 0, 3000, 0}, {0, 0, 500, 0}, {0, 0, 300, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 200, 0}, {0, 0, 200, 0}, {0, 1000, 1000, 0}}};
    // per enemy type: column 11 the experience it gives
    public static int[][] enemyExperience = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 20}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5}};
    // per enemy type: column 2 the money it gives
    public static int[][] enemyMoney = {{0, 0, 50}, {0, 0, 10}};
    // per item type: the sprite of a dropped weapon or shield
    public static short[][] weaponSprites = {{0}};
    public static short[][] shieldSprites = {{1}};

    public static final boolean isSkillValid(short id) {
        return id >= 0 && id < skillValues.length;
    }

    public static final int skillIndexOf(short id) {
        return id;
    }
}
