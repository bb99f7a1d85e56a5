package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for the Wi-Fi fan, a device: it speaks the app's frames on TCP port 5000, keeps its
 * state from the commands it gets and answers status requests from that state. On UDP port 7001
 * it takes the smart-config datagrams and answers on port 18266 with its BSSID and address.
 * Runs alone: java stubs/fan/standin/StandInFan.java [temperature], on 127.0.0.1.
 */
public class StandInFan {
    public static final int TCP_PORT = 5000;
    public static final int SMART_CONFIG_PORT = 7001;
    public static final int SMART_CONFIG_ANSWER_PORT = 18266;
    static final byte[] BSSID = {0x02, 0x00, 0x00, 0x00, 0x50, 0x00};

    public volatile boolean power;
    public volatile int speed = 1;
    public volatile int mode = 1;
    public volatile boolean swing;
    public volatile boolean night;
    public volatile boolean smart;
    public volatile int timerHours;
    public volatile int smartTimerBits;
    public volatile int temperature;
    public volatile boolean smartConfigRequested;
    public volatile String hotspotSsid;
    public volatile String hotspotPassword;
    public volatile String networkSsid;
    public volatile String networkPassword;

    private final InetAddress address;
    private ServerSocket server;
    private DatagramSocket smartConfigSocket;

    public StandInFan(String host, int temperature) throws IOException {
        this.address = InetAddress.getByName(host);
        this.temperature = temperature;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        new StandInFan("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 26).start();
        System.out.println("stand-in fan on 127.0.0.1, TCP " + TCP_PORT + ", UDP " + SMART_CONFIG_PORT);
        Thread.currentThread().join();
    }

    public void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, TCP_PORT));
        smartConfigSocket = new DatagramSocket(new InetSocketAddress(address, SMART_CONFIG_PORT));
        daemon(this::acceptClients);
        daemon(this::answerSmartConfig);
    }

    public void stop() throws IOException {
        server.close();
        smartConfigSocket.close();
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "stand-in fan");
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptClients() {
        try {
            while (true) {
                Socket client = server.accept();
                daemon(() -> serve(client));
            }
        } catch (IOException closed) {
            // stop() closed the server.
        }
    }

    /**
     * Frames start with 0x53. Byte 5 is 0xD0 for the credentials frame, whose length is byte 1
     * plus 10; in every other frame byte 1 is the length.
     */
    private void serve(Socket client) {
        try (Socket socket = client) {
            DataInputStream input = new DataInputStream(socket.getInputStream());
            OutputStream output = socket.getOutputStream();
            int first;
            while ((first = input.read()) >= 0) {
                if (first != 0x53) {
                    continue;
                }
                byte[] frame = new byte[6];
                frame[0] = 0x53;
                input.readFully(frame, 1, 5);
                int length = (frame[5] & 0xFF) == 0xD0 ? (frame[1] & 0xFF) + 10 : frame[1] & 0xFF;
                if (length < 8) {
                    continue;
                }
                frame = Arrays.copyOf(frame, length);
                input.readFully(frame, 6, length - 6);
                System.out.println("fan got  " + hex(frame));
                byte[] answer = handle(frame);
                if (answer != null) {
                    output.write(answer);
                    output.flush();
                    System.out.println("fan sent " + hex(answer));
                }
            }
        } catch (IOException ended) {
            // The app closed the connection.
        }
    }

    synchronized byte[] handle(byte[] frame) {
        int command = frame[5] & 0xFF;
        if (command == 0xD0) {
            return takeCredentials(frame);
        }
        if (frame[frame.length - 1] != checksum(frame, frame.length - 1)) {
            System.out.println("fan: bad checksum");
            return null;
        }
        if (command == 0xF4 && frame.length == 9) {
            smartTimerBits = (frame[6] & 0xFF) << 8 | frame[7] & 0xFF;
            return response(command, smartTimerBits != 0 ? 1 : 0);
        }
        int value = frame[6] & 0xFF;
        switch (command) {
            case 0xFE:
                return status();
            case 0xF2:
                power = value == 1;
                break;
            case 0xA0:
                speed = value - 0xA0;
                break;
            case 0xB0:
                mode = value - 0xB0;
                break;
            case 0xF1:
                swing = value == 1;
                break;
            case 0xF3:
                night = value == 1;
                break;
            case 0xF5:
                smart = value == 1;
                break;
            case 0xF0:
                timerHours = value;
                break;
            case 0xF6:
                smartConfigRequested = value == 1;
                break;
            default:
                return null;
        }
        return response(command, value);
    }

    /**
     * 'S', SSID length + password length, 6, SSID length, password length, 0xD0, SSID, EE EE,
     * password, FF FF.
     */
    private byte[] takeCredentials(byte[] frame) {
        int ssidLength = frame[3];
        int passwordLength = frame[4];
        int passwordStart = 8 + ssidLength;
        if ((frame[6 + ssidLength] & 0xFF) != 0xEE || (frame[passwordStart + passwordLength] & 0xFF) != 0xFF) {
            System.out.println("fan: bad credentials frame");
            return null;
        }
        hotspotSsid = new String(frame, 6, ssidLength, StandardCharsets.UTF_8);
        hotspotPassword = new String(frame, passwordStart, passwordLength, StandardCharsets.UTF_8);
        System.out.println("fan hotspot now " + hotspotSsid + " / " + hotspotPassword);
        return response(0xD0, 1);
    }

    private byte[] response(int command, int value) {
        byte[] answer = {0x53, 0x09, 0x06, 0x00, 0x00, (byte) 0xE0, (byte) command, (byte) value, 0};
        answer[8] = checksum(answer, 8);
        return answer;
    }

    /**
     * 53 0F 06 00, temperature, spare, speed, power, mode, swing, night + 2 x smart, timer,
     * smart-timer high and low byte, checksum.
     */
    private byte[] status() {
        byte[] frame = {0x53, 0x0F, 0x06, 0x00, (byte) temperature, 0x00, (byte) (0xA0 + speed),
                (byte) (power ? 1 : 0), (byte) (0xB0 + mode), (byte) (swing ? 1 : 0),
                (byte) ((night ? 1 : 0) + (smart ? 2 : 0)), (byte) timerHours,
                (byte) (smartTimerBits >> 8), (byte) smartTimerBits, 0};
        frame[14] = checksum(frame, 14);
        return frame;
    }

    static byte checksum(byte[] frame, int count) {
        byte sum = 0;
        for (int i = 0; i < count; i++) {
            sum += frame[i];
        }
        return sum;
    }

    /**
     * Datagram: SSID length, SSID, the modem's 6 BSSID bytes, password length, password.
     */
    private void answerSmartConfig() {
        byte[] buffer = new byte[512];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                smartConfigSocket.receive(packet);
                int ssidLength = buffer[0] & 0xFF;
                int passwordLength = buffer[7 + ssidLength] & 0xFF;
                networkSsid = new String(buffer, 1, ssidLength, StandardCharsets.UTF_8);
                networkPassword = new String(buffer, 8 + ssidLength, passwordLength, StandardCharsets.UTF_8);
                System.out.println("fan joins " + networkSsid + " / " + networkPassword);
                byte[] answer = Arrays.copyOf(BSSID, 10);
                System.arraycopy(address.getAddress(), 0, answer, 6, 4);
                smartConfigSocket.send(new DatagramPacket(answer, answer.length, packet.getAddress(), SMART_CONFIG_ANSWER_PORT));
            }
        } catch (IOException closed) {
            // stop() closed the socket.
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X ", b & 0xFF));
        }
        return text.toString().trim();
    }
}
