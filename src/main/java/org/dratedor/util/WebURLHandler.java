package org.dratedor.util;

import java.net.URL;
import java.net.URLConnection;

/**
 * Any class wanting to take responsibility of how the Dratedor Mailer fetches external web sites
 * can implement this interface.
 *
 *
 */
public interface WebURLHandler
{
    /**
     * Call this method and the return value will be used to open the web site for which the url was specified.
     *
     * @param url Represents the fully expanded absolute url for which the connection will be opened
     * @return a URLConnection instance, or null if the call can not be satisfied.
     */
    public URLConnection getUrlConnection( URL url );
}
