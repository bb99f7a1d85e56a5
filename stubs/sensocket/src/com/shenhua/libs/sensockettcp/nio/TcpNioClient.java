package com.shenhua.libs.sensockettcp.nio;

import com.shenhua.libs.sensocketcore.BaseClient;
import com.shenhua.libs.sensocketcore.BaseMessageProcessor;
import com.shenhua.libs.sensocketcore.IConnectListener;
import com.shenhua.libs.sensocketcore.message.Message;
import com.shenhua.libs.sensockettcp.TcpAddress;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedList;

import ir.evdadex.prosmartfan.FanNetworkRouter;

/**
 * Stand-in for the sensocket TCP library, which no registry serves: a plain TCP client. connect()
 * blocks until it has tried each address, then tells the listener; a reader thread hands every
 * chunk it reads to the processor as one Message.
 */
public class TcpNioClient extends BaseClient {
    private static final int CONNECT_TIMEOUT_MS = 3000;
    /**
     * Wait before a failure is reported, so that a listener that reconnects at once does not spin.
     */
    private static final int FAILURE_PAUSE_MS = 1000;

    private final BaseMessageProcessor messageProcessor;
    private final IConnectListener connectListener;
    private TcpAddress[] addresses = new TcpAddress[0];
    private volatile Socket socket;

    public TcpNioClient(BaseMessageProcessor messageProcessor, IConnectListener connectListener) {
        this.messageProcessor = messageProcessor;
        this.connectListener = connectListener;
    }

    public void setConnectAddress(TcpAddress[] addresses) {
        this.addresses = addresses;
    }

    /**
     * Does nothing while connected. The socket is bound to Wi-Fi before it connects, so fan
     * traffic leaves through Wi-Fi even when mobile data is the default network.
     */
    public synchronized void connect() {
        if (isConnected()) {
            return;
        }
        for (TcpAddress address : addresses) {
            Socket candidate = new Socket();
            try {
                FanNetworkRouter.bindToWifi(candidate);
                candidate.connect(new InetSocketAddress(address.ip, address.port), CONNECT_TIMEOUT_MS);
                candidate.setTcpNoDelay(true);
                socket = candidate;
                startReader(candidate);
                connectListener.onConnectionSuccess();
                return;
            } catch (IOException e) {
                close(candidate);
            }
        }
        try {
            Thread.sleep(FAILURE_PAUSE_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        connectListener.onConnectionFailed();
    }

    public synchronized void reconnect() {
        disconnect();
        connect();
    }

    public boolean isConnected() {
        Socket current = socket;
        return current != null && current.isConnected() && !current.isClosed();
    }

    public void disconnect() {
        close(socket);
    }

    @Override
    protected void write(byte[] data) throws IOException {
        Socket current = socket;
        if (current == null) {
            throw new IOException("not connected");
        }
        try {
            current.getOutputStream().write(data);
            current.getOutputStream().flush();
        } catch (IOException e) {
            close(current);
            throw e;
        }
    }

    private void startReader(Socket readSocket) {
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                InputStream input = readSocket.getInputStream();
                int count;
                while ((count = input.read(buffer)) > 0) {
                    LinkedList<Message> messages = new LinkedList<>();
                    messages.add(new Message(Arrays.copyOf(buffer, count), 0, count));
                    messageProcessor.onReceiveMessages(this, messages);
                }
            } catch (IOException ignored) {
                // The connection ended; isConnected reports it from now on.
            }
            close(readSocket);
        }, "TcpNioClient reader");
        reader.setDaemon(true);
        reader.start();
    }

    private static void close(Socket closing) {
        try {
            if (closing != null) {
                closing.close();
            }
        } catch (IOException ignored) {
            // Already closed.
        }
    }
}
