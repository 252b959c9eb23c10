/*
 * Records a trick-taking card game for up to four seats as a log of packed int operations, and
 * rebuilds its state by replaying that log forward or backward. Callers queue player moves with
 * pushCard or pushPassCard, then drain() applies each pending op through apply(). step() then
 * looks at the most recently applied op and queues the game's automatic follow-ups, such as ending
 * tricks, collecting cards, scoring and redealing, until it needs player input or the game ends.
 * Ops below readPos are applied, and whether writePos is above or below readPos decides whether
 * drain replays or undoes. Static fields hold settings shared by every instance; save, load and
 * copyTo carry the log and derived state to streams and copies.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class BridgeState {

	// history ops are packed as type | a << 12 | b, negative values flagged with 0x800
	private static final int OP_NEW_ROUND = 0x0200_0000;
	static final int OP_DEAL = 0x0300_0000;
	static final int OP_TRICK_WINNER = 0x0400_0000;
	static final int OP_SEAT_STATE = 0x0500_0000;
	private static final int OP_END_TRICK = 0x0600_0000;
	static final int OP_NEXT_TRICK = 0x0700_0000;
	static final int OP_SCORE_ROUND = 0x0800_0000;
	private static final int OP_TURN_NEXT = 0x0900_0000;
	private static final int OP_GAME_OVER = 0x0A00_0000;
	static final int OP_PLAY_CARD = 0x0B00_0000;
	private static final int OP_ADD_SCORE = 0x0D00_0000;
	private static final int OP_PENDING_FLAG = 0x0E00_0000;
	private static final int OP_ADD_PENALTY = 0x0F00_0000;
	private static final int OP_CLEAR_PLAYED = 0x1000_0000;
	private static final int OP_PASS_CARD = 0x3000_0000;
	private static final int OP_COLLECT_CARD = 0x3100_0000;
	private static final int OP_EXCHANGE = 0x3200_0000;
	private static final int OP_END_ROUND = 0x4000_0000;

	/**
	 * Per-position weights used by settleScores, indexed by a seat's place in seatRank; the B
	 * table is used in partnership mode.
	 */
	private static final int[] TRICK_WEIGHTS_A = { 0x4, 0x2, 0x1, 0x0 };
	private static final int[] TRICK_WEIGHTS_B = { 0x4, 0x4, 0x1, 0x1 };

	/**
	 * These statics are shared by every instance and are written by start() and load(), so a copy
	 * made with copyTo sees the same settings.
	 */
	public static int tricksNeeded;
	public static int handCount;
	private static int variant;
	public static int gameMode;
	public static int leadSeat;
	public static int declarer;
	/**
	 * Set by restoreMark, cleared by mark(), and cleared by takeOp once readPos catches up with
	 * writePos.
	 */
	public static boolean undoing;

	/**
	 * A value of -1 means no mark, and restoreMark then does nothing.
	 */
	private static int markPos;

	/**
	 * Advanced by each forward OP_TURN_NEXT; step adds it to leadSeat so the seat that leads the
	 * first trick rotates from round to round.
	 */
	public int stepCounter;
	public int trickNumber;
	/**
	 * Counts cards played since the deal, and passing rounds completed during trick 0; a value
	 * that is a multiple of handCount means the current trick or pass round is complete.
	 */
	private int cardsPlayed;
	/**
	 * Stays false until a card of suit nibble 0x10 has been played; while false, isLegal limits
	 * when such cards may be played.
	 */
	private boolean pendingFlag;

	/**
	 * Holds the type of the op just applied when going forward, but the whole raw op now at the
	 * top of the applied part when going backward.
	 */
	public int lastOp;

	public int currentSeat;
	/**
	 * Per-seat lists kept in ascending card order after each deal; findNextLegal shows the layout,
	 * with [0][0] as the size and [1] as the elements.
	 */
	public int[][][] handCards;
	/**
	 * The card each seat has put on the current trick, or 0 for none; allPlayed and updateWinner
	 * rely on 0 meaning empty.
	 */
	public int[] playedCards;
	/**
	 * Incremented for the trick winner each time a trick completes, and returned to zero at round
	 * end by queuing the negated values.
	 */
	private byte[] seatPenalty;
	public int[] seatScore;
	/**
	 * Rotates on each deal; 0 means no passing, so play starts straight at trick 1, and
	 * nextInDirection turns the other values into a source seat.
	 */
	public int passDirection;
	/**
	 * Holds the cards a seat sets aside with OP_PASS_CARD; after OP_EXCHANGE it holds the cards
	 * the seat received instead.
	 */
	public int[][][] seatWinnings;
	/**
	 * Cards collected from completed tricks by OP_COLLECT_CARD; estimateValue scores these piles.
	 */
	public int[][][] seatStrength;
	/**
	 * Reset to -1 on each deal; in gameMode 4 it holds the number of the first trick whose cards
	 * had a positive total value.
	 */
	public int doubledTrick;
	/**
	 * In gameMode 4 each deal picks one card from each seat's hand into this array, and those
	 * cards also go to the winner of the trick recorded in doubledTrick.
	 */
	public byte[] seatTrumpRank;
	public boolean[] seatFlags;
	/**
	 * Maps a seat to a scoreTable index minus one, so -1 refers to slot 0.
	 */
	public byte[] seatOrder;
	/**
	 * Slot 0 holds 1000 and slots 1 to 16 come from GameScreen.levelTable, so every index into it
	 * is offset by one.
	 */
	public int[] scoreTable;
	/**
	 * After sortScores, rankTable[i] is the scoreTable slot found at sorted position i.
	 */
	public int[] rankTable;
	public int winnerSeat;
	/**
	 * Indexed by card position in the declarer's hand; updatePlayable only overwrites entries
	 * below the hand size.
	 */
	public boolean[] playable;
	private int[] history;
	/**
	 * Counts the valid ops; append resets it to writePos, which discards anything logged beyond
	 * the write cursor.
	 */
	private int historyLength;
	/**
	 * readPos is the number of ops applied; writePos is where replay should stop, and it is below
	 * readPos while rewinding.
	 */
	public int readPos;
	public int writePos;
	/**
	 * Scratch buffer that every apply call overwrites.
	 */
	private final int[] decodedOp = new int[3];
	/**
	 * Pool of 16 slot positions that setupSeats draws from.
	 */
	private final int[][] deck = ArrayOps.newList();
	public int[] seatRank;

	/**
	 * Storage is always sized for four seats whatever handCount is; the history starts at 32
	 * entries and append doubles it when it fills.
	 */
	public BridgeState() {
		this.playable = new boolean[13];
		this.playedCards = new int[4];
		this.seatPenalty = new byte[4];
		this.seatScore = new int[4];
		this.handCards = new int[4][][];
		for (int seat = 0; seat < 4; seat++) {
			this.handCards[seat] = ArrayOps.newList();
		}
		this.seatOrder = new byte[4];
		this.seatWinnings = new int[4][][];
		this.seatStrength = new int[4][][];
		for (int seat = 0; seat < 4; seat++) {
			this.seatWinnings[seat] = ArrayOps.newList();
			this.seatStrength[seat] = ArrayOps.newList();
		}
		this.seatTrumpRank = new byte[4];
		this.seatFlags = new boolean[4];
		this.history = new int[32];
	}

	public final boolean isFirstTrick() {
		return this.trickNumber == 0;
	}

	public final int tricksRemaining() {
		// For example, trickNumber 13 leaves 1 and 14 leaves 0; gameMode 4 subtracts one more, so
		// its round ends a trick earlier.
		return 13 - this.trickNumber + 1 + (gameMode == 4 ? -1 : 0);
	}

	public final int nextSeat() {
		// The leader is currentSeat and cardsPlayed is a multiple of handCount at each trick
		// start, so adding them counts round from the leader. For example, currentSeat 2,
		// cardsPlayed 5 and handCount 4 give seat 3; before start() sets handCount the result is
		// -1.
		return handCount > 0 ? (this.cardsPlayed + this.currentSeat) % handCount : -1;
	}

	public static void start(int handCount, int tricksNeeded, int variant, int gameMode) {
		BridgeState.handCount = handCount;
		BridgeState.tricksNeeded = tricksNeeded;
		BridgeState.variant = variant;
		BridgeState.gameMode = gameMode;
		// In hidden mode the randomly chosen lead seat also becomes the declarer whose hand
		// updatePlayable checks; otherwise seat 0 is the declarer.
		leadSeat = GameScreen.randomInt(BridgeState.handCount);
		undoing = false;
		markPos = -1;
		if (isHidden()) {
			declarer = leadSeat;
		} else {
			declarer = 0;
		}
	}

	public static void setLead(int seat) {
		// Seats at or above handCount are ignored.
		if (seat < handCount) {
			leadSeat = seat;
		}
	}

	public final void reset() {
		this.historyLength = 0;
		this.writePos = this.readPos = 0;
		ArrayOps.fill(this.playedCards, 0);
		ArrayOps.fill(this.seatScore, 0);
		ArrayOps.fill(this.seatPenalty, (byte) 0);
		this.passDirection = 0;
		// With every played card now 0, updateWinner ends on the seat just before currentSeat
		// rather than on currentSeat itself.
		this.updateWinner();
		for (int seat = 0; seat < 4; seat++) {
			ArrayOps.clear(this.handCards[seat]);
			ArrayOps.clear(this.seatWinnings[seat]);
			ArrayOps.clear(this.seatStrength[seat]);
		}
		this.updateRanks();
		this.stepCounter = this.cardsPlayed = this.trickNumber = 0;
	}

	/**
	 * Both ops are only queued. A later drain applies OP_NEW_ROUND, which zeroes the counters, and
	 * then step sees OP_END_ROUND and queues the first OP_DEAL.
	 */
	public final void addTerminators() {
		this.append(OP_NEW_ROUND);
		this.append(OP_END_ROUND);
	}

	/**
	 * Like pushCard, this only logs the op; nothing changes until drain applies it.
	 */
	public final void pushPassCard(int seat, int card) {
		this.pushOp(OP_PASS_CARD, seat, card);
	}

	public final void pushCard(int seat, int card) {
		this.pushOp(OP_PLAY_CARD, seat, card);
	}

	private void pushSeatState() {
		// a is 0 during trick 0, 2 once the pending flag is set and 1 otherwise, and b is the next
		// seat to act. apply has no case for this type, and step's default case queues nothing
		// after it, so it ends the chain of automatic ops.
		this.pushOp(OP_SEAT_STATE,
				trickNumber == 0 ? 0 : pendingFlag ? 2 : 1,
						(currentSeat + cardsPlayed) % handCount);
	}

	/**
	 * Each field holds 12 bits, so magnitudes up to 2047 survive the sign flag; for example, -3 is
	 * stored as 0x803. A b wider than 12 bits would spill into a's field.
	 */
	private void pushOp(int type, int a, int b) {
		if (a < 0) {
			a = -a | 0x800;
		}
		if (b < 0) {
			b = -b | 0x800;
		}
		this.append(type | a << 12 | b);
	}

	private void append(int op) {
		// The op is written at the old writePos, not at the end of the log. For example, with 10
		// ops logged and writePos rewound to 6, the op lands at index 6 and historyLength becomes
		// 7.
		final int idx = writePos++;
		historyLength = idx;
		if (idx == history.length) {
			final int[] newHistory = new int[idx << 1];
			System.arraycopy(history, 0, newHistory, 0, idx);
			history = newHistory;
		}
		history[historyLength++] = op;
	}

	public final int takeOp() {
		// Going forward it returns history[readPos] and advances; going backward it first steps
		// readPos down and returns the op being undone.
		final int op = this.history[writePos > readPos
				? readPos++
						: (readPos = readPos - 1)];
		if (undoing) {
			undoing &= hasPending();
		}
		return op;
	}

	public final void drain() {
		while (this.hasPending()) {
			if (this.writePos != this.readPos) {
				// The direction has to be read before takeOp moves readPos.
				boolean forward = this.writePos > this.readPos;
				this.apply(this.takeOp(), forward);
			}
		}
	}

	public final boolean hasPending() {
		return this.writePos != this.readPos;
	}

	public final void mark() {
		undoing = false;
		markPos = this.readPos;
	}

	public final void restoreMark() {
		// writePos is set to the mark for a moment, so drain rewinds to it, and then put back, so
		// the undone ops stay pending for a later forward drain.
		if (markPos >= 0 && markPos < historyLength) {
			int saved = writePos;
			writePos = markPos;
			drain();
			updateWinner();
			writePos = saved;
			undoing = true;
		}
	}

	/**
	 * Returns false only after OP_GAME_OVER has been applied. Otherwise it returns true, either
	 * having queued follow-up ops or, when no rule matches or input is needed, having queued
	 * nothing. It only acts when nothing is pending, and it decodes a and b without restoring
	 * their sign.
	 */
	public final boolean step() {
		if (!this.hasPending()) {
			if (this.readPos == 0) {
				return true;
			}
			final int op = this.history[this.readPos - 1];
			final int opType = op & 0xFF00_0000;
			final int a = (op & 16773120) >> 12;
			final int b = op & 4095;

			switch (opType) {
			case BridgeState.OP_DEAL: {
				// The first trick of the new deal is led by leadSeat plus stepCounter. The history
				// is compacted only after this op is queued: for example, readPos 40 and writePos
				// 41 shift the log down by 40, leaving readPos 0 and writePos 1.
				this.pushOp(BridgeState.OP_TRICK_WINNER, (leadSeat + this.stepCounter) % handCount, 0);
				// drop the part of the history that has already been applied
				int min = ArrayOps.min(readPos, writePos);
				if (min > 0) {
					historyLength -= min;
					System.arraycopy(history, min, history, 0, historyLength);
					readPos -= min;
					writePos -= min;
				}
				return true;
			}

			case BridgeState.OP_TRICK_WINNER:
				this.pushSeatState();
				return true;

			case BridgeState.OP_END_TRICK:
				// During trick 0 (the passing phase) no cards are on the table, so collection is
				// skipped.
				if (this.trickNumber > 0) {
					for (int seat = 0; seat < handCount; seat++) {
						this.pushOp(BridgeState.OP_COLLECT_CARD,
								this.winnerSeat,
								this.playedCards[seat]);
						if (gameMode == 4 && this.doubledTrick == this.trickNumber) {
							this.pushOp(BridgeState.OP_COLLECT_CARD,
									this.winnerSeat,
									this.seatTrumpRank[seat]);
						}
					}
				}
				// Passing a, the currentSeat that END_TRICK was queued with, lets OP_NEXT_TRICK
				// restore the trick leader when it is undone.
				this.pushOp(BridgeState.OP_NEXT_TRICK, a, b);
				return true;

			case BridgeState.OP_NEXT_TRICK:
				for (int seat = 0; seat < handCount; seat++) {
					// Each played card travels in b so that undoing OP_CLEAR_PLAYED can put it
					// back.
					this.pushOp(BridgeState.OP_CLEAR_PLAYED, seat, this.playedCards[seat]);
				}
				if (this.tricksRemaining() > 0) {
					// winnerSeat still reflects the trick just finished, because the queued clears
					// have not been applied yet.
					this.pushOp(BridgeState.OP_TRICK_WINNER, this.winnerSeat, 0);
					return true;
				}
				// In partnership mode, scores are added only for seats 0 and 1, and each of these
				// scores already includes the partner's pile.
				int bound = BridgeState.isPartnership() ? handCount >> 1 : handCount;
				for (int seat = 0; seat < bound; seat++) {
					this.pushOp(BridgeState.OP_ADD_SCORE, seat, this.seatStrengthOf(seat));
				}
				// Both ops carry cardsPlayed so that undoing OP_TURN_NEXT can restore it.
				this.pushOp(BridgeState.OP_SCORE_ROUND, this.cardsPlayed, 0);
				this.pushOp(BridgeState.OP_TURN_NEXT, this.cardsPlayed, 0);
				if (this.contractResult() == 2) {
					this.pushOp(BridgeState.OP_GAME_OVER, 0, 0);
					return true;
				}
				for (int seat = 0; seat < handCount; seat++) {
					// Queuing each penalty negated brings every seat back to zero before the next
					// deal.
					this.pushOp(BridgeState.OP_ADD_PENALTY, seat, -this.seatPenalty[seat]);
				}
				this.pushOp(BridgeState.OP_DEAL, this.stepCounter, 0);
				return true;

			case BridgeState.OP_GAME_OVER:
				return false;

			case BridgeState.OP_PLAY_CARD:
				if (!this.pendingFlag && (b & 240) == 16) {
					this.pushOp(BridgeState.OP_PENDING_FLAG, 0, 0);
				}
				// cardsPlayed has already been incremented for this card, so a multiple of
				// handCount means the last seat of the trick has just played.
				if (this.cardsPlayed % handCount == 0) {
					this.pushOp(BridgeState.OP_ADD_PENALTY, this.winnerSeat, 1);
					// doubledTrick is assigned directly here rather than through a logged op.
					if (gameMode == 4 && this.doubledTrick <= 0 && this.totalValue() > 0) {
						this.doubledTrick = this.trickNumber;
					}
					this.pushOp(BridgeState.OP_END_TRICK, this.currentSeat, 1);
					return true;
				}
				break;

			case BridgeState.OP_PASS_CARD:
				// A nonzero remainder means some seats have finished passing but others have not,
				// so the next seat is prompted; otherwise nothing is queued here.
				if (cardsPlayed % handCount != 0) {
					break;
				}
				return true;

			case BridgeState.OP_EXCHANGE:
				if (cardsPlayed % handCount == 0) {
					// END_TRICK is queued with b = 0 while trickNumber is still 0, so it collects
					// nothing and goes straight to OP_NEXT_TRICK, which starts trick 1.
					this.pushOp(BridgeState.OP_END_TRICK, this.currentSeat, 0);
				}
				return true;

			case BridgeState.OP_END_ROUND:
				this.pushOp(BridgeState.OP_DEAL, stepCounter, 0);
				return true;

			default:
				return true;
			}
			this.pushSeatState();
			return true;
		}
		return true;
	}

	public final void apply(int op, boolean forward) {
		final int[] parts = this.decodedOp;
		parts[0] = op & 0xFF00_0000;
		parts[1] = (op & 16773120) >> 12;
		parts[2] = op & 4095;

		if ((parts[1] & 2048) != 0) {
			// -2049 is ~0x800, so this clears the flag bit and negates; for example, 0x803 becomes
			// -3.
			parts[1] = -(parts[1] & -2049);
		}

		if ((parts[2] & 2048) != 0) {
			parts[2] = -(parts[2] & -2049);
		}

		final int opType = this.decodedOp[0];
		final int a = this.decodedOp[1];
		final int b = this.decodedOp[2];

		// After a backward takeOp, readPos indexes the op being undone, so readPos - 1 is the op
		// that becomes the latest applied.
		this.lastOp = forward ? opType : this.history[this.readPos - 1];

		switch (opType) {
		case BridgeState.OP_NEW_ROUND:
			if (forward) {
				this.stepCounter = this.cardsPlayed = this.trickNumber = 0;
				return;
			}
			break;

		case BridgeState.OP_DEAL:
			if (forward) {
				this.cardsPlayed = this.trickNumber = this.winnerSeat = 0;
				this.pendingFlag = false;
				ArrayOps.fill(this.seatFlags, false);
				// With four seats the direction cycles 1, 2, 3, 0. With two seats, any nonzero
				// step becomes 3, so the direction alternates between 0 and 3.
				this.passDirection = (this.passDirection + 1) % BridgeState.handCount;
				if (BridgeState.handCount == 2 && this.passDirection != 0) {
					this.passDirection += 2;
				}
				// With no passing, the pass round counts as already done: cardsPlayed equals
				// handCount and play starts at trick 1.
				if (this.passDirection == 0) {
					this.cardsPlayed = BridgeState.handCount;
					this.trickNumber = 1;
				}
				this.doubledTrick = -1;
				for (int seat = 0; seat < BridgeState.handCount; seat++) {
					ArrayOps.clear(this.handCards[seat]);
					ArrayOps.clear(this.seatWinnings[seat]);
					ArrayOps.clear(this.seatStrength[seat]);
				}
				// With three seats this deals 39 of the 52 cards and leaves the rest unused.
				int dealTotal = 13 * BridgeState.handCount;
				if (BridgeState.isAllOpen()) {
					for (int seat = 0; seat < BridgeState.handCount; seat++) {
						int[] cards = GameScreen.presets[seat + 1];
						for (int i = 0; i < cards.length; i++) {
							if (cards[i] >= 0) {
								this.addCard(seat, cards[i]);
							}
						}
						// Preset hands skip negative entries and are padded to 13 cards with 0x22,
						// the lowest card of suit nibble 0x20 in newDeck's encoding.
						while (ArrayOps.size(this.handCards[seat]) < 13) {
							this.addCard(seat, 0x22);
						}
					}
				} else {
					int[] deck;
					ArrayOps.shuffle(deck = newDeck(), DealTemplate.random, 0, deck.length);
					for (int i = 0; i < dealTotal; i++) {
						// Cards are dealt round-robin, so card i goes to seat i % handCount.
						this.addCard(i % BridgeState.handCount, deck[i]);
					}
					if (BridgeState.gameMode == 4) {
						for (int seat = 0; seat < BridgeState.handCount; seat++) {
							this.seatTrumpRank[seat] = (byte) ArrayOps.pick(this.handCards[seat]);
						}
					}
				}
				for (int seat = 0; seat < BridgeState.handCount; seat++) {
					// The sort is given the index of the last card, so the whole hand ends up in
					// ascending order.
					ArrayOps.sort(ArrayOps.elements(this.handCards[seat]), 0, ArrayOps.size(this.handCards[seat]) - 1);
				}
				this.updatePlayable();
				return;
			}
			for (int seat = 0; seat < handCount; seat++) {
				ArrayOps.clear(this.handCards[seat]);
			}
			break;

		case BridgeState.OP_TRICK_WINNER:
			if (forward) {
				this.currentSeat = this.winnerSeat = a;
				return;
			}
			break;

		case BridgeState.OP_NEXT_TRICK:
			if (forward) {
				++this.trickNumber;
				return;
			}
			--this.trickNumber;
			// The a value comes from END_TRICK's currentSeat, which puts the trick leader back.
			this.currentSeat = a;
			return;

		case BridgeState.OP_TURN_NEXT:
			if (forward) {
				this.stepCounter++;
				return;
			}
			--this.stepCounter;
			// TURN_NEXT stored cardsPlayed in a at round end, so undoing it restores the count.
			this.cardsPlayed = a;
			this.pendingFlag = true;
			return;

		case BridgeState.OP_PLAY_CARD: {
			if (forward) {
				// updateWinner runs before cardsPlayed is incremented and sees the trick including
				// this card.
				this.playedCards[a] = b;
				ArrayOps.remove(this.handCards[a], b);
				this.updateWinner();
				++this.cardsPlayed;
				return;
			}
			int count = ArrayOps.size(this.handCards[a]);
			int[] cards = ArrayOps.elements(this.handCards[a]);
			int pos;
			// Finds the first card that is not lower than b, so reinserting the card keeps the
			// hand in ascending order.
			for (pos = 0; pos < count && cards[pos] < b; pos++) {
			}
			ArrayOps.insert(this.handCards[a], pos, b);
			this.playedCards[a] = 0;
			--this.cardsPlayed;
			this.updateWinner();
			return;
		}

		case BridgeState.OP_ADD_SCORE:
			if (forward) {
				this.seatScore[a] += b;
			} else {
				this.seatScore[a] -= b;
			}

			this.updateRanks();
			break;

		case BridgeState.OP_PENDING_FLAG:
			this.pendingFlag = forward;
			return;

		case BridgeState.OP_ADD_PENALTY:
			if (forward) {
				this.seatPenalty[a] += b;
				return;
			}
			this.seatPenalty[a] -= b;
			return;

		case BridgeState.OP_CLEAR_PLAYED:
			if (forward) {
				this.playedCards[a] = 0;
				return;
			}
			this.playedCards[a] = b;
			return;

		case BridgeState.OP_PASS_CARD:
			if (forward) {
				ArrayOps.remove(this.handCards[a], b);
				ArrayOps.add(this.seatWinnings[a], b);
				// A seat counts toward cardsPlayed once it has set aside three cards; OP_EXCHANGE
				// is then appended when every seat has three, or at once when passDirection is 0.
				if (ArrayOps.size(this.seatWinnings[a]) == 3) {
					++this.cardsPlayed;
					boolean allCollected = this.passDirection == 0;
					if (!allCollected) {
						allCollected = true;
						for (int i = 0; i < handCount; i++) {
							if (this.winnerCount(i) != 3) {
								allCollected = false;
								break;
							}
						}
					}
					if (allCollected) {
						// Appending from inside apply raises writePos, so the drain that is
						// running applies the exchange straight away.
						this.append(BridgeState.OP_EXCHANGE);
					}
					return;
				}
				break;
			}
			--this.cardsPlayed;
			return;

		case BridgeState.OP_COLLECT_CARD:
			if (forward) {
				ArrayOps.add(this.seatStrength[a], b);
				return;
			}
			ArrayOps.remove(this.seatStrength[a], b);
			return;

		case BridgeState.OP_EXCHANGE:
			if (forward) {
				for (int seat = 0; seat < handCount; seat++) {
					// The source is the seat this one receives from; passDirection 0 yields -1, so
					// no cards move.
					int source = this.nextInDirection(seat);
					if (source >= 0 && source < handCount) {
						for (int i = 0; i < ArrayOps.size(this.seatWinnings[source]); i++) {
							int card = ArrayOps.get(this.seatWinnings[source], i);
							ArrayOps.add(this.handCards[seat], card);
						}
						ArrayOps.clear(this.seatWinnings[source]);
					}
				}
				for (int seat = 0; seat < handCount; seat++) {
					int source = this.nextInDirection(seat);
					if (source >= 0 && source < handCount) {
						// Three cards are read per seat with indices -1, -2 and -3 before the hand
						// is sorted, while the hand is still in append order. Inserting each at
						// index 0 keeps the order they were read in.
						for (int i = 0; i < 3; i++) {
							int card = ArrayOps.get(this.handCards[seat], -1 - i);
							ArrayOps.insert(this.seatWinnings[seat], 0, card);
						}
					}
					ArrayOps.sort(ArrayOps.elements(this.handCards[seat]), 0, ArrayOps.size(this.handCards[seat]) - 1);
				}
				return;
			}
			break;

		default:
			break;
		}

	}

	public static int[] newDeck() {
		// Each card is (suit + 1) << 4 plus rank + 2, so the high nibble 1 to 4 is the suit and
		// the low nibble 2 to 14 is the rank; for example, suit 0 rank 0 is 0x12 and suit 3 rank
		// 12 is 0x4E.
		int[] deck = new int[52];
		int idx = 0;
		for (int suit = 0; suit < 4; suit++) {
			for (int rank = 0; rank < 13; rank++) {
				deck[idx++] = (suit + 1 << 4) + rank + 2;
			}
		}
		return deck;
	}

	public final int cardAt(int seat, int index) {
		return ArrayOps.get(this.handCards[seat], index);
	}

	private void addCard(int seat, int card) {
		ArrayOps.add(this.handCards[seat], card);
	}

	private int currentSuitMask() {
		// Uses the suit of the card played by the trick leader, which is 0 until the leader has
		// played.
		return this.playedCards[this.currentSeat] & 0xF0;
	}

	private boolean canFollow(int index, int seat) {
		return isLegal(ArrayOps.get(this.handCards[seat], index), seat);
	}

	private boolean isLegal(int card, int seat) {
		int suit = card & 240;
		// While the pending flag is clear, a 0x10 card is legal only when the seat holds no other
		// suit, or when a trick has been led and the seat cannot follow it.
		boolean restricted = suit == 0x10 && !this.pendingFlag;
		if (restricted) {
			if (!this.hasSuit(seat, 64)
					&& !this.hasSuit(seat, 48)
					&& !this.hasSuit(seat, 32)) {
				return true;
			}
			return this.currentSuitMask() != 0
					&& !this.hasSuit(seat, this.currentSuitMask());
		}
		// This is the follow-suit rule. For example, if the leader played 0x25 and the seat holds
		// 0x23 and 0x31, only 0x23 is legal.
		return this.currentSuitMask() == 0
				|| suit == this.currentSuitMask()
				|| !this.hasSuit(seat, this.currentSuitMask());
	}

	public final int cardCount(int seat) {
		return ArrayOps.size(this.handCards[seat]);
	}

	public final int countLosers(int seat) {
		// Counts the hand cards that are not in this seat's seatWinnings list.
		int cards = this.cardCount(seat);
		int losers = 0;
		int[] card = ArrayOps.elements(this.handCards[seat]);

		for (int i = 0; i < cards; i++) {
			if (ArrayOps.indexOf(this.seatWinnings[seat], 0, card[i]) == -1) {
				++losers;
			}
		}
		return losers;
	}

	public final int winnerCount(int seat) {
		return ArrayOps.size(this.seatWinnings[seat]);
	}

	public final void fillPlayable(int[][] target, int seat) {
		ArrayOps.clear(target);
		int count = ArrayOps.size(this.handCards[seat]);
		for (int i = 0; i < count; i++) {
			if (this.canFollow(i, seat)) {
				ArrayOps.add(target, ArrayOps.get(this.handCards[seat], i));
			}
		}
	}

	public final int findNextLegal(int minCard, int seat) {
		// Reads the list's internal layout directly, so the cards are scanned in ascending order
		// and the first legal card of at least minCard is returned, or -1 if none qualifies.
		int count = this.handCards[seat][0][0];

		for (int i = 0; i < count; i++) {
			int card = this.handCards[seat][1][i];
			if (card >= minCard && this.isLegal(card, seat)) {
				return card;
			}
		}
		return -1;
	}

	private boolean hasSuit(int seat, int suit) {
		// Masking with 240 matches any card whose high nibble equals suit.
		return ArrayOps.indexOfMasked(this.handCards[seat], 0, suit, 240) >= 0;
	}

	private void updateWinner() {
		this.winnerSeat = this.currentSeat;
		// The lead card is beaten only by a higher card of the same suit; cards of other suits
		// never win. For example, leader 0x25, then 0x2A, then 0x3E leaves the 0x2A seat winning.
		for (int offset = 1; offset < handCount; offset++) {
			int seat = (this.currentSeat + offset) % handCount;
			int best = this.playedCards[this.winnerSeat];
			int card = this.playedCards[seat];
			boolean stays = (best & 240) == (card & 240)
					? (best & 15) > (card & 15)
					: true;
			if (!stays) {
				this.winnerSeat = seat;
			}
		}

	}

	public final boolean allPlayed() {
		for (int seat = 0; seat < handCount; seat++) {
			if (this.playedCards[seat] == 0) {
				return false;
			}
		}
		return true;
	}

	public final void updateRanks() {
		// In variant 1 the seats are ordered by sorting their scores with the seat numbers carried
		// along. Otherwise seats 0 and 2 form one team and seats 1 and 3 the other; if team A has
		// 5 and team B has 8, A's seats come first, and a tie gives B's seats first.
		if (variant == 1) {
			int[] copy = new int[handCount];
			this.seatRank = new int[handCount];
			for (int seat = 0; seat < handCount; seat++) {
				copy[seat] = this.seatScore[seat];
				this.seatRank[seat] = seat;
			}
			ArrayOps.sortWithIndices(copy, this.seatRank, 0, handCount - 1);
		} else {
			int teamA = this.seatScore[0] + this.seatScore[2];
			int teamB = this.seatScore[1] + this.seatScore[3];
			int order = teamB < teamA ? 1 : teamA < teamB ? 0 : -1;
			if (order == 0) {
				this.seatRank = new int[] { 0, 2, 1, 3 };
			} else {
				this.seatRank = new int[] { 1, 3, 0, 2 };
			}
		}
	}

	public final void updatePlayable() {
		// Entries at or beyond the declarer's card count keep stale values; hasPlayable reads only
		// below the count.
		for (int i = 0; i < this.cardCount(declarer); i++) {
			if (this.canFollow(i, declarer)) {
				this.playable[i] = true;
			} else {
				this.playable[i] = false;
			}
		}

	}

	public final boolean hasPlayable() {
		int count = this.cardCount(declarer);
		for (int i = 0; i < count; i++) {
			if (this.playable[i]) {
				return true;
			}
		}
		return false;
	}

	public final void initScores() {
		// Without a level table both tables stay null, and sortScores, settleScores and load
		// cannot run.
		if (GameScreen.levelTable != null) {
			this.scoreTable = new int[17];
			this.rankTable = new int[17];
			this.scoreTable[0] = 1000;
			for (int i = 0; i < 16; i++) {
				this.scoreTable[i + 1] = GameScreen.levelTable[i][2];
			}
			this.sortScores();
		} else {
			this.scoreTable = null;
			this.rankTable = null;
		}
	}

	private void sortScores() {
		int[] sorted = new int[this.scoreTable.length];
		for (int i = 0; i < this.rankTable.length; i++) {
			sorted[i] = this.scoreTable[i];
			this.rankTable[i] = i;
		}
		ArrayOps.sortWithIndices(sorted, this.rankTable, 0, this.scoreTable.length - 1);
	}

	public final int scoreOf(int rank) {
		// Subtracting one turns a table slot back into the seatOrder form, so slot 0 gives -1.
		return this.rankTable[rank] - 1;
	}

	public final int adjustedScoreOf(int rank) {
		int adjustedRank = rank;
		// Skips the sorted position holding slot 0. For example, if slot 0 sits at position 5,
		// rank 4 reads position 4 and rank 5 reads position 6.
		if (rank >= this.indexOfScore(-1)) {
			adjustedRank = rank + 1;
		}
		return this.rankTable[adjustedRank] - 1;
	}

	public final int indexOfScore(int key) {
		for (int i = 0; i < this.rankTable.length; i++) {
			if (this.rankTable[i] == key + 1) {
				return i;
			}
		}
		return -1;
	}

	public final int[][] settleScores() {
		// Only seats 0 and 1 take part. Each one's bonus is 20 percent of its table value, and the
		// total bonus is split by the weight at its seatRank position.
		int[] weights = BridgeState.isPartnership() ? TRICK_WEIGHTS_B : TRICK_WEIGHTS_A;
		int totalBonus = 0;
		int totalWeight = 0;

		for (int pos = 0; pos < handCount; pos++) {
			int seat = this.seatRank[pos];
			if (seat < 2) {
				totalBonus += this.scoreBonus(this.seatOrder[seat], 0x14);
				totalWeight += weights[pos];
			}
		}

		int[][] scores = new int[2][2];
		int filled = 0;

		for (int pos = 0; pos < handCount; pos++) {
			int seat = this.seatRank[pos];
			if (seat < 2) {
				int bonus = this.scoreBonus(this.seatOrder[seat], 0x14);
				int share = totalBonus * weights[pos] / totalWeight;
				// If the top-ranked seat is a participant and its share falls short of its own
				// bonus plus 50, the result is fixed: +50 for the top seat and -50 for the seat
				// ranked 2 (partnership) or 1. For example, bonuses 300 and 200 with weights 4 and
				// 2 give 500*4/6 = 333, which is below 350.
				int loser = pos == 0 && share < bonus + 0x32
						? (BridgeState.isPartnership() ? 2 : 1)
								: -1;
				if (loser >= 0) {
					scores[0] = new int[] { this.seatOrder[this.seatRank[0]], 0x32 };
					scores[1] = new int[] { this.seatOrder[this.seatRank[loser]], -50 };
					break;
				}
				int points;
				if (filled == 0) {
					// The share minus the bonus is rounded to a multiple of 10, and the second
					// participant gets the negation. For example, a share of 333 and a bonus of
					// 200 give (133+5)/10*10 = 130 and -130.
					points = (share - bonus + 5) / 10 * 10;
				} else {
					points = -scores[0][1];
				}
				scores[filled] = new int[] { this.seatOrder[seat], points };
				filled++;
			}
		}

		for (int i = 0; i < scores.length; i++) {
			int seat = scores[i][0];
			int change = scores[i][1];
			this.scoreTable[seat + 1] += change;
			// Table values are clamped so none falls below 500.
			if (this.scoreTable[seat + 1] < 0x1f4) {
				this.scoreTable[seat + 1] = 0x1f4;
			}
		}

		this.sortScores();
		return scores;
	}

	private int scoreBonus(int index, int bonus) {
		// The second parameter does not affect the result; for example, a table value of 1000
		// gives 200.
		return this.scoreTable[index + 1] * 0x14 / 100;
	}

	public final boolean isOverLimit(int key) {
		// Counts positions relative to slot 0: the key is over the limit when it is at least three
		// positions past slot 0's sorted position.
		return key >= this.indexOfScore(-1) + 3;
	}

	public final void setupSeats(int seat) {
		if (BridgeState.isAllOpen()) {
			this.seatOrder[0] = -1;
			this.seatOrder[1] = 1;
			this.seatOrder[2] = 6;
			this.seatOrder[3] = 4;
		} else if (BridgeState.isHidden()) {
			this.seatOrder[0] = 0;
			this.seatOrder[1] = 1;
			this.seatOrder[2] = 2;
			this.seatOrder[3] = 3;
		} else if (!BridgeState.isHidden()) {
			// Seat 0 takes slot 0, and seats 1 to 3 take positions drawn from a pool of 16. Each
			// draw removes its entry, so random draws never repeat, and adjustedScoreOf skips slot
			// 0's position.
			this.seatOrder[0] = -1;
			ArrayOps.clear(this.deck);
			for (int x = 0; x < 16; x++) {
				ArrayOps.add(this.deck, x);
			}
			for (int x = 1; x < 4; x++) {
				int next;
				if (x == 1 && seat != -1) {
					next = seat;
				} else if (x == 2 && seat != -1) {
					next = ArrayOps.indexOf(this.deck, 0, this.indexOfScore(-1));
				} else if (seat >= 0) {
					next = ArrayOps.indexOf(this.deck, 0, seat);
				} else {
					next = GameScreen.randomInt(ArrayOps.size(this.deck));
				}
				this.seatOrder[x] = (byte) this.adjustedScoreOf(ArrayOps.removeAt(this.deck, next));
			}
		}
	}

	public final int contractResult() {
		int highest = 0;
		int lowest = Integer.MAX_VALUE;
		boolean tied = false;
		// Variant 1 compares every seat; otherwise there are two sides, and in partnership each
		// side adds the partner's score.
		int sides = variant == 1 ? handCount : 2;
		for (int side = 0; side < sides; side++) {
			int score = this.seatScore[side];
			if (BridgeState.isPartnership()) {
				score += this.seatScore[side + 2];
			}
			if (score > highest) {
				highest = score;
			}
			if (score == lowest) {
				tied = true;
			} else if (score < lowest) {
				tied = false;
				lowest = score;
			}
		}
		// Returns 0 while no side has reached tricksNeeded, 1 when one has but the lowest score is
		// shared, and 2 otherwise. For example, 30, 105, 12, 12 against 100 gives 1.
		if (highest >= tricksNeeded) {
			return tied ? 1 : 2;
		}
		return 0;
	}

	public static final int partnerOf(int seat) {
		// The partner is always computed over four seats, whatever handCount is.
		return (seat + 2) % 4;
	}

	public static int estimateValue(int seat, int[][][] allHands) {
		int totalCards = 0;
		for (int i = 0; i < handCount; i++) {
			totalCards += ArrayOps.size(allHands[i]);
		}
		boolean pair = BridgeState.isPartnership();
		int result = 0;
		// This applies only when every dealt card has been collected. For example, in gameMode 0
		// with seat 0 holding all 52 cards and 13 point cards, seat 0 scores -13 + 13 = 0 and seat
		// 1 scores 52 + 13 = 65.
		if (totalCards == 13 * handCount) {
			int fullSeat = BridgeState.findAllCardsTaker(allHands);
			if (fullSeat >= 0 && fullSeat != seat) {
				result += 13 * handCount;
			}
			int singleSeat = BridgeState.findSolePointHolder(allHands);
			if (singleSeat >= 0) {
				int honours = BridgeState.countHonours(allHands[singleSeat]);
				if (pair) {
					honours += BridgeState.countHonours(allHands[partnerOf(singleSeat)]);
				}
				result += seat == singleSeat ? -honours : honours;
			}
		}
		result += BridgeState.sumValues(allHands[seat]);
		if (pair) {
			result += BridgeState.sumValues(allHands[partnerOf(seat)]);
		}
		return result;
	}

	public static int findAllCardsTaker(int[][][] handSet) {
		int suitCount = BridgeState.seatsInPlay();
		boolean pair = BridgeState.isPartnership();
		// In partnership only seats 0 and 1 are checked, each combined with its partner's pile.
		for (int seat = 0; seat < suitCount; seat++) {
			int count = ArrayOps.size(handSet[seat]);
			if (pair) {
				count += ArrayOps.size(handSet[partnerOf(seat)]);
			}
			if (count == 13 * handCount) {
				return seat;
			}
		}
		return -1;
	}

	public static int findSolePointHolder(int[][][] hands) {
		int seats = BridgeState.seatsInPlay();
		boolean pair = BridgeState.isPartnership();
		int holders = 0;
		int best = 0;
		for (int seat = 0; seat < seats; seat++) {
			int honours = countHonours(hands[seat]);
			if (pair) {
				honours += countHonours(hands[partnerOf(seat)]);
			}
			if (honours > 0) {
				holders++;
				best = seat;
			}
		}
		// A seat is returned only when exactly one side holds any positive-value cards.
		return holders == 1 ? best : -1;
	}

	private static int countHonours(int[][] hand) {
		int count = 0;
		int size = ArrayOps.size(hand);
		for (int i = 0; i < size; i++) {
			int m = cardValue(ArrayOps.get(hand, i));
			// Only positive values count, so the -10 card in gameMode 2 is left out here, but
			// sumValues includes it.
			if (m > 0) {
				count += m;
			}
		}
		return count;
	}

	public static final int cardValue(int card) {
		// Besides the two special cards in modes 1 and 2, each card of suit nibble 0x10 is worth
		// 1, or its rank in gameMode 3, and every other card is worth 0.
		if ((gameMode == 1 || gameMode == 2) && card == 0x4c) {
			return 13;
		}
		if (gameMode == 2 && card == 0x3b) {
			return -10;
		}
		return (card & 240) == 16 ? (gameMode == 3 ? card & 15 : 1) : 0;
	}

	public static final int sumValues(int[][] cards) {
		int sum = 0;
		int count = ArrayOps.size(cards);
		for (int cardCtr = 0; cardCtr < count; cardCtr++) {
			sum += cardValue(ArrayOps.get(cards, cardCtr));
		}
		return sum;
	}

	public final int totalValue() {
		int sum = 0;
		for (int cardCtr = 0; cardCtr < handCount; cardCtr++) {
			sum += cardValue(this.playedCards[cardCtr]);
		}
		return sum;
	}

	public final int seatStrengthOf(int seat) {
		return BridgeState.estimateValue(seat, this.seatStrength);
	}

	public final int seatScoreOf(int seat) {
		return this.seatScore[seat];
	}

	public final int minStrength() {
		// The minimum starts at 0, so the result is never above zero.
		int min = 0;
		for (int i = 0; i < handCount; i++) {
			min = ArrayOps.min(this.seatStrengthOf(i), min);
		}
		return min;
	}

	public static int seatParity(int seat) {
		return variant == 0 ? seat & 1 : seat;
	}

	public static boolean isPartnership() {
		return variant == 0;
	}

	public static int seatsInPlay() {
		return BridgeState.isPartnership() ? 2 : handCount;
	}

	public static boolean isAllOpen() {
		// These two sentinel modes drive the preset deal and the fixed seat setups.
		return gameMode == 0xff;
	}

	public static boolean isHidden() {
		return gameMode == 0xfe;
	}

	public final int nextInDirection(int index) {
		int target = -1;
		// Maps a seat to the seat it receives passed cards from. With four seats, seat 0 gets 3
		// for direction 1, 1 for direction 2 and 2 for direction 3; direction 0 gives -1.
		switch (this.passDirection) {
		case 2:
			if (BridgeState.isAllOpen()) {
				target = (index + 1) % handCount;
			} else {
				target = (index + 1) % handCount;
			}
			break;

		case 1:
			if (BridgeState.isAllOpen()) {
				target = (index + (handCount - 1)) % handCount;
			} else {
				target = (index + (handCount - 1)) % handCount;
			}
			break;

		case 3:
			target = (index + (handCount >> 1)) % handCount;
		}
		return target;
	}

	public final void save(DataOutputStream os) throws IOException {
		// load reads these fields in exactly this order, so both methods must change together.
		// Hands are written only for seats below handCount, while the collected piles are written
		// for all four seats.
		os.writeInt(this.historyLength);
		for (int op = 0; op < this.historyLength; op++) {
			os.writeInt(this.history[op]);
		}
		os.writeInt(this.readPos);
		os.writeInt(this.writePos);
		os.writeInt(tricksNeeded);
		os.writeInt(handCount);
		os.writeInt(variant);
		os.writeInt(gameMode);
		os.writeByte(leadSeat);
		os.writeInt(this.stepCounter);
		os.writeInt(this.cardsPlayed);
		os.writeInt(this.trickNumber);
		os.writeInt(this.currentSeat);
		os.writeInt(declarer);
		os.writeBoolean(this.pendingFlag);
		os.writeInt(this.lastOp);
		os.writeBoolean(undoing);
		os.writeInt(markPos);
		for (int i = 0; i < handCount; i++) {
			writeCards(this.handCards[i], os);
		}
		for (int op = 0; op < this.playedCards.length; op++) {
			os.writeInt(this.playedCards[op]);
		}
		os.write(this.seatPenalty);
		for (int op = 0; op < this.seatScore.length; op++) {
			os.writeInt(this.seatScore[op]);
		}
		os.write(this.seatOrder);
		os.writeInt(this.passDirection);
		for (int i = 0; i < 4; i++) {
			writeCards(this.seatWinnings[i], os);
			writeCards(this.seatStrength[i], os);
			os.writeBoolean(this.seatFlags[i]);
		}
		os.write(this.seatTrumpRank);
		// Only the low byte is written; -1 reads back as -1 through readByte.
		os.writeByte(this.doubledTrick);
	}

	private static void writeCards(int[][] data, DataOutputStream os) throws IOException {
		int count = ArrayOps.size(data);
		os.writeInt(count);
		for (int i = 0; i < count; i++) {
			int card = ArrayOps.get(data, i);
			os.writeInt(card);
		}
	}

	public final void load(DataInputStream is) throws IOException {
		int histSize = is.readInt();
		this.historyLength = this.writePos = 0;
		for (int i = 0; i < histSize; i++) {
			int op = is.readInt();
			// Appending from an empty log grows the array as needed; the saved cursors then
			// overwrite the positions append left behind.
			this.append(op);
		}
		this.historyLength = histSize;
		this.readPos = is.readInt();
		this.writePos = is.readInt();
		tricksNeeded = is.readInt();
		// handCount must be restored before the hands are read, because it decides how many hand
		// lists follow in the stream.
		handCount = is.readInt();
		variant = is.readInt();
		gameMode = is.readInt();
		leadSeat = is.readByte();
		this.stepCounter = is.readInt();
		this.cardsPlayed = is.readInt();
		this.trickNumber = is.readInt();
		this.currentSeat = is.readInt();
		declarer = is.readInt();
		this.pendingFlag = is.readBoolean();
		this.lastOp = is.readInt();
		undoing = is.readBoolean();
		markPos = is.readInt();

		for (int i = 0; i < handCount; i++) {
			readCards(this.handCards[i], is);
		}
		for (int i = handCount; i < 4; i++) {
			ArrayOps.clear(this.handCards[i]);
		}
		for (int seat = 0; seat < this.playedCards.length; seat++) {
			this.playedCards[seat] = is.readInt();
		}
		is.readFully(this.seatPenalty);
		for (int seat = 0; seat < this.seatScore.length; seat++) {
			this.seatScore[seat] = is.readInt();
		}
		is.readFully(this.seatOrder);
		this.passDirection = is.readInt();

		for (int i = 0; i < 4; i++) {
			readCards(this.seatWinnings[i], is);
			readCards(this.seatStrength[i], is);
			this.seatFlags[i] = is.readBoolean();
		}
		is.readFully(this.seatTrumpRank);
		this.doubledTrick = is.readByte();
		// Derived fields are recomputed rather than stored; sortScores needs scoreTable and
		// rankTable to have been built by initScores.
		this.updateWinner();
		this.updatePlayable();
		this.updateRanks();
		this.sortScores();
	}

	private static void readCards(int[][] data, DataInputStream is) throws IOException {
		int count = is.readInt();
		// The list is resized first, and each slot is then overwritten by index.
		ArrayOps.setSize(data, count);
		for (int i = 0; i < count; i++) {
			int card = is.readInt();
			ArrayOps.set(data, i, card);
		}
	}

	public final void copyTo(BridgeState target, int seat) {
		// The target's history array is reused when it is large enough and replaced otherwise.
		if (target.history.length < this.historyLength) {
			target.history = new int[this.historyLength];
		}
		System.arraycopy(this.history, 0, target.history, 0, this.historyLength);
		target.historyLength = this.historyLength;
		target.readPos = this.readPos;
		target.writePos = this.writePos;
		target.stepCounter = this.stepCounter;
		target.cardsPlayed = this.cardsPlayed;
		target.trickNumber = this.trickNumber;
		target.lastOp = this.lastOp;
		target.pendingFlag = this.pendingFlag;
		target.currentSeat = this.currentSeat;
		for (int i = 0; i < handCount; i++) {
			// A seat of -1 copies every hand; otherwise only the hand at that index is
			// copied and the others become blank lists of the same size.
			if (i == seat || seat < 0) {
				ArrayOps.copy(this.handCards[i], target.handCards[i]);
			} else {
				target.handCards[i] = ArrayOps.blankList(ArrayOps.size(this.handCards[i]));
			}
		}
		System.arraycopy(this.playedCards, 0, target.playedCards, 0, this.playedCards.length);
		System.arraycopy(this.seatPenalty, 0, target.seatPenalty, 0, target.seatPenalty.length);
		System.arraycopy(this.seatScore, 0, target.seatScore, 0, target.seatScore.length);
		System.arraycopy(this.seatOrder, 0, target.seatOrder, 0, target.seatOrder.length);
		target.passDirection = this.passDirection;
		for (int i = 0; i < handCount; i++) {
			// The target starts with empty set-aside lists, while the collected piles are copied
			// in full.
			ArrayOps.clear(target.seatWinnings[i]);
			ArrayOps.copy(this.seatStrength[i], target.seatStrength[i]);
		}
		System.arraycopy(this.seatTrumpRank, 0, target.seatTrumpRank, 0, this.seatTrumpRank.length);
		target.doubledTrick = this.doubledTrick;
		// The winner is recomputed from the copied played cards and currentSeat.
		target.updateWinner();
	}
}
