/*
 * Turns a composed message file into a mail file ready for sending. encodeFile reads the headers
 * and body through a MimeInputStream. checkHeaderLines turns the tab-separated X-Attachments
 * entries into MimeFile items and keeps the other header lines, and formatBody stores each body
 * line as bytes. The output gets those header lines, then either a single text/plain body from
 * finishNoMime when no attachment remains, or a multipart/mixed body with one part per attachment
 * from finishWithMime. Only bodyVector is cleared on each call; the header and attachment vectors
 * keep whatever earlier calls on the same instance added.
 */
package dalviro.mailer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dratedor.MailerFrame;
import org.dratedor.dialogs.PersistentDialog;
import org.dratedor.dialogs.YesNoDialog;
import org.dratedor.io.MimeInputStream;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.ResourceManager;
import org.dratedor.util.StringUtil;

public class MimeEncode
{
   static private Logger log = Logger.getLogger(MimeEncode.class.getName());
   static final private ResourceManager rm = ResourceManager.current();
   /**
    * 131072 bytes, the chunk size used when copying message/rfc822 attachments.
    */
   static final int MAXBUFFERSIZE = 0x20000;   // 128K

   private MailerFrame Jstreet;
   private Headers headers;
   private String error;

   private String encoding = "";
   private String charset  = "";
   /**
    * A leading -- plus a random int, which may be negative. The Content-Type parameter drops the
    * two dashes, while the part separators print the whole string.
    */
   private String boundary = "--mImE.drateDor." + (new Random()).nextInt();

   /**
    * Header lines are held as Strings, attachments as MimeFile items and body lines as byte
    * arrays. checkHeaderLines and formatBody fill these, and the finish methods read them.
    */
   private Vector hdrVector  = new Vector();
   private Vector mimeVector = new Vector();
   private Vector bodyVector = new Vector();
   private Vector addrVector = new Vector();

   public MimeEncode(MailerFrame Jstreet)
   {
      this.Jstreet = Jstreet;
      headers = new Headers();
   }

   public String getError()
   {
      return error;
   }

   /**
    * Returns false when the input cannot be opened, when the user cancels over a missing
    * attachment, or when the output cannot be created. An IOException while reading the headers or
    * body propagates after the input is closed.
    */
   public boolean encodeFile(File filein, File fileout) throws IOException
   {
      boolean ret_code = true;

      if ( log.isDebugEnabled() )
      {
         log.debug("encodeFile():");
      }

      FileInputStream in = null;
      try
      {
         in = new FileInputStream(filein);
      }
      catch (FileNotFoundException x)
      {
         log.error(rm.getString("input.not.open") + filein.getAbsolutePath()+ "]", x);
         return false;
      }

      try
      {
         MimeInputStream min = new MimeInputStream(in);

         // Headers are read first, so the body lines that formatBody collects come from the same
         // stream after the header part.
         headers.read(min);

         if ( ret_code )
            ret_code = checkHeaderLines();

         if ( ret_code )
            ret_code = formatBody(min);

         // Start using the headers parameters
         if ( ret_code )
         {
            // These are set only after both checks pass, and they decide whether the finish
            // methods write Content-Type and Content-Transfer-Encoding lines.
            encoding = headers.getTextEncoding();
            charset  = headers.getCharacterSet();
         }
      }
      finally
      {
         try { in.close(); } catch (IOException e) { }
      }

      if ( ret_code )
      {
         PrintStream out = null;

         try
         {
            out = new PrintStream(new FileOutputStream (fileout));

            for ( int i=0; i < hdrVector.size(); i++ )
            {
               out.println((String)hdrVector.elementAt(i));
            }
            // No remaining attachment means a single-part message.
            if ( mimeVector.size() == 0 )
               ret_code = finishNoMime(out);       // Message plain text or plain+hdr
            else
               ret_code = finishWithMime(out);     // MIME plain text + attachments
         }
         catch (FileNotFoundException x)
         {
            ret_code = false;
            log.error(rm.getString("output.not.open") + fileout.getAbsolutePath()+ "]", x);
         }
         finally
         {
            if ( out != null )
               out.close();
         }
      }

      return ret_code;
   }

   /**
    * Matches a bare header name, without its colon, against seven address headers, ignoring case;
    * to and TO both return true.
    */
   public boolean isAddressTag(String line)
   {
      boolean ret_code = false;

      if (      line.equalsIgnoreCase("from" )
           || line.equalsIgnoreCase("to"   )
           || line.equalsIgnoreCase("cc"   )
           || line.equalsIgnoreCase("bcc"  )
           || line.equalsIgnoreCase("reply-to" )
           || line.equalsIgnoreCase("return-receipt-to")
           || line.equalsIgnoreCase("acknowledge-to") )
      {
         ret_code = true;
      }

      return ret_code;
   }

   /**
    * Keeps asking until an answer settles the matter. Cancel returns null, so the caller abandons
    * the message. Yes opens a file chooser and asks again when nothing or a directory is picked.
    * Any other answer returns the missing file unchanged, and checkHeaderLines then leaves it out
    * because it still does not exist.
    */
   public File processFileNotFound(File oldFile)
   {
      File newFile;

      do
      {
         boolean reprompt = false;
         YesNoDialog msgbox = new YesNoDialog(Jstreet, rm.getString("no.attachment1") + oldFile.getAbsolutePath() + rm.getString("no.attachment2") + rm.getString("no.attachment3"), true);

         if ( msgbox.isCanceled() )
         {                                           // Cancel, give up on the message
            log.info(rm.getString("no.attachment1") + oldFile.getAbsolutePath() + rm.getString("no.attachment2"));
            newFile = null;
         }
         else if ( msgbox.isYes() )
         {                                           // Ask for the attachment file
            newFile = PersistentDialog.loadDialog("AttachDir", Jstreet, rm.getString("find.attachment"));
            if ( newFile == null || newFile.isDirectory() )
               reprompt = true;
         }
         else
         {                                           // Otherwise just skip file
            log.info(rm.getString("no.attachment1") + oldFile.getAbsolutePath() + rm.getString("no.attachment2") + rm.getString("sending.msg.text"));
            newFile = oldFile;
         }

         if ( reprompt == false )
            break;
      }
      while ( true );

      return newFile;
   }

   /**
    * Replaces each char above U+007F with an underscore and keeps the length; café becomes caf_.
    */
   public static String removeHighChars(String text)
   {
      StringBuffer res = new StringBuffer(text);
      for ( int i=0; i < text.length(); i++ )
         if ( res.charAt(i) > '\u007F' )
            res.setCharAt(i, '_');

      return res.toString();
   }           

   /**
    * Scans from start. An action beginning with m or M stops at the first char found in valSpan;
    * any other action stops at the first char not found. The result is that char's index in
    * valSpan, not its position in string. Example: verify(abc9, abc, v, 0) stops at 9 and returns
    * -1, and verify(x1, 0123, m, 0) stops at 1 and returns 1. With no stop, the lookup of the last
    * char scanned is returned, and 0 when start is at or past the end.
    */
   public static int verify(String string, String valSpan, String action, int start)
   {
      int spot = 0;
      char op = 0;

      if ( action != null && action.length() > 0 )
         op = action.toLowerCase().charAt(0);

      for ( int i = start; i < string.length(); i++ )
      {
         spot = valSpan.indexOf(string.charAt(i));
         if ( (spot >= 0 && op == 'm' ) || (spot < 0 && op != 'm' ) )
            break;
      }

      return spot;
   }

   private boolean checkHeaderLines()
   {
      if ( log.isDebugEnabled() )
      {
         log.debug("checkHeaderLines()");
      }

      String x_attachments = headers.getAttachments();
      // Each tab-separated entry may end with a <TEXT> or <RFC822> marker. A marker counts only
      // after at least one char of file name, since its index must exceed 0.
      StringTokenizer tok = new StringTokenizer(x_attachments, "\t");
      File file;
      MimeFile mfile;

      while ( tok.hasMoreTokens() )
      {
         String tfile = tok.nextToken();
         if ( log.isDebugEnabled() )
         {
            log.debug("tfile is '"+tfile+"'.");
         }

         boolean text = false;
         int ind = tfile.indexOf(" <TEXT>");
         if ( ind > 0 )
         {
            text  = true;
            tfile = tfile.substring(0, ind).trim();
            if ( log.isDebugEnabled() )
            {
               log.debug("TEXT tfile is '"+tfile+"'.");
            }
         }

         ind = tfile.indexOf("<RFC822>");
         boolean rfc822 = false;
         if ( ind > 0 )
         {
            rfc822 = true;
            tfile = tfile.substring(0, ind).trim();
            if ( log.isDebugEnabled() )
            {
               log.debug("RFC822 tfile is '"+tfile+"'.");
            }
         }

         file = new File(StringUtil.unQuote(tfile));
         // Text attachments over 500000 bytes fall back to base64; a missing file reports length 0
         // and so keeps its text flag.
         if ( text && file.length() > 500000 )
            text = false;
         if ( !file.exists() )
         {
            file = processFileNotFound(file);
            if ( file == null )
               return false;
         }

         // Skips an entry whose file still does not exist after the user chose to send without it.
         if ( file.exists() )
         {
            mfile = new MimeFile(file);
            mfile.setText(text);
            mfile.setRfc822(rfc822);
            mimeVector.addElement(mfile);
         }
      }

      // Other header lines are converted through the default 8-bit set, and the String(byte[],
      // int) constructor turns each byte into one char from 0 to 255. X-Attachments lines are left
      // out of the output.
      CharacterSet set8bit = CharacterSets.getDefault8bit();
      for ( int i=0; i < headers.size(); i++ )
      {
         String line = headers.get(i);
         if ( !line.toLowerCase().startsWith("x-attachments:")  )
            hdrVector.addElement(new String(set8bit.createIsoString(line), 0));
      }

      return true;
   }

   public boolean formatBody(MimeInputStream in) throws IOException
   {
      boolean ret_code = true;

      bodyVector.removeAllElements();

      byte [] line;
      while ( (line = in.readByteLine()) != null )
         bodyVector.addElement(line);

      // An empty body still gets one empty line, so the finish methods always write at least one
      // line break after the headers.
      if ( bodyVector.size() == 0 )
         bodyVector.addElement(new byte[0]);

      return ret_code;
   }

   private boolean finishNoMime(PrintStream out) throws IOException
   {
      boolean ret_code = true;

      if ( log.isDebugEnabled() )
      {
         log.debug("finishNoMime():");
      }

      // Content-Type appears only when an encoding is set, with a charset parameter only when a
      // charset is also set.
      if ( encoding.trim().length() > 0 )
      {
         out.print("Content-Type: text/plain");
         if ( charset.length() > 0 )
            out.print("; charset="+charset);
         if ( encoding.length() > 0 )
         {
            out.println();
            out.print("Content-Transfer-Encoding: "+encoding);
         }
      }
      out.println();
      out.println();

      for ( int i=0; i < bodyVector.size(); i++ )
      {
         out.write((byte[])bodyVector.elementAt(i));
         out.write('\n');
      }

      return ret_code;
   }

   private boolean finishWithMime(PrintStream out) throws IOException
   {
      boolean ret_code = true;

      if ( log.isDebugEnabled() )
      {
         log.debug("finishWithMime():");
      }

      out.println("Content-Type: multipart/mixed; boundary="+boundary.substring(2));
      // Encode style 2 adds an 8bit transfer encoding for the whole multipart body.
      if ( AccountSettings.getCurrentInstance().getEncodeStyle() == 2 )
      {
         out.println("Content-Transfer-Encoding: 8bit");
      }
      out.println();
      // A preamble shown only by readers without MIME support; the first boundary follows it and
      // opens the text part.
      out.println("This is a multipart message in MIME format.  If you can read this");
      out.println("paragraph, your mail program probably does not support MIME messages,");
      out.println("and you may not be able to receive the contents of this message in");
      out.println("the format intended by the sender.");
      out.println();
      out.println(boundary);

      if ( encoding.trim().length() > 0 )
      {
         out.print("Content-Type: text/plain");
         if ( charset.length() > 0 )
            out.print("; charset="+charset);
         if ( encoding.length() > 0 )
            out.print("\nContent-Transfer-Encoding: "+ encoding);
      }

      out.println();
      out.println();

      for ( int i=0; i < bodyVector.size(); i++ )
      {
         out.write((byte[])bodyVector.elementAt(i));
         out.write('\n');
      }

      MimeFile mfile;
      out.println();
      out.println(boundary);

      for ( int i = 0; i < mimeVector.size(); i++ )
      {
         mfile = (MimeFile)mimeVector.elementAt(i);
         // Text attachments go out as quoted-printable, RFC822 attachments are copied unchanged,
         // and everything else is sent as base64.
         if ( mfile.isText() )
            textPlain(mfile, out, mfile.getFile());
         else if ( mfile.isRfc822() )
         {
            out.println("Content-Type: message/rfc822; ");
            out.println("Content-Disposition: inline; ");
            out.println();

            rfc822Plain(out, mfile.getFile());
         }
         else
         {
            out.println("Content-Type: application/octet-stream; name="
                                                              +'"'+mfile.getContentFileName()+'"');
            out.println("Content-Transfer-Encoding: base64");
            out.println("Content-Disposition: attachment; filename="
                                                              +'"'+mfile.getContentFileName()+'"');
            out.println();

            base64Full(out, mfile.getFile());
         }
         out.println();
         out.print(boundary);
         // After the last part the boundary gets a trailing --, which forms the closing delimiter;
         // earlier parts end with a plain line break before the next part's headers.
         if ( i == mimeVector.size()-1 )
            out.println("--");        // MIME end marker
         else
            out.println();
      }

      return ret_code;
   }

   /*
    * This is used for rfc822 attachments
    */
   public void rfc822Plain (PrintStream out, File file)
   {
      // Copies the file in 128K chunks until a read returns no bytes. A read error is logged and
      // leaves the part cut short without failing the message.
      try
      {
         FileInputStream in = new FileInputStream(file);
         try
         {
            byte b[] = new byte[MAXBUFFERSIZE];
            int bytesRead;
            do
            {
               bytesRead = in.read(b);
               if ( bytesRead > 0 )
                  out.write(b,0,bytesRead);
            } while ( bytesRead > 0 );
         }
         finally
         {
            in.close();
         }
      }
      catch (IOException e)
      {
         log.error("rfc822Plain couldn't read file " + file + ", error: " + e, e);
      }
   }

   /**
    * Writes nothing for a missing file. Otherwise Base64.base64Full encodes the stream, and an
    * IOException is logged rather than thrown.
    */
   public void base64Full(PrintStream out, File file)
   {
      if ( file.exists() )
      {
         try
         {
            FileInputStream in = new FileInputStream(file);
            try
            {
               Base64.base64Full(out, in);
            }
            finally
            {
               in.close();
            }
         }
         catch (IOException e)
         {
            log.error("base64Full couldn't read file " + file + ", error: " + e, e);
         }
      }
   }

   /**
    * Reads the whole file into memory, one byte per char, and notes whether any byte exceeds 127.
    * That choice picks the default 8-bit or 7-bit character set for the charset parameter, and the
    * bytes are then encoded as quoted-printable. The name in the headers comes from mfile and the
    * content from file.
    */
   public void textPlain(MimeFile mfile, PrintStream out, File file)
   {
      if ( log.isDebugEnabled() )
      {
         log.debug("textPlain():");
      }

      StringBuffer text = new StringBuffer(4096);

      boolean hasHighAscii = false;
      try
      {
         InputStream in = new BufferedInputStream(new FileInputStream (file));
         try
         {
            int c=0;

            while ((c = in.read()) != -1)
            {
               if ( c > 127 )
                  hasHighAscii = true;
               // Each byte becomes one char, 0 to 255, so the getBytes() call below turns the text
               // back into the same bytes through ISO-8859-1.
               text.append((char)c);
            }
         }
         finally
         {
            in.close();
         }
      }
      catch (IOException e)
      {
         log.error("textPlain couldn't read file " + file + ", error: " + e, e);
      }

      if ( log.isDebugEnabled() )
      {
         log.debug("High ASCII chars? " + (OutboxMessage.highAsciiChars(text.toString())));
      }

      CharacterSet set = hasHighAscii ? CharacterSets.getDefault8bit()
                                    : CharacterSets.getDefault7bit();

      if ( log.isDebugEnabled() )
      {
         log.debug("Character set: " + set.getSetName());
      }

      String formatted = QuotedPrintable.encode(text.toString().getBytes(Charset.forName("ISO-8859-1")), true);
      text.setLength(0);      // free up memory

      out.print("Content-Type: text/plain; name=" +'"'+mfile.getContentFileName()+'"');
      String charset = set.getSet();
      if ( charset.length() > 0 )
      {
         out.print("; charset="+charset);
      }
      out.println();
      out.println("Content-Transfer-Encoding: quoted-printable");
      out.println("Content-Disposition: attachment; filename="+'"'+mfile.getContentFileName()+'"');
      out.println();
      // Printed without a trailing newline; finishWithMime adds a line break before the next
      // boundary.
      out.print(formatted);
   }
}
