/*
 * Serializes a request table with DataOutputStream, posts it over the given HttpConnection on
 * whatever thread runs it, and parses the reply in the same tagged format. The caller stores the
 * table with send, hands the object to a thread, then polls getStatus and reads getResult once it
 * reports 2; abort closes the connection from outside. The static write and read mirror each
 * other, so anything write produces, nested tables included, decodes through read.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

/**
 * Sends one request's table as the body of an HTTP POST and reads the answer table back. A table
 * travels as its entry count, then each key (UTF) with a tagged value: 'S' a UTF string, 'I' an
 * int, 'A' a string array, 'T' a table of strings (rows of string arrays), 'H' a nested table.
 */
public final class Transport implements Runnable {
    public static String host;
    public static int clientId;
    public static int deviceId;
    public static int appId;

    private HttpConnection connection;
    private Hashtable request;
    /**
     * Starts as an empty table, so getResult does not return null; it is replaced only after a
     * complete, successful read.
     */
    private Hashtable result = new Hashtable();
    /**
     * Volatile because run sets it on the worker thread while getStatus and abort read or change
     * it from another thread.
     */
    private volatile int status;

    public Transport(HttpConnection connection, Object unusedA, Object unusedB) {
        this.connection = connection;
    }

    public final void send(Hashtable table) {
        request = table;
    }

    /**
     * 0 not started, 1 running, 2 done, 3 failed.
     */
    public final int getStatus() {
        return status;
    }

    public final Hashtable getResult() {
        return result;
    }

    public final void abort() {
        try {
            connection.close();
        } catch (Exception e) {
        }
        // A transfer that already reached 2 keeps it; one not started or still running is marked
        // failed.
        if (status < 2) {
            status = 3;
        }
    }

    public final void run() {
        status = 1;
        try {
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            DataOutputStream out = connection.openDataOutputStream();
            write(out, request);
            out.close();
            // Any code other than 200 becomes an exception, so the single catch below marks the
            // transfer failed and result stays as it was.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            DataInputStream in = connection.openDataInputStream();
            result = read(in);
            in.close();
            status = 2;
        } catch (Exception e) {
            status = 3;
        }
    }

    /**
     * Keys go out in the table's enumeration order, which is unspecified; read does not depend on
     * order because every entry carries its own key. Integer, String[], String[][] and Hashtable
     * get their own tags; anything else, Strings included, is sent as 'S' through String.valueOf.
     * writeUTF throws for a string whose encoded form exceeds 65535 bytes, which fails the whole
     * request.
     */
    public static void write(DataOutputStream out, Hashtable table) throws IOException {
        out.writeInt(table.size());
        for (Enumeration keys = table.keys(); keys.hasMoreElements(); ) {
            String key = (String) keys.nextElement();
            out.writeUTF(key);
            Object value = table.get(key);
            if (value instanceof Integer) {
                out.writeByte('I');
                out.writeInt(((Integer) value).intValue());
            } else if (value instanceof String[]) {
                out.writeByte('A');
                writeRow(out, (String[]) value);
            } else if (value instanceof String[][]) {
                String[][] rows = (String[][]) value;
                out.writeByte('T');
                out.writeInt(rows.length);
                for (int i = 0; i < rows.length; i++) {
                    writeRow(out, rows[i]);
                }
            } else if (value instanceof Hashtable) {
                out.writeByte('H');
                write(out, (Hashtable) value);
            } else {
                out.writeByte('S');
                out.writeUTF(String.valueOf(value));
            }
        }
    }

    private static void writeRow(DataOutputStream out, String[] row) throws IOException {
        out.writeInt(row.length);
        for (int i = 0; i < row.length; i++) {
            // Null elements are sent as empty strings, so they come back as "" rather than null.
            out.writeUTF(row[i] == null ? "" : row[i]);
        }
    }

    public static Hashtable read(DataInputStream in) throws IOException {
        Hashtable table = new Hashtable();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            int tag = in.readByte();
            if (tag == 'I') {
                table.put(key, new Integer(in.readInt()));
            } else if (tag == 'A') {
                table.put(key, readRow(in));
            } else if (tag == 'T') {
                // The row count comes first, then each row as its own length-prefixed string list,
                // matching the 'T' branch of write.
                String[][] rows = new String[in.readInt()][];
                for (int r = 0; r < rows.length; r++) {
                    rows[r] = readRow(in);
                }
                table.put(key, rows);
            } else if (tag == 'H') {
                table.put(key, read(in));
            } else {
                table.put(key, in.readUTF());
            }
        }
        return table;
    }

    private static String[] readRow(DataInputStream in) throws IOException {
        String[] row = new String[in.readInt()];
        for (int i = 0; i < row.length; i++) {
            row[i] = in.readUTF();
        }
        return row;
    }
}
