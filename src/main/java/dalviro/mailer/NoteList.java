package dalviro.mailer;

import java.awt.PopupMenu;
import java.awt.event.ItemListener;

import org.dratedor.mail.Message;

/**
 * The message list of a main or virtual folder window: the messages of one folder, their
 * selection and the actions on the selected messages. NewNoteListImpl implements it; callers also
 * treat it as the Component it is.
 */
public interface NoteList {

    // Component members used through this interface

    void add(PopupMenu popup);

    /** Registers for list events; must take an ItemListener so that frames get the events. */
    void addItemListener(ItemListener listener);

    void repaint();

    void requestFocus();

    // Loading

    void load(FolderItem folder);

    void clear();

    void reload();

    void restart();

    void close();

    void stopLoading();

    void sort();

    void saveSettings(boolean main);

    void updateCounter();

    void setBatched(boolean batch);

    // Selection

    int selected();

    Message getSelectedMessage();

    Message[] getSelectedItems();

    int[] getSelectedIndices();

    boolean selectMessage(Message item);

    /**
     * row is a display row. getItemIndex and getIndexForItem map between display rows and folder
     * index positions.
     */
    Message selectMessage(int row);

    void selectAll();

    void deSelectAll();

    FolderItem getCurrentFolder();

    int getCount();

    /**
     * row is a display row, as in selectMessage(int), not a folder index position.
     */
    Message getMessage(int row);

    /** The folder index position shown in the given display row, or -1. */
    int getItemIndex(int row);

    /** The display row showing the given folder index position, or -1. */
    int getIndexForItem(int position);

    boolean isSortedDescending();

    // Actions

    boolean deleteNotes(boolean trash);

    /** Copies (isMove 0) or moves (isMove 1) the selected messages to the folder. */
    void copyMessages(FolderItem target, int isMove);

    /**
     * Here isMove is a boolean, unlike the 0 or 1 int that copyMessages takes.
     */
    void removeSelectedMessages(int[] selected, boolean isMove);

    boolean nextMessage();

    boolean prevMessage();

    boolean nextUnreadMessage();

    boolean prevUnreadMessage();

    void setOpened(boolean open);

    void setSent(boolean sent);

    void setColorCode(int code);

    void refreshCurrentMessage();

    void clearMessage();

    void showStatus(String text);
}
