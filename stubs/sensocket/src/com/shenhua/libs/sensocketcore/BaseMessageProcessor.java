package com.shenhua.libs.sensocketcore;

import com.shenhua.libs.sensocketcore.message.Message;

import java.io.IOException;
import java.util.LinkedList;

/**
 * Stand-in for the sensocket TCP library, which no registry serves: receives what a client reads
 * and writes what the app sends through it.
 */
public abstract class BaseMessageProcessor {
    public abstract void onReceiveMessages(BaseClient client, LinkedList<Message> messages);

    /**
     * Writes data to the client's connection. A failed write closes that connection and is only
     * logged, so the caller sees the client as not connected afterwards.
     */
    public void send(BaseClient client, byte[] data) {
        try {
            client.write(data);
        } catch (IOException e) {
            System.err.println("send failed: " + e);
        }
    }
}
