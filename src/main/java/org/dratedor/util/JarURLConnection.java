/*
 * Serves a URL's file part as a classpath resource without opening any real connection. It reports
 * an image content type when the file extension is known.
 */
package org.dratedor.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.Permission;

import org.apache.log4j.Logger;

class JarURLConnection extends URLConnection
{
  private static Logger log = Logger.getLogger(JarURLConnection.class.getName());

  JarURLConnection(URL url) { super(url); }

  public void connect() { }

  public InputStream getInputStream() throws IOException
  {
    String file = getURL().getFile();
    if( log.isDebugEnabled() )
      log.debug(file);
    // getResourceAsStream returns null for a missing resource; only a thrown error reaches the
    // empty stream below.
    try { return getClass().getResourceAsStream(file); }
    catch( Throwable x )
    { x.printStackTrace(); }
    return new ByteArrayInputStream(new byte[0]);
  }  

  public String getContentType()
  {
    String f = getURL().getFile().toLowerCase();
    // The three-letter ending follows "image/", so "a.PNG" gives "image/png" and "b.jpg" gives
    // "image/jpg". "jpeg" takes four letters, and any other ending returns null.
    if( f.endsWith("gif") || f.endsWith("jpg") || f.endsWith("png") ||
        f.endsWith("svg") || f.endsWith("bmp") )
      return "image/"+f.substring(f.length()-3);
    else if( f.endsWith("jpeg") )
      return "image/"+f.substring(f.length()-4);
    else
      return null;
  }

  public Permission getPermission() throws IOException
  { return null; }
  
  public boolean getDoInput() { return true; }
}
