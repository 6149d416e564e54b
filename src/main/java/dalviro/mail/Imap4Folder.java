package dalviro.mail;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dratedor.gui.INode;
import org.dratedor.server.AbstractMailDriver;
import org.dratedor.server.MailTransferException;
import org.dratedor.server.MessageEvent;
import org.dratedor.server.MessageWrapper;
import org.dratedor.server.ServerFolder;
import org.dratedor.server.ServerMessage;
import org.dratedor.util.Numbers;

/**
 * The Imap4 implementation of the ServerFolder class.
 */
public class Imap4Folder extends ServerFolder 
{
  private static Logger log = Logger.getLogger(Imap4Folder.class.getName());
  /**
   * Parsed form of one untagged LIST response line. The path is kept either empty or ending in the
   * separator, so path plus name gives the full folder name.
   */
  private class PathName
  {
    private String path; // This does not include name
    private String name;
    private String separator;

    /**
     * Callers pass only lines starting with "* LIST ". Example with separator "/": `* LIST
     * (\HasNoChildren) "/" "INBOX/Sent"` gives path "INBOX/" and name "Sent".
     */
    public PathName(String rec, String pathSeparator)
    {
      int spot1,spot2;  // Spot index variables.
      spot1 = spot2 = -1;
      name = "<unknown>";
      separator = pathSeparator;

      if (rec.toUpperCase().startsWith("* LIST "))
      {
        rec = rec.substring(7).trim();
        spot1 = rec.indexOf('(');
        spot2 = rec.indexOf(')');
        // The flag list is cut out first so its parentheses and spaces cannot be taken for the
        // tokens that follow.
        if ((spot1 >= 0) && (spot2 > spot1))
          rec = rec.substring(0,spot1) + rec.substring(spot2+1).trim();
        // Assumes at least four characters remain once the flags are removed. A leading NIL means
        // the rest of the line is the name and the path is empty.
        if (rec.substring(0,4).equalsIgnoreCase("NIL "))
        {
          name = rec.substring(4).trim();
          path = "";
        }
        else
        {
          // The first token, quoted or space-delimited, is taken as the path. spot1 marks the
          // opening quote, or is -1 for an unquoted token, so substring(spot1+1, spot2) works for
          // both.
          spot1 = 0; // Folder path is first
          if (rec.charAt(spot1) == '"')
            spot2 = rec.indexOf('"',spot1+1);
          else
          {
            spot1 = -1;
            spot2 = rec.indexOf(' ');
          }
          if (spot2 > spot1)
          {
            path = rec.substring(spot1+1,spot2);
            rec = rec.substring(spot2+1).trim();
            spot1 = 0; // Name is next
            if (rec.charAt(spot1) == '"')
              spot2 = rec.indexOf('"',spot1+1);
            else
            {
              spot1 = -1;
              spot2 = rec.indexOf(' ');
              // An unquoted name may run to the end of the line.
              if (spot2 < 0)
                spot2 = rec.length();
            }
            name = rec.substring(spot1+1,spot2);
          }
        }
      }

      // Process the path and name to place subdirectories into path.

      path = path.replace('"',' ').trim();
      // A path equal to the separator becomes empty here, so top-level entries end up with an
      // empty path.
      if (path.startsWith(separator))
        path = path.substring(separator.length());
      if (path.length() > 0)
      {
        // Lets path and name be joined without adding a separator.
        if (!path.endsWith(separator))
          path += separator;
      }
      name = name.replace('"',' ').trim();
      // Check for subfolders. If there are subfolders, they go into the path.
      spot1 = name.lastIndexOf(separator);
      // Everything up to and including the last separator in the name moves into the path, leaving
      // name as the last component.
      if (spot1 >= 0)
      {
        path += name.substring(0,spot1+1); // Include the separator.
        name = name.substring(spot1+1);
      }
      if (log.isDebugEnabled()) 
        log.debug("PathName(): path is [" + path + "] and name is [" + name
            + "].");
    }

    /** 
     * Return the folder/subfolder name.
     * @return a String.
     */
    public String getName() { return name; }
    /** 
     * Return the folder path.
     * @return a String.
     */
    public String getPath() { return path; }
    /**
     * Return the full folder path and name.
     * @return a String.
     */
    public String getPathName() { return path + name; }
  }

  /**
   * Filled only on the root folder by loadChildren. An entry taken by a folder is set to null, so
   * each LIST entry gets at most one parent.
   */
  private Vector folderList;
  
  static final int READ_WRITE = 0;
  static final int READ_ONLY = 1;

  private Imap4 imap;
  private String path;
  private boolean readonly;
  private boolean open;
  /**
   * These counters come from the untagged lines of the last SELECT or EXAMINE. close() and
   * forceClosed() reset them to 0.
   */
  private int msgs;
  private int recent;
  /**
   * Holds the number from [UNSEEN n], returned by getUnseenStart().
   */
  private int unseen;
  /**
   * Set only after a successful load, so a failed LIST is retried on the next getChild or
   * getChildCount call.
   */
  private boolean childrenLoaded;

  /**
   * Constructor required for Imap4Folder instances.
   * @param imap The Imap4 instance this folder belongs to.
   * @param parent The parent Imap4Folder for this instance.
   */
  public Imap4Folder(Imap4 imap,Imap4Folder parent)
  {
    this(imap, parent, "", "");
  }

  /**
   * Constructor required for Imap4Folder instances.
   * @param imap The Imap4 instance this folder belongs to.
   * @param parent The parent Imap4Folder for this instance.
   * @param path The path of this folder.
   * @param name The name of this folder.
   */
  public Imap4Folder(Imap4 imap,Imap4Folder parent,String path,String name)
  {
    // Double quotes become spaces and are trimmed off, since names are later wrapped in quotes in
    // IMAP commands.
    super(parent, name.replace('"',' ').trim());
    this.path = path.replace('"',' ').trim();
    this.imap = imap;
  }

  /**
   * Return the number of folders contained in this one. For Imap4folder
   * instances this will cause subfolders to be loaded if not already
   * loaded, then the superclass method is called.
   * @return an integer, the number of folders this one contains.
   */
  @Override /** from ServerFolder */
  public synchronized int getChildCount()
  {
    // Subfolders are loaded lazily on first access.
    if (!childrenLoaded)
      loadChildren();
    return super.getChildCount();
  }

  /**
   * Return the subfolder of this folder at the specified index.
   * @param i The integer index of the subfolder.
   * @return the subfolder as an INode.
   */
  @Override /** from ServerFolder */
  public synchronized INode getChild(int i)
  {
    if (!childrenLoaded)
      loadChildren();
    return super.getChild(i);
  }

  /**
   * Return true if the folder is currently open, otherwise false.
   * @return a boolean.
   */
  public boolean isOpen() { return (open); }

  /**
   * Set the path of the folder.
   * @param path aString.
   */
  public void setPath(String path) { this.path = path; }
  /**
   * Return the path of the folder or "" if it is a first-level folder.
   * @return a String.
   */
  public String getPath() { return this.path; }
  /**
   * Return the full path name of this folder.
   * @return a String containing the full path name.
   */
  public String getPathName() { return this.path + getName(); }

  /**
   * Return the message count for the folder. The folder is opened first;
   * if that fails, the server status is changed.
   * @return An integer message count of the messages in the folder.
   */
  @Override /** from ServerFolder */
  public int getMessageCount() throws MailTransferException
  {
    // Issues SELECT on every call. On failure the error is logged and the server status is set.
    // The last known count (0 after a close) is then returned instead of throwing.
    try { open(); }
    catch (Imap4Exception x)
    {
      log.error("getMessageCount failed", x);
      this.getServer().setStatus(2);
    }
    return (msgs);
  }

  /**
   * Return the number of new messages in the folder.
   * @return an integer with the count of new messages in the folder.
   */
  @Override
  public int getNewCount() { return recent; }

  /**
   * Returns null when msgCount is 0, otherwise an array of msgCount entries. Slots with no
   * matching FETCH line stay null, and so do all slots when the command fails.
   */
  private String[] getUIDs(int msgCount)
  {
    if (msgCount == 0)
      return null;
    if (log.isDebugEnabled()) 
      log.debug("getUIDs(" + msgCount + ")");
    String[] uids = new String[msgCount];
    Imap4Cmd cmd = null;
    imap.setText("Fetching UIDs for folder [" + getPathName() + "]...");
    cmd = imap.issueCmd("FETCH 1:" + msgCount + " UID");
    if (cmd.getResult() == 1)
    {
      for(int i = 0; i < cmd.getSize(); i++)
      {
        String line = cmd.get(i);
        if (log.isDebugEnabled()) 
          log.debug(line);
        // Example: "* 3 FETCH (UID 1042)" gives pos 3 and index 2. The UID starts 12 characters
        // after pos, past " FETCH (UID ", yielding "1042".
        int pos = line.indexOf(" FETCH (UID");
        if (pos > 0)
        {
          // Take the index from the response line rather than from i.
          int index = Numbers.intValue(line.substring(2,pos)) - 1;
          // Sequence numbers outside 1..msgCount are ignored rather than stored.
          if ((index < 0) || (index >= uids.length))
            continue;
          int pos2 = line.indexOf(")");
          if (pos2 > pos)
            uids[index] = line.substring(pos + 12,pos2);
          else
            uids[index] = "***ERROR***";
          if (log.isDebugEnabled()) 
            log.debug("The UID for message " + index + " is " + uids[index]);
        }
      }
      imap.setText("UIDs fetched.");
    }
    return(uids);
  }

  public int getUnseenStart()           { return(unseen); }

  /**
   * Open the folder read/write.
   * @return true if the open succeed, otherwise false.
   */
  private boolean open() throws Imap4Exception { return( open(READ_WRITE) ); }

  /**
   * Open the folder in the specified mode.
   * @param mode An integer representing the open mode.
   * @return true if the open succeed, otherwise false.
   */
  private boolean open(int mode) throws Imap4Exception
  {
    if (log.isDebugEnabled()) 
      log.debug("open(" + mode + "):");
    // The return value is only ever true; a failed SELECT or EXAMINE throws Imap4Exception
    // instead.
    boolean ret_code = false;
    Imap4Cmd cmd = null;
    imap.setText("Opening folder [" + getPathName() + "]...");
    // SELECT opens read/write, EXAMINE read-only.
    if (mode == READ_WRITE)
    {
      cmd = imap.issueCmd("SELECT \"" + getPathName() + "\"");
    }
    else
    {
      cmd = imap.issueCmd("EXAMINE \"" + getPathName() + "\"");
    }
    if (log.isDebugEnabled()) 
      log.debug("Command result is "+ cmd.getResult());
    if (cmd.getResult() == 1)
    {
      // Counters are not cleared before parsing, so a value the server does not report keeps its
      // previous value.
      for(int i = 0; i < cmd.getSize(); i++)
        parseOpenRecord(cmd.get(i));
      open = true;
      ret_code = true;
      imap.setText("Folder is open.");
    }
    else
      throw new Imap4Exception(cmd.getResponse());
    return (ret_code);
  }

  /**
   * Updates msgs, recent or unseen from one untagged line. Other lines are ignored, and a number
   * that fails to parse leaves the previous value.
   */
  private void parseOpenRecord(String txt)
  {
    int spot;

    if (log.isDebugEnabled()) 
      log.debug("parseOpenRecord(" + txt + "): folder is " + getName());

    txt = txt.trim().toUpperCase();    
    if (txt.endsWith("EXISTS"))
    {
      // Example: "* 17 EXISTS" drops "* " and the six-character keyword, leaving "17".
      txt = txt.substring(2).trim();
      txt = txt.substring(0,txt.length()-6).trim();
      try  // NumberFormat error can occur here.
      { msgs = Integer.valueOf(txt);   // Has "* nnnn EXISTS" format
        if (log.isDebugEnabled()) 
          log.debug("There are " + msgs + " messages in the folder.");
      }
      catch(NumberFormatException x)  { 
        log.error("parseOpenRecord error on "+ txt, x);
      }
    }
    else if (txt.endsWith("RECENT"))
    {
      txt = txt.substring(2).trim();
      txt = txt.substring(0,txt.length()-6).trim();
      try  // NumberFormat error can occur here.
      { recent = Integer.valueOf(txt); // Has * nnnn RECENT format
        if (log.isDebugEnabled()) 
          log.debug("There are " + recent + " recent messages in the folder.");
      }
      catch(NumberFormatException x)  { }
    }
    else if (txt.indexOf("[UNSEEN ") > 0)
    {
      // Example: "* OK [UNSEEN 5] FIRST UNSEEN" leaves "5] FIRST UNSEEN" after the 8-character
      // marker, then "5".
      spot = txt.indexOf("[UNSEEN ");
      txt = txt.substring(spot + 8);
      spot = txt.indexOf(']');
      if (spot > 0)
      {
        txt = txt.substring(0,spot).trim();
        try // NumberFormat error can occur here.
        { unseen = Integer.valueOf(txt);
          if (log.isDebugEnabled()) 
            log.debug("There are " + unseen + " unseen messages in the folder.");
        }
        catch(NumberFormatException x)  {  }
      }
    }
  }

  /**
   * Close this folder.
   */
  @Override
  public void close()
  {
    // Local state is reset only when the server accepts CLOSE, but the superclass close runs
    // either way.
    Imap4Cmd cmd = imap.issueCmd("CLOSE");
    if (cmd.getResult() == 1)
    {
      open = false;
      unseen = recent = msgs = 0;
      imap.setText("Folder " + getName() + " was closed.");
    }
    super.close();
  }

  /**
   * Force the folder params to be reinitialized when there's a disconnect.
   */
  public void forceClosed()
  {
      // No command is sent, since this is used when the connection is gone.
      open = false;
      unseen = recent = msgs = 0;
      imap.setText("Folder " + getName() + " was forced to be closed.");
  }

  @Override
  /** from ServerFolder */
  public ServerMessage[] loadMessages() throws MailTransferException
  {
    if (log.isDebugEnabled()) 
      log.debug("loadMessages():");
    // Message numbers run from 1 to the count. The UID array is null only when the count is 0, and
    // then the loop does not run.
    Imap4Message[] msg = new Imap4Message[getMessageCount()]; // Opens the mailbox
    if (log.isDebugEnabled()) 
      log.debug("The " + getName() + " folder has " + msg.length + " messages.");
    // Load the uids here instead of in the Imap4Message class.
    String uids[] = getUIDs(msg.length);
    for(int i = 0; i < msg.length; i++)
    {
      // msgNumber ranges from 1 to msg.length
      msg[i] = new Imap4Message(this, i + 1, uids[i]);
    }
    return (msg);
  }

  /**
   * Issue an Expunge command to remove deleted messages, then refresh
   * the folder.
   * @return <Code>true</Code> if operation is successful.
   */
  public boolean removeMessages() throws Imap4Exception
  {
    boolean ret_code = false;
    Imap4Cmd cmd = null;

    imap.setText("Removing messages from folder [" + getPathName() + "]...");
    // refresh() follows because EXPUNGE renumbers the remaining messages.
    cmd = imap.issueCmd("EXPUNGE");
    if (cmd.getResult() == 1)
    {
      ret_code = true;
      imap.setText("Messages were removed.");
      refresh();
    }
    else
    {
      imap.setText("Message removal failed.");
      throw new Imap4Exception(cmd.getResponse());
    }
    return (ret_code);
  }

  /**
   * Create a new folder with this folder as the parent.
   * @param name The name for the new folder.
   * @return the created folder as an ServerFolder instance.
   */
  @Override
  public ServerFolder createFolder(String name) throws Imap4Exception
  {
    Imap4Folder folder = null;
    Imap4Cmd cmd = null;
    String parentFolder = getPathName();

    imap.setText("Creating folder [" + name + "] in [" + parentFolder + "]...");
    String cmdStr = "CREATE \"";
    // Top-level folders are created without a separator prefix.
    if (parentFolder.length() > 0)
      cmdStr += parentFolder + imap.getSeparator();
    cmdStr += name + "\"";
    cmd = imap.issueCmd(cmdStr);
    if (cmd.getResult() == 1)
    {
      // The path of a folder ends with the separator, as the paths read from LIST do.
      folder = new Imap4Folder(imap, this,
          (parentFolder.length() > 0) ? parentFolder + imap.getSeparator() : "", name);
      imap.setText("Folder [" + name + "] was created successfully.");
    }
    else
    {
      imap.setText("Folder creation failed.");
      throw new Imap4Exception(cmd.getResponse());
    }
    return (folder);
  }

  private Vector getFolderList() { return folderList; }

  private void loadChildren()
  {
    try {
      // The root folder has an empty path and name. Only it issues LIST; its subfolders use the
      // entries it saved.
      if ((path.length() == 0) && (getName().length() == 0))
      {
        // Lists every mailbox in one call so the whole tree is parsed once.
        Imap4Cmd cmd = imap.issueCmd("LIST \"\" \"*\"");
        if (cmd.getResult() == 1)
        {
          // folderList only applies to the root folder; subfolders take
          // their entries from it.
          folderList = new Vector(cmd.getSize());
          for(int i = 0; i < cmd.getSize(); i++)
          {
            String res = cmd.get(i);
            if (res.toUpperCase().startsWith("* LIST "))
              folderList.addElement(new PathName(res, imap.getSeparator()));
          }
          
          // Now find the top level folders.
          for (int i = 0; i < folderList.size(); i++)
          {
            PathName folder = (PathName)folderList.elementAt(i);
            String path = folder.getPath();
            String name = folder.getName();

            if (log.isDebugEnabled()) 
              log.debug("Checking " + folder.getPathName());
            // PathName strips a leading separator, so a top-level entry normally has an empty
            // path.
            if ((path.length() == 0) || (path.equals(imap.getSeparator())))
            {                            // Folder is top level
              if (name.indexOf(imap.getSeparator()) < 0)
              {
                if (log.isDebugEnabled()) 
                  log.debug("Folder [" + path + "] " + name);
  
                new Imap4Folder(imap, this, path, name);
                // Now that it's loaded, remove it from our list.
                folderList.setElementAt(null, i);
              }
            }
          }
          childrenLoaded = true;
        }
        else
          throw new Imap4Exception(cmd.getResponse());
      }
      else
      {
        String parent = getPathName();
        if (log.isDebugEnabled()) 
          log.debug("Folder " + parent);
        // Requires the root to have loaded its children already; before that its list is null.
        Vector folderList = ((Imap4Folder)imap.getRoot()).getFolderList();

        for (int i = 0; i < folderList.size(); i++)
        {
          PathName folder = (PathName)folderList.elementAt(i);
          if (folder != null)
          {
            String path = folder.getPath();
            String name = folder.getName();
            String pathName = folder.getPathName();
            if (log.isDebugEnabled()) 
              log.debug("Testing " + pathName + " (" + pathName.lastIndexOf(imap.getSeparator()) + ")");
            // Example with separator "/" and parent "INBOX": "INBOX/Sent" has its last separator
            // at index 5, the parent's length, so it matches. "INBOX/Sent/Old" does not match, nor
            // does "INBOXES/Draft".
            if (pathName.startsWith(parent))
            {
              // Subdirectories of this directory should be the path with one more separator add
              if (pathName.lastIndexOf(imap.getSeparator()) == parent.length())
              {
                if (log.isDebugEnabled()) 
                  log.debug("Subfolder [" + path + "] " + name);
                new Imap4Folder(imap, this, path, name);
                folderList.setElementAt(null, i); // Now remove it from the list
              }
            }
          }
        }
        childrenLoaded = true;
      }
    } catch (Imap4Exception x) {
      // Errors are only logged. childrenLoaded stays false, so the next access retries.
      log.error("loadChildren error "+ x, x);
    }
  }

  /**
   * Delete this folder. Note that all the messages in the folder will be
   * deleted and will not be able to be recovered.  It is the responsibility of
   * the mailer to notify the user of the permenancy of this action.
   */
  @Override
  public void delete() throws Imap4Exception
  {
    imap.setText("Deleting folder [" + getPathName() + "]...");
    Imap4Cmd cmd = imap.issueCmd("DELETE \"" + getPathName() + "\"");
    if (cmd.getResult() != 1)
    {
      open = false;
      unseen = recent = msgs = 0;
      imap.setText("Folder delete failed.");
      throw new Imap4Exception(cmd.getResponse());
    }
  }

  /**
   * Rename the folder.
   * @param name The new name for the folder.
   */
  @Override
  public void rename(String name) throws Imap4Exception
  {
    imap.setText("Renaming folder [" + getName() + " to " + name + "]...");
    // The new name keeps the current path, so the folder is renamed in place and not moved.
    Imap4Cmd cmd = imap.issueCmd("RENAME \"" + getPathName() + "\" \"" + getPath() + name + "\"");
    if (cmd.getResult() == 1)
       setName(name);
    else
    {
      imap.setText("Rename failed.");
      throw new Imap4Exception(cmd.getResponse());
    }
  }

  /** 
   * Subscribe this folder.
   */
  public void subscribe() throws Imap4Exception
  {
    imap.setText("Subscribing folder [" + getPathName() + "]...");
    Imap4Cmd cmd = imap.issueCmd("SUBSCRIBE \"" + getPathName() + "\"");
    if (cmd.getResult() != 1)
    {
      imap.setText("Subscribe failed.");
      throw new Imap4Exception(cmd.getResponse());
    }
  }

  /**
   * Unsubscribe this folder.
   */
  public void unsubscribe() throws Imap4Exception
  {
    imap.setText("Unsubscribing folder [" + getPathName() + "]...");
    Imap4Cmd cmd = imap.issueCmd("UNSUBSCRIBE \"" + getPathName() + "\"");
    if (cmd.getResult() != 1)
    {
      imap.setText("Unsubscribe failed.");
      throw new Imap4Exception(cmd.getResponse());
    }
  }

  public void append(String[] text) throws Imap4Exception
  {
    imap.setText("Appending to folder [" + getPathName() + "]...");
    StringBuffer sb = new StringBuffer(1024);

    // The command line and each message line end in CRLF.
    sb.append("APPEND \"").append(getPathName()).append("\"\r\n");
    for(int i = 0; i < text.length; i++)
      sb.append(text[i]).append("\r\n");
    Imap4Cmd cmd = imap.issueCmd(sb.toString());
    if (cmd.getResult() != 1)
    {
      imap.setText("Message Append failed.");
      throw new Imap4Exception(cmd.getResponse());
    }
  }

  /**
   * Copy the specified messages to the destFolder. 
   * @param selection An int[] with the numbers of the messages to be copied.
   * @param destFolder The ServerFolder to receive the messages.
   * @return <Code>true</Code> if operation is successful.
   */
  @Override
  public boolean copyMessages(int[] selection,ServerFolder destFolder)
    throws IOException, Imap4Exception
  {
    // A destination that is not an Imap4Folder throws ClassCastException.
    return(copyMessages(selection, (Imap4Folder)destFolder));
  }

  /**
   * Copy the specified messages to the nfolder. 
   * @param selection An int[] with the numbers of the messages to be copied.
   * @param nfolder The Imap4Folder to receive the messages.
   * @return <Code>true</Code> if operation is successful.
   */
  public boolean copyMessages(int[] selection, Imap4Folder nfolder)
    throws Imap4Exception
  {
    if (log.isDebugEnabled()) 
      log.debug("copyMessages: copy " + selection.length + " messages to folder " + nfolder.getPathName());
    if (selection.length == 1)
      imap.setText("Copying [1] message to folder [" + nfolder.getPathName() + "]...");
    else
      imap.setText("Copying [" + selection.length + "] messages to folder [" + nfolder.getPathName() + "]...");

    StringBuffer sb = new StringBuffer(1024);
    sb.append("COPY");
    String sep = " ";

    // Example: selection {3, 5, 9} to "INBOX/Sent" sends COPY 3,5,9 "INBOX/Sent".
    for (int i = 0; i < selection.length; i++)
    {
      sb.append(sep).append(selection[i]);
      sep = ",";
    }

    String name = nfolder.getPathName();
    sb.append(" \"").append(name).append('"');

    Imap4Cmd cmd = imap.issueCmd(sb.toString());
    if (cmd.getResult() != 1)
    {
      imap.setText("Message copy failed.");
      throw new Imap4Exception(cmd.getResponse());
    }
    else
      imap.setText("Message copy was successful.");
    // Only ever returns true; failure is reported by the exception.
    return (true);
  }

  public int[] getNewMessages() throws Imap4Exception
  {
    int[] msgs = null;

    imap.setText("Retrieving new messages from folder [" + getPathName() + "]...");
    Imap4Cmd cmd = imap.issueCmd("SEARCH RECENT");
    if (cmd.getResult() == 1)
    {
      msgs = parseMsgIndexes(cmd);
      imap.setText("Retrieve succeeded.");
    }
    else
    {
      imap.setText("Retrieve failed.");
      throw new Imap4Exception(cmd.getResponse());
    }
    return (msgs);
  }

  public int[] getUnseenMessages() throws Imap4Exception
  {
    int[] msgs = null;

    imap.setText("Retrieving unseen messages from folder [" + getPathName() + "]...");
    Imap4Cmd cmd = imap.issueCmd("SEARCH NOT SEEN");
    if (cmd.getResult() == 1)
    {
      msgs = parseMsgIndexes(cmd);
      imap.setText("Retrieve succeeded.");
    }
    else
    {
      imap.setText("Retrieve failed.");
      throw new Imap4Exception(cmd.getResponse());
    }
    return (msgs);
  }

  public int[] search(String str) throws Imap4Exception
  {
    int[] msgs = null;

    imap.setText("Searching folder [" + getPathName() + "]...");
    // str is sent unchanged, so the caller must supply valid IMAP search criteria.
    Imap4Cmd cmd = imap.issueCmd("SEARCH " + str);
    if (cmd.getResult() == 1)
    {
      msgs = parseMsgIndexes(cmd);
      imap.setText("Search succeeded.");
    }
    else
    {
      imap.setText("Search failed.");
      throw new Imap4Exception(cmd.getResponse());
    }
    return (msgs);
  }

  /**
   * Collects the numbers from every "* SEARCH" line, skipping the "*" and "SEARCH" tokens and any
   * non-numeric token. Example: "* SEARCH 2 7 11" gives {2, 7, 11}. No match gives an empty array,
   * never null.
   */
  private int[] parseMsgIndexes(Imap4Cmd cmd)
  {
    Vector v = new Vector();
    StringTokenizer tok;
    String str = null;

    for(int i = 0; i < cmd.getSize(); i++)
    {
      str = cmd.get(i);
      if (str.toUpperCase().startsWith("* SEARCH"))
      {
        tok = new StringTokenizer(str);
        tok.nextToken();
        tok.nextToken();
        while (tok.hasMoreTokens())
        {
          try { v.addElement(Integer.valueOf(tok.nextToken())); }
          catch (NumberFormatException x) { }
        }
      }
    }
    int[] msgs = new int[v.size()];
    for(int i = 0; i < v.size(); i++)
      msgs[i] = ((Integer)v.elementAt(i)).intValue();
    return (msgs);
  }

  /**
   * Getter method for the mailer. 
   * @return The AbstractMailDriver this folder belongs to.
   */
  @Override
  public AbstractMailDriver getServer() { return (imap); }

  /**
   * With a null stream the event carries a null message.
   */
  void sendEvent(InputStream in, int msgNr, int type, int action)
    throws MailTransferException
  {
    MessageWrapper msg = null;
    if (in != null)
    {
      msg = new MessageWrapper(in);
      msg.setLength(type);
    }
    MessageEvent evt = new MessageEvent(this, msg, action);
    imap.sendMessageEvent(evt);
  }
}
