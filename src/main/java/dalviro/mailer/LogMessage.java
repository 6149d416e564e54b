/*
 * Appends a plain-text record of a mail message to the action log file in the account directory.
 * Each log overload either hands off to another overload or opens the file in append mode through
 * openLogFile. It then writes one block that starts with a blank line and a Message: line, and
 * closes the stream in a finally block. If the file cannot be opened, an error is logged and the
 * entry is dropped, so callers see no exception from that step. OUTBOUND entries show the received
 * date as Message Date; other styles show the message date.
 */
package dalviro.mailer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.apache.log4j.Logger;
import org.dratedor.mail.Message;
import org.dratedor.util.RFC822Date;

public class LogMessage
{
   static private Logger log = Logger.getLogger(LogMessage.class.getName());

   public final static int INBOUND = 1;
   public final static int OUTBOUND = 2;
   public final static int NEWSPOST = 3;

   /**
    *  LogMessage used for both INBOUND and OUTBOUND messages.  The same code
    *  is used for each, customized by the style parameter.
    */
   public static void log(FilterWrapper message, int style, String extraText)
   throws IOException
   {
      // Passes on the wrapper's parsed headers and its file; null headers make the four-argument
      // overload read them from the file.
      LogMessage.log(message.getHeaders(), message.getFile(), style, extraText);
   }

   public static void log(Message item, int style)
   {
      // Takes the received date for OUTBOUND and the message date otherwise, as the header-based
      // overload does.
      LogMessage.log(item.from,
                     item.to,
                     (style == OUTBOUND ? item.getDateReceived() : item.getDate()),
                     item.subject,
                     style);
   }

   /*
    * Log a message from its individual fields.
    */
   public static void log(String from, String to, RFC822Date date, String subject, int style)
   {
      PrintStream out = openLogFile();
      if (out != null)
      {
         try
         {
            out.print("\nMessage: ");
            // Any style other than OUTBOUND, NEWSPOST included, is written as INBOUND here.
            out.print(style == OUTBOUND ? "OUTBOUND\n" : "INBOUND\n");
            out.print("Subject: " + subject + "\n"
                  + "From: " + from + "\n"
                  + "To: "  + to + "\n"
                  + "Message Date: " + date + "\n"
                  + "Log Date: " + new RFC822Date() + "\n");
         }
         finally
         {
            // Closing flushes the 4096-byte buffer, so the entry reaches the file only at this
            // point.
            out.close();
         }
      }
   }

   /*
    * Log a message from its processed headers.
    */
   public static void log(Headers h, File file, int style, String extraText)
   {
      PrintStream out = openLogFile();
      if (out != null)
      {
         try
         {
            // A style outside the three constants writes no Message: line, but the rest of the
            // entry is still written.
            switch (style)
            {
            case INBOUND : out.print("\nMessage: INBOUND\n"); break;
            case OUTBOUND: out.print("\nMessage: OUTBOUND\n"); break;
            case NEWSPOST: out.print("\nMessage: NEWSPOST\n"); break;
            }

            // Without headers, read them from the message file

            if (h == null)
            {
               h = new Headers(file);
            }

            // The To: value is built by logTo and then folded by foldLine; Bytes is the file's
            // length and PopFileName is its name in upper case.
            out.print("Subject: " + h.getSubject() + "\n"
                  + "From: " + h.getFrom() + "\n"
                  + "To: "  + foldLine(logTo(h)) + "\n"
                  + "Message Date: " + (style == OUTBOUND ? h.getDateReceived() : h.getDate()) + "\n"
                  + "Log Date: " + new RFC822Date() + "\n"
                  + "Bytes: " + file.length() + "\n"
                  + "PopFileName: " + file.getName().toUpperCase() + "\n");

            // Extra text goes on its own line only when it is non-null and non-empty.
            if (extraText != null && extraText.length() > 0)
            {
               out.println(extraText);
            }
         }
         finally
         {
            out.close();
         }
      }
   }

   /**
    *  Open the action log file for appending.
    */
   private final static PrintStream openLogFile()
   {
      String logFileName = jstreet.getAccountDir() + File.separatorChar + jstreet.ACTION_LOG_FILE;
      try
      {
         // Append mode keeps earlier entries; each call opens and closes the file again.
         return new PrintStream(new BufferedOutputStream(new FileOutputStream(logFileName, true), 4096));
      }
      catch (FileNotFoundException x)
      {
         log.error("openLogFile error, cannot create " + logFileName, x);
         return null;
      }
   }

   /**
    *  Simple (dumb) folding of header line when logging.
    *
    *  We simply look for a comma after 60 characters have been seen, and then
    *  insert a line break.
    */
   private static String foldLine(String text)
   {
      // Copies the text char by char, counting the chars since the last break. Once more than 60
      // have passed, the next comma gets a newline after it and the count restarts. Example: with
      // commas at indexes 30 and 65 and none after, the comma at 30 stays inline and a newline
      // follows the one at 65. Text with no commas comes back unchanged.
      final int maxCount = 60;

      int comma  = 0;
      int length = text.length();
      int count  = 0;
      StringBuffer res = new StringBuffer(length + 5);

      while (comma < length)
      {
         char c = text.charAt(comma);
         res.append(c);

         if (count > maxCount)
         {
            if (c == ',')
            {
               res.append('\n');
               count = 0;
            }
         }

         comma++;
         count++;
      }

      return res.toString();
   }

   /**
    *  Return a description of the To: layout, including any Cc:/Bcc:.
    */
   private static String logTo(Headers h)
   {
      String to = h.getTo();
      String cc = h.getCC();
      String bcc = h.getBCC();

      String log = "";
      // Send approach codes 1 to 4 each pick a prefix, and any other code leaves the prefix empty.
      // Example: code 2 with To a, Cc b and an empty Bcc gives Send single => To: a, Cc: b. Code 0
      // with all three empty gives [Unknown].
      switch (h.getSendApproach())
      {
      case 1: log = "Send multiple => "; break;
      case 2: log = "Send single => "; break;
      case 3: log = "Send single undisclosed => "; break;
      case 4: log = "Send single, Bcc multiple => "; break;
      }

      if (log.length() == 0)            // No send approach recorded
         log = to;
      else if (to.length() > 0)
         log = log + "To: " + to;

      if (cc.length() > 0)
      {
         if (log.length() > 0)
            log = log + ", ";
         log = log + "Cc: " + cc;
      }
      if (bcc.length() > 0)
      {
         if (log.length() > 0)
            log = log + ", ";
         log = log + "Bcc: " + bcc;
      }

      if (log.length() == 0)
         log = "[Unknown]";

      return log;
   }
}
