package dalviro.mailer;

import java.awt.Frame;
import java.awt.Label;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

import org.dratedor.dialogs.OKDialog;
import org.dratedor.util.ResourceManager;
import org.dratedor.util.Util;
import org.dratedor.util.Version;

/**
 * A class for downloading files through FTP or HTTP
 */
public class DownloadFile implements Runnable
{
   private final static ResourceManager rm = ResourceManager.current();

   // The maximum number of times to attempt to connect to a server.
   final static int MAX_RECONNECT  = 2;

   /** The maximum number of times to attempt to download the file. */
   final static int MAX_RETRY      = 1;

   /** Checking for an http host timeout. */
   final static int TIME_OUT       = 1;

   /** Checking for a host termination signal. */
   final static int SIGNAL         = 2;

   // The userid to ftp with.
   private String userid;

   // The password to ftp with.
   private String password;

   // The server to downloading from.
   private String server;

   // The filename on the server.
   private String hostFile;

   // The redirect location from the HTTP server.
   private String httpLocation;

   // The filename locally.
   private File localFile;

   // True if ftp.
   private boolean isFtp;

   // True if http.
   private boolean isHttp;

   // If the thread is running.
   private boolean isRunning;

   // The label for showing text
   private Label textLabel;

   // The http result code returned from the HTTP server.
   private int httpRc;

   // Port to use for FTP downloading (usually 21).
   private int ftpPort;

   // Port to use for HTTP downloading (usually 80).
   private int httpPort;

   // Wait time for connect.
   private int connectTime;

   // Wait time for data from host.
   private int idleTime;

   // If waiting for data from host.
   private int waitstate;

   // For communicating with the server.
   private Socket socket;
   private BufferedReader in;
   private DataOutputStream out;

   // For getting the file from the host.
   private FileOutputStream fout;
   private BufferedWriter httpOut;

   // The thread used in getting the file.
   private Thread downloadfilerun;

   // The parent dialog.
   private InternetDownload dialog;

   // The parent frame.
   private Frame frame;

   /**
     * Defines the thread
     */
   private class GetFileThread extends Thread
   {
      // If we are to keep going.
      public boolean go;
      public FileToDownload file;
      private Socket ds;
      private boolean useHttp;

      /**
        * Constructor
        * @param ftd The file to download.
        */
      GetFileThread(FileToDownload ftd)
      {
         super("GetFileThread");
         setDaemon(true);
         go = true;
         file = ftd;
         if (!"ftp".equals(file.getProtocol())) {
            useHttp = true;
         }
      }

      public void setSocket(Socket ds) {
         this.ds = ds;
      }

      /**
        * Gets the file using a different thread so that it can do a
        * thread.join(time) to detect if the ftp timed out.
        */
      public void run()
      {
         setPriority(Thread.NORM_PRIORITY);
         if (useHttp) {
            getFileHttp(this);
         }
         else {
            getFile(this, ds);
         }
      }
   }

   /**
     * Create a DownloadFile object to use for downloading.
     */
   DownloadFile(Frame frame, InternetDownload dialog)
   {
      this.frame = frame;
      this.dialog = dialog;
   }

   /** Sets the ftp port. */
   public void setFtpPort(int port) { ftpPort = port; }

   /** Sets the http port. */
   public void setHttpPort(int port) { httpPort = port; }

   /** Sets the connect wait time in seconds. */
   public void setConnectTime(int time) { connectTime = time; }

   /** Sets the wait time in seconds for data from the host. */
   public void setIdleTime(int time) { idleTime = time; }

   /**
     * Sets the server to try.
     * @param server The server to download from.
     */
   public void setHost(String server) { this.server = server; }

   /**
     * Sets the host file to down load.
     * @param hostfile The name of the file to retrieve on the host.
     */
   public void setHostFile(String hostfile) { hostFile = hostfile; }

   /**
     * Sets the file to download to.
     * @param localfile The local name of the file to hold the
     *                  downloaded file.
     */
   public void setLocalFile(String localfile)
   {
      localFile = new File(localfile);
   }

   /**
     * Sets the userid to FTP with.
     */
   public void setFtpUserid(String userid) { this.userid = userid; }

   /**
     * Sets the password to FTP with.
     */
   public void setFtpPassword(String password)
   {
      this.password = password;
   }

   /**
     * Sets the text label to use
     */
   public void setTextLabel(Label textLabel) { this.textLabel = textLabel; }

   /**
     * sets up to ftp the file
     */
   public void setFtp() { isFtp = true; isHttp = false; }

   /**
     * sets up to http the file
     */
   public void setHttp()
   {
      isFtp = false;
      isHttp = true;
   }

   /**
     * Returns if the thread is running or not.
     * @return True if it is running, otherwise, false.
     */
   public boolean isRunning() { return isRunning; }

   /**
     * If there is a text label to write on, this writes the text
     * passed on it.
     */
   public void setText(String text)
   {
      if (textLabel != null) {
         textLabel.setText(text);
      }
   }

   /** Returns the text set in the label, if it has one. */
   public String getText()
   {
      if (textLabel != null) {
         return textLabel.getText();
      }
      return "";
   }

   /**
     * If it is waiting for the host or waiting for it to die.
     */
   synchronized void setWaitState(int val) { waitstate = val; }

   /**
     * Halts the downloading.
     */
   public void halt()
   {
      // Only clears the flag; the download threads check it between steps and reads, so a blocked
      // read ends only when it returns or times out.
      isRunning = false;
      setText(rm.getString("download.halt"));
   }

   /**
     * This is used to display error messages.
     */
   private void sayMessage(String text) { new OKDialog(frame, text); }

   /**
     * Starts the downloading of the files.
     */
   public void start()
   {
      isRunning = true;
      setText(rm.getString("download.file"));
      downloadfilerun = new Thread(this, "DownloadFile");
      downloadfilerun.start();
   }

   /**
     * Carries out the downloading of the file
     */
   public void run()
   {
      // completed is called after either download path finishes, whether it succeeded, failed or
      // was halted.
      if (isHttp) downloadHttpFile();
      else if (isFtp) downloadFtpFile();
      if (!isRunning) {
         setText(rm.getString("download.halted"));
      }
      dialog.completed();
   }

   /**
     * http downloads the file
     */
   public void downloadHttpFile()
   {
      FileToDownload file = new FileToDownload(server, hostFile, httpPort);
      if (isRunning) getHttpFile(file);
   }

   /**
     * ftp downloads the file.
     */
   public void downloadFtpFile()
   {
      FileToDownload file = new FileToDownload(server, hostFile, ftpPort);
      if (isRunning && accessFtp(file.getServer(), file.getPort())) {
         if (setHostFileType()) {
            getFtpFile(file);
         }
      }
   }

   /**
     * Set the file type on the server to binary
     */
   public boolean setHostFileType()
   {
      boolean ret_code = true;
      try {
         // Binary type keeps the file bytes unchanged in transfer.
         String text = "type i";
         setText(rm.getString("download.binary"));
         String srvline = sendCommand(text);
         if (srvline == null) {
            sayMessage(rm.getString("download.type"));
            ret_code = false;
         }
      }
      catch (IOException e) {
         sayMessage(rm.getString("error")+": "+e);
         ret_code = false;
      }
      return ret_code;
   }

   /**
     * Returns the host file
     * @return True if successful, otherwise, false.
     */
   public boolean getFtpFile(FileToDownload file)
   {
      boolean ret_code = true;
      String text = null;
      // Have to open up a listener and issue the PORT command. Then
      // once the RETR command is issued, there will be a new socket
      // connection created by the ftp server to the PORT value, and
      // we accept that socket.
      ServerSocket ls = null;
      Socket ds = null;
      try {
         setText(rm.getString("download.retrieve")+file.getFile());
         // Delete the old file.
         if (localFile.exists()) localFile.delete();
         ls = GetListenSocket();
         if (!IssuePortCommand(socket, ls)) {
            ls.close();
            ls = null;
            ret_code = false;
            sayMessage(rm.getString("download.port"));
         }
         else if (isRunning) {
            text = sendCommand("RETR "+file.getFile());
            if (text != null) {
               // 150 means the server is about to open the data connection; only then is accept
               // called, otherwise it would block with no connection coming.
               if (!text.startsWith("150")) {
                  sayMessage(rm.getString("download.err.file")+text);
                  ret_code = false;
               }
               else {
                  // accept waits at most idleTime seconds for the server to connect back to the
                  // PORT address; a timeout leaves ds null.
                  ls.setSoTimeout(idleTime*1000);
                  try {
                     ds = ls.accept();
                  }
                  catch (SocketTimeoutException e) {
                     ds = null;
                  }
                  if (ds == null) {
                     sayMessage(rm.getString("download.err.data"));
                     ret_code = false;
                  }
               }
            }
            else {
               sayMessage(rm.getString("download.err.retr"));
               ret_code = false;
            }
            // The listener is closed after one accepted connection; the data socket stays open.
            ls.close();
         }
         if (isRunning && ds != null) {
            GetFileThread thread = new GetFileThread(file);
            thread.setSocket(ds);
            fout = null;
            thread.go = true;
            try {
               thread.start();
               while (isRunning && thread.go && ret_code) {
                  setWaitState(TIME_OUT);
                  thread.join(idleTime*1000);
                  if (thread.go && waitstate == TIME_OUT) {
                     thread.stop();
                     sayMessage(rm.getString("download.err.host"));
                     // The watchdog re-arms TIME_OUT before each wait; getFile resets it to SIGNAL
                     // on every read, so a transfer that produces no data for idleTime seconds
                     // leaves TIME_OUT set and is stopped here.
                     ret_code = false;
                  }
               }
               ds.close();
            }
            catch (InterruptedException e)
            {
               sayMessage(rm.getString("error")+": "+e);
               ret_code = false;
            }
            ds.close();
            if (fout != null) fout.close();
            if (ret_code) GetStrWait(idleTime, true);
         }
      }
      catch (IOException e) {
         sayMessage(rm.getString("error")+": "+e);
         ret_code = false;
      }
      return ret_code;
   }

   /**
     * Gets the file.
     */
   public void getFile(GetFileThread thread, Socket s)
   {
      int bytes = 0;
      int cnt = 0;
      long total = 0;
      byte[] buffer = new byte[2048];
      if (isRunning) setText(rm.getString("download.bytes")+total);
      try {
         InputStream data_in = new BufferedInputStream(s.getInputStream());
         fout = new FileOutputStream(localFile);
         try {
            do {
               // Setting SIGNAL before each read tells the waiting loop the transfer is still
               // alive; the loop then sees a state other than TIME_OUT and waits another idleTime
               // seconds.
               setWaitState(SIGNAL);
               bytes = data_in.read(buffer, 0, buffer.length);
               if (bytes >= 0) {
                  if (bytes > 0) fout.write(buffer, 0, bytes);
                  total = total + (long)bytes;
                  cnt++;
                  // The label is refreshed for the first four blocks and then every fifth, to
                  // limit label updates on large files.
                  if (isRunning && (cnt < 5 || cnt % 5 == 0)) {
                     setText(rm.getString("download.bytes")+total);
                  }
               }
            } while(isRunning && bytes >= 0);
         }
         finally {
            fout.close();
         }
         data_in.close();
         // Clearing go ends the waiting loop in getFtpFile; it is set before the final SIGNAL so
         // the loop never reads a stale TIME_OUT after the thread finished.
         thread.go = false;
         if (isRunning) {
            setText(rm.getString("download.bytes")+total+rm.getString("download.done"));
         }
         setWaitState(SIGNAL);
      }
      catch (IOException e) {
         sayMessage(rm.getString("error")+": "+e);
      }
   }

   /**
     * Opens up a server socket to use for creating a socket. This is
     * the first step in getting a socket from the Ftp server.
     */
   public ServerSocket GetListenSocket() throws IOException
   {
      ServerSocket ls = null;
      // Creating a ServerSocket with port 0 means get next free port
      ls = new ServerSocket(0);
      return ls;
   }

   /**
     * Issue a "PORT" command to the Ftp host for a particular server
     * socket. This is the second step in getting a new socket from the
     * Ftp server.
     * @param s The socket to use for communication.
     * @param ls The server socket to use for creating the listening
     *           socket.
     */
   public boolean IssuePortCommand(Socket s, ServerSocket ls)
   {
      boolean ret_code =  false;
      String srvline = null;
      // Get number of port
      int port = ls.getLocalPort();
      // Get our IP address (its a string)
      String addr1 =
         s.getLocalAddress().getHostAddress().replace('.', ',');
      // Now build the port command
      String text = "PORT "+ addr1 + ","
         + ((-256 & port) >> 8) + "," + (255 & port);
      // Send the PORT command to FTP server
      try {
         srvline = sendCommand(text);
         if (srvline != null && srvline.startsWith("200")) {
            ret_code =  true;
         }
      }
      catch (IOException e) {
         sayMessage(rm.getString("error")+": "+e);
      }
      return ret_code;
   }

   /**
     * Access the ftp server
     * @param host The ftp host.
     * @param port The port to use for access (21).
     * @return True if successful, otherwise, false.
     */
   public boolean accessFtp(String host, int port)
   {
      boolean ret_code = false;
      boolean qconnect = false;
      int cconnect = 0;
      try {
         setText(rm.getString("download.connect")+host);
         while (isRunning && !qconnect && cconnect < MAX_RECONNECT) {
            cconnect++;
            if (connectToFtpHost(host, port)) {
               qconnect = true;
               setText(rm.getString("download.connected"));
            }
            else {
               setText(rm.getString("download.err.connect"));
               Util.Sleep(500);
               setText(rm.getString("download.retry")+host);
            }
         }
         if (isRunning) {
            if (qconnect) ret_code = logonToFtp();
            else sayMessage(rm.getString("download.err.noconnect")+host+"]");
         }
      }
      catch (IOException e) {
         sayMessage(rm.getString("error")+": "+e);
      }
      return ret_code;
   }

   /**
     * Access the http server
     * @param host The http host.
     * @param port The port to use for access (80).
     * @return True if successful, otherwise, false.
     */
   public boolean accessHttp(String host, int port)
   {
      boolean ret_code  = false;
      boolean qconnect  = false;
      int cconnect      = 0;

      setText(rm.getString("download.connect")+host);
      while (isRunning && !qconnect && cconnect < MAX_RECONNECT) {
         cconnect++;
         // The HTTP connect reuses the FTP connect code, since both only open a plain socket with
         // a timeout.
         if (connectToFtpHost(host, port)) {
            qconnect = true;
            setText(rm.getString("download.connected"));
         }
         else {
            setText(rm.getString("download.err.connect"));
            Util.Sleep(500);
            setText(rm.getString("download.retry")+host);
         }
      }
      if (isRunning) {
         if (qconnect) ret_code = true;
         else sayMessage(rm.getString("download.err.noconnect")+host+"]");
      }
      return ret_code;
   }

   /**
     * Connects to the ftp host
     * @param host The ftp host to connect to.
     * @param port The port to connect to (21).
     */
   public boolean connectToFtpHost(String host, int port)
   {
      boolean ret_code = true;
      // Connecting to the host and creating the data output stream
      // will be done in a separate thread so that we can have a
      // time-out values.
      Thread thread = new Thread("Connect Thread") {
         public void run() {
            setPriority(Thread.NORM_PRIORITY);
            performConnect(host, port);
         }
      };
      // So we can restore the text label before exiting.
      String oldtext = getText();
      try {
         thread.start();
         // Waits in one second steps, at most connectTime seconds, counting the remaining time
         // down on the label; halting stops the wait early.
         for (int i = connectTime; isRunning && i > 0; i--) {
            thread.join(1000);
            setText(oldtext+rm.getString("download.timeout")+i+
                  " "+rm.getString("seconds")+"]");
            if (!thread.isAlive()) break;
         }
         setText(oldtext);
         if (thread.isAlive()) {
            if (isRunning) {
               sayMessage(rm.getString("download.timedout")+
                     connectTime+"] "+rm.getString("seconds")+".");
            }
            thread.stop();
            ret_code = false;
         }
         else {
            // performConnect reports its own errors and leaves socket unset on failure, so a
            // finished thread with no socket is a failed connect. A socket kept from an earlier
            // connect would make this check pass.
            if (socket == null) ret_code = false;
         }
      }
      catch (InterruptedException e)
      {
         sayMessage(rm.getString("error")+": "+e);
         ret_code = false;
      }
      return ret_code;
   }

   /**
     * Connects to the ftp host
     */
   public void performConnect(String host, int port)
   {
      try {
         socket = new Socket(host, port);
         in = new BufferedReader(new
               InputStreamReader(socket.getInputStream()));
         out = new DataOutputStream(socket.getOutputStream());
      }
      catch (IOException e)
      {
         sayMessage(rm.getString("download.err.connect")+e);
      }
   }

   /**
     * Sends a command to the host server.
     */
   public String sendCommand(String text) throws IOException
   {
      String srvline = null;
      // Commands end with CR LF, as the FTP control connection expects.
      out.writeBytes(text+"\r\n");
      srvline = GetStrWait(idleTime, true);
      // A reply whose fourth character is '-' is the start of a multi-line reply; the following
      // lines are drained with a short 5 second wait until the final line. A reply shorter than
      // four characters would throw here.
      while (isRunning && srvline != null && srvline.charAt(3) == '-') {
         srvline = GetStrWait(5, false);
      }
      return srvline;
   }

   /**
     * Logs on to the ftp server
     */
   public boolean logonToFtp() throws IOException
   {
      boolean ret_code = true;
      String srvline = GetStrWait(idleTime, true);
      // 220 is the server greeting; continuation lines of a multi-line greeting are read before
      // the user command is sent.
      if (isRunning && srvline != null && srvline.startsWith("220")) {
         setText(rm.getString("download.logon"));
         while (isRunning && srvline != null && srvline.charAt(3) == '-') {
            srvline = GetStrWait(5, false);
         }
         srvline = sendCommand("user "+userid);
         if (isRunning && srvline != null) {
            // 331 means the user name was accepted and a password is expected.
            if (!srvline.startsWith("331")) {
               sayMessage(rm.getString("download.err.user")+srvline);
               ret_code = false;
            }
         }
         else {
            sayMessage(rm.getString("download.err.user2"));
            ret_code = false;
         }
         if (isRunning && ret_code) {
            setText(rm.getString("download.pwd"));
            srvline = sendCommand("pass "+password);
            if (isRunning && srvline != null) {
               // 230 means the logon succeeded.
               if (!srvline.startsWith("230")) {
                  sayMessage(rm.getString("download.err.pwd")+srvline);
                  ret_code = false;
               }
            }
            else {
               sayMessage(rm.getString("download.err.pwd2"));
               ret_code = false;
            }
         }
      }
      else {
         sayMessage(rm.getString("download.err.server")+srvline);
         ret_code = false;
      }
      if (isRunning && ret_code) {
         // Drains any remaining lines of a multi-line 230 reply so later commands read their own
         // replies.
         while (isRunning && srvline.charAt(3) == '-') {
            srvline = GetStrWait(5, false);
         }
         setText(rm.getString("download.logok"));
      }
      return ret_code;
   }

   /**
     * Gets a string from the host with a timeout time. If nothing was
     * read within the timeout time and giveError is set, a message is
     * shown.
     * @param wait The wait time in seconds.
     * @return The string that was read.
     */
   public String GetStrWait(int wait, final boolean giveError)
   {
      final String[] text = new String[1];
      Thread waitstring = new Thread("WaitString") {
         public void run() {
            setPriority(Thread.NORM_PRIORITY);
            try {
               text[0] = in.readLine();
            }
            catch (IOException e)
            {
               sayMessage(rm.getString("error")+": "+e);
            }
         }
      };
      try {
         waitstring.start();
         waitstring.join(wait*1000);
         // Only a thread that is already finished is stopped; a reader still blocked in readLine
         // is left running and may still fill text[0] after the null is returned.
         if (!waitstring.isAlive()) waitstring.stop();
         // A null result means either no line within wait seconds or end of stream; callers treat
         // both as no response.
         if (text[0] == null && giveError && isRunning) {
            sayMessage(rm.getString("download.noresponse")+
                  wait+") "+rm.getString("seconds")+".");
         }
      }
      catch (InterruptedException e)
      {
         sayMessage(rm.getString("error")+": "+e);
      }
      return text[0];
   }

   /**
     * Do http transaction to get file.
     */
   public boolean getHttpFile(FileToDownload file)
   {
      boolean ret_code  = true;
      boolean qconnect  = false;
      boolean qdownload = false;
      int cconnect      = 0;
      int cdownload     = 0;
      String auth = null;
      // Only a protocol not starting with http goes through the raw socket request; http and https
      // both go straight to retrieveHttpFile.
      if (!file.getProtocol().startsWith("http")) {
         setText(rm.getString("download.connect")+file.getServer());
         while (isRunning && file.getFile().length() > 0 && !qdownload &&
               cdownload < MAX_RETRY) {
            cdownload++;
            qconnect = false;
            cconnect = 0;
            while (isRunning && !qconnect && cconnect < MAX_RECONNECT) {
               cconnect++;
               if (connectToFtpHost(file.getServer(), file.getPort())) {
                  qconnect = true;
                  setText(rm.getString("download.connected"));
               }
               else {
                  setText(rm.getString("download.err.connect"));
                  Util.Sleep(500);
                  setText(rm.getString("download.retry")+file.getServer());
               }
            }
            if (qconnect) {
               setText(rm.getString("download.retrieve")+file.getFile());
               Util.Sleep(1000);
               StringBuffer buf = new StringBuffer(1000);
               buf.append("GET ").append(hostFile)
                  .append(" HTTP/1.0\r\n")
                  .append("Host: ")
                  .append(file.getServer())
                  .append("\r\n")
                  .append("Accept: */*; q=0.300\r\n")
                  .append("Accept: application/octet-stream; q=0.100\r\n")
                  .append("Accept: application/zip\r\n");
                  // Basic authorization is sent only when both the user id and the password are
                  // non-empty.
                  if (file.getUserid().length() > 0 &&
                        file.getPassword().length() > 0) {
                     auth = base64Encode(file.getUserid()+":"+file.getPassword());
                     buf.append("Authorization: Basic ").append(auth).append("\r\n");
                  }
               buf.append("User-Agent: ").append(Version.getShortVersion()).append("\r\n\r\n");
               try {
                  out.writeBytes(buf.toString());
                  ret_code = retrieveHttpFile(file);
                  if (ret_code) {
                     // A 301 or 302 with a Location retries the request at the new location,
                     // within the MAX_RETRY limit.
                     if ((httpRc == 302 || httpRc == 301) && httpLocation != null &&
                           httpLocation.length() > 0) {
                        // Redirect and try again
                        file = new FileToDownload(httpLocation, "", httpPort);
                     }
                     else {
                        // A status outside 200 to 299 is reported but still ends the retry loop as
                        // a finished download.
                        if (httpRc < 200 || httpRc > 299) {
                           sayMessage(rm.getString("download.err.http")+httpRc+
                                 rm.getString("download.err.http2"));
                        }
                        qdownload = true;
                     }
                  }
                  else {
                     setText(rm.getString("download.err.down"));
                     Util.Sleep(500);
                     setText(rm.getString("download.retry2"));
                  }
               }
               catch (IOException e)
               {
                  sayMessage(rm.getString("error")+": "+e);
                  ret_code = false;
               }
               if (socket != null) {
                  CloseUpSocket();
               }
            }
         }
      }
      else {
         // This path makes no socket of its own, so it is counted as connected to avoid the
         // no-connection message below.
         qconnect = true;
         ret_code = retrieveHttpFile(file);
      }
      if (!qconnect) {
         sayMessage(rm.getString("download.err.nohttp"));
         setText(rm.getString("download.err.connect"));
         ret_code = false;
      }
      return ret_code;
   }

   /**
     * Closes up the open socket to the ftp host.
     */
   public void CloseUpSocket()
   {
      try {
         if (in != null) in.close();
         if (out != null) out.close();
         socket.close();
      }
      catch (IOException e)
      {
         sayMessage(rm.getString("error")+": "+e);
      }
   }

   /**
    * Base64 encodes a String.
    * @param line The line to be encoded.
    * @return The encoded string.
    */
   public static String base64Encode(String line)
   {
      // Twice the input length is always enough room: three input characters become four output
      // characters.
      char[] text = new char[line.length()*2];
      int len     = 0;
      int cnt     = 0;
      char ch     = 0;
      char[] list = ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrst" +
                    "uvwxyz0123456789+/").toCharArray();

      // Create a string whose length is divisible by three.
      while (line.length() % 3 != 0) line += " ";
      len = line.length();

      // Do the translations.
      while (len > 0) {
         // Each group of three 8-bit characters becomes four 6-bit indexes into the table; for
         // example "Man" gives 19, 22, 5, 46, that is "TWFu".
         ch = (char)((int)line.charAt(0) >> 2);
         text[cnt++] = list[ch];
         ch = (char)(((int)line.charAt(0) << 4) & 0x30 |
              ((int)line.charAt(1) >> 4) & 0xF);
         text[cnt++] = list[ch];
         ch = (char)(((int)line.charAt(1) << 2) & 0x3C |
                 ((int)line.charAt(2) >> 6) & 0x03);
         text[cnt++] = list[ch];
         ch = (char)((int)line.charAt(2) & 0x3F);
         text[cnt++] = list[ch];
         if (line.length() > 3) line = line.substring(3);
         len -= 3;
      }

      // Get string and make sure its length is divisible by four.
      line = (new String(text, 0, cnt));
      while (line.length() % 4 != 0) line += "=";
      return (line);
   }

   /**
     * Retrieves the http file.
     */
   public boolean retrieveHttpFile(FileToDownload file)
   {
      boolean ret_code        = true;
      httpRc = 0;
      httpLocation = "";
      GetFileThread thread    = new GetFileThread(file);
      httpOut = null;
      thread.go = true;
      try {
         thread.start();
         while (isRunning && thread.go && ret_code) {
            setWaitState(TIME_OUT);
            thread.join(idleTime*1000);
            // Same watchdog as the FTP path: getFileHttps sets SIGNAL on every read, so a download
            // that produces no data for idleTime seconds trips this check and is stopped.
            if (isRunning && thread.go && waitstate == TIME_OUT) {
               thread.stop();
               setText(rm.getString("download.host.response"));
               ret_code = false;
            }
         }
      }
      catch (InterruptedException e)
      {
         sayMessage(rm.getString("error")+": "+e);
         ret_code = false;
      }
      try {
         if (httpOut != null) httpOut.close();
      }
      catch (IOException e)
      {
         sayMessage(rm.getString("error")+": "+e);
      }
      return ret_code;
   }

   /**
    * Gets the https file.
    */
   public void getFileHttps(GetFileThread thread) {

      int secsConnectTimeout = 30;
      int secsReadTimeout = 60;
      BufferedInputStream inStream = null;
      OutputStream fileOut = null;
      byte[] data = new byte[8192];
      int count = 0;
      int totalSize = 0;

      URLConnection conn = null;
      boolean somethingRead = false;
      
      try {
         // The URL is the server text followed directly by the host file, so server must include
         // the scheme and hostFile must begin with any needed slash.
         URL url = new URL(server + hostFile);

         conn = url.openConnection();
         conn.setConnectTimeout(secsConnectTimeout * 1000);
         conn.setReadTimeout(secsReadTimeout * 1000);
         
         Path path = FileSystems.getDefault().getPath(localFile.getPath());
         fileOut = Files.newOutputStream(path);

         inStream = new BufferedInputStream(conn.getInputStream());
         
         // A read returning 0 would end the loop as if the stream had ended; only end of stream
         // returns -1.
         while (isRunning && (count = inStream.read(data)) > 0) {
             somethingRead = true;
             setWaitState(SIGNAL);
             fileOut.write(data, 0, count);
             totalSize += count;
             
             // Progress is shown only when the running total falls exactly on a 1024 boundary, so
             // reads of odd sizes may show no progress until the end.
             if (isRunning && (totalSize % 1024 == 0)) {
                 setText(rm.getString("download.bytes")+ " " + (totalSize/1024) + rm.getString("download.completedk"));
             }
         }
         setText(( (totalSize/1024) + rm.getString("download.done.k")));
         
      } catch (IOException ioe) {
          
          // 999 stands for no HTTP status; it is kept if the connection is not HTTP or the status
          // cannot be read.
          int httpcode = 999;
          try {
              httpcode = ((HttpURLConnection)conn).getResponseCode();
          } catch (Exception ig) {
              // ignore
          }
          System.out.println("HTTP Error code was " + httpcode);
          
          // A timeout after data has already arrived is reported as no response.
          if (somethingRead && ioe instanceof SocketTimeoutException) {
              sayMessage(rm.getString("download.noresponse"));
          } 
          else if (ioe instanceof FileNotFoundException &&  httpcode >= 400 && httpcode < 500) {
              sayMessage(rm.getString("file.not.found"));
          }
          else if (httpcode >= 400 && httpcode < 600) {
              sayMessage(rm.getString("ldap.err48"));
          }
          else if (ioe instanceof SocketTimeoutException) {
              sayMessage(rm.getString("connection.timeout"));
          }
          else if (ioe instanceof java.net.ConnectException) {
              sayMessage(rm.getString("connection.timeout"));
          }
          else if (ioe instanceof java.net.UnknownHostException) {
              sayMessage(rm.getString("download.err.noconnect") +
                      server + "]");
          }
          else { 
              sayMessage(rm.getString("download.err.down") + " " + ioe.getLocalizedMessage());
          }
      
          setText(rm.getString("download.err.down"));
      } catch (Exception ex) {
          ex.printStackTrace();
          setText(rm.getString("download.err.down") + ": " + ex.getLocalizedMessage());
          sayMessage(rm.getString("download.err.down") + ": " + ex.getLocalizedMessage());
      } finally {
          
          // The file is closed before the input stream; a partly written file is left on disk
          // after an error.
          if (fileOut != null) {
              try {
                  fileOut.close();
              } catch (Exception ig) {
                  ig.printStackTrace();
              }
          }
          if (inStream != null) {
              try {
                  inStream.close();
              } catch (Exception ig) {
                  ig.printStackTrace();
              }
          }
      }
  }


   /**
     * Gets the http file.
     */
   public void getFileHttp(GetFileThread thread)
   {
      int bytes = 0;
      int spot = 0;
      long total = 0;
      long length = 0;
      long cnt = 0;
      char[] buffer = new char[1024];
      String tchar = null;
      String srvline = null;
      String text = null;

      getFileHttps(thread);
      // getFileHttps swallows its own errors, so go is cleared and SIGNAL set whether or not the
      // download succeeded.
      thread.go = false;
      setWaitState(SIGNAL);
   } // getFileHttp
}
