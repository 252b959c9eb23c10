/*
 * Runs one card-game screen: it loads data tables and text tables on demand, builds a menu for
 * each numbered mode, turns key presses into choices for that mode, and on each tick drains
 * pending op codes from the shared BridgeState. The op codes decide which menu opens next, which
 * messages appear and when the per-seat ModelSearch helpers pick cards. Two records are kept: a
 * persistent one (score and rank tables, in-round flag, unlock bits, a 6-byte settings buffer)
 * written by saveGame and read back in the constructor, and a resumable progress record written by
 * saveProgress and read by loadGame in the same field order. onCommand(true, 0) has to load
 * levelTable and presets before play starts, and onCommand(false, 0) has to create the slots,
 * because the tick handler and prepareLevel index into them. The constructor points TableView at
 * this screen and its state, so both classes work on the same objects.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen
{
	/**
	 * Filled by loadTexts(0) and cleared by resetGame; indices in use include 8 + seat order for
	 * names, 72 + message type, 94 + chain step and 105 + trick number.
	 */
	public static String[] labels;
	/**
	 * Filled by loadTexts(1); showPassHint reads entries 35 onward and the tick handler reads
	 * entry 0.
	 */
	public static String[] hints; 
	/**
	 * One row per seat order; prepareLevel reads column 1 as a slot's search level, and
	 * restartGame treats null as "tables not loaded yet".
	 */
	public static int[][] levelTable;
	/**
	 * Row 0 holds the player's required card for each trick, row 1 the player's required pass
	 * cards, rows 2 to 4 the scripted pass cards (first three) and plays (from index 3) of seats 1
	 * to 3, and row 5 the expected op sequence for the message chain.
	 */
	public static int[][] presets;

	/**
	 * Set once onCommand(true, 0) has loaded the tables, so later calls do not reload them until
	 * resetGame clears it.
	 */
	private boolean loaded;
	/**
	 * True while a round is in play; saveProgress writes full progress only when set, and clears
	 * the stored progress otherwise.
	 */
	public boolean dirty;
	/**
	 * Set by finishRound so that the main menu is rebuilt once even when buildMenu is called with
	 * repeat.
	 */
	private boolean redrawPending;
	/**
	 * Milliseconds counted in modes 7 to 12, 20 per tick; lastTicks holds the part already
	 * credited by tallyTime.
	 */
	private int elapsedTicks;
	private int lastTicks;
	/**
	 * Persisted; while false, the first main-menu choice other than 27 runs a round through
	 * startGame before the choice itself is carried out.
	 */
	private boolean inRound;
	/**
	 * One bit per message type; buildMessage sets a bit the first time its message is shown, so
	 * each message appears only once across saves.
	 */
	private int unlockFlags;
	/**
	 * Bytes 0 to 3 start at -1; byte 4 holds the level choice and byte 5 the cost choice of mode
	 * 3, and the whole buffer is persisted.
	 */
	private byte[] saveBuffer;
	/**
	 * 0 makes mode 11 pick three pass cards; the values 1 and 2, copied from the op's seat field,
	 * make it pick a card to play.
	 */
	private int actionKind;
	/**
	 * Seat whose helper in slots acts while mode 11 is open.
	 */
	private int actionSlot;
	/**
	 * Cards taken out of the hand for passing, at most three; saved and restored with the progress
	 * record.
	 */
	public int[][] selection;
	/**
	 * Seat announced in hidden mode; -1 shows the "no seat" text instead.
	 */
	private int targetSlot;
	private final BridgeState state;
	/**
	 * Per seat, true when the player chooses that seat's cards; resetFlags marks all seats when
	 * hidden and always marks seat 0, otherwise the tick handler hands the seat to mode 11.
	 */
	private boolean[] slotDone = new boolean[4];
	/**
	 * Index 0 stays null because seat 0 is never computer-driven; the loops that use slots skip it
	 * or start at 1.
	 */
	private ModelSearch[] slots;
	/**
	 * Tick count since mode 11 opened, passed to findBest so the search can continue over several
	 * ticks.
	 */
	private int slotStep;
	/**
	 * Index into the declarer's hand, or -1 when no card is focused.
	 */
	public int cursor;
	/**
	 * Score page shown in mode 13; it runs from 0 up to the page count before confirm moves on.
	 */
	private int pageIndex;
	/**
	 * Set when the history is opened from mode 15; confirm then returns to the main menu and the
	 * left command changes.
	 */
	private boolean retryFlag;
	/**
	 * Set by main item 21 so that mode 5 starts a fresh default level once.
	 */
	private boolean levelPending;
	/**
	 * Main-menu item held back while the first round runs; finishRound carries it out if positive.
	 */
	private int pendingAction;
	/**
	 * Mode opened after the optional continue prompt of mode 1.
	 */
	private int nextMode;
	/**
	 * Whether the mode-4 dialog is built with a single confirm command, which also lets confirm
	 * close it in handleKey.
	 */
	private boolean fromSelect;
	/**
	 * Visible height of the history list, taken from one of two TableView heights.
	 */
	private int scrollMax;
	/**
	 * Full pixel height of the history content: 16 lines plus 32.
	 */
	private int scrollLimit;
	/**
	 * Current history scroll, clamped so it does not pass scrollLimit - scrollMax.
	 */
	private int scrollOffset;
	/**
	 * 2 scrolls up, 1 scrolls down, 0 stops; set on key down and cleared on displayCode 1.
	 */
	private int scrollDir;
	/**
	 * Milliseconds not yet turned into whole pixels of scroll.
	 */
	private int scrollAccum;
	/**
	 * Text still to show in mode 17; flushMessage splits it at each "###".
	 */
	private String pendingMessage;
	/**
	 * Position in presets[5]; -1 matches only the round-start op type, and 65535 tells the end of
	 * handleEvent to finish the round.
	 */
	private int chainIndex;
	/**
	 * Time limit for the message: above 0, mode 17 opens mode 28, which closes once stateTime
	 * exceeds it.
	 */
	private int messageMode;

	/** Selectable amounts; the row is picked through stepIndexMap. */
	private static final int levelCosts[][] = { { 15, 25, 50 }, { 25, 50, 100 }, { 100, 200, 400 } };
	/** Maps level index to the cost row used in levelCosts. */
	private static final int stepIndexMap[] = { 0, 1, 1, 2, 0, 1, 1 };
	/**
	 * Cost strings for the second choice in mode 3, refilled in place from the selected levelCosts
	 * row by applyLevelChoice.
	 */
	private String[] menuLabels;
	/**
	 * Scratch list; renderScreen fills it with each seat's trump rank, and the trick-result branch
	 * of handleEvent later searches whatever it holds.
	 */
	private int[][] tempSelection = ArrayOps.newList();
	/**
	 * True when left and right move within the selection row rather than within the hand.
	 */
	public boolean showingChoices;
	public int choiceCursor;
	/**
	 * Lets item 8 of mode 24 save progress only the first time after mode 24 was last left by the
	 * back key.
	 */
	private boolean firstVisit = true;

	/**
	 * Creates the state, points TableView at it, sets defaults, then reads the persistent record
	 * if one exists.
	 */
	public GameScreen()
	{
		super(5, 25, 17, null, null);
		state = new BridgeState();
		TableView.info = state;
		TableView.screen = this;
		// initDefaults has to run before the read, because readFully fills the saveBuffer it
		// allocates.
		initDefaults();

		try
		{
			DataInputStream in;
			if ((in = this.openSave()) != null)
			{
				// A leading int above 0 means two 17-int tables follow; saveGame writes 1 or 0
				// here.
				if (in.readInt() > 0)
				{
					state.scoreTable = new int[17];
					for (int i = 0; i < state.scoreTable.length; i++)
						state.scoreTable[i] = in.readInt();
					state.rankTable = new int[17];
					for (int i = 0; i < state.rankTable.length; i++)
						state.rankTable[i] = in.readInt();
				}
				inRound = in.readByte() == 1;
				unlockFlags = in.readInt();
				// Any exception is ignored, so a short or damaged record keeps the values read so
				// far and the defaults for the rest.
				in.readFully(saveBuffer);
			}
		}
		catch (Exception e)
		{

		}
		selection = ArrayOps.newList();
	}

	/**
	 * data true loads stage index (0 tables, 1 labels, 2 hints), and each stage is skipped once
	 * done; data false prepares slots, an image, or starts TableView.
	 */
	public final void onCommand(boolean data, int index)
	{
		if (data)
		{
			if (index == 0 && !loaded)
			{
				levelTable = (int[][]) BaseScreen.loadData(3);
				presets = (int[][]) BaseScreen.loadData(0);
				// Every levelCosts row has three entries, so the size of row 0 fits any level.
				menuLabels = new String[levelCosts[0].length];
				TableView.init();
				// Scores are created fresh only when the persistent record did not supply both
				// tables.
				if (state.scoreTable == null || state.rankTable == null)
					state.initScores();
				loaded = true;
				return;
			}
			if (index == 1 && labels == null)
			{
				loadTexts(0);
				return;
			}
			if (index == 2 && hints == null)
			{
				loadTexts(1);
				return;
			}
		}
		else
		{
			if (index == 0)
				ensureSlots();
			else if (index == 1)
			{
				if (Painter.images[16] == null)
					Painter.images[16] = Resources.getImage(65555);
			}
			else if (index == 2)
				TableView.start();
		}
	}

	private void ensureSlots()
	{
		if (slots == null)
		{
			ModelSearch.initTables();
			slots = new ModelSearch[4];
			// Slot 0 is left empty, since seat 0 belongs to the player.
			for (int i = 1; i < 4; i++)
				slots[i] = new ModelSearch(i);
		}
	}

	/**
	 * type 0 loads labels and puts labels[120] into entries 104 and 83; type 1 loads hints; any
	 * other type does nothing.
	 */
	private static void loadTexts(int type)
	{
		if (type == 0)
		{
			labels = (String[])BaseScreen.loadData(1);

			labels[104] = Resources.format(labels[104], new String[] { labels[120] });
			labels[83] = Resources.format(labels[83], new String[] { labels[120] });
			return;
		}
		if (type == 1)
			hints = (String[])BaseScreen.loadData(2);
	}

	/**
	 * Drops every loaded table and the score tables, so the next onCommand(true, ...) loads them
	 * again.
	 */
	public final void resetGame()
	{
		super.resetGame();
		labels = null;
		hints = null;
		levelTable = null;
		presets = null;
		menuLabels = null;
		state.scoreTable = null;
		state.rankTable = null;
		loaded = false;
	}

	public final void releaseSlots()
	{
		super.releaseSlots();
		ModelSearch.releaseTables();
		slots = null;
	}

	/**
	 * Starts at the declarer's partner and steps back one seat at a time until the index is a
	 * valid seat other than the declarer; with two hands and partner 2 it goes to (2 + 1) % 2 = 1.
	 */
	private void showPassHint()
	{
		int temp = BridgeState.partnerOf(BridgeState.declarer);
		while (temp >= BridgeState.handCount || temp == BridgeState.declarer)
			temp = (temp + (BridgeState.handCount - 1)) % BridgeState.handCount;
		// passDirection 1 selects hints[35], 2 selects hints[36], and so on.
		int n = 35 + state.passDirection - 1;
		TableView.showMessage(hints[n], temp, true);
	}

	/**
	 * Clears both commands, then builds or updates the state for the given mode; a built menu is
	 * stored in menus[mode], laid out and repainted, and with repeat most cases keep the menu
	 * already stored.
	 */
	protected final void buildMenu(int mode, boolean repeat)
	{
		leftCommand = -1;
		rightCommand = -1;
		needsRedraw = true;
		TableView.elapsed = 0;
		Menu menu = null;
		switch (mode)
		{
			case 0:
				// On repeat the main menu is kept unless finishRound asked for a rebuild.
				if (repeat && !redrawPending)
					break;

				menu = createMenu(Resources.getString(3), 6, 0, 13);
				menu.setItem(2, 0, Resources.getString(21), (Image[])null, 21);
				menu.setItem(3, 0, Resources.getString(26), (Image[])null, 26);
				menu.setItem(5, 0, Resources.getString(27), (Image[])null, 27);
				menu.setItem(4, 0, Resources.getString(22), (Image[])null, 22);
				// The continue item appears only when BaseScreen reports stored progress.
				if (super.hasContinue())
					menu.setItem(1, 0, Resources.getString(24), (Image[])null, 24);
				redrawPending = false;
				break;
			case 1:
				menu = new Menu();
				menu.setup(2, 1, 0);
				menu.setTitle(Resources.getString(61), (Image)null, 1);
				menu.setCommand(2, 0);
				menu.setCommand(7, 1);
				menu.setItem(0, 1, Resources.getString(62), (Image[])null, 0);
				break;
			case 2:
				if (!repeat)
				{
					menu = createMenu(Resources.getString(22), 3, 0, 5);
					menu.setItem(0, 0, Resources.getString(23), (Image[])null, 23);
					// The choice index plus 2 gives the level started in handleEvent, so choice 0
					// ("2") starts level 2.
					menu.addChoice(1, Resources.getString(30), null, new String[] { "2","3","4"}, null, 31);
				}
				break;
			case 3:
				if (!repeat)
				{
					// Four hands are set before applyLevelChoice, which may then change the count
					// to 2 for level 5.
					BridgeState.handCount = 4;
					String[] items = new String[7];
					for (int i = 0; i < 7; i++)
						items[i] = labels[i + 0];
					menu = createMenu(Resources.getString(36), 3, 0, 5);
					menu.setItem(0, 0, Resources.getString(23), (Image[])null, 23);
					menu.addChoice(1, Resources.getString(37), null, items, null, 37);
					menu.addChoice(2, Resources.getString(38), null, menuLabels, null, 37);
					// Previous level and cost choices come back from saveBuffer bytes 4 and 5.
					menu.setValue(1, saveBuffer[4]);
					menu.setValue(2, saveBuffer[5]);
					// Stored before applyLevelChoice, which looks up menus[getMode()] and does
					// nothing without a menu there.
					super.menus[3] = menu;
					applyLevelChoice();
					tryOpenItem(7);
				}
				break;
			case 5:
				// Main item 21 asks for a fresh four-hand default start here, once.
				if (levelPending)
				{
					BridgeState.start(4, 25, 1, -1);
					levelPending = false;
				}
				clearSelection();
				resetFlags();
				TableView.start();
				state.addTerminators();

				// All-open and hidden rounds go straight to play; otherwise a set gameMode first
				// asks for a seat in mode 7.
				if (BridgeState.isAllOpen() || BridgeState.isHidden())
					prepareLevel();
				else if (BridgeState.gameMode != -1)
					replaceMenu(7);
				else
					prepareLevel();

				if (BridgeState.isHidden())
					setTarget(BridgeState.leadSeat, true);

				saveGame();
				drawHud();
				break;
			case 6:
			{
				String text;
				if (BridgeState.isAllOpen())
					text = Resources.getString(20);
				else
					text = Resources.getString(18);
				menu = new Menu();
				menu.setup(2, 1, 3);
				menu.setCommand(2, 0);
				menu.setCommand(7, 1);
				menu.setItem(0, 1, text, (Image[])null, 0);
				break;
			}
			case 7:
			{
				Image[] icons = { Painter.images[15], Painter.images[15], Painter.images[15] };
				// Holds rankTable.length entries, but only the first 16 are filled; the focus is
				// capped at index 15.
				menu = createMenu(Resources.getString(82), state.rankTable.length, 0, 5);
				for (int i = 0; i < 16; i++)
				{
					int order = state.adjustedScoreOf(i);
					int rank = state.indexOfScore(order);
					menu.setItem(i, 0, labels[order + 8] + " (" + state.scoreTable[state.rankTable[rank]] + ")", icons, i);
					menu.setChecked(i, state.isOverLimit(i) ? 1 : 0);
				}
				menu.setFocus(ArrayOps.min(state.indexOfScore(-1), 15));
				break;
			}
			case 8:
				// Marks the round as in progress so that leaving the screen saves it.
				dirty = true;
				leftCommand = 9;
				rightCommand = 27;
				if (!BridgeState.isAllOpen())
					beginPlay();
				break;
			case 9:
				leftCommand = 9;
				// Offers the pass command only when three cards are chosen and focus is on the
				// hand.
				rightCommand = ArrayOps.size(selection) == 3 && !showingChoices ? 10 : 0;
				if (!repeat)
					cursor = state.cardCount(BridgeState.declarer) >> 1;
				// Every card may be chosen for passing.
				ArrayOps.fill(state.playable, true);
				TableView.refreshRanks(false, false);
				showPassHint();
				break;
			case 10:
				leftCommand = 9;
				rightCommand = 27;
				state.updatePlayable();
				// With steppedOn true, stepCursor first tests the current index and then moves
				// backward; cursor -1 starts from the last card.
				if (cursor == -1 || !state.playable[cursor])
					stepCursor(-1, true);
				break;
			case 11:
				leftCommand = 9;
				rightCommand = 27;
				slotStep = 0;
				// The computer seat searches on a copy of the state taken when mode 11 opens.
				state.copyTo(ModelSearch.getSharedModel(), actionSlot);
				break;
			case 12:
				leftCommand = 1;
				break;
			case 13:
				leftCommand = 1;
				rightCommand = 9;
				pageIndex = 0;
				TableView.setTitle(false);
				// When item 11's one-time message has been shown before, the all-cards or
				// sole-holder message is tried instead.
				if (!tryOpenItem(11))
					tryOpenItem(-1);
				break;
			case 14:
			{
				state.updateRanks();

				menu = new Menu();
				menu.setup(2, 8, 3);
				menu.setTitle(Resources.getString(81), (Image)null, 1);
				menu.setCommand(1, 0);
				int itemCount = 0;
				for (int i = 0; i < BridgeState.handCount; i++)
				{
					int score = state.seatRank[i];
					int position = i + 1;
					String name;
					if (BridgeState.isPartnership())
					{
						// The pair name is cut before its first '(' and trimmed.
						String pairNames = Resources.format(Resources.getString(72), new String[] { Integer.toString(1 + (i >> 1)), null, null });
						int size2;
						if ((size2 = pairNames.indexOf(40)) != -1)
							pairNames = pairNames.substring(0, size2).trim();
						name = Resources.format(labels[119], new String[] { pairNames, "" }).trim();
						// Partnership lines show position 1 or 2 only, since the two pairs are
						// ranked.
						position = ArrayOps.min(position, 2);
					}
					else if (BridgeState.isHidden())
					{
						name = Resources.format(Resources.getString(31), new String[] { Integer.toString(score + 1) });
					}
					else
					{
						name = labels[8 + state.seatOrder[score]];
					}

					String text = Resources.format(Resources.getString(88), new String[] { Integer.toString(position), name, Integer.toString(state.seatScoreOf(score)) });

					menu.setItem(itemCount++, 1, text, (Image[])null, 0);

					if (BridgeState.isPartnership())
					{
						menu.setItem(itemCount++, 1, labels[8 + state.seatOrder[state.seatRank[i]]], (Image[])null, 0);
						menu.setItem(itemCount++, 1, labels[8 + state.seatOrder[state.seatRank[i + 1]]], (Image[])null, 0);
						// Skips the partner, who is listed under the same pair.
						i++;
					}
				}
				// The sound plays once, when the player's seat ranks first.
				if (state.seatRank[0] == 0 && !repeat)
					Resources.playResource(65561, 1);
				break;
			}
			case 15:
				if (!repeat)
				{
					menu = new Menu();
					menu.setup(2, 4, 3);
					menu.setTitle(Resources.getString(65), (Image)null, 1);
					menu.setCommand(1, 0);
					// Each settlement row is a label index and a signed amount; positive amounts
					// get a leading '+'.
					int[][] settlement = state.settleScores();
					for (int i = 0; i < settlement.length; i++)
					{
						String name = labels[8 + settlement[i][0]];
						String text = name + "  ";
						text = text + (settlement[i][1] > 0 ? "+" : "");
						text = text + settlement[i][1];
						menu.setItem(i, 1, text, (Image[])null, 0);
					}
					saveGame();
					tryOpenItem(12);
				}
				break;
			case 16:
				menu = createDialog(Resources.getString(67), Resources.getString(68), true);
				break;
			case 17:
				// A positive time limit turns the message into the timed mode 28.
				if (!repeat && messageMode > 0)
					openMenu(28);
				break;
			case 19:
			{
				TableView.createHistory(Resources.getString(27));
				leftCommand = retryFlag ? 1 : 5;
				// With lineHeight 10, scrollLimit is 192; the view height is the long list height
				// when everything fits, else the short one.
				scrollLimit = 16 * TableView.lineHeight + 32;
				if (scrollLimit < TableView.listHeight)
					scrollMax = TableView.listHeight;
				else
					scrollMax = TableView.shortListHeight;
				// Rows count down from 16, so a player at score index 4 sits on row 12.
				int seatIndex = 16 - state.indexOfScore(-1);
				scrollDir = 0;
				scrollAccum = 0;
				// Centres that row: with lineHeight 10 and scrollMax 100, 12 * 12 + 5 - 50 = 99,
				// which the clamps below reduce to 92.
				scrollOffset = seatIndex * (TableView.lineHeight + 2) + (TableView.lineHeight >> 1) - (scrollMax >> 1);
				// The lower clamp runs first, so the upper bound wins if the two conflict.
				scrollOffset = ArrayOps.max(scrollOffset, 0);
				scrollOffset = ArrayOps.min(scrollOffset, scrollLimit - scrollMax);
				tryOpenItem(10);
				break;
			}
			case 23:
				if (!repeat)
					Resources.playResource(65562, 1);
				break;
			case 24:
				if (!repeat)
				{
					menu = createMenu(Resources.getString(25), 9, 0, 5);
					for (int i = 0; i < 7; i++)
					{
						String lbl;
						// Items 1 to 7 use the titles in labels 59, 61, ..., 71, and an empty
						// title leaves its item out.
						if ((lbl = labels[58 + (i << 1) + 1]) != null && lbl.length() > 0)
							menu.setItem(i + 1, 0, lbl, (Image[])null, i + 1);
					}
					menu.setItem(0, 0, Resources.getString(29), (Image[])null, 0);
					// Item 8 is missing in all-open rounds.
					if (!BridgeState.isAllOpen())
						menu.setItem(8, 0, Resources.getString(28), (Image[])null, 8);
				}
				break;
			case 27:
				if (!repeat)
				{
					menu = new Menu();
					menu.setup(2, 9, 0);
					menu.setTitle(Resources.getString(29), (Image)null, 1);
					menu.setCommand(5, 1);
					menu.setItem(0, 1, Resources.format(Resources.getString(71), new String[] { Integer.toString(BridgeState.tricksNeeded) }), (Image[])null, 0);
					int itemCount = 1;
					for (int i = 0; i < BridgeState.handCount; i++)
					{
						String name;
						if (BridgeState.isPartnership())
						{
							name = Resources.format(Resources.getString(72),
											new String[] { Integer.toString(i + 1),
														   labels[25 + state.seatOrder[i]],
														   labels[25 + state.seatOrder[i + 2]]});
						}
						else if (BridgeState.isHidden())
						{
							name = Resources.format(Resources.getString(31),
										new String[] { Integer.toString(i + 1) });
						}
						else
						{
							name = labels[25 + state.seatOrder[i]];
						}
						String lbl;
						int id;
						// String 70 is used when the score is exactly 1, and 69 otherwise.
						lbl = Resources.format(Resources.getString(id = state.seatScore[i] != 1 ? 69 : 70),
								new String[] { Integer.toString(state.seatScore[i]), null});
						String grp = Resources.format(labels[119], new String[] { name, "" }).trim();
						menu.setItem(itemCount++, 1, grp, (Image[])null, 0);
						menu.setItem(itemCount++, 1, lbl, (Image[])null, 0);
						// In partnership play only two lines are built, team i listing seat orders
						// i and i + 2.
						if (BridgeState.isPartnership() && i == 1)
							break;
					}
				}
				break;
			case 28:
				leftCommand = 9;
				rightCommand = 27;
				break;
			case 29:
				leftCommand = 1;
				rightCommand = 9;
				TableView.showMessage(hints[38], state.nextInDirection(BridgeState.declarer), true);
				TableView.refreshRanks(true, true);
				break;
			default:
				break;		
		}
		// Modes that build no menu keep the one already stored for them.
		if (menu != null)
			super.menus[mode] = menu;
		refreshMenu();
		Engine.instance.requestRepaint();
	}

	/**
	 * Builds a type-0 menu with command 0 on the left and an optional right command; -1 leaves the
	 * right side empty.
	 */
	private static Menu createMenu(String title, int count, int param, int rightCommand)
	{
		Menu menu;
		(menu = new Menu()).setup(0, count, 0);
		menu.setCommand(0, 0);
		if (rightCommand != -1)
			menu.setCommand(rightCommand, 1);
		if (title != null)
			menu.setTitle(title, (Image)null, 1);
		return menu;
	}

	/**
	 * confirmOnly gives command 1 on the left, otherwise command 5 on the right.
	 */
	public static Menu createDialog(String title, String message, boolean confirmOnly)
	{
		Menu menu;
		(menu = new Menu()).setup(2, 1, 0);
		if (title != null)
			menu.setTitle(title, (Image)null, 1);
		if (confirmOnly)
			menu.setCommand(1, 0);
		else
			menu.setCommand(5, 1);
		menu.setItem(0, 1, message, (Image[])null, 0);
		return menu;
	}

	private void refreshMenu()
	{
		renderMenu(super.menus[getMode()]);
	}

	/**
	 * A null menu is ignored.
	 */
	public static void renderMenu(Menu menu)
	{
		if (menu != null)
			menu.layout(BaseScreen.screenWidth, BaseScreen.screenHeight);
	}

	/**
	 * Translates a key into directions and a confirm flag, handles the global back, pause and menu
	 * keys first, then runs the actions of the current mode, and finally passes the key to the
	 * mode's menu.
	 */
	protected final void handleKey(int mode, int displayCode, int keyCode)
	{
		// Keys are ignored while stateTime is negative and for displayCode 2; 0 means key down and
		// 3 means a command press.
		if (stateTime < 0 || displayCode == 2)
			return;

		boolean down = displayCode == 0;
		boolean pressed = displayCode == 3;
		int portableKey = Resources.mapKey(keyCode);

		// Confirm is key 53 on key down or one of the commands 0, 1, 2 or 4.
		boolean confirm = down && portableKey == 53
				|| pressed && (keyCode == 1
				|| keyCode == 0
				|| keyCode == 4
				|| keyCode == 2);
		int horizontal;
		switch (portableKey)
		{
			case 52:
				horizontal = -1;
				break;
			case 54:
				horizontal = 1;
				break;
			default:
				horizontal = 0;
		}

		int vertical;
		switch (portableKey)
		{
			case 50:
				vertical = -1;
				break;
			case 56:
				vertical = 1;
				break;
			default:
				vertical = 0;
		}
		// Commands 9 and 27 act in every mode and end key handling.
		if (pressed && (keyCode == 9))
		{
			onVisibility(true);
			return;
		}
		if (pressed && (keyCode == 27))
		{
			openMenu(24);
			return;
		}
		// Back from mode 27 goes back once, from modes 2, 3 and 20 it returns to the main menu,
		// and from any other mode it steps back one menu.
		if (pressed && (keyCode == 13 || keyCode == 5))
		{
			if (mode == 27)
			{
				goBack(false);
				return;
			}
			if (mode == 2 || mode == 20 || mode == 3)
			{
				returnToMenu(0);
				return;
			}
			if (mode == 24)
				firstVisit = true;
			stepMenuBack();
			return;
		}
		// Dispatches on the current mode, which can differ from the mode argument.
		switch (getMode())
		{
			case 1:
				if (confirm)
				{
					// A stored round that loads is finished first, then nextMode opens whether or
					// not loading worked.
					if (loadGame(false))
					{
						dirty = true;
						finishRound(false);
					}
					replaceMenu(nextMode);
					return;
				}
				if (pressed && keyCode == 7)
				{
					stepMenuBack();
					return;
				}
				break;
			case 4:
			case 12:
			case 26:
				if (confirm && fromSelect)
					stepMenuBack();
				break;
			case 6:
				if (confirm || pressed && keyCode == 2)
				{
					stepMenuBack();
					finishRound(true);
					break;
				}
				if (pressed && keyCode == 7)
				{
					stepMenuBack();
					onVisibility(true);
				}
				break;
			case 8:
			case 11:
				if (down)
				{
					if (portableKey == 50)
					{
						TableView.clearMessage();
						break;
					}
					// Moving the cursor is blocked during the first trick.
					if (!state.isFirstTrick() && horizontal != 0)
						stepCursor(horizontal, false);
				}
				break;
			case 9:
				// Commits the three chosen cards through either path.
				if (confirm && rightCommand == 10 || pressed && keyCode == 10)
				{
					TableView.clearMessage();
					doSelect(4);
					break;
				}
				if (confirm || pressed && keyCode == 0)
				{
					int count = ArrayOps.size(selection);
					TableView.clearDelay();
					// With focus on the selection, confirm puts the focused card back; otherwise
					// it takes the cursor card while fewer than three are chosen.
					if (showingChoices)
						doSelect(1);
					else if (count < 3)
						doSelect(3);
				}
				else if (down && horizontal != 0)
				{
					if (!showingChoices)
					{
						cursor = ArrayOps.wrap(cursor + horizontal, state.cardCount(BridgeState.declarer));
						TableView.refreshRanks(false, false);
					}
					else
					{
						// With a single chosen card there is nothing to move between.
						if (ArrayOps.size(selection) > 1)
							choiceCursor = ArrayOps.wrap(choiceCursor + horizontal, ArrayOps.size(selection));
					}
				}
				else if (down && vertical != 0)
				{
					// Up or down toggles focus, but focus stays on the hand when nothing is
					// chosen.
					showingChoices = !showingChoices;
					if (showingChoices && ArrayOps.size(selection) == 0)
						showingChoices = false;
				}
				rightCommand = ArrayOps.size(selection) == 3 && !showingChoices ? 10 : 0;
				needsRedraw = true;
				break;
			case 10:
				if (down)
				{
					if (portableKey == 53)
					{
						TableView.clearMessage();
						if (mode == 10 && state.nextSeat() == BridgeState.declarer && stateTime >= 0)
						{
							int card = state.cardAt(BridgeState.declarer, cursor);
							// In all-open rounds only the scripted card for this trick is
							// accepted; any other card shows labels[105 + trickNumber].
							if (BridgeState.isAllOpen() && card != presets[0][state.trickNumber - 1])
								showMessage(labels[105 + state.trickNumber], 0);
							else
							{
								state.pushCard(BridgeState.declarer, card);
								stepMenuBack();
							}
						}
						break;
					}
					if (horizontal != 0)
						stepCursor(horizontal, false);
				}
				break;
			case 13:
				if (confirm)
				{
					// Ceiling division: the number of pages needed to show seatsInPlay cells, at
					// least 1 for a non-empty deck.
					int pageCount = (BridgeState.seatsInPlay() - 1) / TableView.rowsPerPage + 1;
					// pageIndex can reach pageCount itself, where the title is switched to its
					// final form; only the next confirm reads the result.
					if (pageIndex < pageCount)
					{
						pageIndex++;
						TableView.elapsed = 0;
						TableView.setTitle(pageIndex == pageCount);
						break;
					}
					// Result 0 steps back, 1 opens mode 16 and 2 moves on to the ranks of mode 14.
					switch (state.contractResult())
					{
						case 0:
							stepMenuBack();
							break;
						case 1:
							openMenu(16);
							break;
						case 2:
							replaceMenu(14);
							break;
						default:
							break;
					}
				}
				break;
			case 14:
				if (confirm)
					finishRound(true);
				break;
			case 15:
				if (confirm)
				{
					retryFlag = true;
					openMenu(19);
				}
				break;
			case 16:
				if (confirm)
					returnToMenu(8);
				break;
			case 17:
				if (confirm)
				{
					stateTime = 0;
					if (!flushMessage())
						stepMenuBack();
				}
				break;
			case 18:
				if (confirm)
					stepMenuBack();
				break;
			case 19:
				if (down)
				{
					if (portableKey == 50)
						scrollDir = 2;
					else if (portableKey == 56)
						scrollDir = 1;
				}
				// Releasing the key stops the scroll.
				if (displayCode == 1)
					scrollDir = 0;
				if (retryFlag && confirm)
					returnToMenu(0);
				break;
			case 23:
				if (confirm)
				{
					stepMenuBack();
					// After the first trick, confirm undoes to the last mark and shows the retry
					// notice.
					if (state.trickNumber > 1)
					{
						state.restoreMark();
						if (getMode() != 8 && checkPlayAllowed(8))
							returnToMenu(8);
						showRetry(true);
						break;
					}
					// On the first trick of a passing round, the declarer's received cards are
					// shown in mode 29 once, with no card focused or playable.
					if (state.trickNumber == 1 && state.passDirection != 0 && !state.seatFlags[BridgeState.declarer])
					{
						cursor = -1;
						ArrayOps.fill(state.playable, false);
						state.seatFlags[BridgeState.declarer] = true;
						openMenu(29);
					}
				}
				break;
			case 28:
				if (down)
					stepMenuBack();
				break;
			case 29:
				if (confirm)
				{
					TableView.clearMessage();
					stepMenuBack();
					TableView.layoutRanks(false, false);
				}
				break;
		}
		// Key 49 opens the standings during play, or closes them along with the pause menu.
		if (down && portableKey == 49)
		{
			if (mode == 27)
				goBack(true);
			else if (mode >= 8 && mode <= 11)
				openMenu(27);
		}
		Menu menu;
		// applyLevelChoice runs after every key passed to a menu but only acts in mode 3.
		if ((menu = super.menus[mode]) != null)
		{
			menu.handleKey(keyCode, displayCode);
			applyLevelChoice();
		}
	}

	/**
	 * Copies the two mode-3 choices into saveBuffer, refreshes the cost strings, and starts
	 * BridgeState for the chosen level and cost.
	 */
	private void applyLevelChoice()
	{
		int mode = getMode();
		Menu menu = super.menus[mode];
		if (mode == 3 && menu != null)
		{
			saveBuffer[4] = (byte)menu.getChoice(1);
			saveBuffer[5] = (byte)menu.getChoice(2);
			byte level = saveBuffer[4];
			int[] row = levelCosts[stepIndexMap[level]];
			for (int i = 0; i < row.length; i++)
				menuLabels[i] = Integer.toString(row[i]);
			renderMenu(menu);
			// Level 5 uses row stepIndexMap[5] = 1, i.e. {25, 50, 100}; cost choice 2 gives 100
			// and start(2, 100, 1, 5).
			int cost = row[saveBuffer[5]];
			// Levels 0 to 4 use four hands, level 5 two hands, and level 6 four hands with the
			// third argument 0.
			switch (level)
			{
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
					BridgeState.start(4, cost, 1, level);
					return;
				case 5:
					BridgeState.start(2, cost, 1, level);
					return;
				case 6:
					BridgeState.start(4, cost, 0, level);
					return;
			}
		}
	}

	/**
	 * Moves the cursor by unitCount with wrap-around until it lands on a playable card or it is no
	 * longer the declarer's turn; from cursor 0 with -1 and 13 cards it first tries 12.
	 */
	private void stepCursor(int unitCount, boolean steppedOn)
	{
		// The do-while can only stop on a playable index while the declarer is next, so it runs
		// only when hasPlayable is true.
		if (state.hasPlayable())
		{
			// Undoing one step first makes the loop test the starting index itself.
			if (steppedOn)
				cursor -= unitCount;
			do
			{
				cursor += unitCount;
				if (cursor < 0)
					cursor = state.cardCount(BridgeState.declarer) - 1;
				else if (cursor > state.cardCount(BridgeState.declarer) - 1)
					cursor = 0;
			}
			while (!state.playable[cursor] && state.nextSeat() == BridgeState.declarer);
			TableView.refreshRanks(false, false);
		}
	}

	/**
	 * Called every frame; timing uses a fixed 20 ms step whatever the now and frame values are.
	 */
	protected final void handleEvent(int mode, int now, int frame)
	{
		Menu menu = super.menus[mode];
		if (getState() == 4)
		{
			// Keeps the inactivity counter at 0 in menu and history modes or when BaseScreen
			// allows play for mode 19.
			if (mode == 7 || mode >= 19 && mode <= 22 || mode == 26 || checkPlayAllowed(19))
				inactivity = 0;
		}
		int[] event;
		if (menu != null && (event = menu.update(20)) != null)
		{
			// An event whose first entry is 1 means an item was chosen, and its second entry is
			// the item id.
			if (event[0] == 1)
			{
				int item = event[1];
				switch (getMode())
				{
					case 0:
						selectMainItem(item);
						break;
					case 2:
						if (item == 23)
						{
							int level;
							BridgeState.start(level = 2 + super.menus[2].getChoice(1), 25, 1, 254);
							replaceMenu(5);
						}
						break;
					case 3:
						if (item == 23)
							openMenu(5);
						break;
					case 7:
						// The chosen entry is turned into a rank index with the player's own entry
						// left out before the limit check.
						int lead = item;
						int rank = lead < state.indexOfScore(-1) ?
									state.indexOfScore(lead) :
									state.indexOfScore(lead) - 1;
						if (!state.isOverLimit(rank))
						{
							state.setupSeats(lead);
							prepareLevel();
						}
						break;
					case 24:
						if (item == 8)
						{
							if (firstVisit)
							{
								firstVisit = false;
								saveProgress();
							}
							startGame();
							break;
						}
						if (item == 0)
						{
							openMenu(27);
							break;
						}
						// Item k uses the label pair at 58 + 2(k - 1): item 3 gives text
						// labels[62] and title labels[63].
						int index = 58 + (item - 1 << 1);
						super.menus[25] = createDialog(labels[index + 1], labels[index], false);
						openMenu(25);
				}
			}
		}
		// Modes 5 to 18 run the table and either the computer turn or the op queue.
		if (mode >= 5 && mode < 19)
		{
			TableView.tick(now, 20, mode);
			if (mode == 11)
			{
				// A pass moves three cards from the scripted row in all-open rounds, or from
				// choosePass otherwise, and then leaves mode 11.
				if (actionKind == 0)
				{
					if (!BridgeState.isAllOpen())
					{
						ArrayOps.clear(selection);
						slots[actionSlot].choosePass(selection);
					}
					for (int t = 0; t < 3; t++)
					{
						int sel;
						if (BridgeState.isAllOpen())
							sel = presets[actionSlot + 1][t];
						else
							sel = ArrayOps.get(selection, t);
						state.pushPassCard(actionSlot, sel);
					}
					stepMenuBack();
				}
				else
				{
					int sel;
					if (BridgeState.isAllOpen())
					{
						int pos = 3 + state.trickNumber - 1;
						sel = presets[actionSlot + 1][pos];
					}
					else
					{
						// A negative result means no card yet; the tick repeats with slotStep one
						// higher until a card is found.
						sel = slots[actionSlot].findBest(slotStep);
					}
					if (sel >= 0)
					{
						state.pushCard(actionSlot, sel);
						stepMenuBack();
					}
				}
				slotStep++;
			}
			else
			{
				// Ops are drained only while the table is idle and mode 8 is still current, so an
				// op that opens a menu stops the loop.
				while (state.hasPending() && !TableView.isBusy() && getMode() == 8)
				{
					int op = state.takeOp();
					state.apply(op, true);

					// Computer seats replay every op to keep their own state in step, except in
					// hidden rounds.
					if (!BridgeState.isHidden())
					{
						for (int i = 0; i < slots.length; i++)
						{
							if (i != 0)
								slots[i].applyCode(op);
						}
					}
					int code = op;
					// high byte is the event type, then a 12-bit seat and a 12-bit value
					int type = code & ~0xfff000 & ~0xfff;
					int seat = (code & 0xfff000) >> 12;
					int val = code & 0xfff;
					switch (type)
					{
						// Round start resets the timers and shows the one-time message for the
						// game mode, or for item 8.
						case 33554432:
							elapsedTicks = 0;
							lastTicks = 0;
							if (!BridgeState.isHidden() && !BridgeState.isAllOpen())
								tryOpenItem(BridgeState.gameMode != -1 ? BridgeState.gameMode : 8);
							break;
						case 50331648:
							cursor = -1;
							TableView.refreshRanks(true, false);
							break;
						// While undoing, the cursor is put back on a playable card and the retry
						// notice appears; otherwise a hidden round announces the seat.
						case 67108864:
							if (BridgeState.undoing)
							{
								cursor = -1;
								state.updatePlayable();
								stepCursor(1, true);
								showRetry(false);
							}
							else
								setTarget(seat, state.stepCounter > 0);
							break;
						case 83886080:
						{
							// For this op type the value field carries the seat and the seat field
							// the request: 0 for a pass, 1 or 2 for a play.
							int slot = val;
							if (seat == 0)
							{
								if (slotDone[slot])
								{
									doSelect(0);
									openMenu(9);
								}
								else
								{
									actionKind = 0;
									actionSlot = slot;
									openMenu(11);
								}
							}
							else if (seat == 1 || seat == 2)
							{
								// The turn hint is suppressed only during an undo in a hidden
								// round.
								if (slot == state.currentSeat)
								{
									if (!BridgeState.isHidden() || !BridgeState.undoing)
										TableView.showMessage(hints[0], slot, false);
								}
								// Player-controlled seats get the play mode with a playable card
								// focused; other seats go to mode 11.
								if (slotDone[slot])
								{
									if (!BridgeState.isHidden() || !BridgeState.undoing)
									{
										state.updatePlayable();
										stepCursor(1, true);
										openMenu(10);
									}
								}
								else
								{
									actionKind = seat;
									actionSlot = slot;
									openMenu(11);
								}
							}
							setTarget(slot, false);
							break;
						}
						case 100663296:
							// A positive value picks a chat line for the trick winner; some lines
							// are marked as not checkable.
							if (val > 0)
							{
								boolean checkable = true;
								int val2 = state.totalValue();
								int deal;
								if (BridgeState.gameMode == 4 && state.trickNumber == state.doubledTrick)
								{
									deal = 41;
									checkable = false;
								}
								else if (val2 > 0)
								{
									if (ArrayOps.indexOf(tempSelection, 0, 76) >= 0 && BridgeState.cardValue(76) > 0)
									{
										deal = 39;
										checkable = false;
									}
									else if (state.trickNumber != 13 || state.winnerSeat != BridgeState.findSolePointHolder(state.seatStrength))
										deal = 18;
									else
										deal = 1;
								}
								else if (ArrayOps.indexOf(tempSelection, 0, 59) >= 0 && BridgeState.cardValue(59) < 0)
								{
									deal = 40;
									checkable = false;
								}
								else
									deal = 1;

								if (deal == 1 && state.seatOrder[state.winnerSeat] == 6 && state.tricksRemaining() <= 1)
								{
									checkable = false;
									deal += 16;
								}
								if (deal != -1)
								{
									TableView.showChat(state.winnerSeat, deal, checkable);
									if (deal == 41)
										TableView.delay(5000);
								}
							}
							else if (state.lastOp == 100663296 && !BridgeState.isHidden() && state.passDirection != 0)
							{
								state.seatFlags[state.passDirection] = true;
								openMenu(29);
							}
							break;
						case 134217728:
						{
							// Taking all cards outranks being the sole point holder, and only one
							// chat is shown.
							int mark = BridgeState.findAllCardsTaker(state.seatStrength);
							int penalty = BridgeState.findSolePointHolder(state.seatStrength);
							if (mark >= 0)
								TableView.showChat(mark, 43, false);
							else if (penalty >= 0)
								TableView.showChat(penalty, 42, false);
							break;
						}
						// Hidden rounds announce that no seat is next; others open the score
						// pages.
						case 150994944:
							if (BridgeState.isHidden() && !BridgeState.undoing)
								setTarget(-1, true);
							else
								openMenu(13);
							if (!BridgeState.undoing)
								Resources.playResource(65560, 1);
							break;
						case 184549376:
							if (!BridgeState.undoing)
								Resources.playResource(65559, 1);
							// Keeps the cursor within the declarer's hand after a card leaves it.
							if (seat == BridgeState.declarer && cursor >= state.cardCount(seat))
								cursor = ArrayOps.max(0, state.cardCount(seat) - 1);
							break;
						case 251658240:
							// Hidden rounds record an undo point here.
							if (BridgeState.isHidden())
								state.mark();
							break;
						case 805306368:
							// Once the declarer's winner count reaches three, no card stays
							// focused or playable.
							if (state.winnerCount(BridgeState.declarer) == 3)
							{
								cursor = -1;
								TableView.refreshRanks(true, true);
								ArrayOps.fill(state.playable, false);
							}
							break;
						case 1073741824:
							if (!BridgeState.isHidden() && !BridgeState.isAllOpen())
							{
							}
							break;
					}
					TableView.handleEvent(op);
					// All-open rounds step through presets[5]: round-start ops always advance,
					// other ops only when the type and the seat and value parts match.
					if (BridgeState.isAllOpen())
					{
						int t2 = op & ~0xfff000 & ~0xfff;
						int s2 = (op & 0xfff000) >> 12;
						int v2 = op & 0xfff;
						// 4095 in the seat or value part of a preset step matches anything
						int traceMask = chainIndex >= 0 ? presets[5][chainIndex] : 0;
						int stepSeat = (traceMask & 0xfff000) >> 12;
						int stepVal = traceMask & 0xfff;
						if (t2 != 33554432 && (t2 != (traceMask & ~0xfff000 & ~0xfff) ||
								stepSeat != 4095 && stepSeat != s2 ||
								stepVal != 4095 && stepVal != v2))
						{
							continue;
						}
						// Steps 0 to 10 show labels 94 to 104; steps 1 and 3 to 9 wait 800, and
						// after step 10 the chain is marked finished.
						chainIndex++;
						if (chainIndex < 11)
						{
							int wait = 0;
							if (chainIndex == 1 || chainIndex >= 3 && chainIndex <= 9)
								wait = 800;
							showMessage(labels[94 + chainIndex], wait);
							continue;
						}
						chainIndex = 65535;
					}
				}
				// BridgeState only advances once the queue is empty and the table is idle.
				if (!TableView.isBusy() && !state.hasPending())
					state.step();
			}
		}
		else if (mode == 19)
		{
			// Scrolls one line per 300 ms: with lineHeight 12, 260 ms gives 10 pixels and leaves
			// 10 ms.
			int time = 20;
			scrollAccum += time;
			int pixels = scrollAccum * TableView.lineHeight / 300;
			scrollAccum -= pixels * 300 / TableView.lineHeight;
			if (scrollDir == 2)
				scrollOffset -= pixels;
			else if (scrollDir == 1)
				scrollOffset += pixels;
			scrollOffset = ArrayOps.max(scrollOffset, 0);
			scrollOffset = ArrayOps.min(scrollOffset, scrollLimit - scrollMax);
			if (TableView.historyPanel != null)
				TableView.historyPanel.scrollBy(time);
		}
		// Only modes 7 to 12 count toward the round time.
		if (mode >= 7 && mode < 13)
			elapsedTicks += 20;
		else if (mode == 18)
		{
			// The retry notice closes itself after 2000 ms.
			if (stateTime > 2000)
				stepMenuBack();
		}
		else if (mode == 28)
		{
			TableView.tick(now, 20, mode);
			// The timed message closes after messageMode ms.
			if (stateTime > messageMode)
				stepMenuBack();
		}
		else if (mode == 29)
			TableView.tick(now, 20, mode);
		// A finished scripted chain ends the round with ranks.
		if (chainIndex == 65535)
			finishRound(true);
	}

	/**
	 * Carries out a main-menu choice, running a first round before it if none has been played.
	 */
	private void selectMainItem(int item)
	{
		pendingAction = -1;
		// Item 27 (history) is allowed before any round; other items are replayed by finishRound
		// through pendingAction.
		if (!inRound && item != 27)
		{
			inRound = true;
			saveGame();
			pendingAction = item;
			startGame();
			return;
		}
		switch (item)
		{
			case 21:
				levelPending = true;
				nextMode = 5;
				break;
			case 22:
				nextMode = 2;
				break;
			case 24:
				resumeGame();
				return;
			case 26:
				nextMode = 3;
				break;
			case 27:
				retryFlag = false;
				nextMode = 19;
				break;
		}
		// With stored progress, mode 1 asks about it before nextMode opens, except for the
		// history.
		if (super.hasContinue() && nextMode != 19)
		{
			openMenu(1);
			return;
		}
		openMenu(nextMode);
	}

	/**
	 * Only hidden rounds that are not undoing announce seats.
	 */
	private void setTarget(int seat, boolean forceShow)
	{
		if (BridgeState.isHidden() && !BridgeState.undoing)
		{
			targetSlot = seat;
			showTargetText(forceShow);
		}
	}

	/**
	 * Shows the "no seat" text for -1; otherwise it makes targetSlot the declarer and shows it
	 * numbered from 1, unless it is already the declarer and allowRefresh is false.
	 */
	private void showTargetText(boolean allowRefresh)
	{
		String text = null;
		if (targetSlot < 0)
			text = Resources.getString(35);
		else if (targetSlot != BridgeState.declarer || allowRefresh)
		{
			BridgeState.declarer = targetSlot;
			text = Resources.format(Resources.getString(34), new String[] { Integer.toString(1 + BridgeState.declarer) });
		}
		if (text != null)
		{
			Menu menu;
			// Mode 23's notice menu is created once and reused with new text.
			if ((menu = super.menus[23]) == null)
			{
				(menu = new Menu()).setup(2, 1, 3);
				menu.setCommand(1, 0);
				super.menus[23] = menu;
			}
			menu.setItem(0, 1, text, (Image[])null, 0);
			openMenu(23);
		}
	}

	private void refreshTarget(boolean hideKeyboard)
	{
		if (hideKeyboard && getMode() == 25)
			stepMenuBack();
		if (getMode() != 23)
			showTargetText(true);
	}

	/**
	 * Below mode 5 the message is a dialog in mode 4; from mode 5 on it is queued and shown
	 * segment by segment in mode 17.
	 */
	private void showMessage(String message, int timeLimit)
	{
		int mode;
		if ((mode = getMode()) < 5)
		{
			fromSelect = timeLimit >= 0;
			super.menus[4] = createDialog(null, message, fromSelect);
			openMenu(4);
		}
		else
		{
			// Replacing pendingMessage drops any segments left from an earlier message.
			pendingMessage = message;
			if (flushMessage())
			{
				messageMode = timeLimit;
				openMenu(17);
			}
		}
	}

	/**
	 * Takes the text up to the next "###" as the shown segment and keeps the rest: "A###B" shows A
	 * and leaves "B"; returns false when nothing is queued.
	 */
	private boolean flushMessage()
	{
		if (pendingMessage != null)
		{
			int pos;
			String segment;
			if ((pos = pendingMessage.indexOf("###")) == -1)
			{
				segment = pendingMessage;
				pendingMessage = null;
			}
			else
			{
				segment = pendingMessage.substring(0, pos);
				pendingMessage = pendingMessage.substring(pos + "###".length());
			}
			Menu menu;
			(menu = createDialog(null, Resources.format(labels[119], new String[]{labels[15], "\\n" + segment}), true)).setCommand(1, 0);
			// The right command 9 lets the player leave the message.
			menu.setCommand(9, 1);
			super.menus[17] = menu;
			refreshMenu();
			needsRedraw = true;
			return true;
		}
		else
			return false;
	}

	/**
	 * Draws the table for play modes, then any menu of the current mode on top.
	 */
	protected final void renderScreen(int mode, Painter painter)
	{
		TableView.painter = painter;
		if (mode >= 5)
		{
			// During the doubled trick of game mode 4 the ranks are hidden and the trump ranks are
			// drawn instead.
			boolean parabola = BridgeState.gameMode == 4 && state.trickNumber == state.doubledTrick;
			boolean byScore = !parabola;
			if (mode == 18 || BridgeState.isHidden() && BridgeState.undoing)
				byScore = false;
			if (mode != 7 && mode != 19)
			{
				if (!state.isFirstTrick() && mode != 29)
					TableView.drawPlayers();
				else
					TableView.drawPlayerGrid();
				if (mode == 10)
					TableView.drawButton();
				TableView.drawMessage();
				if (byScore)
					TableView.drawRanks();
			}
			switch (mode)
			{
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 17:
				case 28:
					if (!state.isFirstTrick())
					{
						TableView.drawMarkers();
						if (parabola)
						{
							ArrayOps.clear(tempSelection);
							for (int i = 0; i < BridgeState.handCount; i++)
								ArrayOps.add(tempSelection, state.seatTrumpRank[i]);
							TableView.drawCardRow(tempSelection, BridgeState.handCount, TableView.handY - 2, true, true, 16);
						}
					}
					else if (state.passDirection != 0)
					{
						// During passing the tray is drawn only while the player chooses cards.
						if (mode == 9 && state.nextSeat() == BridgeState.declarer)
							TableView.drawTray();
					}
					break;
				case 13:
					TableView.drawScores(pageIndex);
					break;
				case 19:
					painter.setColor(2711828, 4820272);
					TableView.drawHistory(scrollOffset, scrollLimit);
					break;
				case 29:
					// The received-cards row shows only before the first trick, or always in
					// hidden rounds.
					if (state.trickNumber != 0 && !BridgeState.isHidden())
						break;
					TableView.drawCardRow(state.seatWinnings[BridgeState.declarer], 3, TableView.trayY, false, true, 13);
					break;
			}
		}
		Menu menu;
		if ((menu = super.menus[getMode()]) != null)
		{
			painter.resetClip();
			painter.paintMenu(menu, 0, 0, 3, 0, 0);
		}
	}

	protected final void onShow()
	{
		// The menu is laid out again after a resize.
		if (pendingResize > 0)
			refreshMenu();

		TableView.width = BaseScreen.screenWidth;
		TableView.height = BaseScreen.screenHeight;
		if (getState() == 4)
			TableView.layout();
	}

	/**
	 * Writes the persistent record in the order the constructor reads it; failures are ignored.
	 */
	private void saveGame()
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			// A 0 marker means no tables follow; with 1, both tables are written.
			if (state.scoreTable == null)
				dos.writeInt(0);
			else
			{
				dos.writeInt(1);
				for (int i = 0; i < state.scoreTable.length; i++)
					dos.writeInt(state.scoreTable[i]);
				for (int i = 0; i < state.rankTable.length; i++)
					dos.writeInt(state.rankTable[i]);
			}
			dos.writeByte(inRound ? 1 : 0);
			dos.writeInt(unlockFlags);
			dos.write(saveBuffer);
			super.writeSave(bos.toByteArray());
		}
		catch (Exception e)
		{
		}
	}

	private void initDefaults()
	{
		inRound = false;
		unlockFlags = 0;
		saveBuffer = new byte[6];
		// Bytes 4 and 5 stay 0, so level 0 and cost choice 0 are the defaults.
		for (int i = 0; i < 4; i++)
			saveBuffer[i + 0] = -1;
	}

	/**
	 * Ends a round: it stops the scripted chain, clears saved progress outside all-open rounds,
	 * credits time with a placement bonus, and then goes back to the menu or on to the settlement.
	 */
	private void finishRound(boolean showRanks)
	{
		chainIndex = -1;
		dirty = false;
		redrawPending = true;
		// All-open rounds never write progress, so there is nothing to clear.
		if (!BridgeState.isAllOpen())
			super.writeProgress(null);
		if (state.seatRank != null)
		{
			tallyTime();
			int maxScore = 0;

			if (!BridgeState.isPartnership())
			{
				// seatRank lists the seats from the lowest score up; seat 0 is the player.
				int[] ranked = new int[BridgeState.handCount];
				for (int i = 0; i < ranked.length; i++)
					ranked[i] = state.seatScore[state.seatRank[i]];
				// First place gets 175 to 250, e.g. scores 20 and 45 give 45 >= 40 and 250; second
				// gets 150, third 130, and last 100 or 110.
				if (state.seatRank[0] == 0)
				{
					// The winner's bonus grows with the lead over the second place.
					if (ranked[1] >= ranked[0] * 200 / 100)
						maxScore = 250;
					else if (ranked[1] >= ranked[0] * 175 / 100)
						maxScore = 220;
					else if (ranked[1] >= ranked[0] * 150 / 100)
						maxScore = 200;
					else
						maxScore = 175;
				}
				else if (state.seatRank[1] == 0)
					maxScore = 150;
				else if (state.seatRank[2] == 0)
					maxScore = 130;
				else if (ranked[2] < ranked[3] * 50 / 100)
					maxScore = 100;
				else
					maxScore = 110;
			}
			else
			{
				// The pair with the lower total wins: 30 against 60 gives 250, and a winning side
				// that is under half the losing total gets 100, otherwise 125.
				int winA = state.seatScore[0] + state.seatScore[2];
				int winB = state.seatScore[1] + state.seatScore[3];
				if (winA < winB)
				{
					if (winB >= winA * 200 / 100)
						maxScore = 250;
					else if (winB >= winA * 175 / 100)
						maxScore = 220;
					else if (winB >= winA * 150 / 100)
						maxScore = 200;
					else
						maxScore = 175;
				}
				else if (winB < winA * 50 / 100)
					maxScore = 100;
				else
					maxScore = 125;
			}
			// Seconds are taken first, so 120000 ms with bonus 250 credits 120 * 190 / 60 = 380.
			addScore(elapsedTicks / 1000 * (maxScore - 60) / 60, true);
		}
		if (showRanks)
		{
			// All-open rounds resume stored progress, then the deferred main item, then fall back
			// to the main menu.
			if (BridgeState.isAllOpen())
			{
				if (hasContinue())
				{
					resumeGame();
					return;
				}
				else if (pendingAction > 0)
				{
					selectMainItem(pendingAction);
					return;
				}
				returnToMenu(0);
				return;
			}
			if (BridgeState.isHidden())
			{
				returnToMenu(0);
				return;
			}
			// The settlement opens only from mode 14 with a game mode set.
			if (BridgeState.gameMode == -1 || getMode() != 14)
			{
				returnToMenu(0);
				return;
			}
			openMenu(15);
		}
	}

	/**
	 * Credits whole seconds since the last tally; 2500 ms gives 2, and lastTicks takes the full
	 * delta.
	 */
	private void tallyTime()
	{
		int delta = elapsedTicks - lastTicks;
		lastTicks = elapsedTicks;
		addScore(delta / 1000 * 60 / 60, false);
	}

	/**
	 * Credits time, then writes the progress record; the order of fields here must match loadGame.
	 */
	private void saveProgress()
	{
		tallyTime();
		if (BridgeState.isAllOpen())
			return;
		// A round not in progress clears stored progress instead.
		if (!dirty)
			super.writeProgress(null);
		else
		{
			try
			{
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				// Seats 1 to 3 each write their slot state after BridgeState.
				super.writeProgressState(dos);
				state.save(dos);
				for (int i = 1; i < 4; i++)
					slots[i].save(dos);
				dos.writeInt(cursor);
				dos.writeInt(actionKind);
				dos.writeInt(actionSlot);
				dos.writeInt(elapsedTicks);
				dos.writeInt(lastTicks);
				dos.writeInt(TableView.flags);
				dos.writeInt(targetSlot);
				int sz = ArrayOps.size(selection);
				dos.writeByte(sz);
				for (int i = 0; i < sz; i++)
					dos.writeByte((byte)ArrayOps.get(selection, i));
				super.writeProgress(bos.toByteArray());
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Reads the progress record in saveProgress order; any exception returns false, and state may
	 * by then be partly replaced.
	 */
	private boolean loadGame(boolean certainly)
	{
		try
		{
			DataInputStream dis = openProgress();
			super.loadState(dis, certainly);
			state.reset();
			state.load(dis);
			ensureSlots();

			for (int i = 1; i < 4; i++)
				slots[i].load(dis);
			cursor = dis.readInt();
			actionKind = dis.readInt();
			actionSlot = dis.readInt();
			elapsedTicks = dis.readInt();
			lastTicks = dis.readInt();
			TableView.flags = dis.readInt();
			targetSlot = dis.readInt();

			// The selection count is one byte, as saveProgress writes it.
			byte sz = dis.readByte(); 
			ArrayOps.clear(selection);
			for (int i = 0; i < sz; i++)
				ArrayOps.add(selection, dis.readByte());

			// Only a real resume of a hidden round announces the saved target.
			if (certainly && BridgeState.isHidden())
				refreshTarget(true);

			return true;
		}
		catch (Exception e)
		{
		}
		return false;
	}

	/**
	 * Action (1, 0) opens the pause prompt of mode 6 and handles it like a return to the
	 * foreground.
	 */
	public final void onAction(int[] action)
	{
		if (action[0] == 1 && action[1] == 0)
		{
			openMenu(6);
			onVisibility(false);
		}
	}
            
	/**
	 * Coming back redraws and, in a running hidden round, announces the seat again; going away
	 * leaves pause, saves a running round and resets the command bar.
	 */
	public final void onVisibility(boolean background)
	{
		super.onVisibility(background);
		if (!background)
		{
			needsRedraw = true;
			refreshMenu();
			if (BridgeState.isHidden() && dirty && getMode() != 6)
				refreshTarget(false);
		}
		if (background)
		{
			if (checkPlayAllowed(6))
				returnToMenu(6);
			if (getMode() == 6)
				stepMenuBack();
			if (dirty)
				saveProgress();
			if (super.commandMenu != null)
				super.commandMenu.resetSelection();
		}
	}

	protected final void onDetach()
	{
		super.onDetach();
	}

	public final void restartGame()
	{
		initDefaults();
		// Without loaded tables the persistent record is erased; otherwise fresh scores are saved.
		if (levelTable == null)
		{
			super.writeSave(null);
			state.scoreTable = null;
			state.rankTable = null;
		}
		else
		{
			state.initScores();
			saveGame();
		}
	}

	/**
	 * Starts the default round used before the first main-menu choice.
	 */
	private void startGame()
	{
		if (dirty)
			TableView.clearMessage();
		BridgeState.start(4, 25, 1, 255);
		BridgeState.setLead(1);
		chainIndex = -1;
		// From a menu, mode 5 opens on top; during play the stack first returns to mode 8.
		if (getMode() < 5)
			openMenu(5);
		else
		{
			returnToMenu(8);
			replaceMenu(5);
		}
	}

	/**
	 * Gives each computer seat the level from levelTable column 1 for its seat order, or 0 for
	 * order -1, then enters play.
	 */
	private void prepareLevel()
	{
		if (!BridgeState.isHidden())
		{
			for (int i = 1; i < 4; i++)
			{
				int level = 0;
				if (state.seatOrder[i] >= 0)
					level = levelTable[state.seatOrder[i]][1];
				slots[i].reset(level);
			}
		}
		replaceMenu(8);
	}

	private void resumeGame()
	{
		int msg = getMode();
		clearSelection();
		if (loadGame(true))
		{
			resetFlags();
			// Tells BaseScreen that the mode changed from the one shown before loading.
			super.onModeChanged(msg, getMode());
			drawHud();
			TableView.start();
		}
		else
		{
			// Progress that cannot be loaded is erased.
			writeProgress(null);
			returnToMenu(0);
		}
	}

	private void clearSelection()
	{
		pendingMessage = null;
		state.reset();
		state.setupSeats(-1);
	}

	private void resetFlags()
	{
		ArrayOps.fill(slotDone, BridgeState.isHidden());
		// Seat 0 is always player-controlled.
		slotDone[0] = true;
	}

	public final void pauseGame()
	{
		super.pauseGame();
		dirty = false;
	}

	/**
	 * -1 picks the all-cards message (14) or else the sole-holder message (13); the message shows
	 * only if not seen before, and the unlock bits are saved at once.
	 */
	private boolean tryOpenItem(int item)
	{
		String name = null;
		if (item == -1)
		{
			int seat;
			if ((seat = BridgeState.findAllCardsTaker(state.seatStrength)) != -1)
				name = buildMessage(14, (String)null);
			else if ((seat = BridgeState.findSolePointHolder(state.seatStrength)) != -1)
				name = buildMessage(13, (String)null);
		}
		else
			name = buildMessage(item, (String)null);
		if (name != null)
		{
			showMessage(name, 0);
			saveGame();
			return true;
		}
		return false;
	}

	/**
	 * Sets the type's bit and returns labels[type + 72] on the first request, null after that;
	 * type 7 uses mask 128.
	 */
	private String buildMessage(int type, String param)
	{
		int mask = 1 << type;
		if ((unlockFlags & mask) == 0)
		{
			unlockFlags |= mask;
			return "" + labels[type + 72];
		}
		else
			return null;
	}

	/**
	 * true shows string 32 and false string 33, in a reused single-line menu.
	 */
	private void showRetry(boolean forcedBid)
	{
		Menu menu;
		if ((menu = super.menus[18]) == null)
		{
			(menu = new Menu()).setup(2, 1, 3);
			menu.setCommand(1, 0);
			super.menus[18] = menu;
		}
		menu.setItem(0, 1, Resources.getString(forcedBid ? 32 : 33), (Image[])null, 0);
		openMenu(18);
	}

	/**
	 * The command bar item reads string 19 in all-open rounds and 17 otherwise.
	 */
	private void drawHud()
	{
		int msg = BridgeState.isAllOpen() ? 19 : 17;
		super.commandMenu.setItem(menuCommand, 0, Resources.getString(msg), (Image[])null, 0);
		super.commandMenu.layout(CommandBar.width, CommandBar.height);
	}

	/**
	 * updateStorage also closes the pause menu that opened the standings.
	 */
	private void goBack(boolean updateStorage)
	{
		stepMenuBack();
		if (updateStorage && getMode() == 24)
			stepMenuBack();
	}

	/**
	 * 0 empties the selection, 1 returns the focused chosen card to the hand, 2 returns all, 3
	 * takes the cursor card, and 4 commits the three-card pass.
	 */
	private void doSelect(int action)
	{
		if (action == 0)
		{
			ArrayOps.clear(selection);
			showingChoices = false;
			choiceCursor = 0;
		}
		else if (action == 1)
		{
			int seat;
			int moved = ArrayOps.removeAt(selection, choiceCursor);
			// Removing the last entry moves focus back one, and an empty selection drops focus to
			// the hand.
			if (choiceCursor == ArrayOps.size(selection))
				choiceCursor--;
			if (choiceCursor < 0)
			{
				choiceCursor = 0;
				showingChoices = false;
			}
			seat = state.nextSeat();
			ArrayOps.add(state.handCards[seat], moved);
			ArrayOps.sort(ArrayOps.elements(state.handCards[seat]), 0, ArrayOps.size(state.handCards[seat]) - 1);
			int index;
			if ((index = ArrayOps.indexOf(state.handCards[seat], 0, moved)) != -1)
				cursor = index;
			TableView.refreshRanks(false, false);
		}
		else if (action == 2)
		{
			// showingChoices is set again on every pass because returning the last card clears it.
			while (ArrayOps.size(selection) > 0)
			{
				showingChoices = true;
				doSelect(1);
			}
		}
		else if (action == 4)
		{
			// All-open rounds need all three scripted cards; otherwise every card goes back and
			// labels[105] is shown.
			if (BridgeState.isAllOpen())
			{
				for (int i = 0; i < 3; i++)
				{
					int index = presets[1][i];
					if (ArrayOps.indexOf(selection, 0, index) == -1)
					{
						// every preset card has to be selected
						doSelect(2);
						showMessage(labels[105], 0);
						return;
					}
				}
			}
			// Each chosen card goes back into the passer's hand and is queued as a pass card.
			for (int i = 0; i < 3; i++)
			{
				int id = ArrayOps.get(selection, i);
				ArrayOps.add(state.handCards[state.nextSeat()], id);
				state.pushPassCard(state.nextSeat(), id);
			}
			stepMenuBack();
		}
		else if (action == 3)
		{
			int card = ArrayOps.removeAt(state.handCards[state.nextSeat()], cursor);
			// Taking the last card moves the cursor back to the new last index.
			if (cursor == state.cardCount(state.nextSeat()))
				cursor--;
			ArrayOps.add(selection, card);
			choiceCursor = ArrayOps.size(selection) - 1;
			TableView.refreshRanks(false, false);
		}
	}

	public static int randomInt(int range)
	{
		// Clearing the sign bit keeps the result in 0 to range - 1; range must be above 0.
		return (DealTemplate.random.nextInt() & 2147483647) % range;
	}
}
