/*
 * Chooses a card for one seat by sampling. It tracks the cards this seat has not yet seen from the
 * game's event codes. It then fills the unknown slots of a copy of the shared game state from that
 * pool and plays each legal candidate forward with a depth-limited search, building weighted
 * scores over repeated findBest calls. The static models and work table are shared by every
 * instance, so initTables() must run before choosePass or findBest, and releaseTables() drops
 * them. save() and load() persist the tracking state in the same field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ModelSearch
{
  private final int tableIndex;
  private int dictSize;
  private int chunkSize;
  private int stepSize;
  private int maxStep;
  /**
   * Shared by every instance; findBest copies this seat's view of it into workModel before each
   * pass.
   */
  private static BridgeState sharedModel;
  private static BridgeState workModel;
  private static int workTable[][];
  /**
   * Static, so every reset() rewrites the same four entries to 0..3 for all instances.
   */
  private static final int counts[] = new int[4];
  /**
   * Pool of cards still unaccounted for from this seat's view. A deal refills it with a whole
   * deck; it shrinks as other seats play and, once per deal, when findBest removes this seat's own
   * hand.
   */
  private final int history[][] = ArrayOps.newList();
  /**
   * One bit per pair of led suit and seat, set by applyCode when that seat plays off the led suit;
   * cleared on each deal.
   */
  private int flags;
  /**
   * True from a deal until findBest has removed this seat's hand from history.
   */
  private boolean dirty;
  /**
   * First card of the current trick, or 0 between tricks.
   */
  private int leadCard;
  private boolean timeLimited;
  private int evalCount;
  private long deadline;
  private int minLimit;
  private int candidates[];
  private int scores[];
  private int scoreWeight;
  
  public static void initTables() {
    workModel = new BridgeState();
    sharedModel = new BridgeState();
    workTable = ArrayOps.newList();
  }
  
  public static void releaseTables() {
    workModel = null;
    sharedModel = null;
    workTable = null;
  }
  
  public ModelSearch(int seat) {
    this.tableIndex = seat;
  }
  
  public static BridgeState getSharedModel() {
    return sharedModel;
  }
  
  public final void reset(int level) {
    this.chunkSize = 128;
    this.stepSize = 16;
    this.maxStep = (this.chunkSize * 12) / 128 + 1;
    this.maxStep = ArrayOps.min(this.maxStep, 1);
    this.dirty = false;
    // Keeps bits 8 to 15 of level: 0x0312 gives 0x0300 (768), and a level with none of those bits
    // set gives 1024.
    this.dictSize = level & 0xff00;
    if (this.dictSize == 0)
      this.dictSize = 1024;
    for (int j = 0; j < 4; j++)
      counts[j] = j;
  }
  
  // Code layout: top byte is the kind, next 12 bits the seat, low 12 bits the value.
  public final void applyCode(int code) {
    int kind = code & 0xff000000;
    int seat = (code & 0xfff000) >> 12;
    int card = code & 0xfff;
    if (kind == BridgeState.OP_TRICK_WINNER) {
      this.leadCard = 0;
    } else if (kind == BridgeState.OP_PLAY_CARD) {
      // Cards played by other seats leave the pool of unknown cards; this seat's own cards left
      // it when its hand was taken out.
      if (seat != this.tableIndex)
        ArrayOps.remove(this.history, card);
      if (this.leadCard == 0)
        this.leadCard = card;
      int leadSuit;
      // Example: a lead of 0x23 gives suit index 2, so the shift is (2-1)*4 = 4, and a seat-1 card
      // of another suit sets bit 5. Nothing is recorded before a card has been led.
      if ((leadSuit = this.leadCard & 0xf0) > 0 && (card & 0xf0) != leadSuit)
        this.flags |= 1 << ((leadSuit >> 4) - 1 << 2) << seat;
    } else if (kind == BridgeState.OP_DEAL) {
      this.dirty = true;
      ArrayOps.copy(this.history, BridgeState.newDeck());
      this.flags = 0;
    } 
  }
  
  /**
   * Fills table with up to three of this seat's cards to pass and always returns 0.
   */
  public final int choosePass(int[][] table) {
    ArrayOps.copy(sharedModel.handCards[this.tableIndex], workTable);
    int queenScores;
    // In game modes 1 and 2, card 76 (64|12) goes first unless more than three cards with suit
    // bits 64 are held. Then 64|14 and 64|13 are handed to assign as exact codes (mask -1).
    if ((queenScores = BridgeState.gameMode == 1 || BridgeState.gameMode == 2 ? 1 : 0) != 0) {
      if (ArrayOps.countIn(workTable, 64, 240) <= 3)
        ArrayOps.assign(workTable, table, 76, -1);
      for (int k = 14; k >= 13; k--)
        ArrayOps.assign(workTable, table, 64 | k, -1);
    } 
    int suit = 32;
    // A suit short enough to fit in the remaining pass slots is passed whole; mask 240 compares
    // only the suit bits. Suit 64 is left out of this step when queenScores is set.
    for (; suit <= ((queenScores != 0) ? 48 : 64); suit += 16) {
      if (ArrayOps.countIn(workTable, suit, 240) <= 3 - ArrayOps.size(table))
        ArrayOps.assign(workTable, table, suit, 240);
    } 
    int fillRank = 14;
    int fillSuit = 64;
    // Fills up to 3 cards, stepping fillSuit by a suit from 64 down to 16 and then lowering
    // fillRank, so the codes go 78, 62, 46, 30, then 77, and so on.
    while (ArrayOps.size(table) < 3) {
      ArrayOps.assign(workTable, table, fillSuit | fillRank, -1);
      if ((fillSuit -= 16) < 16) {
        fillSuit = 64;
        fillRank--;
      } 
    } 
    return 0;
  }
  
  // Runs one iteration of the search; returns -1 while more iterations are wanted, else the chosen candidate.
  public final int findBest(int iteration) {
    // First iteration of a decision: prepares the candidates, the scores and a one-second deadline
    // that later iterations share.
    if (iteration == 0) {
      if (this.dirty) {
        int hand[][] = sharedModel.handCards[this.tableIndex];
        int handSize = ArrayOps.size(hand);
        this.dirty = false;
        int l = 0;
        while (l < handSize) {
          ArrayOps.remove(this.history, ArrayOps.get(hand, l++));
        }
      } 
      sharedModel.fillPlayable(workTable, tableIndex);
      this.candidates = ArrayOps.listCodes(workTable);
      this.scores = new int[this.candidates.length];
      this.scoreWeight = 0;
      this.evalCount = 0;
      this.deadline = System.currentTimeMillis() + 1000L;
    } 
    
    // Example with stepSize 16: iterations 0 to 15 search at depth 0, iterations 16 to 31 at depth
    // 1, and so on, capped by maxDepth.
    int maxDepth = ArrayOps.min(sharedModel.tricksRemaining(), this.maxStep);
    int depth = ArrayOps.min(iteration / this.stepSize, maxDepth);
    // Iteration 0 is never cut off by the clock, so a result always exists.
    this.timeLimited = iteration > 0;
    
    // At depth 0 the branching limit is 4^iteration, which is 1 when iteration is 0; deeper
    // passes have no limit.
    this.minLimit = (depth == 0) ? (1 << (iteration << 1)) : 0;
    sharedModel.copyTo(workModel, tableIndex);
    // filling unknown cards from history
    ArrayOps.copy(this.history, DealTemplate.cards);
    int drawn = 0;
    // Every zero entry in a hand is an unknown card and takes the next card of the pool in order;
    // each hand is sorted afterwards.
    for (int seat = 0; seat < BridgeState.handCount; seat++) {
      int len = ArrayOps.size(workModel.handCards[seat]);
      for (int pos = 0; pos < len; pos++) {
        if (ArrayOps.get(workModel.handCards[seat], pos) == 0) {
          int card = ArrayOps.get(this.history, drawn++);
          ArrayOps.set(workModel.handCards[seat], pos, card);
        }
      }
      ArrayOps.sort(ArrayOps.elements(workModel.handCards[seat]), 0, ArrayOps.size(workModel.handCards[seat]) - 1);
    }

    int sideValues[] = new int[BridgeState.seatsInPlay()];
   
    int[] results = new int[this.candidates.length];
    
    boolean timedOut = false;
    for (int j1 = 0; j1 < this.candidates.length; j1++) {
      // The op queue position is recorded before the candidate is pushed, so the model can be
      // rolled back to it for the next candidate.
      int mark = workModel.readPos;
      workModel.pushCard(tableIndex, this.candidates[j1]);

      // A timeout discards the whole pass, so partial results never reach scores.
      if (search(sideValues, depth, this.candidates.length) < 0) {
        timedOut = true;
        break;
      }

      // Shifting by depth weights deeper passes more: a depth-2 result counts four times as much
      // as a depth-0 one.
      results[j1] = sideValues[BridgeState.seatParity(tableIndex)] << depth;
      workModel.writePos = mark;
      workModel.drain();
    }
    if (!timedOut) {
      this.scoreWeight += 1 << depth;
      for (int k2 = 0; k2 < this.candidates.length; k2++) {
        this.scores[k2] += results[k2];
      }
      // Returns -1 while deeper passes remain, so the caller keeps calling with iteration+1.
      if ((iteration + 1) / this.stepSize < maxDepth) {
        return -1;
      }
    }
    // Dividing by the summed weights turns scores into a weighted average. After iteration 0 alone
    // the weight is 1, so the division is skipped.
    if (iteration > 0) {
      for (int l2 = 0; l2 < this.candidates.length; l2++) {
        this.scores[l2] /= this.scoreWeight;
      }
    }
    return this.candidates[ArrayOps.indexOfMax(this.scores)];
  }
  
  // Plays the work model forward, branching on each choice point; returns -1 when the time budget runs out.
  private int search(int values[], int depth, int breadth) {
    while (true) {
      // Runs the model until it emits one of the three ops handled below; every other op is only
      // applied.
      if (!workModel.hasPending()) {
        workModel.step();
      }

      int op = workModel.takeOp();
      workModel.apply(op, true);

      int kind;
      // A choice point for the seat in the low 12 bits. Each legal card is tried, and the child
      // values are kept when they are better for that seat's side.
      if ((kind = op & 0xff000000) == BridgeState.OP_SEAT_STATE) {
        int side = op & 0xfff;
        ArrayOps.fill(values, Integer.MIN_VALUE);
        int[] childValues = new int[BridgeState.seatsInPlay()];

        // Once the product of branching factors along this path reaches minLimit, only the first
        // legal card is followed. Example: at iteration 2 minLimit is 16; with 5 root candidates
        // and 4 options here the child breadth is 20, so deeper choice points take one card each.
        int limited = minLimit > 0 && breadth >= minLimit ? 1 : 0;
        int fanout = 0;
        int p = 0;
        if (limited != 0) {
          fanout = 1;
        } else {
          int q;
          while ((q = workModel.findNextLegal(p, side)) >= 0) {
            fanout++;
            p = q + 1;
          }
        }
        int opt = workModel.findNextLegal(0, side);
        while (opt >= 0) {
          int mark = workModel.readPos;
          workModel.pushCard(side, opt);
          if (search(childValues, depth, fanout * breadth) < 0) {
            return -1;
          }
          int seat = BridgeState.seatParity(side);
          if (childValues[seat] > values[seat]) {
            System.arraycopy(childValues, 0, values, 0, BridgeState.seatsInPlay());
          }
          workModel.writePos = mark;
          workModel.drain();
          if (limited != 0) {
            break;
          }
          opt = workModel.findNextLegal(opt + 1, side);
        }
        return 0;
      } else if (kind == BridgeState.OP_NEXT_TRICK) {
        // depth counts trick boundaries along the current line of play. When it runs out, or the
        // breadth limit is reached, the position is scored.
        if (--depth <= 0 || minLimit > 0 && breadth >= minLimit) {
          return evaluate(values);
        }
      } else if (kind == BridgeState.OP_SCORE_ROUND) {
        return evaluate(values);
      }
    }
  }
  
  private int evaluate(int values[]) {
    this.evalCount++;
    // The clock is read only on every 16th evaluation, and only when timeLimited is set.
    if ((this.evalCount & 0xf) == 0 && this.timeLimited && System.currentTimeMillis() > this.deadline) {
      return -1;
    }
    int sides = BridgeState.seatsInPlay();
    for (int j = 0; j < sides; j++) {
      // Each side's raw value is its negated estimate, made relative by subtracting the truncated
      // mean of the other sides. Example with four sides and raw values -2, -5, -1, 0: the total
      // is -8, so side 0 gets -2 - (-6/3) = 0.
      values[j] = -BridgeState.estimateValue(j, workModel.seatStrength);
    }
    int total = ArrayOps.sum(values);
    for (int l = 0; l < sides; l++) {
      values[l] -= (total - values[l]) / (sides - 1);
    }
    return 1;
  }
  
  /**
   * load() reads the fields back in exactly this order, so the two methods must change together.
   * leadCard and the search arrays are not stored.
   */
  public final void save(DataOutputStream dos) throws IOException {
    dos.writeInt(this.chunkSize);
    dos.writeInt(this.stepSize);
    dos.writeInt(this.maxStep);
    dos.writeInt(this.dictSize);
    dos.writeBoolean(this.dirty);
    dos.writeInt(this.flags);
    int i;
    dos.writeInt(i = ArrayOps.size(this.history));
    for (int j = 0; j < i; j++) {
      dos.writeInt(ArrayOps.get(this.history, j));
    }
  }
  
  public final void load(DataInputStream dis) throws IOException {
    this.chunkSize = dis.readInt();
    this.stepSize = dis.readInt();
    this.maxStep = dis.readInt();
    this.dictSize = dis.readInt();
    this.dirty = dis.readBoolean();
    this.flags = dis.readInt();
    int i;
    ArrayOps.setSize(this.history, i = dis.readInt());
    for (int j = 0; j < i; j++) {
      ArrayOps.set(this.history, j, dis.readInt());
    }
  }
}
