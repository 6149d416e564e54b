/*
 * A URLConnection for a URL paired with a PopFileProcedure; connect does nothing, so no link is
 * opened.
 */
package dalviro.mailer;

import java.net.URL;
import java.net.URLConnection;

import org.apache.log4j.Logger;

class WebURLConnection extends URLConnection {
    private static Logger log =
	Logger.getLogger(WebURLConnection.class.getName());
    private PopFileProcedure popFile;

    WebURLConnection(URL url, PopFileProcedure f) {
	super(url);
	popFile = f;
    }

    /**
     * No connection needed.
     */
	
    public void
    connect(){
    }
}
