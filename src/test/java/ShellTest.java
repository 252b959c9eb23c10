/*
 * Drives the offline carousel from the offline descriptor. StartTest.start only reads a descriptor
 * when it starts the program, so an engine already running in the JVM keeps its own.
 * profileAndWardrobe makes and locks an avatar when none is locked, so each test can run alone or
 * after the others. open steps the carousel by the controller's menuIndex. The tests cover the
 * wardrobe's unlocked choices and the worn mark, the player card, help and about, the stored sound
 * setting and reset, and how points unlock items.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shell's offline jobs from the carousel (descriptor with the online switches off): the
 * avatar's profile and wardrobe, the player card, settings with reset, help and about; and the
 * avatar's unlocking by points.
 */
public class ShellTest {
    static final int PROFILE = 1;
    static final int WARDROBE = 2;
    static final int SETTINGS = 4;
    static final int HELP = 5;
    static final int ABOUT = 6;

    @BeforeClass
    public static void startOffline() throws Exception {
        StartTest.start("src/test/resources/offline.jad");
    }

    /**
     * Presses DOWN until the controller's private menuIndex equals entry, then FIRE. entry must be
     * an index the carousel reaches, or the loop does not end.
     */
    static void open(int entry) throws Exception {
        while (((Integer) StartTest.member(GameController.class, Engine.instance.controller, "menuIndex")).intValue() != entry) {
            StartTest.press(StartTest.DOWN);
        }
        StartTest.press(StartTest.FIRE);
    }

    static void profileAndWardrobe() throws Exception {
        // An avatar already locked by an earlier test is kept as it is.
        if (DCTreat.player.isLocked()) {
            return;
        }
        open(WARDROBE);
        // Without an avatar, the wardrobe entry shows 36. The left soft key leads to the editor at
        // 16, where RIGHT, DOWN, RIGHT set generation 1, and the right soft key saves and locks
        // the avatar.
        StartTest.waitFor(36);
        StartTest.press(StartTest.LEFT_SOFT);
        StartTest.waitFor(16);
        StartTest.press(StartTest.RIGHT);
        StartTest.press(StartTest.DOWN);
        StartTest.press(StartTest.RIGHT);
        assertEquals(1, DCTreat.player.getGeneration());
        StartTest.press(StartTest.RIGHT_SOFT);
        StartTest.waitFor(1001);
        assertTrue(DCTreat.player.isLocked());
    }

    @Test
    public void profileThenWardrobeKeepsOnlyUnlockedChoices() throws Exception {
        profileAndWardrobe();
        open(WARDROBE);
        StartTest.waitFor(11);
        StartTest.press(StartTest.LEFT);
        StartTest.waitFor(15);
        StartTest.press(StartTest.RIGHT);
        StartTest.waitFor(11);
        int before = DCTreat.player.getSlot(0);
        int unlocked = DCTreat.player.getPreviousIndex();
        int worn = -1;
        // Chooses each of four rows in turn. No choice may exceed getPreviousIndex, the last
        // unlocked item, and worn keeps the row whose choice changed slot 0 last.
        for (int row = 0; row < 4; row++) {
            StartTest.press(StartTest.FIRE);
            int slot = DCTreat.player.getSlot(0);
            assertTrue("a locked item was chosen", slot <= unlocked);
            worn = slot != before ? OnlineServicesTest.screen(11).getSelectedIndex() : worn;
            before = slot;
            StartTest.press(StartTest.DOWN);
        }
        assertTrue(worn != -1);
        StartTest.press(StartTest.RIGHT_SOFT);
        StartTest.waitFor(1001);
        // The choice is read back from storage, so closing the wardrobe must have saved it.
        assertEquals(DCTreat.player.getSlot(0), Engine.loadPlayer().getSlot(0));
        open(WARDROBE);
        StartTest.waitFor(11);
        // marked is read while screen 11 is showing; it must name the row chosen last.
        Object marked = StartTest.member(Menu.class, OnlineServicesTest.screen(11), "marked");
        StartTest.press(StartTest.RIGHT_SOFT);
        StartTest.waitFor(1001);
        assertEquals("the worn item is marked", worn, marked);
    }

    @Test
    public void playerCardHelpAndAbout() throws Exception {
        profileAndWardrobe();
        open(PROFILE);
        StartTest.waitFor(69);
        StartTest.press(StartTest.RIGHT_SOFT);
        StartTest.waitFor(1001);
        open(HELP);
        StartTest.waitFor(75);
        StartTest.press(StartTest.FIRE);
        StartTest.waitFor(26);
        StartTest.press(StartTest.RIGHT_SOFT);
        StartTest.waitFor(75);
        StartTest.press(StartTest.RIGHT_SOFT);
        StartTest.waitFor(1001);
        open(ABOUT);
        StartTest.waitFor(17);
        StartTest.press(StartTest.RIGHT_SOFT);
        StartTest.waitFor(1001);
    }

    @Test
    public void soundIsStoredAndResetClearsTheAvatar() throws Exception {
        profileAndWardrobe();
        open(SETTINGS);
        StartTest.waitFor(78);
        StartTest.press(StartTest.RIGHT);
        // RIGHT sets setting 5 to 1; applySetting(0) followed by loadStrings must bring the stored
        // 1 back.
        assertEquals(1, Resources.getSetting(5));
        Resources.applySetting(0);
        Resources.loadStrings();
        assertEquals("the stored choice is read back at the start", 1, Resources.getSetting(5));
        StartTest.press(StartTest.DOWN);
        StartTest.press(StartTest.FIRE);
        StartTest.waitFor(37);
        // The first confirm is left with the right soft key, and the avatar stays locked.
        StartTest.press(StartTest.RIGHT_SOFT);
        StartTest.waitFor(78);
        assertTrue(DCTreat.player.isLocked());
        GameScreen inProgress = new GameScreen();
        // One byte of progress is enough for hasContinue to offer a game to continue.
        inProgress.writeProgress(new byte[] {1});
        assertTrue(inProgress.hasContinue());
        StartTest.press(StartTest.DOWN);
        StartTest.press(StartTest.FIRE);
        StartTest.waitFor(37);
        // The left soft key accepts this confirm, which clears the game in progress and the
        // avatar, both in memory and in storage.
        StartTest.press(StartTest.LEFT_SOFT);
        StartTest.waitFor(1001);
        assertFalse("reset clears the game in progress", new GameScreen().hasContinue());
        assertFalse(DCTreat.player.isLocked());
        assertFalse(Engine.loadPlayer().isLocked());
    }

    /**
     * Points count in full at the account's own level and at half rate for rows of a lower
     * level; an item is reported once it is paid for.
     */
    @Test
    public void accrueUnlocksAtFullAndHalfRate() throws Exception {
        LevelTrack track = new LevelTrack();
        track.setSource(DCTreat.account);
        int unlocked = track.getPreviousIndex();
        int cost = track.getRemaining();
        // One point short of cost leaves the index unchanged and reports nothing; the last point
        // unlocks exactly one item. For a cost of 500, that is 499 points and then 1.
        track.accrue(cost - 1);
        assertEquals(unlocked, track.getPreviousIndex());
        assertFalse(track.hasPending());
        track.accrue(1);
        assertTrue(track.getPreviousIndex() > unlocked);
        assertEquals(1, track.takePendingNames().length);

        LevelTrack lower = new LevelTrack();
        lower.setSource(DCTreat.account);
        // A score of levelTimes[1] puts the player's rows below the account's level. There, (cost
        // + 1) / 2 points, half the cost rounded up (4 for a cost of 7), must unlock a row. The
        // score is set back to 0 afterwards.
        DCTreat.player.setScore(GameController.levelTimes[1]);
        unlocked = lower.getPreviousIndex();
        cost = lower.getRemaining();
        lower.accrue((cost + 1) / 2);
        assertTrue("half the points pay a row of a lower level", lower.getPreviousIndex() > unlocked);
        DCTreat.player.setScore(0);
    }
}
