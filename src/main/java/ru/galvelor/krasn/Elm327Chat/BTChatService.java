package ru.galvelor.krasn.Elm327Chat;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * ChatService over a Bluetooth RFCOMM link to the adapter's serial-port service. Only the
 * connect is here; writing, reading up to the '>' prompt and closing are ChatService's.
 */
public class BTChatService extends ChatService {
    private static final String TAG = "BTChatService";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public BTChatService(Context context, Handler handler) {
        super(context, handler);
    }

    @Override
    public void connect() {

    }

    @Override
    public void connect(String address, int port) {

    }

    /**
     * Sets state 1 and opens the socket on its own thread, since Main calls this from the UI
     * thread, then hands it over to ChatService with the device's name (its address when it has
     * none). A failure closes the socket, toasts and sets state 0.
     */
    @Override
    public void connect(final BluetoothDevice device) {
        setState(1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A running discovery slows the connection down.
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                BluetoothSocket socket = null;
                try {
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    connecting(socket);
                    socket.connect();
                    String name = device.getName();
                    connected(socket, socket.getInputStream(), socket.getOutputStream(),
                            name != null ? name : device.getAddress());
                } catch (IOException e) {
                    Log.e(TAG, "connect failed", e);
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException e2) {
                            Log.e(TAG, "close failed", e2);
                        }
                    }
                    connectionFailed();
                }
            }
        }).start();
    }
}
