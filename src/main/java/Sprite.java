import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture with frames. Its data is {width, height, frame count, pivot x, pivot y, image index}:
 * the frames stand side by side in image /r(65536 + index).png, and an index of -1 (or a missing
 * image) leaves a blank picture of that size. It is drawn with its pivot at the given point,
 * moved by the layout offsets.
 */
public final class Sprite {
    private Image image;
    private int width;
    private int height;
    private int frameCount;
    private int frame;
    private int pivotX;
    private int pivotY;
    private int offsetX;
    private int offsetY;

    /**
     * With centered set, the pivot is the middle of the frame.
     */
    public Sprite(short[] data, boolean centered) {
        width = data[0];
        height = data[1];
        // At least one frame is kept, so the modulo in draw never divides by zero.
        frameCount = Math.max(1, data[2]);
        pivotX = centered ? width >> 1 : data[3];
        pivotY = centered ? height >> 1 : data[4];
        if (data[5] >= 0) {
            image = Resources.getImage(65536 + data[5]);
        }
    }

    /**
     * One frame set a row of data; the frames of every set follow each other.
     */
    public Sprite(short[][] frameSets, boolean centered) {
        // Only the first row gives the size, pivot and image.
        this(frameSets[0], centered);
        // The frame count becomes the frames of one row times the number of rows, so 3 rows of 4
        // frames draw as 12.
        frameCount *= frameSets.length;
    }

    public static short[] loadData(int resId) {
        // These defaults give a 1 by 1 blank picture when the resource is missing. If reading
        // fails partway, the values read so far are kept and the rest stay at their defaults.
        short[] data = {1, 1, 1, 0, 0, -1};
        DataInputStream in = Resources.openResource(resId);
        if (in != null) {
            try {
                for (int i = 0; i < data.length; i++) {
                    data[i] = in.readShort();
                }
                in.close();
            } catch (Exception e) {
            }
        }
        return data;
    }

    /**
     * Reads the offsets the way LevelTrack.loadOffsets does: a big-endian pointer for the entry,
     * and at it a zero marker followed by x and y.
     */
    public final void applyLayout(byte[] d, int index) {
        // Entry 3 takes its pointer from bytes 6 and 7.
        int cursor = (d[index << 1] << 8) | (d[(index << 1) + 1] & 255);
        // An entry that does not start with 0 leaves the previous offsets in place.
        if (d[cursor] == 0) {
            // The short cast keeps the sign, so offsets can be negative.
            offsetX = (short) ((d[cursor + 1] << 8) | (d[cursor + 2] & 255));
            offsetY = (short) ((d[cursor + 3] << 8) | (d[cursor + 4] & 255));
        }
    }

    public final void draw(Graphics g, int x, int y) {
        if (image != null) {
            // Frames wrap, so with 3 frames, frame 5 draws the region starting at 2 * width.
            g.drawRegion(image, (frame % frameCount) * width, 0, width, height, 0, x + offsetX - pivotX, y + offsetY - pivotY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void setFrame(int f) {
        frame = f;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final int getPivotX() {
        return pivotX;
    }

    public final int getPivotY() {
        return pivotY;
    }

    public final int getOffsetX() {
        return offsetX;
    }

    public final int getOffsetY() {
        return offsetY;
    }
}
