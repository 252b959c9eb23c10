import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The program's start: makes the canvas (Engine), shows it and sets its loop going.
 */
public final class GameMIDlet extends MIDlet {
    private Engine engine;

    protected final void startApp() {
        // startApp runs again on every resume after pauseApp, so the null check keeps one engine
        // and one running loop.
        if (engine == null) {
            engine = new Engine(this);
            Display.getDisplay(this).setCurrent(engine);
            engine.start();
        }
    }

    protected final void pauseApp() {
        engine.hideNotify();
    }

    protected final void destroyApp(boolean unconditional) {
        engine.stop();
        Engine.savePlayer();
    }
}
