package org.microemu.cldc.sms;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Stand-in for the phone's SMS connection, found by MicroEmulator's Connector for "sms://".
 * send records each message as one line "address<TAB>text", appended to the file named by the
 * system property sms.log, or printed on standard output without it. An address that is not a
 * phone number (digits, an optional leading +) cannot be sent to.
 */
public class Connection implements MessageConnection, ConnectionImplementation {
    private String address;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    /**
     * The type is ignored and the result is always a text message, where JSR 120 gives a binary
     * one for "binary".
     */
    public Message newMessage(String type) {
        final String[] fields = {address, null};
        return new TextMessage() {
            public void setAddress(String a) {
                fields[0] = a;
            }

            public String getAddress() {
                return fields[0];
            }

            public void setPayloadText(String text) {
                fields[1] = text;
            }

            public String getPayloadText() {
                return fields[1];
            }
        };
    }

    public void send(Message message) throws IOException {
        String to = message.getAddress();
        String number = to.startsWith("sms://") ? to.substring(6) : to;
        if (!number.matches("\\+?[0-9]{1,20}")) {
            throw new IOException("cannot send to " + number);
        }
        String line = number + "\t" + ((TextMessage) message).getPayloadText();
        String log = System.getProperty("sms.log");
        if (log == null) {
            PrintStream out = System.out;
            out.println("SMS " + line);
        } else {
            FileWriter writer = new FileWriter(log, true);
            writer.write(line + "\n");
            writer.close();
        }
    }

    public void close() {
    }
}
