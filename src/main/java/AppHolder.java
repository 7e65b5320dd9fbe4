import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the phone starts the game here. The first start creates the canvas, reads the first
 * string table so the loading screen has its text, and sets the canvas's loop going.
 */
public class AppHolder extends MIDlet {
    public static AppHolder app;

    public void startApp() {
        // startApp runs again after a pause; with app already set the game is running, so it
        // returns without a second canvas or loop.
        if (app != null) {
            return;
        }
        app = this;
        try {
            GameCanvas canvas = new GameCanvas();
            Screen.canvas = canvas;
            Stage.keys = canvas;
            // The first table is read before the canvas is shown, so the loading screen has its
            // text on the first paint.
            Screen.loadStringTable(Resources.languageFiles[0] + ".dat");
            Display.getDisplay(this).setCurrent(canvas);
            canvas.thread = new Thread(canvas);
            canvas.thread.start();
        } catch (Exception e) {
            e.printStackTrace();
            notifyDestroyed();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        Screen.canvas.running = false;
        GameCanvas.stopSound();
    }
}
