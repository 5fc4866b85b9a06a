/**
 * Each level's starting grid of entity types, and the start cells of the player (entry 0) and the rivals.
 */
public final class Maps {

    public static void init() {
        int count = DataTables.rows.length;
        grids = new byte[count][72];
        starts = new int[count][];

        for (int level = 0; level < count; ++level) {
            starts[level] = new int[1 + DataTables.rivalCount[level]];
            int rivals = 0;

            for (int cell = 0; cell < 72; ++cell) {
                char c = DataTables.rows[level][cell / 8].charAt(cell % 8);
                if (c == 'P') {
                    starts[level][0] = cell;
                } else if (c == 'R' && rivals < starts[level].length - 1) {
                    starts[level][++rivals] = cell;
                } else if (c >= '1' && c <= '9') {
                    grids[level][cell] = (byte) (c - '0');
                }
            }
        }

    }

    static byte[][] grids;
    static int[][] starts;
}
