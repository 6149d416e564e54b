/*
 * Sends outgoing mail over SMTP on a socket from the driver's ServerConnection. doLogon wraps the
 * socket in buffered streams, reads the greeting and sends HELO. messageChanged then runs MAIL
 * FROM, RCPT TO and DATA for a message event, streams the body and closes it with the dot line,
 * and doLogoff sends QUIT and closes everything. Every command goes through sendCommand, which
 * gathers the reply lines with getResponse and parses the numeric code. safeState is false while a
 * DATA body is open, so logoff does not send QUIT into the middle of a message.
 */
package org.dratedor.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dratedor.gui.ProgressIndicator;
import org.dratedor.mail.EMailAddress;
import org.dratedor.util.Numbers;
import org.dratedor.util.Util;

/**
 * Description: SMTP protocol
 *
 */

public class SMTPDriver extends OutgoingDriver {
    private static Logger log = Logger.getLogger(SMTPDriver.class.getName());

    public static final String TYPE = "SMTP";

    /**
     * Buffered streams over the connection socket; doLogon creates them and doLogoff sets them
     * back to null.
     */
    private transient DataOutputStream sout;
    private transient DataInputStream sin;
    /**
     * Set after a successful HELO and again after the final dot, and cleared once DATA is sent, so
     * doLogoff knows whether the server is waiting for a command.
     */
    private transient boolean safeState;

    public SMTPDriver() {}

    public SMTPDriver(String server, int port) {
        super(server, port);
    }

    protected ServerConnection makeServerConnection() {
        return new ServerConnection(this, false, false);
    }

    public String getDescription() {
        return "SMTP";
    }

    public int getDefaultPort() {
        return 25;
    }

    public int getDefaultPortSecure() {
        return 465;
    }

    public void messageChanged(MessageEvent evt) throws MailTransferException {
        MessageWrapper msg = evt.getMessage();
        // Only command 1, a message to send, is handled; other events do nothing here.
        if (evt.getCommand() == 1) {
            EMailAddress from = msg.getFrom();
            if (from == null) {
                setStatus(10);
            }
            if (msg.isNewsPost()) {
                setStatus(12);
            }
            // Each reply gates the next step: RCPT TO is sent only after a 250 to MAIL FROM, and
            // the loop stops at the first recipient answered with anything but 250 or 251.
            int res = sendCommand("MAIL FROM: " + msg.getFrom().getBracketedAddress());
            if (res == 250) {
                Enumeration my_enum = msg.getAddressees();
                while (my_enum.hasMoreElements() && (res == 250 || res == 251) ) {
                    EMailAddress to = (EMailAddress)my_enum.nextElement();
                    // Null entries in the addressee list are skipped without sending a command.
                    if (to != null) {
                        res = sendCommand("RCPT TO: "+to.getBracketedAddress());
                    }
                }
            }
            // With no addressees res still holds the 250 from MAIL FROM, so DATA is issued in that
            // case too.
            if (res == 250 || res == 251)  {
                res = sendCommand("DATA");
                // Cleared whatever DATA returned, so a refused DATA also makes doLogoff skip QUIT.
                safeState=false;
            }
            // 354 is the SMTP go-ahead for the message body.
            if (res == 354)  {
                ProgressIndicator indicator = msg.getProgressIndicator();
                indicator.setMessageSize(msg.getLength());
                try {
                    InputStream in = msg.getInputStream();
                    int done=0;
                    byte[] buf = new byte[1024];
                    // The final two bytes written so far, kept so the ending can be checked after
                    // the loop without buffering the whole message.
                    byte last=0,nextLast=0;
                    for (;;) {
                        int count = in.read(buf);
                        if (count <= 0) {
                            break;
                        }
                        sout.write(buf,0,count);
                        done+=count;
                        indicator.setBytesDone(done);
                        // A one-byte read shifts the previous last byte into nextLast; for
                        // example, reads ending "...\r" and then "\n" still leave nextLast 13 and
                        // last 10.
                        if (count > 1) {
                            last = buf[count-1];
                            nextLast = buf[count-2];
                        } else {
                            nextLast = last;
                            last = buf[0];
                        }

                    }
                    // Nothing came from the message stream, so the message is marked failed and no
                    // terminating dot is sent.
                    if (done <=0) {
                        indicator.setMessageFailed();
                        msg.setStatus(2);
                        setStatus(6);
                    } else {
                        // A body that already ends in CR LF only needs the "." line; otherwise
                        // "\r\n." first ends the last body line, so the dot stands on a line of
                        // its own as SMTP requires.
                        if (last == 10 && nextLast == 13) {
                            res = sendCommand(".");
                        } else {
                            if (log.isDebugEnabled())
                            {
log.debug("Message did not end in CR/LF.");
}

                            res = sendCommand("\r\n.");
                        }
                        safeState = true;
                        indicator.setMessageDone();
                    }
                    // The reply to the dot decides the result: 250 gives status 0 and any other
                    // code gives status 5.
                    if (res ==250) {
                        setStatus(0);
                    } else {
                        setStatus(5);
                    }
                } catch (IOException x) {
                    log.error("messageChanged failed", x);
                    setStatus(2);
                }
            } else if (res >= 500 && res <= 599) {
                // A reply other than 354 to the earlier commands gives status 4 for 5xx and 5 for
                // 4xx; any other code sets no status.
                setStatus(4);
            } else if (res >= 400 && res <= 499) {
                setStatus(5);
            }
        }
    }

    /**
     * Returns every reply line the server sent for cmd, or null when the final code is 550, which
     * sendCommand also reports for a closed connection or an I/O error.
     */
    protected String[] sendMultiResponseCommand(String cmd) {
        Vector v = new Vector();
        int result = sendCommand(cmd, v);
        if (result == 550) {
            return null;
        }
        String[] res = new String[v.size()];
        v.copyInto(res);
        return res;
    }

    protected int sendCommand(String cmd) {
        return sendCommand(cmd ,new Vector());
    }

    /**
     * Writes cmd plus CR LF and reads replies until the last line starts with a code from 100 to
     * 599, taking the digits before its first space, so "250 OK" gives 250. A 450 is sent again
     * after Util.Sleep(1500), up to three sends in all, and the last code is returned either way.
     * v keeps collecting lines across those sends.
     */
    private int sendCommand(String cmd, Vector v) {
        int code = 0;
        try {
            for (int attempt = 0; attempt < 3; attempt++) {
                code = 0;
                sout.writeBytes(cmd);
                if (log.isDebugEnabled()) {
log.debug(cmd);
}

                sout.writeBytes("\r\n");
                sout.flush();
                while (code < 100 || code >= 600) {
                    getResponse(v);
                    // No reply line means the connection closed before any line arrived; the
                    // method reports 550 in that case.
                    if (v.size() == 0) {
                        return 550;
                    }
                    String res = (String)v.lastElement();
                    int spoff = res.indexOf(' ');
                    if (spoff > 0) {
                        code = Numbers.intValue(res.substring(0, spoff));
                    } else {
                        code = Numbers.intValue(res);
                    }
                }
                if (code != 450)
{
return code;
}

                Util.Sleep(1500);
            }
            return code;
        } catch (IOException e) {
            log.error("SMTP IO Exception sending "+cmd+(v.size() > 0 ? " ("+v.lastElement()+")" : ""), e);
            code = 550;
        }
        return code;
    }

    /**
     * Appends non-empty reply lines to v until it reads a final line: SMTP multi-line replies put
     * '-' after the three-digit code, as in "250-SIZE", and the last line has a space there. Blank
     * lines are skipped, and reading stops early if the stream ends.
     */
    private void getResponse(Vector v) throws IOException {
        String line;
        do {
            line = sin.readLine();
            if (line == null) {
                if (log.isDebugEnabled())
{
log.debug("SMTP Connection closed");
}

                return;
            }
            if (line.length() > 0) {
                if (log.isDebugEnabled())
{
log.debug(line);
}
       			v.addElement(line);
            }
        } while (line.length() == 0 || (line.length() > 3 && line.charAt(3)=='-'));
    }

    public void doLogon() throws MailTransferException {
        if (!withinIPRange()) {
            setStatus(7);
        }
        Socket socket = getServerConnection().getConnection();
        if ( socket == null) {
            setStatus(9);
        }
        try {
            // The 256-byte buffers are flushed after each command in sendCommand.
            sout = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(),256));
            sin = new DataInputStream(new BufferedInputStream(socket.getInputStream(),256));
            // Reads and discards the server greeting, which has to be consumed before HELO is
            // sent.
            getResponse(new Vector());
        } catch (IOException x) {
            log.error("doLogon failed",x);
            setStatus(2);
        }
        InetAddress addr = socket.getLocalAddress();
        // The socket's local host name is the HELO argument; any 2xx reply counts as success.
        if (sayHello(addr.getHostName())) {
            setStatus(0);
            safeState=true;
        } else {
            setStatus(1);
        }
    }

    protected boolean sayHello(String myname) {
        int result = sendCommand("HELO "+myname);
        return (result >=200 && result <= 299);
    }

    public void doLogoff() {
        // Returns at once if logon never set up the streams or a previous logoff already ran.
        if (sin == null || sout == null)
{
return;
}

        // QUIT is skipped while safeState is false, because during an open DATA body the server
        // would read it as message text.
        if (safeState) {
            sendCommand("QUIT");
        }

        try {
            sin.close();
        } catch (IOException e) {}
        try {
            sout.close();
        } catch (IOException e) {}
        getServerConnection().close();
        // Setting the streams to null turns a second doLogoff call into a no-op.
        sout = null;
        sin = null;
    }


}
