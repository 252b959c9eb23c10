import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * What the game and the shell share: the random source, a scratch card list, the framed boxes and
 * the launch counter.
 */
public final class DealTemplate {
    public static Random random = new Random();
    public static int[][] cards = ArrayOps.newList();
    /**
     * -1 until the first call of the run reads the store.
     */
    private static int launchCount = -1;

    public static void drawBackdrop(Graphics g, int x, int y, int w, int h) {
        Menu.fillGradient(g, x, y, w, h, 12285730, 10699793, 4);
    }

    public static void drawBorder(Graphics g, int x, int y, int w, int h) {
        g.setColor(196, 119, 35);
        // Two rectangles, one and two pixels outside the box.
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
        g.setColor(0x603010);
        g.drawRect(x - 2, y - 2, w + 3, h + 3);
    }

    /**
     * Re-reads the options that screen 78 changes: the stored sound choice is applied again.
     */
    public static void reload() {
        Resources.applySetting(Resources.getSetting(5));
    }

    /**
     * Counts the program's starts in the record store; the first call of a run adds this one.
     */
    public static int getLaunchCount() {
        if (launchCount == -1) {
            byte[] data = Resources.readRecord("launches");
            // Two bytes, high byte first. Stored 0x01 0x02 is 258, so this run counts 259. Only
            // the low 16 bits are written back.
            launchCount = data == null ? 0 : ((data[0] & 255) << 8 | (data[1] & 255)) + 1;
            Resources.writeRecord("launches", new byte[]{(byte) (launchCount >> 8), (byte) launchCount});
        }
        return launchCount;
    }
}
