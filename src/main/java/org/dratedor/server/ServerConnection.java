/*
 * Opens the socket for a mail driver from the connection settings held in its DriverState.
 * getConnection may first show a PreviewImapStartup dialog to collect missing credentials and then
 * tries SocketConnection up to the state's attempt count. close closes the socket that was last
 * opened, and createClone copies the settings into a separate connection for the same driver.
 */
package org.dratedor.server;

import dalviro.mailer.PreviewImapStartup;
import dalviro.mailer.jstreet;

import java.io.IOException;
import java.net.Socket;

import org.dratedor.comm.SocketConnection;

public class ServerConnection {
    protected transient BaseMailDriver server;
    protected transient boolean useAuthentication,incoming;
    protected DriverState state = new DriverState();
    private transient int defaultPort;
    private transient Socket sock;

    public ServerConnection(BaseMailDriver server, boolean useAuthentication, boolean incoming) {
        this.server = server;
        this.defaultPort = server.getDefaultPort();
        this.useAuthentication = useAuthentication;
        this.incoming = incoming;
    }

    public DriverState state() {
        return state;
    }

    public boolean isAuthentication() {
        return useAuthentication;
    }

    public Socket getConnection() {
        boolean proceed = true;
        String user = state.getUser();
        String password = state.getPassword();
        // Because && binds tighter than ||, the dialog appears when authentication is on and the
        // user or the password is an empty string; a null user or password does not bring it up.
        if ( (user != null && user.length()==0 || password != null && password.length() == 0)
              && isAuthentication()) {
            PreviewImapStartup startup = new PreviewImapStartup(jstreet.getInstance().getFrame(), this, null);
            startup.show();
            proceed = startup.proceed();
        } else {
            proceed = true;
        }
        int attempts = state.getAttempts();
        // If the dialog does not return proceed, or the attempt count is zero, the loop is skipped
        // and null is returned.
        for (int i = 0; proceed && i < attempts; i++) {
	        sock = new SocketConnection(state).getSocket();
	        if (sock != null)
{
return sock;
}

        }
        return null;
    }

    public void close() {
        try {
        	sock.close();
        } catch (IOException e) {
        }
    }

    public ServerConnection createClone() {
        ServerConnection  res = new ServerConnection(this.server, this.useAuthentication, this.incoming);
        res.state = this.state.copy();
        res.defaultPort = this.defaultPort;
        return res;
    }
}
