import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the program from its descriptor in MicroEmulator's headless host and uses it with the
 * phone's keys: the start reaches the carousel, the keys browse and open an entry, and the exit
 * confirm ends the program.
 */
public class StartTest {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    /**
     * Starts the program once per test JVM and waits for the carousel.
     */
    static Engine start() throws Exception {
        return start("cardgame.jad");
    }

    /**
     * Starts the program from the given descriptor once per test JVM, with its record stores in
     * memory, and waits for the carousel.
     */
    static Engine start(String descriptor) throws Exception {
        // Engine.instance outlives a test class, so the program starts only once. A later call
        // with another descriptor does not restart it.
        if (Engine.instance == null) {
            // The system class loader lets the tests see the program's own statics, such as
            // Engine.instance.
            Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "--propertiesjad", descriptor, "GameMIDlet"});
        }
        waitFor(1001);
        return Engine.instance;
    }

    /**
     * Polls up to 400 times at 25 ms, about 10 s. A state whose change is still pending
     * (pendingState not -1) does not count. On timeout the assert reports the state reached.
     */
    static void waitFor(int state) throws Exception {
        for (int i = 0; i < 400; i++) {
            if (Engine.instance != null && Engine.instance.controller.getState() == state && Engine.instance.controller.pendingState == -1) {
                return;
            }
            Thread.sleep(25);
        }
        assertEquals(state, Engine.instance.controller.getState());
    }

    static void press(int keyCode) throws Exception {
        Engine.instance.keyPressed(keyCode);
        Engine.instance.keyReleased(keyCode);
        Thread.sleep(120);
    }

    /**
     * A field of the program that it keeps to itself; of is null for a static field.
     */
    static Object member(Class owner, Object of, String name) throws Exception {
        java.lang.reflect.Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
    }

    @Test
    public void startBrowseOpenAndExit() throws Exception {
        start();
        press(UP);
        press(FIRE);
        waitFor(17);
        press(RIGHT_SOFT);
        waitFor(1001);
        press(DOWN);
        press(RIGHT_SOFT);
        waitFor(46);
        press(RIGHT_SOFT);
        waitFor(1001);
        press(RIGHT_SOFT);
        waitFor(46);
        press(LEFT_SOFT);
        // Waits up to 100 times at 50 ms for the MIDlet to stop being current.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet; i++) {
            Thread.sleep(50);
        }
        assertTrue(Engine.instance.exitRequested);
        assertTrue(!(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet));
    }
}
