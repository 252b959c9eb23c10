/*
 * Runs the menu layer of the game: it builds the Menu screens, loads the sprites in numbered
 * steps, turns key and pointer input into screen changes, and paints the current screen. The
 * `state` field holds the active screen id. Values below 1000 index the `screens` array, and 1000
 * and up are the carousel of title pages in `subMenus`. Any code that wants a new screen writes
 * `pendingState`; the next update call copies it into `state`, and handleKey and draw do nothing
 * while a switch is waiting. Before per-frame update and draw calls, loadStep must run from step 0
 * upward until its final step builds every screen. The sprite cache, layout bytes, carousel order
 * and choose flag are static and shared.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameController {
    /**
     * -1 means no screen is active; handleKey and showPausedIfIdle skip work in that case.
     */
    private int state = -1;
    /**
     * Holds a requested screen switch, or -1 when none is waiting. update applies it once and then
     * resets it to -1.
     */
    public int pendingState = -1;
    /**
     * The screen that showPausedIfIdle left when it switched to pause screen 99. Result 15 on that
     * screen returns to it.
     */
    public int lastState;

    /**
     * When set, the next screen switch keeps the new screen's selection instead of resetting it.
     * Results 5 and 15 set it, and any screen result or enterMenuState clears it.
     */
    private boolean busy;

    /**
     * Has 26 slots; load steps 1 and 2 fill some of them and leave the rest null. drawBackground
     * paints every non-null slot at one shared origin.
     */
    private Sprite[] backgrounds;

    /**
     * Holds one sprite per slot, 123 slots in all, indexed by sprite number. It is static, so a
     * sprite already loaded survives a new controller and a rerun of step 0.
     */
    private static Sprite[] spriteCache;
    /**
     * Holds the load state for each spriteCache slot. markSpriteNeeded moves a slot from 0 to 1.
     * The loading steps move 1 to 2 and 4 to 5, and releaseSprites clears only the slots at 2.
     */
    private byte[] spriteFlags;
    /**
     * Indexed by account level. buildScreens reads only indexes 1 to 4 as the progress-bar
     * divisor, so the 0 entry is never divided by.
     */
    public static int[] levelCosts = {0, 28500, 48000, 60000, 120000};
    /**
     * Indexed like levelCosts. The progress bar uses it instead of levelCosts when the account is
     * not registered or accountMode is 1.
     */
    public static int[] levelTimes = {0, 2700, 4500, 5600, 11100};
    /**
     * Indexed by carousel item id (0 to 13). buildMenus fills only the ids that can appear in
     * menuOrder, so the others stay null.
     */
    private String[] labels;
    /**
     * Lists carousel item ids in display order. menuIndex is a position in this array and in
     * subMenus.
     */
    private static byte[] menuOrder;
    private int menuIndex;
    /**
     * An action code for the caller. update moves it into currentAction and returns it;
     * queueAction and many result handlers set it.
     */
    private int pendingAction = 0;
    /**
     * Holds the value update returns. It takes each new pendingAction for one call and then drops
     * to 0 on the next call, because pendingAction is reset to 0 as it is taken.
     */
    private int currentAction = 0;
    /**
     * Indexed by screen id, with 107 slots. Only the screens of the section last built are
     * non-null, because buildScreens replaces the whole array each time.
     */
    private Menu[] screens;

    private static Image backgroundImage;
    /**
     * Cached from the canvas in the constructor and used as the default layout size for every
     * screen.
     */
    public static int screenWidth;
    public static int screenHeight;

    /**
     * The height left below the level-group screens for the player drawing. The final load step
     * sets it to the player height plus 20.
     */
    private int bottomY;

    /**
     * Names set by the caller through setSaveNames. buildPlayerMenu turns them into rows of screen
     * 67.
     */
    private String[] saveNames;
    /**
     * Update case 67 looks up a name here using the row id chosen on screen 67.
     */
    private String[] itemNames;
    /**
     * Up to three strings that go with the current action. The caller reads them through
     * getSelection; each handler overwrites only the entries it uses.
     */
    private String[] selectionArgs = new String[3];

    /**
     * For each of the five level groups, the row that holds the marked slot. It is kept across
     * rebuilds of the group screens.
     */
    private int[] savedIndices;

    /**
     * Resource ids for each sprite slot, read at load step 0. Slot 0 is never read and stays 0, so
     * the per-sprite steps skip it.
     */
    private int[] spriteIds;

    /**
     * Layout bytes loaded at step 1. applyLayout and LevelTrack.loadOffsets read them at fixed
     * entry indexes.
     */
    private static byte[] layoutData;

    /**
     * One title-only Menu per menuOrder entry, plus one spare slot left null.
     */
    private Menu[] subMenus;

    /**
     * A banner built at the final load step for registered accounts. It is painted only while
     * hasOverlay is true, and it hides once overlayTimer runs out.
     */
    private Menu overlay;
    private boolean overlayVisible;
    /**
     * Counts down by the elapsed value passed to each update call while the overlay is shown.
     */
    private int overlayTimer;

    /**
     * The name typed on screen 77, kept when action 6 is queued.
     */
    public static String enteredName;
    /**
     * The screen that was active when queueAction or a busy connection switched to dialog screen
     * 101. Result 5 on 101 switches back to it.
     */
    private int stateBeforeDialog;

    /**
     * Makes the registered-account increment of DCTreat.menuVisits happen at most once per
     * controller.
     */
    private boolean bonusGranted;
    /**
     * Set when screen 102 leads to screen 93. Leaving 93 with result 5 then returns to 102 once,
     * and later exits go to 82.
     */
    private boolean firstVisit;
    /**
     * Set while state 1000 runs: -1, or 5 or 6 depending on the account checks. Result 102 reads
     * it to pick what follows.
     */
    private int dialogChoice;
    private boolean notified;
    /**
     * Static so that a choose request from handleKey is still seen by update in the 1001 state.
     */
    private static boolean pendingChoose;
    /**
     * Half the player height plus 5. draw uses it for the gap and bars above the player on
     * level-group screens.
     */
    private int footerOffset;
    /**
     * Reported by isReady. The final load step sets it together with the first state 1000.
     */
    private boolean ready = true;

    /**
     * When set in online mode, buildScreens creates screens 76 and 77. Carousel item 3 then goes
     * to 76 one time and clears the flag.
     */
    public static boolean specialQueued;

    /**
     * Static, so the account check in state 1000 runs at most once per run of the program, even
     * across new controllers.
     */
    private static boolean firstRun = true;
    public static LevelTrack player;
    public static LevelTrack backupPlayer;
    private static boolean paintReady = true;

    /**
     * Reads the canvas size only once. Layouts done later with screenWidth and screenHeight do not
     * follow a canvas resize, though some calls read the canvas again directly.
     */
    public GameController() {
        screenWidth = ((Displayable) Resources.canvas).getWidth();
        screenHeight = ((Displayable) Resources.canvas).getHeight();
    }

    /**
     * The argument `which` is a carousel item id, or -1 for all sections. Ids 2 to 7 each build
     * the screens that their item leads to. The pause screen 99 and screens 46, 19, 20, 40, 41,
     * 76, 77 and 100 to 103 are built on every call when their conditions allow. The array is
     * replaced at the start, so screens built by an earlier call are discarded.
     */
    public final void buildScreens(int which) {
        screens = new Menu[107];
        if (which == -1 || which == 2) {
            buildSaveSlots();
        }

        if (which == -1 || which == 4) {
            // Screen 85 has 5 rows. Row 0 returns 511, which update sends to beginOnlineAction;
            // the ids of the other rows become the next state.
            screens[85] = createTitledScreen(0, 5, -2);
            if (DCTreat.onlineMode && DCTreat.accountMode != 1) {
                screens[85].setItem(0, 0, Resources.getString(351), (Image[]) null, 511);
            }
            // Command 0 goes on the left soft key and command 5 on the right. update handles code
            // 5 under case 5, which for most screens switches back to the screen or carousel page
            // they came from.
            screens[85].setCommand(0, 0);
            screens[85].setCommand(5, 1);
            screens[85].layout(screenWidth, screenHeight);
        }

        if (which == -1 || which == 3) {
            // Screen 68 rows return the ids 502, 41, 513, 69, 504, 66 and 507. Update case 68
            // handles the special ids and takes any other id as the next state.
            screens[68] = createTitledScreen(0, 8, 319);
            if (DCTreat.onlineMode) {
                if (DCTreat.messagingEnabled && DCTreat.accountMode != 1 && DCTreat.account.isRegistered()) {
                    screens[68].setItem(0, 0, Resources.getString(285), (Image[]) null, 502);
                }
                if (DCTreat.accountMode == 1) {
                    if ((ServiceRequest.baseUrl != null && ServiceRequest.baseUrl.length() > 0) || ServiceRequest.baseUrl == null) {
                        screens[68].setItem(1, 0, Resources.getString(369), (Image[]) null, 41);
                    }
                } else {
                    screens[68].setItem(2, 0, Resources.getString(372), (Image[]) null, 513);
                    // Message screens built by createScreen. The two last arguments pick the left
                    // and right commands, and 0 leaves that soft key without a command.
                    screens[98] = createScreen(373, 388, null, 2, 7);
                    screens[94] = createScreen(373, 382, null, 1, 0);
                    screens[95] = createScreen(373, 383, null, 1, 0);

                    // Screen 97 has two rows leading to screens 93 and 96. update sends result 515
                    // on this screen to screen 96 or to action 16.
                    screens[97] = new Menu();
                    screens[97].setup(0, 2, 0);
                    screens[97].setTitle(Resources.getString(373), (Image) null, 1);
                    screens[97].setItem(0, 0, Resources.getString(384), (Image[]) null, 93);
                    screens[97].setItem(1, 0, Resources.getString(385), (Image[]) null, 96);
                    screens[97].setCommand(0, 0);
                    screens[97].setCommand(5, 1);
                    screens[97].layout(screenWidth, screenHeight);

                    screens[93] = new Menu();
                    screens[93].setup(0, 3, 0);
                    screens[93].setTitle(Resources.getString(373), (Image) null, 1);
                    // Row 0 is a text field. When row 1 returns 510, update copies its text into
                    // selectionArgs[0] and sets action 11.
                    screens[93].setInputItem(0, 2, Resources.presetTexts[8 - 1], Resources.getString(348), null, 12, 0);
                    screens[93].setItem(1, 0, Resources.getString(347), (Image[]) null, 510);
                    screens[93].setCommand(0, 0);
                    screens[93].setCommand(5, 1);
                    screens[93].layout(screenWidth, screenHeight);

                    screens[96] = new Menu();
                    screens[96].setup(0, 3, 0);
                    screens[96].setTitle(Resources.getString(373), (Image) null, 1);
                    // Row 0 is a text field. When row 1 returns 514, update sends it as
                    // selectionArgs[1] with the player name in selectionArgs[0] and sets action
                    // 14.
                    screens[96].setInputItem(0, 3, "", Resources.getString(350), null, 4, 0);
                    screens[96].setItem(1, 0, Resources.getString(347), (Image[]) null, 514);
                    screens[96].setCommand(0, 0);
                    screens[96].setCommand(5, 1);
                    screens[96].layout(screenWidth, screenHeight);

                    screens[68].setItem(4, 0, Resources.getString(287), (Image[]) null, 504);
                    screens[68].setItem(5, 0, Resources.getString(286), (Image[]) null, 66);
                    // Screen 66 has a text field in row 0. Row 1 returns 503, and update then
                    // queues action 8 with that text.
                    screens[66] = createTitledScreen(0, 2, 286);
                    screens[66].setInputItem(0, 1, "", Resources.getString(289), null, 24, 0);
                    screens[66].setCommand(1, 0);
                    screens[66].setCommand(5, 1);
                    screens[66].setItem(1, 0, Resources.getString(286), (Image[]) null, 503);
                    screens[66].layout(screenWidth, screenHeight);
                    screens[38] = createScreen(291, 292, null, 2, 7);
                    // Builds screen 67 from the saveNames already set, so setSaveNames must be
                    // called before this section is built to get those rows.
                    buildPlayerMenu();
                }
            }
            screens[68].setItem(3, 0, Resources.getString(288), (Image[]) null, 69);
            screens[69] = new Menu();
            // Screen 69 shows statistics: the level strip in row 2, the progress bar in rows 3 and
            // 4, and the account code rows 5 and 6 when accountMode is not 1.
            screens[69].setup(1, 7, 1);
            if (DCTreat.accountMode != 1) {
                screens[69].setTitle(DCTreat.account.getDisplayName(), (Image) null, 1);
            } else {
                screens[69].setTitle(Resources.getString(363), (Image) null, 1);
            }
            // The first numLevels of the five icons use the lit image and the rest use the unlit
            // one. For example, level 3 shows three lit icons and two unlit ones.
            int numLevels = DCTreat.account.getLevel();
            // Sized for five icons with 2 pixels of spacing after each, plus 3 extra pixels of
            // height.
            Image levelStrip = Image.createImage((DCTreat.levelIconOn.getWidth() + 2) * 5, DCTreat.levelIconOn.getHeight() + 3);
            Graphics levelG = levelStrip.getGraphics();
            levelG.setColor(11712334);
            levelG.fillRect(0, 0, levelStrip.getWidth(), levelStrip.getHeight());
            // Drawing starts at the icon's pivot X, so the first icon's left edge lands at x 0 of
            // the strip.
            int levelX = DCTreat.levelIconOn.getPivotX();
            for (int levelIndex = 0; levelIndex < 5; levelIndex++) {
                if (levelIndex < numLevels) {
                    DCTreat.levelIconOn.draw(levelG, levelX, 0);
                } else {
                    DCTreat.levelIconOff.draw(levelG, levelX, 0);
                }
                levelX += DCTreat.levelIconOn.getWidth() + 2;
            }
            screens[69].setItem(2, 1, null, new Image[]{levelStrip}, 0);
            // The progress bar only exists from level 1 and while below the top level, which keeps
            // levelCosts and levelTimes from being read at their 0 entry or past index 4.
            if (numLevels > 0 && numLevels < 5) {
                screens[69].setItem(3, 1, Resources.getString(360), (Image[]) null, 0);

                Image timerStrip = Image.createImage(DCTreat.barEmpty.getWidth() + 2, DCTreat.barEmpty.getHeight() + 3);
                // The amount still missing for the next level. The bar shows how much of the
                // level's target has been covered.
                int cashRemaining = DCTreat.account.getTotal() - DCTreat.account.getCurrent();
                int barWidth;
                if (DCTreat.accountMode != 1 && DCTreat.account.isRegistered()) {
                    // Scales the covered part to barLength pixels. For example, with barLength
                    // 100, level 2 (cost 48000) and 12000 remaining: 100 * (48000 - 12000) / 48000
                    // = 75 pixels.
                    barWidth = (DCTreat.barLength * (levelCosts[numLevels] - cashRemaining)) / levelCosts[numLevels];
                } else {
                    barWidth = (DCTreat.barLength * (levelTimes[numLevels] - cashRemaining)) / levelTimes[numLevels];
                }
                Graphics timerG = timerStrip.getGraphics();
                timerG.setColor(11712334);
                timerG.fillRect(0, 0, timerStrip.getWidth(), timerStrip.getHeight());
                DCTreat.barEmpty.draw(timerG, DCTreat.barEmpty.getPivotX(), 0);
                // The clip limits the full bar to its first barWidth pixels, so it covers the
                // empty bar only up to the progress point.
                timerG.setClip(0, 0, barWidth, DCTreat.barEmpty.getHeight());
                DCTreat.barFull.draw(timerG, DCTreat.barEmpty.getPivotX(), 0);
                screens[69].setItem(4, 1, null, new Image[]{timerStrip}, 0);
            }
            if (DCTreat.accountMode != 1) {
                // Puts the account code into the format string so the user can read it on this
                // screen.
                screens[69].setItem(5, 1, Resources.format(
                        Resources.getString(359),
                        new String[]{DCTreat.account.accountCode}),
                        (Image[]) null, 0);
                screens[69].setItem(6, 1, Resources.getString(410), (Image[]) null, 0);
                // Command 29 on the left soft key makes update queue action 5.
                screens[69].setCommand(29, 0);
            }
            screens[69].setCommand(5, 1);
            screens[69].layout(screenWidth, screenHeight);
            if (DCTreat.linkEnabled) {
                screens[68].setItem(6, 0, Resources.getString(202), (Image[]) null, 507);
            }
            screens[68].setCommand(0, 0);
            screens[68].setCommand(5, 1);
            screens[68].layout(screenWidth, screenHeight);
        }
        if (which == -1 || which == 6) {
            screens[75] = createTitledScreen(0, 13, 311);
            // Pairs of resource ids, a row label followed by the page body. The loop reads only
            // the first six pairs.
            int[] promoPairs = {
                6, 5,
                8, 7,
                10, 9,
                12, 11,
                14, 13,
                16, 15,
                -2, -2,
                -2, -2,
                -2, -2,
                -2, -2
            };
            for (int promo = 0; promo < 6; ++promo) {
                // promo*2 gives the pair start, and since that is even, OR-ing it with 1 gives the
                // next index. For example, promo 2 uses entries 4 and 5, which are label 10 and
                // body 9.
                int promoIdx = promo << 1;
                int labelRes = promoPairs[promoIdx];
                int bodyRes = promoPairs[promoIdx | 1];
                String bodyText = Resources.getString(bodyRes);
                // A pair whose body text is null or empty gets neither a row nor a page, so screen
                // 26+promo stays null and no row can lead to it.
                if (bodyText != null && bodyText.length() > 0) {
                    screens[75].setItem(promo, 0, Resources.getString(labelRes), (Image[]) null, promo + 26);
                    screens[26 + promo] = createScreen(labelRes, -1, null, 0, 5);
                    screens[26 + promo].setItem(0, 1, bodyText, (Image[]) null, 0);
                    screens[26 + promo].layout(screenWidth, screenHeight);
                }
            }
            // Rows 10 to 12 lead to screens 23 to 25. Update case 75 uses the row id as the next
            // state, and result 5 on those screens returns to 75.
            screens[75].setItem(10, 0, Resources.getString(312), (Image[]) null, 23);
            if (DCTreat.onlineMode) {
                screens[23] = createScreen(312, 313, null, 0, 5);
            } else {
                screens[23] = createScreen(312, 314, null, 0, 5);
            }
            if (DCTreat.messagingEnabled && DCTreat.onlineMode) {
                screens[75].setItem(11, 0, Resources.getString(315), (Image[]) null, 24);
                screens[24] = createScreen(315, 316, null, 0, 5);
            }
            if (DCTreat.onlineMode) {
                screens[75].setItem(12, 0, Resources.getString(317), (Image[]) null, 25);
                screens[25] = createScreen(317, 318, null, 0, 5);
            }
            screens[75].layout(screenWidth, screenHeight);
            screens[75].setCommand(0, 0);
            screens[75].setCommand(5, 1);
        }
        if (which == -1 || which == 5) {
            // Screen 78 holds the sound choice in row 4, which returns 102, and row 8, which leads
            // to screen 37.
            screens[78] = createTitledScreen(0, 20, 211);
            addSoundChoice(screens[78]);
            screens[78].setItem(8, 0, Resources.getString(220), (Image[]) null, 37);
            if (DCTreat.onlineMode) {
                screens[37] = createScreen(221, 222, null, 2, 7);
            } else {
                screens[37] = createScreen(221, 223, null, 2, 7);
            }
            DealTemplate.reload();
            screens[78].layout(screenWidth, screenHeight);
            screens[78].setCommand(0, 0);
            screens[78].setCommand(5, 1);
        }
        if (which == -1 || which == 7) {
            // Row 0 fills the format string with an empty argument.
            screens[17] = new Menu();
            screens[17].setup(1, 3, 1);
            screens[17].setTitle(Resources.getString(281), (Image) null, 1);
            screens[17].setItem(0, 1,
                    Resources.format(
                    Resources.getString(282),
                    new String[]{""}),
                    (Image[]) null, 0);
            screens[17].setItem(1, 1, Resources.getString(283), (Image[]) null, 0);
            screens[17].setCommand(5, 1);
            screens[17].layout(screenWidth, screenHeight);
        }
        // Builds the setup flow for a player who is not locked yet. Screen 36 leads to 16 when
        // offline or to 80 when online, and screen 90 takes the name.
        if ( !DCTreat.player.isLocked() && screens[36] == null) {
            screens[36] = createScreen(305, 306, null, 1, 5);
            screens[16] = createTitledScreen(0, 3, 269);
            // Row 0 returns 501, which update turns into setGeneration with the chosen index. Row
            // 1 returns 500, which becomes setSubCode.
            screens[16].addChoice(0, Resources.getString(273), null, new String[]{Resources.getString(274), Resources.getString(275)}, null, 501);
            String[] joker2Answers = new String[]{Resources.getString(271), Resources.getString(272)};
            int canvasHeight = ((Displayable) Resources.canvas).getHeight();

            // Leaves room below the screen for the player drawing. For example, canvas height 320,
            // bottomY 60 and softKeyHeight 20 give 243.
            int y = canvasHeight - bottomY - Resources.softKeyHeight + 3;
            screens[16].addChoice(1, Resources.getString(270), null, joker2Answers, null, 500);
            screens[16].layout(screenWidth, y);
            // Command 10 on the right soft key is handled by update case 10, which finishes the
            // setup for state 16.
            screens[16].setCommand(4, 0);
            screens[16].setCommand(10, 1);
            if (DCTreat.onlineMode) {
                screens[90] = createTitledScreen(0, 1, 336);
                // handleKey reads this field when fire is pressed on screen 90 and accepts the
                // name only if it has at least 3 characters.
                screens[90].setInputItem(0, 0, null, Resources.getString(327), null, 12, 0);
                screens[90].layout(((Displayable) Resources.canvas).getWidth(), ((Displayable) Resources.canvas).getHeight());
                screens[90].setCommand(3, 0);
                screens[90].setCommand(5, 1);
                screens[80] = createTitledScreen(0, 2, 330);
                screens[80].setItem(0, 0, Resources.getString(331), (Image[]) null, 16);
                screens[80].setItem(1, 0, Resources.getString(332), (Image[]) null, 83);
                screens[80].layout(screenWidth, screenHeight);
                screens[80].setCommand(0, 0);
                screens[80].setCommand(5, 1);
                // Screen 83 has two text fields. Row 2 returns 509, which copies both fields into
                // selectionArgs and sets action 7.
                screens[83] = new Menu();
                screens[83].setup(0, 3, 0);
                screens[83].setTitle(Resources.getString(349), (Image) null, 1);
                screens[83].setInputItem(0, 0, "", Resources.getString(327), null, 12, 0);
                screens[83].setInputItem(1, 3, "", Resources.getString(350), null, 4, 0);
                screens[83].setItem(2, 0, Resources.getString(349), (Image[]) null, 509);
                screens[83].setCommand(0, 0);
                screens[83].setCommand(5, 1);
                screens[83].layout(screenWidth, screenHeight);
            }
        }
        // handleKey and result 6 switch to screen 46. On it, result 2 sets
        // Engine.instance.exitRequested and result 7 returns to state 1001.
        screens[46] = createScreen(213, 214, null, 2, 7);
        if (DCTreat.onlineMode &&( !DCTreat.account.isRegistered() || DCTreat.accountMode == 1)) {
            screens[40] = createScreen(307, 308, null, 2, 7);
            screens[41] = createScreen(307, 309, null, 2, 7);
        }
        if (DCTreat.onlineMode && specialQueued) {
            screens[76] = createScreen(325, 326, null, 2, 7);
            screens[77] = createTitledScreen(0, 2, 328);
            screens[77].setInputItem(0, 0, "", Resources.getString(356), null, 20, 0);
            screens[77].setItem(1, 0, Resources.getString(355), (Image[]) null, 504);
            screens[77].setCommand(1, 0);
            screens[77].setCommand(5, 1);
            screens[77].layout(screenWidth, screenHeight);
        }
        if (DCTreat.onlineMode) {
            screens[19] = createScreen(324, 299, null, 2, 7);
            screens[20] = createScreen(369, 298, null, 2, 7);
            screens[100] = createScreen(401, 402, null, 1, 0);
            screens[101] = createScreen(324, 404, null, 1, 5);
            screens[102] = createScreen(373, 405, null, 2, 7);
            screens[103] = createScreen(373, 227, null, 1, 0);
        }
        // The pause screen is rebuilt on every call because showPausedIfIdle may switch to it from
        // any section. Its command 15 returns to lastState.
        screens[99] = new Menu();
        screens[99].setup(1, 1, 3);
        screens[99].setItem(0, 1, Resources.getString(224), (Image[]) null, 0);
        screens[99].layout(screenWidth, screenHeight);
        screens[99].setCommand(15, 0);
        screens[99].setCommand(-1, 1);
    }

    public static void addSoundChoice(Menu screen) {
        // Row 4 returns 102 when changed. Update case 78 reads getChoice(4), then applies and
        // stores the setting.
        screen.addPresetChoice(4, Resources.getString(216), null, Resources.optionLabels, 5, 102);
    }

    /**
     * Builds a message screen with a title and an optional single text row; a body of -1 leaves
     * the row out. A command of 0 leaves that soft key unset.
     */
    public static Menu createScreen(int headerString, int bodyString, String[] answers, int leftCommand, int rightCommand) {
        Menu screen = createTitledScreen(1, 1, headerString);
        if (bodyString != -1) {
            screen.setItem(0, 1, Resources.getString(bodyString), (Image[]) null, 0);
        }
        screen.layout(screenWidth, screenHeight);
        if (rightCommand != 0) {
            screen.setCommand(rightCommand, 1);
        }
        if (leftCommand != 0) {
            screen.setCommand(leftCommand, 0);
        }
        return screen;
    }

    /**
     * One row per save name, except the name equal to the account's display name, which leaves its
     * row empty. The row id is the index into saveNames. The last two rows are fixed and return 89
     * and 505. For example, three names give five rows, and rows 3 and 4 are the fixed ones.
     */
    private void buildPlayerMenu() {
        int itemCount = 2;
        if (saveNames != null) {
            itemCount += saveNames.length;
        }
        screens[67] = createTitledScreen(0, itemCount, 293);
        if (saveNames != null) {
            for (int idx = 0; idx < saveNames.length; ++idx) {
                if ( !saveNames[idx].equals(DCTreat.account.getDisplayName())) {
                    screens[67].setItem(idx, 0, saveNames[idx], (Image[]) null, idx);
                }
            }
        }
        screens[67].setItem(itemCount - 2, 0, Resources.getString(297), (Image[]) null, 89);
        screens[67].setItem(itemCount - 1, 0, Resources.getString(358), (Image[]) null, 505);
        screens[67].setCommand(0, 0);
        screens[67].setCommand(5, 1);
        screens[67].layout(screenWidth, screenHeight);
        // Screen 89 is built with no heading and titled afterwards. Row 1 returns 504, which
        // queues action 9 with the typed text if it is not empty.
        screens[89] = createTitledScreen(0, 2, -1);
        screens[89].setTitle(Resources.getString(355), (Image) null, 1);
        screens[89].setInputItem(0, 0, "", Resources.getString(356), null, 24, 0);
        screens[89].setItem(1, 0, Resources.getString(355), (Image[]) null, 504);
        screens[89].setCommand(0, 0);
        screens[89].setCommand(5, 1);
        screens[89].layout(screenWidth, screenHeight);
    }

    /**
     * Rebuilds the five level-group screens 11 to 15 from the player's levels. Each level with a
     * non-empty name goes into its group's screen, and the level index becomes the row id. Levels
     * after getPreviousIndex are added checked; earlier ones are plain, and the group's current
     * slot is marked.
     */
    private void buildSaveSlots() {
        // Allocated only once, so the marked rows survive later rebuilds.
        if (savedIndices == null) {
            savedIndices = new int[5];
        }
        // Counts are incremented before use, so row 0 of each group screen is never filled. For
        // example, if group 2 holds levels 4 and 9 with previousIndex 6, level 4 goes to row 1 and
        // is marked when getSlot(2) is 4, and level 9 goes to row 2 checked.
        int[] slotCounts = new int[5];
        for (int groupIdx = 11; groupIdx < 16; groupIdx++) {
            screens[groupIdx] = createTitledScreen(0, 15, 0);
            screens[groupIdx].setTitle(LevelTrack.labelOf(groupIdx - 11), (Image) null, 1);
        }
        for (int slotIdx = 0; slotIdx < LevelTrack.getLevelCount(); slotIdx++) {
            String levelName;
            if ((levelName = DCTreat.player.getLevelName(slotIdx)).length() > 0) {
                int groupIdx = DCTreat.player.getSlotOfRow(slotIdx);
                slotCounts[groupIdx]++;
                if (slotIdx > DCTreat.player.getPreviousIndex()) {
                    screens[11 + groupIdx].setItem(slotCounts[groupIdx], 0, levelName, (Image[]) null, slotIdx);
                    screens[11 + groupIdx].setChecked(slotCounts[groupIdx], 1);
                } else {
                    if (DCTreat.player.getSlot(groupIdx) == slotIdx) {
                        savedIndices[groupIdx] = slotCounts[groupIdx];
                        screens[11 + groupIdx].setMarkedIndex(slotCounts[groupIdx]);
                    }
                    screens[11 + groupIdx].setItem(slotCounts[groupIdx], 0, levelName, (Image[]) null, slotIdx);
                }
            }
        }
        // Each group screen is laid out with the shortened height so the player drawing fits below
        // it. Command 10 on the right confirms through update case 10.
        for (int groupIdx = 11; groupIdx < 16; groupIdx++) {
            int canvasHeight = ((Displayable) Resources.canvas).getHeight();

            int y = canvasHeight - bottomY - Resources.softKeyHeight + 3;
            screens[groupIdx].layout(screenWidth, y);
            screens[groupIdx].setCommand(0, 0);
            screens[groupIdx].setCommand(10, 1);
        }
    }

    /**
     * style and rows are passed through to Menu.setup; a heading of -1 leaves the title
     * unset.
     */
    private static Menu createTitledScreen(int style, int rows, int heading) {
        // The third setup argument is fixed at 0 here, while screens set up directly pass 1 or 3.
        Menu screen = new Menu();
        screen.setup(style, rows, 0);
        if (heading != -1) {
            screen.setTitle(Resources.getString(heading), (Image) null, 1);
        }
        return screen;
    }

    /**
     * Does one part of the loading per call and returns the next step number. Step 0 reads the
     * sprite ids and marks the needed slots. Steps 1 and 2 load the backgrounds. Steps 3 to 125
     * load one sprite slot each, slot = step - 3. Step 126 or higher finishes by building all
     * screens and menus, and returns step + 1.
     */
    public final int loadStep(int step) {
        if (step == 0) {
            int resIdx;
            // Created only the first time. A later step 0 reuses the existing sprites.
            if (spriteCache == null) {
                spriteCache = new Sprite[123];
            }
            DCTreat.player.setImages(spriteCache);
            // Reads 122 ids for slots 1 to 122. An IOException stops the reading, and the
            // remaining ids stay 0, so those slots are skipped later.
            DataInputStream dis = Resources.openResource(262169);
            try {
                spriteIds = new int[123];
                spriteFlags = new byte[123];
                for (int spriteIdx = 1; spriteIdx < 123; spriteIdx++) {
                    spriteIds[spriteIdx] = dis.readInt();
                }
                dis.close();
            }
            catch (IOException error) {
                // empty catch block
            }
            for (resIdx = 0; resIdx < spriteCache.length; resIdx++) {
                if (spriteFlags[resIdx] != 3) continue;
                spriteCache[resIdx] = null;
                spriteFlags[resIdx] = 0;
            }
            // Passes this controller to LevelTrack.markSpritesNeeded, then marks the slots this
            // class uses itself. Only slots flagged 1 by this point are loaded by steps 3 to 125.
            LevelTrack.markSpritesNeeded(this);
            markSpriteNeeded(2);
            markSpriteNeeded(118);
            markSpriteNeeded(114);
            markSpriteNeeded(115);
            markSpriteNeeded(116);
            markSpriteNeeded(121);
            markSpriteNeeded(122);
            markSpriteNeeded(119);
            markSpriteNeeded(120);
        } else if (step == 1) {
            // Must run before step 2, which applies layouts from layoutData to the array allocated
            // here.
            layoutData = Resources.loadBytes(262168);
            backgrounds = new Sprite[26];
            // Each background takes its own entry in layoutData. Slots 7 and 8, and slots 9 and
            // 10, load the same resource with different layout entries.
            backgrounds[0] = new Sprite(Sprite.loadData(196642), false);
            backgrounds[0].applyLayout(layoutData, 0);
            backgrounds[1] = new Sprite(Sprite.loadData(196636), false);
            backgrounds[1].applyLayout(layoutData, 2);
            backgrounds[2] = new Sprite(Sprite.loadData(196635), false);
            backgrounds[2].applyLayout(layoutData, 11);
            backgrounds[7] = new Sprite(Sprite.loadData(196634), false);
            backgrounds[7].applyLayout(layoutData, 4);
            backgrounds[8] = new Sprite(Sprite.loadData(196634), false);
            backgrounds[8].applyLayout(layoutData, 8);
            backgrounds[9] = new Sprite(Sprite.loadData(65577), false);
            backgrounds[9].applyLayout(layoutData, 7);
            backgrounds[10] = new Sprite(Sprite.loadData(65577), false);
            backgrounds[10].applyLayout(layoutData, 9);
        } else if (step == 2) {
            DCTreat.account.loadSprites(spriteCache);
            backgrounds[4] = new Sprite(Sprite.loadData(196632), false);
            backgrounds[4].applyLayout(layoutData, 3);
            backgrounds[25] = new Sprite(Sprite.loadData(196630), false);
            backgrounds[25].applyLayout(layoutData, 5);
            backgrounds[3] = new Sprite(Sprite.loadData(196628), false);
            backgrounds[3].applyLayout(layoutData, 6);
            backgrounds[5] = new Sprite(Sprite.loadData(196626), false);
            backgrounds[5].applyLayout(layoutData, 1);
            backgrounds[6] = new Sprite(Sprite.loadData(196626), false);
            backgrounds[6].applyLayout(layoutData, 10);
        } else if (step < 126) {
            // Step 3 handles slot 0 and step 125 handles slot 122.
            int index = step - 3;
            do {
                // An empty id clears the slot and moves straight to the next step within the same
                // call, so one call can pass over a run of empty slots. For example, with slots 5
                // and 6 empty, a call with step 8 ends up loading slot 7 and returns 11.
                if (spriteIds[index] == -1 || spriteIds[index] == 0) {
                    ++step;
                    spriteCache[index] = null;
                    index = step - 3;
                    continue;
                }
                if (spriteIds[index] == -1) {
                    spriteCache[index] = null;
                    break;
                }
                // Slots 115 and 116 are built from three copies of the same data instead of a
                // single array.
                if (index == 115 || index == 116 || index == -1) {
                    if (spriteFlags[index] == 1 || spriteFlags[index] == 4) {
                        if (spriteCache[index] == null) {
                            short[] spriteData = Sprite.loadData(spriteIds[index]);
                            spriteCache[index] = new Sprite(new short[][]{spriteData, spriteData, spriteData}, index == -1);
                        }
                        // A slot flagged 1 becomes 2 and one flagged 4 becomes 5. releaseSprites
                        // later frees only the 2s.
                        if (spriteFlags[index] == 1) {
                            spriteFlags[index] = 2;
                            break;
                        }
                        spriteFlags[index] = 5;
                        break;
                    }
                    break;
                }
                // A slot that was never marked is not loaded. The step still counts, and the cache
                // entry keeps whatever it held.
                if (spriteFlags[index] != 1 && spriteFlags[index] != 4) break;
                // Among the slots that reach this line, only 119 to 122 are created with the
                // second Sprite argument true.
                boolean centered = index == -1 || index == -1 || index == 121 || index == 122 || index == 120 || index == 119 || index == -1 || index == -1 || index == -1;
                // A sprite already in the static cache is reused and only its flag moves forward.
                if (spriteCache[index] == null) {
                    spriteCache[index] = new Sprite(Sprite.loadData(spriteIds[index]), centered);
                }
                if (spriteFlags[index] == 1) {
                    spriteFlags[index] = 2;
                    break;
                }
                spriteFlags[index] = 5;
                break;
            } while (step != 126);
            // every remaining entry was empty: report the last step itself
            if (step == 126) {
                return step;
            }
        } else {
            // Player height 40, for example, gives bottomY 60 and footerOffset 25.
            bottomY = DCTreat.player.getHeight() + 20;
            footerOffset = (DCTreat.player.getHeight() >> 1) + 5;
            // Runs after every sprite step because buildMenus reads spriteCache[121] to size the
            // carousel.
            buildScreens(-1);
            buildMenus();
            // A state requested before loading finished is kept. Otherwise the controller starts
            // in state 1000, which runs the startup checks.
            if (pendingState == -1) {
                ready = true;
                pendingState = 1000;
            }
            menuIndex = 0;
            subMenus[menuIndex].resetSelection();
            // Registered accounts get a banner with their display name and level. It stays up for
            // 10000 units of the elapsed values passed to update.
            if (DCTreat.account.isRegistered()) {
                if (DCTreat.account.isRegistered()) {
                    overlay = null;
                    overlay = new Menu();
                    overlay.setup(1, 1, 1);
                    overlay.setTitle(
                            Resources.format(Resources.getString(367), new String[]{DCTreat.account.getDisplayName(), DCTreat.account.getLevel() + ""}),
                            (Image) null, 1);
                    overlay.layout(((Displayable) Resources.canvas).getWidth(), ((Displayable) Resources.canvas).getHeight());
                }
                overlayVisible = true;
                overlayTimer = 10000;
            }
        }
        // Every path except a run of empty slots that reaches step 126 returns the next step.
        ++step;
        return step;
    }

    /**
     * Fixes the carousel: items 0, 3, 2, 5, 6 and 7 always appear. Item 8 is added when
     * linkEnabled, 10 when messagingEnabled, and 4 when onlineMode. It then sets the page titles
     * and builds one title Menu per item.
     */
    public final void buildMenus() {
        int index = -1;
        // At most nine entries are written, so fourteen slots is enough.
        byte[] items = new byte[14];
        
        // The index starts at -1 and is raised before each write, so it ends on the last filled
        // slot. With every option off, the order is 0, 3, 2, 5, 6, 7 and the length is 6.
        index++;
        items[index] = 0;
        index++;
        items[index] = 3;
        index++;
        items[index] = 2;

        if (DCTreat.linkEnabled) {
            index++;
            items[index] = 8;
        }

        if (DCTreat.messagingEnabled) {
            index++;
            items[index] = 10;
        }
        index++;
        items[index] = 5;

        if (DCTreat.onlineMode) {
            index++;
            items[index] = 4;
        }
        index++;
        items[index] = 6;
        
        index++;
        items[index] = 7;
        
        menuOrder = new byte[index+1];
        for (int n = 0; n <= index; n++) {
            menuOrder[n] = items[n];
        }

        labels = new String[14];
        labels[0] = Resources.getString(277);
        labels[2] = Resources.getString(278);
        labels[3] = Resources.getString(279);
        labels[4] = Resources.getString(280);
        labels[7] = Resources.getString(281);
        labels[6] = Resources.getString(311);
        labels[5] = Resources.getString(211);

        if (DCTreat.linkEnabled) {
            labels[8] = Resources.getString(202);
        }

        if (DCTreat.messagingEnabled) {
            labels[10] = Resources.getString(205);
        }

        // Starts at the canvas width minus 1/16 of it. If sprite 121 is loaded, the width is also
        // limited to the canvas width minus twice that sprite's width. For example, canvas 240 and
        // a sprite 20 wide give min(225, 200) = 200.
        int menuWidth = ((Displayable) Resources.canvas).getWidth() - (((Displayable) Resources.canvas).getWidth() >> 4);
        if (spriteCache[121] != null) {
            menuWidth = Math.min(menuWidth, ((Displayable) Resources.canvas).getWidth() - (spriteCache[121].getWidth() << 1));
        } else {
            menuWidth = ((Displayable) Resources.canvas).getWidth() - (((Displayable) Resources.canvas).getWidth() >> 4);
        }

        subMenus = new Menu[menuOrder.length + 1];
        for (int m = 0; m < menuOrder.length; ++m) {
            subMenus[m] = new Menu();
            // Each page is only a title, laid out 100 pixels high. draw places it near the bottom
            // of the canvas.
            subMenus[m].setup(2, 1, 1);
            subMenus[m].setTitle(labels[menuOrder[m]], (Image) null, 1);
            subMenus[m].layout(menuWidth, 100);
        }
    }

    /**
     * Only moves a slot from 0 to 1. Slot 0, ids outside 1 to 122, and slots already flagged are
     * left unchanged, so repeated calls change nothing.
     */
    public final void markSpriteNeeded(int resId) {
        if (resId > 0 && resId < 123 && spriteFlags[resId] == 0) {
            spriteFlags[resId] = 1;
        }
    }

    /**
     * Input is ignored while a state switch is pending. On a level-group screen, two directional
     * actions cycle through groups 11 to 15 with wrap-around. In state 1001 the actions step the
     * carousel, a choose is queued for update, and a back or exit command leads to the exit screen
     * 46.
     */
    public final void handleKey(int eventType, int keyCode) {
        if (pendingState != -1) {
            return;
        }
        // Resources.mapKey maps the key to an action code. Codes 50, 52, 53, 54 and 56 are the
        // ones tested below.
        int action = Resources.mapKey(keyCode);
        // A fire press only counts as choosing for name entry when that key has no binding for
        // soft key 1.
        int choose = eventType == 0 && action == 53 ? 1 : 0;
        boolean firePressed = choose != 0 && Resources.findKeyBinding(keyCode, 1) == null;
        boolean backOrExit = false;
        // Event type 3 is a pointer event. Zone 0 counts as choose, and zones 2 and 3 count as
        // back or exit for state 1001.
        if (eventType == 3) {
            int zone = Resources.getPointerZone(keyCode);
            choose |= zone == 0 ? 1 : 0;
            backOrExit = zone == 2 || zone == 3;
        }
        if (state < 1000) {
            // Everything except a press of 52 or 54 on a level-group screen goes to the active
            // screen.
            if (eventType != 0 || !isLevelGroup(state)
                    || action != 52 && action != 54) {
                // On screen 90, fire or a pointer event with key code 1 submits the typed name. A
                // name shorter than 3 characters uses up the key without any effect.
                if (firePressed || eventType == 3 && keyCode == 1) {
                    if (state == 90) {
                        String name = screens[90].getText(0);
                        if (name.length() >= 3) {
                            onNameEntered(name);
                            return;
                        }
                    } else if (pendingAction != 19 && currentAction != 21 && state != -1) {
                        screens[state].handleKey(keyCode, eventType);
                    }
                } else if (pendingAction != 19 && currentAction != 21 && state != -1) {
                    screens[state].handleKey(keyCode, eventType);
                }
            } else {
                // Steps between groups 11 and 15 with wrap-around: action 54 on group 15 goes to
                // 11, and action 52 on group 11 goes to 15.
                int nextSlot = state;
                if (action == 54) {
                    if (++nextSlot > 15) {
                        nextSlot = 11;
                    }
                } else if (action == 52
                        && --nextSlot < 11) {
                    nextSlot = 15;
                }
                pendingState = nextSlot;
            }
        } else if (state == 1001) {
            // Only sets the flag; update in state 1001 performs the choice on its next call.
            if (choose != 0) {
                pendingChoose = true;
            } else if (eventType == 0) {
                if (action == 50) {
                    // Adding length - 1 before the modulo steps back one place without going
                    // negative. For example, index 0 with 6 items becomes 5.
                    menuIndex += menuOrder.length - 1;
                } else if (action == 56) {
                    ++menuIndex;
                }
                menuIndex %= menuOrder.length;
                // The new page starts from its first selection.
                subMenus[menuIndex].resetSelection();
            } else if (backOrExit) {
                pendingState = 46;
            }
        }
    }

    /**
     * Requests the carousel. When alreadyIndex is false, menuId is an item id searched for in
     * menuOrder, and an id not found leaves menuIndex unchanged. When it is true, menuId is used
     * directly as the position.
     */
    private void openMenu(int menuId, boolean alreadyIndex) {
        pendingState = 1001;
        if ( !alreadyIndex) {
            for (int mi = 0; mi < menuOrder.length; ++mi) {
                if (menuId != menuOrder[mi]) continue;
                menuIndex = mi;
                break;
            }
        } else {
            menuIndex = menuId;
        }
        subMenus[menuIndex].resetSelection();
    }

    /**
     * Screens 11 to 15 are the five group screens built by buildSaveSlots.
     */
    public static boolean isLevelGroup(int id) {
        return id >= 11 && id <= 15;
    }

    /**
     * Performs the carousel choice for the current page. It drops every screen, rebuilds only the
     * section for that item, and then sets the next state, so the target screen must belong to
     * that section or to the screens built on every call. Item 0 and items 8 to 10 stay in the
     * carousel and set an action instead.
     */
    private void enterMenuState() {
        busy = false;
        int menuId = menuOrder[menuIndex];
        screens = null;

        buildScreens(menuId);

        switch (menuId) {
            case 0: {
                int targetState = 1001;
                GameController gc = this;
                gc.pendingState = targetState;
                pendingAction = 1;
                return;
            }
            case 1: 
            case 2: {
                // A player who is not locked is sent to screen 36 first, here and in cases 3 and
                // 4, so the setup flow runs before these sections open.
                if (!DCTreat.player.isLocked()) {
                    int targetState = 36;
                    GameController gc2 = this;
                    gc2.pendingState = targetState;
                    return;
                }
                DCTreat.player.saveSlots();
                int targetState = 11;
                GameController gc = this;
                gc.pendingState = targetState;
                return;
            }
            case 3: {
                if (!DCTreat.player.isLocked()) {
                    int targetState = 36;
                    GameController gc2 = this;
                    gc2.pendingState = targetState;
                    return;
                }
                if (DCTreat.linkEnabled || DCTreat.onlineMode) {
                    if (DCTreat.accountMode == 1) {
                        int targetState = 68;
                        GameController gc2 = this;
                        gc2.pendingState = targetState;
                        return;
                    }
                    // Sends the user to screen 76 only once and then clears the flag.
                    if (specialQueued) {
                        int targetState = 76;
                        GameController gc = this;
                        gc.pendingState = targetState;
                        specialQueued = false;
                        return;
                    }
                    if (DCTreat.account.isRegistered()) {
                        int targetState = 68;
                        GameController gc = this;
                        gc.pendingState = targetState;
                        return;
                    }
                    int targetState = 41;
                    GameController gc = this;
                    gc.pendingState = targetState;
                    return;
                }
                int targetState = 69;
                GameController gc = this;
                gc.pendingState = targetState;
                return;
            }
            case 4: {
                if (!DCTreat.player.isLocked()) {
                    int targetState = 36;
                    GameController gc2 = this;
                    gc2.pendingState = targetState;
                    return;
                }
                // A registered online account queues action 12, which queueAction turns into
                // dialog 101 while the connection is busy. An unregistered account goes to 41, and
                // offline play goes to 85.
                if (DCTreat.onlineMode) {
                    if (DCTreat.account.isRegistered()) {
                        queueAction(12);
                        return;
                    }
                    int targetState = 41;
                    GameController gc = this;
                    gc.pendingState = targetState;
                    return;
                }
                int targetState = 85;
                GameController gc = this;
                gc.pendingState = targetState;
                return;
            }
            case 5: {
                int targetState = 78;
                GameController gc = this;
                gc.pendingState = targetState;
                return;
            }
            case 6: {
                int targetState = 75;
                GameController gc = this;
                gc.pendingState = targetState;
                return;
            }
            case 7: {
                int targetState = 17;
                GameController gc = this;
                gc.pendingState = targetState;
                return;
            }
            case 8: {
                openMenu(8, false);
                pendingAction = 3;
                return;
            }
            case 9: 
            case 10: {
                // Stores the share texts and stays on the carousel page for item 10 with action 2.
                showMessage(Resources.getString(203), Resources.getString(362));
                openMenu(10, false);
                pendingAction = 2;
            }
        }
    }

    /**
     * Runs once per frame. It applies any pending switch, updates the active screen or the
     * carousel and acts on its result, counts down the overlay, and then moves pendingAction into
     * currentAction. The return value is the action for the caller, or 0.
     */
    public final int update(int elapsed) {
        if (pendingState != -1) {
            int newState = pendingState;
            GameController gc = this;
            int oldState = state;
            gc.state = newState;
            // The first switch to the carousel for a registered account raises DCTreat.menuVisits,
            // up to 5.
            if (newState == 1001) {
                if (DCTreat.account.isRegistered() && !gc.bonusGranted) {
                    gc.bonusGranted = true;
                    if (DCTreat.menuVisits < 5) {
                        DCTreat.menuVisits++;
                    }
                }
                // When the visit count reaches exactly 5 and the account state is 0, the carousel
                // is replaced by screen 102 once. Raising the count to 6 stops this from happening
                // again.
                if (DCTreat.menuVisits == 5 && DCTreat.getAccountState() == 0) {
                    gc.state = 102;
                    DCTreat.menuVisits++;
                } else {
                    // Otherwise the carousel page starts its transition and Resources is told that
                    // the main menu is entered.
                    gc.subMenus[gc.menuIndex].startTransition();
                    Resources.enterMainMenu();
                    Resources.setChannel(0, 0);
                    Resources.setChannel(6, 0);
                }
            } else if (newState != oldState && (newState == 78 || newState == 37 || newState == 79)) {
                Resources.onOptionsScreen();
            }
            if (gc.state < 1000) {
                
                // A busy switch keeps the new screen's selection. The flag stays set on screen 78
                // and while action 2 is current, so the next switch keeps its selection as well.
                if (gc.busy) {
                    if (gc.state != 78 && gc.currentAction != 2) {
                        gc.busy = false;
                    }
                } else {
                    gc.screens[gc.state].resetSelection();
                }
                gc.screens[gc.state].startTransition();
                // Screen 90 always gets its input field activated, and any other screen does only
                // if hasInputField reports one.
                if (newState == 90) {
                    gc.screens[gc.state].setInputActive(true);
                } else if (gc.screens[gc.state].hasInputField()) {
                    gc.screens[gc.state].setInputActive(true);
                }
            }
            // Cleared only after the switch is fully applied, so draw and handleKey skip that
            // whole step.
            pendingState = -1;
        }
        if (state < 1000) {
            GameController gc = this;
            // A non-null result is a pair. result[0] 0 carries a command code matching the
            // setCommand values; 1 carries the id given to setItem, addChoice or addPresetChoice.
            int[] result = screens[gc.state].update(DCTreat.tick);
            if (result != null) {
                gc.busy = false;
            }
            if (result != null && result[0] == 0) {
                switch (result[1]) {
                    case 1: {
                        if (gc.state == 7) {
                            gc.pendingState = 68;
                            break;
                        }
                        if (gc.state == 36) {
                            if (DCTreat.onlineMode) {
                                gc.pendingState = 80;
                                break;
                            }
                            gc.pendingState = 16;
                            break;
                        }
                        if (gc.state == 101) {
                            gc.pendingAction = 22;
                            break;
                        }
                        // These screens ignore command 1. For any other screen not named above, it
                        // returns to the current carousel page.
                        if (gc.state == 83 || gc.state == 16 || gc.state == 82 || gc.state == 66 || gc.state == 89 || (gc.state >= 48 && gc.state <= 64)) break;
                        gc.openMenu(gc.menuIndex, true);
                        break;
                    }
                    case 2: {
                        if (gc.state == 46) {
                            Engine.instance.exitRequested = true;
                            break;
                        }
                        if (gc.state == 19) {
                            gc.queueAction(5);
                            break;
                        }
                        if (gc.state == 18) {
                            gc.queueAction(5);
                            break;
                        }
                        if (gc.state == 47) {
                            showMessage(
                                    Resources.format(
                                    Resources.getString(337),
                                    new String[]{DCTreat.account.accountCode}),
                                    Resources.format(
                                    Resources.getString(361),
                                    new String[]{DCTreat.account.accountCode}));
                            gc.openMenu(0, false);
                            gc.pendingAction = 2;
                            break;
                        }
                        // Turning down registration on these screens sets accountMode to 0, clears
                        // connectionBusy and sets action 6.
                        if (gc.state == 40 || gc.state == 41 || gc.state == 20) {
                            DCTreat.accountMode = 0;
                            DCTreat.connectionBusy = false;
                            gc.pendingAction = 6;
                            break;
                        }
                        if (gc.state == 37) {
                            gc.overlay = null;
                            gc.overlayVisible = false;
                            gc.pendingAction = 4;
                            break;
                        }
                        if (gc.state == 76) {
                            gc.pendingState = 77;
                            break;
                        }
                        if (gc.state == 102) {
                            gc.buildInfoScreen();
                            gc.firstVisit = true;
                            gc.pendingState = 93;
                        }
                        break;
                    }
                    // Marks busy so the destination keeps its selection, then chooses where to go
                    // from the current screen. Screens not listed return to the current carousel
                    // page.
                    case 5: {
                        gc.busy = true;
                        if (gc.state == 90) {
                            gc.pendingState = 16;
                            break;
                        }
                        if (gc.state == 78) {
                            gc.openMenu(gc.menuIndex, true);
                            gc.pendingAction = 21;
                            break;
                        }
                        if (gc.state == 17 || gc.state == 75) {
                            gc.openMenu(gc.menuIndex, true);
                            break;
                        }
                        if (gc.state == 89) {
                            gc.pendingState = 67;
                            break;
                        }
                        if (DCTreat.onlineMode && (gc.state == 67 || gc.state == 82 || gc.state == 69 || gc.state == 66)) {
                            gc.pendingState = 68;
                            break;
                        }
                        if (!DCTreat.onlineMode && gc.state == 69) {
                            if (!DCTreat.linkEnabled) {
                                gc.openMenu(gc.menuIndex, true);
                                break;
                            }
                            gc.pendingState = 68;
                            break;
                        }
                        if (gc.state == 97 || gc.state == 98) {
                            gc.pendingState = 82;
                            break;
                        }
                        if (gc.state == 96) {
                            gc.pendingState = 97;
                            break;
                        }
                        // With account state 0, the first exit after arriving from 102 goes back
                        // to 102 and later exits go to 82. Other account states go to 97.
                        if (gc.state == 93) {
                            if (DCTreat.getAccountState() == 0) {
                                if (gc.firstVisit) {
                                    gc.firstVisit = false;
                                    gc.pendingState = 102;
                                    break;
                                }
                                gc.pendingState = 82;
                                break;
                            }
                            gc.pendingState = 97;
                            break;
                        }
                        // The info pages 23 to 35 all return to the info list, screen 75.
                        if (gc.state == 23 || gc.state == 24 || gc.state == 25 || (gc.state >= 26 && gc.state <= 35)) {
                            gc.pendingState = 75;
                            break;
                        }
                        if (gc.state == 83) {
                            gc.pendingState = 80;
                            break;
                        }
                        if (gc.state == 92) {
                            gc.pendingState = 91;
                            break;
                        }
                        // Returns to the screen that queueAction or the busy-connection check
                        // left.
                        if (gc.state == 101) {
                            gc.pendingState = gc.stateBeforeDialog;
                            break;
                        }
                        if (gc.state == 91) {
                            gc.pendingAction = 23;
                            break;
                        }
                        gc.openMenu(gc.menuIndex, true);
                        break;
                    }
                    case 6: {
                        gc.pendingState = 46;
                        break;
                    }
                    case 7: {
                        if (gc.state == 46) {
                            gc.pendingState = 1001;
                            break;
                        }
                        if (gc.state == 37) {
                            gc.pendingState = 78;
                            break;
                        }
                        if (gc.state == 19 || gc.state == 20) {
                            gc.openMenu(gc.menuIndex, true);
                            gc.pendingAction = 20;
                            break;
                        }
                        // On 76, an unlocked player goes to 36 and an unregistered account to 41.
                        // A registered account causes no switch.
                        if (gc.state == 76) {
                            if (!DCTreat.player.isLocked()) {
                                gc.pendingState = 36;
                                break;
                            }
                            if (!DCTreat.account.isRegistered()) {
                                gc.pendingState = 41;
                            }
                            break;
                        }
                        if (gc.state == 102) {
                            gc.pendingState = 103;
                            break;
                        }
                        if (gc.state == 41) {
                            gc.pendingAction = 20;
                        }
                        gc.openMenu(gc.menuIndex, true);
                        break;
                    }
                    case 12: 
                    case 13: {
                        if (gc.state == 45) {
                            gc.pendingState = 41;
                            break;
                        }
                        if (gc.state == 82) {
                            gc.pendingState = 97;
                        }
                        break;
                    }
                    // Result 15 comes from the pause screen 99 and returns to lastState. A
                    // resumeAction of 12 also sets action 3. A resumeAction of 5 sets action 17
                    // and puts state at 85 right away, and the pending switch to lastState then
                    // follows.
                    case 15: {
                        gc.busy = true;
                        if (gc.state == 99) {
                            if (DCTreat.resumeAction == 12) {
                                gc.pendingAction = 3;
                                gc.pendingState = gc.lastState;
                                break;
                            }
                            if (DCTreat.resumeAction == 5) {
                                gc.pendingAction = 17;
                                gc.state = 85;
                            }
                            gc.pendingState = gc.lastState;
                            if (gc.lastState == 78 || gc.lastState == 37 || gc.lastState == 79 || gc.lastState == 105) break;
                        }
                        break;
                    }
                    // Action 5 is the one code queueAction never diverts to dialog 101.
                    case 29: {
                        gc.queueAction(5);
                        break;
                    }
                    // dialogChoice is set in state 1000: 5 queues action 5, 6 drops the account
                    // mode to 0 with action 6, and -1 does nothing.
                    case 102: {
                        if (gc.dialogChoice == 5) {
                            gc.queueAction(5);
                            break;
                        }
                        if (gc.dialogChoice != 6) break;
                        DCTreat.accountMode = 0;
                        DCTreat.connectionBusy = false;
                        gc.pendingAction = 6;
                        break;
                    }
                    // On screen 82 this code opens 93. For any other state, control falls into the
                    // confirm handling below.
                    case 30: {
                        if (gc.state == 82) {
                            gc.pendingState = 93;
                            break;
                        }
                        // falls through to the confirm handling below
                    }
                    case 10: 
                    case 28: {
                        // Finishing setup. Online without a stored name asks for one on screen 90.
                        // With a stored name, it is used first and cleared afterwards, and action
                        // 18 is set. Offline, the player is locked, the group screens are rebuilt,
                        // and the carousel returns.
                        if (gc.state == 16) {
                            if (DCTreat.onlineMode) {
                                if (DCTreat.pendingName == null) {
                                    gc.pendingState = 90;
                                    break;
                                }
                                gc.onNameEntered(DCTreat.pendingName);
                                DCTreat.pendingName = null;
                                gc.pendingAction = 18;
                                break;
                            }
                            DCTreat.player.lock(true);
                            gc.buildSaveSlots();
                            gc.openMenu(gc.menuIndex, true);
                            break;
                        }
                        // Leaving a group online after slots changed goes to screen 19 for a
                        // registered account or 20 otherwise; accountMode 1 skips both. Otherwise
                        // action 20 is set and the carousel returns.
                        if (GameController.isLevelGroup(gc.state)) {
                            if (DCTreat.onlineMode && DCTreat.player.slotsChanged() && DCTreat.account.isRegistered() && DCTreat.accountMode != 1) {
                                gc.pendingState = 19;
                                break;
                            }
                            if (DCTreat.onlineMode && DCTreat.player.slotsChanged() && DCTreat.accountMode != 1) {
                                gc.pendingState = 20;
                                break;
                            }
                            gc.pendingAction = 20;
                            gc.openMenu(gc.menuIndex, true);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            if (result != null && result[0] == 1) {
                if (gc.state >= 11 && gc.state <= 15) {
                    int setIdx = gc.state - 11;
                    // Only levels up to previousIndex that are not already the group's slot are
                    // taken; checked rows are ignored. For example, picking level 4 in group 2
                    // when getSlot(2) is 7 records 4, moves the mark to the selected row and
                    // stores that row in savedIndices.
                    if (result[1] <= DCTreat.player.getPreviousIndex() && result[1] != DCTreat.player.getSlot(setIdx)) {
                        DCTreat.player.setSlot(setIdx, result[1]);
                        int selected = gc.screens[gc.state].getSelectedIndex();
                        gc.savedIndices[gc.state - 11] = selected;
                        gc.screens[gc.state].setMarkedIndex(selected);
                        // Laid out again at the same size so the moved mark is drawn.
                        gc.screens[gc.state].layout(gc.screens[gc.state].getWidth(), gc.screens[gc.state].getHeight());
                        gc.screens[gc.state].startTransition();
                    }
                } else {
                    switch (gc.state) {
                        case 16: {
                            if (result[1] == 500) {
                                int choice = gc.screens[16].getChoice(1);
                                DCTreat.player.setSubCode(choice);
                                break;
                            }
                            if (result[1] != 501) break;
                            int choice = gc.screens[16].getChoice(0);
                            DCTreat.player.setGeneration(choice);
                            break;
                        }
                        case 83: {
                            if (result[1] != 509) break;
                            // Both fields go to the caller with action 7, which is set directly
                            // and so is not diverted to dialog 101.
                            gc.selectionArgs[0] = gc.screens[83].getText(0);
                            gc.selectionArgs[1] = gc.screens[83].getText(1);
                            gc.pendingAction = 7;
                            DCTreat.connectionBusy = false;
                            specialQueued = false;
                            break;
                        }
                        // Row 511 starts the online checks; any other row id becomes the next
                        // state.
                        case 85: {
                            if (result[1] == 511) {
                                gc.beginOnlineAction();
                                break;
                            }
                            gc.pendingState = result[1];
                            break;
                        }
                        case 89: {
                            // An empty name is ignored; otherwise action 9 is queued with that
                            // name.
                            if (result[1] != 504 || gc.screens[89].getText(0).length() <= 0) break;
                            gc.queueAction(9);
                            gc.selectionArgs[0] = gc.screens[89].getText(0);
                            break;
                        }
                        case 66: {
                            if (result[1] != 503) break;
                            gc.queueAction(8);
                            gc.selectionArgs[0] = gc.screens[66].getText(0);
                            break;
                        }
                        case 91: {
                            if (result[1] != 512) break;
                            gc.queueAction(13);
                            // The chosen row index goes to the caller as a decimal string.
                            gc.selectionArgs[0] = "" + gc.screens[91].getSelectedIndex();
                            break;
                        }
                        case 96: {
                            if (result[1] != 514) break;
                            gc.selectionArgs[0] = DCTreat.player.getName();
                            gc.selectionArgs[1] = gc.screens[96].getText(0);
                            gc.pendingAction = 14;
                            break;
                        }
                        case 93: {
                            if (result[1] != 510) break;
                            gc.selectionArgs[0] = gc.screens[93].getText(0);
                            gc.pendingAction = 11;
                            break;
                        }
                        case 77: {
                            if (result[1] != 504) break;
                            if (gc.screens[77].getText(0).length() > 0) {
                                gc.queueAction(6);
                                enteredName = gc.screens[77].getText(0);
                            }
                            break;
                        }
                        // Row 102 applies the new sound setting, stores it and plays a resource.
                        // Row 37 opens screen 37. Any other row reloads DealTemplate.
                        case 78: {
                            if (result[1] == 102) {
                                Resources.applySetting(gc.screens[78].getChoice(4));
                                Resources.storeSetting(gc.screens[78].getChoice(4));
                                Resources.playResource(65558, 1);
                                break;
                            }
                            if (result[1] == 37) {
                                gc.pendingState = 37;
                                break;
                            }
                            DealTemplate.reload();
                            break;
                        }
                        // Row 89 opens name entry and 505 queues action 10. Any other row is a
                        // save-name index and queues action 9 with itemNames at that index.
                        case 67: {
                            if (result[1] == 89) {
                                gc.pendingState = result[1];
                                break;
                            }
                            if (result[1] == 505) {
                                gc.queueAction(10);
                                break;
                            }
                            gc.queueAction(9);
                            gc.selectionArgs[0] = gc.itemNames[result[1]];
                            break;
                        }
                        case 75: {
                            gc.pendingState = result[1];
                            break;
                        }
                        case 97: 
                        case 79: {
                            // Row 515 opens screen 96 when the account state is 2 and queues
                            // action 16 otherwise. Other rows become the next state.
                            if (result[1] == 515) {
                                if (DCTreat.getAccountState() == 2) {
                                    gc.pendingState = 96;
                                    break;
                                }
                                gc.queueAction(16);
                                break;
                            }
                            gc.pendingState = result[1];
                            break;
                        }
                        case 74: 
                        case 68: {
                            // While the connection is busy, the player menu is replaced by dialog
                            // 101. Otherwise screen 67 is rebuilt from the current saveNames
                            // before switching to it.
                            if (result[1] == 504) {
                                if (DCTreat.connectionBusy) {
                                    gc.stateBeforeDialog = gc.state;
                                    gc.pendingState = 101;
                                    break;
                                }
                                gc.buildPlayerMenu();
                                gc.pendingState = 67;
                                break;
                            }
                            // Stores the share texts with the account code and sets action 2 while
                            // staying on 68.
                            if (DCTreat.messagingEnabled && result[1] == 502) {
                                showMessage(
                                        Resources.format(
                                        Resources.getString(337),
                                        new String[]{DCTreat.account.accountCode}),
                                        Resources.format(
                                        Resources.getString(361),
                                        new String[]{DCTreat.account.accountCode}));
                                gc.pendingState = 68;
                                gc.pendingAction = 2;
                                break;
                            }
                            if (DCTreat.linkEnabled && result[1] == 507) {
                                gc.pendingState = 68;
                                gc.pendingAction = 3;
                                break;
                            }
                            if (result[1] == 513) {
                                gc.buildInfoScreen();
                                gc.pendingState = 82;
                                break;
                            }
                            if (result[1] == 66) {
                                if (DCTreat.connectionBusy) {
                                    gc.stateBeforeDialog = gc.state;
                                    gc.pendingState = 101;
                                    break;
                                }
                                gc.pendingState = result[1];
                                break;
                            }
                            gc.pendingState = result[1];
                            break;
                        }
                        // Rows with id 0 are plain text and do nothing; any positive row id is the
                        // next screen.
                        default: {
                            if (result[1] <= 0) break;
                            gc.pendingState = result[1];
                        }
                    }
                }
            }
        } else {
            GameController gc = this;
            switch (gc.state) {
                // Runs once when entered. It checks the account at most once per program run and
                // sets dialogChoice, then opens the carousel at item 0 through the next switch.
                case 1000: {
                    String dialogText = null;
                    gc.dialogChoice = -1;
                    if (DCTreat.onlineMode && DCTreat.accountMode != 1) {
                        if (firstRun && !DCTreat.account.wasChecked()) {
                            if (DCTreat.account.check(true)) {
                                dialogText = Resources.getString(300);
                                Resources.getString(195);
                                gc.dialogChoice = 5;
                            } else {
                                DCTreat.account.setPending(false);
                            }
                            DCTreat.account.setChecked(true);
                        }
                        firstRun = false;
                    }
                    // An unregistered online player who is locked gets dialogChoice 6 on every
                    // second launch, when the launch count is even.
                    if (DCTreat.onlineMode && dialogText == null && DCTreat.player.isLocked() && DCTreat.accountMode != 1 && !DCTreat.account.isRegistered() && DealTemplate.getLaunchCount() % 2 == 0) {
                        Resources.getString(371);
                        Resources.getString(180);
                        gc.dialogChoice = 6;
                    }
                    gc.openMenu(0, false);
                    break;
                }
                case 1001: {
                    // The choice queued by handleKey runs here, after the page update, and the
                    // flag is then cleared so it runs once.
                    gc.subMenus[gc.menuIndex].update(DCTreat.tick);
                    if (pendingChoose) {
                        gc.enterMenuState();
                        pendingChoose = false;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // The overlay counts down only in carousel states. With 10000 units and elapsed 50, for
        // example, it lasts 200 updates.
        if (hasOverlay()) {
            overlay.update(DCTreat.tick);
            overlayTimer -= elapsed;
            if (overlayTimer <= 0) {
                overlayVisible = false;
            }
        }
        if (currentAction != pendingAction) {
            currentAction = pendingAction;
            pendingAction = 0;
            // Any new action except 0, 2, 3 and 17 sets state to -1. handleKey then sends no input
            // to a screen, showPausedIfIdle does nothing, and the caller has to request a state
            // again.
            if (currentAction != 3 && currentAction != 2 && currentAction != 0 && currentAction != 17) {
                state = -1;
            }
        }
        return currentAction;
    }

    /**
     * Makes sure the player is locked and the account is registered before queueing action 12.
     * Screens 36 and 40 handle the missing parts.
     */
    private void beginOnlineAction() {
        if (!DCTreat.player.isLocked()) {
            pendingState = 36;
            return;
        }
        if (!DCTreat.account.isRegistered()) {
            pendingState = 40;
            return;
        }
        queueAction(12);
    }

    /**
     * Lets the caller request a screen, which the next update applies.
     */
    public final void setPendingState(int pendingState) {
        this.pendingState = pendingState;
    }

    public final void draw(Graphics g) {
        // Skips the frame between a request and update applying it.
        if (pendingState != -1) {
            return;
        }
        // Carousel states above 1000 paint the background. Except in states 1003 to 1005, they
        // also paint the current page centered horizontally 20 pixels above the bottom, with
        // sprite 120 above and sprite 119 below its center.
        if (state > 1000) {
            drawBackground(g);
            if (state != 1003 && state != 1004 && state != 1005) {
                int menuWidth = subMenus[menuIndex].getWidth();
                int menuHeight = subMenus[menuIndex].getContentHeight();
                // The subtraction binds before the shift. For example, canvas 240 and page 200
                // give x 20.
                int menuXPos = ((Displayable) Resources.canvas).getWidth() - menuWidth >> 1;
                int menuYPos = ((Displayable) Resources.canvas).getHeight() - 20 - menuHeight;
                DealTemplate.drawBorder(g, menuXPos, menuYPos, menuWidth, subMenus[menuIndex].getContentHeight());
                subMenus[menuIndex].paint(g, menuXPos, menuYPos);
                spriteCache[120].draw(g, menuXPos + (menuWidth >> 1), menuYPos - 2);
                spriteCache[119].draw(g, menuXPos + (menuWidth >> 1), menuYPos + menuHeight + 2);
            }
        } else if (isLevelGroup(state) || state == 16) {
            Graphics graphics = g;
            int height = screens[state].getHeight();
            int y = ((Displayable) Resources.canvas).getHeight() - height - Resources.softKeyHeight;
            int width = ((Displayable) Resources.canvas).getWidth();

            boolean isSaveScreen = state >= 11 && state <= 15;
            int iconX = ((Displayable) Resources.canvas).getWidth() / 5;
            // For example, bottomY 60 and footerOffset 25 give footerY 53, a 3-pixel bar at y 28,
            // and a filled band from y 23 that is 20 pixels high.
            int footerY = bottomY - 7;
            int bodyY = footerY - footerOffset - 5;
            if ( !paintReady) {
                paintReady = true;
            }
            Menu.fillGradient(graphics, 0, 0, ((Displayable) Resources.canvas).getWidth(),
                    ((Displayable) Resources.canvas).getHeight(), 12285730, 10699793, 4);
            g.setColor(196, 119, 35);
            g.fillRect(0, footerY - footerOffset,
                    ((Displayable) Resources.canvas).getWidth(), 3);
            g.fillRect(0, bodyY, ((Displayable) Resources.canvas).getWidth(), footerOffset - 5);
            if (isSaveScreen || state == 16) {
                spriteCache[2].draw(graphics, iconX, footerY);
                DCTreat.player.paint(graphics, iconX, footerY, false);
            }
            if (state >= 11 && state <= 15) {
                // Draws the group label from sprite 114 at frame groupIndex, inset from the right
                // edge by sprite 122's width. labelX then moves to the label's left edge for
                // sprite 121 and to its right edge for sprite 122. rowY moves to the label's
                // vertical center.
                int slotIdx = state - 11;
                int rightX = 0 + width;
                int rowY = y - 3;
                int labelX = rightX - spriteCache[122].getWidth();
                spriteCache[114].setFrame(slotIdx);
                spriteCache[114].draw(graphics, labelX, rowY);
                labelX -= spriteCache[114].getPivotX();
                rowY = rowY - spriteCache[114].getPivotY()
                        + (spriteCache[114].getHeight() >> 1);
                spriteCache[121].draw(graphics, labelX, rowY);
                labelX += spriteCache[114].getWidth();
                spriteCache[122].draw(graphics, labelX, rowY);
            }
            drawFrame(graphics, 0, y, width, height, 0);
            screens[state].paint(graphics, 0, y);
        } else {
            // Every other screen is centered on both axes inside a gradient frame.
            Graphics graphics = g;
            int boxWidth = screens[state].getWidth();
            int boxHeight = screens[state].getHeight();
            int xPos = ((Displayable) Resources.canvas).getWidth() - boxWidth >> 1;
            int yPos = ((Displayable) Resources.canvas).getHeight() - boxHeight >> 1;
            GameController.drawFrame(graphics, xPos, yPos, boxWidth, boxHeight, 0);
            screens[state].paint(graphics, xPos, yPos);
        }
        // The overlay spans the full width at the top of the canvas, over whatever was painted
        // before it.
        if (hasOverlay()) {
            DealTemplate.drawBorder(g, 0, 0, ((Displayable) Resources.canvas).getWidth(), overlay.getContentHeight());
            overlay.paint(g, 0, 0);
        }
    }

    public final boolean hasOverlay() {
        // Shown only in carousel states; isInMenu is also true for state -1.
        return overlayVisible && !isInMenu();
    }

    public final void drawBackground(Graphics g) {
        // Centers backgrounds[0] on the canvas, minus its own offset and 15 pixels higher. Every
        // background slot is then drawn at this same origin.
        int originX = (((Displayable) Resources.canvas).getWidth() - backgrounds[0].getWidth() >> 1) - backgrounds[0].getOffsetX();
        int originY = (((Displayable) Resources.canvas).getHeight() - backgrounds[0].getHeight() >> 1)
                - backgrounds[0].getOffsetY() - 15;
        // A gradient fills the canvas first when the main background is smaller than the canvas or
        // ends above its bottom edge.
        if (backgrounds[0].getWidth() < ((Displayable) Resources.canvas).getWidth() || backgrounds[0].getHeight() < ((Displayable) Resources.canvas).getHeight() || originY + backgrounds[0].getHeight() + backgrounds[0].getOffsetY() < ((Displayable) Resources.canvas).getHeight()) {
            Menu.fillGradient(g, 0, 0, ((Displayable) Resources.canvas).getWidth(), ((Displayable) Resources.canvas).getHeight(), 12285730, 10699793, 4);
        }
        for (int i = 0; i < backgrounds.length; ++i) {
            if (backgrounds[i] == null) continue;
            backgrounds[i].draw(g, originX, originY);
        }
        // The layout entry for each of up to four tracks. Tracks 2 and 3 are drawn lit.
        int[] prizeDataIndices = new int[]{8, 4, 7, 9};
        for (int levelIdx = 0; levelIdx < DCTreat.account.getTrackCount() && levelIdx < 4; levelIdx++) {
            LevelTrack track;
            if ((track = DCTreat.account.getTrack(levelIdx)) == null) continue;
            boolean isLit = levelIdx >= 2;
            // The offsets are loaded just for this paint and reset afterwards, so the track does
            // not keep them.
            track.loadOffsets(layoutData, prizeDataIndices[levelIdx]);
            track.paint(g, originX, originY, isLit);
            track.resetOffsets();
        }
        backgrounds[25].draw(g, originX, originY);
    }

    private static void drawFrame(Graphics g, int x, int y, int w, int h, int tintColor) {
        // Paints the gradient and then the border over it.
        Menu.fillGradient(g, x, y, w, h, 10397814, 12632627, 4);
        DealTemplate.drawBorder(g, x, y, w, h);
    }

    /**
     * Frees only the sprites loaded from flag 1, which returns them to flag 0; slots at flag 5 are
     * kept. Backgrounds are dropped as well, so drawBackground must not run until load step 1 has
     * run again.
     */
    public final void releaseSprites() {
        for (int i = 0; i < spriteCache.length; ++i) {
            if (spriteFlags[i] != 2 || spriteCache[i] == null) continue;
            spriteCache[i] = null;
            spriteFlags[i] = 0;
        }
        backgroundImage = null;
        backgrounds = null;
    }

    public final void setSaveNames(String[] names) {
        // Read by buildPlayerMenu the next time screen 67 is built.
        saveNames = names;
    }

    public final void setItemNames(String[] names) {
        itemNames = names;
    }

    public final String[] getSelection() {
        // Returns the shared array itself, so later selections overwrite what the caller holds.
        return selectionArgs;
    }

    public final boolean isInMenu() {
        return state < 1000;
    }

    public final int getState() {
        return state;
    }

    public final boolean isReady() {
        return ready;
    }

    public final void buildHighScores(Hashtable scores, Hashtable ranks) {
        // Creates one row per entry. ranks must hold the keys "0" up to size-1, and each maps to a
        // key in scores whose table stores the label under "tl". Every row returns 512, which
        // update turns into action 13 with the selected index.
        int rankCount = ranks.size();
        screens[91] = new Menu();
        screens[91].setup(0, rankCount, 0);
        screens[91].setTitle(Resources.getString(351), (Image) null, 1);
        for (int i = 0; i < rankCount; ++i) {
            Hashtable entry = (Hashtable) scores.get(ranks.get("" + i));
            screens[91].setItem(i, 0, (String) entry.get("tl"), (Image[]) null, 512);
        }
        screens[91].setCommand(0, 0);
        screens[91].setCommand(5, 1);
        screens[91].layout(screenWidth, screenHeight);
    }

    /**
     * Shows table `key`. Its "td" rows form a header row, searched for a "rank" column, followed
     * by data rows joined into single text lines.
     */
    public final void buildTableScreen(Hashtable tables, String key) {
        Hashtable table = (Hashtable) tables.get(key);
        String[][] data = (String[][]) table.get("td");
        screens[92] = new Menu();
        screens[92].setup(1, data.length + 1, 0);
        screens[92].setTitle((String) table.get("tl"),
                (Image) null, 1);
        int rankColumn = -1;
        for (int colIndex = 0; colIndex < data[0].length; ++colIndex) {
            if ( !data[0][colIndex].equals("rank")) continue;
            rankColumn = colIndex;
            break;
        }
        int lastRank = 1;
        int displayedItemCount = 0;
        boolean skippedLow = false;
        for (int rowIndex = 1; rowIndex < data.length; ++rowIndex) {
            String rowText = "";
            // Joins the cells: the rank cell ends with ". ", the second-to-last with ": ", the
            // last with nothing, and the rest with a space. For example, rank 3, name Ann and
            // score 500 give "3. Ann: 500".
            for (int colIndex = 0; colIndex < data[rowIndex].length; ++colIndex) {
                if (colIndex == rankColumn) {
                    rowText = rowText + data[rowIndex][colIndex] + ". ";
                    continue;
                }
                if (colIndex == data[rowIndex].length - 2) {
                    rowText = rowText + data[rowIndex][colIndex] + ": ";
                    continue;
                }
                if (colIndex == data[rowIndex].length - 1) {
                    rowText = rowText + data[rowIndex][colIndex];
                    continue;
                }
                rowText = rowText + data[rowIndex][colIndex] + " ";
            }
            // Adds a single "..." row the first time a rank jumps by more than one from the
            // previous row. Ranks 1, 2, 3 and 17, for example, get "..." before 17. Rank cells
            // must parse as integers.
            if (rankColumn > -1 && !skippedLow) {
                int currentRank;
                if ((currentRank = Integer.parseInt(data[rowIndex][rankColumn])) > lastRank + 1) {
                    screens[92].setItem(displayedItemCount++, 1, "...",
                            (Image[]) null, 0);
                    skippedLow = true;
                }
                lastRank = currentRank;
            }
            screens[92].setItem(displayedItemCount++, 1, rowText,
                    (Image[]) null, 0);
        }
        screens[92].setCommand(5, 1);
        screens[92].layout(screenWidth, screenHeight);
    }

    /**
     * Rebuilds screen 82 with name, user id, score, total and a status line. The account state
     * picks the left command: 30 leads to screen 93, 12 leads to screen 97, and state 3 gets none.
     */
    public final void buildInfoScreen() {
        screens[82] = new Menu();
        screens[82].setup(1, 5, 0);
        screens[82].setTitle(Resources.getString(372), (Image) null, 1);
        String nameLabel = Resources.format(Resources.getString(374), new String[]{DCTreat.player.getName()});
        screens[82].setItem(0, 1, nameLabel,
                (Image[]) null, 0);
        String userIdLabel;
        // User ids shorter than 4 characters show resource string 389 instead.
        if (DCTreat.getUserId().length() < 4) {
            userIdLabel = Resources.format(Resources.getString(375), new String[]{Resources.getString(389)});
        } else {
            userIdLabel = Resources.format(Resources.getString(375), new String[]{DCTreat.getUserId() + ""});
        }
        screens[82].setItem(1, 1, userIdLabel,
                (Image[]) null, 0);
        String highScoreLabel = Resources.format(Resources.getString(376), new String[]{DCTreat.player.getScore() + ""});
        screens[82].setItem(2, 1, highScoreLabel,
                (Image[]) null, 0);
        String treatsLabel = Resources.format(Resources.getString(377), new String[]{DCTreat.player.getTotalAccrued() + ""});
        screens[82].setItem(3, 1, treatsLabel,
                (Image[]) null, 0);
        switch (DCTreat.getAccountState()) {
            case 0: {
                // The Java literal "\\n" adds the two characters backslash and n, not a newline
                // character.
                screens[82].setItem(4, 1, "\\n" + Resources.getString(378),
                        (Image[]) null, 0);
                screens[82].setCommand(30, 0);
                break;
            }
            case 1: 
            case 2: {
                screens[82].setItem(4, 1, "\\n" + Resources.getString(379),
                        (Image[]) null, 0);
                screens[82].setCommand(12, 0);
                break;
            }
            case 3: {
                screens[82].setItem(4, 1, "\\n" + Resources.getString(380),
                        (Image[]) null, 0);
            }
        }
        screens[82].setCommand(5, 1);
        screens[82].layout(screenWidth, screenHeight);
    }

    /**
     * Locks the player under the new name and rebuilds the group screens. The flow then continues
     * at beginOnlineAction when menuIndex is 4, and at enterMenuState for the current page
     * otherwise.
     */
    private void onNameEntered(String name) {
        DCTreat.player.lock(true);
        DCTreat.player.setName(name);
        buildSaveSlots();
        if (menuIndex == 4) {
            beginOnlineAction();
            return;
        }
        enterMenuState();
    }

    public final void showPausedIfIdle() {
        // Does nothing on the pause screen, with a pause already requested, or when no state is
        // set. Otherwise the current state is remembered so that result 15 can return to it.
        if (state != 99 && state != -1 && pendingState != 99) {
            notified = false;
            lastState = state;
            pendingState = 99;
        }
    }

    private void queueAction(int actionId) {
        // While the connection is busy, any action except 5 is dropped and dialog 101 opens,
        // remembering the current screen to return to.
        if (DCTreat.connectionBusy && actionId != 5) {
            stateBeforeDialog = state;
            pendingState = 101;
            return;
        }
        pendingAction = actionId;
    }

    /**
     * Drops the carousel and every screen except a rebuilt pause screen 99. The final load step
     * has to run again before any other screen can be shown.
     */
    public final void reset() {
        labels = null;
        subMenus = null;
        screens = new Menu[107];
        screens[99] = new Menu();
        screens[99].setup(1, 1, 3);
        screens[99].setItem(0, 1, Resources.getString(224), (Image[]) null, 0);
        screens[99].layout(screenWidth, screenHeight);
        screens[99].setCommand(15, 0);
        screens[99].setCommand(-1, 1);
    }

    private static void showMessage(String body, String confirmation) {
        // Only stores both texts in SmsShareMenu. Callers then set action 2 so that the caller
        // acts on them.
        SmsShareMenu.setDefaultMessage(body);
        SmsShareMenu.setMessageText(confirmation);
    }
}
