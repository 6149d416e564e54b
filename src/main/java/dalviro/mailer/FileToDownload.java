package dalviro.mailer;

import org.apache.log4j.Logger;

/**
 * The parts of one download for DownloadFile: protocol, server, port, file, user and password.
 * The server text may be a host name or a whole address
 * "[protocol://][user[:password]@]host[:port][/file]"; a file given separately wins over the
 * address's own path. Without a protocol the download is an FTP one (HTTP and HTTPS downloads are
 * always given as an address), and without a port the caller's default port is used.
 */
public class FileToDownload {
    private static Logger log = Logger.getLogger(FileToDownload.class.getName());

    private String protocol = "ftp";

    private String server;

    private int port;

    private String file = "";

    private String userid = "";

    private String password = "";

    public FileToDownload(String server, String hostFile, int defaultPort) {
        port = defaultPort;
        // server must not be null.
        String rest = server.trim();

        int i = rest.indexOf("://");
        // Only a non-empty protocol is taken (i > 0); with a leading "://" the ftp default stays.
        if (i > 0) {
            protocol = rest.substring(0, i).toLowerCase();
            rest = rest.substring(i + 3);
        }

        // The path is cut off before the '@' search, so an '@' in the path is not read as user
        // info.
        i = rest.indexOf('/');
        if (i >= 0) {
            file = rest.substring(i);
            rest = rest.substring(0, i);
        }

        // The last '@' ends the user info. For "a@b:pw@host", the user is "a@b" and the password
        // is "pw".
        i = rest.lastIndexOf('@');
        if (i >= 0) {
            String userInfo = rest.substring(0, i);
            rest = rest.substring(i + 1);
            int colon = userInfo.indexOf(':');
            if (colon >= 0) {
                userid = userInfo.substring(0, colon);
                password = userInfo.substring(colon + 1);
            } else {
                userid = userInfo;
            }
        }

        // Searched only after the user info is removed, so a ':' in the password is not taken as
        // the port. If the port text is not a number, it is dropped and the default port stays.
        i = rest.lastIndexOf(':');
        if (i >= 0) {
            try {
                port = Integer.parseInt(rest.substring(i + 1));
            } catch (NumberFormatException e) {
                log.warn("Ignoring the port in " + server);
            }
            rest = rest.substring(0, i);
        }
        this.server = rest;

        // A non-blank hostFile replaces the address's path, which starts with '/', as in
        // "/pub/a.txt".
        if (hostFile != null && hostFile.trim().length() > 0) {
            file = hostFile.trim();
        }
    }

    /** "ftp", "http" or "https" (lower case). */
    public String getProtocol() {
        return protocol;
    }

    /** The host name or address alone. */
    public String getServer() {
        return server;
    }

    public int getPort() {
        return port;
    }

    /** The path of the file on the server, "" if none was given. */
    public String getFile() {
        return file;
    }

    /** The user from the address, "" if none. */
    public String getUserid() {
        return userid;
    }

    /** The password from the address, "" if none. */
    public String getPassword() {
        return password;
    }
}
