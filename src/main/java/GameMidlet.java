/*
 * MIDlet entry point that builds the single GameCanvas on the first start and forwards later
 * starts, pauses and destruction to it.
 */
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    public static GameMidlet midlet;
    public static GameCanvas gameCanvas;

    public void startApp() {
        if (midlet == null) {
            midlet = this;
            gameCanvas = new GameCanvas(this);
        } else {
            // Later startApp calls, such as a resume after pauseApp, only forward to the existing
            // canvas.
            gameCanvas.onResume();
        }
    }

    public void destroyApp(boolean unconditional) {
        if (gameCanvas != null) {
            gameCanvas.stopRunning();
        }
        gameCanvas = null;
        midlet = null;
    }

    public void pauseApp() {
        if (gameCanvas != null) {
            gameCanvas.onPause();
        }
    }
}
