import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game screen's frame: a stack of modes (the top one is shown and gets the keys), one Menu per
 * mode, the command bar with its soft keys and command menu, loading in steps, the frame clock,
 * and the record stores that keep the game's save and a game in progress.
 *
 * The program's loop calls open once, then every frame keyEvent for a key, loadStep until it
 * returns true, tick, paint, and isClosed to learn when the player has left.
 */
public abstract class BaseScreen {

	public static int screenWidth;
	public static int screenHeight;

	/** Modes run from 0 to 29. */
	private static final int MODE_COUNT = 30;
	/** Each handleEvent call advances the game by one frame of this many milliseconds. */
	private static final int FRAME_MS = 20;
	/**
	 * A tick runs at most this many frames, which is 100 ms of game time.
	 */
	private static final int MAX_FRAMES_PER_TICK = 5;
	/** Keys are ignored for this long after a mode change (stateTime starts negative). */
	private static final int TRANSITION_MS = 120;
	/** During play the game pauses itself after this long without a key. */
	private static final int IDLE_PAUSE_MS = 120000;
	/**
	 * Step 0 sets up the screen, steps 1 to 3 load data, steps 4 to 6 start the game, and step 7
	 * opens mode 0.
	 */
	private static final int LOAD_STEPS = 8;

	private static final String SAVE_STORE = "game";
	private static final String PROGRESS_STORE = "gameprogress";
	private static final String[] DATA_FILES = { "/data/presets.txt", "/data/labels.txt", "/data/hints.txt", "/data/levels.txt" };

	// The states of getState: 0 closed, 1 loading, 4 running, 5 paused with the command menu open.
	private static final int STATE_CLOSED = 0;
	private static final int STATE_LOADING = 1;
	private static final int STATE_RUNNING = 4;
	private static final int STATE_PAUSED = 5;

	protected final Menu[] menus = new Menu[MODE_COUNT];
	/** The command menu that the pause command opens; row menuCommand is the quit entry (value 0). */
	protected Menu commandMenu;
	protected int menuCommand;
	/** Soft-key commands for a mode without a menu command on that side; -1 for none. */
	protected int leftCommand = -1;
	protected int rightCommand = -1;
	/** Milliseconds since the mode last changed; negative while a change is still settling. */
	protected int stateTime;
	/** Milliseconds since the last key. */
	protected int inactivity;
	protected boolean needsRedraw;
	/** Screen size changes not yet handed to onShow. */
	protected int pendingResize;

	private final int backCommand;
	private final int titleText;
	private final int itemText;
	private final Image titleIcon;
	private final Image[] itemIcons;

	/**
	 * modes[0] to modes[depth - 1] are the open modes, and the top one is last.
	 */
	private final int[] modes = new int[MODE_COUNT + 2];
	private int depth;
	/** Marks a mode whose menu was given to it before it opened (a message); it is not saved. */
	private final boolean[] dialog = new boolean[MODE_COUNT];
	private boolean returning;
	private int state = STATE_CLOSED;
	private boolean closed = true;
	private boolean playing;
	private int loadIndex;
	private int clock;
	private int frameRest;
	/**
	 * -1 until hasContinue or writeProgress settles it, then 1 or 0, so the store is read at most
	 * once.
	 */
	private int progressState = -1;
	/** How many modes at the foot of the stack loadState restored without building them. */
	private int unbuilt;
	private final Painter painter = new Painter();
	/** The soft-key commands of the last frame painted; a soft key gives what it shows. */
	private final int[] shownCommands = { -1, -1 };

	/**
	 * The command backCommand closes the command menu; titleText and itemText are the string ids
	 * of its title and of its quit entry; titleIcon (an Image) and itemIcons (an Image[]) may be
	 * null.
	 */
	public BaseScreen(int backCommand, int titleText, int itemText, Object titleIcon, Object itemIcons) {
		this.backCommand = backCommand;
		this.titleText = titleText;
		this.itemText = itemText;
		this.titleIcon = (Image) titleIcon;
		this.itemIcons = (Image[]) itemIcons;
	}

	/** One loading step: data steps (data true) 0 to 2 run first, then the start steps 0 to 2. */
	public abstract void onCommand(boolean data, int index);

	/** Called on every mode change; repeat is true when the mode is shown again after the one above it closed. */
	protected abstract void buildMenu(int mode, boolean repeat);

	/** One frame of the mode: now is the frame clock in milliseconds, frame the frame's length. */
	protected abstract void handleEvent(int mode, int now, int frame);

	protected abstract void renderScreen(int mode, Painter painter);

	/**
	 * A key of the mode: displayCode 0 key down, 1 up, 2 repeat (keyCode is the device key), 3 a
	 * soft-key command (keyCode is the command id).
	 */
	protected abstract void handleKey(int mode, int displayCode, int keyCode);

	/** Called when the screen is shown and when its size changes (pendingResize is then above 0). */
	protected abstract void onShow();

	/** An event of the command menu other than closing it. */
	public void onAction(int[] action) {
	}

	public final void open() {
		closed = false;
		state = STATE_LOADING;
		loadIndex = 0;
		depth = 0;
		playing = false;
		frameRest = 0;
		for (int i = 0; i < MODE_COUNT; i++) {
			menus[i] = null;
			dialog[i] = false;
		}
	}

	/** Runs the next loading step; true once everything is loaded and mode 0 is open. */
	public final boolean loadStep() {
		if (closed) {
			return false;
		}
		if (loadIndex >= LOAD_STEPS) {
			return true;
		}
		int step = loadIndex++;
		if (step == 0) {
			state = STATE_LOADING;
			checkSize();
			Painter.loadImages();
			buildCommandMenu();
			onShow();
			// onShow has just seen the current size, so earlier changes count as handled.
			pendingResize = 0;
		} else if (step <= 3) {
			onCommand(true, step - 1);
		} else if (step <= 6) {
			onCommand(false, step - 4);
		} else {
			state = STATE_RUNNING;
			inactivity = 0;
			onShow();
			openMenu(0);
			return true;
		}
		return false;
	}

	public final void tick(int ms) {
		if (closed || state < STATE_RUNNING) {
			return;
		}
		checkSize();
		if (needsRedraw) {
			needsRedraw = false;
			if (Engine.instance != null) {
				Engine.instance.requestRepaint();
			}
		}
		if (state == STATE_PAUSED) {
			// A back command from the command menu (event[0] 0, event[1] backCommand) resumes
			// play. Any other event goes to onAction.
			int[] event = commandMenu != null ? commandMenu.update(ms) : null;
			if (event != null) {
				if (event[0] == 0 && event[1] == backCommand) {
					onVisibility(false);
				} else {
					onAction(event);
				}
			}
			return;
		}
		inactivity += ms;
		frameRest += ms;
		int frames = 0;
		// With frameRest 0, a tick of 50 ms runs two frames and keeps 10 ms. A tick of 200 ms runs
		// five frames and drops the rest. The state is checked on every round, because handleEvent
		// may close or pause the screen.
		while (frameRest >= FRAME_MS && !closed && state == STATE_RUNNING) {
			frameRest -= FRAME_MS;
			if (++frames > MAX_FRAMES_PER_TICK) {
				// After a long stall the lost time is dropped rather than caught up.
				frameRest = 0;
				break;
			}
			clock += FRAME_MS;
			stateTime += FRAME_MS;
			handleEvent(getMode(), clock, FRAME_MS);
		}
		// The idle pause applies only after beginPlay and only while running, not while paused or
		// at mode 0.
		if (playing && state == STATE_RUNNING && inactivity > IDLE_PAUSE_MS) {
			onVisibility(true);
		}
	}

	public final void paint(Graphics g) {
		if (screenWidth == 0) {
			checkSize();
		}
		painter.begin(g, screenWidth, screenHeight);
		// The backdrop is filled before the state check, so loading shows only this colour.
		g.setColor(0x296114);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (state < STATE_RUNNING) {
			return;
		}
		// Bindings are cleared each frame so that only the menu painted now binds the soft keys.
		// commandOf reads those bindings afterwards.
		Resources.bindSoftKeys(-1, -1);
		renderScreen(getMode(), painter);
		painter.resetClip();
		if (state == STATE_PAUSED && commandMenu != null) {
			painter.paintMenu(commandMenu, 0, 0, 3, 0, 0);
		}
		// Kept so that keyEvent acts on the commands the player can see.
		shownCommands[0] = commandOf(0);
		shownCommands[1] = commandOf(1);
		paintSoftKeys(g, shownCommands[0], shownCommands[1], screenWidth, screenHeight);
	}

	/** A device key: type 0 key down, 1 up, 2 repeat, with the device key code. */
	public final void keyEvent(int type, int rawKeyCode) {
		if (closed || state < STATE_RUNNING) {
			return;
		}
		inactivity = 0;
		// 0 is the left soft key, 1 the right and -1 neither. A key bound to both counts as left.
		int side = Resources.findKeyBinding(rawKeyCode, 0) != null ? 0 : Resources.findKeyBinding(rawKeyCode, 1) != null ? 1 : -1;
		if (state == STATE_PAUSED) {
			if (side >= 0) {
				// Only a key down acts. Releases and repeats of a soft key are swallowed, as is a
				// press on a side that shows no command.
				if (type == 0 && shownCommands[side] != -1) {
					commandMenu.handleKey(shownCommands[side], 3);
				}
			} else if (commandMenu != null) {
				commandMenu.handleKey(rawKeyCode, type);
			}
			return;
		}
		if (side >= 0) {
			// A soft key acts when pressed and reaches the mode as its command.
			if (type == 0 && shownCommands[side] != -1) {
				handleKey(getMode(), 3, shownCommands[side]);
			}
			return;
		}
		handleKey(getMode(), type, rawKeyCode);
	}

	/** Tells whether the player has left mode 0, the game's main menu. */
	public final boolean isClosed() {
		return closed;
	}

	public final int getMode() {
		return depth > 0 ? modes[depth - 1] : 0;
	}

	public final int getState() {
		return state;
	}

	/** Opens mode on top of the current one. */
	public final void openMenu(int mode) {
		// When the stack is full the mode is not opened and nothing changes.
		if (depth == modes.length) {
			return;
		}
		int from = depth > 0 ? getMode() : -1;
		modes[depth++] = mode;
		// A mode that already has its menu before it opens is a message.
		dialog[mode] = menus[mode] != null;
		changeMode(from, false);
	}

	/** Closes the current mode; closing mode 0 leaves the game. */
	public final void stepMenuBack() {
		if (depth == 0) {
			return;
		}
		// depth is lowered before drop, so drop only looks at the modes still below.
		int from = modes[--depth];
		drop(from);
		if (depth == 0) {
			close();
			return;
		}
		changeMode(from, true);
	}

	/** Puts mode in place of the current one. */
	public final void replaceMenu(int mode) {
		if (depth == 0) {
			openMenu(mode);
			return;
		}
		int from = modes[depth - 1];
		modes[depth - 1] = mode;
		// A mode that replaces itself keeps its menu.
		if (from != mode) {
			drop(from);
		}
		dialog[mode] = menus[mode] != null;
		changeMode(from, false);
	}

	/** Closes the modes above mode; nothing happens when mode is not open. */
	public final void returnToMenu(int mode) {
		if (!checkPlayAllowed(mode)) {
			return;
		}
		int from = getMode();
		if (from == mode) {
			return;
		}
		// checkPlayAllowed has found mode on the stack, so this loop stops before depth reaches 0.
		while (modes[depth - 1] != mode) {
			drop(modes[--depth]);
		}
		changeMode(from, true);
	}

	/** Tells whether mode is open, at the top or below it. */
	public final boolean checkPlayAllowed(int mode) {
		for (int i = 0; i < depth; i++) {
			if (modes[i] == mode) {
				return true;
			}
		}
		return false;
	}

	// A closed mode's menu goes with it, unless the mode is still open lower down.
	private void drop(int mode) {
		if (!checkPlayAllowed(mode)) {
			menus[mode] = null;
			dialog[mode] = false;
		}
	}

	private void changeMode(int from, boolean repeat) {
		// onModeChanged can be overridden and takes no repeat flag, so the flag travels in
		// returning.
		returning = repeat;
		onModeChanged(from, getMode());
	}

	/** Starts mode to (after from) and has the game build it. */
	protected void onModeChanged(int from, int to) {
		boolean repeat = returning;
		returning = false;
		// After a change stateTime climbs by 20 ms a frame and reaches 0 after six frames.
		stateTime = -TRANSITION_MS;
		needsRedraw = true;
		// At mode 0, or with no mode open, play has ended.
		if (depth <= 1) {
			playing = false;
		}
		// Restored modes below the top are built first, from the foot, as when they were opened.
		for (int i = 0; i < unbuilt && i < depth - 1; i++) {
			buildMenu(modes[i], false);
		}
		unbuilt = 0;
		buildMenu(to, repeat);
	}

	private void close() {
		closed = true;
		state = STATE_CLOSED;
		pauseGame();
		releaseSlots();
		onDetach();
	}

	private void buildCommandMenu() {
		commandMenu = new Menu();
		commandMenu.setup(0, 1, 0);
		commandMenu.setTitle(Resources.getString(titleText), titleIcon, 1);
		menuCommand = 0;
		commandMenu.setItem(menuCommand, 0, Resources.getString(itemText), itemIcons, 0);
		commandMenu.setCommand(0, 0);
		commandMenu.setCommand(backCommand, 1);
		commandMenu.layout(CommandBar.width, CommandBar.height);
	}

	/**
	 * The command of soft key side as it is shown: the command that the menu painted last (the
	 * command menu when paused, else the mode's menu) bound to that side, else leftCommand or
	 * rightCommand. Reading the binding leaves the menu as it is.
	 */
	private int commandOf(int side) {
		int bound = state == STATE_PAUSED || menus[getMode()] != null ? Resources.getSoftKey(side) : -1;
		if (bound != -1 || state == STATE_PAUSED) {
			return bound;
		}
		return side == 0 ? leftCommand : rightCommand;
	}

	/**
	 * Paints the soft-key bar at the foot of a view of width by height pixels, with the labels of
	 * the left and right commands (-1 for none).
	 */
	static void paintSoftKeys(Graphics g, int left, int right, int width, int height) {
		if (left == -1 && right == -1) {
			return;
		}
		int barHeight = Resources.softKeyHeight;
		int top = height - barHeight;
		g.setClip(0, 0, width, height);
		g.setColor(0x402000);
		g.fillRect(0, top, width, barHeight);
		g.setColor(0xFFFFFF);
		g.setFont(Painter.font(0));
		// Shift binds looser than minus, so this is (barHeight - fontHeight) / 2. A bar of 20 with
		// a font of 14 puts the text 3 pixels below top.
		int textY = top + (barHeight - Painter.fontHeight >> 1);
		if (left != -1) {
			g.drawString(Resources.commandLabel(left), 2, textY, Graphics.TOP | Graphics.LEFT);
		}
		if (right != -1) {
			g.drawString(Resources.commandLabel(right), width - 2, textY, Graphics.TOP | Graphics.RIGHT);
		}
	}

	private void checkSize() {
		if (Resources.canvas == null) {
			return;
		}
		int w = Resources.canvas.getWidth();
		int h = Resources.canvas.getHeight();
		if (w != screenWidth || h != screenHeight) {
			screenWidth = w;
			screenHeight = h;
			CommandBar.setSize(w, h);
			// This counts the changes. It goes back to 0 only after an onShow; while loading, the
			// changes wait for loadStep's own onShow calls.
			pendingResize++;
			if (commandMenu != null) {
				commandMenu.layout(CommandBar.width, CommandBar.height);
			}
			if (state >= STATE_RUNNING) {
				onShow();
				pendingResize = 0;
			}
		}
	}

	/** Play has started: from now on a long time without keys pauses the game. */
	public void beginPlay() {
		playing = true;
		inactivity = 0;
	}

	/**
	 * Going to the background pauses the game and opens the command menu; coming back closes it and
	 * goes on.
	 */
	public void onVisibility(boolean background) {
		if (background) {
			if (state == STATE_RUNNING) {
				state = STATE_PAUSED;
				Resources.setChannel(0, 0);
				if (commandMenu != null) {
					commandMenu.layout(CommandBar.width, CommandBar.height);
				}
			}
		} else if (state == STATE_PAUSED) {
			state = STATE_RUNNING;
		}
		inactivity = 0;
		needsRedraw = true;
	}

	/** The game stops: nothing plays on and no idle pause is due. */
	public void pauseGame() {
		playing = false;
		Resources.setChannel(0, 0);
	}

	/** Forgets the loaded data, so the next opening loads it again, and the game in progress. */
	public void resetGame() {
		loadIndex = 0;
		writeProgress(null);
	}

	/** Lets go of what only the open screen needs: the images. */
	public void releaseSlots() {
		Painter.releaseImages();
	}

	/** The screen has closed: its menus are dropped. */
	protected void onDetach() {
		for (int i = 0; i < MODE_COUNT; i++) {
			menus[i] = null;
			dialog[i] = false;
		}
		commandMenu = null;
		depth = 0;
	}

	/** Hands points to the player's avatar; roundOver stores the avatar at once. */
	public void addScore(int points, boolean roundOver) {
		LevelTrack player = DCTreat.player;
		if (player == null) {
			return;
		}
		if (points > 0) {
			player.accrue(points);
		}
		if (roundOver) {
			Engine.savePlayer();
		}
	}

	/** Stores the game's save; null deletes it. */
	public final void writeSave(byte[] data) {
		writeRecord(SAVE_STORE, data);
	}

	public final DataInputStream openSave() {
		return openRecord(SAVE_STORE);
	}

	/** Stores the game in progress; null deletes it. */
	public final void writeProgress(byte[] data) {
		writeRecord(PROGRESS_STORE, data);
		// The cache is updated here, so hasContinue does not read the store again.
		progressState = data != null ? 1 : 0;
	}

	public final DataInputStream openProgress() {
		return openRecord(PROGRESS_STORE);
	}

	/** Tells whether a game in progress is stored. */
	public final boolean hasContinue() {
		if (progressState == -1) {
			byte[] data = Resources.readRecord(PROGRESS_STORE);
			// An empty record counts as no game in progress.
			progressState = data != null && data.length > 0 ? 1 : 0;
		}
		return progressState == 1;
	}

	/**
	 * Writes the open modes from the bottom, up to the first message; loadState reads them back.
	 */
	public final void writeProgressState(DataOutputStream dos) throws IOException {
		int count = 0;
		// The first message ends the list, and every mode above it is left out as well.
		while (count < depth && !dialog[modes[count]]) {
			count++;
		}
		// Mode numbers up to 29 and a count up to 32 fit in one byte.
		dos.writeByte(count);
		for (int i = 0; i < count; i++) {
			dos.writeByte(modes[i]);
		}
	}

	/**
	 * Reads what writeProgressState wrote; with restore true the open modes become the stored
	 * ones, without any mode being built: the caller's next onModeChanged builds them all.
	 */
	public final void loadState(DataInputStream dis, boolean restore) throws IOException {
		// The block is read even when restore is false, so the stream moves past it for whoever
		// reads next.
		int count = dis.readByte();
		int[] stored = new int[count];
		for (int i = 0; i < count; i++) {
			stored[i] = dis.readByte();
		}
		// A count of 0, or one larger than the stack, leaves the open modes as they are.
		if (restore && count > 0 && count <= modes.length) {
			for (int i = 0; i < depth; i++) {
				// A mode found in the same place in the stored stack keeps its menu. Every other
				// open mode loses it.
				if (i >= count || stored[i] != modes[i]) {
					menus[modes[i]] = null;
					dialog[modes[i]] = false;
				}
			}
			System.arraycopy(stored, 0, modes, 0, count);
			depth = count;
			unbuilt = count - 1;
		}
	}

	/**
	 * Keeps data as the named store's one record; null deletes the store.
	 */
	private static void writeRecord(String name, byte[] data) {
		if (data == null) {
			try {
				// RecordStore.deleteRecordStore throws when the store does not exist. Deleting a
				// store that is already gone is therefore not an error.
				RecordStore.deleteRecordStore(name);
			} catch (Exception e) {
			}
			return;
		}
		Resources.writeRecord(name, data);
	}

	private static DataInputStream openRecord(String name) {
		byte[] data = Resources.readRecord(name);
		return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
	}

	/**
	 * The game's data: 0 the presets (int[][]), 1 the labels (String[]), 2 the hints (String[]),
	 * 3 the level table (int[][]). Tables have one row a line, numbers split by commas (0x for
	 * hex); texts have "index=text" lines. Lines starting with # are skipped.
	 */
	public static Object loadData(int n) {
		String text = readText(DATA_FILES[n]);
		return n == 1 || n == 2 ? (Object) Resources.parseTexts(text) : (Object) parseTable(text);
	}

	private static String readText(String path) {
		try {
			return new String(Resources.readAll(BaseScreen.class.getResourceAsStream(path)), "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	private static int[][] parseTable(String text) {
		Vector lines = Resources.lines(text);
		int[][] table = new int[lines.size()][];
		for (int i = 0; i < table.length; i++) {
			String line = (String) lines.elementAt(i);
			Vector values = new Vector();
			int start = 0;
			// Using <= reads the part after the last comma. Empty parts are skipped, so "1,,2,"
			// gives {1, 2}.
			while (start <= line.length()) {
				int end = line.indexOf(',', start);
				if (end == -1) {
					end = line.length();
				}
				String value = line.substring(start, end).trim();
				if (value.length() > 0) {
					values.addElement(value);
				}
				start = end + 1;
			}
			table[i] = new int[values.size()];
			for (int j = 0; j < table[i].length; j++) {
				String value = (String) values.elementAt(j);
				// The sign is taken off first, so "-0x10" parses as -16.
				boolean negative = value.startsWith("-");
				if (negative) {
					value = value.substring(1);
				}
				int number = value.startsWith("0x") || value.startsWith("0X")
						? (int) Long.parseLong(value.substring(2), 16)
						: Integer.parseInt(value);
				table[i][j] = negative ? -number : number;
			}
		}
		return table;
	}
}
