package org.dratedor.util;

import dalviro.mailer.CharacterSet;
import dalviro.mailer.CharacterSets;

import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;
import org.dratedor.dialogs.OKDialog;

/**
 * Various utility methods for working with files
 */
public class FileUtil
{
  private static Logger log = Logger.getLogger(FileUtil.class.getName()); 

  /**
   * Read buffer of 128 KiB, used by copyFile and getCRC32.
   */
  private static final int MAXBUFFERSIZE = 131072;
  /** Default block size for buffered stream stuff */
  private static final int    DEFAULTBUFFER = 8192;

  private static final String POP_EXT = "POP";
  /**
   * Base-36 digit alphabet. Index 0..35 maps to '0'..'9' then 'A'..'Z', so each name position
   * holds one base-36 value.
   */
  private static final String encoded =
    "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
  
  /**
   * Counter state shared by all calls to generateName and guarded by its synchronized lock. digit5
   * == -1 means minute and second have not been taken yet. digit8 starts at 0, so the first name's
   * stem ends in '1'.
   */
  private static int digit8 = 0, digit7 = -1, digit6= -1, digit5 = -1;
  
  private FileUtil() {}
  
  /**
   * Standard method to create a temporary or attachment file
   */
  public static File generateName(String dir)
  { return generateName(new File(dir), POP_EXT); }
  /**
   * Standard method to create a temporary or attachment file
   */
  public static File generateName(File dir)
  { return generateName(dir, POP_EXT); }
  
  /**
   * Version that checks a filename against a given zipFile for conflicts
   */
  public static File generateName(String dir, ZipFile zip)
  { return generateName(new File(dir), zip); }
  /**
   * Version that checks a filename against a given zipFile for conflicts
   */
  public static File generateName(File dir, ZipFile zip)
  {
    // Retries until the name occurs in no file entry of the archive. The match is by substring, so
    // an entry like "sub/ABC12345.POP" also counts as a conflict. Each retry advances the shared
    // counter, and the name is also checked against dir.
    File uniqueFile = null;
    for( boolean nonUnique = true; nonUnique; )
    {
      uniqueFile = generateName(dir, POP_EXT);
      String fileName = uniqueFile.getName();
      nonUnique = false;
      for( Enumeration zipEntries = zip.entries(); zipEntries.hasMoreElements(); )
      {
        ZipEntry zEntry = (ZipEntry)zipEntries.nextElement();
        if( zEntry.isDirectory() ) continue;
        if( zEntry.getName().indexOf(fileName) != -1 )
        { nonUnique = true; break; }
      }
    }
    return uniqueFile;
  }
  
  /**
   * Produce a new filename in the given directory, with the provided
   * extension. The name should be unique if no other files are simultaneously
   * placed in the directory.
   */
  public static synchronized File generateName(File dir, String ext)
  {
    // Initilize the date stuff
    Calendar date = PBMTimeZone.getInstance().getCalendar();
    // Layout is eight base-36 characters, '.', the extension, then a 0 that is never copied into
    // the name. Extensions longer than 40 characters throw ArrayIndexOutOfBoundsException.
    char [] fname = new char[50];
    int val = 0;
    
    // _ last digit of the year
    fname[val++] = encoded.charAt( date.get(date.YEAR) % 10 );
    
    // Month + (date.get(date.Month) + 1); 
    // _ Month range from 0 to 11
    fname[val++] = encoded.charAt( date.get(date.MONTH)+1 );
    
    // _ day in the month
    fname[val++] = encoded.charAt( date.get(date.DAY_OF_MONTH) % 36 );
    // _ hour [0..11]
    fname[val++] = encoded.charAt( date.get(date.HOUR) % 36 );
    
    // _ minute [0..59] and second, taken only on the first call
    if( digit5 == -1 )
    {
      // Minute 0..59 needs two base-36 digits: minute 45 gives digit5 1 and digit6 9. These and
      // the second stay fixed for the life of the class and change only by carry below.
      digit5 = date.get(date.MINUTE) / 36;
      digit6 = date.get(date.MINUTE) % 36;
      digit7 = date.get(date.SECOND) % 36;
    }
    fname[val++] = encoded.charAt(digit5);
    fname[val++] = encoded.charAt(digit6);
    fname[val++] = encoded.charAt(digit7);
    
    // counter at position 8 advances on every call and again whenever
    // the name already exists
    digit8 = ( digit8+1 ) % 36;
    fname[val++] = encoded.charAt(digit8);
    
    // append the extension
    fname[val++] = '.';
    for( int i=0; i<ext.length(); i++ )
      fname[val++] = ext.charAt(i);
    fname[val] = 0;
    
    // The carry check runs on the first pass too, so a wrap in the increment above also carries.
    // Nothing is created here, so the name is only free at the moment it is checked.
    for(;;)
    {
      // when the counter wraps around, carry into the preceding digits
      if( digit8 == 0 )
      {
	// Indexes 4..7 of fname hold digit5..digit8, and each carry rewrites only the position that
	// changed.
	digit7 = ( digit7+1 ) % 36;
	fname[6] = encoded.charAt(digit7);
	
	// again if that rolls over, then shift the next digit
	if( digit7 == 0 )
	{
	  digit6 = ( digit6+1 ) % 36;
	  fname[5] = encoded.charAt(digit6);
	  // again if that rolls over
	  if( digit6 == 0 )
	  {
	    digit5 = ( digit5+1 ) % 36;
	    fname[4] = encoded.charAt(digit5);
	  }
        }
      }

      File file = new File(dir, new String(fname, 0, val) );
      if( !file.exists() )
      { return file; }
      
      // The name is taken, so advance the last digit and retry. 36 retries in a row carry once
      // into digit7.
      digit8 = ( digit8+1 ) % 36;
      fname[7] = encoded.charAt(digit8);
    }
  }

  /**
   * Get a File that represents a backup version of the provided File.
   */
  public static File getBackup(File oldFile, String newExt)
  { return new File( getBackup(oldFile.getPath(), newExt) ); }

  /**
   * Get a filename that represents a backup version of the provided filename.
   */
  public static String getBackup(String fileName, String ext)
  {
    // Only a dot after the last separator counts as an extension. "mail/in.box" with "bak" gives
    // "mail/in.bak", while "a.d/box" gives "a.d/box.bak".
    int dot = fileName.lastIndexOf('.');
    int slash = fileName.lastIndexOf(File.separatorChar);

    if( dot > slash )
      fileName = fileName.substring( 0,dot );
    // ext must be non-empty. A leading dot is kept as given; otherwise one is added.
    if( ext.charAt(0) == '.' )
      fileName += ext;
    else
      fileName += "." + ext;

    return fileName;
  }

  /**
   * Attempt to recover the backup version of the given file.
   */
  public static boolean recoverBackup(File checkFile, String backupExt)
  {
    // Restores only when the file itself is missing, so an existing file is never replaced.
    // Returns false when there is nothing to restore.
    if( !checkFile.exists() )
    {
      File backupFile = FileUtil.getBackup(checkFile, backupExt);
      if( backupFile.exists() )
	return backupFile.renameTo(checkFile);
    }
    return false;
  }

  /**
   * simple file copy method
   */
  public static void copyFile(File source, File target) throws IOException
  {
    // The first IOException is kept so both streams still get closed. It is rethrown only
    // afterwards and takes precedence over the length check.
    FileInputStream in = new FileInputStream(source);
    IOException ioEx = null;

    try
    {
      FileOutputStream out = new FileOutputStream(target);

      try
      {
        byte [] bytes = new byte[MAXBUFFERSIZE];
        int bytesRead;

        do
        {
          bytesRead = in.read(bytes);

          if( bytesRead > 0 )
            out.write(bytes, 0, bytesRead);
        } while( bytesRead > 0 );

      } catch( IOException x ) { ioEx = x; }
      finally { out.close(); }

    } catch( IOException x ) { ioEx = x; } 
    finally 
    { 
      in.close(); 

      // if no error was caught, verify the copy before returning
      if( ioEx == null && (!target.exists() || target.length() != source.length()) )
      { throw new IOException(ResourceManager.current().getString("copy.file.error") + target.getName()); }
    }
    if( ioEx != null )
      throw ioEx;
  }

  /**
   * Simple file copy method. Shows a dialog on error.
   */
  public static boolean copyFile(Frame parent, File source, File target)
  {
    // Returns false instead of throwing. The failure is logged and shown in a dialog owned by
    // parent.
    try { copyFile(source, target); return true; }
    catch( IOException x )
    {
      String errMsg = ResourceManager.current().getString("copy.file.error") + x;
      log.error("copyFile error " + errMsg, x);
      new OKDialog(parent, errMsg);
      return false;
    }
  }

  /**
   * Retrieve the CRC32 checksum of a file.
   */
  public static long getCRC32(File file)
  {
    // -1 marks failure, since a CRC32 value is always in 0..2^32-1. Read errors are printed, not
    // thrown.
    long crc = -1;
    FileInputStream fis = null;
    try
    {
      fis = new FileInputStream( file );
      CRC32 crcMaker = new CRC32();

      int bytesRead;
      byte [] buffer = new byte[MAXBUFFERSIZE];
      while( (bytesRead=fis.read(buffer)) != -1 )
        crcMaker.update( buffer, 0, bytesRead );
      crc = crcMaker.getValue();
    }
    catch(IOException ex) { ex.printStackTrace(); }
    finally
    { try{ if( fis != null ) fis.close(); }catch(Exception e){} }
    return crc;
  }

  /**
   * Read a file into a string, using the provided character set if possible.
   */
  public static String readFile(File file, CharacterSet cSet) throws IOException
  {
    String data = "";

    if( file.exists() )
    {
      if( cSet == null )
        cSet = CharacterSets.getDefault8bit();
      String javaCharSet = CharacterSets.nameToJava(cSet.getSet());
      InputStream is = new BufferedInputStream( new FileInputStream(file) );
      InputStreamReader rdr = null;
      try
      {
        // An encoding the runtime does not support falls back to the platform default.
        try { rdr = new InputStreamReader(is, javaCharSet); }
        catch(UnsupportedEncodingException x) { rdr = new InputStreamReader(is); }
  
        int readCount, bytesRead=0;
        // Sized by the file's byte length. Once full, the zero-length read returns 0 and ends the
        // loop, as end of stream does. An empty file gives an empty string.
        char [] data_a = new char[(int)file.length()];
        while( true )
        {
          readCount = rdr.read(data_a,bytesRead,data_a.length-bytesRead);
          if( readCount <= 0 ) break;
          bytesRead += readCount;
        }
        data = new String(data_a, 0, bytesRead);
      }
      finally
      {
        if( rdr != null )
          try{ rdr.close(); is.close(); }catch(Exception ex){ ex.printStackTrace(); }
      }
    }

    return data;
  }

  /**
   * Read the lines of a file.
   * @param file URL of the file
   * @return array of lines, or null if nothing was read
   */
  public static String[] readLineFile(String file)
  {
    // file is a URL string, not a path. Any failure, including a malformed URL, is swallowed, and
    // lines read before it are kept.
    List lines = new ArrayList();
    BufferedReader in = null;
    try
    {
      URL url = new URL(file);
      in = new BufferedReader(new InputStreamReader(url.openStream()));
      String text;
      while( (text=in.readLine()) != null )
        lines.add(text);
    }
    catch(Throwable ex)
    { }
    finally
    {
      if( in != null ) try{ in.close(); }catch(Exception e){}
    }

    // Returns null, not an empty array, when nothing was read, unlike readLineFile(File).
    String [] returnLines = null;
    if( lines.size() > 0 )
    {
      returnLines = new String[ lines.size() ];
      int index = 0;
      for( Iterator it = lines.iterator(); it.hasNext(); )
        returnLines[index++] = (String)it.next();
    }
    return returnLines;
  }
  
  /**
   * Read the lines of a file.
   * @param file
   * @return array of lines
   */
  public static String[] readLineFile(File file)
  {
    // A null or missing file, or a read error, gives an empty array.
    if( file != null && file.exists() )
    {
      int fileLength = (int)file.length();
      try
      {
        BufferedInputStream in = new BufferedInputStream( new FileInputStream(file), DEFAULTBUFFER );
        try
        {
          byte [] buf = new byte[fileLength];
          for( int br=0; br<fileLength; br+=in.read(buf,br,fileLength-br) ) ;

          // do a quick count of lines
          int lines=0;
          for( int index=0; index<fileLength; index++ )
            if( buf[index] == '\n' )
              ++lines;
          // add one if the last line is unterminated
          if( ( 0 != fileLength ) &&
              ( buf[fileLength-1] != '\n' ) )
            ++lines;

          // break out the lines
          String [] res = new String[lines];
          // Lines are split on '\n' only and then trimmed, which also drops a '\r' before it.
          // "a\r\nb" has one '\n' plus an unterminated tail, giving {"a", "b"}.
          int off=0;
          lines=0;
          for( int index=0; index<fileLength; index++ )
          {
            if( buf[index] == '\n' )
            {
              // The hibyte-0 constructor maps each byte to the char of the same value 0..255, so
              // no charset decoding takes place.
              res[lines++] = new String(buf, 0, off, index-off).trim();
              off = index+1;
            }
          }
          // The tail after the last '\n' fills the extra slot counted above.
          if( off < fileLength )
            res[lines] = new String(buf,0,off,fileLength-off).trim();
          return res;
        }
        finally
        { in.close(); }
      }
      catch( IOException x )
      { log.error("readLineFile failed reading '"+file.getName()+"' due to "+x, x); }
    }
    return new String[0];
  }
  
  /**
   * Read a text file into a string, dropping carriage returns.
   * @param file
   * @return the file contents, or an empty string
   */
  public static String readTextFile(File file)
  {
    if( file != null && file.exists() )
    {
      int fileLength = (int)file.length();
      try
      {
        BufferedInputStream in = new BufferedInputStream( new FileInputStream(file), DEFAULTBUFFER );
        try
        {
          byte [] buf = new byte[fileLength];
          for( int br=0; br<fileLength; br+=in.read(buf,br,fileLength-br) ) ;

          // remove carriage returns
          int target = 0;
          // Compacts in place. target never passes index, so no unread byte is overwritten. Bytes
          // map to chars 0..255, as in readLineFile.
          for( int index=0; index<fileLength; index++ )
          {
            if( buf[index] != '\r' )
              buf[target++] = buf[index];
          }
          
          return new String(buf,0,0,target);
        }
        finally
        { in.close(); }
      }
      catch( IOException x )
      { log.error("readTextFile failed reading '"+file.getName()+"' due to "+x, x); }
    }
    return "";
  }

  /**
   * Write a string to a text file.
   * @param file
   * @param text
   */
  public static void writeTextFile(File file, String text) throws IOException
  {
    // A null file is ignored. Uses the platform default charset and replaces any existing content.
    if( file != null )
    {
      BufferedWriter out = null;
      try
      {
        out = new BufferedWriter( new FileWriter(file) );
        out.write(text);
        out.flush();
      }
      catch( IOException x ) { throw x; }
      finally
      { if( out != null ) out.close(); }
    }
  }
}
