package ru.galvelor.krasn.Elm327Chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.ListView;

import elm327.Elm327Adapter;
import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Command lists sent from Main to the adapter stand-in over Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class CommandListTest {
    private ServerSocket adapter;
    private MainDriver d;

    @Before
    public void setUp() throws Exception {
        adapter = Elm327Adapter.listen(0);
        d = MainDriver.start();
        d.chooseTransport(1);
        d.connectWiFi(adapter.getLocalPort());
    }

    @After
    public void tearDown() throws Exception {
        d.finish();
        adapter.close();
    }

    /**
     * Creates CMDs first, because the folder may not exist yet on a fresh start.
     */
    private void write(String name, String body) throws Exception {
        File f = new File(Main.getAppPath() + "/CMDs", name);
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) {
            w.write(body);
        }
    }

    /** The commands Main sent, in order. */
    private List<String> sent() {
        // Each sent line starts with the five-character Me: prefix, and trim drops the trailing
        // carriage return, so Me:  ATRV\r yields ATRV.
        return d.conversation().stream().filter(l -> l.startsWith("Me:  "))
                .map(l -> l.substring(5).trim()).collect(Collectors.toList());
    }

    private void click(int id) {
        d.main.findViewById(id).performClick();
        MainDriver.idle();
    }

    /** Taps the entry name in the file dialog and returns the names it listed. */
    private List<String> tap(String name) {
        ListView lv = MainDriver.dialog().getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getCount(); i++) names.add((String) lv.getItemAtPosition(i));
        MainDriver.pickItem(names.indexOf(name));
        return names;
    }

    /** Lets pending writes and replies arrive and returns the conversation's size. */
    private int settled() throws InterruptedException {
        // The fixed 300 ms lets socket replies reach the main looper. Two equal results in a row
        // show that traffic has stopped.
        Thread.sleep(300);
        MainDriver.idle();
        return d.conversation().size();
    }

    @Test
    public void demoListIsOfferedWrittenAndSentToItsEnd() throws Exception {
        // With no list loaded, the first tap offers to create the demo file, and OK writes
        // commands.txt and makes it the current list.
        click(R.id.button_send_list);
        MainDriver.press(MainDriver.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(new File(Main.getAppPath() + "/CMDs/commands.txt"), Main.sdCmdFile);
        assertTrue(Main.sdCmdFile.exists());

        click(R.id.button_send_list);
        // 32 commands, each answered once; the ";60" pauses are not sent.
        MainDriver.waitUntil(() -> d.conversation().size() == 64);
        assertEquals(64, settled());
        List<String> sent = sent();
        assertEquals("AT@1", sent.get(0));
        assertEquals("1A91", sent.get(24));
        assertEquals("ATZ", sent.get(31));
        // The finished list no longer swallows the next Send.
        d.send("ATRV");
        d.waitForLine("12.6V");
    }

    @Test
    public void cycleEntriesRepeatAfterTheListUntilSend() throws Exception {
        // The comment header, the blank line and the surrounding spaces are skipped, since ATI is
        // the first command sent. Only ATRV carries the cycle fields.
        write("commands.txt", "# header\n\n  ATI\nATRV;10;0  \n");
        click(R.id.button_send_list);
        MainDriver.waitUntil(() -> d.conversation().stream().filter(l -> l.contains("12.6V")).count() >= 4);
        // An empty Send stops the repeating, and the equal sizes from two settled() calls show
        // that nothing more goes out.
        d.send("");
        int n = settled();
        assertEquals(n, settled());
        List<String> sent = sent();
        assertEquals("ATI", sent.get(0));
        assertTrue(sent.subList(1, sent.size()).stream().allMatch("ATRV"::equals));
    }

    @Test
    public void selectedListRenamesTheButtonAndIsSent() throws Exception {
        write("obd.txt", "0100\n010C\n");
        write("notes.csv", "ATI\n");
        click(R.id.button_select_list);
        // The dialog starts outside CMDs, so the test goes up one level and then into CMDs/ before
        // it picks the file.
        tap("..");
        tap("CMDs/");
        List<String> names = tap("obd.txt");
        // notes.csv, in the same folder, is not listed, while obd.txt is.
        assertFalse(names.contains("notes.csv"));
        // The send-list button takes the file name without its extension.
        assertEquals(d.main.getString(R.string.send) + " obd",
                ((Button) d.main.findViewById(R.id.button_send_list)).getText().toString());

        click(R.id.button_send_list);
        d.waitForLine("41 0C");
        settled();
        // The picked list is sent in file order, and nothing else follows it.
        assertEquals(List.of("0100", "010C"), sent());
    }
}
