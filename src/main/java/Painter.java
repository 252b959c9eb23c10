import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's drawing helper around one Graphics: images by index and tiles cut from image strips,
 * boxes, plates, bevels, arrows, the speech bubble pointer, a clip stack and menu panels. The
 * static part holds the images and the layout helpers.
 */
public final class Painter {

	/** Images by index; index i is the resource 65539 + i (16 is loaded by the game itself). */
	public static final Image[] images = new Image[17];
	private static final int IMAGE_BASE = 65539;

	public static int fontHeight;
	public static int titleHeight;

	private static final Font[] fonts = new Font[2];

	public Graphics graphics;
	public int viewWidth;
	public int viewHeight;

	/**
	 * The same three colours are set again in begin, so a colour chosen with setColor lasts only
	 * until the next frame starts.
	 */
	private int panelTop = 0xFFFBF0;
	private int panelBottom = 0xF4E9D2;
	private int textColor = 0x201000;
	/**
	 * Holds up to eight saved clips of four ints each (x, y, width, height); a push when all eight
	 * are used is dropped.
	 */
	private final int[] clipStack = new int[32];
	private int clipDepth;

	static {
		initFonts();
	}

	private static void initFonts() {
		fonts[0] = Font.getDefaultFont();
		fonts[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		fontHeight = fonts[0].getHeight();
		// The title of a Menu is one line of text between two margins of 4 pixels.
		titleHeight = fontHeight + 8;
	}

	/** Loads the images 0 to 15; a missing one stays null and is not drawn. */
	public static void loadImages() {
		for (int i = 0; i < 16; i++) {
			// Slots already filled are kept, so a second call only retries the images that came
			// back null.
			if (images[i] == null) {
				images[i] = Resources.getImage(IMAGE_BASE + i);
			}
		}
	}

	public static void releaseImages() {
		// Clears all 17 slots, slot 16 included, which loadImages does not fill again.
		for (int i = 0; i < images.length; i++) {
			images[i] = null;
		}
	}

	/** Starts a frame on g with a view of width by height pixels. */
	public final void begin(Graphics g, int width, int height) {
		graphics = g;
		viewWidth = width;
		viewHeight = height;
		// Every frame starts with an empty clip stack, so pushes the last frame left unpopped do
		// not carry over.
		clipDepth = 0;
		panelTop = 0xFFFBF0;
		panelBottom = 0xF4E9D2;
		textColor = 0x201000;
		g.setClip(0, 0, width, height);
	}

	public static Font font(int id) {
		// An id out of range falls back to font 0.
		return fonts[id >= 0 && id < fonts.length ? id : 0];
	}

	public static int stringWidth(String text, int font) {
		return text == null ? 0 : font(font).stringWidth(text);
	}

	/** The height of a one-line bar in the given font. */
	public static int barHeight(int font) {
		// Four pixels taller than the font, so a 14-pixel font gives an 18-pixel bar.
		return font(font).getHeight() + 4;
	}

	/**
	 * Lays items of the given sizes along total pixels; the space left over is shared out among
	 * the gaps by their weights (gaps has one entry more than sizes: before, between, after).
	 * Entry i + 1 of the result is where item i starts; entry 0 is the space of one weight.
	 */
	public static int[] arrange(int[] sizes, int[] gaps, int total) {
		int used = 0;
		// gaps needs sizes.length + 1 entries; gaps[0] and gaps[i + 1] are read. For example,
		// sizes {10, 20}, gaps {1, 2, 1} and total 70 leave 40 free for 4 weights, so unit 10 and
		// the result is {10, 10, 40}.
		for (int i = 0; i < sizes.length; i++) {
			used += sizes[i];
		}
		int weights = 0;
		for (int i = 0; i < gaps.length; i++) {
			weights += gaps[i];
		}
		int free = total - used;
		// The division truncates, so the remainder of free / weights stays after the last item.
		// With no weights the items are packed from 0.
		int unit = weights > 0 ? free / weights : 0;
		int[] result = new int[sizes.length + 1];
		result[0] = unit;
		int pos = gaps[0] * unit;
		for (int i = 0; i < sizes.length; i++) {
			result[i + 1] = pos;
			pos += sizes[i] + gaps[i + 1] * unit;
		}
		return result;
	}

	/**
	 * Places count items of size pixels in total pixels. With even false they are packed with gap
	 * pixels between them and centred; with even true the space left is shared equally before,
	 * between and after them, at least gap. Returns {first start, gap, step from one to the next}.
	 */
	public static int[] spread(int count, int size, int total, int gap, boolean even) {
		if (even && count > 0) {
			// For example, 3 items of 20 in 100 with gap 4 give gap (100 - 60) / 4 = 10 and a
			// result of {10, 10, 30}.
			gap = Math.max(gap, (total - count * size) / (count + 1));
		}
		// With no items the span is 0 and the first start is total / 2.
		int span = count * size + (count > 1 ? (count - 1) * gap : 0);
		return new int[] { (total - span) / 2, gap, size + gap };
	}

	/** Breaks text into lines no wider than width; a newline or "\n" starts a new line. */
	public static String[] wrap(String text, int width, int font) {
		Font f = font(font);
		Vector lines = new Vector();
		if (text == null) {
			text = "";
		}
		int start = 0;
		int length = text.length();
		// The test uses <= so that text ending in a break, or empty or null text, still adds a
		// last empty line. "a\n" gives "a" and "".
		while (start <= length) {
			int end = nextBreak(text, start);
			String paragraph = text.substring(start, end);
			wrapParagraph(paragraph, f, width, lines);
			if (end >= length) {
				break;
			}
			// A real newline is one character; the escaped form is a backslash and an n, two
			// characters.
			start = end + (text.charAt(end) == '\n' ? 1 : 2);
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * The earlier of the two break forms, or the end of text when there is neither.
	 */
	private static int nextBreak(String text, int from) {
		int newline = text.indexOf('\n', from);
		int escaped = text.indexOf("\\n", from);
		if (newline == -1) {
			return escaped == -1 ? text.length() : escaped;
		}
		return escaped == -1 ? newline : Math.min(newline, escaped);
	}

	private static void wrapParagraph(String text, Font f, int width, Vector lines) {
		String line = "";
		int pos = 0;
		while (pos < text.length()) {
			int space = text.indexOf(' ', pos);
			String word = space == -1 ? text.substring(pos) : text.substring(pos, space);
			pos = space == -1 ? text.length() : space + 1;
			String candidate = line.length() == 0 ? word : line + " " + word;
			// An empty line takes the word even when it is too wide, and the loop below cuts it.
			if (f.stringWidth(candidate) <= width || line.length() == 0) {
				line = candidate;
			} else {
				lines.addElement(line);
				line = word;
			}
			// A single word wider than the line is cut where it no longer fits.
			while (f.stringWidth(line) > width && line.length() > 1) {
				int cut = line.length() - 1;
				// cut stops at 1, so every piece keeps at least one character and the loop always
				// moves on.
				while (cut > 1 && f.stringWidth(line.substring(0, cut)) > width) {
					cut--;
				}
				lines.addElement(line.substring(0, cut));
				line = line.substring(cut);
			}
		}
		lines.addElement(line);
	}

	/**
	 * Sets the colours of the panels painted after it (top and bottom of the gradient); text
	 * drawn on them turns light on a dark panel.
	 */
	public final void setColor(int top, int bottom) {
		panelTop = top;
		panelBottom = bottom;
		int r = top >> 16 & 255;
		int g = top >> 8 & 255;
		int b = top & 255;
		// The weights 3, 6 and 1 add up to 10, so 1280 is a weighted average of 128. Only the top
		// colour counts: 0x404040 gives 640 and white text, while 0xFFFBF0 gives 2511 and dark
		// text.
		textColor = r * 3 + g * 6 + b < 1280 ? 0xFFFFFF : 0x201000;
	}

	/** No tile is tinted, so a card's corners leave nothing to reset. */
	public final void resetShade() {
	}

	public final void pushClip() {
		// Once the stack is full a push does nothing, so the pop that pairs with it restores the
		// clip saved one level further out.
		if (clipDepth + 4 <= clipStack.length) {
			clipStack[clipDepth++] = graphics.getClipX();
			clipStack[clipDepth++] = graphics.getClipY();
			clipStack[clipDepth++] = graphics.getClipWidth();
			clipStack[clipDepth++] = graphics.getClipHeight();
		}
	}

	public final void popClip() {
		if (clipDepth >= 4) {
			clipDepth -= 4;
			// Clips come back in the reverse order of their pushes.
			graphics.setClip(clipStack[clipDepth], clipStack[clipDepth + 1], clipStack[clipDepth + 2], clipStack[clipDepth + 3]);
		}
	}

	/** Narrows the clip to the rectangle. */
	public final void clip(int x, int y, int w, int h) {
		// clipRect intersects with the current clip, so this can only shrink it. Use pushClip
		// before and popClip after to get the wider clip back.
		graphics.clipRect(x, y, w, h);
	}

	public final void resetClip() {
		// Forgets every saved clip as well.
		clipDepth = 0;
		graphics.setClip(0, 0, viewWidth, viewHeight);
	}

	public final void fillBackground(int top, int bottom) {
		fillBox(0, 0, viewWidth, viewHeight, top, bottom);
	}

	/** A box filled from the top colour to the bottom colour. */
	public final void fillBox(int x, int y, int w, int h, int top, int bottom) {
		// A zero or negative size draws nothing, for example when a margin in paintMenu is at
		// least half the panel.
		if (w <= 0 || h <= 0) {
			return;
		}
		if (top == bottom) {
			graphics.setColor(top);
			graphics.fillRect(x, y, w, h);
		} else {
			Menu.fillGradient(graphics, x, y, w, h, top, bottom, Math.min(h, 16));
		}
	}

	/** A box with rounded corners of the given radius, filled and then outlined. */
	public final void fillRoundBox(int x, int y, int w, int h, int radius, int fill, int border) {
		if (w <= 0 || h <= 0) {
			return;
		}
		// fillRoundRect takes the corner arc as a diameter, so it is twice the radius.
		int arc = radius << 1;
		graphics.setColor(fill);
		graphics.fillRoundRect(x, y, w, h, arc, arc);
		graphics.setColor(border);
		// Drawn one pixel smaller because a drawn outline covers w + 1 by h + 1 pixels.
		graphics.drawRoundRect(x, y, w - 1, h - 1, arc, arc);
	}

	/** A small plate: a rounded fill with a lighter top edge and a darker bottom edge. */
	public final void fillPlate(int x, int y, int w, int h, int color) {
		if (w <= 0 || h <= 0) {
			return;
		}
		graphics.setColor(color);
		graphics.fillRoundRect(x, y, w, h, 4, 4);
		graphics.setColor(lighter(color));
		// The edge lines start 2 pixels in and stop 3 short so they stay off the rounded corners.
		graphics.drawLine(x + 2, y, x + w - 3, y);
		graphics.setColor(darker(color));
		graphics.drawLine(x + 2, y + h - 1, x + w - 3, y + h - 1);
	}

	/** A box whose top and left edges are light and whose bottom and right edges are dark; style 1 sinks it. */
	public final void drawBevelBox(int x, int y, int w, int h, int color, int dark, int style) {
		if (w <= 0 || h <= 0) {
			return;
		}
		int light = lighter(color);
		graphics.setColor(color);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(style == 1 ? dark : light);
		graphics.drawLine(x, y, x + w - 1, y);
		graphics.drawLine(x, y, x, y + h - 1);
		graphics.setColor(style == 1 ? light : dark);
		graphics.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
		graphics.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
	}

	private static int lighter(int color) {
		// Masking the low bit of each channel stops it from shifting into the channel below. This
		// is half of each channel plus 128: 0x204060 becomes 0x90a0b0.
		return (color & 0xfefefe) >> 1 | 0x808080;
	}

	private static int darker(int color) {
		// Half of each channel: 0x204060 becomes 0x102030.
		return (color & 0xfefefe) >> 1;
	}

	/**
	 * Two arrows left and right of a centre, width apart, each size pixels high; style 1 points
	 * them outwards, style 0 inwards.
	 */
	public final void drawArrows(int cx, int cy, int width, int size, int leftColor, int rightColor, int style) {
		int half = width >> 1;
		// The tip is at least 2 pixels from the base so that a tiny size still shows a point.
		int depth = Math.max(2, size >> 1);
		// out flips the tip to the side away from the centre; each triangle's base stands on its
		// x.
		int out = style == 1 ? 1 : -1;
		int lx = cx - half;
		int rx = cx + half;
		graphics.setColor(leftColor);
		graphics.fillTriangle(lx - out * depth, cy, lx, cy - (size >> 1), lx, cy + (size >> 1));
		graphics.setColor(rightColor);
		graphics.fillTriangle(rx + out * depth, cy, rx, cy - (size >> 1), rx, cy + (size >> 1));
	}

	/** A round dot of the given size centred on x, y; style 2 rings it. */
	public final void drawDot(int x, int y, int size, int color, int style) {
		int r = size >> 1;
		graphics.setColor(color);
		graphics.fillArc(x - r, y - r, size, size, 0, 360);
		if (style == 2) {
			graphics.drawArc(x - r - 2, y - r - 2, size + 3, size + 3, 0, 360);
		}
	}

	/**
	 * The tail of a speech bubble: a triangle from a base width pixels wide centred on baseX,
	 * baseY to the tip at baseX + dx, baseY + dy.
	 */
	public final void drawPointer(int baseX, int baseY, int width, int dx, int dy, int fill, int border) {
		int half = width >> 1;
		int tipX = baseX + dx;
		int tipY = baseY + dy;
		graphics.setColor(fill);
		graphics.fillTriangle(baseX - half, baseY, baseX + half, baseY, tipX, tipY);
		graphics.setColor(border);
		// Only the two slanted sides get a line; the base has none.
		graphics.drawLine(baseX - half, baseY, tipX, tipY);
		graphics.drawLine(baseX + half, baseY, tipX, tipY);
	}

	/**
	 * Draws text in one of the fonts; the anchor is a Graphics anchor, where VCENTER (2) centres
	 * the line on y.
	 */
	public final void drawString(String text, int x, int y, int font, int anchor) {
		if (text == null) {
			return;
		}
		Font f = font(font);
		// Text anchors in MIDP do not accept VCENTER, so it becomes TOP with y raised by half the
		// font height. With a 16-pixel font, y 100 draws from 92.
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= f.getHeight() >> 1;
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
		}
		// Any missing vertical or horizontal part is filled in with TOP or LEFT, so the anchor
		// passed on always names both.
		if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
			anchor |= Graphics.TOP;
		}
		if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
			anchor |= Graphics.LEFT;
		}
		graphics.setFont(f);
		graphics.setColor(textColor);
		graphics.drawString(text, x, y, anchor);
	}

	public final void drawImage(int index, int x, int y) {
		Image image = images[index];
		if (image != null) {
			graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws an icon; anchor 1 centres it on x, 2 centres it on y. Frame n is the n-th square tile
	 * of a strip that is at least twice as wide as high; other images are one frame.
	 */
	public final void drawIcon(int index, int x, int y, int anchor, int frame) {
		Image image = images[index];
		if (image == null) {
			return;
		}
		int h = image.getHeight();
		// A strip at least twice as wide as high is cut into h-by-h squares: 64x16 gives four
		// 16x16 frames. A 24x16 image is one frame, and any frame but 0 draws nothing.
		int w = image.getWidth() >= h << 1 ? h : image.getWidth();
		if ((anchor & 1) != 0) {
			x -= w >> 1;
		}
		if ((anchor & 2) != 0) {
			y -= h >> 1;
		}
		drawTile(index, w, h, frame, x, y);
	}

	/**
	 * Draws tile frame of an image cut into tiles of tileW by tileH, counted left to right and
	 * then top to bottom.
	 */
	public final void drawTile(int index, int tileW, int tileH, int frame, int x, int y) {
		Image image = images[index];
		if (image == null || tileW <= 0 || tileH <= 0) {
			return;
		}
		int origin = tileOrigin(image, tileW, tileH, frame);
		if (origin == -1) {
			return;
		}
		int sx = origin >> 16;
		int sy = origin & 0xFFFF;
		graphics.drawRegion(image, sx, sy, tileW, tileH, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Where tile frame of an image cut into tiles of tileW by tileH starts, as x << 16 | y, or -1
	 * when the image holds no such tile.
	 */
	private static int tileOrigin(Image image, int tileW, int tileH, int frame) {
		// Both coordinates are packed into one int, y in the low 16 bits. A 64x32 image in 16x16
		// tiles gives frame 5 at 16, 16, packed 0x100010.
		int columns = Math.max(1, image.getWidth() / tileW);
		int sx = frame % columns * tileW;
		int sy = frame / columns * tileH;
		if (sx + tileW > image.getWidth() || sy + tileH > image.getHeight()) {
			return -1;
		}
		return sx << 16 | sy;
	}

	/** The pixels of a tile, or null when the image holds no such tile. */
	private static int[] tilePixels(Image image, int tileW, int tileH, int frame) {
		int origin = tileOrigin(image, tileW, tileH, frame);
		if (origin == -1) {
			return null;
		}
		int[] pixels = new int[tileW * tileH];
		image.getRGB(pixels, 0, tileW, origin >> 16, origin & 0xFFFF, tileW, tileH);
		return pixels;
	}

	/** Draws a tile stretched to w by h pixels. */
	public final void drawTileScaled(int index, int tileW, int tileH, int frame, int x, int y, int w, int h) {
		// At its own size the tile is drawn straight from the image with no pixel copy.
		if (w == tileW && h == tileH) {
			drawTile(index, tileW, tileH, frame, x, y);
			return;
		}
		Image image = images[index];
		if (image == null || w <= 0 || h <= 0 || tileW <= 0 || tileH <= 0) {
			return;
		}
		int[] source = tilePixels(image, tileW, tileH, frame);
		if (source == null) {
			return;
		}
		int[] scaled = new int[w * h];
		for (int row = 0; row < h; row++) {
			// The nearest source pixel is used. row * tileH / h is always below tileH, so the read
			// stays inside the tile: at double width, column 5 reads source column 2.
			int from = row * tileH / h * tileW;
			for (int col = 0; col < w; col++) {
				scaled[row * w + col] = source[from + col * tileW / w];
			}
		}
		// processAlpha true keeps transparent pixels of the tile transparent.
		graphics.drawRGB(scaled, 0, w, x, y, w, h, true);
	}

	/** Draws a card's corner tile, as drawTile does. */
	public final void drawTileShaded(int index, int tileW, int tileH, int frame, int x, int y) {
		drawTile(index, tileW, tileH, frame, x, y);
	}

	/**
	 * Paints a Menu on a panel. The menu's box (its width and height) is placed at x, y, moved
	 * to the middle of the view across with anchor bit 1 and down with anchor bit 2. backdrop 0
	 * paints the panel behind the menu, any other value leaves what is there; margin keeps that
	 * many pixels free round the panel.
	 */
	public final void paintMenu(Menu menu, int x, int y, int anchor, int backdrop, int margin) {
		if (menu == null) {
			return;
		}
		int w = menu.getWidth();
		int h = menu.getHeight();
		if ((anchor & 1) != 0) {
			// The shift binds more loosely than the minus, so this adds half of viewWidth - w. A
			// 200-pixel menu in a 240-pixel view moves right by 20.
			x += viewWidth - w >> 1;
		}
		if ((anchor & 2) != 0) {
			y += viewHeight - h >> 1;
		}
		if (backdrop == 0 && w > 0 && h > 0) {
			fillBox(x + margin, y + margin, w - (margin << 1), h - (margin << 1), panelTop, panelBottom);
			graphics.setColor(darker(panelBottom));
			// One pixel smaller for the same reason as the rounded outline.
			graphics.drawRect(x + margin, y + margin, w - (margin << 1) - 1, h - (margin << 1) - 1);
		}
		menu.paint(graphics, x, y);
	}
}
