package ru.galvelor.krasn.Elm327Chat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

import elm327.Elm327Adapter;

/**
 * The start: Main in Robolectric against the ELM327 stand-in, used as a user uses it. Run with
 * mvn -q test -Pstart -Dcommands=ATZ,ATRV,010C (-Dport=N puts the stand-in on that port). It picks
 * Wi-Fi, connects through the IP/port dialog, sends each command with Send, waits for its reply and
 * prints the conversation, the subtitle and the session log.
 */
@RunWith(RobolectricTestRunner.class)
public class StartMain {
    @Test
    public void run() throws Exception {
        ServerSocket adapter = Elm327Adapter.listen(Integer.getInteger("port", 0));
        MainDriver d = MainDriver.start();
        try {
            d.chooseTransport(1);
            d.connectWiFi(adapter.getLocalPort());
            for (String command : System.getProperty("commands", "ATZ,ATRV,010C").split(",")) {
                final int size = d.conversation().size();
                d.send(command);
                // The echo of the command, then the reply.
                d.waitUntil(() -> d.conversation().size() >= size + 2);
            }
            System.out.println("== Conversation");
            for (String line : d.conversation()) {
                System.out.println(shown(line));
            }
            System.out.println("== Subtitle: " + d.subtitle());
            System.out.println("== Session log");
            System.out.println(shown(d.log()));
        } finally {
            d.finish();
            adapter.close();
        }
    }

    /** The adapter ends its lines with CR alone: shows each as a line of its own. */
    private static String shown(String text) {
        return text.trim().replace("\r\n", "\n").replaceAll("\r+", "\n    ");
    }
}
