/*
 * Installs a URL stream handler factory that opens only "cpath" URLs, through JarURLConnection2.
 * Other protocols return null and fall back to the JDK defaults.
 */
package org.dratedor.util;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class JarURLStreamHandlerFactory2 implements URLStreamHandlerFactory
{
  private static boolean setFactory = false;
  
  public static void init()
  {
    if( !setFactory )
    {
      // Only one factory is allowed per JVM, so this class and JarURLStreamHandlerFactory cannot
      // both be installed.
      setFactory = true;
      java.net.URL.setURLStreamHandlerFactory(new JarURLStreamHandlerFactory2());
    }
  }

  public URLStreamHandler createURLStreamHandler(String protocol)
  {
    if( protocol.equals("cpath") )
    {
      return new URLStreamHandler()
      {
        public URLConnection openConnection(URL url) throws IOException
        { return new JarURLConnection2(url); }
      };
    }
    else
      return null;
  }
}
