/*
 * Stand-in for an ELM327 OBD-II adapter and the car behind it, for runs and tests without the
 * device. Not part of the app: a TCP server on 127.0.0.1 (main, port as the argument, 35000 by
 * default) that answers each CR-ended command as an adapter does, and the answering part alone
 * (answer, serve), which the Bluetooth and USB runs put behind their links.
 */
package elm327;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;

public class Elm327Adapter {
    public static final String VERSION = "ELM327 v1.5";
    public static final int DEFAULT_PORT = 35000;

    private boolean echo = true;
    // The simulated car: engine speed, vehicle speed, coolant temperature and battery voltage.
    private int rpm = 800;
    private int speed = 0;
    private int coolant = 90;
    private double volts = 12.6;

    /** The whole answer to one command given without its CR: echo, reply and "\r\r>". */
    public synchronized String answer(String command) {
        String cmd = command.replace(" ", "").toUpperCase(Locale.ROOT);
        // The echo follows the setting in force when the command came, so ATE0 is still echoed.
        String echoed = echo ? command + "\r" : "";
        return echoed + reply(cmd) + "\r\r>";
    }

    private String reply(String cmd) {
        if (cmd.equals("ATZ") || cmd.equals("ATWS")) {
            echo = true;
            return "\r" + VERSION;
        }
        if (cmd.equals("ATI")) return VERSION;
        if (cmd.equals("ATRV")) return String.format(Locale.ROOT, "%.1fV", volts);
        if (cmd.startsWith("ATE") && cmd.length() == 4) {
            echo = cmd.charAt(3) == '1';
            return "OK";
        }
        if (cmd.startsWith("AT") && cmd.length() > 2) return "OK";
        if (cmd.matches("01[0-9A-F]{2}")) return mode01(Integer.parseInt(cmd.substring(2), 16));
        return "?";
    }

    /** Mode 01 (current data): "41 <pid> <data bytes>" for the PIDs the simulated car has. */
    private String mode01(int pid) {
        long data;
        int count;
        switch (pid) {
            case 0x00: data = 0x08188000L; count = 4; break; // supports 05, 0C, 0D, 11
            case 0x05: data = coolant + 40; count = 1; break;
            case 0x0C: data = rpm * 4L; count = 2; break;
            case 0x0D: data = speed; count = 1; break;
            case 0x11: data = 0x33; count = 1; break;
            default: return "NO DATA";
        }
        // The engine runs on: each read of the engine speed finds it a little higher.
        if (pid == 0x0C) rpm = rpm >= 3000 ? 800 : rpm + 50;
        StringBuilder sb = new StringBuilder(String.format("41 %02X", pid));
        for (int i = count - 1; i >= 0; i--) sb.append(String.format(" %02X", (data >> (8 * i)) & 0xFF));
        return sb.append(' ').toString();
    }

    /** Reads CR-ended commands from in and writes each answer to out until in ends. */
    public void serve(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            if (b == '\n') continue;
            if (b != '\r') {
                line.write(b);
                continue;
            }
            String command = line.toString("US-ASCII");
            line.reset();
            out.write(answer(command).getBytes("US-ASCII"));
            out.flush();
        }
    }

    /** Listens on 127.0.0.1 at port (0 takes a free one) and serves each client on a thread. */
    public static ServerSocket listen(int port) throws IOException {
        final ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    final Socket client = server.accept();
                    Thread t = new Thread(() -> {
                        try (Socket s = client) {
                            new Elm327Adapter().serve(s.getInputStream(), s.getOutputStream());
                        } catch (IOException ignored) {
                            // The client went away.
                        }
                    });
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        ServerSocket server = listen(port);
        System.out.println("ELM327 stand-in on 127.0.0.1:" + server.getLocalPort());
        Thread.currentThread().join();
    }
}
