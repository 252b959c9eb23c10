/*
 * Makes a new account named Ada on the phone, then runs in name order the jobs that need it,
 * against the OnlineService that OnlineAccountTest starts: the avatar sent and fetched back, the
 * leaderboards, a cafe that a second account joins, and the link entry. Requests the phone makes
 * are awaited with OnlineAccountTest.awaitRequest, while the second account's requests go straight
 * through OnlineAccountTest.send. The last test checks rules of LevelTrack and of the leaderboard
 * table directly, without keys. screen gives access to the rows the controller shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/**
 * A new account made on the phone, then the jobs that rest on it against the service's stand-in:
 * the avatar uploaded and fetched back, the leaderboards, the cafe (create, a friend joins, join
 * by a name, leave), the link entry; and the rules: a slot of the wrong group is refused, a
 * track never moves back, a rank gap is marked once.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineServicesTest {
    static final int PROFILE = 1;
    static final int WARDROBE = 2;
    static final int WEBSITE = 3;
    static final int ONLINE = 6;

    @BeforeClass
    public static void startOnline() throws Exception {
        OnlineAccountTest.startWithService();
    }

    /**
     * Reads the controller's private screens array, indexed by the screen's state id; for example,
     * 92 is the leaderboard table.
     */
    static Menu screen(int id) throws Exception {
        return ((Menu[]) StartTest.member(GameController.class, Engine.instance.controller, "screens"))[id];
    }

    @Test
    public void a_newAccountFromTheOnlineEntry() throws Exception {
        // With no account yet, the online entry shows screen 36. The editor at 16 and the name
        // form at 90 come before the registration request.
        OnlineAccountTest.open(ONLINE);
        StartTest.waitFor(36);
        StartTest.press(StartTest.LEFT_SOFT);
        StartTest.waitFor(80);
        StartTest.press(StartTest.FIRE);
        StartTest.waitFor(16);
        StartTest.press(StartTest.RIGHT_SOFT);
        StartTest.waitFor(90);
        OnlineAccountTest.type("Ada");
        StartTest.press(StartTest.FIRE);
        StartTest.waitFor(41);
        StartTest.press(StartTest.LEFT_SOFT);
        assertEquals(3, OnlineAccountTest.awaitRequest());
        assertTrue(DCTreat.account.isRegistered());
        StartTest.press(StartTest.FIRE);
        StartTest.waitFor(1001);
        assertEquals("Ada", DCTreat.account.getDisplayName());
        assertTrue(DCTreat.getUserId().length() > 0);
        assertEquals(1, DCTreat.account.getLevel());
    }

    @Test
    public void b_changedAvatarUploadedAndFetchedBack() throws Exception {
        OnlineAccountTest.open(WARDROBE);
        StartTest.waitFor(11);
        int before = DCTreat.player.getSlot(0);
        // Tries at most four rows, so a wardrobe with nothing else to wear fails the assertion
        // below instead of looping.
        for (int row = 0; row < 4 && DCTreat.player.getSlot(0) == before; row++) {
            StartTest.press(StartTest.DOWN);
            StartTest.press(StartTest.FIRE);
        }
        assertTrue(DCTreat.player.getSlot(0) != before);
        StartTest.press(StartTest.RIGHT_SOFT);
        StartTest.waitFor(19);
        StartTest.press(StartTest.LEFT_SOFT);
        assertEquals(0, OnlineAccountTest.awaitRequest());
        StartTest.waitFor(1001);

        Hashtable ask = new Hashtable();
        ask.put("uid", DCTreat.getUserId());
        // The avatar is fetched by uid as another phone would fetch it and read into a fresh
        // track. Each of slots 0 to 4 must match what the player wears.
        LevelTrack fetched = new LevelTrack("", 0, true);
        fetched.readFromTable(OnlineAccountTest.send(17, ask).getResponse(), true);
        for (int slot = 0; slot < 5; slot++) {
            assertEquals(DCTreat.player.getSlot(slot), fetched.getSlot(slot));
        }
    }

    @Test
    public void c_leaderboardListAndTable() throws Exception {
        OnlineAccountTest.open(ONLINE);
        assertEquals(0, OnlineAccountTest.awaitRequest());
        StartTest.waitFor(91);
        StartTest.press(StartTest.FIRE);
        assertEquals(0, OnlineAccountTest.awaitRequest());
        StartTest.waitFor(92);
        // Rows read as "rank. name: score"; Ada's row comes first and carries the player's total
        // score.
        assertEquals("1. Ada: " + DCTreat.player.getTotalScore(), screen(92).getText(0));
        StartTest.press(StartTest.RIGHT_SOFT);
        StartTest.waitFor(91);
        StartTest.press(StartTest.RIGHT_SOFT);
        StartTest.waitFor(1001);
    }

    @Test
    public void d_cafeCreatedJoinedByAFriendAndLeft() throws Exception {
        OnlineAccountTest.open(PROFILE);
        StartTest.waitFor(68);
        for (int i = 0; i < 4; i++) {
            StartTest.press(StartTest.DOWN);
        }
        StartTest.press(StartTest.FIRE);
        StartTest.waitFor(66);
        OnlineAccountTest.type("Corner");
        StartTest.press(StartTest.DOWN);
        StartTest.press(StartTest.FIRE);
        assertEquals(0, OnlineAccountTest.awaitRequest());
        StartTest.waitFor(68);
        assertEquals("Corner", DCTreat.account.getLabel());
        // A new cafe holds only the player, so there is one track.
        assertEquals(1, DCTreat.account.getTrackCount());

        Hashtable friend = new Hashtable();
        friend.put("nm", "Cyd");
        // Cyd is registered straight through the service. The uid it returns goes into the same
        // table, so the following requests run for Cyd's account.
        friend.put("uid", OnlineAccountTest.send(0, friend).getResponse().get("uid"));
        // A fresh track's avatar fields and a score of 0 are sent for Cyd before Cyd joins Corner.
        new LevelTrack("", 0, true).writeToTable(friend, false);
        friend.put("scr", new Integer(0));
        assertEquals(0, OnlineAccountTest.send(5, friend).getState());
        friend.put("cn", "Corner");
        assertEquals(0, OnlineAccountTest.send(10, friend).getState());

        for (int i = 0; i < 3; i++) {
            StartTest.press(StartTest.DOWN);
        }
        StartTest.press(StartTest.FIRE);
        StartTest.waitFor(67);
        StartTest.press(StartTest.FIRE);
        StartTest.waitFor(89);
        // Joins by the friend's name rather than the cafe's. Cyd is in Corner, so the cafe now has
        // two tracks, with Cyd's second.
        OnlineAccountTest.type("Cyd");
        StartTest.press(StartTest.DOWN);
        StartTest.press(StartTest.FIRE);
        assertEquals(0, OnlineAccountTest.awaitRequest());
        StartTest.waitFor(68);
        assertEquals(2, DCTreat.account.getTrackCount());
        assertEquals("Cyd", DCTreat.account.getTrack(1).getName());
        // The friend's avatar as it was made, hat on its first row, is drawn.
        assertTrue((Boolean) StartTest.member(LevelTrack.class, DCTreat.account.getTrack(1), "valid"));

        for (int i = 0; i < 3; i++) {
            StartTest.press(StartTest.DOWN);
        }
        StartTest.press(StartTest.FIRE);
        StartTest.waitFor(67);
        // Cyd is the cafe screen's second row; two rows further down is the entry that leaves the
        // cafe.
        assertEquals("Cyd", screen(67).getText(1));
        StartTest.press(StartTest.DOWN);
        StartTest.press(StartTest.DOWN);
        StartTest.press(StartTest.FIRE);
        assertEquals(0, OnlineAccountTest.awaitRequest());
        StartTest.waitFor(68);
        // After leaving, no track is kept at all, not even the player's own.
        assertEquals(0, DCTreat.account.getTrackCount());
        StartTest.press(StartTest.RIGHT_SOFT);
        StartTest.waitFor(1001);
    }

    @Test
    public void e_linkOpensItsAddressThroughTheHost() throws Exception {
        final String[] asked = new String[1];
        // The host reports the platform request through Message; the listener keeps its text for
        // the check below.
        Message.addListener((level, title, text, error) -> asked[0] = text);
        OnlineAccountTest.open(WEBSITE);
        // Polls for at most 40 × 50 ms, that is 2 s.
        for (int i = 0; i < 40 && asked[0] == null; i++) {
            Thread.sleep(50);
        }
        // The reported text must end in a space followed by the descriptor's Link-URL property.
        assertTrue(asked[0], asked[0].endsWith(" " + Engine.midlet.getAppProperty("Link-URL")));
        StartTest.waitFor(1001);
    }

    @Test
    public void f_rulesSlotGroupTrackProgressAndRankGap() throws Exception {
        // An avatar table whose value for slot 1 is accepted, giving 1. Its value for slot 4 is
        // refused as belonging to the wrong group, so slot 4 keeps what a fresh track had.
        Hashtable table = new Hashtable();
        table.put("gen", new Integer(0));
        table.put("cig", new Integer(6));
        table.put("sfg", new Integer(315));
        table.put("sc", new Integer(0));
        table.put("scr", new Integer(0));
        table.put("hr", new Integer(1));
        table.put("ss", new Integer(1));
        LevelTrack track = new LevelTrack("", 0, true);
        int shoes = track.getSlot(4);
        track.readFromTable(table, true);
        assertEquals(1, track.getSlot(1));
        assertEquals(shoes, track.getSlot(4));

        LevelSource source = new LevelSource();
        // Two tracks share one LevelSource. behind takes ahead's reached index after 1000 points,
        // while ahead keeps its index when syncing from a fresh track, so progress never moves
        // back.
        LevelTrack behind = new LevelTrack("", 0, true);
        LevelTrack ahead = new LevelTrack("", 0, true);
        behind.setSource(source);
        ahead.setSource(source);
        ahead.accrue(1000);
        behind.syncFrom(ahead);
        assertEquals(ahead.getPreviousIndex(), behind.getPreviousIndex());
        int reached = ahead.getPreviousIndex();
        ahead.syncFrom(new LevelTrack("", 0, true));
        assertEquals(reached, ahead.getPreviousIndex());

        Hashtable board = new Hashtable();
        board.put("tl", "Points");
        // The ranks are 1, 2, 5 and 9. The jump from 2 to 5 gets one "..." row and the jump from 5
        // to 9 gets none, as the expected rows show.
        board.put("td", new String[][]{{"rank", "name", "score"}, {"1", "A", "9"}, {"2", "B", "8"}, {"5", "C", "3"}, {"9", "D", "1"}});
        Hashtable tables = new Hashtable();
        tables.put("lt", board);
        Engine.instance.controller.buildTableScreen(tables, "lt");
        String[] rows = {"1. A: 9", "2. B: 8", "...", "5. C: 3", "9. D: 1"};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], screen(92).getText(i));
        }
    }
}
