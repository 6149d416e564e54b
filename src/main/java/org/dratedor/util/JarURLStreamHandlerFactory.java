/*
 * Installs a URL stream handler factory that serves "cpath" URLs from the classpath. It hands
 * "cid", "pttp" and "pttps" URLs to handlers registered through the static setters. init must run
 * before such URLs are built, or their construction fails for lack of a handler. The handlers are
 * looked up only when a connection opens, so they may be registered after init. Any other protocol
 * returns null and is left to the JDK defaults.
 */
package org.dratedor.util;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

import org.apache.log4j.Logger;

public class JarURLStreamHandlerFactory implements URLStreamHandlerFactory
{
  private static Logger log = Logger.getLogger(JarURLStreamHandlerFactory.class.getName());
  
  private static boolean setFactory = false;
  private static CIDHandler cidHandler;
  
  private static WebURLHandler webHandler;
  
  
  public static void init()
  {
    if( !setFactory )
    {
      // The JDK accepts one factory per JVM, and this flag stops repeat calls from this class from
      // attempting a second install.
      setFactory = true;
      URL.setURLStreamHandlerFactory(new JarURLStreamHandlerFactory());
    }
  }
  
  public static void setCIDHandler(CIDHandler handler)
  { 
    cidHandler = handler;
  }
  
  public static void setWebHandler(WebURLHandler handler)
  { webHandler = handler; }
  
  public URLStreamHandler createURLStreamHandler(String protocol)
  {
    if( protocol.equals("cpath") )
    {
      return new URLStreamHandler()
      {
        public URLConnection openConnection(URL url) throws IOException
        {
          String src = url.toString();
          
          // collapse two slashes after the scheme to one, so that a link
          // like "cpath://icons/gif.gif" is read as a classpath path
          if( src.startsWith("cpath://") )
            src = src.replace("cpath://", "cpath:/");
          
          // strip-off a trailing ref (link) if there is one
          int idx = src.indexOf("#");
          if( idx > 0 )
            src = src.substring(0,idx);
          
          // if a change was made, make a replacement url
          if( !src.equalsIgnoreCase(url.toString()) )
            url = new URL(src);
        
          return new JarURLConnection(url);
        }
      };
    }
    else if( protocol.equals("cid") )
    {
      return new URLStreamHandler()
      {
        public URLConnection openConnection(URL url) throws IOException
        {
          String urlStr = url.toString();
          // With no handler registered, openConnection returns null rather than throwing.
          if( cidHandler != null )
            return cidHandler.getUrlConnection(url);
          else
            return null;
        }
      };
    }
    else if( protocol.equals("pttp") || protocol.equals("pttps") )
    {
      return new URLStreamHandler()
      {
        public URLConnection openConnection(URL url) throws IOException
        {
          String urlStr = url.toString();
          // "pttp" and "pttps" share one handler, which receives the URL unchanged.
          if( webHandler != null )
            return webHandler.getUrlConnection(url);
          else
            return null;
        }
      };
    }
    else
      return null;
  }
}
