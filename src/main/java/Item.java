import java.util.Hashtable;
import java.util.Vector;

/**
 * Equipment (kind 0), bag items (kind 1) and skills (kind 2), made from the text resource
 * "items". data[2] holds the count (for a skill its rank), data[1] a skill's value and data[4] its
 * row in GameData.skillValues.
 */
public class Item extends Actor {
    // columns of an "items" line, split on '|'
    private static final int TYPE = 2;
    private static final int ICON = 3;
    private static final int PRICE = 4;
    private static final int MAX = 5;
    private static final int ATTRS = 6;
    private static final int BONUSES = 7;
    private static final int EFFECTS = 8;
    private static final int JOBS = 9;
    private static final int SHOPS = 10;
    private static final int NAME = 11;
    private static final int DESCRIPTION = 12;
    private static final int INFO = 13;
    private static Hashtable table;
    private static Vector order;
    private String[] row;
    private int kind;
    private int templateId;
    private int id = -1;
    private short[] attrs;
    private short[] bonuses;
    private short[] effects;

    /**
     * A new item of a template, with count 0; null when the table has no such template.
     */
    public static Item create(int kind, int template) {
        if (table == null) {
            loadTable();
        }

        String[] row = (String[]) table.get(kind + ":" + template);
        if (row == null) {
            return null;
        }

        Item item = new Item();
        item.row = row;
        item.kind = kind;
        item.templateId = template;
        item.attrs = shorts(row[ATTRS]);
        item.bonuses = shorts(row[BONUSES]);
        item.effects = shorts(row[EFFECTS]);
        item.data = new short[49];
        item.data[0] = 2;
        item.data[6] = 2;
        item.data[7] = Short.parseShort(row[ICON]);
        item.stats = new short[2];
        return item;
    }

    private static void loadTable() {
        table = new Hashtable();
        order = new Vector();
        String[] lines = RandomUtil.split(RandomUtil.readText("items"), '\n');
        for (int i = 0; i < lines.length; ++i) {
            if (lines[i].trim().length() == 0 || lines[i].charAt(0) == '#') {
                continue;
            }

            String[] row = RandomUtil.split(lines[i], '|');
            table.put(row[0] + ":" + row[1], row);
            order.addElement(row);
        }
    }

    private static short[] shorts(String list) {
        if (list.length() == 0) {
            return new short[0];
        }

        String[] parts = RandomUtil.split(list, ',');
        short[] values = new short[parts.length];
        for (int i = 0; i < parts.length; ++i) {
            values[i] = Short.parseShort(parts[i]);
        }

        return values;
    }

    /**
     * The items a shop sells, in table order: each row lists its shops.
     */
    public static Item[] getShopStock(int shopId) {
        if (table == null) {
            loadTable();
        }

        Vector stock = new Vector();
        for (int i = 0; i < order.size(); ++i) {
            String[] row = (String[]) order.elementAt(i);
            short[] shops = shorts(row[SHOPS]);
            for (int j = 0; j < shops.length; ++j) {
                if (shops[j] == shopId) {
                    stock.addElement(create(Integer.parseInt(row[0]), Integer.parseInt(row[1])));
                }
            }
        }

        Item[] items = new Item[stock.size()];
        stock.copyInto(items);
        return items;
    }

    public static boolean isSameKind(Item a, Item b) {
        return a.kind == b.kind && a.templateId == b.templateId;
    }

    /**
     * Makes the item lie on the map: present, and drawn with its icon.
     */
    public final Item placed() {
        this.setFlag(8);
        this.setFlag(16);
        return this;
    }

    public boolean update() {
        return false;
    }

    public final int assignId(short newId) {
        this.id = newId;
        return newId;
    }

    public final int getId() {
        return this.id;
    }

    public final int getKind() {
        return this.kind;
    }

    public final int getStorage() {
        return this.kind;
    }

    public final int getTemplateId() {
        return this.templateId;
    }

    public final int getCount() {
        return this.data[2];
    }

    public final void addCount(int amount) {
        this.data[2] = (short) (this.data[2] + amount);
    }

    public final int getMaxCount() {
        return Integer.parseInt(this.row[MAX]);
    }

    public final short getType() {
        return Short.parseShort(this.row[TYPE]);
    }

    public final short getIconId() {
        return Short.parseShort(this.row[ICON]);
    }

    public final short getPrice() {
        return Short.parseShort(this.row[PRICE]);
    }

    public final short getAttr(int index) {
        return this.attrs[index];
    }

    /**
     * Added to the stats by index: [1] HP, [3] MP, [5] attack and so on.
     */
    public final short[] getBonuses() {
        return this.bonuses;
    }

    /**
     * Pairs of buff id and 1 to add it or 0 to remove it.
     */
    public final short[] getEffects() {
        return this.effects;
    }

    public final String getName() {
        return this.row[NAME];
    }

    public final String getDescription() {
        return this.row[DESCRIPTION];
    }

    public final String getInfo() {
        return this.row[INFO];
    }

    /**
     * The jobs column lists the hero jobs (stats[33]) that may use the item; empty means all.
     */
    public final boolean isUsableBy(short job) {
        short[] jobs = shorts(this.row[JOBS]);
        for (int i = 0; i < jobs.length; ++i) {
            if (jobs[i] == job) {
                return true;
            }
        }

        return jobs.length == 0;
    }

    public final boolean isTouching(Hero hero) {
        return RandomUtil.overlaps(this.getBodyBox(), hero.getBodyBox());
    }

    /**
     * Into the hero's equipment or bag, then off the map.
     */
    public final void pickUp(Game scene) {
        if (this.kind == 0) {
            Hero.addEquipment(this);
        } else {
            Hero.addToBag(this);
        }

        Game.removeActor(this);
    }

    /**
     * Thrown by the hero from the front of its attack, at the given height.
     */
    public final void fire(boolean left, short x, short y, int height) {
        this.wantedFacing = (short) (left ? 0 : 1);
        this.applyFacing();
        this.moveTo(x, (short) (y - height));
    }

    public final int frameOffset() {
        return this.data[5];
    }

    public final void updateIdle() {
        this.setState((short) 0);
    }
}
