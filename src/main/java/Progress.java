/**
 * Which levels' hints were already shown in this run.
 */
public final class Progress {

    public static void init() {
        hintShown = new boolean[DataTables.rows.length];
    }

    /**
     * Makes every hint show again.
     */
    public static void reset() {
        init();
    }

    static boolean[] hintShown;
}
