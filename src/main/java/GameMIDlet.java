import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    private GameCanvas canvas;
    protected void startApp() {
        if (canvas == null) {                 // startApp runs again after pauseApp
            // Assigned before the canvas is constructed, because the constructor already starts
            // the game thread.
            GameCanvas.midlet = this;
            canvas = new GameCanvas();        // builds the splash, starts the thread
        }
        Display.getDisplay(this).setCurrent(canvas);
    }
    protected void pauseApp() {}              // hideNotify already turns a hide into -6
    protected void destroyApp(boolean unconditional) {}
}
