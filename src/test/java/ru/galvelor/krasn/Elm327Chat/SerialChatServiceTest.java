package ru.galvelor.krasn.Elm327Chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;

import elm327.Elm327Adapter;

/** USB serial through Main, with the adapter stand-in behind a CDC ACM device. */
@RunWith(RobolectricTestRunner.class)
public class SerialChatServiceTest {
    private MainDriver driver;
    private Thread elm;

    @After
    public void tearDown() {
        if (elm != null) elm.interrupt();
        if (driver != null) driver.finish();
    }

    /** A CDC ACM device: a communications interface and a data interface with bulk IN and OUT. */
    private static UsbDevice cdcDevice() {
        UsbInterface control = new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new Parcelable[] {new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 1)});
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "serial", 0x80, 50);
        config.setInterfaces(new Parcelable[] {control, data});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2341, 0x0043, 2, 0, 0, "Maker", "OBD", "1.0",
                new UsbConfiguration[] {config}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    @Test
    public void usbConnectsAtChosenRateAnswersAndDetachDisconnects() throws Exception {
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        UsbDevice device = cdcDevice();
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        driver = MainDriver.start();
        driver.chooseTransport(2);
        MainDriver.pickItem(0); // 9600 in the baud-rate dialog
        MainDriver.press(MainDriver.dialog(), DialogInterface.BUTTON_POSITIVE);
        MainDriver.press(MainDriver.dialog(), DialogInterface.BUTTON_POSITIVE); // the transport dialog again
        driver.clickMenu(R.id.connect_disconnect);
        String connected = driver.main.getString(R.string.title_connected_to, "CdcAcmDriver (9600)");
        MainDriver.waitUntil(() -> driver.subtitle().equals(connected));

        // The adapter's side of the connection that the service opened: it answers what Main
        // wrote with the data that the port's read request gets. Main writes from threads that
        // end, and a pipe whose writer has ended throws when read empty, so only what is there is
        // read.
        final ShadowUsbDeviceConnection link = shadowOf(
                (UsbDeviceConnection) ReflectionHelpers.getStaticField(SerialChatService.class, "connection"));
        elm = new Thread(() -> {
            Elm327Adapter adapter = new Elm327Adapter();
            InputStream sent = link.getOutgoingDataStream();
            StringBuilder command = new StringBuilder();
            try {
                while (true) {
                    while (sent.available() > 0) {
                        char c = (char) sent.read();
                        if (c != '\r') {
                            command.append(c);
                            continue;
                        }
                        link.writeIncomingData(adapter.answer(command.toString()).getBytes("US-ASCII"));
                        command.setLength(0);
                    }
                    Thread.sleep(10);
                }
            } catch (IOException | InterruptedException e) {
                // The test is over.
            }
        });
        elm.setDaemon(true);
        elm.start();
        driver.send("ATI");
        String ati = "CdcAcmDriver (9600):  ATI\rELM327 v1.5\r\r>";
        assertEquals(ati, driver.waitForLine("ELM327 v1.5"));
        // Two commands sent while the UI thread is busy: the first reply still waits for it when
        // the second comes in, and each shows as it came.
        EditText input = driver.main.findViewById(R.id.edit_text_out);
        for (String command : new String[] {"ATI", "ATRV"}) {
            input.setText(command);
            driver.main.findViewById(R.id.button_send).performClick();
            // The host's USB link hands incoming bytes on within a second.
            Thread.sleep(1500);
        }
        driver.waitForLine("12.6V");
        assertEquals(2, driver.conversation().stream().filter(ati::equals).count());

        shadowOf(usb).removeUsbDevice(device);
        driver.main.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        String notConnected = driver.main.getString(R.string.title_not_connected);
        MainDriver.waitUntil(() -> driver.subtitle().equals(notConnected));
    }
}
