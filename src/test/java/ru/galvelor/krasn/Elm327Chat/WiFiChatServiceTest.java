package ru.galvelor.krasn.Elm327Chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import elm327.Elm327Adapter;

/** Connect, send, cycles and auto-connect through Main over Wi-Fi, against the ELM327 stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WiFiChatServiceTest {
    private ServerSocket adapter;
    private int port;
    private MainDriver d;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back on the next line.
        adapter = Elm327Adapter.listen(0);
        port = adapter.getLocalPort();
    }

    @After
    public void tearDown() throws Exception {
        if (d != null) d.finish();
        adapter.close();
    }

    private String connectedTo() {
        // The connected subtitle names the peer as ip:port, matching the address that connectWiFi
        // types.
        return d.main.getString(R.string.title_connected_to, "127.0.0.1:" + port);
    }

    @Test
    public void ipPortDialogConnectsAndSameItemDisconnects() {
        d = MainDriver.start();
        d.chooseTransport(1);
        d.clickMenu(R.id.connect_disconnect);
        AlertDialog dialog = MainDriver.dialog();
        EditText ip = dialog.findViewById(R.id.txt_your_ip);
        EditText portText = dialog.findViewById(R.id.txt_your_port);
        ip.setText("10.0.0.1");
        portText.setText("1");
        // The neutral button replaces whatever was typed with the default address and port.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals("192.168.0.10", ip.getText().toString());
        assertEquals("35000", portText.getText().toString());
        // With no port, or one out of range, Connect only says that it failed.
        String failed = d.main.getString(R.string.connect_failed);
        String notConnected = d.main.getString(R.string.title_not_connected);
        portText.setText("");
        MainDriver.press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        d.clickMenu(R.id.connect_disconnect);
        ((EditText) MainDriver.dialog().findViewById(R.id.txt_your_ip)).setText("127.0.0.1");
        ((EditText) MainDriver.dialog().findViewById(R.id.txt_your_port)).setText("350000");
        // The out-of-range port fails asynchronously, so the test waits for a new toast instead of
        // reading the latest one at once.
        int toasts = ShadowToast.shownToastCount();
        MainDriver.press(MainDriver.dialog(), AlertDialog.BUTTON_POSITIVE);
        d.waitUntil(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        d.waitUntil(() -> d.subtitle().equals(notConnected));
        d.connectWiFi(port);
        assertEquals(connectedTo(), d.subtitle());
        // While connected, the same menu item reads as disconnect, and clicking it again drops the
        // link.
        assertTrue(Main.myMenu.findItem(R.id.connect_disconnect).getTitle().toString()
                .contains(d.main.getString(R.string.interface_disconnect)));
        d.clickMenu(R.id.connect_disconnect);
        d.waitUntil(() -> d.subtitle().equals(notConnected));
    }

    @Test
    public void sendUpperCasesRepeatsAndLogs() throws Exception {
        d = MainDriver.start();
        d.chooseTransport(1);
        d.send("atrv");
        // Sending before connecting only shows the not_connected toast and adds nothing to the
        // conversation.
        assertEquals(d.main.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
        assertTrue(d.conversation().isEmpty());
        d.connectWiFi(port);
        d.send("atrv");
        // Replies are prefixed with the peer's ip:port. The command is upper-cased and ends with a
        // carriage return.
        assertTrue(d.waitForLine("12.6V").startsWith("127.0.0.1:" + port + ":  "));
        assertEquals("Me:  ATRV\r", d.waitForLine("Me:  "));
        // An empty Send repeats the last command, which gives a second 12.6V reply.
        d.send("");
        d.waitUntil(() -> d.conversation().stream().filter(l -> l.contains("12.6V")).count() == 2);
        // The session log records traffic in both directions.
        assertTrue(d.log().contains("Write (") && d.log().contains("Read  ("));
    }

    @Test
    public void typedCycleRepeatsUntilSend() throws Exception {
        d = MainDriver.start();
        d.chooseTransport(1);
        d.connectWiFi(port);
        // ATRV;50 starts a cycle that keeps sending ATRV until an empty Send stops it.
        d.send("ATRV;50");
        d.waitUntil(() -> replies() >= 3);
        d.send("");
        // A reply already on its way may still arrive, but no further command goes out.
        long stopped = replies();
        Thread.sleep(500);
        MainDriver.idle();
        assertTrue(replies() <= stopped + 1);
        // A cycle without a pause repeats at once; a pause is not taken on the UI thread.
        long before = replies();
        d.send("ATRV;");
        d.waitUntil(() -> replies() >= before + 3);
        d.send("");
        long start = System.nanoTime();
        d.send("ATRV;1000");
        assertTrue(System.nanoTime() - start < 500_000_000L);
        d.send("");
        // The first ATRV of this cycle goes out before the stop, so its reply still arrives after
        // the stop.
        long last = replies() + 1;
        d.waitUntil(() -> replies() >= last);
    }

    private long replies() {
        return d.conversation().stream().filter(l -> l.contains("12.6V")).count();
    }

    @Test
    public void autoConnectConnectsAtOnceAndIsSaved() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences(Main.APP_PREFERENCES, Context.MODE_PRIVATE);
        // The saved IP and port let auto-connect connect without showing the IP/port dialog.
        prefs.edit().putString(Main.APP_PREFERENCES_SELECTEDIP, "127.0.0.1")
                .putInt(Main.APP_PREFERENCES_SELECTEDPORT, port).commit();
        // Bluetooth is switched on beforehand so the test can check that recreating Main leaves it
        // on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        d = MainDriver.start();
        d.chooseTransport(1);
        d.clickMenu(R.id.auto_connect);
        // Turning auto-connect on connects at once to the saved address.
        d.waitUntil(() -> d.subtitle().equals(connectedTo()));
        assertTrue(Main.myMenu.findItem(R.id.auto_connect).isChecked());
        // Main recreated, as on a rotation, keeps the setting and the Bluetooth that was on.
        d.controller.recreate();
        // Pausing the recreated Main saves the setting that the next line reads.
        d.controller.pause();
        assertTrue(prefs.getBoolean(Main.APP_PREFERENCES_AUTOCONNECT, false));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }
}
