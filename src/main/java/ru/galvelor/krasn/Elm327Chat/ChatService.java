package ru.galvelor.krasn.Elm327Chat;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Transport that Main holds. State 0 is idle, 1 connecting, 2 connected; the state, the device
 * name, toasts, written and read bytes go to the Handler as the messages Main.MyHandler reads.
 * The stream transports (Bluetooth, Wi-Fi) share the connected part here; SerialChatService
 * replaces all of it.
 */
public abstract class ChatService {
    private static final String TAG = "ChatService";
    protected Context mContext;
    protected Handler mHandler;
    private int mState = 0;
    private Closeable mLink;
    private OutputStream mOut;

    ChatService() {
    }

    ChatService(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    public abstract void connect();

    public abstract void connect(BluetoothDevice device);

    public abstract void connect(String address, int port);

    public synchronized int getState() {
        return mState;
    }

    public synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(Main.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized void start() {
        close();
        setState(0);
    }

    public synchronized void stop() {
        close();
        setState(0);
    }

    /**
     * Sends the bytes and echoes them to the Handler. Without a connection nothing is written
     * and the state drops to 0.
     */
    public void write(String message) {
        OutputStream out;
        synchronized (this) {
            out = mOut;
        }
        if (out == null) {
            setState(0);
            return;
        }
        // Echoed first: the reply may arrive before write returns.
        mHandler.obtainMessage(Main.MESSAGE_WRITE, -1, -1, message.getBytes()).sendToTarget();
        try {
            out.write(message.getBytes());
            out.flush();
        } catch (IOException e) {
            Log.e(TAG, "write failed", e);
            connectionLost(out);
        }
    }

    /**
     * Holds the link of an attempt before it connects, so that stop() closes it and so cancels
     * the attempt.
     */
    protected synchronized void connecting(Closeable link) {
        close();
        mLink = link;
    }

    /**
     * Takes over the link once open: reports the device name, then state 2, and reads on its own
     * thread. Each reply, up to the adapter's '>' prompt, goes to the Handler as one message.
     */
    protected synchronized void connected(Closeable link, final InputStream in, final OutputStream out,
                                          String deviceName) {
        // stop() during the attempt has closed the link already.
        if (link != mLink) return;
        mOut = out;
        Message msg = mHandler.obtainMessage(Main.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(Main.DEVICE_NAME, deviceName);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        setState(2);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                try {
                    int b;
                    while ((b = in.read()) >= 0) {
                        reply.write(b);
                        if (b == '>') {
                            byte[] bytes = reply.toByteArray();
                            mHandler.obtainMessage(Main.MESSAGE_READ, bytes.length, -1, bytes).sendToTarget();
                            reply.reset();
                        }
                    }
                } catch (IOException e) {
                    Log.d(TAG, "read ended: " + e.getMessage());
                }
                connectionLost(out);
            }
        }).start();
    }

    /**
     * The attempt failed: a toast with R.string.connect_failed and state 0.
     */
    protected void connectionFailed() {
        showToast(mContext.getString(R.string.connect_failed));
        setState(0);
    }

    private synchronized void connectionLost(OutputStream out) {
        // Only the link that is still current drops the state; stop() already reported its own.
        if (out == mOut) {
            close();
            setState(0);
        }
    }

    private void showToast(String text) {
        Message msg = mHandler.obtainMessage(Main.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(Main.TOAST, text);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    private void close() {
        if (mLink != null) {
            try {
                mLink.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed", e);
            }
        }
        mLink = null;
        mOut = null;
    }
}
