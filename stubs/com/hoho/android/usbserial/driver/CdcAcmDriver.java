/*
 * Stand-in for the outside USB serial driver library, holding only what SerialChatService calls:
 * a USB CDC ACM (communications device class) serial adapter with one port.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * Drives a device's data interface (bulk IN and OUT endpoints) as a serial port; line coding and
 * control lines go to its communications interface as CDC class requests.
 */
final class CdcAcmDriver implements UsbSerialDriver {
    private static final int REQUEST_TYPE = 0x21; // class request, to an interface, host to device
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int CONTROL_TIMEOUT = 5000;

    private final UsbDevice device;
    private final UsbInterface control;
    private final UsbInterface data;
    private final UsbEndpoint in;
    private final UsbEndpoint out;
    private final List<UsbSerialPort> ports = Collections.<UsbSerialPort>singletonList(new Port());

    private CdcAcmDriver(UsbDevice device, UsbInterface control, UsbInterface data, UsbEndpoint in, UsbEndpoint out) {
        this.device = device;
        this.control = control;
        this.data = data;
        this.in = in;
        this.out = out;
    }

    /**
     * A driver for the first interface with bulk IN and OUT endpoints, controlled through the
     * communications interface before it (or through itself when there is none); else null.
     */
    static CdcAcmDriver probe(UsbDevice device) {
        UsbInterface control = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (control == null && intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) control = intf;
            UsbEndpoint in = bulkEndpoint(intf, UsbConstants.USB_DIR_IN);
            UsbEndpoint out = bulkEndpoint(intf, UsbConstants.USB_DIR_OUT);
            if (in != null && out != null) return new CdcAcmDriver(device, control != null ? control : intf, intf, in, out);
        }
        return null;
    }

    private static UsbEndpoint bulkEndpoint(UsbInterface intf, int direction) {
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint e = intf.getEndpoint(i);
            if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && e.getDirection() == direction) return e;
        }
        return null;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return ports;
    }

    /** The device's one port. */
    private class Port implements UsbSerialPort {
        private volatile UsbDeviceConnection connection;
        private volatile UsbRequest request;
        // One byte per request: the bytes that came are returned at once, not after a full buffer.
        private final ByteBuffer inBuffer = ByteBuffer.allocate(1);
        private boolean pending;
        private int lines;

        @Override
        public UsbSerialDriver getDriver() {
            return CdcAcmDriver.this;
        }

        /** Claims the interfaces and starts a request on the IN endpoint; close() undoes a failed open. */
        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            this.connection = connection;
            if ((control != data && !connection.claimInterface(control, true)) || !connection.claimInterface(data, true)) {
                throw new IOException("Could not claim the interfaces");
            }
            UsbRequest request = new UsbRequest();
            if (!request.initialize(connection, in)) throw new IOException("Could not set up reading");
            pending = false;
            this.request = request;
        }

        /** Ends the reading, releases the interfaces and closes the connection. */
        @Override
        public void close() {
            UsbDeviceConnection c = connection;
            UsbRequest r = request;
            connection = null;
            request = null;
            if (r != null) r.close();
            if (c == null) return;
            c.releaseInterface(data);
            if (control != data) c.releaseInterface(control);
            c.close();
        }

        /** Sends SET_LINE_CODING: the rate little-endian, the stop bits, the parity, the data bits. */
        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits};
            controlOut(SET_LINE_CODING, 0, coding);
        }

        @Override
        public void setDTR(boolean value) throws IOException {
            lines = value ? lines | 1 : lines & ~1;
            controlOut(SET_CONTROL_LINE_STATE, lines, null);
        }

        @Override
        public void setRTS(boolean value) throws IOException {
            lines = value ? lines | 2 : lines & ~2;
            controlOut(SET_CONTROL_LINE_STATE, lines, null);
        }

        /** CDC ACM has no request to flush the device, and the port keeps no bytes of its own. */
        @Override
        public void purgeHwBuffers(boolean purgeWriteBuffers, boolean purgeReadBuffers) {
        }

        @Override
        public int read(byte[] dest, int timeoutMs) throws IOException {
            UsbDeviceConnection c = connection;
            UsbRequest r = request;
            if (c == null || r == null) throw new IOException("Not open");
            if (!pending) {
                inBuffer.clear();
                // Fails when the port is closed meanwhile or the device is gone.
                if (!r.queue(inBuffer)) return 0;
                pending = true;
            }
            try {
                if (c.requestWait(timeoutMs) != r) return 0;
            } catch (TimeoutException e) {
                return 0; // the request stays queued for the next read
            }
            pending = false;
            int count = inBuffer.position();
            inBuffer.flip();
            inBuffer.get(dest, 0, count);
            return count;
        }

        @Override
        public int write(byte[] src, int timeoutMs) throws IOException {
            int count = connection.bulkTransfer(out, src, src.length, timeoutMs);
            if (count < 0) throw new IOException("USB write failed");
            return count;
        }

        private void controlOut(int request, int value, byte[] buffer) throws IOException {
            int length = buffer == null ? 0 : buffer.length;
            if (connection.controlTransfer(REQUEST_TYPE, request, value, control.getId(), buffer, length, CONTROL_TIMEOUT) < 0) {
                throw new IOException("USB control request " + request + " failed");
            }
        }
    }
}
