/*
 * MIDlet entry point: the first startApp creates the GameView, shows it and runs it on its own
 * thread; pauseApp pauses that view through hideNotify.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet {
    private static Display display = null;
    public static MainMIDlet instance = null;

    public MainMIDlet() {
        instance = this;
        display = Display.getDisplay(this);
    }

    protected void destroyApp(boolean unconditional) {
    }

    protected void pauseApp() {
        if (GameView.instance != null) {
            GameView.instance.hideNotify();
        }
    }

    protected void startApp() {
        // Later startApp calls, such as after a pause, reuse the running view.
        if (GameView.instance == null) {
            GameView view = new GameView();
            GameView.instance = view;
            display.setCurrent(view);
            new Thread(view).start();
        }
    }
}
