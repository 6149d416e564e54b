package dalviro.mailer;

import java.awt.Label;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dratedor.MailerFrame;
import org.dratedor.gui.SentFolder;
import org.dratedor.io.MimeInputStream;
import org.dratedor.mail.EMailAddress;
import org.dratedor.mail.MailUtil;
import org.dratedor.mail.Message;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.FileUtil;
import org.dratedor.util.RFC822Date;
import org.dratedor.util.ResourceManager;
import org.dratedor.util.Version;

/**
 * SendItem is mailer engine switchboard... it supervises the mailing operation
 */
public class SendItem
{
    private static Logger log = Logger.getLogger(SendItem.class.getName());

    private static final ResourceManager rm =
            ResourceManager.current();

    /**
     * Indicates the account manager's method of addressing mail for
     * sending.
     */
    private int addrapproach = 2;

    /**
     * Holds a reference to the current profile.
     */
    private AccountSettings profile;

    /**
     * Holds a reference to the main frame or parent window.
     */
    private MailerFrame parent;

    /**
     * Holds the current list of available leaf folders.  This list is shared
     * by all interested parties in the mailer execution.
     */
    private FolderList folderList;

    /**
     * Indicates whether operations should be stopped.  This flag will be checked
     * during long operations (uploading and downloading files).
     */
    private boolean quit;

    /**
     * Indicates whether the file to be sent is a single news message.
     */
    private boolean newsItem;


    /**
     * Refers to the folder in the folder hierarchy in which the sent message is filed
     */
    private FolderItem folder;

    /**
     * Holds a reference to the window or text item for Pollux status sending
     * progress messages.
     */
    private Label textWindow;

    /**
     * Indicate the size of the file to send.
     */
    private int fileLength;

    /**
     * Holds the parsed headers of the message to send.
     */
    private Headers headers;

    /**
     * Holds the path of the folder in which the sent message is filed.
     */
    private String fname;

    /**
     * Holds the method to encode mail for sending.  This is specified in
     * the message headers.
     */
    private String encodingmeth;

    /**
     * Holds any address line to write ahead of the To: line.  Depending on
     * how many recipients there are, sometimes this address will reflect a
     * fake address such as the bulk to address or 'undisclosed to' addresses.
     */
    private String address;

    /**
     * List all TO Addresses
     */
    private EMailAddress[] to;

    /**
     * List all CC Addresses
     */
    private EMailAddress[] cc;

    /**
     * List all BCC Addresses
     */
    private EMailAddress[] bcc;

    /**
     * List all News Addresses
     */
    private EMailAddress[] news;

    /**
     * List all Multiple Addresses
     */
    private EMailAddress[] multiple;

    private CharacterSet charset;

    /**
     * Initialize the SendItem for the mailing session
     *
     * @param parent the main frame
     * @param item the message to send
     */
    public SendItem(MailerFrame parent, Message item)
            throws IOException
    {
        // Parses the message headers once and derives everything later sends need: the character
        // set, the addressing approach and the folder for the sent copy. Throws IOException if the
        // message file cannot be read.
        if (log.isDebugEnabled()) {
            log.debug("SendItem:");
        }

        this.parent = parent;
        folderList  = MailerFrame.folderlist;
        profile = AccountSettings.getCurrentInstance();
        headers = new Headers(item.getFile());
        headers.parseForMime();
        // The length is cast to int, so a file over 2 GB gives a wrong length.
        fileLength = (int)item.getFile().length();

        // When the message declares the default 7-bit set, the default 8-bit set is used to encode
        // the address lines instead. Sets are compared by name.
        charset = headers.getMimeCharacterSet();
        if (charset.getSetName().equals(CharacterSets.getDefault7bit().getSetName()))
            charset = CharacterSets.getDefault8bit();

        encodingmeth = headers.get("x-encoding-style:");

        // The match is case-insensitive: "multiple" gives 1, "single" gives 0, "undisclosed" gives
        // 3, and any other value gives 2. Approach 3 replaces the address headers with a fixed To
        // line, 1 and 2 drive getMultipleAddresses, and 0 makes getToAddresses drop the Bcc list.
        String send_approach = headers.get("x-send-approach:");
        if (send_approach.equalsIgnoreCase("multiple")) {
            addrapproach = 1;
        } else if (send_approach.equalsIgnoreCase("single")) {
            addrapproach = 0;
        } else if (send_approach.equalsIgnoreCase("undisclosed")) {
            addrapproach = 3;
        } else {
            addrapproach = 2;
        }

        SentFolder sentFolder = new SentFolder(false);
        sentFolder.setEncodedSentText(headers.get("x-file-to:"));
        // Filing by month, skipping filing, or an explicit absolute folder. A null fname means no
        // sent copy is filed by path.
        if (sentFolder.isFileByMonth()) {
            fname = folderList.genMonthFolder();
        } else if (sentFolder.isDoNotFile() || sentFolder.isNoFolderSet()) {
            if (log.isDebugEnabled())
                log.debug(" Sent folder processing will be skipped ");
            fname = null;
        } else {
            fname = sentFolder.getAbsolute();
        }

        if (fname!=null && fname.length() > 0) {
            File path = new File(fname);

            if (log.isDebugEnabled())
                log.debug("path now=" + path);

            // A missing folder is created first. If that gives no usable directory, the sent copy
            // goes to the in-basket so it is not lost.
            if (!path.exists()) {
                String abspath = folderList.genFolder(fname);
                if (log.isDebugEnabled())
                    log.debug("Path didn't exist:  abspath=" + abspath);

                if (abspath == null || abspath.length() == 0 ||
                        !new File(abspath).exists()) {
                    if (log.isDebugEnabled()) {
                        log.debug(" abspath length = " + (abspath == null ? 0 : abspath.length()));
                        log.debug(path + " SENT FOLDER ERROR - Changed to inbox ");
                    }

                    fname = folderList.getInbasketFolder().getPath().getAbsolutePath();

                    if (log.isDebugEnabled())
                        log.debug("         fname now " + fname);
                }
            }
        }

        if (log.isDebugEnabled())
            log.debug("final sent fname is '" + fname + "'.");

        // folder stays null when fname does not map to a known leaf folder.
        folder = null;
        if (fname != null && fname.length() > 0) {
            //
            // Find out where this fname points to (if anywhere)
            //
            folder = folderList.findLeaf(new File(fname));
            if (log.isDebugEnabled())
                log.debug(" Sent folder set to " + folder);
        }

        //
        // If no folder mapped file, see if we want to file with delete messages
        if (folder == null && profile.isUseTrash()) {
            if (log.isDebugEnabled())
                log.debug(" Send folder set to trash folder ");
            folder = folderList.getTrashFolder();
        }
        if (log.isDebugEnabled())
            log.debug("final sent folder is '" + folder + "'.");

    }

    /////////////////////////////////////////////////////////////////////////////////

    private static EMailAddress[] addAddress(EMailAddress[] list, EMailAddress a) {
        // Returns a new array one element longer. A null list starts a one-element array, so n
        // adds copy O(n²) elements in total.
        if (list == null) {
            return new EMailAddress[] { a };
        }
        else {
            EMailAddress[] n = new EMailAddress[list.length + 1];
            System.arraycopy(list, 0, n, 0, list.length);

            n[list.length] = a;
            return n;
        }
    }

    /**
     * Add an address to be included in the TO: line of a sent message.
     * @param a the address to add
     */
    public void addToAddress(EMailAddress a) {
        to = addAddress(to, a);
    }

    /**
     * Add an address to be included in the BCC: line of a sent message.
     * @param a the address to add
     */
    public void addBccAddress(EMailAddress a) {
        bcc = addAddress(bcc, a);
    }

    /**
     * Add an address to be included in the CC: line of a sent message.
     * @param a the address to add
     */
    public void addCcAddress(EMailAddress a) {
        cc = addAddress(cc, a);
    }

    /**
     * Retrieves the mailing style
     *
     * @return the addressing style Pollux is using to send the message.
     */
    public int getAddressingApproach()
    {
        return addrapproach;
    }

    /**
     * Determine if the message is a news item or not
     *
     * @return boolean true if is news item or false if not
     */
    public boolean isNewsItem()
    {
        return newsItem;
    }

    /**
     * Retrieves the sender of the message
     *
     * @return the from address
     */
    public EMailAddress getFrom()
    {
        return headers.getFromAddress();
    }

    /**
     * Retrieves the person to reply messages to.
     * @return the reply-to header
     */
    public EMailAddress getReplyTo() {
        return headers.getReplyToAddress();
    }

    /**
     * Return the length of the text to send.
     *
     * @return int length of the text of the file
     */
    public int getLength()
    {
        return fileLength;
    }

    /**
     * Set whether to halt operation
     *
     * @param val if true will stop operations if false will continue
     */
    public void setQuit(boolean val)
    {
        quit = val;
    }

    /**
     * Set the Label for posting status messages.
     *
     * @param textWindow Label in which to post status messages
     */
    public void setTextWindow(Label textWindow)
    {
        this.textWindow = textWindow;
    }

    /**
     * Retrieves the folder into which the message is filed in the
     * folder hierarchy
     *
     * @return FolderItem of treenode of sent message filing folder
     */
    public FolderItem getFolder()
    {
        return folder;
    }

    /**
     * Upload messages from poloutbox to the server
     *
     * @param out PrintStream for sending messages
     * @param item Message to send to the server
     * @return true if transmission was successful; otherwise, false
     */
    public boolean uploadMessage(PrintStream out, Message item)
            throws IOException
    {
        // popfile may be replaced below by a temporary MIME-encoded copy, which is deleted after
        // sending.
        File popfile = item.getFile();

        if (log.isDebugEnabled())
            log.debug("uploadMessage():");
        boolean ret_code = true;
        boolean delfile = false;
        RFC822Date date = new RFC822Date();
        String tag;
        String inchar = null;
        String attachments = null;
        // SMTP lines end in CRLF whatever the platform line separator is.
        String endline = "\r\n";
        String oldText = null;
        int encoding = -1;
        int times=0, len;
        long bytes=0, upbytes = 0;

        if (textWindow!=null) {
            // The label text is saved so progress can be appended to it and restored afterwards.
            oldText = textWindow.getText();
            textWindow.setText(oldText + rm.getString("sending.msg.text"));
        }

        if (!quit && !profile.isExceptUUEncode() && encodingmeth.equalsIgnoreCase("uuencode"))
            encodingmeth = "mime";

        //
        // Change the UUencoded file to a mime encoded file.
        //
        if (!quit && encodingmeth!=null && encodingmeth.equalsIgnoreCase("mime")) {
            if (log.isDebugEnabled()) log.debug("MIME encoding");
            File oldFile = popfile;
            File dir = new File(popfile.getParent());
            // The temporary file goes in the same directory as the original, under a generated
            // "$T$" name.
            popfile = FileUtil.generateName(dir, "$T$");
            delfile = true;

            if (textWindow!=null) textWindow.setText(oldText + rm.getString("encoding.mime.msg"));
            //
            // Create the encoded message file.
            //
            if (log.isDebugEnabled()) log.debug("new MimeEncode()");
            MimeEncode mime = new MimeEncode(parent);
            if (log.isDebugEnabled()) log.debug("back to uploadMessage");
            // If encoding fails, the partial file is removed and the original is kept. ret_code
            // false then skips the whole transmission.
            if (!mime.encodeFile(oldFile, popfile)) {
                popfile.delete();           //  could not create or no data
                popfile = oldFile;
                delfile = false;
                ret_code = false;
            }
            if (log.isDebugEnabled()) log.debug("back to uploadMessage");
        }

        FileInputStream fin = null;
        MimeInputStream in = null;
        try {
            if (!quit && ret_code && popfile.exists()) {
                if (log.isDebugEnabled()) log.debug("popfile exists");
                ret_code = false;

                // This local boolean hides the headers field inside this block. It is true until
                // the first empty line, which ends the header section.
                boolean headers = true;
                // bytes is the denominator of the progress percentage.
                bytes = popfile.length();

                //  Write the message to the file
                fin = new FileInputStream(popfile);
                in = new MimeInputStream(fin);

                out.print("Date: " + date + endline);

                // With the undisclosed approach, one placeholder To line stands in for all
                // recipients, and no Cc or Bcc line is written.
                if (addrapproach == 3) {
                    out.print("To:");
                    out.write(' ');
                    out.print("Undisclosed Recipients <list@localhost>");
                    out.print(endline);
                } else {
                    // When address is set it is written as a complete line. Nothing here adds a
                    // tag to it.
                    if (address != null) {
                        if (log.isDebugEnabled()) log.debug(" address");
                        out.write(charset.createIsoString(address));
                        out.print(endline);
                    }
                    if (to != null) {
                        if (log.isDebugEnabled()) log.debug(" To");
                        out.print("To:");
                        out.write(' ');
                        out.write(charset.createIsoString(Addresses.toString(to)));
                        out.print(endline);
                    }
                    if (cc != null) {
                        if (log.isDebugEnabled()) log.debug(" Cc");
                        out.print("Cc:");
                        out.write(' ');
                        out.write(charset.createIsoString(Addresses.toString(cc)));
                        out.print(endline);
                    }
                    if (bcc != null) {
                        if (log.isDebugEnabled()) log.debug(" Bcc");
                        out.print("Bcc:");
                        out.write(' ');
                        out.write(charset.createIsoString(Addresses.toString(bcc)));
                        out.print(endline);
                    }
                }

                // tag keeps its value across lines, so folded continuation lines are handled like
                // the header they continue. A folded To line is skipped as a whole.
                tag = "";
                while (!quit) {
                    inchar = in.readLine();
                    if (inchar != null) {
                        len = inchar.length();
                        // Counts one byte for each line terminator.
                        upbytes += len + 1;
                        if (len == 0) {
                            headers = false;
                        } else if (inchar.charAt(0)=='.') {
                            inchar = "." + inchar;          // escape a leading '.' as required by the SMTP spec
                        }
                        if (headers) {
                            boolean continuation = (inchar.charAt(0) <= ' '); // continuation header line

                            if (!continuation) {
                                // Takes the text up to and including the first colon, lowercased.
                                // "Subject: Hi" gives "subject:". A line with no colon gives "".
                                tag = inchar.substring(0, inchar.indexOf(':') + 1).toLowerCase();
                            }

                            if (tag.equals("from:") || tag.equals("reply-to:")) {
                                inchar = formatAddressLine(inchar);
                            }

                            if (tag.equals("to:") ||
                                    tag.equals("cc:") ||
                                    tag.equals("bcc:")) {
                                continue;    // address headers were already written
                            }
                            if (tag.equals("x-encoding-style:")) {
                                // The match is case-sensitive. The position must be above 0
                                // because the tag itself starts at 0. Encoding 0 means uuencode
                                // and 1 means anything else.
                                if (inchar.indexOf("UUENCODE") > 0) {
                                    encoding = 0;
                                } else {
                                    encoding = 1;
                                }
                                continue;

                            } else if (tag.equals("x-attachments:")) {
                                // Skips the colon and one space. "X-Attachments: a.txt\tb" gives
                                // "a.txt\tb".
                                attachments = inchar.substring(inchar.indexOf(':') + 2);
                                continue;

                            } else if (!validHeaderTag(tag, true)) {
                                continue;
                            }
                        }
                        out.print(inchar);
                        out.print("\r\n");
                        times++;

                        // Progress is updated every 50 written lines. upbytes 12000 of bytes 48000
                        // shows 25. Skipped header lines are not counted.
                        if (textWindow!=null && (times%50)==0) {
                            textWindow.setText(oldText + " (" + (int)(100L*upbytes/bytes) + rm.getString("percent.of") + bytes + ")");
                        }

                    } else {
                        if (log.isDebugEnabled()) log.debug("uploadMessage: Avoided a string index out of range exception.");
                        break;
                    }
                }

                if (textWindow!=null && oldText!=null)
                    textWindow.setText(oldText);

                // Built-in attachments are appended after the body, and only when the header named
                // UUENCODE.
                if (!quit && encoding >= 0) {
                    if (attachments != null && encoding == 0) {
                        //
                        // Write out the attachments that are built in...
                        //
                        attachUUEncode(out, attachments);
                    }
                }

                // Reached only when copying and attachments finished without an IOException.
                ret_code = true;		//  Everything went well

            } else {
                ret_code = false;		//  Something must not have worked!
            }
        }
        catch(IOException e) {
            ret_code = false;
            log.error(e, e);
        } finally {
            // Both streams are closed. An error closing one does not stop the other from being
            // closed.
            if (fin != null) {
                try {
                    fin.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        //
        // Delete the file if the real old file is different.
        //
        if (delfile) {
            if (log.isDebugEnabled()) log.debug("Delete the pop file.");
            if (!popfile.delete())
                log.error("uploadMessage failed to delete pop file " + popfile.getAbsolutePath() + " after sending it.");
        }

        if (ret_code) {
            // Only multiple-approach sends are logged here, with type 2. headers here is the field
            // again, since the boolean is out of scope.
            if (addrapproach == 1) {  //  multiple mail
                String logAddress;
                if (address == null)
                    logAddress = "[unknown]";
                else
                    logAddress = "Send multiple => " + address;

                LogMessage.log(headers.getFrom(), logAddress, date, headers.getSubject(), 2);
            }
        }


        return ret_code;
    }

    /**
     * Upload newsgroup messages from poloutbox to the server
     *
     * @param out PrintStream for sending messages
     * @param popfile the file to send
     * @return true if transmission was successful; otherwise, false
     */
    public boolean uploadNewsMessage(PrintStream out, File popfile)
            throws IOException
    {
        // Same flow as uploadMessage, with a Newsgroups line and a Message-ID in place of the
        // address lines.
        boolean ret_code = true;
        // addr_on is true while a To, Cc or Bcc header and its continuation lines are being
        // skipped.
        boolean	addr_on = false;
        boolean delfile = false;
        boolean	hdrs = true;
        RFC822Date date = new RFC822Date();
        String inchar = null;
        String attachments = null;
        String oldText = null;
        String endline = "\r\n";
        int times=0, encoding = -1;
        long bytes=0, upbytes = 0;

        if (textWindow!=null)
            oldText = textWindow.getText();

        if (!quit && !profile.isExceptUUEncode() && encodingmeth.equalsIgnoreCase("uuencode"))
            encodingmeth = "mime";

        //
        // Change the UUencoded file to a mime encoded file.
        //
        if (!quit && encodingmeth!=null && encodingmeth.equalsIgnoreCase("mime")) {
            File oldFile = popfile;
            File dir = new File(popfile.getParent());
            popfile = FileUtil.generateName(dir, "$T$");
            delfile = true;

            if (textWindow!=null) textWindow.setText(oldText + rm.getString("encoding.mime.msg"));
            //
            // Create the encoded message file.
            //

            MimeEncode mime = new MimeEncode(parent);
            if (!mime.encodeFile(oldFile, popfile)) {
                popfile.delete();           //  could not create or no data
                popfile = oldFile;
                delfile = false;
                ret_code = false;
            }

        }

        try {
            if (!quit && ret_code && popfile.exists()) {

                ret_code = false;
                bytes = popfile.length();

                BufferedReader bread = new BufferedReader(new FileReader(popfile));

                // news is filled by setupAddresses or getMultipleAddresses, so one of them runs
                // before this.
                out.print("Newsgroups: " + Addresses.toString(news) + endline);
                out.print("Date: " + date + endline);
                // A fresh Message-ID is generated for each post from the sender address.
                out.print("Message-ID: " + MailUtil.genMessageId(headers.getFrom()) + endline);

                while (!quit) {

                    inchar = bread.readLine();
                    String inlower = inchar != null ? inchar.toLowerCase() : null;

                    if (inchar != null) {
                        if (inchar.length()==0) {
                            hdrs = false;
                        } else if (inchar.charAt(0)=='.') {
                            inchar = "." + inchar;
                        }
                        // The reformatted line's lowercase form is refreshed so the later prefix
                        // tests see the new text.
                        if (hdrs && (inlower.startsWith("from:") || inlower.startsWith("reply-to:"))) {
                            inchar = formatAddressLine(inchar);
                            inlower = inchar.toLowerCase();
                        }

                        // Skipping ends at the body or at the next line that starts a new header.
                        if (addr_on && (!hdrs || isHeaderLine(inchar))) {
                            addr_on = false;
                        }

                        if (hdrs && (addr_on ||
                                inlower.startsWith("to:") ||
                                inlower.startsWith("cc:") ||
                                inlower.startsWith("bcc:"))) {
                            addr_on = true;
                            //
                            // Skip over the To, Cc and Bcc headers and their
                            // continuation lines.
                            //
                        } else if (hdrs && inlower.startsWith("x-encoding-style:")) {
                            if (inchar.indexOf("UUENCODE") > 0) {
                                encoding = 0;
                            } else {
                                encoding = 1;
                            }
                        } else if (hdrs && inlower.startsWith("x-attachments:")) {
                            attachments = inchar.substring(inchar.indexOf(':') + 2);
                        } else if (hdrs && inlower.startsWith("date:")) {
                            // the Date header was already written
                        } else if (!hdrs || validHeader(inchar, true)) {
                            out.print(inchar);
                            out.print(endline);
                            times++;
                            // Unlike uploadMessage, this does not count the line terminator.
                            upbytes += inchar.length();

                            if (textWindow!=null && (times%50)==0)
                                textWindow.setText(oldText + " (" + (int)(100L*upbytes/bytes) + rm.getString("percent.of") + bytes + ")");
                        }
                    }
                    // The end-of-file check comes after processing, so a null line still passes
                    // once through the checks above.
                    if (quit || inchar==null) break;
                }

                if (textWindow!=null && oldText!=null)
                    textWindow.setText(oldText);

                if (!quit && encoding >= 0) {
                    if (attachments != null && encoding == 0) {
                        //
                        // Write out the attachments that are built in...
                        //
                        attachUUEncode(out, attachments);
                    }
                }

                // The trailer follows the body and any attachments.
                out.print(endline+endline + "Posted Using: " + Version.getShortVersion() + endline);

                bread.close();
                ret_code = true;		//  Everything went well

            } else {
                ret_code = false;		//  Something must not have worked!
            }
        } catch(IOException e) {
            ret_code = false;
            log.error(e, e);
        }
        if (delfile) {
            popfile.delete();
        }

        //
        // Logs every message sent out...
        //
        if (ret_code) {

            // News posts are logged with type 3.
            LogMessage.log(headers.getFrom(), Addresses.toString(news), date, headers.getSubject(), 3);
        }
        return ret_code;
    }

    /**
     * Determine if the string provided represents an actual RFC822 header
     * line
     *
     * @param text String representing a potential header line
     * @return boolean whether it appears to be a header line (or not)
     */
    public static boolean isHeaderLine(String text)
    {
        boolean	ret_code = false;
        // "Subject: x" is a header line. "  x: y" is not, because of the space before the colon. A
        // line with no colon is not one either.
        int spot = text.indexOf(':');					//  looking for a header line
        if (spot>=0 && text.substring(0, spot).indexOf(' ') < 0)
            ret_code = true;						//  line has a ':' and no spaces before ':'

        return	ret_code;
    }

    private static String formatAddressLine(String text) {
        // "From:  a@b" becomes "From: " followed by the EMailAddress form of "a@b". A line with no
        // colon is returned unchanged.
        int spot = text.indexOf(':');					//  looking for a header line
        if (spot >= 0) {
            String hdr = text.substring(0, spot + 1);
            String addr = text.substring(spot + 1).trim();

            text = hdr + " " + new EMailAddress(addr).toString();
        }

        return	text;
    }

    //----------------------------------------  reusable write buffer
    private byte[] writeBuf = new byte[256];

    /**
     * Throws ClassCastException if out is not an OutputStream.
     */
    private void write(Object out, byte[] b) throws IOException {
        ((OutputStream)out).write(b);
    }

    public void write(Object out, String text)
            throws IOException
    {
        // Both branches keep only the low eight bits of each char. Any other type of out is
        // ignored without error.
        if (out instanceof DataOutputStream) {
            ((DataOutputStream)out).writeBytes(text);
        } else if (out instanceof OutputStream) {
            // The buffer is shared by this instance and grows to twice the needed size, so a
            // 300-char string on a 256-byte buffer makes it 600. It never shrinks, and concurrent
            // calls on one instance would overwrite each other's bytes.
            int l = text.length();
            if (l > writeBuf.length)
                writeBuf = new byte[l * 2];
            text.getBytes(0, l, writeBuf, 0);
            ((OutputStream)out).write(writeBuf, 0, l);
        }
    }

    /**
     * The byte cast keeps only the low eight bits of the char.
     */
    public static void write(Object out, char tchar)
            throws IOException
    {
        if (out instanceof DataOutputStream) {
            ((DataOutputStream)out).writeByte(tchar);
        } else if (out instanceof OutputStream) {
            ((OutputStream)out).write((byte)tchar);
        }
    }

    private static boolean validHeader(String line, boolean upload) {
        // A line with no colon gives an empty tag, which is treated as valid and kept.
        String tag = line.substring(0, line.indexOf(':') + 1).toLowerCase();
        return validHeaderTag(tag, upload);
    }

    /**
     * Tags must be lowercase and include the colon. The first three are always dropped, and the
     * rest only when uploading.
     */
    private static boolean validHeaderTag(String tag, boolean upload) {
        boolean ret_code = true;

        if (tag.equals("x-file-to:") || tag.equals("x-bounce:") ||
                tag.equals("x-$sent-message:") || (upload && (
                        tag.equals("x-persona:") || tag.equals("x-send-approach:") ||
                        tag.equals("x-encoding-style:") || tag.equals("x-text-encoding:") ||
                        tag.equals("x-charset:") ||	tag.equals("x-datereceived:") ||
                        tag.equals("newsgroups:") || tag.equals("x-attachments:"))))
            ret_code = false;

        return ret_code;
    }

    private boolean attachUUEncode(PrintStream out, String file) throws IOException {
        boolean ret_code = true;

        // Only the path before the first tab is encoded.
        int spot = file.indexOf('\t');
        if (spot >= 0) file = file.substring(0, spot);

        UUencode encode = new UUencode();
        encode.setTextWindow(textWindow);
        encode.encodeFile(file, out);

        // When this returns, it returns true. Failures surface as IOException.
        return ret_code;
    }

    /**
     * Setup address fields
     */
    public void setupAddresses() {
        // Replaces any addresses added earlier through addToAddress, addCcAddress or
        // addBccAddress.
        to = headers.getToAddresses();
        cc = headers.getCCAddresses();
        bcc = headers.getBCCAddresses();
        news = headers.getNewsAddresses();

        if (to != null && to.length > 0) {
            if (log.isDebugEnabled()) {
                log.debug("SendItem.setupAddresses(): to address is " +
                        to[0].getMode() + " " + to[0].getBracketedAddress());
                log.debug("There are " + (to.length - 1) +
                        " additional to addresses...");
            }
        }
        if (cc != null && cc.length > 0) {
            if (log.isDebugEnabled()) {
                log.debug("SendItem.setupAddresses(): cc address is " +
                        cc[0].getMode() + " " + cc[0].getBracketedAddress());
                log.debug("There are " + (cc.length - 1) +
                        " additional cc addresses...");
            }
        }

    }

    /**
     * Retrieves the addresses still to be sent to, according to the
     * addressing approach
     *
     * @return Vector containing a list of addresses retrieved from
     * the message.
     */
    public Vector getMultipleAddresses()
    {
        EMailAddress[] first;
        Vector res = new Vector();

        // Multiple approach: every address is collected in To, Cc, Bcc, News order. Only the first
        // one stays in its matching field for this send, and the rest are returned. To {a,b} with
        // Cc {c} gives To {a} and returns [b,c].
        switch (addrapproach) {
        case 1:
            //
            // Send message to TO, CC, BCC and News addresses
            //
            append(res, to);
            append(res, cc);
            append(res, bcc);
            append(res, news);
            to = null;
            news = null;
            bcc = null;
            cc = null;

            if (res.size() > 0) {
                //
                // Put the first element into an array, so we can store it into to, cc, bcc or news.
                //
                first = new EMailAddress[] { (EMailAddress)res.firstElement() };

                if (log.isDebugEnabled())
                    log.debug("SendItem.getMultipleAddresses(): first address is " +
                            first[0].getMode() + " " + first[0].getBracketedAddress());

                if (first[0].isTo()) {
                    if (log.isDebugEnabled())
                        log.debug("isTo");
                    to = first;
                } else if (first[0].isCc()) {
                    if (log.isDebugEnabled())
                        log.debug("isCc");
                    cc = first;
                } else if (first[0].isBcc()) {
                    if (log.isDebugEnabled())
                        log.debug("isBcc");
                    bcc = first;
                } else {
                    // Any address that is not To, Cc or Bcc is treated as a news address.
                    news = first;
                }

                res.removeElementAt(0);
            }

            break;

        // Bcc addresses are split off and returned. If no To, Cc or News exist, the first Bcc is
        // kept so this send has one recipient. Bcc {x,y} alone gives Bcc {x} and returns [y].
        case 2:
            append(res, bcc);
            bcc = null;

            if (res.size() > 0 && to == null && cc == null && news == null) {
                bcc = new EMailAddress[] { (EMailAddress)res.firstElement() };
                res.removeElementAt(0);
            }
            break;

        // The other approaches return an empty list and leave the fields unchanged.
        default:
            break;
        }

        return res;
    }

    /**
     * Retrieves address fields in all approaches except multiple approach
     *
     * @return a list of all to specified in the file.
     */
    public Vector getToAddresses() {
        Vector res = new Vector();

        append(res, to);
        append(res, cc);
        append(res, bcc);
        append(res, news);

        // For the single approach, Bcc is cleared after collecting, so a later call omits it and
        // uploadMessage writes no Bcc line.
        if (addrapproach == 0) bcc = null;

        return res;
    }

    private static void append(Vector v, EMailAddress[] a) {
        if (a != null) {
            for (int i = 0; i < a.length; i++) v.addElement(a[i]);
        }
    }
}
