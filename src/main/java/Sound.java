import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music through MMAPI: track 0 is the looped theme, track 1 a tune played once. Every media
 * failure is swallowed, so the game runs the same where there is no audio device.
 */
public final class Sound {

    public static void init() {
        for (int n = 0; n < players.length; ++n) {
            try {
                players[n] = Manager.createPlayer(Sound.class.getResourceAsStream(new StringBuffer().append("/m").append(n).toString()), "audio/midi");
                players[n].realize();
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Stops what plays and starts the track from its beginning; loops -1 repeats it forever.
     */
    public static void play(int track, int loops) {
        stop();
        Sound.track = track;
        current = players[track];

        try {
            current.setLoopCount(loops);
            current.setMediaTime(0L);
            setVolume(volume);
            current.start();
        } catch (Exception ignored) {
        }

    }

    public static void stop() {
        try {
            current.stop();
        } catch (Exception ignored) {
        }

    }

    /**
     * Stops and releases the player; the next play acquires it again.
     */
    public static void reset() {
        stop();

        try {
            current.deallocate();
        } catch (Exception ignored) {
        }

    }

    public static int getVolume() {
        return volume;
    }

    public static void setVolume(int level) {
        volume = level;

        try {
            ((VolumeControl) current.getControl("VolumeControl")).setLevel(level);
        } catch (Exception ignored) {
        }

    }

    public static int track;
    private static Player current;
    private static Player[] players = new Player[2];
    private static int volume = 100;
}
