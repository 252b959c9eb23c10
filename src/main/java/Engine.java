/*
 * Runs the program on a canvas with its own loop thread. The constructor reads the descriptor
 * switches and ids into DCTreat and Transport, loads the account and avatar, and builds the
 * GameController. About every 20 ms, run calls step, which takes at most one queued key and hands
 * it to whatever the current mode is running: loading, the shell, the game, the SMS flow or a
 * service request. When the shell's update returns an action, carryOut starts the game, the SMS
 * flow, the link or a request. render then draws into an off-screen image that paint copies to the
 * screen. Key callbacks arrive on the UI thread and go into a synchronized queue that the loop
 * thread empties.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The program's canvas and loop: it loads GameController step by step, runs it each frame, and
 * carries out the actions that GameController.update returns (the game, the SMS flow, the link, the
 * requests to the online service). Keys are queued and handled on the loop's thread.
 */
public final class Engine extends Canvas implements Runnable {
    /**
     * The sleep between passes; the real elapsed time is measured apart, so a pass lasts this plus
     * its work.
     */
    private static final int FRAME_MS = 20;

    /**
     * The last Engine built; requestRepaint and setVisible reach the canvas through it.
     */
    public static Engine instance;
    public static MIDlet midlet;
    /**
     * Once true, run leaves its loop after the current pass, saves the avatar and ends the MIDlet.
     */
    public boolean exitRequested;

    GameController controller;
    /**
     * Built the first time action 1 or 4 needs it, then reused.
     */
    private GameScreen game;
    /**
     * Fed back into controller.loadStep each pass; above 126 loading is over, and render draws
     * min(loadStep, 127) / 127 of the bar.
     */
    private int loadStep;
    /**
     * 0 loading, 1 the shell, 2 the game, 3 the SMS flow, 4 a request to the online service.
     */
    private int mode;
    /**
     * The request of mode 4; endRequest sets it back to null.
     */
    ServiceRequest request;
    /**
     * The action that started request; takeAnswer and returnState choose by it.
     */
    private int requestAction;
    /**
     * The screen takeAnswer chose, kept for when a shown message is dismissed.
     */
    private int nextState;
    /**
     * True once the finished request has shown its message; the next key then ends it.
     */
    private boolean messageUp;
    /**
     * The leaderboard ids by their row on screen 91 ("0", "1"...), from the last list.
     */
    private Hashtable boardOrder;
    private boolean running;
    /**
     * Drawn into on every pass and copied by paint; replaced when the canvas size changes.
     */
    private Image frame;
    /**
     * Holds up to 32 pending key events; further keys are dropped until step takes some.
     */
    private final int[] keyQueue = new int[32];
    private int keyCount;

    /**
     * Client-Id, Device-Id and App-Id must be decimal numbers in the descriptor, or parseInt
     * throws and no canvas is built.
     */
    public Engine(MIDlet owner) {
        instance = this;
        midlet = owner;
        setFullScreenMode(true);
        Resources.canvas = this;
        Resources.loadStrings();
        // A missing property reads as false, since "true".equals(null) is false.
        DCTreat.onlineMode = "true".equals(owner.getAppProperty("Online"));
        DCTreat.messagingEnabled = "true".equals(owner.getAppProperty("Messaging"));
        DCTreat.linkEnabled = "true".equals(owner.getAppProperty("Link"));
        // Without the online layer the player is a guest: there is no account to show.
        DCTreat.accountMode = DCTreat.onlineMode ? 0 : 1;
        Transport.clientId = Integer.parseInt(owner.getAppProperty("Client-Id"));
        Transport.deviceId = Integer.parseInt(owner.getAppProperty("Device-Id"));
        Transport.appId = Integer.parseInt(owner.getAppProperty("App-Id"));
        // The account loads before the avatar, which is then linked to it as its source.
        DCTreat.account.load();
        DCTreat.player = loadPlayer();
        DCTreat.player.setSource(DCTreat.account);
        controller = new GameController();
    }

    public final void start() {
        running = true;
        new Thread(this).start();
    }

    public final void run() {
        long last = System.currentTimeMillis();
        while (running && !exitRequested) {
            long now = System.currentTimeMillis();
            // Elapsed milliseconds since the last pass, sleep and work together: a 20 ms sleep
            // plus 5 ms of work gives about 25.
            DCTreat.tick = (int) (now - last);
            last = now;
            // A RuntimeException in one pass is printed and the loop goes on, still rendering that
            // pass.
            try {
                step();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            render();
            try {
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException e) {
            }
        }
        // Only exitRequested saves and destroys; stop just ends the loop.
        if (exitRequested) {
            savePlayer();
            midlet.notifyDestroyed();
        }
    }

    public final void stop() {
        running = false;
    }

    private void step() {
        // A result of 0 means no key this pass.
        int key = nextKey();
        // A release travels in the queue as the key code plus 0x10000.
        boolean released = key > 0xFFFF;
        // E.g. key 53 released is queued as 65589, which is above 0xFFFF, and comes back out as
        // 53.
        if (released) {
            key -= 0x10000;
        }
        // During loading, keys are taken from the queue and dropped.
        if (mode == 0) {
            loadStep = controller.loadStep(loadStep);
            if (loadStep > 126) {
                mode = 1;
            }
            return;
        }
        if (mode == 2) {
            // keyRepeated queues the plain code, so a repeat reaches the game as another press,
            // type 0.
            if (key != 0) {
                game.keyEvent(released ? 1 : 0, key);
            }
            // The game runs one loading step per pass and only ticks once loading is done.
            if (game.loadStep()) {
                game.tick(DCTreat.tick);
            }
            if (game.isClosed()) {
                mode = 1;
                // Back in the shell, state 1001 makes render call Resources.enterMainMenu.
                controller.setPendingState(1001);
            }
            return;
        }
        if (mode == 3) {
            // The SMS flow gets releases as 0 and hands control back when it returns nonzero.
            if (SmsShareMenu.advanceState(released ? 0 : key) != 0) {
                mode = 1;
            }
            return;
        }
        if (mode == 4) {
            stepRequest(released ? 0 : key);
            return;
        }
        // In the shell, a release goes as type 1. A press bound to a soft key (left checked first)
        // goes as a type 3 command, or is dropped when bound to -1. Any other press goes as type
        // 0.
        if (released) {
            controller.handleKey(1, key);
        } else if (key != 0) {
            Integer left = Resources.findKeyBinding(key, 0);
            Integer right = Resources.findKeyBinding(key, 1);
            Integer command = left != null ? left : right;
            if (command != null && command.intValue() != -1) {
                controller.handleKey(3, command.intValue());
            } else if (command == null) {
                controller.handleKey(0, key);
            }
        }
        // Saves the avatar on every pass while a move to 1001 is pending and has not yet taken
        // effect.
        if (controller.pendingState == 1001 && controller.getState() != 1001) {
            savePlayer();
        }
        carryOut(controller.update(DCTreat.tick));
    }

    /**
     * Carries out one action of GameController.update.
     */
    private void carryOut(int action) {
        switch (action) {
            case 1:
                if (game == null) {
                    game = new GameScreen();
                }
                game.open();
                mode = 2;
                break;
            case 2:
                mode = 3;
                break;
            case 4:
                if (game == null) {
                    game = new GameScreen();
                }
                // The game is restarted, its stored progress deleted, the avatar put back to a
                // blank one, and the shell sent to 1001; mode stays 1.
                game.restartGame();
                game.resetGame();
                resetPlayer();
                controller.setPendingState(1001);
                break;
            case 3:
                // Failures to open the link are ignored and the shell goes on.
                try {
                    midlet.platformRequest(midlet.getAppProperty("Link-URL"));
                } catch (Exception e) {
                }
                break;
            default:
                carryOutOnline(action);
                break;
        }
    }

    /**
     * The actions that ask the online service, each as one request (several endpoints chained),
     * and the two that only go back to the carousel.
     */
    private void carryOutOnline(int action) {
        // The player's choices on the screen that raised the action; actions 7, 8, 9, 11, 13 and
        // 14 read them.
        String[] args = controller.getSelection();
        Hashtable params = new Hashtable();
        switch (action) {
            case 5:
                DCTreat.player.writeToTable(params, true);
                params.put("scr", new Integer(DCTreat.player.getScore()));
                params.put("pts", new Integer(DCTreat.player.getTotalScore()));
                // Only the first endpoint gets params; e.g. action 5 runs endpoints 7, 8 and 6,
                // and the last two get empty tables.
                startRequest(action, new int[]{7, 8, 6}, params);
                break;
            case 6:
                DCTreat.account.setPending(true);
                DCTreat.player.writeToTable(params, true);
                params.put("scr", new Integer(DCTreat.player.getScore()));
                params.put("pts", new Integer(DCTreat.player.getTotalScore()));
                params.put("nm", DCTreat.player.getName());
                startRequest(action, new int[]{0, 5, 8, 6}, params);
                break;
            case 7:
                params.put("nm", args[0]);
                params.put("pin", args[1]);
                startRequest(action, new int[]{1, 3, 6}, params);
                break;
            case 8:
            case 9:
            case 10:
                params.put("cn", action == 10 ? "" : args[0]);
                // Action 8 runs endpoints 9 then 6, action 9 runs 10 then 6, and action 10 runs 4
                // then 6 with an empty "cn".
                startRequest(action, new int[]{action == 8 ? 9 : action == 9 ? 10 : 4, 6}, params);
                break;
            case 11:
                params.put("ph", args[0]);
                startRequest(action, new int[]{2}, params);
                break;
            case 14:
                params.put("nm", args[0]);
                params.put("vc", args[1]);
                startRequest(action, new int[]{16}, params);
                break;
            case 12:
                params.put("scr", new Integer(DCTreat.player.getScore()));
                params.put("pts", new Integer(DCTreat.player.getTotalScore()));
                startRequest(action, new int[]{13, 8}, params);
                break;
            case 13:
                // The row chosen on screen 91 is turned into its leaderboard id through the order
                // taken from an earlier action 12 answer.
                params.put("lb", boardOrder.get(args[0]));
                startRequest(action, new int[]{14}, params);
                break;
            case 22:
            case 23:
                // These send nothing and only return the shell to 1001.
                controller.setPendingState(1001);
                break;
            default:
                break;
        }
    }

    private void startRequest(int action, int[] endpoints, Hashtable params) {
        // Every request carries the user id, "" when there is none.
        params.put("uid", DCTreat.getUserId());
        request = new ServiceRequest();
        for (int i = 0; i < endpoints.length; i++) {
            request.addEndpoint(endpoints[i], i == 0 ? params : new Hashtable());
        }
        requestAction = action;
        messageUp = false;
        DCTreat.cancelled = false;
        // When connect does not return 0, no thread starts and the request counts as finished at
        // once, so stepRequest goes straight to its state.
        if (request.connect() == 0) {
            new Thread(request).start();
        } else {
            request.finished = true;
        }
        mode = 4;
    }

    /**
     * While the request runs, a soft key cancels it. Its answer is taken in; a message (a
     * failure, or what the answer tells) stays up until the next key.
     */
    private void stepRequest(int key) {
        if (!request.finished) {
            // A soft key marks the request cancelled and is still passed to it.
            if (key == Resources.SOFT_LEFT || key == Resources.SOFT_RIGHT) {
                DCTreat.cancelled = true;
            }
            request.handleKey(key);
            return;
        }
        if (request.getState() == 0) {
            // State 0 is a good answer. takeAnswer may set state 3 to show a message (action 6
            // does), and then the request stays up until a key.
            nextState = takeAnswer(requestAction, request.getResponse());
            if (request.getState() == 0) {
                endRequest(nextState);
            }
            return;
        }
        // A later nonzero key ends the request: on state 3 at the chosen screen, otherwise back at
        // the screen that raised it.
        if (messageUp && key != 0) {
            endRequest(request.getState() == 3 ? nextState : returnState(requestAction));
            return;
        }
        // The first pass after a failure lets the request show its message.
        request.handleKey(0);
        messageUp = true;
    }

    private void endRequest(int state) {
        request = null;
        mode = 1;
        controller.setPendingState(state);
    }

    /**
     * Puts the answer into the account, the avatar and the screens; gives the screen to show.
     */
    private int takeAnswer(int action, Hashtable answer) {
        switch (action) {
            case 6:
            case 7:
                DCTreat.account.readAccount(answer);
                // The avatar is only overwritten when the answer carries "gen".
                if (answer.get("gen") != null) {
                    DCTreat.player.readFromTable(answer, true);
                }
                DCTreat.player.lock(true);
                DCTreat.player.setName(DCTreat.account.getDisplayName());
                DCTreat.player.saveSlots();
                takeMembers();
                if (action == 6) {
                    // The pin from the answer is put into the message text.
                    request.showMessage(372, Resources.format(Resources.getString(338), new String[]{(String) answer.get("pin")}));
                    request.setState(3, 0);
                }
                return 1001;
            case 5:
                DCTreat.player.saveSlots();
                DCTreat.account.readCafe(answer);
                takeMembers();
                return 1001;
            case 8:
            case 9:
            case 10:
                DCTreat.account.readCafe(answer);
                takeMembers();
                return 68;
            case 11:
            case 14:
                DCTreat.account.readAccount(answer);
                return action == 11 ? 94 : 95;
            case 12:
                // Kept so that a later action 13 can map a row to its leaderboard id.
                boardOrder = (Hashtable) answer.get("lo");
                controller.buildHighScores((Hashtable) answer.get("lb"), boardOrder);
                return 91;
            case 13:
                controller.buildTableScreen(answer, "lt");
                return 92;
            default:
                return 1001;
        }
    }

    private void takeMembers() {
        controller.setSaveNames(DCTreat.account.getMemberNames());
        controller.setItemNames(DCTreat.account.getMemberNames());
    }

    /**
     * The screen a failed or cancelled request goes back to: the one that raised it, where it
     * can be tried again.
     */
    private static int returnState(int action) {
        // E.g. a failed action 9 returns to 68, the same screen a good answer leads to.
        switch (action) {
            case 7:
                return 83;
            case 8:
                return 66;
            case 11:
                return 93;
            case 13:
                return 91;
            case 14:
                return 96;
            case 9:
            case 10:
                return 68;
            default:
                return 1001;
        }
    }

    private void render() {
        // While the shell has a state change pending, nothing is drawn and the last frame stays on
        // screen.
        if (mode == 1 && controller.pendingState != -1) {
            return;
        }
        if (frame == null || frame.getWidth() != getWidth() || frame.getHeight() != getHeight()) {
            frame = Image.createImage(getWidth(), getHeight());
        }
        Graphics g = frame.getGraphics();
        Menu.fillGradient(g, 0, 0, getWidth(), getHeight(), 10397814, 12632627, 4);
        g.setFont(Font.getDefaultFont());
        // Soft-key bindings are cleared each pass; whatever is drawn next binds them, and the bar
        // below shows that binding.
        Resources.bindSoftKeys(-1, -1);
        if (mode == 0) {
            // E.g. a 240-pixel canvas at step 64 gives 200 * 64 / 127 = 100 pixels.
            int barWidth = (getWidth() - 40) * Math.min(loadStep, 127) / 127;
            g.setColor(0xF0D090);
            g.drawRect(20, getHeight() / 2 - 5, getWidth() - 40, 10);
            g.fillRect(20, getHeight() / 2 - 5, barWidth, 10);
        } else if (mode == 2) {
            game.paint(g);
        } else if (mode == 3) {
            SmsShareMenu.paint(g);
        } else if (mode == 4) {
            request.paint(g);
            // A finished request binds the left key to command 1; a running one binds the right
            // key to 5.
            Resources.bindSoftKeys(request.finished ? 1 : -1, request.finished ? -1 : 5);
        } else {
            if (controller.getState() == 1001) {
                Resources.enterMainMenu();
            }
            controller.draw(g);
        }
        // The game paints its own soft-key bar.
        if (mode != 2) {
            BaseScreen.paintSoftKeys(g, Resources.getSoftKey(0), Resources.getSoftKey(1), getWidth(), getHeight());
        }
        repaint();
        // serviceRepaints makes paint copy the frame before the next pass starts.
        serviceRepaints();
    }

    protected final void paint(Graphics g) {
        if (frame != null) {
            g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void requestRepaint() {
        repaint();
    }

    /**
     * Going to the background pauses the game, or shows the shell's resume screen on return.
     */
    protected final void hideNotify() {
        if (mode == 2) {
            game.onVisibility(true);
        } else if (mode == 1) {
            controller.showPausedIfIdle();
        }
    }

    protected final void keyPressed(int keyCode) {
        queueKey(keyCode);
    }

    protected final void keyRepeated(int keyCode) {
        queueKey(keyCode);
    }

    /**
     * A release travels in the queue as the key code plus 0x10000.
     */
    protected final void keyReleased(int keyCode) {
        // E.g. key 53 is queued as 65589.
        queueKey(keyCode + 0x10000);
    }

    /**
     * Synchronized because key callbacks come from the UI thread while nextKey runs on the loop
     * thread.
     */
    private synchronized void queueKey(int keyCode) {
        if (keyCount < keyQueue.length) {
            keyQueue[keyCount++] = keyCode;
        }
    }

    private synchronized int nextKey() {
        if (keyCount == 0) {
            return 0;
        }
        int key = keyQueue[0];
        // Shifts the rest forward so keys come out in the order they were queued.
        System.arraycopy(keyQueue, 1, keyQueue, 0, --keyCount);
        return key;
    }

    /**
     * The avatar from the record store "avatar", or a new one without a profile.
     */
    static LevelTrack loadPlayer() {
        LevelTrack player = new LevelTrack();
        player.setName("");
        byte[] data = Resources.readRecord("avatar");
        // With no record, the avatar stays a fresh one with an empty name.
        if (data != null) {
            player.loadState(new DataInputStream(new ByteArrayInputStream(data)));
        }
        return player;
    }

    /**
     * Puts the avatar back to a new one without a profile, keeping its pictures.
     */
    private static void resetPlayer() {
        // A blank avatar is written out and read into the existing DCTreat.player, so code that
        // holds that object sees the reset.
        LevelTrack fresh = new LevelTrack();
        fresh.setName("");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        fresh.saveState(new DataOutputStream(bos));
        DCTreat.player.loadState(new DataInputStream(new ByteArrayInputStream(bos.toByteArray())));
        savePlayer();
    }

    public static void savePlayer() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DCTreat.player.saveState(new DataOutputStream(bos));
        Resources.writeRecord("avatar", bos.toByteArray());
    }

    /**
     * A send runs on the loop's thread while the flow shows its own "sending" screen, so there is
     * no other busy display to raise or lower.
     */
    public static void beginBusy() {
    }

    public static void endBusy() {
    }

    /**
     * With visible true the game canvas goes back on the display; false leaves the display to the
     * screen that setCurrent shows.
     */
    public static void setVisible(boolean visible) {
        // With false, nothing is done here.
        if (visible) {
            setCurrent(instance);
        }
    }

    public static void setCurrent(Displayable d) {
        Display.getDisplay(midlet).setCurrent(d);
    }
}
