/*
 * Drives the game through one Engine instance shared by all tests, which JUnit runs in name order
 * a to f; each test starts where the previous one stopped, so b plays on inside the game a opened.
 * The helpers reach GameScreen through reflection on Engine's game field and advance it with
 * tick(20) and paint onto an off-screen 176 by 220 image. act is the only automatic player:
 * playUntil repeats it until the game shows a given mode, and the tests assert on modes, menu
 * texts and BridgeState fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game's jobs from the carousel's Play entry, in one program started from its descriptor: the
 * tutorial, a quick game, hot-seat, career (pairs and duel), the in-game menu, pause and continue
 * after a restart. The game is driven with the calls the program's loop makes (keyEvent, tick,
 * paint), on the test's thread with the loop stopped, so that its delays pass at once.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameFlowTest {
    static final int FIRE = StartTest.FIRE;
    static Image frame;

    @BeforeClass
    public static void startOffline() throws Exception {
        // Starts the whole program once from the offline descriptor; every test runs against that
        // single instance.
        StartTest.start("src/test/resources/offline.jad");
        frame = Image.createImage(176, 220);
    }

    static GameScreen game() throws Exception {
        return (GameScreen) StartTest.member(Engine.class, Engine.instance, "game");
    }

    /** From the carousel (loop running) into the game's main menu, then the loop is stopped. */
    static GameScreen openGame() throws Exception {
        // Waits for controller state 1001, fires the carousel entry, then polls up to 100 times 50
        // ms, about five seconds, for game state 4. Stopping the loop and sleeping 200 ms leaves
        // the game to the test's own tick and key calls, so two threads do not drive it at once.
        StartTest.waitFor(1001);
        StartTest.press(FIRE);
        for (int i = 0; i < 100 && (game() == null || game().getState() != 4); i++) {
            Thread.sleep(50);
        }
        Engine.instance.stop();
        Thread.sleep(200);
        assertEquals(0, game().getMode());
        return game();
    }

    /** Back to the carousel: the loop runs again and sees the closed game. */
    static void leaveGame() throws Exception {
        // The game must have closed itself first; the restarted loop then returns to state 1001.
        assertTrue(game().isClosed());
        Engine.instance.start();
        StartTest.waitFor(1001);
    }

    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            game().tick(20);
            game().paint(frame.getGraphics());
        }
    }

    /**
     * Eight frames before and after let pending delays pass; the code is sent as event kind 0 and
     * then 1.
     */
    static void key(int keyCode) throws Exception {
        frames(8);
        game().keyEvent(0, keyCode);
        game().keyEvent(1, keyCode);
        frames(8);
    }

    static BridgeState state() {
        return TableView.info;
    }

    /**
     * Moves the selection one step at a time toward row, at most 12 steps, then fires whatever is
     * selected. Example: selection 1 and row 4 give three DOWN presses, then FIRE.
     */
    static void choose(int row) throws Exception {
        Menu menu = game().menus[game().getMode()];
        for (int i = 0; i < 12 && menu.getSelectedIndex() != row; i++) {
            key(menu.getSelectedIndex() < row ? StartTest.DOWN : StartTest.UP);
        }
        key(FIRE);
    }

    /** One step of a player who presses on: passes the highest cards, plays the card offered. */
    static void act() throws Exception {
        GameScreen g = game();
        BridgeState s = state();
        switch (g.getMode()) {
            case 8:
            case 11:
                frames(10);
                break;
            case 9:
                // With three cards selected the right soft key confirms them; until then the
                // cursor goes to index cardCount minus 1 and FIRE selects that card.
                if (ArrayOps.size(g.selection) == 3) {
                    key(StartTest.RIGHT_SOFT);
                } else {
                    while (g.cursor != s.cardCount(BridgeState.declarer) - 1) {
                        key(StartTest.RIGHT);
                    }
                    key(FIRE);
                }
                break;
            case 10:
                if (BridgeState.isAllOpen()) {
                    // In the all-open tutorial trick n expects presets[0][n-1]; the cursor moves
                    // right until it rests on that card.
                    int card = GameScreen.presets[0][s.trickNumber - 1];
                    while (s.cardAt(BridgeState.declarer, g.cursor) != card) {
                        key(StartTest.RIGHT);
                    }
                }
                key(FIRE);
                break;
            default:
                frames(5);
                key(FIRE);
        }
    }

    /** Plays on until the game shows mode. */
    static void playUntil(int mode) throws Exception {
        // Bounded at 20000 steps; the assertion reports a game that did not get to mode.
        for (int i = 0; i < 20000 && game().getMode() != mode; i++) {
            act();
        }
        assertEquals(mode, game().getMode());
    }

    static String text(int mode, int row) throws Exception {
        return game().menus[mode].getText(row);
    }

    @Test
    public void a_theFirstChoicePlaysTheTutorialAndAWrongCardShowsItsGuide() throws Exception {
        openGame();
        key(FIRE);
        assertTrue(BridgeState.isAllOpen());
        playUntil(10);
        // One step right of the offered card plays a different card, which must open mode 17 with
        // the guide text and leave trick 1 unplayed.
        key(StartTest.RIGHT);
        key(FIRE);
        assertEquals(17, game().getMode());
        assertTrue(text(17, 0), text(17, 0).endsWith(GameScreen.labels[106]));
        assertEquals(1, state().trickNumber);
        playUntil(9);
        assertFalse(BridgeState.isAllOpen());
        assertEquals(-1, BridgeState.gameMode);
    }

    @Test
    public void b_aQuickGameRunsToTheFinalRankingAndPaysTheAvatar() throws Exception {
        // Read before the game that a left running is played out, so the rise checked at the end
        // comes from that game.
        int points = DCTreat.player.getTotalScore();
        playUntil(13);
        Menu scores = (Menu) StartTest.member(TableView.class, null, "panel");
        assertEquals("the score rows are placed for a panel of the whole screen", BaseScreen.screenHeight, scores.getHeight());
        playUntil(14);
        assertEquals(2, state().contractResult());
        int lowest = Math.min(Math.min(state().seatScore[0], state().seatScore[1]), Math.min(state().seatScore[2], state().seatScore[3]));
        // The ranking's first row must end with the lowest of the four seat scores.
        assertTrue(text(14, 0).endsWith(": " + lowest));
        key(FIRE);
        assertEquals(0, game().getMode());
        assertTrue(DCTreat.player.getTotalScore() > points);
    }

    @Test
    public void c_hotSeatHandsThePhoneOnAndReplaysTheLastTrick() throws Exception {
        // Row 4 opens mode 2; firing there starts a two-hand game with hidden hands, first shown
        // in mode 23.
        choose(4);
        assertEquals(2, game().getMode());
        key(FIRE);
        assertTrue(BridgeState.isHidden());
        assertEquals(2, BridgeState.handCount);
        assertEquals(23, game().getMode());
        playUntil(18);
        assertEquals(Resources.getString(32), text(18, 0));
        playUntil(14);
        key(FIRE);
        assertEquals(0, game().getMode());
    }

    @Test
    public void d_careerPairsAndDuelEndWithTheSettlementAndTheRankingList() throws Exception {
        // Variant 6 is expected to be the partnership game and 5 not; both start from row 3,
        // passing through mode 4 if it comes up.
        for (int variant = 6; variant >= 5; variant--) {
            choose(3);
            if (game().getMode() == 4) {
                key(FIRE);
            }
            assertEquals(3, game().getMode());
            key(StartTest.DOWN);
            // LEFT cycles the second row until its choice equals variant; the stake text in row 2
            // must then end with the needed trick count in angle brackets.
            while (game().menus[3].getChoice(1) != variant) {
                key(StartTest.LEFT);
            }
            String stake = ((String[][]) StartTest.member(Menu.class, game().menus[3], "lines"))[2][0];
            assertTrue(stake, stake.endsWith("< " + BridgeState.tricksNeeded + " >"));
            choose(0);
            assertEquals(7, game().getMode());
            int opponent = game().menus[7].getSelectedIndex();
            // The opponent is the selected row of mode 7; after FIRE seat 1 must hold
            // adjustedScoreOf that row.
            int expected = state().adjustedScoreOf(opponent);
            key(FIRE);
            assertEquals(expected, state().seatOrder[1]);
            assertEquals(variant, BridgeState.gameMode);
            assertEquals(variant == 6, BridgeState.isPartnership());
            playUntil(15);
            assertNotNull(game().openSave());
            key(FIRE);
            playUntil(19);
            key(FIRE);
            assertEquals(0, game().getMode());
        }
    }

    @Test
    public void e_theGameMenuHelpStatisticsPauseAndContinueAfterARestart() throws Exception {
        choose(2);
        playUntil(10);
        // Plays until trick 3, stopping at mode 10 each time, so the pause below falls in
        // mid-game.
        while (state().trickNumber < 3) {
            act();
            playUntil(10);
        }
        key(StartTest.RIGHT_SOFT);
        choose(1);
        assertEquals(GameScreen.labels[58], text(25, 0));
        key(StartTest.RIGHT_SOFT);
        key(StartTest.RIGHT_SOFT);
        assertEquals(10, game().getMode());
        // 49 is the MIDP key code of the 1 key; it must open mode 27, whose text is string 71
        // formatted with "25".
        key(49);
        assertEquals(27, game().getMode());
        assertEquals(Resources.format(Resources.getString(71), new String[] {"25"}), text(27, 0));
        key(StartTest.RIGHT_SOFT);

        // Pausing must give state 5 and offer continue; trick, hand and scores are copied to
        // compare after the restart.
        Engine.instance.hideNotify();
        assertEquals(5, game().getState());
        assertTrue(game().hasContinue());
        int trick = state().trickNumber;
        int[] hand = Arrays.copyOf(ArrayOps.elements(state().handCards[0]), state().cardCount(0));
        int[] scores = state().seatScore.clone();

        // A restart: the program's loop drops the game, and Play makes a new one that reads the stores.
        Field mode = Engine.class.getDeclaredField("mode");
        mode.setAccessible(true);
        mode.setInt(Engine.instance, 1);
        Field gameField = Engine.class.getDeclaredField("game");
        gameField.setAccessible(true);
        gameField.set(Engine.instance, null);
        Engine.instance.controller.setPendingState(1001);
        Engine.instance.start();
        openGame();
        // Row 1 must now show string 24, and choosing it resumes at mode 10 with the same trick,
        // hand and scores.
        assertEquals(Resources.getString(24), text(0, 1));
        choose(1);
        assertEquals(10, game().getMode());
        assertEquals(trick, state().trickNumber);
        assertTrue(Arrays.equals(hand, Arrays.copyOf(ArrayOps.elements(state().handCards[0]), state().cardCount(0))));
        assertTrue(Arrays.equals(scores, state().seatScore));

        // The tutorial again from the game menu; the saved game goes on after it.
        key(StartTest.RIGHT_SOFT);
        // Row 8 of the in-game menu replays the tutorial; at mode 24 all-open is off again and the
        // saved trick is still current.
        choose(8);
        assertTrue(BridgeState.isAllOpen());
        playUntil(24);
        assertFalse(BridgeState.isAllOpen());
        assertEquals(trick, state().trickNumber);
        key(StartTest.RIGHT_SOFT);
        playUntil(14);
        key(FIRE);
        assertFalse(game().hasContinue());
    }

    @Test
    public void f_aDamagedSaveGoesBackToTheMainMenu() throws Exception {
        // Four bytes starting with 1 are stored as progress; after leaving and reopening, row 1
        // must stay on the main menu with no continue offered.
        game().writeProgress(new byte[] {1, 0, 0, 0});
        game().stepMenuBack();
        leaveGame();
        openGame();
        choose(1);
        assertEquals(0, game().getMode());
        assertFalse(game().hasContinue());
        key(StartTest.RIGHT_SOFT);
        leaveGame();
    }
}
