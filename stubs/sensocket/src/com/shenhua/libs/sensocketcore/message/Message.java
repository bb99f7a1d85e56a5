package com.shenhua.libs.sensocketcore.message;

/**
 * Stand-in for the sensocket TCP library, which no registry serves: one chunk of received bytes,
 * data[offset] to data[offset + length - 1].
 */
public class Message {
    public final byte[] data;
    public final int offset;
    public final int length;

    public Message(byte[] data, int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }
}
