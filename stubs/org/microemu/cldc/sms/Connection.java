/*
 * Stand-in for the SMS network (not a real one): the "sms" protocol connection MicroEmulator
 * loads for Connector.open("sms://..."). Each message sent is appended to the file named by the
 * system property sms.log (default target/sms.log) as one line: address, a tab, the text.
 */
package org.microemu.cldc.sms;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    public javax.microedition.io.Connection open(String name) throws IOException {
        return new Connection();
    }

    public Message newMessage(String type) {
        return newMessage(type, null);
    }

    public Message newMessage(String type, String address) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages: " + type);
        }
        Text message = new Text();
        message.address = address;
        return message;
    }

    /**
     * This stub gives a fixed 1 whatever the text length, whereas the messaging API counts the
     * segments the message needs.
     */
    public int numberOfSegments(Message message) {
        return 1;
    }

    /**
     * This stub always throws, whereas the messaging API's receive blocks until a message arrives.
     */
    public Message receive() throws IOException {
        throw new IOException("no incoming messages");
    }

    public void send(Message message) throws IOException {
        Text text = (Text) message;
        if (text.address == null) {
            throw new IllegalArgumentException("no address");
        }
        try (FileWriter out = new FileWriter(System.getProperty("sms.log", "target/sms.log"), true)) {
            out.write(text.address + "\t" + text.payload + "\n");
        }
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }

    private static class Text implements TextMessage {
        String address;
        String payload;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return payload;
        }

        public void setPayloadText(String text) {
            this.payload = text;
        }
    }
}
