/*
 * Plays levels on the running MIDlet, holding arrow keys until the user reaches a cell or typing
 * the winning code through Emu, and checks collecting, rivals, the in-game menu, the level-end
 * stats and exit menus, saved slots, the checkpoint that Continue loads, pausing when the display
 * changes and the fresh start offered once every slot is cleared. Emu.restart reuses the record
 * stores, so saved slots and flags carry over.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Levels played on the running MIDlet: new game, play, menus, level end, saving and continuing. */
public class PlayTest {

    private static Player user() {
        return Emu.session().players[0];
    }

    // holds the arrow key until player 0 stands on the cell
    private static void walk(int key, int cell) {
        // The key stays down until player 0 is on the cell, so each walk ends exactly there even
        // though moves run on the game thread.
        Emu.hold(key, () -> user().cell == cell);
    }

    /**
     * From a fresh start: the title, New game, then the goal screen and the first hint are closed.
     */
    private static void newGame() {
        Emu.toTitle();
        Emu.choose(1);
        Emu.play();
    }

    @Test
    public void newGameWithoutProgressStartsTheTrainingLevelWithItsHint() {
        Emu.toTitle();
        Emu.choose(1);
        Emu.waitFor(() -> Emu.screenId() == 24, 3000);
        // Without saved progress, New game starts slot level 0.
        assertEquals(0, GameCanvas.slotLevel);
        Emu.press(-6);
        Emu.waitFor(() -> Emu.screenId() == -1, 2000);
        // The hint page (screen id -1) carries command 7 on its left soft key; pressing it removes
        // the page and play runs in phase 2.
        assertEquals(7, Emu.screen().leftSoftKey.command);
        Emu.press(-6);
        Emu.waitFor(() -> Emu.screen() == null && Emu.session().phase == 2, 2000);
    }

    @Test
    public void playerCollectsCoinsAgainstTheClockAndTheDoorEndsTheLevel() {
        newGame();
        // Down to cell 25 then right onto 26 takes one item worth 10 points and empties that board
        // cell.
        walk(-2, 25);
        walk(-4, 26);
        assertEquals(1, user().itemCount1);
        assertEquals(10, user().score());
        assertEquals(0, Board.cells[26]);
        walk(-2, 66);
        assertEquals(2, user().itemCount1);
        // The clock has run while walking: timeLeft is already below 60000.
        assertTrue((Integer) Emu.get(Emu.session(), "timeLeft") < 60000);
        // Walking right from cell 66 reaches the door; finishing marks specialDone and opens the
        // stats screen (11).
        Emu.hold(-4, () -> Emu.session().finished);
        assertTrue(user().specialDone);
        assertEquals(11, Emu.screenId());
    }

    @Test
    public void rivalsWalkToTheNearestItemAndTakeIt() {
        newGame();
        // Six won levels bring the game to slot level 4, where players[1] is a rival that takes a
        // 10-point item while the user stands still.
        for (int n = 0; n < 6; n++) {
            Emu.winAndNext();
            Emu.play();
        }
        assertEquals(4, GameCanvas.slotLevel);
        Player rival = Emu.session().players[1];
        Emu.waitFor(() -> rival.itemCount1 == 1, 5000);
        assertEquals(10, rival.score());
        assertEquals(0, user().itemCount1);
    }

    @Test
    public void gameMenuResumesRestartsAndQuitsToTheTitle() {
        newGame();
        Emu.press(-7);
        Screen menu = Emu.screen();
        assertEquals(5, menu.id);
        // In a fresh game entry 2 is disabled, so two presses down from the top land on entry 3.
        assertFalse(((MenuItem) menu.items.elementAt(2)).isEnabled());
        Emu.press(-2, -2);
        assertEquals("the disabled Continue is skipped", 3, menu.selected);
        // Entry 11 resumes play with no screen left over it.
        Emu.choose(11);
        Emu.waitFor(() -> Emu.state() == 7 && Emu.screen() == null, 2000);
        Emu.press(-6);
        // Entry 34 confirmed with the left soft key brings the level back to its goal screen (24)
        // and then its hint.
        Emu.choose(34);
        Emu.press(-6);
        Emu.waitFor(() -> Emu.screenId() == 24, 2000);
        Emu.press(-6);
        Emu.waitFor(() -> Emu.screenId() == -1, 2000);
        Emu.press(-6, -7);
        // Entry 28 confirmed with the left soft key quits to the title and drops the session.
        Emu.choose(28);
        Emu.press(-6);
        assertEquals(2, Emu.screenId());
        assertNull(Emu.session());
    }

    @Test
    public void levelEndShowsStatsThenTheExitMenuAndSavesAWonSlot() {
        newGame();
        // Cell 65 then right ends level 0 on the stats screen, and the exit menu then offers
        // entries 49, 50, 35 and 28.
        walk(-2, 65);
        Emu.hold(-4, () -> Emu.screenId() == 11);
        Emu.leaveStats();
        assertArrayEquals(new int[]{49, 50, 35, 28}, Emu.ids(Emu.screen()));
        // canProceed stays false after level 0 and turns true once slot level 1 is won.
        assertFalse(Emu.canvas().canProceed);
        Emu.choose(49);
        Emu.play();
        assertEquals(1, GameCanvas.slotLevel);
        Emu.win();
        // Winning slot level 1 marks slot 0 as won in both slotFlags and slotStates.
        assertEquals(1, GameCanvas.slotFlags[0]);
        assertEquals(1, GameCanvas.slotStates[0]);
        Emu.leaveStats();
        assertTrue(Emu.canvas().canProceed);
        assertArrayEquals(new int[]{49, 50, 35, 28}, Emu.ids(Emu.screen()));
        // Entry 50 puts the game back into play in phase 2.
        Emu.choose(50);
        Emu.waitFor(() -> Emu.state() == 7 && Emu.session().phase == 2, 2000);
    }

    @Test
    public void continueLoadsTheCheckpointOfTheFirstSlotNotCleared() {
        newGame();
        Emu.winAndNext();
        Emu.play();
        Emu.winAndNext();
        Emu.play();
        assertEquals(2, GameCanvas.slotLevel);
        // On slot level 2, walking to cell 44 raises stat3 and records a checkpoint.
        walk(-4, 4);
        walk(-2, 44);
        assertEquals(1, user().stat3);
        assertNotNull(GameSession.checkpoint);
        Emu.press(-7);
        // Quitting clears the checkpoint, and the title then offers entry 2 first.
        Emu.choose(28);
        Emu.press(-6);
        assertNull(GameSession.checkpoint);
        assertEquals(2, Emu.ids(Emu.screen())[0]);
        // Entry 2 returns to that level with a checkpoint again; entry 35 on the game menu loads
        // it, putting the user back on cell 44 with stat3 kept.
        Emu.choose(2);
        Emu.play();
        assertNotNull(GameSession.checkpoint);
        Emu.press(-7);
        Emu.choose(35);
        Emu.waitFor(() -> Emu.state() == 7, 2000);
        assertEquals(44, user().cell);
        assertEquals(1, user().stat3);
    }

    @Test
    public void pauseScreenResumesPlayOrTheMenu() {
        newGame();
        Display display = Display.getDisplay(Main.instance);
        GameCanvas canvas = Emu.canvas();
        GameSession session = Emu.session();
        // Showing another Displayable hides the canvas, which pauses the game: state 6 with pause
        // screen 31.
        display.setCurrent(new Form("away"));
        Emu.waitFor(() -> (Byte) Emu.get(canvas, "state") == 6 && ((Screen) Emu.get(canvas, "screen")).id == 31, 2000);
        int time = (Integer) Emu.get(session, "timeLeft");
        display.setCurrent(canvas);
        Emu.waitFor(() -> Emu.canvas() != null, 2000);
        // While paused, down keeps screen 31 and the clock stands still; key 53 resumes play and
        // timeLeft drops again.
        Emu.press(-2);
        assertEquals(31, Emu.screenId());
        assertEquals(time, Emu.get(session, "timeLeft"));
        Emu.press(53);
        Emu.waitFor(() -> Emu.state() == 7 && (Integer) Emu.get(session, "timeLeft") < time, 2000);

        // When the pause comes over the game menu, fire returns to that menu (5) instead of play.
        Emu.press(-7);
        display.setCurrent(new Form("away"));
        Emu.waitFor(() -> ((Screen) Emu.get(canvas, "screen")).id == 31, 2000);
        display.setCurrent(canvas);
        Emu.waitFor(() -> Emu.canvas() != null, 2000);
        Emu.press(-5);
        assertEquals(5, Emu.screenId());
    }

    @Test
    public void savedSlotsSurviveARestart() {
        newGame();
        Emu.winAndNext();
        Emu.play();
        Emu.win();
        // Zeroed in memory so that only the saved slot data can bring the flag back after the
        // restart.
        GameCanvas.slotFlags[0] = 0;
        Emu.restart();
        Emu.waitFor(() -> Emu.screenId() == 1, 10000);
        Emu.press(-7);
        assertEquals(1, GameCanvas.slotFlags[0]);
        assertEquals(2, Emu.ids(Emu.screen())[0]);
        // With saved progress, New game asks first (screen 15), while Continue goes straight to
        // slot level 2.
        Emu.choose(1);
        assertEquals(15, Emu.screenId());
        Emu.press(-7);
        Emu.choose(2);
        Emu.waitFor(() -> Emu.screenId() == 24, 3000);
        assertEquals(2, GameCanvas.slotLevel);
    }

    @Test
    public void allSlotsClearedOffersAFreshStart() {
        newGame();
        // Fifteen wins and a sixteenth clear every slot and set allCleared.
        for (int n = 0; n < 15; n++) {
            Emu.winAndNext();
            Emu.play();
        }
        Emu.win();
        assertTrue(GameCanvas.allCleared);
        Emu.leaveStats();
        Emu.choose(28);
        Emu.press(-6);
        // Continue then offers a fresh start (screen 21); accepting it returns to the title with
        // allCleared and the last slot's flag reset.
        Emu.choose(2);
        assertEquals(21, Emu.screenId());
        Emu.press(-6);
        assertEquals(2, Emu.screenId());
        assertFalse(GameCanvas.allCleared);
        assertEquals(0, GameCanvas.slotFlags[14]);
    }
}
