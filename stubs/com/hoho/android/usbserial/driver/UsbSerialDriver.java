/*
 * Stand-in for the outside USB serial driver library, holding only what SerialChatService calls:
 * a driver for one attached USB device.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/** A USB device driven as serial ports. */
public interface UsbSerialDriver {
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
