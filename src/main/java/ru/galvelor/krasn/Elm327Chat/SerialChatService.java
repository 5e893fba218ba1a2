/*
 * Runs a chat with an ELM327-style adapter over a USB serial port using the usb-serial-for-android
 * library, and reports results to a Handler. connect() clears the session flags and then calls
 * openDevice(), which opens the first found driver's first port, applies Main.baudRate and starts
 * one background loop. The loop hands each chunk it reads to read(). write() clears the hardware
 * buffers, sends a command and arms waitAnswer; read() then gathers bytes until a '>' ends the
 * reply and posts a copy as MESSAGE_READ. Unplugging the USB device triggers stop(), which closes
 * the port, ends the loop and unregisters the receiver.
 */
package ru.galvelor.krasn.Elm327Chat;

import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SerialChatService extends ChatService {
    private static final String TAG = "SerialChatService";
    private static final boolean D = false;
    private static final String WRITE_ERROR = "Serial: driver write error!";
    /**
     * Static, so each new instance replaces the context used by every method here, including
     * receiver registration.
     */
    static Context DeviceUARTContext;
    boolean shortanswer;
    int mReadSize = 0;
    boolean fastInit = false;
    boolean isFastInit = false;
    byte[] fast = { (byte) 0xF0};
    int baudTiniL = 200;
    int fastBits = 5;
    private final static int REPEAT = 3;
    int repeat = REPEAT;
    ArrayList<Integer> read_byte = new ArrayList<Integer>();
    private int bytes = 0;
    static final int READBUF_SIZE = 2048;
    byte[] rbuffer = new byte[READBUF_SIZE];

    ArrayList<Integer> write_byte = new ArrayList<Integer>();
    byte[] wbuffer = new byte[READBUF_SIZE];

    boolean waitLongCheck = false;
    boolean echoRemoved = false;
    boolean waitRun = false;
    boolean waitReadErrors = false;
    private boolean waitAnswer = false;

    /**
     * Static flag that lets start() register the receiver again after closeDevice() removed it,
     * and keeps it from being unregistered twice.
     */
    private static boolean registeredReceiver;
    private int mState = 0;
    private UsbManager mUsbManager;
    /**
     * The port and connection are static, so they are shared by all instances; the read loop
     * compares its own port with sPort to detect a close or a replacement.
     */
    private static UsbSerialPort sPort = null;
    private static UsbDeviceConnection connection = null;

    /**
     * True while no read loop runs: openDevice() starts a loop only when it is true, and
     * closeDevice() sets it to make the loop exit.
     */
    private static boolean mThreadIsStopped = true;

    private final Handler mHandler;
    IntentFilter filter;

    public SerialChatService(Context context, Handler handler) {
        fastInit = false;
        isFastInit = false;
        DeviceUARTContext = context;
        registeredReceiver = false;
        mUsbManager = null;
        sPort = null;
        connection = null;
        mHandler = handler;

        bytes = 0;
        waitLongCheck = false;
        echoRemoved = false;
        waitRun = false;
        waitAnswer = false;
        waitReadErrors = false;

        mUsbManager = (UsbManager) DeviceUARTContext.getSystemService(Context.USB_SERVICE);

        filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.setPriority(500);

        // Both attach and detach are registered, but the receiver only acts on detach.
        DeviceUARTContext.registerReceiver(mUsbReceiver, filter);
        registeredReceiver = true;
        repeat = REPEAT;
    }

    /**
     * The new state goes to the Handler in arg1 of MESSAGE_STATE_CHANGE.
     */
    public synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(Main.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * Only resets flags and the receiver; it opens nothing, so connect() must call openDevice()
     * after it.
     */
    public synchronized void start(){
        setState(0);
        bytes = 0;
        waitAnswer = false;
        fastInit = false;
        isFastInit = false;
        waitRun = false;
        waitReadErrors = false;
        repeat = REPEAT;
        if(!registeredReceiver) {
            DeviceUARTContext.registerReceiver(mUsbReceiver, filter);
            registeredReceiver = true;
        }
    }

    @Override
    public synchronized void connect(BluetoothDevice device) {

    }

    @Override
    public synchronized void connect(String address, int port) {

    }

    public synchronized void connect(){
        start();
        openDevice();
    }
    /**
     * Bluetooth like functions
     * */
    public synchronized void stop() {
        bytes = 0;
        closeDevice();
        setState(0);
    }

    /**
     * The hardware buffers are purged, and bytes and waitAnswer are set before writing, so
     * leftover input is not taken for the reply that read() collects.
     */
    public void write(String message) {
        if (connection == null) {
            Log.e(TAG, "SendMessage: device not open");
            setState(0);
        } else {
            try {
                sPort.purgeHwBuffers(true, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
            bytes = 0;
            waitAnswer = true;
            int result=0;
            try {
                // result stays 0 if the write throws, so any count below the message length logs
                // WRITE_ERROR instead of echoing the message as MESSAGE_WRITE.
                result=sPort.write(message.getBytes(),250);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (result < message.getBytes().length) {
                Main.writeAnLogs(WRITE_ERROR);
            } else {
                mHandler.obtainMessage(Main.MESSAGE_WRITE, -1, -1, message.getBytes()).sendToTarget();
            }
        }
    }

    /**
     * Only the first driver and its first port are used; if permission is missing it is only
     * requested, the connection normally stays null and the method returns false, so a later
     * connect() must retry.
     */
    private boolean openPort() {
        // Find all available drivers from attached devices.
        List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(mUsbManager);
        if (availableDrivers.isEmpty()) {
            showToast("Serial port " + DeviceUARTContext.getString(R.string.not_found));
            return false;
        }

        // Open a connection to the first available driver.
        UsbSerialDriver driver = availableDrivers.get(0);

        int mFlags = 0;
        if (VersionUtils.isAfter31()) { // TODO: no change for < API 31?
            mFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(DeviceUARTContext, 0, new Intent("ru.spb.OpenDiag.USB_PERMISSION"), mFlags);
        if (mUsbManager.hasPermission(driver.getDevice())) {
            connection = mUsbManager.openDevice(driver.getDevice());
        } else {
            mUsbManager.requestPermission(driver.getDevice(), mPermissionIntent);
        }
        if (connection == null) {
            showToast(DeviceUARTContext.getString(R.string.connect_failed) + " Serial UART!");
            return false;
        }
        // Both sPort and connection are non-null only after this point; the catch below nulls both
        // so openDevice() starts again from openPort() next time.
        sPort = driver.getPorts().get(0);
        try {
            sPort.open(connection);
            setBaudRate(Main.baudRate);
            // DTR and RTS are set low after the line parameters.
            sPort.setDTR(false);
            sPort.setRTS(false);
        } catch (IOException e) {
            Log.e(TAG, "Error setting up device: " + e.getMessage(), e);
            showToast("Error opening device: " + e.getMessage());
            try {
                sPort.close();
            } catch (IOException e2) {
                // Ignore.
            }
            sPort = null;
            connection = null;
            return false;
        }
        showToast("Serial device: " + sPort.getDriver().getClass().getSimpleName());
        Main.writeAnLogs("Device: " + sPort.getDriver().getClass().getSimpleName() + "\n");
        Main.writeAnLogs("VID: " + sPort.getDriver().getDevice().getVendorId() + " PID: " + sPort.getDriver().getDevice().getProductId() + "\n");
        Main.writeAnLogs("BaudRate: " + Main.baudRate + "\n");
        return true;
    }

    /**
     * If the port is not open, it is opened first; in either branch a loop, the device name and
     * state 2 are started or sent only when no loop is running.
     */
    private void openDevice() {
        fastInit = false;
        isFastInit = false;
        if (sPort == null || connection == null) {
            if (!openPort()) {
                return;
            }
            if (connection == null) {
                return;
            }
            if (mThreadIsStopped) {
                setBaudRate(Main.baudRate);
                mThreadIsStopped = false;
                new Thread(mLoop).start();
                setDevName(sPort.getDriver().getClass().getSimpleName());
                setState(2);
            }
            return;
        }
        if (mThreadIsStopped) {
            setBaudRate(Main.baudRate);
            mThreadIsStopped = false;
            new Thread(mLoop).start();
            setDevName(sPort.getDriver().getClass().getSimpleName());
            setState(2);
        }
    }
    /**
     * Example: with 2000 bytes held and a 100-byte chunk, 100 > 2048 - 2000, so bytes drops to 0
     * and the chunk starts a new reply, losing the partial one. When no answer is awaited,
     * incoming bytes are dropped.
     */
    private void read(byte[] buffer, int read) {
        if (read < 0) return;
        if (read > rbuffer.length) read = rbuffer.length;
        if (bytes < 0 || read > rbuffer.length - bytes) bytes = 0;
        System.arraycopy(buffer, 0, rbuffer, bytes, read);
        bytes += read;
        if (waitAnswer) {
            // an answer is complete when the '>' prompt arrives
            if ((bytes > 0 && rbuffer[bytes - 1] == (byte) 0x3E)) {
                // Passes a copy, with its length in arg1: the next chunk reuses rbuffer before the
                // Handler may have read the reply.
                mHandler.obtainMessage(Main.MESSAGE_READ, bytes, -1, Arrays.copyOf(rbuffer, bytes))
                        .sendToTarget();
                waitAnswer = false;
                bytes = 0;
            }
        } else bytes = 0;
    }

    /**
     * Setting the stop flag and nulling sPort both make the loop exit on its next check, within
     * about one 250 ms read.
     */
    private void closeDevice () {
        mThreadIsStopped = true;
        bytes = 0;
        fastInit = false;
        isFastInit = false;
        if (sPort != null && connection != null) {
            try {
                sPort.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            sPort = null;
            connection = null;
        }
        if(registeredReceiver) {
            DeviceUARTContext.unregisterReceiver(mUsbReceiver);
            registeredReceiver = false;
        }
    }

    /**
     * stop() unregisters this receiver from inside its own onReceive.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                showToast(DeviceUARTContext.getString(R.string.usb_not_connect));
                stop();
            }
        }
    };

    /**
     * The text travels in the message's Bundle under Main.TOAST, not in obj.
     */
    private void showToast(String str) {
        Message msg = mHandler.obtainMessage(Main.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(Main.TOAST, str);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    private void setDevName(String str) {
        Message msg = mHandler.obtainMessage(Main.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        // Example: driver class name "Name" at 38400 baud gives "Name (38400)".
        bundle.putString(Main.DEVICE_NAME, str+" ("+Main.baudRate+")");
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * 8 data bits, 1 stop bit, parity 0; the purge drops bytes left in the buffers from before the
     * change. Errors are only printed.
     */
    private void setBaudRate(int baudRate) {
        try {
            sPort.setParameters(baudRate, 8, 1, 0);
            sPort.purgeHwBuffers(true, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Runnable mLoop = new Runnable() {
        @Override
        public void run() {
            // The loop's own buffer; read() copies each chunk into rbuffer, so this array is
            // reused on the next pass.
            byte[] mReadBuffer = new byte[READBUF_SIZE];
            int numBytesRead = 0;
            // The loop reads the port it was started for and ends once that port is closed or
            // replaced, so a loop of an earlier connection does not read beside the new one.
            UsbSerialPort port = sPort;
            while (!mThreadIsStopped && port == sPort) {
                try {
                    // With a 250 ms timeout the call returns even without data, so the stop and
                    // port checks run regularly; an IOException counts as zero bytes and the loop
                    // goes on.
                    numBytesRead = port.read(mReadBuffer, 250);
                } catch (IOException e) {
                    e.printStackTrace();
                    numBytesRead = 0;
                }
                if (numBytesRead > 0) {
                    mReadSize = numBytesRead;
                    if (mReadSize > READBUF_SIZE) mReadSize = READBUF_SIZE;
                    read(mReadBuffer, mReadSize);
                }
            }
        }
    };
}
