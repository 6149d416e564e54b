package dalviro.mail;

import dalviro.mailer.Headers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.dratedor.io.MimeInputStream;
import org.dratedor.server.MailTransferException;
import org.dratedor.server.ServerMessage;
import org.dratedor.util.Numbers;

/**
 * One message in a folder of an IMAP4 server, addressed by its message number. It fetches its
 * size, headers, flags and text with FETCH, marks itself deleted with STORE, and tells whether
 * it is new by its UID.
 */
public class Imap4Message extends ServerMessage
{
  private static Logger log = Logger.getLogger(Imap4Message.class.getName());

  private Imap4Folder folder;
  private Imap4 imap;
  private int msgNumber;
  private String uid;
  /**
   * -1 while the size is not known.
   */
  private int size = -1;
  /**
   * Null until the flags have been fetched.
   */
  private Boolean unseen;

  /**
   * @param folder The folder holding the message.
   * @param msgNumber The message number, from 1.
   * @param uid The message's UID, or null if it is not known.
   */
  public Imap4Message(Imap4Folder folder, int msgNumber, String uid)
  {
    super(folder, msgNumber);
    this.folder = folder;
    this.imap = (Imap4)folder.getServer();
    this.msgNumber = msgNumber;
    this.uid = uid;
  }

  /**
   * Issue a FETCH for this message.
   * @param items The data items to fetch, e.g. "RFC822.SIZE".
   * @return the completed command.
   * @throws Imap4Exception if the server does not answer OK.
   */
  private Imap4Cmd fetch(String items) throws Imap4Exception
  {
    // The message number is an IMAP sequence number, which changes when messages before it are
    // expunged.
    Imap4Cmd cmd = imap.issueCmd("FETCH " + msgNumber + " " + items);
    if (cmd.getResult() != Imap4Cmd.OK)
      throw new Imap4Exception(cmd.getResponse());
    return cmd;
  }

  /**
   * Return the bytes of the first literal ({n} followed by n bytes) in the response.
   * The reader thread splits the response into lines; a literal that does not end with
   * a line break shares its last line with the rest of the response.
   */
  private byte[] literal(Imap4Cmd cmd) throws Imap4Exception
  {
    for (int i = 0; i < cmd.getSize(); i++)
    {
      String line = cmd.get(i);
      int open = line.lastIndexOf('{');
      // Only a line ending in "{n}" counts, and a brace in the first column does not. "* 3 FETCH
      // (RFC822.SIZE 2048 RFC822 {2048}" gives 2048 bytes.
      if (line.endsWith("}") && open > 0)
      {
        int length = Numbers.intValue(line.substring(open + 1, line.length() - 1));
        ByteArrayOutputStream out = new ByteArrayOutputStream(length);
        for (int j = i + 1; j < cmd.getSize() && out.size() < length; j++)
        {
          // The CRLF the reader removed is put back; ISO-8859-1 turns each char into one byte.
          byte[] data = (cmd.get(j) + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
          // Stops at the literal's length, so the closing ")" and the trailing CRLF are not
          // copied; with too few lines the result is shorter.
          out.write(data, 0, Math.min(data.length, length - out.size()));
        }
        return out.toByteArray();
      }
    }
    throw new Imap4Exception("No message data in the FETCH response: " + cmd.getResponse());
  }

  /**
   * Take the number after the item name from a FETCH response, e.g. RFC822.SIZE.
   */
  private static int itemValue(Imap4Cmd cmd, String item)
  {
    for (int i = 0; i < cmd.getSize(); i++)
    {
      String line = cmd.get(i);
      // Matched with the following space, so only that exact item name is found. "* 3 FETCH
      // (RFC822.SIZE 2048)" yields "2048", since spaces and parentheses split the tokens.
      int pos = line.indexOf(item + " ");
      if (pos > 0)
      {
        StringTokenizer tok = new StringTokenizer(line.substring(pos + item.length()), " ()");
        if (tok.hasMoreTokens())
          return Numbers.intValue(tok.nextToken());
      }
    }
    // -1 when the item is missing; getSize() then asks the server again next time.
    return -1;
  }

  @Override
  public int getSize() throws IOException, MailTransferException
  {
    if (size < 0)
      size = itemValue(fetch("RFC822.SIZE"), "RFC822.SIZE");
    return size;
  }

  /**
   * Download the message to the listeners of the driver. Action 1 retrieves it: the
   * message is marked seen on the server, remembered as read and deleted when the
   * settings say so. Actions 2 (copy) and 3 (preview) leave it untouched.
   */
  @Override
  public void download(int action) throws IOException, MailTransferException
  {
    // RFC822 makes the server set \Seen; BODY.PEEK[] leaves the flags as they are.
    String item = action == 1 ? "RFC822" : "BODY.PEEK[]";
    imap.setText("Fetching message " + msgNumber + "...");
    Imap4Cmd cmd = fetch("(RFC822.SIZE " + item + ")");
    byte[] data = literal(cmd);
    // The size of the bytes actually fetched replaces the one reported earlier.
    size = data.length;
    folder.sendEvent(new ByteArrayInputStream(data), msgNumber, data.length, 1);
    if (action == 1)
    {
      // Remembered as read only when the UID is known.
      if (uid != null && imap.readUidl != null)
        imap.readUidl.add(uid);
      if (imap.state().isDeleteRetrievedMessages())
        delete();
    }
  }

  /**
   * Flag the message \Deleted; the server removes it on EXPUNGE or CLOSE.
   */
  @Override
  public void delete() throws IOException, MailTransferException
  {
    Imap4Cmd cmd = imap.issueCmd("STORE " + msgNumber + " +FLAGS (\\Deleted)");
    if (cmd.getResult() != Imap4Cmd.OK)
      throw new Imap4Exception(cmd.getResponse());
    if (uid != null && imap.readUidl != null)
      imap.readUidl.remove(uid);
    setDeleted();
  }

  @Override
  protected Headers loadHeaders() throws IOException, MailTransferException
  {
    byte[] data = literal(fetch("RFC822.HEADER"));
    // An empty line ends the headers; some servers leave it out of the header data.
    InputStream in = new SequenceInputStream(new ByteArrayInputStream(data),
        new ByteArrayInputStream("\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1)));
    Headers h = new Headers();
    h.read(new MimeInputStream(in));
    return h;
  }

  /**
   * A message is new until it has been retrieved, i.e. while its UID is not among the
   * UIDs kept for the server.
   */
  @Override
  public boolean isNew()
  {
    // Without a UID or a kept UID list, a message always counts as new.
    return uid == null || imap.readUidl == null || !imap.readUidl.contains(uid);
  }

  /**
   * Whether the server has not flagged the message \Seen; asked once per message.
   */
  @Override
  public boolean isUnseen()
  {
    if (unseen == null)
    {
      try
      {
        Imap4Cmd cmd = fetch("FLAGS");
        boolean seen = false;
        for (int i = 0; i < cmd.getSize(); i++)
          seen |= cmd.get(i).indexOf("\\Seen") > 0;
        unseen = Boolean.valueOf(!seen);
      }
      catch (Imap4Exception x)
      {
        log.error("isUnseen failed", x);
        // A failure is not kept, so the flags are fetched again on the next call.
        return false;
      }
    }
    return unseen.booleanValue();
  }
}
