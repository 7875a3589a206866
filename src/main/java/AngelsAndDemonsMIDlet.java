import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AngelsAndDemonsMIDlet extends MIDlet {

    /**
     * Set on the first startApp call. GameSettings.getProperty reads JAD properties through it, so
     * it must be set before GameSettings.load runs.
     */
    public static AngelsAndDemonsMIDlet instance;   // the Midlet instance
    private GameCanvas canvas;                      // the Canvas instance

    /**
     * Runs again after every resume. Only the first call creates and shows the canvas; later calls
     * only forward to showNotify.
     */
    public void startApp() {
        if (instance == null) {
            // Save the Midlet instance
            instance = this;
        }
        if (canvas == null) {
            canvas = new PuzzleScreen(this);

            // Make it display this canvas
            Display.getDisplay(this).setCurrent(canvas);
        } else {
            // Call Canvas's showNotify()
            canvas.showNotify();
        }
    }

    /**
     * Only records state 3 on the canvas; nothing is released here.
     */
    public void destroyApp(boolean unconditional) {
        // Request the exit state
        canvas.setPendingState(3);
    }

    public void pauseApp() {
        // Call Canvas's hideNotify()
        canvas.hideNotify();
    }
}
