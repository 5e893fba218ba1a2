package ru.galvelor.krasn.Elm327Chat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does in Robolectric what the device and a user do with Main: the host part (storage mounted,
 * an active Wi-Fi network) and the taps, typing and waiting.
 */
class MainDriver {
    final ActivityController<Main> controller;
    final Main main;

    private MainDriver() {
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        idle();
    }

    /** Mounts storage, activates Wi-Fi and starts Main as the launcher does. */
    static MainDriver start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Main keeps the loaded list in a static field, which outlives one test.
        Main.listCmd = null;
        Main.isSendList = false;
        return new MainDriver();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps an item of the latest dialog's list. */
    static void pickItem(int position) {
        shadowOf(dialog().getListView()).performItemClick(position);
        idle();
    }

    static void press(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    /** Picks a transport in the transport dialog (0 Bluetooth, 1 Wi-Fi, 2 USB); OK for 0 and 1. */
    void chooseTransport(int position) {
        AlertDialog transport = dialog();
        pickItem(position);
        if (position != 2) press(transport, DialogInterface.BUTTON_POSITIVE);
    }

    void clickMenu(int itemId) {
        Main.myMenu.performIdentifierAction(itemId, 0);
        idle();
    }

    /** connect_disconnect, 127.0.0.1 and the port in the IP/port dialog, Connect. */
    void connectWiFi(int port) {
        clickMenu(R.id.connect_disconnect);
        AlertDialog ipPort = dialog();
        ((EditText) ipPort.findViewById(R.id.txt_your_ip)).setText("127.0.0.1");
        ((EditText) ipPort.findViewById(R.id.txt_your_port)).setText(String.valueOf(port));
        press(ipPort, DialogInterface.BUTTON_POSITIVE);
        final String connected = main.getString(R.string.title_connected_to, "");
        waitUntil(() -> subtitle().startsWith(connected));
    }

    void send(String text) {
        ((EditText) main.findViewById(R.id.edit_text_out)).setText(text);
        main.findViewById(R.id.button_send).performClick();
        idle();
    }

    List<String> conversation() {
        ListView in = main.findViewById(R.id.in);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < in.getAdapter().getCount(); i++) lines.add((String) in.getAdapter().getItem(i));
        return lines;
    }

    String subtitle() {
        CharSequence subtitle = main.getSupportActionBar().getSubtitle();
        return subtitle == null ? "" : subtitle.toString();
    }

    /** Waits up to 10 s for a conversation line holding part and returns it. */
    String waitForLine(String part) {
        final String[] found = new String[1];
        waitUntil(() -> {
            for (String line : conversation()) {
                if (line.contains(part)) found[0] = line;
            }
            return found[0] != null;
        });
        return found[0];
    }

    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    String log() throws IOException {
        return new String(Files.readAllBytes(Main.sdLogFile.toPath()), "UTF-8");
    }

    void finish() {
        controller.pause().stop().destroy();
    }
}
