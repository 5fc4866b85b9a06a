/*
 * Drives the real MIDlet through Emu with key codes and reads its private state by reflection to
 * check the sound prompt, the title menu and its exit confirmation, the level list, options, the
 * help and about pages, the link entry and the key sequences typed on help and about. Emu.restart
 * starts a new Main but keeps the in-memory record stores, so a check made after it shows what the
 * game saved before.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Start-up, the title menu and the pages it opens, driven by key presses on the running MIDlet. */
public class MenuTest {

    /**
     * A text page keeps its lines in its first item; joining them with "|" lets a whole page be
     * compared as one string, where an empty last line leaves a trailing "|".
     */
    private static String lines(Screen s) {
        return String.join("|", (String[]) Emu.get(s.items.elementAt(0), "lines"));
    }

    @Test
    public void startShowsSoundPromptWhoseAnswersLeadToTheTitleMenu() {
        Emu.start();
        Emu.waitFor(() -> Emu.state() == 0, 3000);
        // showSpinner turning true shows that loading is under way before the prompt screen (id 1)
        // comes up.
        Emu.waitFor(() -> (Boolean) Emu.get(GameCanvas.class, "showSpinner"), 5000);
        Emu.waitFor(() -> Emu.screenId() == 1, 10000);
        // The left soft key answers Yes: sound effects turn on, the sound option reads 4 and the
        // theme's MMAPI player is started.
        Emu.press(-6);
        Emu.waitFor(() -> Emu.screenId() == 2, 2000);
        assertEquals("New game", Emu.get(Emu.screen().items.elementAt(0), "text"));
        assertTrue((Boolean) Emu.get(GameCanvas.class, "soundEffects"));
        assertEquals(4, ((MenuItem) Emu.get(Emu.canvas(), "soundItem")).value);
        assertEquals(Player.STARTED, ((Player) Emu.get(Sound.class, "current")).getState());

        // The prompt is asked again on every start; here the right soft key answers No and sound
        // effects stay off.
        Emu.restart();
        Emu.waitFor(() -> Emu.screenId() == 1, 10000);
        Emu.press(-7);
        Emu.waitFor(() -> Emu.screenId() == 2, 2000);
        assertFalse((Boolean) Emu.get(GameCanvas.class, "soundEffects"));
    }

    @Test
    public void titleMenuListsItsEntriesAndExitAsksFirst() {
        Emu.toTitle();
        Screen title = Emu.screen();
        assertArrayEquals(new int[]{1, 23, 22, 3, 4, 5, 6}, Emu.ids(title));
        // The right soft key on the title opens the exit confirmation, and a second press returns
        // to the very same Screen object.
        Emu.press(-7);
        assertEquals(GameCanvas.strings[38], lines(Emu.screen()));
        Emu.press(-7);
        assertEquals(title, Emu.screen());
        Emu.choose(6);
        assertEquals(GameCanvas.strings[38], lines(Emu.screen()));
        // The thread is taken before confirming, since accepting Exit ends it.
        Thread game = GameCanvas.thread;
        Emu.press(-6);
        Emu.waitFor(() -> !game.isAlive(), 3000);
    }

    @Test
    public void levelsListsEverySlotWithItsCoinsAndScrolls() {
        Emu.toTitle();
        // Set before the list is built, so the third slot's entry shows 7 coins after its label.
        GameCanvas.slotCoins[2] = 7;
        Emu.choose(22);
        Screen levels = Emu.screen();
        assertEquals(18, levels.id);
        assertEquals(15, levels.items.size());
        assertEquals(GameCanvas.strings[60] + " 3   7", Emu.get(levels.items.elementAt(2), "text"));
        // Up from the first entry wraps to the last of the 15 and scrolls it into view.
        Emu.press(-1);
        assertEquals(14, levels.selected);
        assertTrue(levels.scrollOffset > 0);
        Emu.press(-7);
        assertEquals(2, Emu.screenId());
    }

    @Test
    public void optionsChangeSoundAndVibrationAndAreLoadedAtTheNextStart() {
        Emu.toTitle();
        Emu.choose(3);
        assertEquals(6, Emu.screenId());
        // One step on the selected option leaves the volume at 25 with sound effects still on; the
        // opposite key then turns them off.
        Emu.press(-4);
        assertEquals(25, Sound.getVolume());
        assertTrue((Boolean) Emu.get(GameCanvas.class, "soundEffects"));
        Emu.press(-3);
        assertFalse((Boolean) Emu.get(GameCanvas.class, "soundEffects"));
        // These keys, ending with fire, leave vibration off.
        Emu.press(-4, -4, -4, -2, -5);
        assertFalse(GameCanvas.vibrationOn);
        Emu.press(-7);
        assertEquals(2, Emu.screenId());

        // The live values are changed after leaving options, so the values checked after the
        // restart can only come from the record store.
        Sound.setVolume(100);
        GameCanvas.vibrationOn = true;
        Emu.restart();
        Emu.waitFor(() -> Emu.screenId() == 1, 10000);
        assertEquals(100 - 25, Sound.getVolume());
        assertFalse(GameCanvas.vibrationOn);
        assertEquals(0, ((MenuItem) Emu.get(Emu.canvas(), "vibrationItem")).value);
    }

    @Test
    public void helpAndAboutPagesScrollAndGoBack() {
        Emu.toTitle();
        Emu.choose(4);
        Screen help = Emu.screen();
        assertEquals(3, help.id);
        assertTrue(lines(help).startsWith("Walk the board"));
        // Down on the help page scrolls its text.
        Emu.press(-2);
        assertTrue(help.scrollOffset > 0);
        Emu.press(-7);
        assertEquals(2, Emu.screenId());
        Emu.choose(5);
        assertEquals(4, Emu.screenId());
        assertEquals("Grid Gatherer 1.0.0|", lines(Emu.screen()));
        Emu.press(-7);
        assertEquals(2, Emu.screenId());
    }

    @Test
    public void moreGamesOpensTheWapLink() {
        Emu.toTitle();
        Emu.choose(23);
        Emu.waitFor(() -> Emu.log.toString().contains("handle the following URL: http://localhost/games"), 3000);
    }

    @Test
    public void codesMarkSlotsOnHelpAndToggleTheBuildLineOnAbout() {
        Emu.toTitle();
        assertEquals(-1, GameCanvas.slotStates[0]);
        Emu.choose(4);
        // The key sequence typed on the help page sets the state of every slot to 1.
        Emu.press(35, 56, 54, 53, 54, 50, 53, 42);
        for (byte state : GameCanvas.slotStates) {
            assertEquals(1, state);
        }
        Emu.press(-7);
        Emu.choose(5);
        // A second sequence typed on the about page, then back; reopening about shows an extra
        // line.
        Emu.press(35, 50, 56, 52, 53, 51, 42, -7);
        Emu.choose(5);
        assertTrue(lines(Emu.screen()).contains("EXAMPLE CORP"));

        // Clearing the states in memory before restarting shows that slot 14 reads 1 again only
        // because the marks were stored.
        java.util.Arrays.fill(GameCanvas.slotStates, (byte) -1);
        Emu.restart();
        Emu.waitFor(() -> Emu.screenId() == 1, 10000);
        assertEquals(1, GameCanvas.slotStates[14]);
    }
}
