/*
 * Loads strings from /strings.txt, gives images, raw bytes and sounds by numeric resource id,
 * turns device key codes into portable codes, and keeps the soft-key bindings and an eight-entry
 * settings array saved in a record store. loadStrings fills the strings and then the settings;
 * getString calls it on first use. Until then every setting reads 0, so sound counts as on. Sounds
 * started by playResource are kept by resource id until setChannel with volume 0 stops and forgets
 * all of them.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The program's shared resources: strings by id from /strings.txt ("id=text" lines), files by
 * resource id (/r&lt;id&gt;, images /r&lt;id&gt;.png, sounds /r&lt;id&gt;.wav), the portable key codes, the
 * soft-key bindings, sound and the stored settings.
 */
public final class Resources {
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    /**
     * commandLabel adds this to a command, so command 6 reads string 146.
     */
    private static final int COMMAND_LABELS = 140;

    public static Canvas canvas;
    public static int softKeyHeight = 18;
    public static String[] strings;
    /**
     * loadStrings sets only entry 7, to an empty text; the rest stay null here.
     */
    public static String[] presetTexts = new String[8];
    public static String[] optionLabels;
    /**
     * Setting 5 is the sound choice: 0 on, 1 off.
     */
    private static int[] settings = new int[8];
    /**
     * Each side is -1 until bindSoftKeys runs, so findKeyBinding can hand back -1.
     */
    private static int[] softKeys = {-1, -1};
    private static Hashtable channels = new Hashtable();

    public static void loadStrings() {
        try {
            // readAll throws IOException for a missing file, so strings becomes an empty array and
            // every getString gives "".
            strings = parseTexts(new String(readAll(Resources.class.getResourceAsStream("/strings.txt")), "UTF-8"));
        } catch (IOException e) {
            strings = new String[0];
        }
        // strings is already set here, so these getString calls do not call loadStrings again.
        optionLabels = new String[]{getString(217), getString(218)};
        presetTexts[7] = "";
        loadSettings();
    }

    /**
     * Splits on '\n', drops a trailing '\r', and skips blank and '#' lines. For example,
     * "1=a\r\n\n#x\n2=b" gives ["1=a", "2=b"]. A last line without a newline is kept.
     */
    static Vector lines(String text) {
        Vector result = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            String line = text.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (line.trim().length() > 0 && !line.startsWith("#")) {
                result.addElement(line);
            }
            start = end + 1;
        }
        return result;
    }

    /**
     * Texts from "index=text" lines; blank lines and lines starting with # are skipped.
     */
    static String[] parseTexts(String text) {
        Vector lines = lines(text);
        // The first pass only sizes the array to the largest index plus one. Unused indexes stay
        // null, and getString turns them into "".
        int size = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int eq = line.indexOf('=');
            // A line starting with '=' is skipped. Everything after the first '=' is kept, so
            // "3=a=b" stores "a=b".
            if (eq > 0) {
                // A non-numeric index throws NumberFormatException, which the IOException catch in
                // loadStrings does not handle.
                size = Math.max(size, Integer.parseInt(line.substring(0, eq).trim()) + 1);
            }
        }
        String[] texts = new String[size];
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int eq = line.indexOf('=');
            if (eq > 0) {
                texts[Integer.parseInt(line.substring(0, eq).trim())] = line.substring(eq + 1);
            }
        }
        return texts;
    }

    public static String getString(int id) {
        if (strings == null) {
            loadStrings();
        }
        // An id out of range or without a text gives "", never null.
        return id >= 0 && id < strings.length && strings[id] != null ? strings[id] : "";
    }

    /**
     * Replaces {0}, {1}... with the arguments; a null argument leaves an empty text.
     */
    public static String format(String pattern, String[] args) {
        StringBuffer out = new StringBuffer();
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            int close = pattern.indexOf('}', i);
            // At least one character is needed between the braces, so "{}" is copied as it is. For
            // example, "{1} of {0}" with {"3","5"} gives "5 of 3".
            if (c == '{' && close > i + 1) {
                try {
                    int n = Integer.parseInt(pattern.substring(i + 1, close));
                    // An index past the arguments, like a null argument, adds nothing.
                    if (n < args.length && args[n] != null) {
                        out.append(args[n]);
                    }
                    i = close + 1;
                    continue;
                } catch (NumberFormatException e) {
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    public static String commandLabel(int command) {
        return command < 0 ? "" : getString(COMMAND_LABELS + command);
    }

    public static Image getImage(int resId) {
        try {
            // A missing image gives null; Painter.loadImages keeps that null and skips drawing it.
            return Image.createImage("/r" + resId + ".png");
        } catch (IOException e) {
            return null;
        }
    }

    public static DataInputStream openResource(int resId) {
        InputStream in = Resources.class.getResourceAsStream("/r" + resId);
        return in == null ? null : new DataInputStream(in);
    }

    public static byte[] loadBytes(int resId) {
        try {
            return readAll(Resources.class.getResourceAsStream("/r" + resId));
        } catch (IOException e) {
            return null;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("missing resource");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        // Reads until read returns -1 at the end of the stream, or 0.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * The portable codes: 50 up, 52 left, 53 fire, 54 right, 56 down; the number keys keep their
     * own codes (49 for key 1).
     */
    public static int mapKey(int keyCode) {
        // The number keys are codes 48 to 57 and pass unchanged, so key 2 and the up action both
        // give 50.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            return keyCode;
        }
        if (keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT) {
            // The soft keys become 0, so they never count as moves; findKeyBinding handles them.
            return 0;
        }
        int action = 0;
        try {
            action = canvas.getGameAction(keyCode);
        } catch (Exception e) {
        }
        switch (action) {
            case Canvas.UP:
                return 50;
            case Canvas.LEFT:
                return 52;
            case Canvas.FIRE:
                return 53;
            case Canvas.RIGHT:
                return 54;
            case Canvas.DOWN:
                return 56;
            default:
                return keyCode;
        }
    }

    /**
     * Gives the command bound to the soft key `side` (0 left, 1 right) when keyCode is that soft
     * key, else null.
     */
    public static Integer findKeyBinding(int keyCode, int side) {
        // The key must match the soft key of the side asked for; the right soft key asked with
        // side 0 gives null.
        if (keyCode == (side == 0 ? SOFT_LEFT : SOFT_RIGHT)) {
            // Gives -1 when nothing has been bound.
            return new Integer(softKeys[side]);
        }
        return null;
    }

    /**
     * The screen painted last names the commands of its soft keys.
     */
    public static void bindSoftKeys(int left, int right) {
        softKeys[0] = left;
        softKeys[1] = right;
    }

    public static int getSoftKey(int side) {
        return softKeys[side];
    }

    /**
     * Sorts a soft-key command into a zone: 0 choose, 1 other, 2 back, 3 exit.
     */
    public static int getPointerZone(int command) {
        // Commands 0, 1, 2 and 10 choose; 5, 7 and 13 go back; 6 exits; every other command is
        // "other".
        switch (command) {
            case 0:
            case 1:
            case 2:
            case 10:
                return 0;
            case 5:
            case 7:
            case 13:
                return 2;
            case 6:
                return 3;
            default:
                return 1;
        }
    }

    /**
     * Plays a sound resource when sound is on; a missing sound or a player error is skipped.
     */
    public static void playResource(int resId, int loops) {
        // Any non-zero choice means sound off.
        if (settings[5] != 0) {
            return;
        }
        try {
            InputStream in = Resources.class.getResourceAsStream("/r" + resId + ".wav");
            if (in != null) {
                Player player = Manager.createPlayer(in, "audio/x-wav");
                player.setLoopCount(loops);
                player.start();
                // The player is kept after it starts so that setChannel can stop it.
                channels.put(new Integer(resId), player);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops what plays on a channel; only 0 (stop) is ever asked for.
     */
    public static void setChannel(int channel, int volume) {
        // The channel number is ignored. Volume 0 stops every kept player and empties the table;
        // any other volume does nothing.
        if (volume == 0) {
            for (java.util.Enumeration e = channels.elements(); e.hasMoreElements(); ) {
                try {
                    ((Player) e.nextElement()).stop();
                } catch (Exception ex) {
                }
            }
            channels.clear();
        }
    }

    public static void enterMainMenu() {
        // The left soft key gets command 0 (zone 0) and the right gets 6 (zone 3).
        bindSoftKeys(0, 6);
    }

    public static void onOptionsScreen() {
        setChannel(0, 0);
    }

    /**
     * Changes only the choice in memory; storeSetting is what saves it. Turning sound off also
     * stops what is playing.
     */
    public static void applySetting(int choice) {
        settings[5] = choice;
        if (choice != 0) {
            setChannel(0, 0);
        }
    }

    public static void storeSetting(int choice) {
        settings[5] = choice;
        byte[] data = new byte[settings.length];
        for (int i = 0; i < data.length; i++) {
            // Each setting is cast to a byte and read back signed, so only -128 to 127 survive a
            // save.
            data[i] = (byte) settings[i];
        }
        writeRecord("settings", data);
    }

    public static int getSetting(int index) {
        return settings[index];
    }

    private static void loadSettings() {
        byte[] data = readRecord("settings");
        // A record shorter than the array leaves the remaining settings as they were.
        for (int i = 0; data != null && i < data.length && i < settings.length; i++) {
            settings[i] = data[i];
        }
    }

    /**
     * Keeps data as the one record of the named record store; a failure leaves the store as it
     * was.
     */
    public static void writeRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // The first write adds the record, which gets id 1 in the new store; later writes
            // replace record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * The one record of the named record store, or null when there is none.
     */
    public static byte[] readRecord(String name) {
        try {
            // Opening with create true makes an empty store if there is none, which then gives
            // null.
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }
}
