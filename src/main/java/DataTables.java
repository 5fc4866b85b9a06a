/*
 * Reads the level table into parallel static arrays indexed by level number. The fields come in
 * the order Pack writes them: time limit short, rival count byte, three item goals, five stat
 * goals, score goal short, two booleans, then nine UTF rows. Any read failure is swallowed,
 * leaving every array allocated but filled only up to the failing field.
 */
import java.io.DataInputStream;

/**
 * The level table from "/vo": level 0 is the training level, 1 to 15 the slot levels.
 */
public final class DataTables {

    public static void load(DataInputStream in) {
        try {
            // The count is read as a signed byte and sizes every array below.
            int count = in.readByte();
            timeLimit = new int[count];
            rivalCount = new int[count];
            itemGoals = new int[count][3];
            statGoals = new int[count][5];
            scoreGoal = new int[count];
            specialGoal = new boolean[count];
            noRetry = new boolean[count];
            rows = new String[count][9];

            for (int level = 0; level < count; ++level) {
                // Time limit in seconds; GameSession multiplies it by 1000.
                timeLimit[level] = in.readShort();
                rivalCount[level] = in.readByte();

                int n;
                for (n = 0; n < 3; ++n) {
                    itemGoals[level][n] = in.readByte();
                }

                for (n = 0; n < 5; ++n) {
                    statGoals[level][n] = in.readByte();
                }

                scoreGoal[level] = in.readShort();
                specialGoal[level] = in.readBoolean();
                noRetry[level] = in.readBoolean();

                for (n = 0; n < 9; ++n) {
                    // Each row is expected to be eight characters, as Pack checks when it builds
                    // the resource.
                    rows[level][n] = in.readUTF();
                }
            }
        } catch (Exception ignored) {
        }

    }

    static int[] timeLimit;
    static int[] rivalCount;
    static int[][] itemGoals;
    static int[][] statGoals;
    static int[] scoreGoal;
    static boolean[] specialGoal;
    static boolean[] noRetry;
    /**
     * Nine rows of eight cells: '.' empty, 'P' the player's start, 'R' a rival's, '1' to '9' an entity type.
     */
    static String[][] rows;
}
