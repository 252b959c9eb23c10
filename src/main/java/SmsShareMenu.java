/*
 * Runs a small state machine that lets the player send a text message by SMS. advanceState is
 * called repeatedly with key input: it builds six one-line Menu screens on first use, and when a
 * number is needed it swaps the game display for a native Form with a phone-number field. It then
 * sends the message through the Wireless Messaging API and shows a result screen. commandAction on
 * the form moves the state on from outside, and paint and handlePointer forward to whichever menu
 * is current. All state is static, and reset clears it when a result is returned.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsShareMenu implements Runnable, CommandListener {
    /**
     * 0 intro, 1 number form, 2 send, 3 sent, 4 failed, 5 empty number, -1 form cancelled.
     */
    private static int state = 0;

    /**
     * One Menu per non-negative state; screen 1 has no text because state 1 shows the Form
     * instead.
     */
    private static Menu[] screens;
    private static Menu currentScreen;

    private static MessageConnection connection;
    /**
     * Text sent and shown on the form; reset clears it, so it must be set again before each share
     * reaches state 1.
     */
    private static String messageText;
    /**
     * Intro text; string 203 is used when it is null at build time.
     */
    private static String defaultMessage;
    private static TextField numberField;
    private static Form form;
    private static Command sendCommand;
    private static Command backCommand;
    private static String phoneNumber;
    /**
     * Command listener for the form, created on first need.
     */
    private static SmsShareMenu instance;

    public static void setDefaultMessage(String msg) {
        defaultMessage = msg;
    }

    public static void setMessageText(String text) {
        messageText = text;
    }

    /**
     * Returns 0 while the flow continues, 1 after the success screen is dismissed, and 2 when the
     * player cancels or dismisses the failure screen; any nonzero result also resets all state.
     */
    public static int advanceState(int key) {
        int result = 0;
        // The form's back command sets -1, ending the flow on the next call.
        if (state == -1) {
            reset();
            return 2;
        }
        if (screens == null) {
            if (defaultMessage == null) {
                defaultMessage = Resources.getString(203);
            }
            // The intro screen gets commands 1 and 5, result screens 3 to 5 get command 1, and
            // screens 1 and 2 get none.
            screens = new Menu[6];
            String header = Resources.getString(205);
            for (int i = 0; i < 6; i++) {
                String str = null;
                int leftCmd = -1;
                int rightCmd = -1;
                if (i == 0) {
                    str = defaultMessage;
                    leftCmd = 1;
                    rightCmd = 5;
                }
                if (i == 2) {
                    str = Resources.getString(206);
                }
                if (i == 3) {
                    str = Resources.getString(207);
                    leftCmd = 1;
                }
                if (i == 4) {
                    str = Resources.getString(209);
                    leftCmd = 1;
                }
                if (i == 5) {
                    str = Resources.getString(208);
                    leftCmd = 1;
                }
                screens[i] = new Menu();
                screens[i].setup(1, 1, 0);
                screens[i].setTitle(header, (Image) null, 1);
                screens[i].setItem(0, 1, str, (Image[]) null, 0);
                screens[i].layout(Resources.canvas.getWidth(), Resources.canvas.getHeight());
                if (leftCmd != -1) {
                    screens[i].setCommand(leftCmd, 0);
                }
                if (rightCmd != -1) {
                    screens[i].setCommand(rightCmd, 1);
                }
            }
        }
        // Each state change is first handled by showing its screen and returning 0; input is
        // processed only on a later call, once currentScreen matches the state.
        if (currentScreen == null || currentScreen != screens[state]) {
            // State 1 never matches a screen. The form is built on the first call after another
            // screen was showing, and currentScreen is then null, so later calls wait for
            // commandAction.
            if (state == 1) {
                if (currentScreen != null) {
                    currentScreen = null;
                    Engine.endBusy();
                    Engine.setVisible(false);
                    // At most 15 characters, with the MIDP phone-number constraint (3).
                    numberField = new TextField(Resources.getString(204), "", 15, 3);
                    form = new Form(Resources.getString(205));
                    form.append(numberField);
                    form.append(messageText);
                    // Command types 1 and 2 are SCREEN and BACK in MIDP.
                    sendCommand = new Command(Resources.getString(197), 1, 0);
                    form.addCommand(sendCommand);
                    backCommand = new Command(Resources.getString(189), 2, 0);
                    form.addCommand(backCommand);
                    if (instance == null) {
                        instance = new SmsShareMenu();
                    }
                    form.setCommandListener(instance);
                    Engine.setCurrent(form);
                }
            } else {
                currentScreen = screens[state];
                currentScreen.startTransition();
            }
            return 0;
        }
        // Reached one call after screen 2 has been shown, so its text is visible while the send
        // blocks.
        if (state == 2) {
            try {
                phoneNumber = numberField.getString();
                // An empty number leads to screen 5, which returns to the form after any action.
                if (phoneNumber == null || phoneNumber.equals("")) {
                    state = 5;
                } else {
                    Engine.beginBusy();
                    try {
                        connection = (MessageConnection) Connector.open(new StringBuffer().append("sms://").append(phoneNumber).toString());
                        TextMessage msg = (TextMessage) connection.newMessage("text");
                        msg.setAddress(new StringBuffer().append("sms://").append(phoneNumber).toString());
                        msg.setPayloadText(messageText);
                        connection.send(msg);
                        state = 3;
                    } catch (Exception e) {
                        state = 4;
                    } finally {
                        // Close failures are ignored, including the NullPointerException when open
                        // failed and connection is still null.
                        try {
                            connection.close();
                            connection = null;
                        } catch (Exception e2) {
                        }
                    }
                }
            } catch (Exception e3) {
            }
        } else {
            // Any non-null action dismisses the screen; on the intro, action 5 cancels and any
            // other action moves to the form.
            int[] action = currentScreen.handleKey(key);
            if (action != null) {
                if (state == 0) {
                    if (action[1] == 5) {
                        result = 2;
                    } else {
                        state = 1;
                    }
                }
                if (state == 3) {
                    result = 1;
                }
                if (state == 4) {
                    result = 2;
                }
                if (state == 5) {
                    state = 1;
                }
            }
        }
        if (result != 0) {
            reset();
        }
        return result;
    }

    public static void paint(Graphics g) {
        if (currentScreen != null) {
            currentScreen.paint(g, 0, 0);
        }
    }

    public static void handlePointer(int x, int y) {
        if (currentScreen != null) {
            currentScreen.handlePointer(x, y);
        }
    }

    /**
     * Clears every static field, so the next share rebuilds its screens and reloads its default
     * text.
     */
    private static void reset() {
        Engine.endBusy();
        state = 0;
        screens = null;
        currentScreen = null;
        messageText = null;
        defaultMessage = null;
        sendCommand = null;
        backCommand = null;
        form = null;
        numberField = null;
        instance = null;
    }

    /**
     * Ignored outside state 1. Send moves to state 2 and any other command to -1, and Engine
     * visibility, switched off when the form opened, is switched back on.
     */
    public final void commandAction(Command c, Displayable d) {
        if (state == 1) {
            if (c == sendCommand) {
                state = 2;
            } else {
                state = -1;
            }
            Engine.setVisible(true);
        }
    }

    public final void run() {
    }
}
