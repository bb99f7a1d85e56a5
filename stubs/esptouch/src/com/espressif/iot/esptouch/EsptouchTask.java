package com.espressif.iot.esptouch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for the ESP smart-config sender, which no registry serves. It sends the modem's SSID,
 * BSSID and password in UDP datagrams to port 7001 of the target and waits for a fan's answer on
 * UDP port 18266: the fan's 6-byte BSSID and 4-byte IPv4 address. The target is the broadcast
 * address unless the system property esptouch.target names another.
 * Datagram: SSID length, SSID, the 6 BSSID bytes, password length, password.
 */
public class EsptouchTask {
    static final int TARGET_PORT = 7001;
    static final int ANSWER_PORT = 18266;
    static final int TIME_LIMIT_MS = 20000;
    static final int RESEND_MS = 500;

    private final byte[] datagram;

    public EsptouchTask(String apSsid, String apBssid, String apPassword) {
        byte[] ssid = apSsid.getBytes(StandardCharsets.UTF_8);
        byte[] password = apPassword.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ssid.length);
        out.write(ssid, 0, ssid.length);
        out.write(bssidBytes(apBssid), 0, 6);
        out.write(password.length);
        out.write(password, 0, password.length);
        datagram = out.toByteArray();
    }

    /**
     * "aa:bb:cc:dd:ee:ff" to its six bytes; zeros when the BSSID is unknown.
     */
    private static byte[] bssidBytes(String bssid) {
        byte[] bytes = new byte[6];
        String[] parts = bssid == null ? new String[0] : bssid.split(":");
        for (int i = 0; i < 6 && parts.length == 6; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    /**
     * Blocks until a fan answers or the time limit passes; call it off the UI thread.
     */
    public EsptouchResult executeForResult() {
        try (DatagramSocket socket = new DatagramSocket(null)) {
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(ANSWER_PORT));
            socket.setBroadcast(true);
            socket.setSoTimeout(RESEND_MS);
            InetAddress target = InetAddress.getByName(System.getProperty("esptouch.target", "255.255.255.255"));
            byte[] answer = new byte[10];
            long deadline = System.currentTimeMillis() + TIME_LIMIT_MS;
            while (System.currentTimeMillis() < deadline) {
                socket.send(new DatagramPacket(datagram, datagram.length, target, TARGET_PORT));
                DatagramPacket reply = new DatagramPacket(answer, answer.length);
                try {
                    socket.receive(reply);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                if (reply.getLength() == answer.length) {
                    return new EsptouchResult(InetAddress.getByAddress(Arrays.copyOfRange(answer, 6, 10)));
                }
            }
        } catch (IOException e) {
            System.err.println("smart config failed: " + e);
        }
        return new EsptouchResult(null);
    }
}
