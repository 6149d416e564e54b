/*
 * Asks the user a yes/no question and shows itself from the constructor. The text goes in a
 * read-only text area and the two user buttons are Yes and No. An extra button is created when
 * useCancel is true. Callers read the answer through isYes or isNo once the constructor returns.
 */
package org.dratedor.dialogs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.ActionEvent;

import org.dratedor.gui.Gui;
import org.dratedor.gui.PBMTextArea;

/** 
 *  This class launches a modal, yes/no dialog 
 */
public final class YesNoDialog extends StandardDialog {
    private PBMTextArea message;
    private boolean     useCancel;

    public YesNoDialog(Component component, String text) {
        this(Gui.getFrame(component), text, false);
    }
    
    public YesNoDialog(Frame frame, String text, boolean useCancel) {
        super(frame, "Query Window", true);
        if (useCancel) {
            createButtons(8);
        } else {
            createButtons(0);
        }
        setUserButtonMatch(true);
        message.setText(text);
        Gui.centerDialog(this, frame);
        // Assigned before show() so that setInitialFocus sees the right choice if it runs while
        // the dialog is showing.
        this.useCancel = useCancel;
        show();
    }
    
    public void setInitialFocus() {
        if (useCancel) {
            requestButtonFocus(8);
        } else {
            requestUserButtonFocus(0);
        }
    }

    protected String[] getUserButtons() {
        return new String [] {
            rm.getString("yes"), rm.getString("no")
        };
    }
    
    protected void setupDialog(Panel upperPanel) {
        // Kept out of focus traversal and read-only; key presses in it are still routed to the
        // dialog's own key handling.
        message = new PBMTextArea("", 7, 50, 1) {
                public boolean isFocusTraversable() {
                    return false;
                }
            };
        message.addKeyListener(this);
        message.setEditable(false);

        upperPanel.setLayout(new BorderLayout());
        upperPanel.add(message);
    }

    
    public void actionPerformed(ActionEvent e) {
        super.actionPerformed(e);
        dispose();
    }


    /**
     * Index 0 is Yes and 1 is No, matching getUserButtons; if getUserButtonClick reports any other
     * index, both isYes and isNo return false.
     */
    public boolean isYes() {
        return getUserButtonClick() == 0;
    }


    public boolean isNo() {
        return getUserButtonClick() == 1;
    }        
}
