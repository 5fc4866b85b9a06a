/*
 * Starts the game on the first startApp: builds the canvas, shows it, and runs it on its own
 * thread. Later startApp calls, such as after a pause, find the canvas already set and do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(this.canvas);
            GameCanvas.thread = new Thread(this.canvas);
            GameCanvas.thread.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * The vibration option: 70 ms when it is switched on, 0 stops it.
     */
    static void vibrate(int millis) {
        Display.getDisplay(instance).vibrate(millis);
    }

    static Main instance;
    private GameCanvas canvas;
}
