/*
 * Text field for a comma-separated address list. When it is given more than 200 characters it
 * hides itself and shows the optional tool button, keeping the full text in addrString so getText
 * still returns it. With autocompletion on, AFKeyListener looks up the typed prefix in the Last15
 * object, writes the current match into the field and selects the completed tail. Up and Down step
 * through the matches, and Tab or Enter accept one.
 */
package dalviro.mailer;

import java.awt.Button;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Iterator;
import java.util.TreeMap;

import org.dratedor.MailerFrame;
import org.dratedor.gui.PBMTextField;
import org.dratedor.mail.EMailAddress;

public class AddressField extends PBMTextField {

  // holds the address text while the field is hidden (more than 200 characters)

  private String addrString;
  private Button toolButton;
  private Last15 last15;

  private AFKeyListener listener;

  /** this object constitutes our KeyListener - interface for autocompleting names */
  private class AFKeyListener implements KeyListener {

    /**
     * Candidate keys mapped to the text that replaces the field on accept. TreeMap iterates in
     * sorted key order, so matchNr is a position in that order. It is null when there are no
     * suggestions.
     */
    private TreeMap match;
    private int matchNr;
    /**
     * Caret position where the typed prefix ends; the text after it is the selected suggestion.
     */
    private int offset;

    // return the key of the current match
    private String getCurrentKey()
    {
      // Walks matchNr entries, so the caller must keep matchNr below match.size().
      Iterator iter = match.keySet().iterator();
      for (int i=0; i<matchNr; i++)
        iter.next();
      return (String) iter.next();
    }

    public void keyPressed(KeyEvent evt){

      // do not interact with the match if the field in which it is drawn is not
      // visible
      if(!isVisible()) return;
      
      boolean change = false;
      int key = evt.getKeyCode();
      char c = evt.getKeyChar();
      switch (key) {
      case KeyEvent.VK_TAB:
      case KeyEvent.VK_ENTER:
          // Accepting requires the selection to still start at the prefix end. The field then gets
          // the value mapped to the key, which can differ from the key. Change stays false, so the
          // event is not consumed.
          if (match != null && getSelectionStart() == offset)
          {
            select(offset, offset);
            setText(match.get(getCurrentKey()).toString());
          } else
          match = null;
          break;
        case KeyEvent.VK_UP:
          // Change is set even at the first match, so Up re-shows the current suggestion. Down is
          // capped at match.size()-1.
          if (matchNr > 0)
            matchNr--;
          change = true;
          break;
        case KeyEvent.VK_DOWN:
          if (match != null && matchNr < match.size()-1)
            matchNr++;
          change = true;
          break;
        default: // update the match for the typed character or backspace
          String s = getText();
          // When the selection reaches the end of the text, it is the previous suggestion, so the
          // prefix ends at its start; otherwise the caret marks it.
          if (getSelectionEnd() == s.length() && getSelectionStart() <= s.length())
            offset = getSelectionStart();
          else
            offset = getCaretPosition();

          // Only printable ASCII from '!' to '~' or Backspace refreshes the match; space and
          // control keys do not.
          if ((c > 32 && c <= '~') || key == KeyEvent.VK_BACK_SPACE) {
            // Drops the selected suggestion before editing. With field "john", "hn" selected and
            // 'a' typed, s becomes "joa".
            if (getSelectionEnd() == s.length() && getSelectionStart() <= s.length())
              s = s.substring(0, getSelectionStart());
            if (key == KeyEvent.VK_BACK_SPACE) {
              // Backspace on an empty prefix leaves change false, so nothing is redrawn.
              if (s.length() == 0)
                break;
              else {
                s = s.substring(0, s.length()-1);
                offset --;
              }
            } else {
              s = s + c;
              offset++;
            }
            match = last15.getMatching(s);
            matchNr = 0;
            change = true;
          }
          break;
      }
      if (change && match != null) {

        // For prefix "jo" and key "john", offset is 2 and select(2, 4) highlights "hn", so the
        // next keystroke replaces the tail. Consuming the event keeps AWT from inserting the
        // character as well.
        String current = getCurrentKey();
        setText(current);
        setCaretPosition(offset);
        select(offset, current.length());
        evt.consume();
      }
    }
    public void keyReleased(KeyEvent evt) {}
    public void keyTyped(KeyEvent evt) {}

    /**
     * Called by setText when the field is emptied.
     */
    void reset() {
      match = null;
      offset = 0;
      matchNr = 0;
    }

  }


  /*---------------------------------------------------------------------------------------*/
  public AddressField(MailerFrame parent, boolean autoComplete) {
    // Last15 is created even when autocompletion is off, so getLast15 never returns null.
    last15   = new Last15(parent);
    addrString = "";
    if (autoComplete) {
      listener = new AFKeyListener();
      addKeyListener(listener);
    }
  }

  public Last15 getLast15() {
    return last15;
  }

  public void setToolButton(Button b) {
    toolButton = b;
  }

  public void setText(String a) {
    addrString = a;
    // Emptying the field drops any pending suggestion state.
    if (listener != null && a.length() == 0) listener.reset();
    super.setText(a);

    // Both the field and addrString receive the full text. Only visibility and the tool button
    // change, and the field is re-shown only if it was hidden.
    if (a.length() > 200) {
      setVisible(false);
      if (toolButton != null) toolButton.setVisible(true);
    } else if (!isVisible() && addrString.length() <= 200) {
      if (toolButton != null) toolButton.setVisible(false);
      setVisible(true);
    }
  }

  public EMailAddress[] getAddresses() {
    // Parsed as a "To:" header; the result is null when the text contains no addresses.
    return Addresses.parseAddresses("To:", getText());
  }

  public void setAddresses(EMailAddress[] addr) {
    setText(Addresses.toString(addr));
  }

  public String getText() {
    return isVisible() ? super.getText() : addrString;
  }

}
