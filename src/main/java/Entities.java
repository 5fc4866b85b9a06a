import java.io.DataInputStream;

/**
 * The entity types from "/vo", indexed by type (0 is no entity). Counter 1 to 3 counts an item
 * kind, 4 to 8 a stat kind.
 */
public final class Entities {

    public static void load(DataInputStream in) {
        try {
            int count = in.readByte() + 1;
            image = new int[count];
            counter = new int[count];
            points = new int[count];
            effect = new int[count];

            for (int type = 1; type < count; ++type) {
                image[type] = in.readShort();
                counter[type] = in.readByte();
                points[type] = in.readShort();
                effect[type] = in.readByte();
            }
        } catch (Exception ignored) {
        }

    }

    static final int CHECKPOINT = 1;
    static final int EXIT = 2;
    static int[] image;
    static int[] counter;
    static int[] points;
    static int[] effect;
}
