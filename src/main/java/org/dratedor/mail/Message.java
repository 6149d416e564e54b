package org.dratedor.mail;

import dalviro.mailer.FolderItem;
import dalviro.mailer.Headers;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.dratedor.MailerFrame;
import org.dratedor.util.FileUtil;
import org.dratedor.util.RFC822Date;

/**
 * The index entry of one stored message file (a "note") of a folder: the header fields shown in
 * the message list, the size, the dates and the state flags (opened, sent, replied, colour code,
 * Bayesian corpus, PGP check, sticky note). It also copies, moves, trashes and deletes its file
 * between folders, keeping the folder indexes up to date.
 */
public class Message {
    /** Logging */
    private static Logger log = Logger.getLogger(Message.class.getName());

    /**
     * These bits are stored in the index records, so changing a value changes the meaning of every
     * index already written.
     */
    private static final int OPENED = 1;
    private static final int SENT = 2;
    private static final int REPLIED = 4;
    private static final int ATTACH = 8;

    /**
     * Stored as one byte per record, and returned as the sort key of getBayesianStatus, so the
     * numbers must stay as they are.
     */
    private static final int BAYES_UNKNOWN = 0;
    private static final int BAYES_GOOD = 1;
    private static final int BAYES_BAD = 2;
    private static final int BAYES_SPAM = 3;
    private static final int BAYES_NOTSPAM = 4;

    /**
     * Stored as one byte per record and used as the sort key of getPgpStatus.
     */
    private static final int PGP_NONE = 0;
    private static final int PGP_VERIFIED = 1;
    private static final int PGP_FAILED = 2;

    /** Longest text kept per field, so that a record always fits writeUTF. */
    private static final int MAX_TEXT = 16000;

    /** Reply and forward prefixes removed by getStrippedSubject, built by init(). */
    private static Pattern subjectPrefix;

    /** From header text */
    public String from;
    /** To header text */
    public String to;
    /** Subject header text */
    public String subject;
    /** Sticky note text, null or empty when there is none */
    public String notes;

    private File file;
    private FolderItem folder;
    private int size;
    private long date;
    private long dateReceived;
    private int flags;
    private int colorCode;
    private int bayesStatus;
    private int pgpStatus;
    private String pgpSignedBy = "";

    /**
     * One-time setup: prepares the subject prefix pattern.
     */
    public static void init() {
        if (subjectPrefix == null)
            subjectPrefix = Pattern.compile("^\\s*((re|fw|fwd)\\s*(\\[\\d+\\])?\\s*:\\s*)+",
                    Pattern.CASE_INSENSITIVE);
    }

    /**
     * A new message whose file (hdr.getFile()) was just stored in the folder; the entry is added
     * to the folder's index.
     */
    public Message(FolderItem folder, Headers hdr) {
        this.folder = folder;
        this.file = hdr.getFile();
        readHeaders(hdr);
        // Only this constructor adds the entry to the folder's index; the others leave that to the
        // caller.
        folder.addMessage(this);
    }

    /**
     * A message file of the folder by its file name, read from its headers; it is not added to
     * the folder's index.
     */
    public Message(FolderItem folder, String fileName) {
        this.folder = folder;
        this.file = new File(folder.getPath(), fileName);
        // When the file is missing, the header fields stay null and the numbers stay 0.
        if (file.exists())
            readHeaders(new Headers(file));
    }

    /**
     * An entry rebuilt from the message file's headers, not added to any index (reindex).
     */
    public Message(FolderItem folder, File file) {
        this.folder = folder;
        this.file = file;
        readHeaders(new Headers(file));
    }

    /**
     * An entry read from an index record written by writeEntry; the file is in the given folder.
     */
    public Message(FolderItem folder, DataInput in) throws IOException {
        this.folder = folder;
        // The reads must follow the order and types of writeEntry exactly, or every later field is
        // misread. The stored name is resolved against the folder's current path.
        this.file = new File(folder.getPath(), in.readUTF());
        size = in.readInt();
        date = in.readLong();
        dateReceived = in.readLong();
        flags = in.readInt();
        colorCode = in.readByte();
        bayesStatus = in.readByte();
        pgpStatus = in.readByte();
        pgpSignedBy = in.readUTF();
        from = in.readUTF();
        to = in.readUTF();
        subject = in.readUTF();
        notes = in.readUTF();
    }

    /** A copy of the entry for another file in another folder. */
    private Message(Message src, FolderItem folder, File file) {
        this.folder = folder;
        this.file = file;
        from = src.from;
        to = src.to;
        subject = src.subject;
        notes = src.notes;
        size = src.size;
        date = src.date;
        dateReceived = src.dateReceived;
        flags = src.flags;
        colorCode = src.colorCode;
        bayesStatus = src.bayesStatus;
        pgpStatus = src.pgpStatus;
        pgpSignedBy = src.pgpSignedBy;
    }

    private void readHeaders(Headers hdr) {
        from = hdr.getFrom();
        to = hdr.getTo();
        subject = hdr.getSubject();
        date = parseDate(hdr.getDate());
        dateReceived = parseDate(hdr.getDateReceived());
        // The size is taken from the file, so it is 0 when the file does not exist.
        size = (int) file.length();
        flags = 0;
        if (hdr.isSentMessage())
            flags |= SENT;
        // Either a non-empty X-Attachments value or a multipart/mixed content type (in any case)
        // marks the message as having attachments.
        if (hdr.getAttachments().length() > 0
                || hdr.get(Headers.content_type_tag).toLowerCase().startsWith("multipart/mixed"))
            flags |= ATTACH;
    }

    private static long parseDate(String text) {
        // 0 stands for a missing or unreadable date, and getDate and getDateReceived turn it back
        // into null.
        if (text == null || text.trim().length() == 0)
            return 0;
        try {
            return new RFC822Date(text).toLong();
        } catch (IllegalArgumentException x) {
            if (log.isDebugEnabled())
                log.debug("Unparsable date " + text);
            return 0;
        }
    }

    /**
     * Writes the entry as one index record (the file name without its folder).
     */
    public void writeEntry(DataOutput out) throws IOException {
        // Only the name is stored, so a record stays valid when the folder's path changes.
        out.writeUTF(file.getName());
        out.writeInt(size);
        out.writeLong(date);
        out.writeLong(dateReceived);
        out.writeInt(flags);
        out.writeByte(colorCode);
        out.writeByte(bayesStatus);
        out.writeByte(pgpStatus);
        // writeUTF takes at most 65535 encoded bytes. 16000 characters of at most 3 bytes each
        // give at most 48000 bytes, which fits. Null fields are written as "", so they read back
        // as "" and not as null.
        out.writeUTF(clip(pgpSignedBy));
        out.writeUTF(clip(from));
        out.writeUTF(clip(to));
        out.writeUTF(clip(subject));
        out.writeUTF(clip(notes));
    }

    private static String clip(String s) {
        if (s == null)
            return "";
        return s.length() > MAX_TEXT ? s.substring(0, MAX_TEXT) : s;
    }

    public File getFile() {
        return file;
    }

    public FolderItem getFolder() {
        return folder;
    }

    /** The message file's name. */
    public String getPopName() {
        return file.getName();
    }

    /** Size of the message file in bytes. */
    public int getSize() {
        return size;
    }

    /** The Date header, or null if it is missing or unreadable. */
    public RFC822Date getDate() {
        return date == 0 ? null : new RFC822Date(date);
    }

    /** The X-DateReceived header, or null if it is missing or unreadable. */
    public RFC822Date getDateReceived() {
        return dateReceived == 0 ? null : new RFC822Date(dateReceived);
    }

    /** The subject without its leading reply and forward prefixes. */
    public String getStrippedSubject() {
        if (subject == null)
            return "";
        // Called here as well, so the pattern exists even if init() was never called.
        init();
        // The pattern is anchored and repeats, so one replaceFirst removes a whole chain of
        // prefixes: "Re: Fwd[2]: Hi" becomes "Hi".
        return subjectPrefix.matcher(subject).replaceFirst("").trim();
    }

    public String getNotes() {
        return notes == null ? "" : notes;
    }

    public boolean hasNotes() {
        return notes != null && notes.length() > 0;
    }

    public boolean hasAttach() {
        return (flags & ATTACH) != 0;
    }

    public boolean isOpened() {
        return (flags & OPENED) != 0;
    }

    /** Marks the message opened or unopened and saves the change in the folder index. */
    public void setOpened(boolean open) {
        setFlag(OPENED, open);
    }

    public boolean isSent() {
        return (flags & SENT) != 0;
    }

    /** Marks the message sent or unsent and saves the change in the folder index. */
    public void setSent(boolean sent) {
        setFlag(SENT, sent);
    }

    public boolean isReplied() {
        return (flags & REPLIED) != 0;
    }

    private void setFlag(int flag, boolean on) {
        int old = flags;
        flags = on ? flags | flag : flags & ~flag;
        // The index is saved only when the flag really changed.
        if (old != flags)
            folder.changeMessage(this);
    }

    /** Colour code 0 (none) to 6. */
    public int getColorCode() {
        return colorCode;
    }

    /** Sets the colour code; the caller saves it with FolderItem.updateMessage. */
    public void setColorCode(int code) {
        colorCode = code;
    }

    public boolean isGoodCorpus() {
        return bayesStatus == BAYES_GOOD;
    }

    public boolean isBadCorpus() {
        return bayesStatus == BAYES_BAD;
    }

    public boolean isSpamCorpus() {
        return bayesStatus == BAYES_SPAM;
    }

    public boolean isNotSpamCorpus() {
        return bayesStatus == BAYES_NOTSPAM;
    }

    public boolean isUnknownCorpus() {
        return bayesStatus == BAYES_UNKNOWN;
    }

    // The corpus setters only change the entry; the caller saves it with FolderItem.updateMessage.
    public void setGoodCorpus() {
        bayesStatus = BAYES_GOOD;
    }

    public void setBadCorpus() {
        bayesStatus = BAYES_BAD;
    }

    public void setSpamCorpus() {
        bayesStatus = BAYES_SPAM;
    }

    public void setNotSpamCorpus() {
        bayesStatus = BAYES_NOTSPAM;
    }

    public void setUnknownCorpus() {
        bayesStatus = BAYES_UNKNOWN;
    }

    /** Bayesian state as a sort key: 0 unknown, 1 good, 2 bad, 3 spam, 4 not spam. */
    public int getBayesianStatus() {
        return bayesStatus;
    }

    public boolean isPgpVerified() {
        return pgpStatus == PGP_VERIFIED;
    }

    public boolean isPgpFailed() {
        return pgpStatus == PGP_FAILED;
    }

    /** PGP state as a sort key: 0 not checked, 1 verified, 2 failed. */
    public int getPgpStatus() {
        return pgpStatus;
    }

    /** The signer of a verified message, "" otherwise. */
    public String getPgpSignedBy() {
        return pgpSignedBy;
    }

    /**
     * Copies the message file into the target folder under a new name and adds the copy to that
     * folder's index.
     *
     * @return the entry of the copy
     */
    public Message copy(FolderItem target) throws IOException {
        // The copy gets a newly generated name in the target, so it does not clash with the files
        // already there.
        File newFile = FileUtil.generateName(target.getPath());
        FileUtil.copyFile(file, newFile);
        Message copy = new Message(this, target, newFile);
        target.addMessage(copy);
        return copy;
    }

    /**
     * Moves the message file into the target folder: the entry leaves this folder's index and is
     * added to the target's.
     */
    public void move(FolderItem target) throws IOException {
        // Moving into the same folder is a no-op.
        if (target.getPath().equals(folder.getPath()))
            return;
        File newFile = FileUtil.generateName(target.getPath());
        // renameTo can fail, for example across file systems. Then the file is copied and the
        // original is deleted; if that delete fails, the original stays on disk but the entry
        // still moves.
        if (!file.renameTo(newFile)) {
            FileUtil.copyFile(file, newFile);
            if (!file.delete())
                log.warn("Could not delete " + file + " after copying it to " + newFile);
        }
        // removeMessage finds the entry through equals, which compares files, so it must run
        // before file is reassigned.
        folder.removeMessage(this);
        file = newFile;
        folder = target;
        target.addMessage(this);
    }

    /**
     * Moves the message to the trash folder; a message already in the trash (or with no trash
     * folder) is deleted.
     */
    public void trash() throws IOException {
        FolderItem trash = MailerFrame.folderlist == null ? null
                : MailerFrame.folderlist.getTrashFolder();
        // With no trash folder, or when the message is already in the trash, it is deleted
        // outright.
        if (trash == null || folder.isTrash())
            delete();
        else
            move(trash);
    }

    /**
     * Deletes the message file and removes the entry from its folder's index.
     */
    public void delete() {
        // The entry leaves the index even when its file is already gone.
        folder.removeMessage(this);
        if (file.exists() && !file.delete())
            log.error("Could not delete " + file);
    }

    /** Entries are equal when they stand for the same message file. */
    public boolean equals(Object o) {
        // Equality by file lets an entry read from the index match one built from the file's
        // headers.
        return o instanceof Message && file.equals(((Message) o).file);
    }

    public int hashCode() {
        return file.hashCode();
    }

    public String toString() {
        return file.getPath();
    }
}
