/*
 * Sends a tell-a-friend message from the carousel entry and checks what the messaging layer
 * records in the log file named by the sms.log property. sendTo and submit work the number form,
 * choosing its commands through reflection on SmsShareMenu. flowState reads that class's private
 * state: 3 after a send, 5 for an empty number, 4 after a failure and 0 after going back.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tell a friend from the carousel, through the messaging stand-in that records what it sends.
 */
public class SmsTest {
    static final int MESSAGING = 4;
    static File log;

    @BeforeClass
    public static void startWithLog() throws Exception {
        // Only the temporary file's path is kept. Deleting the file leaves the log holding nothing
        // but what the tests send, and the property is set before the program starts.
        log = File.createTempFile("sms", ".log");
        log.delete();
        System.setProperty("sms.log", log.getPath());
        StartTest.start();
    }

    /**
     * Opens the intro, goes on to the number form, enters a number and chooses a command there.
     */
    static void sendTo(String number, String command) throws Exception {
        ShellTest.open(MESSAGING);
        Thread.sleep(200);
        StartTest.press(StartTest.FIRE);
        Form form = null;
        // Polls up to 40 × 50 ms for the number form to become the current screen.
        for (int i = 0; i < 40 && form == null; i++) {
            Thread.sleep(50);
            if (Display.getDisplay(Engine.midlet).getCurrent() instanceof Form) {
                form = (Form) Display.getDisplay(Engine.midlet).getCurrent();
            }
        }
        ((TextField) form.get(0)).setString(number);
        submit(form, command);
    }

    static void submit(Form form, String command) throws Exception {
        Field commandField = SmsShareMenu.class.getDeclaredField(command);
        Field listener = SmsShareMenu.class.getDeclaredField("instance");
        commandField.setAccessible(true);
        listener.setAccessible(true);
        ((SmsShareMenu) listener.get(null)).commandAction((Command) commandField.get(null), form);
        Thread.sleep(300);
    }

    static int flowState() throws Exception {
        Field state = SmsShareMenu.class.getDeclaredField("state");
        state.setAccessible(true);
        return state.getInt(null);
    }

    @Test
    public void sendsTheConfiguredTextAndReturns() throws Exception {
        sendTo("5551234", "sendCommand");
        assertEquals(3, flowState());
        String sent = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        // One line per message: the number, a tab, then string 362 of Resources.
        assertEquals("5551234\t" + Resources.getString(362) + "\n", sent);
        StartTest.press(StartTest.FIRE);
        StartTest.waitFor(1001);
        assertEquals(Display.getDisplay(Engine.midlet).getCurrent(), Engine.instance);
    }

    @Test
    public void emptyNumberReturnsToTheFormAndFailureEndsTheFlow() throws Exception {
        long before = log.length();
        sendTo("", "sendCommand");
        assertEquals(5, flowState());
        StartTest.press(StartTest.FIRE);
        Thread.sleep(200);
        Form form = (Form) Display.getDisplay(Engine.midlet).getCurrent();
        ((TextField) form.get(0)).setString("+");
        submit(form, "sendCommand");
        assertEquals(4, flowState());
        StartTest.press(StartTest.FIRE);
        StartTest.waitFor(1001);
        assertEquals("nothing is recorded for an empty or a failed number", before, log.length());

        sendTo("5550000", "backCommand");
        StartTest.waitFor(1001);
        assertEquals(0, flowState());
    }
}
