package ru.galvelor.krasn.Elm327Chat;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * ChatService over TCP to a Wi-Fi adapter. Only the connect is here; writing, reading up to the
 * '>' prompt and closing are ChatService's.
 */
public class WiFiChatService extends ChatService {
    private static final int CONNECT_TIMEOUT = 5000;

    public WiFiChatService(Context context, Handler handler) {
        super(context, handler);
    }

    @Override
    public void connect() {

    }

    @Override
    public void connect(BluetoothDevice device) {

    }

    /**
     * Opens a socket to address:port (state 1 while it tries) and hands it over to ChatService,
     * which reports the device name "address:port" and state 2. A failure toasts and sets state 0.
     */
    @Override
    public void connect(String address, int port) {
        setState(1);
        Socket socket = new Socket();
        connecting(socket);
        try {
            // A failed connect closes the socket itself. A port out of range fails as well.
            socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
            connected(socket, socket.getInputStream(), socket.getOutputStream(), address + ":" + port);
        } catch (IOException | IllegalArgumentException e) {
            connectionFailed();
        }
    }
}
