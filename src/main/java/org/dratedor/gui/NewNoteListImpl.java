/*
 * Shows the messages of one open folder as a sortable, multi-column list and passes user actions
 * on to the owning note container. Rows come from the folder's message count, and each row is
 * mapped through the superclass's getItemIndex into the folder index to find its message. load
 * attaches this list as a listener to the folder, so folderChanged adds, repaints or removes rows
 * as the folder changes. Bulk actions such as copy, delete and flag changes hide the list while
 * they run through setBatched. Selection changes display a message only when exactly one row is
 * selected.
 */
package org.dratedor.gui;

import dalviro.mailer.ColorCodeList;
import dalviro.mailer.FolderEvent;
import dalviro.mailer.FolderIndex;
import dalviro.mailer.FolderItem;
import dalviro.mailer.FolderListener;
import dalviro.mailer.NoteContainer;
import dalviro.mailer.NoteList;
import dalviro.mailer.jstreet;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.dratedor.MailerFrame;
import org.dratedor.NoteContainerCmds;
import org.dratedor.dialogs.CopyDialog;
import org.dratedor.dialogs.OKDialog;
import org.dratedor.font.FontManager;
import org.dratedor.mail.EMailAddress;
import org.dratedor.mail.Message;
import org.dratedor.settings.FontColorListener;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.RFC822Date;
import org.dratedor.util.ResourceManager;
import org.dratedor.util.Sort;
import org.dratedor.util.SystemSettings;

/**
 * Implements Sort.IntegerComparator so that removeSelectedMessages can quicksort plain row numbers
 * with compare.
 */
public class NewNoteListImpl extends SortableColumnList implements NoteList, FolderListener,
        FontColorListener, Sort.IntegerComparator {

    /** Logging */
    private static Logger log = Logger.getLogger(NewNoteListImpl.class.getName());

    private static final ResourceManager rm = ResourceManager.current();

    /** Current open folder */
    private transient FolderItem folder;

    /** Index of the current open folder */
    private transient FolderIndex index;

    /** Current message */
    private int currentMessage;

    /** reference to the note container */
    private NoteContainer ctr;

    /** not to display message when no key is released */
    private boolean keyPressed;

    private List<ColumnData> noteListColumns;

    /**
     * These lists run in parallel with noteListColumns: entry n of each describes column n, and
     * defineColumns fills all five in the same order.
     */
    private List<String> columnNames, columnTitles;
    private List<Integer> columnOrder, defaultWidth;

    private static final int noteImageWidth = 15;

    /**
     * Static, so the icons are loaded once and shared by every list instance.
     */
    private static Image imgNoteBoth, imgNoteAttach, imgNoteSticky;
    private static Image imgEnvOpened, imgEnvClosed, imgEnvSent, imgEnvReplied;
    private static Image imgBayesGood, imgBayesBad, imgBayesSpam, imgBayesNotSpam;
    private static Image imgPgpVerified, imgPgpFailed;

    private synchronized void loadImages() {

        // All icons are assigned together, so a null imgNoteBoth means none of them are loaded
        // yet.
        if (imgNoteBoth == null) {

            imgNoteBoth = ImageTools.loadImage("cpath:/image/noteboth.gif", this);
            imgNoteAttach = ImageTools.loadImage("cpath:/image/noteatt.gif", this);
            imgNoteSticky = ImageTools.loadImage("cpath:/image/notestic.gif", this);

            imgEnvOpened = ImageTools.loadImage("cpath:/image/openenv.gif", this);
            imgEnvClosed = ImageTools.loadImage("cpath:/image/closenv.gif", this);
            imgEnvReplied = ImageTools.loadImage("cpath:/image/replenv.gif", this);
            imgEnvSent = ImageTools.loadImage("cpath:/image/sentenv.gif", this);

            imgBayesGood = ImageTools.loadImage("cpath:/image/msggoodc.gif", this);
            imgBayesBad = ImageTools.loadImage("cpath:/image/msgbadc.gif", this);
            imgBayesSpam = ImageTools.loadImage("cpath:/image/msgspam.gif", this);
            imgBayesNotSpam = ImageTools.loadImage("cpath:/image/msgnotsp.gif", this);

            imgPgpVerified = ImageTools.loadImage("cpath:/image/padlock.gif", this);
            imgPgpFailed = ImageTools.loadImage("cpath:/image/xpadlock.gif", this);
        }
    }
    
    /**
     * Primary use constructor 
     */
    public NewNoteListImpl(final NoteContainer parent, boolean virtual) {
        super(176);
        this.ctr = parent;
        // -1 marks that no message has been displayed yet.
        this.currentMessage = -1;
        
        loadImages();

        final SystemSettings profile = SystemSettings.getInstance();
        setRowGap(profile.getNoteListGap());
        fontColorChanged();

        // register for font change events
        FontManager.addListener(this);
        
        // define data columns for the message table
        defineColumns(virtual);
        // Relies on defineColumns having filled the five parallel lists just before this call.
        loadColumnSettings(noteListColumns, columnNames, columnTitles, columnOrder, defaultWidth);

        // Captured so the anonymous listener below can call displayMessage on this list.
        final NewNoteListImpl ourself = this;

        this.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                // ItemEvent.SELECTED is 1 and DESELECTED is 2; either one re-checks the selection.
                // State 4 only forgets the displayed row.
                switch (evt.getStateChange()) {
                case 1:
                case 2:
                    // With zero or several rows selected the preview is cleared. With exactly one,
                    // displayMessage shows it if it changed.
                    if (getSelectedItemCount() != 1) {
                        parent.clearMessage();
                        currentMessage = -1;
                    } else
                        ourself.displayMessage();
                    break;
                case 4:
                    currentMessage = -1;
                }
            }
        });
    }
    
    /**
     * Does nothing.
     */
    public void addItemListener(MailerFrame listener) {
    }

    /**
     * Clear the current message details
     */
    public void clearMessage() {
        ctr.clearMessage();
        this.currentMessage = -1;
    }

    /**
     * Clear the folder displayed in the message subwindows
     */
    public void clear() {
        // Dropping both folder and index makes getRowCount return 0, so refresh redraws an empty
        // list.
        index = null;
        folder = null;
        this.refresh();
        this.ctr.showMessageCount(-1);
    }

    /**
     * Close the display panel 
     */
    public void close() {
    }
    
    /**
     * Uses Integer.compareTo rather than subtracting, so large or negative row numbers cannot
     * overflow. Example: compare(3, 7) is negative, which gives ascending order.
     */
    public int compare(int a, int b) {
        Integer intA = a, intB = b;
        return intA.compareTo(intB);
    }
    
    /**
     * Copies selected messages to given destination; moves them when isMove is 1.
     * @throws IOException 
     */
     public void copyMessages(final CopyDialog thread, FolderItem folder,
            int isMove ) throws IOException  {

        // The local index and the parameter folder hide the fields of the same names. Here folder
        // is the destination, and this.folder further down is the source.
        Message[] index = getSelectedItems();
        if(index.length > 0) {
            thread.setTotal(index.length);
            // Only selections of more than two messages hide the list during the operation.
            if(index.length > 2)
                setBatched(true);
            getSelectedIndex();
            
            try {
                // Progress is reported as 1-based, e.g. "3 of 5" for i == 2. The stop flag is
                // checked after each message, so the current one always finishes.
                for (int i = 0; i < index.length; i++) {
                    thread.setCurrent(i+1);
                    if (isMove == 1)
                        index[i].move(folder);
                    else
                        index[i].copy(folder);
    
                    if (thread.getStop())
                        break;
                }
            } finally {
                // This runs even when move or copy throws, so the list is made visible again and
                // both labels are refreshed.
                if(index.length > 2) {
                    setBatched(false);
                    repaint();
                }
                folder.setLabel();
                this.folder.setLabel();
                // After a move, the cursor goes one row past its current position;
                // moveToNextMessage clamps that to the remaining rows.
                if (isMove == 1)
                    moveToNextMessage(getCurrentCursor() + 1);
            }
        } 

        // The container is told the copy has completed even when nothing was selected.
        ctr.copyCompleted();
        requestFocus();
        ctr.lastFocusWindow(this);
    }

    // launch Copy/Move of (selected) message(s) in a thread, which then executes 
    // #copyMessages  
    public void copyMessages(FolderItem folder, int parm) {
        new CopyDialog( this, folder, parm ).showDialog();
        deSelectAll();
    }

    /**
     * Each block appends one entry to all five lists, giving column positions 0 to 12, plus 13 for
     * virtual lists. The Subject column's tie-break looks up column 8 by position, so inserting or
     * reordering blocks before Date would change which column breaks ties.
     */
    private void defineColumns(boolean virtual) {

        noteListColumns = new ArrayList<ColumnData>();
        columnNames = new ArrayList<String>();
        columnTitles = new ArrayList<String>();
        columnOrder = new ArrayList<Integer>();
        defaultWidth = new ArrayList<Integer>();

        // Opened/Closed/Sent/Replied
        columnNames.add("Opened");
        columnTitles.add("");
        columnOrder.add(0);
        defaultWidth.add(30);
        noteListColumns.add(new ImageColumn("", 32, 30, 30) {
            protected Image getData(int row) {
                Message item = getMessage(row);
                if (item == null)
                    return null;
                // The sent flag takes precedence; opened and replied are only checked for received
                // messages.
                if (item.isSent()) {
                    return imgEnvSent;
                } else {
                    if (!item.isOpened()) {
                        return imgEnvClosed;
                    } else if (item.isReplied()) {
                        return imgEnvReplied;
                    } else {
                        return imgEnvOpened;
                    }
                }
            }
            // Sorts replied messages first (0), then opened but not replied (1), then unopened
            // (2). The sent flag plays no part in this order.
            protected int getOrder(int row) {
                Message item = getMessage(row);
                if (!item.isOpened()) {
                    return 2;
                }
                if (item.isReplied()) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });

        // Color
        columnNames.add("C");
        columnTitles.add("C");
        columnOrder.add(1);
        defaultWidth.add(30);
        noteListColumns.add(new ImageColumn("C", 32, 30, 30) {
            protected Image getData(int row) {
                Message item = getMessage(row);
                if (item == null)
                    return null;
                return ColorCodeList.getImage(item.getColorCode());
            }
            protected int getOrder(int row) {
                Message item = getMessage(row);
                // Sorts by the raw color code number, not by the icon shown.
                return item.getColorCode();
            }
        });

        // Bayes
        columnNames.add("B");
        columnTitles.add("B");
        columnOrder.add(2);
        defaultWidth.add(30);
        noteListColumns.add(new ImageColumn("B", 32, 30, 30) {
            protected Image getData(int row) {
                Message item = getMessage(row);
                if (item == null)
                    return null;
                // The first matching flag wins, checked in this order: good, bad, spam, not spam.
                // A message with none of them shows no icon.
                if (item.isGoodCorpus()) {
                    return imgBayesGood;
                } else if (item.isBadCorpus()) {
                    return imgBayesBad;
                } else if (item.isSpamCorpus()) {
                    return imgBayesSpam;
                } else if (item.isNotSpamCorpus()) {
                    return imgBayesNotSpam;
                } else {
                    return null;
                }
            }

            protected int getOrder(int row) {
                // Sorts by the Bayesian status value rather than by the flags used for the icon.
                return getMessage(row).getBayesianStatus();
            }
        });

        // PGP
        columnNames.add("P");
        columnTitles.add("P");
        columnOrder.add(3);
        defaultWidth.add(30);
        noteListColumns.add(new ImageColumn("P", 288, 30, 30) {
            protected Image getData(int row) {
                Message item = getMessage(row);
                if (item == null)
                    return null;
                // A failed check is tested first, so it is shown even if the message also reports
                // as verified.
                if (item.isPgpFailed()) {
                    return imgPgpFailed;
                } else if (item.isPgpVerified()) {
                    return imgPgpVerified;
                } else {
                    return null;
                }
            }

            protected int getOrder(int row) {
                return getMessage(row).getPgpStatus();
            }
        });

        // Attachments/Annotations
        columnNames.add("A");
        columnTitles.add("A");
        columnOrder.add(4);
        defaultWidth.add(30);
        noteListColumns.add(new ImageColumn("A", 32, 30, 30) {
            protected Image getData(int row) {
                Message item = getMessage(row);
                if (item == null)
                    return null;
                if (item.hasAttach()) {
                    return item.hasNotes() ? imgNoteBoth : imgNoteAttach;
                } else if (item.hasNotes()) {
                    return imgNoteSticky;
                }
                return null;
            }
            protected int getOrder(int row) {
                Message item = getMessage(row);
                // Notes weigh 2 and attachments weigh 1. This gives none = 0, attachment only = 1,
                // notes only = 2 and both = 3.
                return (item.hasNotes() ? 2 : 0) + (item.hasAttach() ? 1 : 0);
            }
        });

        // Subject
        columnNames.add("Subject");
        columnTitles.add(rm.getString("subject"));
        columnOrder.add(5);
        defaultWidth.add(100);
        noteListColumns.add(new StringColumn(rm.getString("subject"), 32,
                100, 100) {
            protected String getData(int row) {
                Message item = getMessage(row);
                if (item == null)
                    return null;
                return item.subject;
            }
            // Display uses the raw subject, but sorting uses the stripped subject returned by the
            // message.
            protected String getSortData(int row) {
                Message item = getMessage(row);
                return item.getStrippedSubject();
            }

             // Ties on the stripped subject fall back to the column at position 8, the Date
             // column. Two messages with equal stripped subjects therefore sort by date.
             public int compareColumns(int row1, int row2) {
                 int compareValue = getSortData(row1).compareTo(getSortData(row2));
                 if (compareValue == 0 ) {
                     ColumnData dateCol = getColumn(8);
                     compareValue = dateCol.compareColumns(row1, row2);
                 }
                 return compareValue;
            }
        });

        // From
        columnNames.add("From");
        columnTitles.add(rm.getString("from"));
        columnOrder.add(6);
        defaultWidth.add(100);
        noteListColumns.add(new EMailAddressColumn(rm.getString("from"), 32, 100,
                100) {
            protected EMailAddress getAddress(int row) {
                Message item = getMessage(row);
                if (item == null)
                    return null;
                // A new EMailAddress is built from the raw from field on every call.
                return new EMailAddress(item.from);
            }
        });

        // To
        columnNames.add("To");
        columnTitles.add(rm.getString("to"));
        columnOrder.add(7);
        defaultWidth.add(100);
        noteListColumns.add(new EMailAddressColumn(rm.getString("to"), 32, 100,
                100) {
            protected EMailAddress getAddress(int row) {
                Message item = getMessage(row);
                if (item == null)
                    return null;
                return new EMailAddress(item.to);
            }
        });

        // Date
        columnNames.add("Date");
        columnTitles.add(rm.getString("date"));
        columnOrder.add(8);
        defaultWidth.add(95);
        noteListColumns.add(new DateColumn(rm.getString("date"), 32, 95, 95) {
            protected RFC822Date getData(int row) {
                Message item = getMessage(row);
                if (item == null)
                    return null;
                return item.getDate();
            }
        });

        // Received
        columnNames.add("Received");
        columnTitles.add(rm.getString("date.received"));
        columnOrder.add(9);
        defaultWidth.add(95);
        noteListColumns.add(new DateColumn(rm.getString("date.received"),
                32, 95, 95) {
            protected RFC822Date getData(int row) {
                Message item = getMessage(row);
                if (item == null)
                    return null;
                return item.getDateReceived();
            }
        });

        // Size
        columnNames.add("Size");
        columnTitles.add(rm.getString("size"));
        columnOrder.add(10);
        defaultWidth.add(50);
        noteListColumns.add(new IntegerColumn(rm.getString("size"), 32, 50,
                50) {
            // A row without a message sorts as size 0.
            protected int getIntegerData(int row) {
                Message item = getMessage(row);
                if (item == null)
                    return 0;
                return item.getSize();
            }
        });

        // Pop
        columnNames.add("Pop");
        columnTitles.add(rm.getString("pop.file.name"));
        columnOrder.add(11);
        defaultWidth.add(95);
        noteListColumns.add(new StringColumn(rm.getString("pop.file.name"), 32, 95,
                95) {
            protected String getData(int row) {
                Message item = getMessage(row);
                if (item == null)
                    return null;
                return item.getPopName();
            }
            protected String getSortData(int row) {
                return getData(row);
            }
        });

        // Order
        columnNames.add("Order");
        columnTitles.add("Order");
        columnOrder.add(12);
        defaultWidth.add(40);
        // Shows the row's position in the folder index, as returned by getItemIndex, rather than
        // any field of the message.
        noteListColumns.add(new IntegerColumn("Order", 288, 40, 40) {
            protected int getIntegerData(int row) {
                return getItemIndex(row);
            }
        });

        // The extra column is added only for virtual lists. It shows each message's own folder
        // through its toString.
        if (virtual) {
            columnNames.add("VirtFolder");
            columnTitles.add(rm.getString("folder.name"));
            columnOrder.add(13);
            defaultWidth.add(60);
            noteListColumns.add(new StringColumn(rm.getString("folder.name"),
                    32, 60, 60) {
                protected String getData(int row) {
                    Message item = getMessage(row);
                    if (item == null)
                        return null;
                    return item.getFolder().toString();
                }
                protected String getSortData(int row) {
                    return getData(row);
                }
            });
        }
    }
    
    /**
     * Shows the selected message if the selection has changed
     */
    void displayMessage() {
        // Redisplays only when the selected row differs from the one last shown. While the
        // inherited deselecting flag is set, the display is skipped but currentMessage is still
        // updated.
        if (getSelectedIndex() != currentMessage) {
            if (!deselecting) {
                ctr.displayMessage();
            }
            currentMessage = getSelectedIndex();
        }
    }

    /**
     * Deletes the selected messages or moves them to the trash folder
     */
    public boolean deleteNotes(boolean trashIt) {
        // The first selected row is saved before deleting, so the row now at that position can be
        // selected afterwards.
        int first = getSelectedIndex();
        Message[] index = getSelectedItems();
        if (index.length > 0) {
            if (index.length > 1)
                setBatched(true);
            try {
                // Any loading in the container is stopped before messages are removed.
                ctr.stopLoading();

                for (int i = 0; i < index.length; i++) {
                    deleteNote(index[i], trashIt);
                }

            } catch (IOException x) {
                // An IOException ends the loop, so later selected messages are not deleted; the
                // error text is shown in a dialog.
                new OKDialog(ctr.getFrame(), rm.getString("trsh.fl") + x);
            } finally {
                // Cleanup always runs: clear the selection, show the list again, refresh, re-sort,
                // then select the next row and take focus back.
                deSelectAll();
                setBatched(false);
                folder.setLabel();

                currentMessage = -1;

                refresh();
                sort();

                moveToNextMessage(first);

                requestFocus();
                ctr.lastFocusWindow(this);
            }
        }
        // Returns true whether or not anything was selected or deleted.
        return true;
    }

    /**
     * A null message is skipped. trashIt selects trash() over delete(), and the folder label is
     * refreshed after each message.
     */
    protected void deleteNote(Message item, boolean trashIt) throws IOException {
        if (item == null) {
            return;
        }
        if (trashIt) {
            item.trash();
        } else {
            item.delete();
        }

        folder.setLabel();

    }

    /**
     * Unselects all messages at once.
     */
    public void deSelectAll() {
        select(-1, false, false);
        // Resetting the displayed row means the next selection is shown even if it is the same row
        // as before.
        this.currentMessage = -1;
    }

    public void focusGained(FocusEvent evt) {
        super.focusGained(evt);
        // Reports the focused component to the container, which tracks the last focused window.
        Object source = evt.getSource();
        if (source instanceof Component)
            ctr.lastFocusWindow((Component)source);
    }

    public void focusLost(FocusEvent evt) {
        super.focusLost(evt);
    }

    public void folderChanged(FolderEvent evt) {
        Message item = evt.getItem();
        if (log.isDebugEnabled())
            log.debug(folder.getPath() + " got notification " + evt.getAction()
                    + " about " + item.getPopName() + " from "
                    + item.getFolder().getPath());
        // Action 1 inserts a row at the message's index position and updates the counter. Action 4
        // redisplays the message if it is the one selected, then falls through to 2, which
        // repaints its row. Action 3 repaints the whole list. Action 5 removes the message's row.
        switch (evt.getAction()) {
        case 1:
            addRow(index.getItemIndex(item));
            if (isVisible())
                updateCounter();
            break;
        case 4:
            // Compares identity, so the message is redisplayed only if it is the very object the
            // container holds as selected.
            if (item == ctr.getSelectedMessage())
                ctr.displayCurrentMessage();
            // NO break.
        case 2:
            if (isVisible())
                repaintRow(getIndex(item));
            break;

        case 3:
            if (isVisible())
                repaint();
            break;

        case 5:
            int x = getIndex(item);
            // getIndex returns -1 for a message that is not found; such an event leaves the list
            // unchanged.
            if (x >= 0) {
                boolean sel = isIndexSelected(x);
                // The row is deselected before it is removed, so the selection does not refer to a
                // removed row.
                if (sel)
                    deselect(x);
                removeRow(x);
            }
            break;
        }
    }

    /**
     * Reads the header style from FontManager slot 4 and the list style from slot 11. Runs once in
     * the constructor and again on each font change notice.
     */
    public void fontColorChanged() {
        FontManager fontManager = FontManager.getInstance();
        setHeaderFont(fontManager.getFont(4));
        setListFont(fontManager.getFont(11));
        setHeaderBackgroundColor(fontManager.getColors(
                4).getBackground());
        setHeaderForegroundColor(fontManager.getColors(
                4).getForeground());
        setListBackgroundColor(fontManager
                .getColors(11)
                .getBackground());
        setListForegroundColor(fontManager
                .getColors(11)
                .getForeground());
    }

    /**
     * @return Returns the number of message.
     */
    public int getCount() {
        return getRowCount();
    }

    /**
     * Get the selected FolderItem object.
     */
    public FolderItem getCurrentFolder() {
        return this.folder;
    }

    private Message getFolderItem(int i) {
        return getMessage(i);
    }

    public Frame getFrame() {
        // Throws ClassCastException if the container is not a Frame.
        return (Frame) ctr;
    }

    /**
     * Scans index positions 0 to rowCount-1, comparing with equals, and converts a hit into its
     * displayed row with getIndexForItem. Returns -1 when the message is not found. The cost grows
     * with folder size on every call.
     */
    private int getIndex(Message msg) {
        int total = getRowCount();
        for (int row = 0; row < total; row++) {
            if (msg.equals(index.getIndexItem(row)))
                return getIndexForItem(row);
        }
        return -1;
    }

    /**
     * Returns the message for the corresponding row in the table.
     */
    public Message getMessage(int row) {

        // Maps the displayed row through getItemIndex to an index position, then fetches that
        // message. It returns null with no index loaded. If the row is past the index, it logs
        // both counts and returns null.
        try {
            if (this.index == null) {
                return null;
            }

            return index.getIndexItem(getItemIndex(row));
        } catch (ArrayIndexOutOfBoundsException aiobe) {
            log.error("getMessage failed, index count "
                    + index.getMessageCount() + ", folder count "
                    + folder.countMessages() + ", error was\n"
                    + aiobe.getLocalizedMessage(), aiobe);
            return null;
        }
    }

    /**
     * Color coding applies only to unselected, in-range rows when the system setting is on. Codes
     * 1 to 6 replace the default color, e.g. code 2 gives yellow. Any other code keeps the
     * default.
     */
    public Color getRowBackgroundColor(int row) {
        if (row < this.getRowCount() && row >= 0 && !isIndexSelected(row)
                && SystemSettings.getInstance().isColorCodeLines()) {
            Message msg = getMessage(row);
            if (msg == null) {
                return super.getRowBackgroundColor(row);
            }
            Color returnColor = super.getRowBackgroundColor(row);
            switch (msg.getColorCode()) {
            case 1:
                returnColor = Gui.makeLighter(Color.MAGENTA, 0.1F);
                break;
            case 2:
                returnColor = Color.YELLOW;
                break;
            case 3:
                returnColor = Gui.makeLighter(Color.RED, 0.2F);
                break;
            case 4:
                returnColor = Color.GREEN;
                break;
            case 5:
                returnColor = Gui.makeLighter( Color.BLUE, 0.3F);
                break;
            case 6:
                returnColor = Color.LIGHT_GRAY;
                break;
            }
            return returnColor;
        } else {
            return super.getRowBackgroundColor(row);
        }
    }

    public int getRowCount() {
        // Counts the folder's messages rather than the index entries.
        return folder == null ? 0 : folder.countMessages();
    }

    /**
     * Gets the message corresponding to the given row in the table.
     */
    public Object getRowData(int row) {

        // Rows outside 0 to rowCount-1 give null without calling getMessage.
        if (row < this.getRowCount() && row >= 0) {
            return getMessage(row);
        } else {
            return null;
        }
    }

    public int[] getSelectedIndices() {
        return getSelectedIndexes();
    }

    /**
     * An entry is null where getMessage could not resolve its row.
     */
    public Message[] getSelectedItems() {
        int[] index = getSelectedIndexes();
        Message[] res = new Message[index.length];
        for (int i = 0; i < index.length; i++)
            res[i] = getFolderItem(index[i]);
        return res;
    }

    public Message getSelectedMessage() {
        int sel = getSelectedIndex();
        if (sel >= 0) {
            try {
                return getMessage(sel);
            } catch (ArrayIndexOutOfBoundsException aiobe) {
                log.error("getSelectedMessage failed on "
                        + aiobe.getLocalizedMessage(), aiobe);
                return null;
            }
        } else {
            return null;
        }
    }

    public void keyPressed(KeyEvent e) {
        keyPressed = true;
        super.keyPressed(e);
    }

    /**
     * Handles a released key: menu shortcuts go to the main menu first, other keys
     * are mapped to a note command which runs in its own thread.
     */
    public void keyReleased(KeyEvent e) {
    	// Without a matching press seen by this list, the release is ignored and not passed to the
    	// superclass.
    	if (keyPressed) {
    		keyPressed = false;
    
    		final NoteContainer parent = ctr;
    		if (log.isDebugEnabled())
    			log.debug("keyReleased(" + e +")");
    
    		boolean menuHandled = false;
    		MainMenu menu = parent.getMainMenu();
    		// All bits of the shortcut mask must be present; extra modifiers do not prevent menu
    		// handling.
    		if ( menu != null && (e.getModifiers() & NoteContainerCmds.MENU_SHORTCUT_KEY_MASK)
                    == NoteContainerCmds.MENU_SHORTCUT_KEY_MASK ) {
    			menuHandled = menu.processKeyEvent( e );
                if (log.isDebugEnabled())
                    log.debug("(NW) Shortcut key was"
                            + (menuHandled ? "" : " not") + " handled by the menu.");

    		}
    		if (!menuHandled) {
    			// Keys not handled by the menu are mapped to a note command; keys with no command
    			// do nothing here.
    			final NoteContainerCmds cmd = NoteContainerCmds.determineCommand( e );
    		    if(cmd != null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Execute note command " + cmd);
                    }

                    // NextPage only displays the single selected message
                    final NoteContainerCmds keyCommand = cmd;
                    // Each command runs on a new thread, not on the AWT event thread, so the
                    // command itself must take care of any Swing updates.
                    new Thread("Process key command") { 
                        @Override 
                        public void run() {
                            if (keyCommand == NoteContainerCmds.NextPage) {
                                if (getSelectedItemCount() == 1 
                                        && getSelectedIndex() != -1) {
                                    displayMessage();
                                }
                            } else {
                                keyCommand.executeNoteCommand( parent );
                            }
                        }
                    }.start();
                }
    		}
            super.keyReleased(e);
    	}
    }

    /**
     * Loads a folder in the message panel.
     */
    public void load(FolderItem newFolder) {
        if (log.isDebugEnabled())
            log.debug("NewNoteListImpl.load called for folder "+newFolder.getName());
        // The old folder is deactivated and unsubscribed, so its events no longer reach this list.
        if (folder != null) {

            folder.setActive(false);
            folder.removeFolderListener(this);
        }
        folder = newFolder;
        index = null;

        deSelectAll(false);
        
        // Passing null leaves an empty list with no listener registered.
        if(newFolder != null) {
            index = newFolder.getFolderIndex();
            newFolder.addFolderListener(this);
            newFolder.setActive( true );
            loadNotes();
        }
    }

    /**
     * Refresh, then sort, then reset the scroll bar, then update the counter. The inherited
     * loading flag is set for the duration.
     */
    private void loadNotes() {
        if (folder == null)
            return;
        this.loading = true;
        this.setCurrentCursor(0);
        ctr.sayLine(MailerFrame.rm.getString("loading.messages"));
        if (log.isDebugEnabled()) 
            log.debug("Loading folder: " + this.folder.getName() + "!");
        this.refresh();
        this.sort();
        resetScrollBarValue();
        if (log.isDebugEnabled())
            log.debug("setcounter");
        this.updateCounter();
        if (log.isDebugEnabled())
            log.debug("ok");
        this.currentMessage = -1;
        if (log.isDebugEnabled())
            log.debug("loaded");
        jstreet.getInstance().notelistLoadCompleted();
        if (log.isDebugEnabled())
            log.debug("completed");

        // as there might still be pending jobs
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                repaint();
            }
        });
        ctr.sayLine(MailerFrame.rm.getString("msg.load.complete"));
        this.loading = false;
    }

    /**
     * Select message cursor by one, either from top or bottom
     * 
     * @param nr message to select
     */
    private void moveToNextMessage(int nr) {

        // In descending order the target is moved one row back. It is then clamped: with 10 rows,
        // 10 becomes 9, and -1 becomes 0. An empty list clears the preview instead.
        if (getRowCount() > 0) {
            if (isSortedDescending())
                nr--;

            if (nr < 0) {
                nr = 0;
            }
            if (nr >= getRowCount()) {
                nr = getRowCount() - 1;
            }
            select( nr );
        } else {
            ctr.clearMessage();
        }

    }

    /**
     * end is one step past the last row in the direction of travel: rowCount when ascending and -1
     * when descending.
     */
    public boolean nextMessage() {
        int end = isSortedDescending() ? -1 : getRowCount();
        int inc = isSortedDescending() ? -1 : 1;
        return nextPrevMessage(end, inc);
    }

    // ensure selection of correct message in respect with sort order
    private boolean nextPrevMessage(int end, int inc) {
        boolean ret_code = false;
        // With nothing selected, the start is placed just outside the list, so the first step
        // lands on the first row in that direction. Example: ascending gives -1 + 1 = 0.
        int val = getSelectedIndex();

        if (val < 0)
            val = inc < 0 ? getRowCount() : -1;

        if (getRowCount() > 0) {
            val += inc;
            // Reaching the boundary beeps and returns false without changing the selection.
            if (val == end) {
                Toolkit.getDefaultToolkit().beep();
            } else {
                selectMessage(val);
                ret_code = true;
            }
        }
        return ret_code;
    }

    /**
     * start itself is excluded from the search. Example: start 3, inc 1, end 10 checks rows 4 to 9
     * and returns the first unopened one, or -1.
     */
    private int nextPrevUnread(int start, int end, int inc) {
        if (getRowCount() < 1) {
            return -1;
        }
        int i = start + inc;
    
        if ((i < 0) || (i == end)) {
            return -1;
        }
    
        do {
            if (!getFolderItem(i).isOpened()) {
                return i;
            }
            i += inc;
        } while (i != end);
    
        return -1;
    }

    /**
     * Select next unread message in sort order
     */
    private int nextUnread(int start) {
        int end = isSortedDescending() ? -1 : getRowCount();
        int inc = isSortedDescending() ? -1 : 1;
        return nextPrevUnread(start, end, inc);
    }

    public boolean nextUnreadMessage() {
        int i = nextUnread(getSelectedIndex());
        if (i != -1)
            selectMessage(i);
        return i != -1;
    }

    public boolean prevMessage() {
        int end = isSortedDescending() ? getRowCount() : -1;
        int inc = isSortedDescending() ? 1 : -1;
        return nextPrevMessage(end, inc);
    }

    private int prevUnread(int start) {
        int end = isSortedDescending() ? getRowCount() : -1;
        int inc = isSortedDescending() ? 1 : -1;
        return nextPrevUnread(start, end, inc);
    }

    public boolean prevUnreadMessage() {
        int sel = getSelectedIndex();
        // With nothing selected, the start is placed outside the list on the far side, so the
        // backward search covers every row. Example: ascending with 10 rows starts at 10 and
        // checks 9 down to 0.
        if (sel < 0)
            sel = isSortedDescending() ? -1 : getRowCount();
        int i = prevUnread(sel);
        if (i != -1)
            selectMessage(i);
        return i != -1;
    }

    /**
     * Refresh current message
     */
    public void refreshCurrentMessage() {
        Message msg = getSelectedMessage();
        if (msg != null) {
            // The message is marked opened unless the selection is being cleared; the label and
            // row are refreshed either way.
            if (!deselecting)
                msg.setOpened( true );
            folder.setLabel();
            repaintRow(getIndex(msg));
        }
    }

    /**
     * Reload current folder
     */
    public void reload() {
        if (folder != null) {
        	// The folder is marked dirty before the notes are reloaded.
        	folder.setDirty(true);
        	loadNotes();
        }
    }

    /**
     * Remove list of messages
     */
    public void removeSelectedMessages(int [] selected, boolean isMove) {
        if (selected != null && selected.length > 0) {
            setBatched(true);
            if (isMove) {
                // For moves, the rows are sorted ascending and the loop walks them from last to
                // first, so higher rows are handled before lower ones.
                Sort.quicksort(selected, 0, selected.length - 1, this);
            }
            try {
                for (int index = selected.length - 1; index >= 0; index--) {
                    deselect(getItemIndex(selected[index]));
                    if (isMove)
                        folder.removeMessage(getMessage(selected[index]));
                    else
                        deleteNote(getMessage(selected[index]),false);
                }
            } catch (Throwable ex) {
                log.error("NewNoteListImpl.removeSelectedMessages failed due to "
                        + ex.getLocalizedMessage(), ex);
            } finally {
                sort();
                setBatched(false);
            }
        }
    }

    /**
     * Clears invalid pointers
     */
    public void restart() {
        currentMessage = -1;
        keyPressed = false;
        folder = null;
    }

    /**
     * Saves settings
     */
    public void saveSettings(boolean main) {

        // save sort column if requested
        if (AccountSettings.getCurrentInstance().isKeepSortOrder()) {
            // sort order is kept per message list
            AccountSettings.getCurrentInstance().setSortColumn(
                    "Sort" + this.ctr.getListID(),
                    (isSortedDescending() ? -sortColumn : sortColumn));

            // the inbox also stores the general sort order
            if (folder.isInbox()) {
                AccountSettings.getCurrentInstance().setSortColumn("Sort",
                        (isSortedDescending() ? -sortColumn : sortColumn));
            }
            AccountSettings.getCurrentInstance().save();
        }

        // The row gap and column layout are saved even when the sort order is not kept.
        SystemSettings.getInstance().setNoteListGap(getRowGap());
        saveColumnSettings(noteListColumns, columnNames, columnTitles, defaultWidth);
    }

    public void selectAll() {
        // The list is hidden while everything is selected, then shown again, which also updates
        // the counter.
        setBatched(true);
        super.selectAll();
        setBatched(false);
        ctr.showStatus(getRowCount() + " " + MailerFrame.rm.getString("msgs.selected"));
        requestFocus();
        ctr.lastFocusWindow( this );
    }

    /**
     * @return number of selected messages
     */
    public int selected() {
        return getSelectedItemCount();
    }

    /**
     * Selects a specific message
     */
    public boolean selectMessage(Message itm) {
        // Compares by identity, from the last row upward. If the message is not found, nothing is
        // left selected and false is returned.
        deSelectAll();
        int i = getRowCount() - 1;
        for (; i >= 0; i--) {
            if (itm == getMessage(i)) {
                select( i );
                setCurrentCursor(i);

                return true;
            }
        }
        return false;
    }

    /**
     * Selects and displays the message in the given row.
     */
    public Message selectMessage(int index) {
        // Unlike the Message overload, this one also displays the message and returns what ended
        // up selected.
        this.deSelectAll();
        select(index);
        this.setCurrentCursor(index);
        this.displayMessage();
        return this.getSelectedMessage();
    }

    /**
     * Hides the list while batched; updates the counter when batching ends.
     */
    public void setBatched(boolean batch) {
        // Hiding the list is the batching mechanism; ending a batch also updates the message
        // counter.
        setVisible(!batch);
        if (!batch)
            updateCounter();
    }

    /**
     * Set the color code for the selected messages
     */
    public void setColorCode(int code) {
        Message[] items = getSelectedItems();
        int count = items.length;
        if (count > 0) {
            if (count > 1)
                setBatched(true);
            for (int i = 0; i < count; i++) {
                // Each changed message is passed to folder.updateMessage. Several changes then
                // repaint the whole list, while a single change repaints only its row.
                items[i].setColorCode(code);
                folder.updateMessage(items[i]);
            }
            if (count > 1) {
                setBatched(false);
                repaint();
            } else {
                repaintRow(getIndex(items[0]));
            }
        }
    }

    public void setFont(Font f) {
        super.setFont(f);
        repaint();
    }

    /**
     * @param open
     */
    public void setOpened(boolean open) {
        Message[] items = getSelectedItems();
        if (items.length > 0) {
            if (items.length > 1)
                setBatched(true);
            for (int i = 0; i < items.length; i++) {
                items[i].setOpened(open);
            }
            if (items.length > 1) {
                setBatched(false);
                repaint();
            } else {
                repaintRow(getIndex(items[0]));
            }
            // The folder label is refreshed once, after all opened flags are changed.
            folder.setLabel();
        }
    }

    /**
     * Set the sent/received flag for the selected messages.
     */
    public void setSent(boolean tf) {
        Message[] items = getSelectedItems();
        if (items.length > 0) {
            if (items.length > 1)
                setBatched(true);
            for (int i = 0; i < items.length; i++) {
                items[i].setSent(tf);
            }
            if (items.length > 1) {
                setBatched(false);
                repaint();
            } else {
                repaintRow(getIndex(items[0]));
            }
        }
    }

    protected void showPopup(MouseEvent evt, int row) {
        int x = evt.getX();
        int y = evt.getY();
        // Mouse coordinates are taken relative to this list and passed to the container. The event
        // is consumed so it goes no further.
        ctr.showMsgPopup(this, x, y);
        evt.consume();
    }

    /**
     * @param s
     */
    public void showStatus(String s) {
    	ctr.showStatus(s);

    }

    public void sort() {
        if (log.isDebugEnabled())
            log.debug("Sorting " + this.folder.getTitle());

        int col = 0;
        String id = ctr.getListID();
        // Uses this list's own "Sort"+id key when present, otherwise the general "Sort" key. A
        // negative value means descending: -8 gives sort(8, -1).
        if (AccountSettings.getCurrentInstance().hasSortColumn("Sort" + id)) {
            col = AccountSettings.getCurrentInstance().getSortColumn("Sort" + id);
        } else {
            col = AccountSettings.getCurrentInstance().getSortColumn("Sort");

        }
        
        int direction = col < 0 ? -1 : 1;
        sort(col > 0 ? col : -col,direction);
    }

    public void stopLoading()  {
    	// NOOP
    }

    public void updateCounter() {
        ctr.showMessageCount(getRowCount());
    }

    
}
