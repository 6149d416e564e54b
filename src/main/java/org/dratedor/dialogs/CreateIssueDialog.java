/*
 * Builds a form for reporting a support issue or commenting on an existing one, then turns it into
 * an outgoing mail message. Setup lays out sender, summary, description, attachment and log-option
 * fields, prefilling the sender from the account's personas, and typing in the text fields enables
 * or disables the send button. Button actions close the dialog, pick a local file to attach, or
 * choose an existing issue, which locks the summary and turns the description into a comment. On
 * send, createMessage assembles the message, optionally zipping the log files into one extra
 * attachment, and sets a failure flag that keeps the dialog open on error.
 */
package org.dratedor.dialogs;

import dalviro.mailer.CharacterSets;
import dalviro.mailer.OutboxMessage;
import dalviro.mailer.Persona;
import dalviro.mailer.jstreet;

import java.awt.Checkbox;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dratedor.MailerFrame;
import org.dratedor.gui.Gui;
import org.dratedor.gui.PBMLabel2;
import org.dratedor.gui.PBMTextArea;
import org.dratedor.gui.PBMTextField;
import org.dratedor.mail.EMailAddress;
import org.dratedor.mail.MailUtil;
import org.dratedor.model.JiraListItem;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.StringUtil;
import org.dratedor.util.zip.ZipFiles;

public final class CreateIssueDialog extends StandardDialog implements KeyListener {

   private PBMTextField fromAddress;
   private PBMTextField summary;
   private PBMTextArea  description;
   private Checkbox     includeLogs;
   private PBMLabel2    descLabel;
   private PBMTextField attachment;

   /**
    * Display name picked by setupFromAddress from the default persona's name, falling back to that
    * persona's from or reply-to address; it stays null when the default persona supplies neither.
    */
   private String fromName;

   private Frame parent;

   /**
    * Cleared before each send attempt and set by createMessage when message generation throws, so
    * actionPerformed disposes the dialog only after a successful build.
    */
   private boolean createFailed;


   // Constructor

   public CreateIssueDialog (Frame parent) {
      super (parent, rm.getString("issue.create"), false);
      this.parent = parent;
      createButtons (43);
      // Send starts disabled; keyTyped enables it only once sender, summary and description are
      // all non-blank.
      buttonList[0].setEnabled (false);
      buttonList[0].setLabel (rm.getString ("send.later"));
      buttonList[1].setLabel (rm.getString ("attach.dots"));
      buttonList[5].setLabel (rm.getString ("search.dots"));
      setUserButtonMatch (true);
      Gui.centerDialog (this, parent);
      pack();
      show();
   }


   // Implementation of the StandardDialog interface

   public void setInitialFocus () {
      summary.requestFocus();
   }


   /**
    * Here's where the form is constructed.
    */
   protected void setupDialog (Panel upperPanel) {
      // The constructor packs the dialog itself, after the buttons have been created and
      // relabeled.
      skipInitialPack = true;

      fromAddress = new PBMTextField (100);
      fromAddress.addKeyListener (this);
      setupFromAddress();

      summary = new PBMTextField (100);
      summary.addKeyListener (this);

      description = new PBMTextArea ("", 7, 100, TextArea.SCROLLBARS_VERTICAL_ONLY);
      description.addKeyListener (this);

      includeLogs = new Checkbox (rm.getString ("issue.include.logs"), false);

      // Establish the GridBagLayout manager for upperPanel

      GridBagLayout grid = new GridBagLayout();
      // Odd rows hold the form rows (sender, summary, description, attachment, checkbox), and even
      // rows are 5-pixel spacers; only the description row has a weight, so it alone absorbs extra
      // height.
      int[] rowHeights = new int[] {5, 30, 5, 30, 5, 200, 5, 30, 5, 40};
      int[] columnWidths = new int[] {5, 120, 5, 350, 5};
      double[] rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.9, 0.0, 0.0, 0.0, 0.0};
      // Extra width is shared by weight between the field column and the label column: 400 spare
      // pixels give 0.9/1.2 = 300 to the fields and 100 to the labels, while spacer columns stay
      // fixed.
      double[] colWeights = new double[] {0.0, 0.3, 0.0, 0.9, 0.0};
      grid.rowHeights = rowHeights;
      grid.columnWidths = columnWidths;
      grid.rowWeights = rowWeights;
      grid.columnWeights = colWeights;
      upperPanel.setLayout (grid);
      
      PBMLabel2 label = new PBMLabel2 (rm.getString ("from"), Label.RIGHT);
      upperPanel.add (label);
      GridBagConstraints constraints = new GridBagConstraints();
      // Each component gets a fresh constraints object reset by jstreet, so only the cell
      // coordinates set afterwards differ between components.
      jstreet.reset (constraints);
      constraints.gridx = 1;
      constraints.gridy = 1;
      grid.setConstraints (label, constraints);

      upperPanel.add (fromAddress);
      constraints = new GridBagConstraints();
      jstreet.reset (constraints);
      constraints.gridx = 3;
      constraints.gridy = 1;
      grid.setConstraints (fromAddress, constraints);

      label = new PBMLabel2 (rm.getString("summary"), Label.RIGHT);
      upperPanel.add (label);
      constraints = new GridBagConstraints();
      jstreet.reset (constraints);
      constraints.gridx = 1;
      constraints.gridy = 3;
      grid.setConstraints (label, constraints);

      upperPanel.add (summary);
      constraints = new GridBagConstraints();
      jstreet.reset (constraints);
      constraints.gridx = 3;
      constraints.gridy = 3;
      grid.setConstraints (summary, constraints);

      descLabel = new PBMLabel2 (rm.getString("description"), Label.RIGHT);
      upperPanel.add (descLabel);
      constraints = new GridBagConstraints();
      jstreet.reset (constraints);
      constraints.gridx = 1;
      constraints.gridy = 5;
      grid.setConstraints (descLabel, constraints);

      upperPanel.add (description);
      constraints = new GridBagConstraints();
      jstreet.reset (constraints);
      constraints.gridx = 3;
      constraints.gridy = 5;
      grid.setConstraints (description, constraints);

      label = new PBMLabel2 (rm.getString("attachment"), Label.RIGHT);
      upperPanel.add (label);
      constraints = new GridBagConstraints();
      jstreet.reset (constraints);
      constraints.gridx = 1;
      constraints.gridy = 7;
      grid.setConstraints (label, constraints);

      attachment = new PBMTextField (100);
      upperPanel.add (attachment);
      constraints = new GridBagConstraints();
      jstreet.reset (constraints);
      constraints.gridx = 3;
      constraints.gridy = 7;
      grid.setConstraints (attachment, constraints);

      upperPanel.add (includeLogs);
      constraints = new GridBagConstraints();
      jstreet.reset (constraints);
      constraints.gridx = 3;
      constraints.gridy = 9;
      // The checkbox has no label, sits under the field column and is pinned to the start of its
      // cell instead of the reset default.
      constraints.anchor = GridBagConstraints.LINE_START;
      grid.setConstraints (includeLogs, constraints);
   }


   private void setupFromAddress() {
      // The default persona is tried first: its from address is preferred over its reply-to
      // address, and when it has no name the chosen address becomes fromName.
      AccountSettings acct = MailerFrame.profile;
      Persona persona = Persona.getDefaultPersona (acct);
      boolean gotName = false;
      if (persona != null) {
         if (!StringUtil.isBlankOrNull (persona.getFromname())) {
            fromName = persona.getFromname();
         }
         if (!StringUtil.isBlankOrNull (persona.getFromaddr())) {
            fromAddress.setText (persona.getFromaddr());
            if (StringUtil.isBlankOrNull (fromName)) {
               fromName = persona.getFromaddr();
            }
            gotName = true;
         } else if (!StringUtil.isBlankOrNull (persona.getReplytoaddr())) {
            fromAddress.setText (persona.getReplytoaddr());
            if (StringUtil.isBlankOrNull (fromName)) {
               fromName = persona.getReplytoaddr();
            }
            gotName = true;
         }
      }
      // Fallback when the default persona gave no address: the first persona, in list order, with
      // a from or reply-to address fills only the field; fromName is left as it was.
      if (!gotName) {
         String[] personas = acct.getPersonas();
         if ((personas != null) && (personas.length > 0)) {
            for (String personaName : personas) {
               persona = Persona.getPersona (acct, personaName);
               if (!StringUtil.isBlankOrNull (persona.getFromaddr())) {
                  fromAddress.setText (persona.getFromaddr());
                  break;
               } else if (!StringUtil.isBlankOrNull (persona.getReplytoaddr())) {
                  fromAddress.setText (persona.getReplytoaddr());
                  break;
               }
            }
         }
      }
   }


   // Implementation of the ActionListener interface

   public void actionPerformed (ActionEvent e) {
      super.actionPerformed (e);
      if (isCanceled()) {
         dispose();
      } else if (isOK()) {
         // Cleared before the attempt so a failure from an earlier click cannot keep the dialog
         // open after a later success.
         createFailed = false;
         createMessage();
         if (!createFailed) {
            dispose();
         }
      } else if (isNext()) {
         // Only a chosen file replaces the attachment text; cancelling the file chooser keeps any
         // earlier path.
         File file = PersistentDialog.loadDialog ("OpenHtml", parent, "Attach a file from the local system");
            if (file != null) {
               attachment.setText (file.getAbsolutePath());
            }
         } else {
            // Any action that is not cancel, OK or next opens the issue list; picking an issue
            // disables the summary, which createMessage later reads as comment mode.
            JiraListDialog list = new JiraListDialog (parent);
            if (list.isOK()) {
               JiraListItem item = list.getIssueSelected();
               summary.setText (item.summary);
               summary.setEnabled (false);
               descLabel.setText (rm.getString ("add.comment"));
                  description.setText ("");
               description.requestFocus();
            }
         }
      }


   // Implementation of the KeyListener interface

   public void keyTyped (KeyEvent ev) {
      // All three text fields must be non-blank for send to be enabled; the attachment field and
      // checkbox do not count.
      if (StringUtil.isBlankOrNull (fromAddress.getText())
       || StringUtil.isBlankOrNull (summary.getText())
       || StringUtil.isBlankOrNull (description.getText())) {
         buttonList[0].setEnabled (false);
      } else {
         buttonList[0].setEnabled (true);
      }
   }
   public void keyPressed (KeyEvent ev) {}
   public void keyReleased (KeyEvent ev) {}


   // Private methods

   private void createMessage() {
      OutboxMessage msg = new OutboxMessage (jstreet.getInstance());
      msg.msgtype = 0;
      msg.frame = parent; // make calling frame avail.
      msg.print = false;
      msg.bounce = false;
      msg.sendImmediate = false;
      msg.sendExit = false;
      msg.draft = false;
      msg.encoding = 1;
      // A typed path is trimmed and becomes the first attachment entry.
      if (!StringUtil.isBlankOrNull (attachment.getText())) {
         msg.attachments = attachment.getText().trim();
         System.out.println ("Set msg.attachments to " + msg.attachments);
      }
      if (includeLogs.getState()) {
         String includeName = zipUpLogs();
         if (!StringUtil.isBlankOrNull (includeName)) {
            if (StringUtil.isBlankOrNull (msg.attachments)) {
               msg.attachments = includeName;
            } else {
               // Several attachments are tab-separated, e.g. "/tmp/a.txt" plus the log zip gives
               // "/tmp/a.txt\t<system dir>/pbmsupport.zip".
               msg.attachments = msg.attachments + "\t" + includeName;
            }
         }
      }

      EMailAddress toAddr = new EMailAddress ("To:", rm.getString("mailer.title.support"), "helpdesk@support.example");
      msg.toaddr = new EMailAddress[1];
      msg.toaddr[0] = toAddr;
      // The sender has no display name, only the trimmed address in angle brackets after a space;
      // the same string is used for reply-to, the comment trailer and the Message-ID.
      msg.fromaddr = " <" + fromAddress.getText().trim() + ">";
      msg.replytoaddr = msg.fromaddr;
      msg.folder = "";
      msg.subject = summary.getText().trim();
      msg.wordwrap = true;
      msg.wordWrapValue = MailerFrame.profile.getWordWrapOffset();
      msg.pgpSign = false;
      msg.charSet = CharacterSets.getDefault8bit();
      // A disabled summary means an existing issue was picked, so the body gains a trailer naming
      // the sender as the comment's author.
      if (summary.isEnabled()) {
         msg.body = description.getText().trim();
      } else {
         msg.body = description.getText().trim() + "\n\n[comment made by " + msg.fromaddr + "]";
      }
      msg.addHeader ("Message-ID: " + MailUtil.genMessageId (msg.fromaddr) + "\n");

      AccountSettings localSettings = (AccountSettings)MailerFrame.profile.clone();

      // Give msg a copy of the sender's settings so it knows how to encode,
      // with only the encode style overridden.
      localSettings.setEncodeStyle (2);

      // Generate the mime message ready to be sent.
      try {
         msg.createMessage (Boolean.FALSE, localSettings);
      } catch (Exception ex) {
         // Failures are printed and shown to the user, and the dialog stays open.
         ex.printStackTrace();
         // Signals actionPerformed to leave the dialog open so the user can correct and resend.
         createFailed = true;
         new OKDialog (parent, rm.getString("error"), ex.toString());
      }
   }


   /**
    * Zips dratedor.log and every file whose name starts with "dratedor.log" in the system
    * directory into pbmsupport.zip. Returns that path, or null when there is no main log, the
    * directory cannot be listed, or zipping throws. The user is told in the first and last cases.
    */
   private String zipUpLogs() {
      try {
         File logFile = new File (MailerFrame.SystemDirectory + "/dratedor.log");
         if (!logFile.exists()) {
            new OKDialog (parent, rm.getString ("log.no.logs"), rm.getString ("log.file.not.found"));
            return null;
         }
         // Lists the whole system directory, since rotated logs share the main log's name prefix.
         File logFiles = new File (MailerFrame.SystemDirectory + "/");
         String[] logFileList = logFiles.list();
         if (logFileList == null)
            return null;
         List<String> pbmLogs = new ArrayList<String>();
         // The prefix test also matches the main log itself, so it is zipped together with names
         // such as "dratedor.log.1".
         for (String log : logFileList) {
            if (log.startsWith("dratedor.log"))
               pbmLogs.add (MailerFrame.SystemDirectory + "/" + log);
         }
         String zipFileName = MailerFrame.SystemDirectory + "/pbmsupport.zip";
         File zipFile = new File (zipFileName);
         // An older zip is removed first so the new archive holds only the current logs.
         if (zipFile.exists())
            zipFile.delete();
         new ZipFiles (pbmLogs, zipFileName, false);
         return zipFileName;

      } catch (Exception ex) {
         ex.printStackTrace();
         new OKDialog (parent, rm.getString("error"), String.format (rm.getString("log.file.zip.failed"), ex.getLocalizedMessage()));
         return null;
      }
   }
}
