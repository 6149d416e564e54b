package dalviro.mailer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.Permission;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.dratedor.util.ResourceManager;

/**
 * URL Connection Helper class.
 */
class CidURLConnection extends URLConnection
{
  private static Logger log = Logger.getLogger( CidURLConnection.class.getName() );
  /**
   * May be null, in which case getInputStream throws.
   */
  private PopFileProcedure popFile;
  
  /**
   * Create a new URLConnection for a content-id reference.
   * @param url The content-id url.
   * @param pop The message whose attachments are searched.
   */
  CidURLConnection( URL url, PopFileProcedure pop ) 
  {
    super( url );
    popFile = pop;
  }

  /**
   * Connect to nothing.
   */
  public void connect()
  {
  }

  /**
   * Return a stream on the attachment matching the content-id.
   * @return Attachment stream, or a zero-byte stream if none matches.
   */
  public InputStream getInputStream() throws IOException
  {
    // The URL's file part is the key into the message's content-id map.
    String file = getURL().getFile();
    if (log.isDebugEnabled()) log.debug(file);
    if (popFile == null)
    {
      ResourceManager rm = ResourceManager.current();
      throw new IOException( rm.getString( "file.not.found" ) );
    }
    Hashtable cids = popFile.getCidHash();
    String attachFile = (String)cids.get(file);
    if (attachFile != null)
    {

      // The first attachment whose path contains the mapped name is used.
      File[] fileList = popFile.getAttachments(0);
      try
      {
        for (File f : fileList)
        {
          if (f.toString().contains(attachFile))
          {
            return new FileInputStream(f);
          }
        }
      }
      catch (Throwable x) {
	// Any failure is printed, and the empty stream below is returned instead.
	x.printStackTrace();
      }
    }

    // An unknown content-id yields zero bytes, not an error.
    return new ByteArrayInputStream( new byte[0] );
  }
	
  /**
   * Get the content type (MIME type) of the URL.
   * @return Image content type of the matching attachment, or <code>null</code>.
   */
  public String getContentType()
  {
	  Hashtable cids;

	  String  f = this.getURL().getFile();
	  if (popFile == null)
	    return null;
	  cids = popFile.getCidHash();
	  
	  String attachFile = (String) cids.get( f );
          if (attachFile != null)
          {
	    String af = attachFile.toLowerCase();
	    // The type comes from the last three or four letters: "logo.PNG" gives "image/png",
	    // "a.jpeg" gives "image/jpeg". Other names give null.
	    if ( af.endsWith( "gif" )
	       ||  af.endsWith( "jpg" )
	       ||  af.endsWith( "png" )
	       ||  af.endsWith( "svg" )
	       ||  af.endsWith( "bmp" ) )
	      return "image/" + af.substring( af.length() - 3 );
	    else if ( af.endsWith( "jpeg" ) )
	      return "image/" + af.substring( af.length() - 4 );
          }

	  return null;
  }

  /**
   * Get permission for this file/URL.
   * @return Permission, which is always <code>null</code>
   */
  public Permission getPermission() throws IOException { return null; }
  
  /**
   * Whether or not we allow input on this stream.  Always true.
   * @return true
   */
  public boolean getDoInput() { return true; }
}
