import javax.microedition.lcdui.Graphics;

/**
 * The live grid of the level in play: 8 columns of 16 px cells by 9 rows under the 16 px status
 * row, each cell an entity type.
 */
public final class Board {

    public static void init() {
        cells = new byte[72];
    }

    /**
     * Takes the entity off the cell and returns its type.
     */
    static int take(int cell) {
        int type = cells[cell];
        cells[cell] = 0;
        return type;
    }

    static void paint(Graphics g) {
        for (int cell = 0; cell < cells.length; ++cell) {
            int x = cell % 8 * 16;
            int y = 16 + cell / 8 * 16;
            g.drawImage(GameCanvas.images[30], x, y, Graphics.TOP | Graphics.LEFT);
            if (cells[cell] != 0) {
                g.drawImage(GameCanvas.images[Entities.image[cells[cell]]], x + 8, y + 8, Graphics.HCENTER | Graphics.VCENTER);
            }
        }

    }

    static byte[] cells;
}
