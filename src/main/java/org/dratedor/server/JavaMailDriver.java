package org.dratedor.server;

import com.sun.mail.pop3.POP3Folder;
import com.sun.mail.pop3.POP3Message;

import dalviro.mailer.Headers;
import dalviro.mailer.jstreet;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.io.StringBufferInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Properties;
import java.util.Vector;

import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.dratedor.gui.ProgressIndicator;
import org.dratedor.io.MimeInputStream;
import org.dratedor.log.LoggingOutputStream;
import org.dratedor.util.ResourceManager;

/**
 * Java mail using to access a POP3 mail server.
 */

public class JavaMailDriver extends RemoteInboundMailDriver
        implements org.dratedor.server.MessageListener
{
    public static final String TYPE = "JavaMail POP3";

    /**
     * Name of the only folder this driver opens; used both for the inbox node and for every
     * JavaMail getFolder call.
     */
    protected static String FOLDER_NAME = "INBOX";
    /**
     * Download modes returned by getDownloadMode: DONT skips the message, FULL fetches the whole
     * body, TOOBIG sends only headers plus a size warning.
     */
    protected final static int DONT = 0;
    protected final static int FULL = 1;
    protected final static int TOOBIG = 2;

    private static Logger log = Logger.getLogger(JavaMailDriver.class.getName());

    /**
     * message state use for communication with remote mail server.
     */
    protected DriverState _state;
    /**
     * global shared mail store object.
     */
    protected Store _mailStore;
    /**
     * global shared java mail session.
     */
    protected Session _session;

    /**
     * True for the no-argument constructor, false for the IMAP constructor; only the POP3 path
     * creates an inbox folder, so _inbox stays null for IMAP.
     */
    private boolean _pop3;

    /**
     * top root folder in server model. the root folder does not directly contain
     * any messages, but acts as a container for server based folders such as
     * INBOX as well as local, non-server based folders.
     */
    protected transient ServerFolder _root;

    /**
     * the inbox on the server. saved when created for later use.
     */
    protected transient ServerFolder _inbox;

    /**
     * table of all message UIDs read from a POP3 account.
     */
    protected transient HashSet<String> readUidl;

    /**
     * on POP3 accounts last message accessed by user. used to distinguish
     * between old and new messages.
     */
    protected transient int lastMsg;

    /**
     * transient flag to indicate any state from bookkeeper being ignored.
     */
    private transient boolean ignoreSettings;

    /**
     * gui component used to update UI based on the current
     * operation being performed.
     */
    protected org.dratedor.gui.ProgressIndicator progressIndicator;

    /**
     * default constuctor
     */
    public JavaMailDriver()
    {
        // The inbox needs _root as its parent, so initRoot must run before the inbox is created.
        _pop3 = true;
        initRoot();
        _inbox = new JavaMailPop3Inbox(_root);
        setupListener();
    }

    /**
     * alternate constructor so different types of stores can be created.
     *
     * @param isIMap true to create an IMAP driver, false to create a POP3 driver.
     */
    public JavaMailDriver(boolean isIMap)
    {
        // No inbox is created here, so getMessages would fail on a null _inbox for a driver built
        // this way.
        _pop3 = false;
        initRoot();
        setupListener();
    }

    /**
     * Uses a supplied state instead of the saved one; ignoreSettings then stops loadSessionData
     * and saveSessionData from overwriting or persisting read UIDs and the old message count.
     */
    public JavaMailDriver(DriverState state)
    {
        this();
        _state = state;
        ignoreSettings = true;
        ((JavaMailServerConnection) getServerConnection()).setState(state);
    }

    private void initRoot()
    {
        // The root holds no messages of its own: it always reports zero and loads an empty array,
        // serving only as the parent of INBOX and local folders.
        _root = new org.dratedor.server.ServerFolder(null, "")
        {
            public int getMessageCount()
            {
                return 0;
            }

            public org.dratedor.server.ServerMessage[] loadMessages()
            {
                return new ServerMessage[0];
            }

            public org.dratedor.server.AbstractMailDriver getServer()
            {
                return JavaMailDriver.this;
            }
        };
    }

    public final boolean isPOP3()
    {
        return _pop3;
    }

    public final boolean isIMAP4()
    {
        return !_pop3;
    }

    /**
     * default port for POP3 on un-encrypted communications.
     */
    public int getDefaultPort()
    {
        return 110;
    }

    /**
     * default port for POP3 on encrypted communications.
     */
    public int getDefaultPortSecure()
    {
        return 995;
    }

    /**
     * Called when configuration settings are changed. Driver has been
     * registered as a MessageListener on the application's driver.
     *
     * @param evt
     * @throws org.dratedor.server.MailTransferException
     */
    public void messageChanged(MessageEvent evt)
            throws org.dratedor.server.MailTransferException
    {
        switch (evt.getCommand())
        {
            // On a configuration change the store and session are dropped so the next logon
            // rebuilds them from the new JavaMail properties.
            case 7:
                if (log.isDebugEnabled())
                    log.debug("JavaMailDriver.messageChange resetting internal state for CONFIGURATION change.");
                doLogoff();
                break;
        }
    }

    /**
     * cache application driver for later use and register this driver for
     * mail events.
     */
    private void setupListener()
    {
        jstreet app = jstreet.getInstance();
        ServerDriver driver = app == null ? null : app.getServerDriver();
        // Registration is skipped when there is no main window or it has no server driver yet, so
        // configuration changes then never reach this driver.
        if (driver != null)
            driver.addMessageListener(this);
    }

    /**
     * encapsulates access to JavaMail folders
     */
    class JavaMailPop3Inbox extends ServerFolder
    {
        /** The folder of the last listing, which its messages are downloaded and marked deleted in. */
        private Folder folder;

        JavaMailPop3Inbox(ServerFolder root)
        {
            super(root, FOLDER_NAME);
        }

        /**
         * Closes the folder once after the get, with expunge, so the messages delete() marked are
         * removed together: closing ends the POP3 session, after which the message numbers shift.
         */
        public void close()
        {
            super.close();
            try
            {
                if (folder != null && folder.isOpen()) folder.close(true);
            } catch (MessagingException mx)
            {
                log.error("close failed", mx);
            }
        }

        public AbstractMailDriver getServer()
        {
            return JavaMailDriver.this;
        }

        /**
         * Opens the folder read-only just to count, and always closes it again; on failure it
         * logs, sets status 2 and returns 0.
         */
        public int getMessageCount()
                throws MailTransferException
        {
            Folder folder = null;
            int count = 0;
            try
            {
                folder = _mailStore.getFolder(FOLDER_NAME);
                if (!folder.isOpen()) folder.open(Folder.READ_ONLY);
                count = folder.getMessageCount();
            } catch (MessagingException x)
            {
                log.error("getMessageCount failed", x);
                getServer().setStatus(2);
            } finally
            {
                if (folder != null && folder.isOpen()) try
                {
                    folder.close(true);
                } catch (MessagingException mx)
                {
                    mx.printStackTrace();
                }
            }
            return count;
        }

        public ServerMessage[] loadMessages()
                throws MailTransferException
        {
            ResourceManager rm = ResourceManager.current();
            try
            {
                folder = _mailStore.getFolder(FOLDER_NAME);
                if (!folder.isOpen())
                {
                    // Write access is needed only when retrieved messages will be deleted, since
                    // setting the DELETED flag requires READ_WRITE.
                    if (state().isDeleteRetrievedMessages())
                        folder.open(Folder.READ_WRITE);
                    else
                        folder.open(Folder.READ_ONLY);
                }
                boolean reverse = state().isReverseDownload();
                int count = folder.getMessageCount();
                // Message numbers and sizes come from the raw POP3 LIST reply, not from JavaMail,
                // so info and msgs may differ in length if the reply was cut short.
                MessageInfo[] info = getMessageInfo(folder, count);
                // Null when UIDL is disabled or fetching failed; then per-message UIDs are read
                // from the folder, and isNew falls back to comparing numbers with lastMsg.
                String[] msgUidl = getUIDLs(folder, info);
                Message[] msgs = folder.getMessages();
                // The result array is sized by the LIST reply, not by the folder's message count.
                int totalMsgs = info == null ? 0 : info.length;
                ServerMessage[] res = new ServerMessage[totalMsgs];
                // Actions 4 and 5 bracket the message loop, marking the start and end of a listing
                // for listeners.
                sendEvent(null, 0, 0, 4);
                int msg = 0;
                while (msg < totalMsgs)
                {
                    // check reversed download flag, fix message numbers
                    int messageIndex = reverse ? totalMsgs - 1 - msg : msg;
                    final int messageNr = info[messageIndex].getNumber();
                    final int msgSize = info[messageIndex].getSize();
                    // without UIDL support the UID is read from the folder directly
                    final String id = msgUidl == null ? ((POP3Folder) folder).getUID(msgs[messageIndex]) : msgUidl[messageIndex];
                    final Message srvMsg = msgs[messageIndex];
                    if (progressIndicator != null)
                    {
                        progressIndicator.setUserMessage(rm.getString("reading.msg.n") + (msg + 1) + rm.getString("reading.msg.n2") + msgs.length + "]");
                    }
                    // Each message captures its number, size and UID as finals so later
                    // delete/download calls work after this loop ends.
                    res[msg] = new ServerMessage(this, msgs[messageIndex].getMessageNumber())
                    {
                        public void delete() throws IOException, MailTransferException
                        {
                            Folder folder = null;
                            try
                            {
                                folder = srvMsg.getFolder();
                                if (!folder.isOpen())
                                    folder.open(Folder.READ_WRITE);
                                // The message is fetched again by number because the folder may
                                // have been closed and reopened since listing.
                                Message msg = folder.getMessage(messageNr);
                                msg.setFlag(Flags.Flag.DELETED, true);
                                setDeleted();
                                if (msgUidl != null)
                                {
                                    readUidl.remove(id);
                                }
                                // Deleting an already-seen message shifts later numbers down by
                                // one, so the old-message boundary moves with it.
                                if (messageNr <= lastMsg) lastMsg--;
                            } catch (MessagingException mx)
                            {
                                mx.printStackTrace();
                                JavaMailPop3Inbox.this.getServer().setStatus(6);
                            }
                        }

                        public void download(int action)
                                throws IOException,
                                org.dratedor.server.MailTransferException
                        {
                            boolean doTop = false;
                            int downloadMode = FULL;
                            int linesToFetch = Integer.MAX_VALUE;
                            // Action 3 fetches only a preview and never marks the message read;
                            // action 1 is a normal retrieve subject to the size limit.
                            if (action == 3)
                            {
                                doTop = true;
                                linesToFetch = 50;
                            } else if (action == 1)
                            {
                                downloadMode = getDownloadMode(msgSize);
                            }
                            try
                            {
                                if (!srvMsg.getFolder().isOpen())
                                {
                                    if (state().isDeleteRetrievedMessages())
                                        srvMsg.getFolder().open(Folder.READ_WRITE);
                                    else
                                        srvMsg.getFolder().open(Folder.READ_ONLY);
                                }
                                switch (downloadMode)
                                {
                                    case DONT:
                                        break;
                                    case FULL:
                                        // A zero-size message carries nothing to deliver and is
                                        // removed from the server instead.
                                        if (msgSize == 0)
                                            this.delete();
                                        else
                                        {
                                            JavaMailPop3Inbox.this.sendEvent(((POP3Message) srvMsg).getMimeStream(), messageNr, msgSize, 1);
                                            // Only a normal retrieve with delete-after-retrieve
                                            // removes the message; otherwise it is recorded as
                                            // read and, for action 1, counted as old.
                                            if (action == 1 &&
                                                    state().isDeleteRetrievedMessages())
                                                this.delete();
                                            else
                                            {
                                                if (action != 3)
                                                {
                                                    JavaMailPop3Inbox.this.markAsRead(msgUidl, id);
                                                    if (action == 1)
                                                        lastMsg++;
                                                }
                                            }
                                        }
                                        break;
                                    case TOOBIG:
                                        // Only the headers (top with 0 body lines) are fetched,
                                        // then wrapped with the too-large warning.
                                        InputStream sin = getTooLargeWarningStream(msgSize, ((POP3Message) srvMsg).top(0));
                                        JavaMailPop3Inbox.this.sendEvent(sin, messageNr, msgSize, 1);
                                        JavaMailPop3Inbox.this.markAsRead(msgUidl, id);
                                        break;
                                }
                            } catch (MessagingException mx)
                            {
                                log.error("download failed", mx);
                                JavaMailPop3Inbox.this.getServer().setStatus(6);
                            }
                        }

                        public int getSize() throws IOException, MailTransferException
                        {
                            return msgSize;
                        }

                        protected Headers loadHeaders()
                                throws IOException, MailTransferException
                        {
                            boolean opened = false;
                            try
                            {
                                Headers hdrs = new Headers();
                                if (!srvMsg.getFolder().isOpen())
                                {
                                    srvMsg.getFolder().open(Folder.READ_ONLY);
                                    opened = true;
                                }
                                // The first 100 lines are fetched so the header block is read
                                // without the whole body.
                                hdrs.read(new MimeInputStream(((POP3Message) srvMsg).top(100)));
                                return hdrs;
                            } catch (MessagingException mx)
                            {
                                mx.printStackTrace();
                                return null;
                            } finally
                            {
                                try
                                {
                                    // A folder opened here is closed even after a successful read,
                                    // so later calls must reopen it.
                                    if (opened) srvMsg.getFolder().close(true);
                                } catch (MessagingException mx)
                                {
                                    mx.printStackTrace();
                                }
                            }
                        }

                        public boolean isNew()
                        {
                            if (msgUidl == null)
                            {
                                // Without UIDLs, a message is new only if its number is above the
                                // last seen count.
                                if (messageNr <= lastMsg)
                                    return false;
                            } else
                            {
                                if (readUidl.contains(id))
                                    return false;
                            }
                            return true;
                        }


                        /**
                         * Checks if the messages is larger than the `maximum message size'
                         * to download from a POP3 server.
                         *
                         * @param messageSize the size of the message in bytes
                         * @return how to download the message; FULL if the message is less
                         *         than the maximum (or no maximum was set); or TOOBIG if a
                         *         <i>warn only</i> notification should be sent
                         */
                        private int getDownloadMode(int messageSize)
                        {
                            DriverState state = state();
                            int res = FULL;
                            int maxKiloBytes = state.getMaxKiloBytes();
                            // A limit of zero or less means no limit. Size is truncated to whole
                            // KB, e.g. 2047 bytes counts as 1 KB against the limit.
                            if (maxKiloBytes > 0
                                    && (messageSize / 1024) > maxKiloBytes)
                            {
                                res = TOOBIG;
                            }
                            return res;
                        }

                        private InputStream getTooLargeWarningStream(int msgSize, InputStream sin)
                        {
                            ResourceManager rm = ResourceManager.current();
                            DriverState state = state();
                            int maxKiloBytes = state.getMaxKiloBytes();
                            String warning = rm.getString("max.size.msgh1") + rm.getString("max.size.msg1") +
                                    msgSize + rm.getString("max.size.msg2") + maxKiloBytes * 1024
                                    + rm.getString("max.size.msg3") + rm.getString("max.size.msgh2") + rm.getString("max.size.msg4") +
                                    msgSize + rm.getString("max.size.msg5") + maxKiloBytes * 1024 + rm.getString("max.size.msg6") +
                                    rm.getString("max.size.msgh3");
                            // The sequence is: fixed header text, the original headers, then the
                            // warning body, read as one message stream.
                            Vector v = new Vector(3);
                            v.addElement(new StringBufferInputStream(rm.getString("max.size.hdr")));
                            v.addElement(sin);
                            v.addElement(new StringBufferInputStream(warning));
                            return new SequenceInputStream(v.elements());
                        }

                    };
                    // next message
                    msg++;
                }
                sendEvent(null, 0, 0, 5);
                return res;
            } catch (MessagingException msgx)
            {
                log.error("loadMessages failed", msgx);
                return new ServerMessage[0];
            } catch (IOException iox)
            {
                log.error("loadMessages failed", iox);
                return new ServerMessage[0];
            } finally
            {
                if (folder != null && folder.isOpen())
                    try
                    {
                        // Closing with expunge true removes any messages flagged DELETED during
                        // this listing.
                        folder.close(true);
                    } catch (MessagingException msgex1)
                    {
                        msgex1.printStackTrace();
                    }
            }
        }

        private void markAsRead(String[] msgUidl, String id)
        {
            // Read state is kept only when UIDLs are in use; otherwise lastMsg alone tracks old
            // messages.
            if (msgUidl != null) readUidl.add(id);
        }

        private void sendEvent(InputStream in, int msgNr, int len, int action)
                throws MailTransferException
        {
            MessageWrapper msg = null;
            // A null stream yields an event with no message, as used for the start and end
            // markers.
            if (in != null)
            {
                msg = new MessageWrapper(in);
                msg.setMessageNr(msgNr);
                msg.setLength(len);
            }
            MessageEvent evt = new MessageEvent(this, msg, action);
            sendMessageEvent(evt);
        }


        private String[] getUIDLs(Folder folder, MessageInfo[] msgInfo)
                throws MailTransferException
        {
            if (!state().isUIDLEnabled()) return null;
            ResourceManager rm = ResourceManager.current();
            try
            {
                ArrayList listUidl = new ArrayList();
                FetchProfile fp = new FetchProfile();
                fp.add(UIDFolder.FetchProfileItem.UID);
                // The read set is reloaded from state here, replacing whatever loadSessionData
                // set.
                readUidl = state().getUIDL();
                Message[] msgs = folder.getMessages();
                folder.fetch(msgs, fp);
                // assumption is that UIDs are fetched in same order as messages in 'folder.getMessages()'
                for (int msg = 0; msgs != null && msg < msgs.length; msg++)
                {
                    if (progressIndicator != null)
                    {
                        progressIndicator.setUserMessage(rm.getString("fetching_uidl") + (msg + 1) + rm.getString("of.bracketed") + msgs.length + "]");
                    }
                    MessageInfo.updateID(msgInfo, ((MimeMessage) msgs[msg]).getMessageNumber(), ((POP3Folder) folder).getUID(msgs[msg]));
                    listUidl.add(((POP3Folder) folder).getUID(msgs[msg]));
                }
                // A count mismatch with the LIST reply sets status 5 but the partial UID list is
                // still returned.
                if (listUidl.size() != msgInfo.length)
                    setStatus(5);
                String[] newUidl = new String[listUidl.size()];
                return (String[]) listUidl.toArray(newUidl);
            } catch (Exception ex)
            {
                // POP3 protocol failure
                setStatus(5);
                ex.printStackTrace();
                return null;
            }
        }
    }

    public MessageInfo[] getMessageInfo(Folder folder, int count)
            throws IOException, MailTransferException
    {
        InputStream sin = null;
        int i = 0;
        MessageInfo[] res = new MessageInfo[count];
        MimeInputStream min = null;
        try
        {
            // Each line of the LIST reply becomes one MessageInfo; a line count above count
            // overruns res, and that exception, like any other, is only printed and ends the read
            // early.
            sin = ((POP3Folder) folder).listCommand();
            min = new MimeInputStream(sin);
            String info;
            while ((info = min.readLine()) != null)
            {
                if (log.isDebugEnabled()) log.debug(info);
                res[i++] = new MessageInfo(info);
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        } finally
        {
            if (min != null) try
            {
                min.close();
            } catch (Exception ignore)
            {
            }
        }
        // Fewer lines than expected leaves trailing null entries, flagged with status 5.
        if (res.length != i)
            setStatus(5);
        return res;
    }

    public void doLogoff()
    {
        try
        {
            if (_mailStore != null) _mailStore.close();
        } catch (Exception x)
        {
            x.printStackTrace();
        } finally
        {
            // Clearing the session forces doLogon to build a fresh session and store from the
            // current properties.
            _session = null;
            _mailStore = null;
        }
    }

    /**
     * upcall from driver.<br/>
     * when this method returns, mail store as been opened, ready
     * to list and process messages. message state required for
     * logon is obtained from state().
     *
     * @throws org.dratedor.server.MailTransferException
     */
    public void doLogon()
            throws MailTransferException
    {
        DriverState state = state();
        Properties props = state.getJavaMailProps();
        try
        {
            // The session and store are created once and reused; later logons only reconnect.
            if (_session == null)
            {
                _session = Session.getInstance(props);
                if (state.isDebug())
                {
                    _session.setDebugOut(new PrintStream(new LoggingOutputStream(Logger.getRootLogger(),
                            Level.INFO), true));
                    // The debug flag is added after the session was built from these properties.
                    props.put("mail.debug", "true");
                }
                _mailStore = _session.getStore();
            }
            String host = state.getHost();
            String user = state.getUser();
            String pwd = state.getPassword();
            _mailStore.connect(host, user, pwd);
            setStatus(0);
        } catch (Exception mx)
        {
            mx.printStackTrace();
            // Any failure, including bad credentials, ends as status 9 rather than an exception.
            setStatus(9);
        }
    }

    protected ServerConnection makeServerConnection()
    {
        return new JavaMailServerConnection(this, true, true);
    }

    //-------------------------------------------------------------
    // server enumerator IMPLEMENTATION
    //-------------------------------------------------------------
    public String getDescription()
    {
        return TYPE;
    }

    /**
     * restore read UIDs and old message count from the given state.
     */
    public void loadSessionData(DriverState state)
    {
        if (!ignoreSettings)
        {
            readUidl = state.getUIDL();
            lastMsg = state.getOldMessages();
        }
    }

    public void saveSessionData(DriverState state)
    {
        if (!ignoreSettings)
        {
            state.setUIDL(readUidl);
            state.setOldMessages(lastMsg);
        }
    }


    public ServerFolder getRoot()
    {
        return _root;
    }

    /**
     * download the inbox messages that are accepted for this account.
     *
     * @param action   tells folder how to handle message, delete, extract headers, etc..
     * @param progress UI component used to update application UI with download progress.
     * @throws org.dratedor.server.MailTransferException
     */
    public void getMessages(int action, ProgressIndicator progress)
            throws MailTransferException
    {
        progressIndicator = progress;
        // get data from store and sort into queue using criteria
        ServerMessage[] msg = _inbox.getMessages();
        Folder folder = null;
        try
        {
            for (int i = 0; i < msg.length; i++)
            {
                try
                {
                    // skip deleted messages. after message is processed
                    // by mailer, delete() will be called to mark it for removal
                    // from POP3 server; closing the inbox below removes it.
                    if (msg[i].isDeleted())
                        continue;

                    boolean download = false;
                    // With new-only mode, messages already seen are skipped before the accept
                    // filter is asked.
                    if (!state().isNewMailOnly() || msg[i].isNew())
                        download = true;
                    if (download && !accept(msg[i]))
                        download = false;
                    if (download)
                    {
                        msg[i].download(action);
                    }
                } catch (MailMapException x)
                {
                    // unrecognized message type
                    continue;
                }
            }
        } catch (IOException x)
        {
            log.error("getMessages failed", x);
            setStatus(2);
        } catch (Exception x)
        {
            log.error("Unexpected error in getMessages failed", x);
            setStatus(5);
        } finally
        {
            // The inbox is closed even when a download fails.
            _inbox.close();
        }
    }
}
