/*
 * Checks BridgeState and ModelSearch directly, without screens: BaseScreen.loadData supplies the
 * static tables, BridgeState.start sets table-wide options, and each test builds a state by hand
 * or through newGame. The follow-suit tests treat the high nibble of a card code as its suit. An
 * op keeps its kind in the top byte and fields of 12 bits below; a play op has the seat above the
 * card, a seat-state op the seat in the low 12 bits. nextRequest turns the op queue into requests,
 * which answerLowest or a ModelSearch answers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the game rests on, on BridgeState and ModelSearch as GameScreen drives them: ops are
 * taken and applied, step queues what follows, and a seat-state op asks a seat to pass or play.
 */
public class GameRulesTest {
    static final int OP_SEAT_STATE = 0x05000000;
    static final int OP_PLAY_CARD = 0x0B000000;
    static final int OP_PENDING_FLAG = 0x0E000000;
    static final int OP_EXCHANGE = 0x32000000;
    static final int OP_DEAL = 0x03000000;

    @BeforeClass
    public static void data() {
        // Both tables must be loaded before newGame or any ModelSearch reads GameScreen's static
        // data.
        GameScreen.levelTable = (int[][]) BaseScreen.loadData(3);
        GameScreen.presets = (int[][]) BaseScreen.loadData(0);
    }

    static int[][] list(int... cards) {
        int[][] list = ArrayOps.newList();
        for (int i = 0; i < cards.length; i++) {
            ArrayOps.add(list, cards[i]);
        }
        return list;
    }

    static int[] legal(BridgeState s, int seat) {
        int[][] target = ArrayOps.newList();
        s.fillPlayable(target, seat);
        return ArrayOps.listCodes(target);
    }

    static BridgeState newGame(int hands, int mode, long seed) {
        // Seeding the shared random first makes every deal repeat for the same seed.
        DealTemplate.random.setSeed(seed);
        BridgeState.start(hands, 25, mode == 6 ? 0 : 1, mode);
        BridgeState s = new BridgeState();
        s.initScores();
        s.reset();
        s.setupSeats(-1);
        s.addTerminators();
        return s;
    }

    /**
     * Runs ops until a seat is asked to act or the game ends; returns the seat-state op, or 0 at
     * the end. Every op applied goes to the search models too, as GameScreen does.
     */
    static int nextRequest(BridgeState s, ModelSearch[] slots) {
        return nextRequest(s, slots, false);
    }

    /** With markTricks the history is marked at each trick's end, as the hot-seat game does. */
    static int nextRequest(BridgeState s, ModelSearch[] slots, boolean markTricks) {
        while (true) {
            // step is asked for more ops only when the queue is empty; false from it ends the
            // game.
            if (!s.hasPending() && !s.step()) {
                return 0;
            }
            int op = s.takeOp();
            // Each op is applied before its kind is checked, so a returned seat-state op has
            // already taken effect.
            s.apply(op, true);
            // Top byte 0x0F is the trick-end op that triggers the mark.
            if (markTricks && (op & 0xFF000000) == 0x0F000000) {
                s.mark();
            }
            for (int i = 0; slots != null && i < slots.length; i++) {
                slots[i].applyCode(op);
            }
            if ((op & 0xFF000000) == OP_SEAT_STATE) {
                return op;
            }
        }
    }

    /** Answers a request with the lowest cards: three to pass, or the lowest legal card. */
    static void answerLowest(BridgeState s, int request) {
        int seat = request & 0xFFF;
        // Zero in bits 12 to 23 asks for a pass: the seat's first three cards go out. Any other
        // value asks for a card, and the first legal one from index 0 is played.
        if ((request >> 12 & 0xFFF) == 0) {
            for (int i = 0; i < 3; i++) {
                s.pushPassCard(seat, s.cardAt(seat, i));
            }
        } else {
            s.pushCard(seat, s.findNextLegal(0, seat));
        }
    }

    @Test
    public void followSuitAndThePenaltySuitIsNotLedBeforeItIsBroken() {
        BridgeState.start(4, 25, 1, -1);
        BridgeState s = new BridgeState();
        s.handCards[1] = list(0x12, 0x25, 0x33);
        s.currentSeat = 1;
        // Seat 1 leads with 0x12, 0x25 and 0x33 and the 0x1_ card is withheld; seat 2, holding
        // only 0x1_ cards, may lead them.
        assertArrayEquals(new int[] {0x25, 0x33}, legal(s, 1));
        s.handCards[2] = list(0x12, 0x13);
        assertArrayEquals(new int[] {0x12, 0x13}, legal(s, 2));

        s.currentSeat = 0;
        // Seat 0 has led 0x2A, so seat 1 must follow with its one 0x2_ card; without one, every
        // card is allowed.
        s.playedCards[0] = 0x2A;
        assertArrayEquals(new int[] {0x25}, legal(s, 1));
        s.handCards[1] = list(0x12, 0x33);
        assertArrayEquals(new int[] {0x12, 0x33}, legal(s, 1));

        // After the pending-flag op all three cards may be led again.
        s.apply(OP_PENDING_FLAG, true);
        s.playedCards[0] = 0;
        s.handCards[1] = list(0x12, 0x25, 0x33);
        assertArrayEquals(new int[] {0x12, 0x25, 0x33}, legal(s, 1));
    }

    @Test
    public void theHighestCardOfTheLedSuitTakesTheTrick() {
        BridgeState.start(4, 25, 1, -1);
        BridgeState s = new BridgeState();
        // 0x2A beats 0x25 and 0x23 of the led suit and 0x3E of another suit despite its higher
        // rank, so seat 1 wins.
        int[] cards = {0x25, 0x2A, 0x3E, 0x23};
        for (int seat = 0; seat < 4; seat++) {
            s.handCards[seat] = list(cards[seat]);
            s.apply(OP_PLAY_CARD | seat << 12 | cards[seat], true);
        }
        assertTrue(s.allPlayed());
        assertEquals(1, s.winnerSeat);
    }

    @Test
    public void passesGoByTheDealsDirectionAndTurnRound() {
        // Each row is the hand count, then the direction for deals 1 to 5: four hands give 1, 2,
        // 3, 0, 1, two hands 3, 0, 3, 0, 3. Direction 0 skips the exchange.
        int[][] directions = {{4, 1, 2, 3, 0, 1}, {2, 3, 0, 3, 0, 3}};
        for (int[] expected : directions) {
            int hands = expected[0];
            BridgeState.start(hands, 25, 1, -1);
            BridgeState s = new BridgeState();
            for (int deal = 1; deal < expected.length; deal++) {
                s.apply(OP_DEAL, true);
                assertEquals(expected[deal], s.passDirection);
                if (s.passDirection == 0) {
                    continue;
                }
                int[][][] piles = new int[hands][][];
                for (int seat = 0; seat < hands; seat++) {
                    piles[seat] = list(s.cardAt(seat, 0), s.cardAt(seat, 1), s.cardAt(seat, 2));
                    for (int i = 0; i < 3; i++) {
                        s.apply(0x30000000 | seat << 12 | ArrayOps.get(piles[seat], i), true);
                    }
                }
                s.apply(OP_EXCHANGE, true);
                for (int seat = 0; seat < hands; seat++) {
                    // Each seat must end with 13 cards, among them the three passed by the seat
                    // nextInDirection names, which is never itself.
                    int from = s.nextInDirection(seat);
                    assertNotEquals(seat, from);
                    assertEquals(13, s.cardCount(seat));
                    for (int i = 0; i < 3; i++) {
                        assertTrue(ArrayOps.indexOf(s.handCards[seat], 0, ArrayOps.get(piles[from], i)) >= 0);
                    }
                }
            }
        }
    }

    @Test
    public void roundScoringCleanSweepAndTheGameEnd() {
        BridgeState.start(4, 25, 1, 1);
        BridgeState s = new BridgeState();
        s.seatStrength[0] = list(0x12, 0x13, 0x4C, 0x22);
        s.seatStrength[1] = list(0x14, 0x35);
        s.seatStrength[2] = list(0x2E);
        s.seatStrength[3] = list();
        // In mode 1 each 0x1_ card counts 1 and 0x4C 13, the others 0: 1+1+13+0 = 15 for seat 0
        // and 1+0 = 1 for seat 1.
        assertEquals(15, s.seatStrengthOf(0));
        assertEquals(1, s.seatStrengthOf(1));
        assertEquals(0, s.seatStrengthOf(2));

        // One seat holds every penalty card of a finished round: the others take them instead.
        int[] deck = BridgeState.newDeck();
        for (int seat = 0; seat < 4; seat++) {
            s.seatStrength[seat] = ArrayOps.newList();
        }
        for (int i = 0; i < deck.length; i++) {
            // Every 0x1_ card and 0x4C go to seat 2, the rest round by position with seat 2's
            // share sent to seat 3; holding all 26 points, seat 2 scores 0 and the others 26.
            int seat = (deck[i] & 0xF0) == 0x10 || deck[i] == 0x4C ? 2 : i % 4 == 2 ? 3 : i % 4;
            ArrayOps.add(s.seatStrength[seat], deck[i]);
        }
        assertEquals(0, s.seatStrengthOf(2));
        assertEquals(26, s.seatStrengthOf(0));
        assertEquals(26, s.seatStrengthOf(3));

        // Another seat at 26 gives 2, seat 0 at 26 gives 1, and a top score of 24 gives 0.
        s.seatScore = new int[] {10, 26, 5, 8};
        assertEquals(2, s.contractResult());
        s.seatScore = new int[] {26, 5, 5, 8};
        assertEquals(1, s.contractResult());
        s.seatScore = new int[] {10, 24, 5, 8};
        assertEquals(0, s.contractResult());
    }

    @Test
    public void cardValuesOfEachMode() {
        // Mode 3 counts 0x12 as 2 and 0x1E as 14, modes 1 and 2 count 0x4C as 13, and only mode 2
        // gives 0x3B a value, -10.
        int[][] values = {
            // The columns: mode, then the cards 0x12, 0x1E, 0x4C and 0x3B.
            {0, 1, 1, 0, 0}, {1, 1, 1, 13, 0}, {2, 1, 1, 13, -10}, {3, 2, 14, 0, 0},
            {4, 1, 1, 0, 0}, {5, 1, 1, 0, 0}, {6, 1, 1, 0, 0}};
        int[] cards = {0x12, 0x1E, 0x4C, 0x3B};
        for (int[] row : values) {
            BridgeState.start(4, 25, 1, row[0]);
            for (int i = 0; i < cards.length; i++) {
                assertEquals("mode " + row[0], row[i + 1], BridgeState.cardValue(cards[i]));
            }
        }
    }

    @Test
    public void theSearchPicksLegalCardsThroughAGameToItsEnd() {
        BridgeState s = newGame(4, 1, 11);
        // initTables runs before any slot is built; each slot is reset with the second column of
        // its level row.
        ModelSearch.initTables();
        ModelSearch[] slots = new ModelSearch[4];
        for (int i = 0; i < 4; i++) {
            slots[i] = new ModelSearch(i);
            slots[i].reset(GameScreen.levelTable[i][1]);
        }
        int request;
        int cards = 0;
        while ((request = nextRequest(s, slots)) != 0) {
            int seat = request & 0xFFF;
            // The requesting seat's view is copied into ModelSearch's shared model before that
            // seat's slot chooses.
            s.copyTo(ModelSearch.getSharedModel(), seat);
            if ((request >> 12 & 0xFFF) == 0) {
                int[][] pass = ArrayOps.newList();
                slots[seat].choosePass(pass);
                assertEquals(3, ArrayOps.size(pass));
                for (int i = 0; i < 3; i++) {
                    s.pushPassCard(seat, ArrayOps.get(pass, i));
                }
                continue;
            }
            int card = -1;
            // findBest is called with rising steps until it returns a non-negative card.
            for (int step = 0; card < 0; step++) {
                card = slots[seat].findBest(step);
            }
            int[] allowed = legal(s, seat);
            boolean found = false;
            for (int i = 0; i < allowed.length; i++) {
                found |= allowed[i] == card;
            }
            assertTrue(Integer.toHexString(card), found);
            s.pushCard(seat, card);
            cards++;
        }
        // The game must end with result 2, after a whole number of 52-card deals, with scores
        // summing to a multiple of 26.
        assertEquals(2, s.contractResult());
        assertEquals(0, cards % 52);
        int total = 0;
        for (int i = 0; i < 4; i++) {
            total += s.seatScore[i];
        }
        assertEquals(0, total % 26);
    }

    @Test
    public void theHandOverReplayRestoresTheLastTrickAndPlayGoesOn() {
        BridgeState s = newGame(2, 254, 3);
        int request;
        while ((request = nextRequest(s, null, true)) != 0 && s.trickNumber < 3) {
            answerLowest(s, request);
        }
        int[] hand = ArrayOps.listCodes(s.handCards[1]);
        int read = s.readPos;
        // restoreMark rewinds readPos and sets undoing; replaying the queue must restore readPos,
        // clear undoing and rebuild seat 1's hand, after which the pending request is answered and
        // play finishes.
        s.restoreMark();
        assertTrue(BridgeState.undoing);
        assertTrue(s.readPos < read);
        while (s.hasPending()) {
            s.apply(s.takeOp(), true);
        }
        assertFalse(BridgeState.undoing);
        assertEquals(read, s.readPos);
        assertArrayEquals(hand, ArrayOps.listCodes(s.handCards[1]));
        answerLowest(s, request);
        while ((request = nextRequest(s, null)) != 0) {
            answerLowest(s, request);
        }
        assertEquals(2, s.contractResult());
    }

    @Test
    public void theSettlementSumsToZeroAndKeepsTheFloor() {
        BridgeState.start(4, 25, 1, 0);
        BridgeState s = new BridgeState();
        s.initScores();
        s.setupSeats(4);
        // Settlement returns pairs of seat and change; the first pair is seatOrder[1] gaining, and
        // the two changes sum to 0.
        s.seatScore = new int[] {9, 3, 6, 8};
        s.updateRanks();
        int[][] settled = s.settleScores();
        assertEquals(0, settled[0][1] + settled[1][1]);
        assertEquals(s.seatOrder[1], settled[0][0]);
        assertTrue(settled[0][1] > 0);

        // Stored at 505 and losing more than 5, the opponent's score must stop at 500.
        s.scoreTable[s.seatOrder[1] + 1] = 505;
        s.seatScore = new int[] {3, 9, 6, 8};
        s.updateRanks();
        settled = s.settleScores();
        assertTrue(settled[1][1] < -5);
        assertEquals(500, s.scoreTable[s.seatOrder[1] + 1]);
    }

    @Test
    public void seatsWithAndWithoutAChosenOpponent() {
        BridgeState.start(4, 25, 1, 0);
        BridgeState s = new BridgeState();
        s.initScores();
        s.setupSeats(2);
        // seatOrder[0] is -1 either way; with opponent 2 chosen, seat 1 takes its adjusted score
        // and seat 2 the one at indexOfScore(-1).
        assertEquals(-1, s.seatOrder[0]);
        assertEquals(s.adjustedScoreOf(2), s.seatOrder[1]);
        assertEquals(s.adjustedScoreOf(s.indexOfScore(-1)), s.seatOrder[2]);
        s.setupSeats(-1);
        assertEquals(-1, s.seatOrder[0]);
        for (int i = 1; i < 4; i++) {
            // Without a choice the others lie in 0 to 15, each differing from the next in the
            // cycle 1, 2, 3; mode 254 gives 0 to 3 in order.
            assertTrue(s.seatOrder[i] >= 0 && s.seatOrder[i] < 16);
            assertNotEquals(s.seatOrder[i], s.seatOrder[i % 3 + 1]);
        }
        BridgeState.start(4, 25, 1, 254);
        s.setupSeats(-1);
        assertArrayEquals(new byte[] {0, 1, 2, 3}, s.seatOrder);
    }

    static byte[] save(BridgeState s, ModelSearch slot) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        s.save(dos);
        // The state is written first and the slot right after on one stream; loading must read
        // them in that order.
        slot.save(dos);
        return bos.toByteArray();
    }

    /** Plays the lowest cards to the end of the game from a fixed seed; returns the scores. */
    static int[] playOn(BridgeState s, int request) {
        // Reseeding before each run makes later deals match, so equal final scores show the loaded
        // state plays as the original does.
        DealTemplate.random.setSeed(99);
        do {
            answerLowest(s, request);
        } while ((request = nextRequest(s, null)) != 0);
        return s.seatScore.clone();
    }

    @Test
    public void aSaveWrittenMidTrickLoadsIntoAFreshGameThatPlaysOnIdentically() throws Exception {
        BridgeState s = newGame(4, 0, 21);
        ModelSearch.initTables();
        ModelSearch slot = new ModelSearch(1);
        slot.reset(512);
        ModelSearch[] slots = {slot};
        int request = nextRequest(s, slots);
        // Plays on until trick 5 or later with the current seat's card on the table, so the save
        // lands mid-trick.
        while (s.trickNumber < 5 || s.playedCards[s.currentSeat] == 0) {
            answerLowest(s, request);
            request = nextRequest(s, slots);
        }
        byte[] saved = save(s, slot);

        BridgeState fresh = new BridgeState();
        fresh.initScores();
        ModelSearch freshSlot = new ModelSearch(1);
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(saved));
        fresh.reset();
        fresh.load(dis);
        freshSlot.load(dis);
        // Rewriting the loaded state must give the same bytes, also for a state that had played
        // before loading, so nothing of its earlier game shows in the output.
        assertArrayEquals(saved, save(fresh, freshSlot));
        // A state that has played already takes the save just as well.
        BridgeState played = newGame(4, 0, 5);
        nextRequest(played, null);
        played.load(new DataInputStream(new ByteArrayInputStream(saved)));
        assertArrayEquals(saved, save(played, slot));
        assertEquals(s.trickNumber, fresh.trickNumber);
        assertArrayEquals(s.playedCards, fresh.playedCards);
        assertArrayEquals(playOn(s, request), playOn(fresh, request));
    }
}
