/*
 * Outgoing server settings for SMTP: its connection defaults to port 25, and convert tags the
 * settings table with ServerType SMTP.
 */
package org.dratedor.server;

import java.util.Hashtable;

class SMTPServer extends OutgoingServer {
    static final long serialVersionUID = -4211599806009127909L;

    public SMTPServer() {
       super();
    }

    protected AbstractMailServer.SC makeServerConnection() {
        return new AbstractMailServer.SC(this, 25, false, false);
    }

    void convert(Hashtable h) {
        super.convert(h);
        h.put("ServerType","SMTP");
    }
}
