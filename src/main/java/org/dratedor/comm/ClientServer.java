package org.dratedor.comm;

import dalviro.mailer.jstreet;

import java.awt.EventQueue;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.dratedor.MailerFrame;
import org.dratedor.util.MailTo;

/**
 * Keeps the program to one running copy per data directory. The running copy listens on a UDP
 * port of 127.0.0.1 and writes the port number into the launch file (LAUNCH.DAT, or the file
 * named by -launch). A later start finds the port there and sends its -mailto (or nothing); the
 * running copy answers, comes to the front and opens a composer for the address, and the later
 * start ends (isExit). A launch file whose port does not answer is stale: the new start then
 * becomes the running copy.
 */
public class ClientServer implements Runnable {
    /**
     * The launch file holds only the port number as ASCII text; readPort trims whitespace and
     * parses it, and any other content counts as no port.
     */
    private static Logger log = Logger.getLogger(ClientServer.class.getName());

    /** First line of a request; the rest is the mailto URL, possibly empty. */
    private static final String REQUEST = "DRATEDOR-LAUNCH\n";

    /** The running copy's answer. */
    private static final String ANSWER = "DRATEDOR-OK";

    /** How long a start waits for the running copy's answer. */
    private static final int ANSWER_TIMEOUT = 3000;

    private jstreet app;

    private File launchFile;

    private DatagramSocket socket;

    /**
     * Cleared by shutdown before the socket closes, so the receive failure that the close causes
     * is not logged as an error.
     */
    private volatile boolean running;

    private boolean exit;

    /**
     * Hands the request to a running copy if there is one; otherwise starts serving.
     *
     * @param mailto this start's -mailto value, or null
     */
    public ClientServer(jstreet app, String mailto) {
        this.app = app;
        launchFile = app.getLaunchFile();
        // The account directory is not known yet at start-up, so a relative launch file is
        // taken in the system directory rather than in the working directory.
        if (!launchFile.isAbsolute() && MailerFrame.SystemDirectory != null) {
            launchFile = new File(MailerFrame.SystemDirectory, launchFile.getPath());
        }
        // A null mailto is sent as an empty one, which the running copy takes as "come to the
        // front" only.
        exit = handOver(mailto == null ? "" : mailto);
        if (!exit) {
            startServer();
        }
    }

    /**
     * True when a running copy took this start's request, so this start must end.
     */
    public boolean isExit() {
        return exit;
    }

    /**
     * Stops serving and removes the launch file.
     */
    public void shutdown() {
        if (socket != null) {
            running = false;
            // Read before close, because getLocalPort returns -1 once the socket is closed.
            int port = socket.getLocalPort();
            socket.close();
            // Another copy may have taken over the file meanwhile; only our own port is removed.
            if (port == readPort()) {
                launchFile.delete();
            }
        }
    }

    /**
     * Serves requests of later starts until shutdown.
     */
    public void run() {
        // A request longer than 8192 bytes is cut off by receive, so a very long mailto arrives
        // truncated.
        byte[] buf = new byte[8192];
        while (running) {
            try {
                // A new packet each time, because receive shrinks the packet's length to the last
                // datagram received.
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                String msg = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                // Datagrams without the request line get no answer and are ignored.
                if (!msg.startsWith(REQUEST)) {
                    continue;
                }
                // The answer goes out before the request is acted on, so the waiting start gets it
                // well within its 3000 ms.
                byte[] answer = ANSWER.getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                request(msg.substring(REQUEST.length()));
            } catch (IOException e) {
                if (running) {
                    log.error("Launch server failed: " + e, e);
                }
            }
        }
    }

    /**
     * Brings the window to the front and, for a mailto, opens a composer for it.
     */
    private void request(final String mailto) {
        log.info("Another start handed over" + (mailto.length() > 0 ? " mailto " + mailto : ""));
        // Window changes run on the event thread, and compose runs on its own thread, so the loop
        // can take the next request without waiting.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                if (app.getState() == Frame.ICONIFIED) {
                    app.setState(Frame.NORMAL);
                }
                app.toFront();
                app.requestFocus();
            }
        });
        if (mailto.length() > 0) {
            new Thread("Handed over mailto") {
                @Override
                public void run() {
                    app.getBeethoven().compose(app, new MailTo(mailto));
                }
            }.start();
        }
    }

    /**
     * Sends the request to the port in the launch file.
     *
     * @return true if a running copy answered
     */
    private boolean handOver(String mailto) {
        int port = readPort();
        // 0 stands for no launch file or an unreadable one, so there is no running copy to ask.
        if (port <= 0) {
            return false;
        }
        try (DatagramSocket client = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            client.setSoTimeout(ANSWER_TIMEOUT);
            // Connected, so a port nobody listens on fails at once rather than after the timeout.
            client.connect(InetAddress.getLoopbackAddress(), port);
            byte[] request = (REQUEST + mailto).getBytes(StandardCharsets.UTF_8);
            client.send(new DatagramPacket(request, request.length));
            // 64 bytes leaves room for the answer; a longer reply is cut off and then fails the
            // comparison.
            byte[] buf = new byte[64];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            client.receive(packet);
            if (ANSWER.equals(new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8))) {
                log.info("The running copy on port " + port + " took over");
                return true;
            }
        } catch (SocketTimeoutException e) {
            log.info("No answer on port " + port + ", the launch file is stale");
        } catch (IOException e) {
            log.warn("Handing over to port " + port + " failed: " + e);
        }
        return false;
    }

    private void startServer() {
        try {
            // Port 0 lets the system choose a free port, and the launch file then tells later
            // starts which one it is.
            socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            Files.write(launchFile.toPath(), String.valueOf(socket.getLocalPort()).getBytes(StandardCharsets.US_ASCII));
            // Set before the thread starts, so that its loop does not end at once.
            running = true;
            Thread thread = new Thread(this, "Launch server");
            // A daemon thread, so the listener never keeps the program running on its own.
            thread.setDaemon(true);
            thread.start();
            log.info("Launch server on port " + socket.getLocalPort() + ", " + launchFile);
        } catch (IOException e) {
            // This start still runs, but later starts cannot hand over to it.
            log.error("Cannot start the launch server: " + e, e);
        }
    }

    /**
     * The port in the launch file, or 0 if there is none.
     */
    private int readPort() {
        try {
            if (launchFile.exists()) {
                return Integer.parseInt(new String(Files.readAllBytes(launchFile.toPath()), StandardCharsets.US_ASCII).trim());
            }
        } catch (IOException | NumberFormatException e) {
            // An unreadable file reads as port 0, so this start serves and overwrites it.
            log.warn("Unreadable launch file " + launchFile + ": " + e);
        }
        return 0;
    }
}
