/*
 * Runs as a background daemon thread that takes automatic zip backups of the application's system
 * and account files and checks a remote text file for the latest build number; it can also
 * download and install an update. The run loop wakes every few seconds and compares the time since
 * the last successful backup or check with intervals read from SystemSettings. Version checks load
 * the remote file in a JavaFX WebEngine on the FX thread. A state listener there parses the page
 * body into the latest version and publishes the worker state into a volatile field, which
 * isVersionCurrent polls from the caller's thread. Updating stops the loop, downloads and unzips
 * the new package, then writes and launches a platform script that waits for this process to end,
 * moves old files aside, moves the new ones in and restarts, while the JVM exits.
 */
package org.dratedor.util;

import dalviro.mailer.InternetDownload;
import dalviro.mailer.jstreet;

import java.awt.Frame;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.concurrent.Worker.State;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebErrorEvent;
import javafx.scene.web.WebView;

import org.apache.log4j.Logger;
import org.dratedor.MailerFrame;
import org.dratedor.dialogs.BackupRunningDialog;
import org.dratedor.util.SystemSettings.UpdateCycles;
import org.dratedor.util.zip.UnzipFile;
import org.dratedor.util.zip.ZipFiles;
import org.dratedor.util.zip.ZipObserver;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The object is its own worker thread: the constructor stores this in checkThread, so shutdown
 * interrupts this same thread. It also acts as the ZipObserver for every backup it starts.
 */
public final class Check4Updates extends Thread implements Runnable, ZipObserver {

  private static Logger log = Logger.getLogger(Check4Updates.class.getName());

  /**
   * Base location for version checks, overridable by a system property; checkVersion appends one
   * of two file names to it.
   */
  public static final String PBM_UPDATE_URL = System.getProperty("dratedor.update.url", "https://www.mailclient.example/");
  public static final String PBM_DOWNLOAD_URL = System.getProperty("dratedor.download.url", "https://www.mailclient.example/DratedorMailer.zip");

  public static enum UpdateStatus {
    UPDATE_CURRENT,
    UPDATE_AVAILABLE,
    UPDATE_CHECK_FAILED;
  }

  /**
   * Polling period of the run loop in milliseconds, so a due backup or check starts up to 3 s
   * after it becomes due.
   */
  private final long SLEEP_TIME = 3000;
  /**
   * Upper bound in milliseconds that isVersionCurrent waits for a load to reach an end state.
   */
  private final long WEB_TIMEOUT = 30000;

  private volatile boolean keepRunning;
  /**
   * Set by forceCheck so the listener keeps the result in memory only instead of persisting it.
   */
  private volatile boolean forcedCheck;
  private String latestVersionString;
  private String currentVersion;
  /**
   * Epoch milliseconds, written on the FX thread by the listener and read by the run loop, hence
   * volatile.
   */
  private volatile long lastSuccessfulCheck;
  private volatile long lastSuccessfulBackup;

  private Thread checkThread;
  private WebEngine engine;
  private long checkInterval;
  private long backupInterval;
  /**
   * Written by the FX listener and polled by isVersionCurrent on another thread.
   */
  private volatile Worker.State requestState;

  private volatile boolean backupRunning;
  private volatile boolean backupCancelled;
  private BackupRunningDialog backupRunningDialog;
  /**
   * Last source file reported by the zip process, logged when a backup throws so the failing file
   * can be found.
   */
  private String lastZipFile;

  /**
   * Reads the persisted timestamps and intervals once. Nothing is scheduled until start() is
   * called, and setDaemon must come before that call.
   */
  public Check4Updates() {
    super("Check4Updates");

    setDaemon(true);
    checkThread = this;

    SystemSettings sys = SystemSettings.getInstance();
    lastSuccessfulCheck = sys.getLastCheck();
    lastSuccessfulBackup = sys.getLastBackup();
    // The local version is build number and sub text joined with nothing between them; it is
    // compared with the remote text by exact string equality.
    currentVersion = Version.getBuildNumber() + Version.getSub();
    checkInterval = sys.getCheckInterval().cycleTime();
    backupInterval = sys.getBackupInterval().cycleTime();

    if ( (checkInterval == UpdateCycles.NEVER.cycleTime())
         && (log.isDebugEnabled())) {
      log.debug(ResourceManager.current().getString("check.updates.disabled"));
    }

    if ((backupInterval == UpdateCycles.NEVER.cycleTime())
         && (log.isDebugEnabled())) {
      log.debug(ResourceManager.current().getString("backup.disabled"));
    }

    keepRunning = true;
  }

  /**
   * Takes effect on the loop's next wake; the new interval is not persisted here.
   */
  public final void setCheckInterval(UpdateCycles intervalCycle) {
    checkInterval = intervalCycle.cycleTime();
  }

  public final void setBackupInterval(UpdateCycles intervalCycle) {
    backupInterval = intervalCycle.cycleTime();
  }

  /**
   * requestState is reset to SCHEDULED before the load is queued. Without this, a poll could see
   * SUCCEEDED left over from an earlier load and return at once.
   */
  public final void forceCheck() {
    forcedCheck = true;
    requestState = Worker.State.SCHEDULED;
    checkVersion();
  }

  public final Worker.State getRequestStatus() {
    return requestState;
  }

  public final String getCurrentVersion() {
    return currentVersion;
  }

  public final String getLatestVersion() {
    return (latestVersionString==null)? ResourceManager.current().getString("unknown") : latestVersionString;
  }

  public final boolean isBackupRunning() {
    return backupRunning;
  }

  /**
   * Blocks the caller for up to WEB_TIMEOUT. Called on the JavaFX application thread, it would
   * hold up the queued load and the listener until the timeout passes.
   */
  public final UpdateStatus isVersionCurrent() {
    Worker.State currentState = Worker.State.RUNNING;
    forceCheck();
    // With WEB_TIMEOUT at 30000, the loop polls about every 100 ms for at most 30 s.
    long endTime = System.currentTimeMillis() + WEB_TIMEOUT;

    while (System.currentTimeMillis() < endTime) {
      currentState = getRequestStatus();

      if ((currentState == Worker.State.SUCCEEDED)
           || (currentState == Worker.State.FAILED)
           || (currentState == Worker.State.CANCELLED)) {
        break;
      }

      // Give the OS scheduler some time then we go for another peep
      Util.Sleep(100);
    }

    // A null latest version makes getLatestVersion return the localized "unknown" text, which is
    // reported here as a failed check.
    if (ResourceManager.current().getString("unknown").equals(getLatestVersion())) {
      return UpdateStatus.UPDATE_CHECK_FAILED;
    }

    // Any difference counts as an update, including a remote value older than the local one.
    return (currentVersion.equals(latestVersionString)) ? UpdateStatus.UPDATE_CURRENT : UpdateStatus.UPDATE_AVAILABLE;
  }

  /**
   * Stops the checking thread and runs the backup if it is scheduled for exit.
   */
  public final void shutdown() {
    shutdown(true);
  }

  /**
   * The interrupt targets this thread, so it can be woken from its sleep once keepRunning is
   * false. runUpdate passes false, so no on-exit backup runs before an update. On final shutdown
   * the on-exit backup runs synchronously on the caller's thread, with the dialog showing each
   * file.
   */
  private void shutdown(boolean isFinalShutdown) {
    keepRunning = false;
    checkThread.interrupt();

    if ((isFinalShutdown) && (jstreet.sysprofile.getBackupInterval()==UpdateCycles.ON_EXIT)) {
      backupRunningDialog = new BackupRunningDialog(jstreet.getInstance(), this);
      autoBackup();
      backupRunningDialog.setStatus(ResourceManager.current().getString("backup.complete.exit"));
      backupRunningDialog.disableCancel();
    }
  }

  /**
   * ZipObserver callback from the dialog; ZipFiles can read the flag through isCancelled.
   */
  @Override
  public void cancelOperation() {
    backupRunning = false;
    backupCancelled = true;
  }

  @Override
  public boolean isCancelled() {
    return backupCancelled;
  }

  @Override
  public void currentFile(String sourceFileName, String zipFileName) {
    if (backupRunningDialog != null) {
      backupRunningDialog.setStatus(sourceFileName);
    }

    lastZipFile = sourceFileName;
  }

  /**
   * initFX and the load are both queued with Platform.runLater, which runs runnables in submission
   * order. The engine is therefore created on the FX thread before this load uses it.
   */
  private void checkVersion() {
    if (engine == null) {
      initFX();
    }

    Platform.runLater(new Runnable() {
        public void run() {
          // The profile's CI-build setting picks which of the two remote files is read.
          boolean devBuilds = jstreet.sysprofile.getUseCIBuilds();
          engine.load(PBM_UPDATE_URL + ((devBuilds) ? "pbmbuildnumber1dev.txt" : "pbmbuildnumber1.txt"));
        }
      });
  }


  public void run() {
    while (keepRunning) {
      // Sleep the thread
      Util.Sleep(SLEEP_TIME);

      // Should this instance check for backups?
      if ( (backupInterval != UpdateCycles.ON_EXIT.cycleTime())
           && (backupInterval != UpdateCycles.NEVER.cycleTime())) {
        // lastSuccessfulBackup advances only after a successful backup, so after a failure the
        // condition is still true on the next wake. For example, with a one-day interval and the
        // last backup at T, the first wake after T plus 86400000 ms starts one.
        if ((System.currentTimeMillis() > lastSuccessfulBackup + backupInterval) && (keepRunning)) {
          autoBackup();
        }
      }

      // Should this instance check for product updates?
      if ( (checkInterval != UpdateCycles.NEVER.cycleTime())
           && (checkInterval != UpdateCycles.ON_STARTUP.cycleTime())) {
        // lastSuccessfulCheck moves only when a loaded document is parsed, so a failed load is
        // tried again on each wake.
        if ((System.currentTimeMillis() > lastSuccessfulCheck + checkInterval) && (keepRunning)) {
          checkVersion();
        }
      }
    }
  }

  /**
   * The WebView is created only to obtain its engine and must be built on the FX thread. Both
   * handlers are attached once, when the engine is made.
   */
  public void initFX() {
    // Have to use runLater here because we don't know if JavaFX is already running or not.
    Platform.runLater(new Runnable () {
        public void run() {
          final WebView webView = new WebView();
          engine =  webView.getEngine();

          // Establish error trap for problems updating with new version
          engine.setOnError(new EventHandler() {
            @Override
            public void handle(Event event) {
              log.error("ErrorEvent: " + event.toString());
            }

            public void handle(WebErrorEvent event) {
              log.error("WebErrorEvent: " + event.toString());
            }
          });

          // Keep track of state changes
          engine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue ov, Worker.State oldState, Worker.State newState) {
              if (newState == Worker.State.SUCCEEDED) {
                log.info("State.SUCCEEDED");

                // A document is present only after a completed load; its BODY text becomes the
                // latest version.
                Document doc = engine.getDocument();
                if (doc != null) {
                  latestVersionString = parseLatestVersion(doc);
                  lastSuccessfulCheck = System.currentTimeMillis();

                  // A scheduled check also persists the check time and the version. A forced check
                  // changes only the in-memory fields.
                  if (!forcedCheck) {
                    SystemSettings sys = SystemSettings.getInstance();
                    sys.setLastCheck(lastSuccessfulCheck);

                    String currentLatest = sys.getNextUpdateVersion();
                    // When the published version changes, the ignore flag is cleared, so ignoring
                    // the former version does not carry over to the new one.
                    if (!latestVersionString.equals(currentLatest)) {
                      sys.setIgnoreVersion(false);
                    }
                    sys.setNextUpdateVersion(latestVersionString);
                  }
                }
              }
              else if (newState == Worker.State.CANCELLED) {
                log.error("State.CANCELLED " + engine.getLocation());
              }
              else if (newState == Worker.State.FAILED) {
                log.error("State.FAILED");
              }
              else if (newState == Worker.State.SCHEDULED) {
                log.info("State.SCHEDULED");
              }
              else if (newState == Worker.State.READY) {
                log.info("State.READY");
              }
              else if (newState == Worker.State.RUNNING) {
                log.info("State.RUNNING");
              }

              forcedCheck = false;

              // Published last: isVersionCurrent() reads the version as soon as it sees the end state
              requestState = newState;
            }
          });
        }
      });
  }

  // The version text is the content of the first BODY element found among the siblings
  public String parseLatestVersion(Document doc) {
    if (doc == null) {
      return null;
    }

    boolean gotHit = false;

    // Lists every element in document order, and each one's following siblings are scanned for
    // BODY. For HTML holding HEAD and BODY, the HTML element has no next sibling, HEAD's next
    // sibling is BODY, and that ends both loops.
    NodeList list = doc.getElementsByTagName("*");
    String latestVersion = null;

    for(int i = 0; (i < list.getLength() && !gotHit); i++) {
      Node aNode = list.item(i);

      while (( aNode = aNode.getNextSibling() ) != null) {
        if (!"BODY".equalsIgnoreCase(aNode.getNodeName())) {
          continue;
        }

        latestVersion = aNode.getTextContent();
        if (latestVersion != null) {
          // Line feeds are dropped so a trailing newline in the remote file does not break
          // equality with currentVersion; carriage returns and spaces are kept.
          latestVersion = latestVersion.replaceAll("\n", "");
        }
        gotHit = true;
        break;
      }
    }

    return latestVersion;
  }

  /**
   * Adds top-level regular files of the system directory only, skipping subdirectories, hidden
   * files, log files and lock files. A partial backup also leaves out the four launcher, jar and
   * readme names. If the listing is null or empty, nothing is added.
   */
  private void addSystemFiles(List<String> pbmFiles, boolean fullBackup) {
    SystemSettings.getInstance();
    String baseDir = MailerFrame.SystemDirectory;

    // check the path exists...
    File systemDir = new File(baseDir);
    File[] systemFiles = systemDir.listFiles();
    if ( (systemFiles == null) || (systemFiles.length == 0) ) {
      System.out.println("No system files found to backup!!! (should never happen)");
      return;
    }

    for (File sysFile : systemFiles) {
      if (sysFile.isDirectory()) {
        continue;
      }

      if (sysFile.isHidden()) {
        continue;
      }

      // No need to add in these log files
      String fileName = sysFile.getName();
      if (fileName.startsWith("dratedor.log")) {
        continue;
      }

      if (fileName.startsWith(".lock")) {
        continue;
      }

      // Only a full backup, as used before an update, keeps the four program files.
      if (!fullBackup) {
        if ("dratedor".equals(fileName)) {
          continue;
        }
        else if ("dratedor.exe".equals(fileName)) {
          continue;
        }
        else if ("Dratedor.jar".equals(fileName)) {
          continue;
        }
        else if ("README.TXT".equals(fileName)) {
          continue;
        }

        pbmFiles.add(sysFile.getAbsolutePath());
      }
      else {
        pbmFiles.add(sysFile.getAbsolutePath());
      }
    }
  }

  /**
  * Add account settings as required...
  * @param pbmFiles - List<String> - the file list being used for the zip process.
  */
  private void addAccountSettings(List<String> pbmFiles) {
    // Each entry under the mail-data folder is listed one level deep. Subdirectories found there
    // are added only when getBackupAllData is set.
    SystemSettings sys = SystemSettings.getInstance();
    String baseDir = MailerFrame.SystemDirectory + File.separator + jstreet.MAILDATA;

    File accountsDir = new File(baseDir);

    File[] accounts = accountsDir.listFiles();
    if ( (accounts == null) || (accounts.length == 0) ) {
      System.out.println("No accounts found to backup!!! (should never happen)");
      return;
    }

    // Loop through the accounts in the folder and add to list
    for (File account : accounts) {
      String acctSettingsName = account.getAbsolutePath();
      File acctSettings = new File(acctSettingsName);

      File[] acctFileList = acctSettings.listFiles();
      // listFiles returns null for a plain file or on an I/O error, so such entries add nothing.
      if (acctFileList != null) {
        for (File acctFile : acctFileList) {
          if ((acctFile.isDirectory()) && (!sys.getBackupAllData())) {
            continue;
          }

          if (acctFile.isHidden()) {
            continue;
          }

          // No need to add in these lock files
          if (acctFile.getName().startsWith(".lock")) {
            continue;
          }

          if (log.isDebugEnabled()) {
                log.debug("Backing up account file " + acctFile.getName());
          }

          // Adding account file to list for zip process.
          pbmFiles.add(acctFile.getAbsolutePath());
        }
      }
    }
  }

  /**
   * Returns true when the folder already is a directory, or when mkdirs returns without throwing,
   * whatever it returns.
   */
  private boolean check4BackupDir() {
    boolean exists = false;
    String backupFile = jstreet.sysprofile.getBackupFolder();
    File backupDir = new File(backupFile);

    if (!backupDir.isDirectory()) {
      try {
        backupDir.mkdirs();
        exists = true;
      }
      catch (Throwable ex) {
        log.error("Failed to create the backup directory " + backupFile + ", due to " + ex.getLocalizedMessage() , ex);
      }
    }
    else {
      exists = true;
    }

    return exists;
  }

  /**
   * Marks a backup as running for isBackupRunning. The flag is cleared on every exit path: on the
   * early return and in the finally block.
   */
  private void autoBackup() {
    String zipFileName;
    backupRunning = true;
    backupCancelled = false;
    String backupDir = jstreet.sysprofile.getBackupFolder();

    // Check if unique backup names was requested
    if (jstreet.sysprofile.getBackupUnique()) {
      // The minute-level timestamp means two unique backups started in the same minute share one
      // file name.
      DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm");
      Calendar calendar = new GregorianCalendar();
      Date dateToFormat = calendar.getTime();
      String formattedDate = dateFormat.format(dateToFormat);
      zipFileName = backupDir + File.separator + formattedDate + ".zip";
    }
    else{
      // A non-unique backup is written to a .tmp name first, so the previous backup stays intact
      // if this run fails.
      zipFileName = backupDir + File.separator + jstreet.BACKUP_FILE + ".tmp";
    }

    // Perform sanity check
    if (!check4BackupDir()) {
      backupRunning = false;
      return;
    }

    log.info("Automatic backup triggered for " + zipFileName);

    try {
      // backupDratedor returns true on failure, so the early return skips both the rename and the
      // timestamp update.
      if (backupDratedor(zipFileName, false)) {
        return;
      }

      // If here the backup worked so try to overwrite the old file name
      if (!jstreet.sysprofile.getBackupUnique()) {
        File zipFile = new File(zipFileName);
        File bkupFile = new File(backupDir + File.separator + jstreet.BACKUP_FILE);
        if (bkupFile.exists()) {
          bkupFile.delete();
        }

        // The new zip replaces the old backup only after the old file is deleted.
        zipFile.renameTo(bkupFile);
      }

      // Stored through the profile so the schedule carries over once the settings are read again.
      lastSuccessfulBackup = System.currentTimeMillis();
      jstreet.sysprofile.setLastBackup(lastSuccessfulBackup);
    }
    catch (Throwable ex) {
      log.error("Automatically scheduled backup failed due to " + ex.getLocalizedMessage(), ex);
    }
    finally {
      backupRunning = false;
    }
  }

  /**
   * Returns true when the backup failed, not when it succeeded. The file list is built first, then
   * zipped with the system directory as base and this object as observer; any exception is logged
   * together with the last file reached.
   */
  private boolean backupDratedor(String zipFileBackup, boolean fullBackup) {
    boolean updateFailed = false;

    if (fullBackup) {
      log.info("Backing up the full Dratedor Mailer installation...");
    }
    else {
      log.info("Backing up Dratedor Mailer...");
    }

    String[] backupList = null;

    try {
      List<String> pbmFiles = new ArrayList<>();

      // Add the system files to the list
      addSystemFiles(pbmFiles, fullBackup);

      // Add the accounts to the list
      addAccountSettings(pbmFiles);

      new ZipFiles(pbmFiles, zipFileBackup, false, MailerFrame.SystemDirectory + "/", this);
      log.info("Backup of Dratedor successfully completed.");
    }
    catch (Exception ex) {
      log.error("Backup of Dratedor failed due to " + ex.getLocalizedMessage(), ex);
      log.error("Last zip file being processed " + lastZipFile);
      updateFailed = true;
    }

    return updateFailed;
  }


  /**
   * Stops the loop without an on-exit backup, then runs download, optional backup and install on a
   * separate thread so the caller is not blocked.
   */
  public void runUpdate(Frame ourFrame) {
    shutdown(false);

    new Thread("PBM Updating") {
      public void run() {
        String zipFileDestination = MailerFrame.getApplicationDirectory() + "/DratedorMailer.zip";
        // Spaces in the version become underscores in the backup name; for example "123 beta"
        // gives PBM-123_beta.zip.
        String zipFileBackup = jstreet.sysprofile.getBackupFolder() + "/PBM-" + currentVersion.replace(" ", "_") + ".zip";

        InternetDownload down = new InternetDownload(jstreet.getInstance(), ourFrame, PBM_DOWNLOAD_URL, zipFileDestination );
        down.setCloseWhenDone(true);
        down.show();
        down.toFront();
        down.doDownload();

        // Polls once a second until the download dialog reports that it has finished.
        while (down.isDownloadRunning()) {
          Util.Sleep(1000);
        } // end-while ()

        boolean updateFailed = false;
        // The backup is attempted even when the folder check fails.
        if (jstreet.sysprofile.getBackupFirst()) {
          if (!check4BackupDir())  {
            // Perform extra checking on this problem
          }

          updateFailed = backupDratedor(zipFileBackup, true);
        }

        // A failed full backup skips the install, leaving the downloaded zip in the application
        // directory.
        if (!updateFailed) {
          try {
            UnzipFile uz = new UnzipFile(zipFileDestination, MailerFrame.getApplicationDirectory());

            // flipWindows ends with System.exit, so flipUnix is reached only on other systems.
            if (Util.isWindows()) {
              flipWindows();
            }
            flipUnix();
          }
          catch (Throwable ex) {
            log.error("Unzipping the new DratedorMailer zip file failed due to " + ex.getLocalizedMessage(), ex);
          }
        }
      } // end-run();
    }.start(); // end-new Thread( .. );
  }

  /**
   * Returns bare names, not paths, of .jar and .properties files in the application directory,
   * leaving out javafx ones. The scripts cd into that directory first, so the relative names
   * resolve.
   */
  private String[] getAppRootFiles() {
    File rootFiles = new File(MailerFrame.getApplicationDirectory());
    File[] files = rootFiles.listFiles();
    List<String> rootFileList = new ArrayList<>();
    for (File file : files) {
      String name = file.getName();
      if (name.endsWith(".jar") || name.endsWith(".properties")) {
        if (name.startsWith("javafx")) {
          continue;
        }
        rootFileList.add(name);
      }
    }
    String[] returnList = new String[rootFileList.size()];
    return rootFileList.toArray(returnList);
  }

  // TBA: Paths with spaces?
  private void flipWindows() {
    // The script waits for this process to end, clears the previous oldPBM, creates a fresh one
    // and aborts with exit code 1 if it cannot.
    StringBuilder scriptBuffer = new StringBuilder(3000);

    scriptBuffer.append("@echo off\r\n");
    scriptBuffer.append("echo Waiting for Dratedor Mailer to finish\r\n");
    scriptBuffer.append(":wait4PBM\r\n");
    // find succeeds while tasklist still prints a matching task, which sets ERRORLEVEL 0 and loops
    // back; once the process is gone the script moves on.
    scriptBuffer.append("tasklist /fi \"PID eq " + Util.getProcessId() + "\" | find \"Session Name\" >nul\r\n");
    scriptBuffer.append("IF %ERRORLEVEL% == 0 GOTO wait4PBM\r\n");
    scriptBuffer.append("cd " + MailerFrame.getApplicationDirectory() + " \r\n");

    // Clean up directory from previous update
    scriptBuffer.append("IF EXIST oldPBM\\ RD /s /q oldPBM\\ \r\n");
    scriptBuffer.append("IF EXIST oldPBM DEL /f oldPBM \r\n");

    scriptBuffer.append("SET DIRNAME=%~dp0 \r\n");
    scriptBuffer.append("IF \"%DIRNAME%\"==\"\" SET DIRNAME=.\" \r\n");
    scriptBuffer.append("MKDIR oldPBM\r\n");
    scriptBuffer.append("IF EXIST oldPBM\\ GOTO mkDirOk\r\n");
    scriptBuffer.append("ECHO Error creating backup directory prior to switching versions!\r\n");
    scriptBuffer.append("ECHO.\r\n");
    scriptBuffer.append("ECHO Upgrade aborted, restart Dratedor and the current version will run again.\r\n");
    scriptBuffer.append("PAUSE\r\n");
    scriptBuffer.append("EXIT /B 1\r\n");
    scriptBuffer.append(":mkDirOk\r\n");

    // An installed application moves its root jars and properties aside. Otherwise a fixed set of
    // files is moved, and the script aborts if Sample.java did not reach oldPBM.
    if (MailerFrame.isInstalledApplication()) {
      for (String file : getAppRootFiles()) {
        scriptBuffer.append("move ");
        scriptBuffer.append(file);
        scriptBuffer.append(" oldPBM\r\n");
      }
    }
    else {
      // Backup instructions
      scriptBuffer.append("MOVE Sample.java oldPBM\r\n");
      scriptBuffer.append("IF EXIST oldPBM\\Sample.java GOTO move1Ok\r\n");
      scriptBuffer.append("ECHO Error moving existing application prior to switching versions!\r\n");
      scriptBuffer.append("ECHO.\r\n");
      scriptBuffer.append("ECHO Upgrade aborted, restart Dratedor and the current version will run again.\r\n");
      scriptBuffer.append("PAUSE\r\n");
      scriptBuffer.append("EXIT /B 1\r\n");

      scriptBuffer.append(":move1Ok\r\n");

      scriptBuffer.append("MOVE /y README.TXT oldPBM\r\n");
      scriptBuffer.append("MOVE /y lib oldPBM\r\n");
      scriptBuffer.append("MOVE /y dratedor oldPBM\r\n");
      scriptBuffer.append("move /y dratedor.exe oldPBM\r\n");
      scriptBuffer.append("move /y Dratedor.jar oldPBM\r\n");

      // Move the new lib folder into place
      scriptBuffer.append("move /y DratedorMailer\\lib .\r\n");
    }

    // Perform general updates
    scriptBuffer.append("move /y DratedorMailer\\*.* .\r\n");
    if (!MailerFrame.isInstalledApplication()) {
      scriptBuffer.append("rmdir /q /s DratedorMailer\r\n");
    }

    if (MailerFrame.isInstalledApplication()) {
      scriptBuffer.append("move /y DratedorMailer\\lib\\*.* .\r\n");
      scriptBuffer.append("rmdir /q /s Polarbarmailer\\lib \r\n");
      scriptBuffer.append("rmdir /q /s DratedorMailer\r\n");

      // TBA: Auto-restart values?
      scriptBuffer.append("cd ..\r\n");

      // Restarts with the same command-line arguments this instance received, when there are any.
      String args = jstreet.startupCmdArgs.getArguments();
      if (StringUtil.isBlankOrNull(args)) {
        scriptBuffer.append("\"Dratedor Mailer.exe\"\r\n");
      }
      else {
        scriptBuffer.append("\"Dratedor Mailer.exe\" ");
        scriptBuffer.append(args);
        scriptBuffer.append("\r\n");
      }
      scriptBuffer.append("exit\r\n");
    }
    else {
      // Prep for oncoming restart
      // TBA: Auto-restart values?
      String args = jstreet.startupCmdArgs.getArguments();
      if (StringUtil.isBlankOrNull(args)) {
        scriptBuffer.append("start dratedor.exe\r\n");
      }
      else {
        scriptBuffer.append("start dratedor.exe ");
        scriptBuffer.append(args);
        scriptBuffer.append("\r\n");
      }
      scriptBuffer.append("EXIT\r\n");
    }

      File tmpScript = new File(MailerFrame.getApplicationDirectory() + "\\PBMUpdate.cmd");
    try {

      FileUtil.writeTextFile(tmpScript, scriptBuffer.toString());
      log.info("Exiting to run update using " + tmpScript.getAbsolutePath());
      final String[] cmd = new String[2];

      // Falls back to CMD when ComSpec is unset or blank.
      String comspec = System.getenv("ComSpec");
      if (StringUtil.isBlankOrNull(comspec)) {
        comspec= "CMD ";
      }

      cmd[0] = comspec;
      // start /min launches the script as its own minimized process, so it keeps running while
      // this JVM exits.
      cmd[1] = "/c start /min " + tmpScript.getAbsolutePath();
      log.info("Invoking " + cmd[0] + " " + cmd[1]);
      Runtime.getRuntime().exec(cmd);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

    // Exits even when writing or launching the script failed, which lets the script's wait loop
    // finish.
    System.exit(0);
  }

  /**
   * Same sequence as flipWindows for bash: wait for the PID, rotate oldPBM, move old files out,
   * move new ones in, then restart.
   */
  private void flipUnix() {

    StringBuilder scriptBuffer = new StringBuilder(3000);

    scriptBuffer.append("#!/bin/bash\n");
    scriptBuffer.append("# temp script to upgrade Dratedor Mailer\n");

    scriptBuffer.append("PBM_PID=" + Util.getProcessId() + "\n");
    scriptBuffer.append("echo \"waiting for Dratedor Mailer (PID $PBM_PID) to finish\"\n");
    // ps -p succeeds while the process exists, so the loop checks once a second until it is gone.
    scriptBuffer.append("while ps -p $PBM_PID > /dev/null; do sleep 1; done;\n");
    scriptBuffer.append("cd \"" + MailerFrame.getApplicationDirectory() + "\"\n");

    // Clean up directory from previous update
    scriptBuffer.append("if [ -d oldPBM ]; then rm -Rf oldPBM ; fi\n");
    scriptBuffer.append("if [ -f oldPBM ]; then rm -f oldPBM ; fi\n");

    scriptBuffer.append("mkdir oldPBM\n");
    scriptBuffer.append("if [ ! -d oldPBM ]; then\n");
    scriptBuffer.append("    echo \"Error creating backup directory prior to switching versions!\"\n");
    scriptBuffer.append("    echo \"\"\n");
    scriptBuffer.append("    echo \"Upgrade aborted, restart Dratedor and the current version will run again.\"\n");
    scriptBuffer.append("    exit 1\n");
    scriptBuffer.append("fi\n");

    // Backup instructions
    scriptBuffer.append("mv README.TXT oldPBM\n");
    scriptBuffer.append("mv dratedor.exe oldPBM\n");
    scriptBuffer.append("mv dratedor oldPBM\n");

    if (MailerFrame.isInstalledApplication()) {
      for (String file : getAppRootFiles()) {
        scriptBuffer.append("mv ");
        scriptBuffer.append(file);
        scriptBuffer.append(" oldPBM\n");
      }
    }
    else {
      // Backup instructions
      scriptBuffer.append("mv Sample.java oldPBM\n");

      scriptBuffer.append("if [ ! -f oldPBM/Sample.java ]; then\n");
      scriptBuffer.append("    echo \"Error moving existing application prior to switching versions!\"\n");
      scriptBuffer.append("    echo \"\"\n");
      scriptBuffer.append("    echo \"Upgrade aborted, restart Dratedor and the current version will run again.\"\n");
      scriptBuffer.append("    exit 1\n");
      scriptBuffer.append("fi\n");

      scriptBuffer.append("mv lib oldPBM\n");
      scriptBuffer.append("mv Dratedor.jar oldPBM\n");
    }

    // Perform general updates
    scriptBuffer.append("mv DratedorMailer/* .\n");
    scriptBuffer.append("rm -Rf DratedorMailer\n");

    if (MailerFrame.isInstalledApplication()) {
      // Prep for oncoming restart
      scriptBuffer.append("mv lib/* .\n");
      scriptBuffer.append("rm -Rf lib\n");

      // TBA: Auto-restart values?
      String args = jstreet.startupCmdArgs.getArguments();
      if (StringUtil.isBlankOrNull(args)) {
        if (Util.isOSx()) {
          // On macOS the installed application is restarted by opening the bundle three levels
          // above the application directory; elsewhere exec replaces the script's shell with the
          // launcher.
          scriptBuffer.append("open ../../../Dratedor\\ Mailer.app\n");
        }
        else {
          scriptBuffer.append("exec ./dratedor\n");
        }
      }
      else {
        if (Util.isOSx()) {
          scriptBuffer.append("open ../../../Dratedor\\ Mailer.app ");
        }
        else {
          scriptBuffer.append("exec ./dratedor ");
        }
        scriptBuffer.append(args);
        scriptBuffer.append("\n");
      }
    }
    else {
      // Make sure the Dratedor file is still executable
      scriptBuffer.append("chmod +x dratedor\n");

      // Prep for oncoming restart
      String args = jstreet.startupCmdArgs.getArguments();
      if (StringUtil.isBlankOrNull(args)) {
        scriptBuffer.append("exec ./dratedor\n");
      }
      else {
        scriptBuffer.append("exec ./dratedor ");
        scriptBuffer.append(args);
        scriptBuffer.append("\n");
      }
    }

    File tmpScript = new File(MailerFrame.getApplicationDirectory() + "/PBMUpdate");
    try {
      FileUtil.writeTextFile(tmpScript, scriptBuffer.toString());
      // Executable for all users, so Runtime.exec can run the file by its path without a shell.
      tmpScript.setExecutable(true, false);

      log.info("Exiting to run update using " + tmpScript.getAbsolutePath());
      String[] cmd = new String[1];
      cmd[0] = tmpScript.getAbsolutePath();
      Runtime.getRuntime().exec(cmd);
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    // Exits even when writing or launching the script failed, so the script's PID wait can
    // complete.
    System.exit(0);
  }
}
