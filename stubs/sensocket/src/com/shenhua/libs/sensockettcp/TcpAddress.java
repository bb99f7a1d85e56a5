package com.shenhua.libs.sensockettcp;

/**
 * Stand-in for the sensocket TCP library, which no registry serves: a host and port to connect
 * to.
 */
public class TcpAddress {
    public final String ip;
    public final int port;

    public TcpAddress(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }
}
