/**
 * A map read from the text resource "mapN": a line "columns rows tileWidth tileHeight", a line
 * with the game mode, one line of tile types a row (layer 2: 0 open, 1 blocks, 3 special), then
 * the spawn lines "kind template x y side [path]" that Game reads.
 */
public final class TileMap {
    public int columns;
    public int rows;
    public int tileWidth;
    public int tileHeight;
    public int maxX;
    public int maxY;
    public int mode;
    public byte[][] types;
    public String[] spawns;

    public TileMap(int id) {
        String[] lines = RandomUtil.split(RandomUtil.readText("map" + id), '\n');
        String[] size = RandomUtil.split(lines[0], ' ');
        this.columns = Integer.parseInt(size[0]);
        this.rows = Integer.parseInt(size[1]);
        this.tileWidth = Integer.parseInt(size[2]);
        this.tileHeight = Integer.parseInt(size[3]);
        this.maxX = this.columns * this.tileWidth;
        this.maxY = this.rows * this.tileHeight;
        this.mode = Integer.parseInt(lines[1].trim());
        this.types = new byte[this.rows][this.columns];
        for (int row = 0; row < this.rows; ++row) {
            for (int column = 0; column < this.columns; ++column) {
                this.types[row][column] = (byte) (lines[2 + row].charAt(column) - '0');
            }
        }

        int first = 2 + this.rows;
        int count = 0;
        for (int i = first; i < lines.length; ++i) {
            if (lines[i].trim().length() > 0) {
                ++count;
            }
        }

        this.spawns = new String[count];
        count = 0;
        for (int i = first; i < lines.length; ++i) {
            if (lines[i].trim().length() > 0) {
                this.spawns[count++] = lines[i].trim();
            }
        }
    }

    /**
     * The tile type under a point of layer 2; other layers hold no types. Outside the map counts
     * as blocking.
     */
    public final int tileAt(byte layer, int x, int y) {
        if (x < 0 || y < 0 || x >= this.maxX || y >= this.maxY) {
            return 1;
        }

        return layer == 2 ? this.types[y / this.tileHeight][x / this.tileWidth] : 0;
    }

    public final boolean isBlocked(int x, int y) {
        return this.tileAt((byte) 2, x, y) == 1;
    }
}
