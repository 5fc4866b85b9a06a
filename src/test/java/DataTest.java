/*
 * Checks the level data the running game loaded from its resources: each of the 16 maps has 72
 * cells, exactly one user start, as many rival marks as its rival count, and enough item, stat and
 * score cells to meet the level's goals, with a special cell wherever one is required.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The levels as the game loads them from /vo: each can be laid out and its goals met. */
public class DataTest {

    @Test
    public void everyLevelHasItsStartsAndGoalsItsMapCanMeet() {
        Emu.start();
        // Screen 1 appears only after loading, so DataTables and Maps are filled by then.
        Emu.waitFor(() -> Emu.screenId() == 1, 15000);
        assertEquals(16, Maps.grids.length);
        for (int level = 0; level < 16; level++) {
            String map = String.join("", DataTables.rows[level]);
            assertEquals(72, map.length());
            assertEquals(1, map.length() - map.replace("P", "").length());
            assertEquals(map.indexOf('P'), Maps.starts[level][0]);
            assertEquals(DataTables.rivalCount[level], map.length() - map.replace("R", "").length());
            int[] count = new int[9];
            int points = 0;
            for (int cell = 0; cell < 72; cell++) {
                int type = Maps.grids[level][cell];
                // Entities.counter sends each cell type to a tally slot; the checks below read
                // slots 1 to 3 as the three item goals and 4 to 8 as the five stat goals.
                count[Entities.counter[type]]++;
                points += Entities.points[type];
            }
            for (int n = 0; n < 3; n++) {
                assertTrue("level " + level, DataTables.itemGoals[level][n] <= count[1 + n]);
            }
            for (int n = 0; n < 5; n++) {
                assertTrue("level " + level, DataTables.statGoals[level][n] <= count[4 + n]);
            }
            assertTrue("level " + level, DataTables.scoreGoal[level] <= points);
            assertTrue("level " + level, !DataTables.specialGoal[level] || map.indexOf('9') >= 0);
        }
    }
}
