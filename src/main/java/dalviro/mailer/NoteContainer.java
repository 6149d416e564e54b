package dalviro.mailer;

import java.awt.Component;
import java.awt.Frame;

import org.dratedor.gui.DratedorMenus;
import org.dratedor.gui.MainMenu;
import org.dratedor.mail.Message;
import org.dratedor.util.TextFindInfo;

/**
 * A window that holds a message list and a message viewer. The list (NewNoteListImpl) and the
 * viewers (NoteWin and its parts) call back to it to show messages, status and popups. Every
 * implementor is a Frame (MailerFrame and so the main window and the virtual folder windows).
 */
public interface NoteContainer {

    void clearMessage();

    void displayMessage();

    void displayCurrentMessage();

    /**
     * One message of the selection. getSelected() gives how many are selected.
     */
    Message getSelectedMessage();

    /**
     * @return the number of selected messages
     */
    int getSelected();

    NoteList getNoteList();

    AttachToolbar getAttachBar();

    Frame getFrame();

    MainMenu getMainMenu();

    DratedorMenus getMenus();

    /**
     * @return the suffix of the sort column setting of this list ("Sort" + id)
     */
    String getListID();

    void lastFocusWindow(Component focusWindow);

    void runBrowser(String url);

    void setRevealState(boolean val);

    TextFindInfo getTextFindInfo();

    void setTextFindInfo(TextFindInfo findInfo);

    /**
     * @param count the number of messages in the list, -1 while it is loading
     */
    void showMessageCount(int count);

    void showStatus(String text);

    void sayLine(String text);

    void showMsgPopup(Component c, int x, int y);

    void showViewPopup(Component c, int x, int y);

    void stopLoading();

    void copyCompleted();

    void clickSticky();

    void validateMessageWindow();
}
