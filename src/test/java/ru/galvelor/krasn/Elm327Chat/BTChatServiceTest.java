/*
 * Drives Main through Robolectric for the Bluetooth transport. Each test starts Main with
 * MainDriver and picks transport 0. It then checks the outcome through toasts, started intents,
 * activity results or the subtitle. Permissions are granted before each test, and the driver is
 * finished after it.
 */
package ru.galvelor.krasn.Elm327Chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.UUID;

import elm327.Elm327Adapter;

/** Bluetooth through Main, the device list and the adapter stand-in behind the socket. */
@RunWith(RobolectricTestRunner.class)
public class BTChatServiceTest {
    private MainDriver driver;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void setUp() {
        // Granted up front, before any test starts Main.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        // driver stays null when a test fails before MainDriver.start returns.
        if (driver != null) driver.finish();
    }

    @Test
    public void pairedDeviceConnectsAndAnswers() throws Exception {
        shadowOf(adapter).setEnabled(true);
        // The address has 17 characters, the length DeviceListActivity cuts from the end of each
        // list line, and it passes checkBluetoothAddress.
        BluetoothDevice device = adapter.getRemoteDevice("00:1D:A5:68:98:8B");
        shadowOf(device).setName("OBDII");
        // As the only paired device, it is row 0 of the paired list, which performItemClick(0)
        // taps.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        driver = MainDriver.start();
        driver.chooseTransport(0);
        driver.clickMenu(R.id.connect_disconnect);

        // The Connect menu starts DeviceListActivity for a result. The test builds that activity
        // from the same intent and hands its result code and intent back to Main.
        Intent request = shadowOf(driver.main).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), request.getComponent().getClassName());
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, request).setup().get();
        shadowOf((ListView) list.findViewById(R.id.paired_devices)).performItemClick(0);
        // Tapping a row with a valid address finishes the list with RESULT_OK.
        assertTrue(list.isFinishing());
        shadowOf(driver.main).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

        // The adapter's side of the one socket that the shadow device hands out.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // The serving thread reads what the app wrote from the sink and writes the adapter's
        // replies into the feeder, which the app's input stream reads.
        final ShadowBluetoothSocket link = shadowOf(socket);
        Thread elm = new Thread(() -> {
            try {
                new Elm327Adapter().serve(link.getOutputStreamSink(), link.getInputStreamFeeder());
            } catch (Exception e) {
                // The link closed.
            }
        });
        // As a daemon thread, a serve still blocked on the link does not keep the JVM alive.
        elm.setDaemon(true);
        elm.start();
        String connected = driver.main.getString(R.string.title_connected_to, "OBDII");
        // The subtitle shows the device name only once ChatService.connected has reported it and
        // set state 2.
        MainDriver.waitUntil(() -> driver.subtitle().equals(connected));

        driver.send("ATI");
        // The device name comes first, then the echoed command and the reply, up to the '>' prompt
        // that ends one read message.
        assertEquals("OBDII:  ATI\rELM327 v1.5\r\r>", driver.waitForLine("ELM327 v1.5"));
    }

    @Test
    public void withoutAdapterBluetoothIsRefusedAndSendSaysNotConnected() {
        // With Bluetooth unsupported, choosing transport 0 only toasts not_bluetooth and nothing
        // connects, so Send reports not_connected.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        driver = MainDriver.start();
        driver.chooseTransport(0);
        assertEquals(driver.main.getString(R.string.not_bluetooth), ShadowToast.getTextOfLatestToast());
        driver.send("ATI");
        assertEquals(driver.main.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusingToEnableBluetoothClosesMain() {
        shadowOf(adapter).setEnabled(false);
        driver = MainDriver.start();
        driver.chooseTransport(0);
        Intent request = shadowOf(driver.main).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // Declining the enable request finishes Main.
        shadowOf(driver.main).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(driver.main.isFinishing());
    }
}
