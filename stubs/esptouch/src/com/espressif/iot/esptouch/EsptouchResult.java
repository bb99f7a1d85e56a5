package com.espressif.iot.esptouch;

import java.net.InetAddress;

/**
 * Stand-in for the ESP smart-config library, which no registry serves: what a smart-config run
 * ended with; the fan's address when one answered.
 */
public class EsptouchResult {
    private final InetAddress inetAddress;

    EsptouchResult(InetAddress inetAddress) {
        this.inetAddress = inetAddress;
    }

    public boolean isSuc() {
        return inetAddress != null;
    }

    public InetAddress getInetAddress() {
        return inetAddress;
    }
}
