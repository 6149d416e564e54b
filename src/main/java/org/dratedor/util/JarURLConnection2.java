/*
 * Reads a URL's file part as a classpath resource and maps its extension to a content type for
 * images, HTML and properties files.
 */
package org.dratedor.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.Permission;

class JarURLConnection2 extends URLConnection
{
  JarURLConnection2(URL url) { super(url); }

  public void connect() { }

  public InputStream getInputStream() throws IOException
  {
    String file = getURL().getFile();
    // getResourceAsStream returns null for a missing resource; only a thrown error falls through
    // to the empty stream.
    try { return getClass().getResourceAsStream(file); }
    catch( Throwable x )
    { x.printStackTrace(); }
    return new ByteArrayInputStream(new byte[0]);
  }  

  public String getContentType()
  {
    String f = getURL().getFile().toLowerCase();
    // The match is on the lowercased ending, so "page.HTML" yields "text/html" and "x.properties"
    // yields "text/plain". Unknown endings yield null.
    if( f.endsWith("gif") )
      return "image/gif";
    else if( f.endsWith("jpg") || f.endsWith("jpeg") )
      return "image/jpeg";
    else if( f.endsWith("htm") || f.endsWith("html") )
      return "text/html";
    else if( f.endsWith("properties") )
      return "text/plain";
    else
      return null;
  }

  public Permission getPermission() throws IOException
  { return null; }
}
