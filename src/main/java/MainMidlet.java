import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
    public static GameCanvas canvas;

    public MainMidlet() {
        // The canvas is static so GameCanvas statics and other classes reach it without a midlet
        // reference.
        canvas = new GameCanvas(this, Display.getDisplay(this));
    }

    /**
     * Starts the game canvas.
     */
    public void startApp() {
        // startApp also runs on resume after pauseApp, so start may be called more than once.
        canvas.start();
    }

    public void pauseApp() {
    }

    /**
     * Stops the canvas thread when the midlet is destroyed.
     *
     * @param unconditional
     */
    public void destroyApp(boolean unconditional) {
        GameCanvas.stopThread();
    }

    /**
     * Handles an exit request: fades the screen to black, resets the timer and shuts the midlet down.
     */
    public void exitRequested() {
        GameCanvas.playTransition(9, 5);
        GameCanvas.resetTimer();
        destroyApp(false);
        // notifyDestroyed does not call destroyApp, so the thread is stopped by the explicit call
        // above; otherwise it keeps running after exit.
        notifyDestroyed();
    }
}
