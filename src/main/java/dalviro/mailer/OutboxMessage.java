/*
 * Builds an outgoing mail message from public fields that the composer sets, writes it as a header
 * block plus body to a file, and then queues it, sends it, prints it or leaves it as a draft.
 * createMessage drives the flow. It assembles OutboxHeaders, word-wraps and trims the body,
 * optionally runs it through PGP and inserts the signature and tagline. encodeText then picks the
 * character set and transfer encoding before the file is written. Static helpers reflow mail text,
 * fill {term} placeholders in signatures and reply prefaces, format the date and time, and quote
 * reply text.
 */
package dalviro.mailer;

import java.awt.Frame;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dratedor.MailerFrame;
import org.dratedor.io.MessageOutputStream;
import org.dratedor.mail.EMailAddress;
import org.dratedor.mail.Message;
import org.dratedor.pgp.Pgp;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.FileUtil;
import org.dratedor.util.PBMTimeZone;
import org.dratedor.util.ResourceManager;
import org.dratedor.util.StringUtil;
import org.dratedor.util.WordWrap;

public class OutboxMessage {

    private static Logger log = Logger.getLogger(OutboxMessage.class.getName()) ;
    
    private static final ResourceManager rm = ResourceManager.current();    
    
    /**
     * Target file. When null, createMessage generates a name in the drafts directory for printing,
     * or in the outbasket path otherwise; an existing file is overwritten after its index item is
     * deleted.
     */
    public File popfile;
    public String fromaddr, replytoaddr;
    /**
     * Recipients passed to setupAddresses, and for a non-draft PGP send also used as the
     * encryption recipients.
     */
    public EMailAddress[] toaddr;
    /**
     * Must be non-null before createMessage, which calls length() on it; an empty string means no
     * file-to-folder header.
     */
    public String folder;
    public String subject;
    public String body;
    /**
     * A tagline may contain ";;" pairs, which become line breaks. ref becomes the References
     * header; a "References:" extra header fills it only while ref is null.
     */
    public String tagline, attachments, ref;
    public Persona persona;
    /**
     * draft skips the automatic bcc and sending; print writes to the drafts directory, prints,
     * then deletes the file.
     */
    public boolean wordwrap, draft, print, sendImmediate;
    public boolean sendExit, bounce, pgpSign, pgpEncrypt;
    private MailerFrame parent;
    public Frame frame;
    /**
     * Only consulted when attachments is set; any non-zero value turns the header encoding flag
     * on.
     */
    public int encoding = 1;
    /**
     * A negative wordWrapValue means the width is taken from the account profile, or 80 if the
     * profile value is also negative; msgtype 47 is handled like the bounce flag.
     */
    public int msgtype, wordWrapValue = -1, addrapproach;
    public FolderItem outbasket;
    /**
     * Starts as the default 7-bit set; encodeText may switch it to the default 8-bit set or set it
     * to null.
     */
    public CharacterSet charSet;
    /**
     * Extra raw header lines, kept in the order they were added and copied by createMessage.
     */
    private Vector header;

    /**
     * Packed three-letter month abbreviations that findMonth slices by offset.
     */
    private static final String month = "JanFebMarAprMayJunJulAugSepOctNovDec";

    /**
     *  
     * Constructor;
     *  
     */
    public OutboxMessage(MailerFrame parent) {
        this.parent = parent;
        // Empty rather than null so the length checks in createMessage and encodeText work on a
        // fresh message.
        subject = ""; body = "";
        header = new Vector();
        charSet = CharacterSets.getDefault7bit();
    }

    /**
     *  
     * Constructor with a separate dialog frame;
     *  
     */
    public OutboxMessage(MailerFrame parent, Frame dialogFrame) {
        this(parent);
        this.frame = dialogFrame;
    }

    /**
     *  
     * Add a string to the string vector of headers;
     *  
     */
    public void addHeader(String line) {
        header.addElement(line);
    }

    /**
     *  
     * Return the number of header values;
     *  
     */
    public int headerSize() {
        return header.size();
    }

    /**
     *  
     * Retrieve a header from the vector of headers;
     *  
     */
    public String getHeader(int val) {
        // An out-of-range index gives an empty string instead of throwing.
        String text = "";
        if (val >= 0 && val < header.size()) {
            text = (String) header.elementAt(val);
        }
        return text;
    }

    /**
     *  
     * Return the dialog frame if set, otherwise the parent;
     *  
     */
    public Frame getFrame() {
        // The dialog frame, when set, owns the PGP prompts instead of the main window.
        if (frame != null)
            return frame;
        return parent;
    }


    /**
     *  
     * Complex routine to unwrap text;
     *  
     */
    public static String unformatText(String text) {
        // Joins each paragraph into one line in place: a single newline becomes a space,
        // blank-line breaks and the line breaks of quoted ('>') lines are kept, and '\r' is
        // dropped. cnt is the write index and never passes i, so it only overwrites characters
        // already read. Example: "a\nb\n\nc" becomes "a b\n\nc"; the second newline sees a blank
        // line, writes '\n', and the loop copies the following '\n'.
        char[] chars = text.toCharArray();
        int cnt = 0;
        boolean quote = false;

        // quote tells whether the line now being read is a quoted line.
        quote = findQuoteChar(chars, 0);
        for (int i = 0; i < chars.length; i++) {
            switch (chars[i]) {
            case '\r':
                continue;
            case '\n':
                // Inside a quoted block, when the next line is also quoted the switch falls
                // through and the newline is written as usual.
                if (quote) {
                    quote = findQuoteChar(chars, i + 1);
                    // Leaving a quoted block keeps the newline; when a blank line follows, later
                    // newlines are copied and spaces and '\r' between them are skipped.
                    if (!quote) {
                        chars[cnt++] = chars[i];
                        if (blankLine(chars, i + 1)) {
                            while (i + 1 < chars.length && (chars[i + 1] == ' ' || chars[i + 1] == '\r' || chars[i + 1] == '\n')) {
                                i++;
                                if (chars[i] == '\n')
                                    chars[cnt++] = '\n';
                            }
                        }
                        continue;
                    }
                } else {
                    quote = findQuoteChar(chars, i + 1);
                    // Breaking out of the switch writes this newline unchanged, so a quoted line
                    // always starts on its own line.
                    if (quote)
                        break;
                    if (blankLine(chars, i + 1)) {
                        chars[cnt++] = '\n';
                        while (i + 1 < chars.length && (chars[i + 1] == ' ' || chars[i + 1] == '\r' || chars[i + 1] == '\n')) {
                            i++;
                            if (chars[i] == '\n')
                                chars[cnt++] = '\n';
                        }
                        continue;
                    } else {
                        // No space is added when the last written character is already a space, or
                        // when nothing has been written yet.
                        if (cnt > 0 && chars[cnt - 1] != ' ')
                            chars[cnt++] = ' ';
                        continue;
                    }
                }
            }
            chars[cnt++] = chars[i];
        }
        return text = new String(chars, 0, cnt);
    }

    /**
     *  
     * Test to see if we have a mail quote character (i.e. '>');
     *  
     */
    public static boolean findQuoteChar(char[] chars, int start) {
        // True when a '>' appears within seven characters of start, preceded only by spaces.
        // Example: "  > x" is true, " a>" is false, and a start past the end is false.
        boolean ret_code = false;
        if (start < chars.length) {
            int i;
            int tend = start + 7;
            if (tend > chars.length)
                tend = chars.length;
            for (i = start; i < tend; i++) {
                if (chars[i] == '>') {
                    ret_code = true;
                    break;
                }
                if (chars[i] != ' ')
                    break;
            }
        }
        return ret_code;
    }

    /**
     *  
     * Test to see if we have a blank line;
     *  
     */
    public static boolean blankLine(char[] chars, int start) {
        // True when everything from start up to the next '\n' or the end is spaces or '\r'. A
        // start at or past the end also counts as blank.
        boolean ret_code = true;
        if (start < chars.length) {
            while (start < chars.length && ret_code && chars[start] != '\n') {
                if (chars[start] != '\r' && chars[start] != ' ')
                    ret_code = false;
                start++;
            }
        }
        return ret_code;
    }

    /**
     *  Test whether the text contains characters outside 7-bit ASCII;
     *  
     */
    public static boolean highAsciiChars(String text) {
        // Returns at the first character at or above 0x80; an empty string gives false.
        int i;
        for (i = 0; i < text.length(); i++)
            if (text.charAt(i) >= (char) 0x80)
                return true;
        return false;
    }

    /**
     *  
     * This is the "create and place on drafts or send" method; It uses
     * createMessage();
     *  
     */
    public void createMessage() throws IOException {
        // A null signAbove leaves the choice to the persona's sign-before-quote setting.
        createMessage(null);
    }

    /**
     *  
     * Another create and place on drafts or send" method;
     *  
     */
    public void createMessage(Boolean signAbove) throws IOException {
        createMessage(signAbove, AccountSettings.getCurrentInstance());
    }

    /**
     *  
     * Another create and place on drafts or send method; an existing item
     * for the same file is deleted first;
     *  
     */
    public void createMessage(Boolean signAbove, AccountSettings profile) throws IOException {
        if( log.isDebugEnabled() ) 
            log.debug("createMessage()");

        // app supplies the system directory, dialogs, sending and the send status shown to the
        // user.
        jstreet app = MailerFrame.Jstreet;
        boolean messageIsShowing = false, messageIsShowingInMainWindow = false;

        if( log.isDebugEnabled() )
            log.debug("createMessage():");

        if (outbasket == null)
            outbasket = jstreet.folderlist.getOutbasketFolder();
        if( popfile == null ) {
            if (print)
                popfile = FileUtil.generateName(jstreet.getDraftDir());
            else
                popfile = FileUtil.generateName(outbasket.getPath());
        }
        // Before rewriting an existing file, its index item is deleted. Whether it was selected in
        // this frame or in the main window is remembered, so the new item can be selected again
        // for a queued message.
        if (popfile.exists()) {
            Message item = outbasket.getFolderIndex().getIndexItem(popfile);
            if (item != null) {
                // We "might" have been displaying this item.
                messageIsShowing = item.equals(parent.getSelectedMessage());
                if( parent != jstreet.getInstance() )
                    messageIsShowingInMainWindow = item.equals(
                            jstreet.getInstance().getSelectedMessage());
                item.delete();
            }
        }

        OutboxHeaders hdr = new OutboxHeaders();
        // An explicit fromaddr overrides the persona. Reply-to comes from replytoaddr first, then
        // from the persona's reply address if it is non-empty.
        if (fromaddr != null) {
            hdr.setFrom(fromaddr);
            if (replytoaddr != null)
                hdr.setReplyTo(replytoaddr);
        }
        else if (persona != null) {
            if (persona.getFrom().length() > 0)
                hdr.setFrom(persona.getFrom());
            if (replytoaddr != null)
                hdr.setReplyTo(replytoaddr);
            else if (persona.getReply().length() > 0)
                hdr.setReplyTo(persona.getReply());
        }
        String autoBcc = "";
        if (!draft && persona != null) // bcc not permitted on drafts (only)
            autoBcc = persona.getBcc();
        hdr.setupAddresses(toaddr, autoBcc);
        if (msgtype == 47 || bounce)
            hdr.setBounce();
        if (persona != null)
            hdr.setPersona(persona.getName());
        hdr.setSendMode(addrapproach);
        if (attachments != null) {
            hdr.setEncoding(encoding != 0);
            hdr.setAttachments(attachments);
        }
        // Strips the system directory prefix, compared case-insensitively. Example: system dir
        // "/home/u/mail/" and folder "/HOME/u/mail/Work" give "Work".
        if (folder.length() > 0) {
            String fldr = folder;
            if (fldr.toLowerCase().startsWith(app.getSystemDir().toLowerCase()))
                fldr = fldr.substring(app.getSystemDir().length());
            hdr.setFileToFolder(fldr);
        }
        int i;
        // Extra headers are copied in order, except a References line; its text after the colon
        // becomes ref when ref is unset, so only one References header is written.
        for (i = 0; i < headerSize(); i++) {
            String h = getHeader(i);
            if( log.isDebugEnabled() )  
                log.debug(h);
            if (h.toLowerCase().startsWith("references:")) {
                if (ref == null)
                    ref = StringUtil.trimColonText(h);
            } else
                hdr.put(h);
        }
        if (ref != null && ref.length() > 0) {
            if( log.isDebugEnabled() )
                log.debug(ref);
            hdr.setReferences(ref);
        }
        hdr.setSubject(subject);
        // The MIME header is added only when no extra header already supplied a MIME-Version.
        if (hdr.getMimeVersion().length() == 0)
            hdr.addMimeHeader();
        hdr.setMailerInfo(persona != null && persona.isIncludePlatform(),
            persona != null && persona.isIncludeJavaVM());

        String textString = body;
        String quoteChars = "> ";
        if (persona != null)
            quoteChars = persona.getQuoteChars();
        if (wordwrap) {
            if (wordWrapValue < 0) {
                if ((wordWrapValue = profile.getWordWrapOffset()) < 0)
                    wordWrapValue = 80;
            }
            textString = WordWrap.getStringBuffer(textString, wordWrapValue, quoteChars, 0).toString();
        }
        // Trailing newlines and spaces are stripped and exactly one newline is added back.
        // Example: "hi \n\n" has size 5, drops to 2 and becomes "hi\n"; an all-blank body becomes
        // "\n".
        int size = textString.length();
        boolean stripping = size > 0;
        while (stripping) {
            char c = textString.charAt(size - 1);
            if (c == '\n' || c == ' ')
                stripping = (0 < --size);
            else
                stripping = false;
        }
        StringBuffer buffer = new StringBuffer(textString);
        buffer.setLength(size);
        textString = null;
        buffer.append('\n');

        // Check whether we have a PGP ID, i.e., are set up for PGP use.
        if ((pgpSign || pgpEncrypt) && profile.getPgpID().length() > 0) {

            boolean doPgp = false;

            // Without a passphrase a real send fails with an IOException, while a draft is saved
            // unprotected. A NoClassDefFoundError from the crypto classes only shows a warning,
            // and the message goes out without PGP.
            try {
                doPgp = ( Pgp.getPassphrase() != null );
                if( ! ( doPgp ||  draft ) ) {
                    throw new IOException(rm.getString("pgp.skip.phrase"));
                }
            }
            catch( NoClassDefFoundError ex ) {
                app.showWarning(rm.getString("missing.cryptix")+" "+rm.getString("pgp.skip.signing"));
            }

            if (doPgp) {
                Pgp pgp = new Pgp(profile, app);
                // Drafts are only encrypted (to the account's own key), never signed, and no
                // recipients are passed. A real send signs and encrypts for toaddr, and carries
                // the Autocrypt header when the account has that option.
                if( !draft ) {
                    if( profile.getPgpAutocryptHeader() )
                        pgp.setAutocryptHeader(hdr);
                    buffer = pgp.signEncryptMail(getFrame(), buffer.toString(), 
                            pgpSign, pgpEncrypt, hdr.getReplyTo(), toaddr);
                }
                else {
                    buffer = pgp.signEncryptMail(getFrame(), buffer.toString(), 
                            false, pgpEncrypt, hdr.getReplyTo(), new String[0]);
                }
                // A null result aborts before any file is written.
                if (buffer == null)
                    throw new IOException(rm.getString("pgp.error.getting.public.key"));
            }
        }

        // Don't add signature to a redirect.
        if (persona != null && msgtype != 48 && msgtype != 47) {

            if (signAbove == null)
                signAbove = persona.getSignBeforeQuote();
            // -1 means the signature block is appended at the end rather than inserted.
            int firstQuotedChar = signAbove.booleanValue() ? findFirstQuotedCharacter(buffer, quoteChars) : -1;

            // Build the signature and tagline block.
            StringBuilder sigBuf = new StringBuilder(100);
            // The separator blank line goes before the block only when it sits below the text; "--
            // \n" is the list signature delimiter.
            if (persona.getSignature().length() > 0 || (tagline != null && tagline.length() > 0)) {

                if (!signAbove && persona.isSigSep()) {
                    sigBuf.append('\n');
                }
                if (persona.isListSig()) {
                    sigBuf.append("-- \n");
                }
            }
            if (persona.getSignature().length() > 0) {
                // With no header source, {date} resolves to today and {from} to the persona's From
                // address.
                sigBuf.append(resolvePreface(persona, (Headers) null, persona.getSignature())).append('\n');
            }
            if (tagline != null && tagline.length() > 0) {
                String prefix = persona.getTaglinePrefix().trim();

                if (persona.getSignature().length() > 0) {
                    sigBuf.append('\n');
                }
                // The prefix is followed by a space unless it already ends in a newline or space.
                if (prefix.length() > 0) {
                    sigBuf.append(formatTagline(prefix));
                    char last = sigBuf.charAt(sigBuf.length() - 1);
                    if (last != '\n' && last != ' ') {
                        sigBuf.append(' ');
                    }
                }
                sigBuf.append(formatTagline(tagline)).append('\n');
            }

            // Above quoted text, a trailing blank line separates the block from the quote.
            if (signAbove && persona.isSigSep()) {
                sigBuf.append('\n');
            }
            if (firstQuotedChar >= 0) {
                buffer.insert(firstQuotedChar, sigBuf.toString());
            } else {
                buffer.append(sigBuf.toString());
            }
        }

        // encodeText can change charSet and the content headers, so it must run before the headers
        // are written and before the stream is built with charSet.
        textString = encodeText(buffer.toString(), attachments != null, profile, hdr);

        MessageOutputStream out = new MessageOutputStream(new BufferedOutputStream(new FileOutputStream(popfile)), charSet);
        try {
            hdr.write(out);
            // Header output ends here; the blank line written next separates the headers from the
            // body.
            out.setHeader(false);
            out.write('\n');
            out.write(textString);
        }
        finally {
            out.close();
        }

        // The headers learn their file so the Message built below refers to the written file.
        hdr.setFile(popfile);
        // Drafts stay where they were written. Print jobs are printed and their file is then
        // deleted.
        if (draft || print) {
            if (print) {
                new PrintMsg(app, popfile, 3, true, false);
                popfile.delete();
            }
        }
        else {
            Message item = new Message(outbasket, hdr);
            if( sendImmediate ) {
                // In mailto mode the item is handed to the application instead of being sent.
                if( app.isMailto() ) {
                    app.setMailtoItem(item);
                }
                else {
                    app.sendMessage(item);
                }
            }
            else {
                // Run the compose exit program of the account, if requested.
                if( sendExit )
                    app.runExitProgram( profile.getComposeExit(), "file="+popfile);
                if( messageIsShowing ) {
                    parent.notelist.selectMessage(item);
                }
                if( messageIsShowingInMainWindow ) {
                    jstreet.getInstance().notelist.selectMessage(item);
                }
            }
        }
        // Reached on every path that writes the file without throwing.
        app.updateSendStatus();
    }

    private static String formatTagline(String tagline) {
        // Example: "a;;b" becomes "a\nb".
        return TextMisc.replace(tagline, ";;", "\n");
    }

    /**
     * The profile's encode style picks the transfer encoding. Style 0 uses quoted-printable only
     * with high characters, style 1 always uses it, and style 2 marks 8bit when there are high
     * characters or attachments. Any other style leaves the text and the content headers
     * unchanged.
     */
    private String encodeText(String message, boolean attachments, 
            AccountSettings profile, OutboxHeaders hdr) 
            throws IOException {

        if( log.isDebugEnabled() ) 
            log.debug("encodeText():");

        // mime follows attachments and selects the MIME form of the content-type header.
        boolean highchars = false, mime = attachments;    
        byte[] text = null;
        if (highAsciiChars(message))
            highchars = true;
        // Only the 7-bit default is upgraded to the 8-bit default; a character set chosen
        // explicitly is kept.
        if (highchars || attachments) {
            if (charSet == CharacterSets.getDefault7bit())
                charSet = CharacterSets.getDefault8bit();
            if( log.isDebugEnabled() ) 
                log.debug("character set is "+charSet.getSet());
            if (charSet != null) {
                try {
                    text = charSet.untranslateString(message);
                } catch (UnsupportedEncodingException x) {
                    // After an unsupported encoding, text stays null and the message is handled as
                    // if it had no high characters.
                    highchars = false;
                    charSet = null;
                    log.error("encodeText failed on "+x, x);
                }
            }
        }
        switch (profile.getEncodeStyle()) {
        case 0:
            if (!highchars)
                break;
            // Allow fall-through.
        case 1:
            if( log.isDebugEnabled() ) 
                log.debug("encodeText(), case 1:");
            setQuoteHeaders(hdr, mime, "quoted-printable");
            // Encodes the translated bytes when available, otherwise the message's bytes in the
            // platform default encoding.
            message = QuotedPrintable.encode((text == null ? message.getBytes() : text), false);
            break;
        case 2:
            if (highchars || attachments) {
                if( log.isDebugEnabled() ) 
                    log.debug("encodeText(), case 2:");
                setQuoteHeaders(hdr, mime, "8bit");
                // The (byte[], int hibyte) String constructor makes one char per byte with a zero
                // high byte, so each char carries one encoded byte value.
                message = new String(text, 0);
            }
            break;
        }
        return message;
    }

    /**
     *  
     * Set the content type and transfer encoding headers;
     *  
     */
    private void setQuoteHeaders(OutboxHeaders hdr, boolean mime, String encoding) throws IOException {
        if( log.isDebugEnabled() ) 
            log.debug("setQuoteHeaders():");

        // Without attachments a plain text/plain type with the charset parameter is set; otherwise
        // the MIME variant receives the whole character set.
        if (!mime)
            hdr.setContentTypeAndEncodingPlain("text/plain; charset=\"" + charSet.getSet() + "\"", 
                    encoding);
        else
            hdr.setContentTypeAndEncodingMime(charSet, encoding);
    }

    /**
     * Resolves placeholders against parsed headers, or against none when h is null.
     */
    public static String resolvePreface(Persona persona, Headers h, String text) {
        return doResolvePreface(persona, h, null, -1, text);
    }

    /**
     * Resolves placeholders against the first `headers` raw lines of vector.
     */
    public static String resolvePreface(Persona persona, Vector vector, int headers, String text) {
        return doResolvePreface(persona, null, vector, headers, text);
    }

    /**
     *  
     * Replace {term} placeholders with the date, time, sender, header values
     * or system properties;
     *  
     */
    private static String doResolvePreface(Persona persona, Headers h, Vector vector, int headers, String text) {
        // Replaces each {term} in turn. today and time always mean now. date and from mean now and
        // the persona's From only without a header source; with one, other terms are looked up as
        // headers. A term with no value falls back to a system property. Example: "Hi {user.name}"
        // with no headers becomes "Hi " plus that property; an empty value drops the placeholder.
        if( log.isDebugEnabled() ) 
            log.debug("doResolvePreface():");
        
        StringBuffer preface = new StringBuffer();
        int begin = 0;
        int spot = -1;
        int spot1 = -1;

        spot = text.indexOf('{');
        if (spot >= 0)
            spot1 = text.indexOf('}', spot + 1);
        // A '{' with no closing '}' after it leaves the text unchanged.
        if (spot1 > 0) {
            do {
                if (spot > begin)
                    preface.append(text.substring(begin, spot));
                String term = text.substring(spot + 1, spot1).toLowerCase();
                if( log.isDebugEnabled() ) 
                    log.debug("term is '"+term+"'.");
                String value = null;
                if (term.equals("today") || (term.equals("date") && h == null && vector == null)) {
                    value = getDate();
                }
                else if (term.equals("time")) {
                    value = getTime();
                }
                else if (term.equals("from") && h == null && vector == null) {
                    value = persona.getFrom();
                }
                else if (h != null || vector != null) {
                    // Example: "subject" is looked up as "subject:".
                    if (term.indexOf(':') < 0)
                        term += ":";
                    if (h == null) {
                        value = findHeader(vector, headers, term);
                        // With no Date header but an X-Persona header present, the X-DateReceived
                        // header is used instead.
                        if (value.length() == 0 && term.equals("date:")) {
                            value = findHeader(vector, headers, "x-persona:");
                            if (value.length() > 0)
                                value = findHeader(vector, headers, "x-datereceived:");
                        }
                    }
                    else {
                        value = h.get(term);
                        if (value.length() == 0 && term.equals("date:")) {
                            value = h.getPersona();
                            if (value.length() > 0)
                                value = h.getDateReceived();
                        }
                    }
                }
                // With a vector, the header lookup returns "" rather than null, so system
                // properties are only consulted there when no header source is given.
                if (value == null) {
                    value = System.getProperty(term);
                }
                if( log.isDebugEnabled() ) 
                    log.debug("value is '"+value+"'.");
                if (value != null && value.length() > 0)
                    preface.append(value);
                begin = spot1 + 1;
                // The search restarts at the '}', and text after the last placeholder is appended
                // once the loop ends.
                spot = text.indexOf('{', spot1);
                spot1 = -1;
                if (spot >= 0)
                    spot1 = text.indexOf('}', spot + 1);
            } while (spot1 >= 0);
            preface.append(text.substring(begin));
            text = preface.toString();
        }
        return text;
    }

    /**
     * Case-insensitive prefix match on the first `end` lines; term must be lowercase. Example:
     * "Subject: Hi" with "subject:" skips 9 characters and returns "Hi".
     */
    private static String findHeader(Vector vector, int end, String term) {
        for (int i = 0; i < end; i++) {
            String line = (String) vector.elementAt(i);
            if (line.toLowerCase().startsWith(term)) {
                return line.substring(term.length() + 1).trim();
            }
        }
        return "";
    }

    public static String getDate() {
        Calendar date = PBMTimeZone.getInstance().getCalendar();
        // Calendar.MONTH is zero-based, hence the +1. Example: day 5 and month index 2 give "05
        // Mar " followed by the year.
        return Pad(date.get(Calendar.DAY_OF_MONTH)) + " " + findMonth(date.get(Calendar.MONTH) + 1) + " "
                + Pad(date.get(Calendar.YEAR));
    }

    /**
     *  
     * Current time as HH:MM:SS;
     *  
     */
    private static final String getTime() {
        Calendar date = PBMTimeZone.getInstance().getCalendar();
        // Calendar.HOUR runs 0 to 11, so 12 is added in the afternoon. Example: 3 PM gives 15,
        // noon gives 12, midnight gives 0.
        int hr = date.get(Calendar.HOUR);
        if (date.get(Calendar.AM_PM) == 1 && hr < 12)
            hr += 12;
        return Pad(hr) + ":" + Pad(date.get(Calendar.MINUTE)) + ":" + Pad(date.get(Calendar.SECOND));
    }

    public static final String findMonth(int val) {
        // Example: 3 gives offset 6, which is "Mar"; a value outside 1 to 12 returns null.
        if (val > 0 && val < 13) {
            val = 3 * (val - 1);
            return month.substring(val, val + 3);
        }
        return null;
    }

    /**
     *  
     * Pad single digit values with a leading zero;
     *  
     */
    private static final String Pad(int val) {
        // Example: 7 takes characters 14 to 16, giving "07"; values of 10 and above are returned
        // unpadded.
        if (val < 10)
            return "00010203040506070809".substring(2 * val, 2 * val + 2);
        else
            return String.valueOf(val);
    }

    /**
     *  
     * Find the position where a signature goes above the quoted text: past
     * the reply preface line and the first block of quoted lines. Returns -1
     * if no such position is found;
     *  
     */
    private int findFirstQuotedCharacter(StringBuffer buffer, String quoteChars) {

        // A preface longer than six characters is cut to its first five before being matched.
        String replyPreface = persona.getReplyPref();
        if (replyPreface != null && replyPreface.length() > 6)
            replyPreface = replyPreface.substring(0, 5);

        // firstQuote counts buffer characters consumed, one line at a time, plus one for each
        // newline.
        int firstQuote = 0;

        String sourceStr = buffer.toString();
        String[] tokens = sourceStr.split("\n");

        boolean foundPreface = false;
        boolean findNextQuote = false;

        // The walk counts the preface line, the line after it and the first quoted block, then any
        // unquoted lines. It stops at a second preface line or a quoted line after unquoted text.
        // Example: "On X wrote:\n> a\n\nmy reply\n> b\n" with preface "On X " counts 12+4+1+9 and
        // returns 26, just before "> b".
        for (String token : tokens) {
            if ("\n".equals(token) || " ".equals(token)) {
                firstQuote++;
            }
            else if (token != null && token.startsWith(replyPreface)) {
                if (firstQuote > 0) {
                    break;
                } else {
                    firstQuote += token.length() + 1;
                    foundPreface = true;
                }
            }
            else if (token != null && token.startsWith(quoteChars)) {
                if (findNextQuote) {
                    break;
                } else {
                    firstQuote += token.length() + 1;
                }
            }
            else if (foundPreface) {
                firstQuote += token.length() + 1;
                foundPreface = false;
            }
            else if (token != null && token.length() < 1) {
                firstQuote++; // empty line.
            }
            else if (!findNextQuote) {
                findNextQuote = true;
                firstQuote += token.length() + 1;
            }
            else {
                firstQuote += token.length() + 1;
            }
        }
        // Nothing consumed means no insertion point.
        return firstQuote == 0 ? -1 : firstQuote;
    }

    /**
     *  
     * Prepare a quotation text by inserting Usenet like quotestring at begin
     * of each line;
     *  
     */
    public static String formatQuoteString(String text, Persona persona, int wrap) {
        return formatQuoteText(text, persona, wrap).toString();
    }

    /**
     *  
     * Latch onto formatting the quote text;
     *  
     */
    public static StringBuffer formatQuoteText(String text, Persona persona, int wrap) {
        // Trims the text, optionally wraps it, and prefixes every line with the quote string. The
        // buffer starts with a newline and ends with a blank line. Example: "a\nb" with "> " and
        // no wrap gives "\n> a\n> b\n\n".
        String quote = "> ";
        if (persona != null)
            quote = persona.getQuoteChars();
        text = text.trim();
        StringBuffer buf;
        if (wrap > 0) {
            // The last argument is wrap*7/5; for example, 72 gives 100.
            buf = WordWrap.getStringBuffer(text, wrap, quote, (wrap * 7) / 5);
        } else {
            buf = new StringBuffer(text);
        }
        buf.insert(0, quote);
        buf.insert(0, '\n');

        // spot starts at the first text character. After each newline the quote is inserted and
        // skipped, so inserted text is never scanned again.
        int spot = quote.length() + 1;
        if (buf.length() > spot) {
            do {
                if (buf.charAt(spot) == '\n') {
                    buf.insert(spot + 1, quote);
                    spot += quote.length();
                }
                spot++;
            } while (spot < buf.length());
        }
        if (buf.charAt(spot - 1) != '\n')
            buf.append('\n');
        buf.append('\n');
        return buf;
    }

    public MailerFrame getParent(){
        return parent;
    }
}
