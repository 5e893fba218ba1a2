/*
 * Starts Main through MainDriver with no adapter and checks what it does on its own. The tests
 * cover the first-start transport dialog and session log, the saved transport, baud-rate and
 * language settings, the copy of the old shared folder, the About text and the double-Back exit.
 * settings() reads the same preferences file that Main writes, so a test can preset values before
 * start() or check them after a pause. tearDown finishes Main only if the test started it.
 */
package ru.galvelor.krasn.Elm327Chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

/** What Main does alone: start, transport choice, language, old files, About and exit. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private MainDriver driver;

    @After
    public void tearDown() {
        if (driver != null) driver.finish();
    }

    private static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Main.APP_PREFERENCES, Context.MODE_PRIVATE);
    }

    @Test
    public void firstStartShowsTransportDialogAndOpensSessionLog() throws IOException {
        driver = MainDriver.start();
        // Three entries: Bluetooth, Wi-Fi and USB, in the order that MainDriver.chooseTransport
        // uses.
        assertEquals(3, MainDriver.dialog().getListView().getAdapter().getCount());
        File appFolder = driver.main.getExternalFilesDir(null);
        // The session log is named elmLog- followed by digits and dashes, and sits directly in the
        // app's external files folder.
        assertTrue(Main.sdLogFile.getName().matches("elmLog-[0-9-]+\\.log"));
        assertEquals(appFolder, Main.sdLogFile.getParentFile());
        String log = driver.log();
        assertTrue(log.contains("AppVersion: 1.17.13\nAndroid SDK: 35"));
        assertTrue(log.contains("Android device: "));
        assertEquals(driver.main.getString(R.string.title_not_connected), driver.subtitle());
    }

    @Test
    public void savedTransportSkipsTheDialog() throws IOException {
        // commit() writes synchronously, so Main sees transport 1, Wi-Fi, as soon as it starts and
        // shows no dialog.
        settings().edit().putInt(Main.APP_PREFERENCES_SELECTEDCOMM, 1).commit();
        driver = MainDriver.start();
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertTrue(driver.log().contains("Type ELM327: Wi-Fi"));
    }

    @Test
    public void transportChoiceWithBaudRateIsSaved() {
        driver = MainDriver.start();
        // Dismisses the first-start transport dialog so that the menu can reopen it.
        MainDriver.press(MainDriver.dialog(), DialogInterface.BUTTON_POSITIVE);
        driver.clickMenu(R.id.type_connect);
        // Item 2 is USB, which opens the baud-rate dialog, and that dialog's item 4 sets 115200.
        MainDriver.pickItem(2);
        AlertDialog baud = MainDriver.dialog();
        MainDriver.pickItem(4);
        assertEquals(115200, Main.baudRate);
        // The neutral button restores 38400 and goes back to the transport dialog.
        MainDriver.press(baud, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(38400, Main.baudRate);
        assertEquals("USB (38400 bps)", MainDriver.dialog().getListView().getAdapter().getItem(2));
        driver.chooseTransport(1);
        // Pausing makes Main save the chosen transport, which the next line reads back.
        driver.controller.pause();
        assertEquals(1, settings().getInt(Main.APP_PREFERENCES_SELECTEDCOMM, -1));
    }

    @Test
    public void languageChoiceShowsOnNextStartAndNoRestores() {
        driver = MainDriver.start();
        Button send = driver.main.findViewById(R.id.button_send);
        // A fresh preferences file holds no language, and the UI starts in Russian.
        assertEquals("Отправить", send.getText().toString());
        driver.clickMenu(R.id.lang);
        Dialog lang = MainDriver.dialog();
        MainDriver.pickItem(1);
        // Picking English stores it at once, and Cancel then writes ru back, so a cancelled choice
        // does not persist.
        assertEquals("en", settings().getString(Main.APP_PREFERENCES_LANGUAGE, ""));
        MainDriver.press(lang, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("ru", settings().getString(Main.APP_PREFERENCES_LANGUAGE, ""));
        driver.clickMenu(R.id.lang);
        MainDriver.pickItem(1);
        // The second English pick is left in place and takes effect once Main is finished and
        // started again.
        driver.finish();
        driver = MainDriver.start();
        send = driver.main.findViewById(R.id.button_send);
        assertEquals("Send", send.getText().toString());
    }

    @Test
    public void oldSharedFolderIsCopiedOnceWithNotice() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The old folder lies under the shared external storage root, outside the app's own files
        // folder.
        File old = new File(Environment.getExternalStorageDirectory(), "ELM327Chat/CMDs");
        assertTrue(old.mkdirs());
        try (FileWriter w = new FileWriter(new File(old, "commands.txt"))) {
            w.write("ATI\n");
        }
        driver = MainDriver.start();
        File copied = new File(driver.main.getExternalFilesDir(null), "CMDs/commands.txt");
        assertEquals("ATI\n", new String(Files.readAllBytes(copied.toPath()), "UTF-8"));
        // The notice is the first dialog shown on this start, and its title is the attention
        // string.
        Dialog notice = ShadowDialog.getShownDialogs().get(0);
        TextView title = notice.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals(driver.main.getString(R.string.attention), title.getText().toString());
    }

    @Test
    public void aboutShowsVersionAndDevice() {
        driver = MainDriver.start();
        driver.clickMenu(R.id.about);
        TextView content = MainDriver.dialog().findViewById(R.id.about_content);
        // The default language is Russian, so the About text begins with the Russian word for
        // version.
        assertTrue(content.getText().toString().startsWith("Версия 1.17.13\nAndroid on device: "));
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        driver = MainDriver.start();
        // The first Back only shows the to_exit toast and leaves Main running. The second, right
        // after it, finishes Main.
        driver.main.onBackPressed();
        MainDriver.idle();
        assertFalse(driver.main.isFinishing());
        assertEquals(driver.main.getString(R.string.to_exit), ShadowToast.getTextOfLatestToast());
        driver.main.onBackPressed();
        assertTrue(driver.main.isFinishing());
    }
}
