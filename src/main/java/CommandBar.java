/**
 * The game screen's command bar: the soft-key row at the bottom of the screen and the command
 * menu that opens above it. width and height are the room the command menu is laid out in; the
 * soft-key row itself is Resources.softKeyHeight high and lies inside that room.
 */
public final class CommandBar {

	public static int width;
	public static int height;

	private CommandBar() {
	}

	/**
	 * BaseScreen.checkSize calls this on each change of the canvas size, before it lays out the
	 * command menu again.
	 */
	public static void setSize(int screenWidth, int screenHeight) {
		width = screenWidth;
		height = screenHeight;
	}
}
