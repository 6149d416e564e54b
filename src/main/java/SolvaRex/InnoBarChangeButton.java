/*
 * Dialog that asks for a new button name, with the text field prefilled with the current tag and
 * fully selected. The constructor passes the modal flag to PBMDialog, builds the layout, centres
 * the dialog on the parent and calls show(); the caller then reads getNewTag(). OK stores the
 * field text and Cancel stores null. The window close icon disposes without touching the stored
 * value, so the original tag comes back. Releasing Enter on either button is routed through
 * actionPerformed as if that button had been clicked.
 */
package SolvaRex;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;

import org.apache.log4j.Logger;
import org.dratedor.MailerFrame;
import org.dratedor.gui.Gui;
import org.dratedor.gui.PBMDialog;
import org.dratedor.gui.PBMTextField;
import org.dratedor.util.ResourceManager;

class InnoBarChangeButton extends PBMDialog implements ActionListener, KeyListener {
    private static Logger log = Logger.getLogger(InnoBarChangeButton.class.getName());

    private BorderLayout borderLayout1;
    
    private java.awt.Panel windowPanel;
    private java.awt.TextField newTag;
    private java.awt.Button button1;
    private java.awt.Button button2;
    private java.awt.Label label1;
    
    /**
     * Holds the result: it starts as the incoming tag, becomes the typed text on OK and becomes
     * null on Cancel.
     */
    private String newButtonTag;

    private ResourceManager rm = ResourceManager.current();

    /**
     * Set on key press and cleared on every release, so a release counts only when its press was
     * also seen by this dialog's listener.
     */
    private boolean keyPressed;

    /**
     * newButtonTag is seeded before the try block, so if setup throws, the exception is only
     * logged and getNewTag still returns the original tag.
     */
    public InnoBarChangeButton( Frame parent, String buttonTag) {
		super(parent, true);
		setTitle(rm.getString("tooltip.button.change"));
        newButtonTag = buttonTag;
		try {
            init();
            pack();
            Gui.centerDialog(this, parent);
            enableEvents(AWTEvent.WINDOW_EVENT_MASK);
            show();
		} catch (Exception e) {
            log.error( "<init> failed on " + e, e );
		}
    }

    private void init() {
        // The dialog itself holds a single cell, inputPanel, placed at 0,0 with horizontal fill.
        setLayout(new GridBagLayout());
        
		GridBagLayout grid = new GridBagLayout();
        // Rows 1, 3 and 5 hold the label, the text field and the buttons; the even rows are
        // 5-pixel spacers, and zero weights keep every row at its fixed height.
        int   rowHeights [] =
                          { 5,20, 5,20,  5,20,5};
        double rowWeights[] =
                          { 0, 0, 0, 0,  0, 0, 0};
        // Columns 1 and 3 carry the content with 5-pixel gutters around them; only those two
        // columns have weight, so extra width is shared between them.
        int   columnWidths[] =
                          { 5  ,130,   5, 135, 5 };
        double columnWeights[] =
                          { 0   ,5 ,0, 5 ,0};
        grid.rowHeights = rowHeights;
        grid.columnWidths = columnWidths;
        grid.rowWeights = rowWeights;
        grid.columnWeights = columnWeights;
        Panel inputPanel = new Panel();
        inputPanel.setLayout(grid);
		GridBagConstraints con = new GridBagConstraints();
        
        label1 = new Label(rm.getString("enter.new.button.name"), Label.LEFT);
		MailerFrame.reset(con);
		con.gridx = 1;
		con.gridy = 1;
		// The label spans columns 1 to 3, and because con is reused, the text field below keeps
		// the same span.
		con.gridwidth = 3;
        inputPanel.add(label1, con);
        
        newTag = new PBMTextField( newButtonTag, 20);
        // Pre-selecting the old name means the first keystroke replaces it instead of appending to
        // it.
        newTag.selectAll();
		con.gridy = con.gridy + 2;
        inputPanel.add(newTag, con);
        
        // The span is reset to one column with no fill, so OK sits at column 1 and Cancel at
        // column 3 of row 5, each at its natural size.
        con.gridwidth=1;
        con.gridy = con.gridy + 2;
        con.fill = java.awt.GridBagConstraints.NONE;
        button1 = new Button(rm.getString("ok"));
        button1.addActionListener(this);
        button1.addKeyListener(this);
        inputPanel.add(button1, con);
		con.gridx = con.gridx + 2;
        button2 = new Button(rm.getString("cancel"));
        button2.addActionListener(this);
        button2.addKeyListener(this);
        inputPanel.add(button2, con);
       
		con = new GridBagConstraints();
		MailerFrame.reset(con);
        con.gridx = 0;
		con.gridy = 0;
        con.fill = java.awt.GridBagConstraints.HORIZONTAL;
		add(inputPanel, con);
    }

    /**
     * Returns the typed text after OK, null after Cancel, or the original tag if the dialog was
     * closed any other way.
     */
    public String getNewTag() {
        return newButtonTag;
    }

	public void actionPerformed(ActionEvent e) {
        if ( e.getSource() == button1 ) {
            newButtonTag = newTag.getText();
			dispose();
        } else if ( e.getSource() == button2 ) {
            newButtonTag = null;
            dispose();
        }
    }

    public void keyTyped( KeyEvent event ) {
    }

    public void keyPressed( KeyEvent event ) {
        keyPressed = true;
    }

    public void keyReleased( KeyEvent e ) {
		int keyCode = 0;
        
		keyCode = e.getKeyCode();
        
		if ( keyPressed )			
			 if ( keyCode == KeyEvent.VK_ENTER ) {
				// The synthetic event keeps the key event's source, so Enter on Cancel cancels and
				// Enter on OK accepts.
				ActionEvent AE = new ActionEvent( e.getSource(), ActionEvent.ACTION_PERFORMED,rm.getString("ok"));
				actionPerformed(AE);
			 }
		keyPressed = false;
    }

    /**
     * Override processWindowEvent so that the Close icon on the window
	 * disposes the dialog.
     */
    public void processWindowEvent(WindowEvent e) {
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
		    dispose();     
		} else {
		    super.processWindowEvent(e);
		}
    }
}
