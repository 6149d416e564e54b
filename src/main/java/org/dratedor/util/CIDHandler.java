/*
 * Declares a single method that returns a URLConnection for a given URL.
 */
package org.dratedor.util;

import java.net.URL;
import java.net.URLConnection;

public interface CIDHandler
{
    URLConnection getUrlConnection(URL url);
}
