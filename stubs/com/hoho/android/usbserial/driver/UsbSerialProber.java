/*
 * Stand-in for the outside USB serial driver library, holding only what SerialChatService calls:
 * finds the attached devices that can be driven as serial ports.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/** Finds drivers for the attached USB devices. */
public class UsbSerialProber {
    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    /** One driver for each attached device with an interface holding bulk IN and OUT endpoints. */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<UsbSerialDriver>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbSerialDriver driver = CdcAcmDriver.probe(device);
            if (driver != null) drivers.add(driver);
        }
        return drivers;
    }
}
