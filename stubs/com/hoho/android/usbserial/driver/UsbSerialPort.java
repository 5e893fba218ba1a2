/*
 * Stand-in for the outside USB serial driver library, holding only what SerialChatService calls:
 * one serial port of a USB device.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/** A serial port on a USB device: opened on a connection, then configured, written and read. */
public interface UsbSerialPort {
    UsbSerialDriver getDriver();

    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    /** Sets the line: baud rate, data bits, stop bits (1 or 2) and parity (0 none, 1 odd, 2 even). */
    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void setDTR(boolean value) throws IOException;

    void setRTS(boolean value) throws IOException;

    void purgeHwBuffers(boolean purgeWriteBuffers, boolean purgeReadBuffers) throws IOException;

    /** Reads what the device sent into dest, waiting up to timeoutMs; 0 when nothing came. */
    int read(byte[] dest, int timeoutMs) throws IOException;

    /** Writes src, waiting up to timeoutMs, and returns the count written. */
    int write(byte[] src, int timeoutMs) throws IOException;
}
