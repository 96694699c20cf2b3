/*
 * Stand-in for the phone's SMS: no phone network can be had here. MicroEmulator's Connector
 * opens this class for "sms://<number>". Each message sent is recorded (number and text) and
 * printed on the emulator's output; nothing leaves this machine.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    /** Every message sent in this JVM, as "number: text", oldest first. */
    public static final List<String> sent = Collections.synchronizedList(new ArrayList<String>());

    private String number;

    public javax.microedition.io.Connection open(String name) throws IOException {
        number = name.substring(name.indexOf("://") + 3);
        if (number.length() == 0) {
            throw new IllegalArgumentException("SMS without a number: " + name);
        }
        return this;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("Only text messages are sent: " + type);
        }
        return new Text();
    }

    public void send(Message msg) throws IOException {
        if (number == null) {
            throw new IOException("Connection closed");
        }
        String record = number + ": " + ((Text) msg).text;
        sent.add(record);
        System.out.println("SMS " + record);
    }

    public void close() {
        number = null;
    }

    private static class Text implements TextMessage {
        private String text;

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
