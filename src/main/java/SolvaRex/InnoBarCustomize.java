/*
 * Settings dialog that edits an InnoBar toolbar in place. It is built with the modal flag and is
 * not shown by the constructor. The left side holds toolbar-wide settings: the normal, mouse-over
 * and last-click border styles, drag moves, bubble help and tooltip timing. The right side lists
 * the buttons, with controls to move, disable, hide and rename them. Choice and checkbox changes
 * reach the toolbar at once through itemStateChanged, while tooltip timings are written only on
 * Save. Every actionPerformed ends in setButtons, which relabels and enables the action buttons
 * for the current list selection. buttonList maps list rows to toolbar indices, because buttons
 * hidden by the locked flag are left out of the list.
 */
package SolvaRex;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;

import org.apache.log4j.Logger;
import org.dratedor.MailerFrame;
import org.dratedor.gui.ChoiceControl;
import org.dratedor.gui.Gui;
import org.dratedor.gui.PBMDialog;
import org.dratedor.gui.PBMLabel2;
import org.dratedor.gui.TextFieldInt;
import org.dratedor.util.ResourceManager;
import org.dratedor.util.SystemSettings;

/**
 * This is a dialog that lets you modify the toolbar button appearances.
 */
public class InnoBarCustomize extends PBMDialog implements ActionListener, ItemListener, KeyListener, MouseListener {
    private static Logger log = Logger.getLogger(InnoBarCustomize.class.getName());

    /**
     * Content rows are 1, 3, 5 and so on up to 19, with 5-pixel spacer rows between them; only row
     * 20 has weight, so extra height collects at the bottom.
     */
    private static final int[] rowHeights = { 5, 40, 5, 20, 5, 20, 5, 20, 5, 20, 5, 20, 5, 25, 5, 25, 5, 20, 5, 20, 5 };

    private static final double[] rowWeights =
            { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0 };

    /**
     * Columns 1 and 3 hold the left-side labels and controls, column 5 holds the right side, and
     * column 4 is a 15-pixel gap; the 0.3 weights on columns 1 and 5 share extra width.
     */
    private static final int[] columnWidths = { 5, 130, 5, 100, 15, 250, 5 };

    private static final double[] columnWeights = { 0.0, 0.3, 0.0, 0.0, 0.0, .3, 0.0 };

    /**
     * Used for the small button-row panels: buttons sit in the odd columns, and the weighted
     * spacer columns spread them evenly while keeping them at natural size.
     */
    private static final int[] twoColumnWidths = { 5, 60, 5, 60, 5 };

    private static final double[] twoColumnWeights = { 10, 0.0, 10, 0.0, 10 };

    private static final int[] threeColumnWidths = { 5, 60, 5, 60, 5, 60, 5 };

    private static final double[] threeColumnWeights = { 10, 0.0, 10, 0.0, 10, 0.0, 10 };

    private InnoBar toolbar;

    /**
     * Entry r is the toolbar index of list row r. Only the first getItemCount() entries are
     * current after each reload; later slots may hold values from an earlier load.
     */
    private int[] buttonList;

    private Panel listPanel;

    private Panel buttonPanel;

    private PBMLabel2 toolbarAttr;

    private PBMLabel2 buttonAttr;

    private java.awt.List buttonListBox;

    private java.awt.Button upButton;

    private java.awt.Button downButton;

    private java.awt.Button disableButton;

    private java.awt.Button hideButton;

    private java.awt.Button changeButton;

    private java.awt.Button defaultButton;

    private java.awt.Button closeButton;

    private PBMLabel2 buttonText;

    private ChoiceControl buttonBorder;

    private PBMLabel2 mouseText;

    private ChoiceControl mouseBorder;

    private PBMLabel2 lastText;

    private ChoiceControl lastBorder;

    private java.awt.Checkbox allowMove;

    private java.awt.Checkbox helpEnabled;

    private PBMLabel2 labelInitDelay;

    private TextFieldInt initDelay;

    private PBMLabel2 labelShowTime;

    private TextFieldInt showTime;

    private ResourceManager rm = ResourceManager.current();

    private boolean keyPressed;

    public InnoBarCustomize( InnoBar toolbar) {
		super(toolbar.getParentFrame(), true);
		setTitle(rm.getString("toolbar.customiz"));
		this.toolbar = toolbar;
        // Sized for every toolbar button, which is the case when no button is locked hidden.
        buttonList = new int[toolbar.getInnoBarSize()];
		try {
            init();
            // Centring and pack() are done only when SystemSettings cannot restore a stored
            // position for this dialog.
            if ( SystemSettings.getInstance().restoreToolbarCustomPosition( this) == false ) {
                Gui.centerDialog( this, toolbar.getParentFrame());
				pack();
            }
            enableEvents( AWTEvent.WINDOW_EVENT_MASK);
		} catch (Exception e) {
            log.error( "<init> failed on " + e, e );
		}
    }

	/**
	 * The controls must exist before setValues can fill them, and listeners are attached last,
	 * once every component has been created.
	 */
	private void init(){
		setLayout( new BorderLayout());

		GridBagLayout grid = new GridBagLayout();
        grid.rowHeights = rowHeights;
        grid.columnWidths = columnWidths;
        grid.rowWeights = rowWeights;
        grid.columnWeights = columnWeights;
		Panel inputPanel = new Panel( grid);
		initLeftPanel( inputPanel);
		initRightPanel( inputPanel);
		setValues();

		add( "Center", inputPanel);
		initListeners();
	}

	private void initLeftPanel( Panel leftPanel){
		GridBagConstraints con = new GridBagConstraints();
		Font thisFont = getFont();
		MailerFrame.reset(con);

		toolbarAttr = new PBMLabel2( rm.getString("toolbar.attribs"), Label.CENTER );
		// The heading uses the dialog font in bold at 1.2 times its size, truncated; for example,
		// 12 points becomes 14.
		toolbarAttr.setFont( new Font( thisFont.getName(), Font.BOLD, (int)(thisFont.getSize() * 1.2)));
		con.gridx = 1;
		con.gridy = 1;
		con.gridwidth = 3;
		con.insets = new Insets( 4, 4, 10, 4);
		con.fill = GridBagConstraints.HORIZONTAL;
		leftPanel.add( toolbarAttr, con);

		MailerFrame.reset(con);
		con.gridx = 1;
		con.gridy = 3;
		con.fill = GridBagConstraints.HORIZONTAL;
		buttonText = new PBMLabel2( rm.getString("button.border"), Label.RIGHT);
		leftPanel.add( buttonText, con);
		con.gridx += 2;
		buttonBorder = new ChoiceControl();
		leftPanel.add( buttonBorder, con);

		con.gridx -= 2;
		con.gridy += 2;
		con.fill = GridBagConstraints.HORIZONTAL;
		mouseText = new PBMLabel2( rm.getString("mouse.over.border"), Label.RIGHT);
		leftPanel.add( mouseText, con);
		con.gridx += 2;
		mouseBorder = new ChoiceControl();
		leftPanel.add( mouseBorder, con);

		// The same four labels feed both choices in the same order, so the selected index (0 for
		// none through 3 for triple) is the value itemStateChanged passes to the toolbar.
		String[] borderStyles = {rm.getString("none"), rm.getString("single"), rm.getString("double.word"),
								rm.getString("triple") };
		for(int i = 0; i < borderStyles.length; i++){
			buttonBorder.addItem( borderStyles[i]);
			mouseBorder.addItem( borderStyles[i]);
		}

		con.gridx -= 2;
		con.gridy += 2;
		con.fill = GridBagConstraints.HORIZONTAL;
		lastText = new PBMLabel2( rm.getString("last.click.style"), Label.RIGHT);
		leftPanel.add( lastText, con);
		con.gridx += 2;
		lastBorder = new ChoiceControl();
		// Item order here sets the index passed to setLastClickedBorderStyle: 0 none, 1 dashed, 2
		// solid, 3 corner.
		lastBorder.addItem( rm.getString("none"));
		lastBorder.addItem( rm.getString("dashed.frame"));
		lastBorder.addItem( rm.getString("solid.frame"));
		lastBorder.addItem( rm.getString("corner.frame"));
		leftPanel.add( lastBorder, con);

		con.gridx -= 2;
		con.gridy += 2;
		// The two checkboxes span columns 1 to 3 at their natural size, anchored to the right.
		con.fill = GridBagConstraints.NONE;
		con.anchor = GridBagConstraints.EAST;
		con.gridwidth = 3;
		allowMove = new Checkbox( rm.getString("allow.dd.button.moves"));
		leftPanel.add( allowMove, con);
		con.gridy += 2;
		helpEnabled = new Checkbox( rm.getString("enable.button.help") );
		leftPanel.add( helpEnabled, con);

		con.anchor = GridBagConstraints.CENTER;
		con.gridy += 2;
		con.gridwidth = 1;
		con.fill = GridBagConstraints.HORIZONTAL;
		labelInitDelay = new PBMLabel2( rm.getString("init.tip.delay"), Label.RIGHT);
		leftPanel.add( labelInitDelay, con);
		con.gridx += 2;

		con.anchor = GridBagConstraints.WEST;
		con.fill = GridBagConstraints.NONE;
		// The tooltip fields start from SystemSettings, not from the toolbar, and are read back
		// only when Save is pressed.
		initDelay = new TextFieldInt(SystemSettings.getInstance().getToolTipInitialDelay(), 5);
		leftPanel.add( initDelay, con);

		con.gridx -= 2;
		con.gridy += 2;
		con.anchor = GridBagConstraints.CENTER;
		con.fill = GridBagConstraints.HORIZONTAL;
		labelShowTime = new PBMLabel2( rm.getString("show.tip.for"), Label.RIGHT);
		leftPanel.add( labelShowTime, con);
		con.gridx += 2;

		con.anchor = GridBagConstraints.WEST;
		con.fill = GridBagConstraints.NONE;
		showTime = new TextFieldInt(SystemSettings.getInstance().getToolTipShowTime(), 5);
		leftPanel.add( showTime, con);

		GridBagLayout grid = new GridBagLayout();
        grid.columnWeights = twoColumnWeights;
        grid.columnWidths = twoColumnWidths;
		Panel panel = new Panel( grid);
		MailerFrame.reset(con);
		con.gridx = 1;
		con.gridy = 0;
		closeButton = new Button(rm.getString("save"));
		closeButton.addActionListener(this);
		panel.add( closeButton, con);
		defaultButton = new Button(rm.getString("restore.defaults"));
		con.gridx += 2;
		panel.add( defaultButton, con);
		MailerFrame.reset(con);
		con.gridx = 1;
		// Row 19 is the last content row; anchoring south keeps Save and Restore Defaults at the
		// bottom edge above the weighted row.
		con.gridy = 19;
		con.gridwidth = 3;
		con.fill = GridBagConstraints.HORIZONTAL;
		con.anchor = GridBagConstraints.SOUTH;
		leftPanel.add( panel, con);
	}

	private void initRightPanel( Panel rightPanel){
		GridBagConstraints con = new GridBagConstraints();
		MailerFrame.reset(con);
		Font thisFont = getFont();
		buttonAttr = new PBMLabel2(rm.getString("button.attribs"), Label.CENTER);
		buttonAttr.setFont( new Font( thisFont.getName(), Font.BOLD, (int)(thisFont.getSize() * 1.2)));
		con.gridx = 5;
		con.gridy = 1;
		con.insets = new Insets( 4, 4, 10, 4);
		con.fill = GridBagConstraints.HORIZONTAL;
		con.anchor = GridBagConstraints.EAST;
		rightPanel.add( buttonAttr, con);

		MailerFrame.reset(con);
		con.gridx = 5;
		con.gridy = 3;
		con.fill = GridBagConstraints.HORIZONTAL;
		// The list occupies rows 3 to 15, which is 13 grid rows, and is sized to show 13 items.
		con.gridheight = 13;
		buttonListBox = new java.awt.List(13);
		rightPanel.add( buttonListBox, con);
		con.gridheight = 1;

		GridBagLayout grid = new GridBagLayout();
        grid.columnWeights = twoColumnWeights;
        grid.columnWidths = twoColumnWidths;
		Panel panel = new Panel( grid);
		MailerFrame.reset(con);
		con.gridx = 1;
		con.gridy = 0;
		upButton = new Button(rm.getString("up"));
        // All five list-action buttons start disabled and are enabled by setButtons only once a
        // row is selected.
        upButton.setEnabled(false);
		panel.add( upButton, con);
		con.gridx += 2;
		downButton = new Button(rm.getString("down"));
        downButton.setEnabled(false);
		panel.add( downButton, con);

		MailerFrame.reset(con);
		con.gridx = 5;
		con.gridy = 17;
		con.fill = GridBagConstraints.HORIZONTAL;
		rightPanel.add( panel, con);

		grid = new GridBagLayout();
        grid.columnWeights = threeColumnWeights;
        grid.columnWidths = threeColumnWidths;
		panel = new Panel( grid);
		con.gridx = 1;
		con.gridy = 0;
		con.fill = GridBagConstraints.CENTER;
		// This label alternates between the disable.server and enable texts, and actionPerformed
		// reads it to decide the direction, so setButtons must keep it matched to the selected
		// button's state.
		disableButton = new Button(rm.getString("disable.server"));
        disableButton.setEnabled(false);
		panel.add( disableButton, con);	

		con.gridx += 2;
		hideButton = new Button(rm.getString("unhide"));
        hideButton.setEnabled(false);
		panel.add( hideButton, con);

		con.gridx += 2;
		changeButton = new Button(rm.getString("change"));
        changeButton.setEnabled(false);
		panel.add( changeButton, con);

		MailerFrame.reset(con);
		con.gridx = 5;
		con.gridy = 19;
		con.fill = GridBagConstraints.HORIZONTAL;
		rightPanel.add( panel, con);
	}

	/**
	 * Copies the toolbar's current settings into the controls and rebuilds the list; it is also
	 * called after restoring defaults, so the dialog shows the reset values.
	 */
	private void setValues(){
        buttonBorder.select(toolbar.getButtonBorder());
        mouseBorder.select(toolbar.getMouseOverBorder());
        lastBorder.select(toolbar.getLastClickedBorderStyle());
		allowMove.setState(toolbar.isUserButtonMoveEnabled());
		helpEnabled.setState(toolbar.isBubbleHelpEnabled());
        loadButtonList();
	}

    /**
     * The list is hidden while it is rebuilt. Only locked-hidden buttons are skipped, so
     * user-hidden ones can still be unhidden. For example, with 5 buttons and button 2 locked
     * hidden, rows 0 to 3 map to buttons 0, 1, 3 and 4. A null tag is shown as the resource text
     * for "button" followed by the index.
     */
    private void loadButtonList() {
        buttonListBox.setVisible(false);
		buttonListBox.removeAll();
        int j=0;
        for ( int i = 0; i < toolbar.getInnoBarSize(); i++ ) {
            if ( toolbar.isButtonHiddenLocked(i) == false ) {
                buttonList[j++] = i;
                String buttonName = toolbar.getButtonTag(i);
                if ( buttonName == null ) {
                    buttonName = rm.getString("button") + String.valueOf(i);
                }
                buttonListBox.add(buttonName);
            }
        }
        buttonListBox.setVisible(true);
    }

	public void actionPerformed(ActionEvent e) {
		// The selection is resolved to a toolbar index first. With no selection, button stays 0,
		// but setButtons keeps the actions that use it disabled in that case.
		int i = 0;
        int button = 0;
        
        i = buttonListBox.getSelectedIndex();
        if ( i >= 0 ) {
            button = buttonList[i];
        }
        if ( e.getSource() == disableButton ) {
            // The direction comes from the current label rather than from a fresh query of the
            // toolbar.
            if ( disableButton.getLabel().equals( rm.getString("disable.server"))) {
                toolbar.setDisabled(button, true);
            } else {
                toolbar.setDisabled(button, false);
            }
        } else if ( e.getSource() == hideButton ) {
            if ( hideButton.getLabel().equals( rm.getString("hide"))) {
                toolbar.setHidden(button, true);
            } else {
                toolbar.setHidden(button, false);
            }
        } else if ( e.getSource() == changeButton ) {
            // The row is saved because loadButtonList clears the selection. The rename dialog
            // returns null on Cancel, in which case nothing changes.
            int index = buttonListBox.getSelectedIndex();
            InnoBarChangeButton change = new InnoBarChangeButton( toolbar.getParentFrame(), buttonListBox.getSelectedItem());
            String newTag = change.getNewTag();
            if ( newTag != null ) {
                toolbar.setButtonTag(button, newTag);
                loadButtonList();
                buttonListBox.select(index);
            }
        } else if ( e.getSource() == defaultButton ) {
            toolbar.restoreDefaults();
            setValues();
        } else if ( e.getSource() == closeButton ) {
            // The dialog position is stored before the fields are read. Only values above zero are
            // applied, to both the toolbar and SystemSettings; any other value leaves the previous
            // setting in place.
            SystemSettings.getInstance().storeToolbarCustomPosition(this);
            int initValue = initDelay.getInt();
            int showValue = showTime.getInt();
            if (initValue > 0) {
                toolbar.setBubbleHelpInitialDelay(initValue);
                SystemSettings.getInstance().setToolTipInitialDelay(initValue);
            }
            if (showValue > 0) {
                toolbar.setBubbleHelpShowTime(showValue);
                SystemSettings.getInstance().setToolTipShowTime(showValue);
            }
			dispose();
        } else if ( e.getSource() == upButton ) {
            int index = buttonListBox.getSelectedIndex();
            String item = buttonListBox.getSelectedItem();
            // The move happens in toolbar order, the toolbar is repainted, and the list is
            // reloaded. If the row above does not now show the moved item's text, index is bumped
            // so the original row is reselected. For example, an item at row 2 ends up at row 1 or
            // stays at row 2.
            if ( buttonListBox.getItemCount() > 1 && index > 0 ) {
                toolbar.moveButtonOnePosition(buttonList[index], -1);
                toolbar.paint(toolbar.getGraphics());
                loadButtonList();
                if ( buttonListBox.getItem(index - 1).equals(item) == false ) {
                    index++;
                }
                buttonListBox.select(index - 1);
            }
        } else if ( e.getSource() == downButton ) {
            int index = buttonListBox.getSelectedIndex();
            String item = buttonListBox.getSelectedItem();
            // This mirrors the up case. If row index+1 does not hold the moved item after the
            // reload, index is lowered so the same row stays selected; the check compares display
            // text only.
            if ( buttonListBox.getItemCount() > 1 && index < (buttonListBox.getItemCount() - 1)) {
                toolbar.moveButtonOnePosition(buttonList[index], 1);
                toolbar.paint(toolbar.getGraphics());
                loadButtonList();
                if ( buttonListBox.getItem(index + 1).equals(item) == false ) {
                    index--;
                }
                buttonListBox.select(index + 1);
            }
        } else if ( e.getSource() == buttonListBox ) {
            ActionEvent AE = new ActionEvent( disableButton, ActionEvent.ACTION_PERFORMED, rm.getString("ok"));
            actionPerformed(AE);
        }
        setButtons();
    }

	/**
	 * Each change is applied to the toolbar at once, without waiting for Save. A negative index,
	 * meaning nothing selected, is ignored.
	 */
	public void itemStateChanged(ItemEvent e) {
		int i = 0;
		if (e.getSource() == buttonBorder ){
			i = buttonBorder.getSelectedIndex();
			if (i >= 0) toolbar.setButtonBorder(i);
		} else if (e.getSource() == mouseBorder ){
			i = mouseBorder.getSelectedIndex();
			if (i >= 0) toolbar.setMouseOverBorder(i);
		} else if (e.getSource() == lastBorder ){
			i = lastBorder.getSelectedIndex();
			if (i >= 0) toolbar.setLastClickedBorderStyle(i);
		} else if (e.getSource() == allowMove ){
			toolbar.setUserButtonMoveEnabled(allowMove.getState());
		} else if (e.getSource() == helpEnabled ){
			toolbar.setBubbleHelpEnabled(helpEnabled.getState());
		}
    }

    public void keyTyped(KeyEvent event) {
    }

    public void keyPressed(KeyEvent event) {
        keyPressed = true;
    }

    public void keyReleased(KeyEvent e) {
		int keyCode = 0;
        
		// Enter acts as a click on the focused component through actionPerformed. Arrow keys move
		// the list selection, so setButtons refreshes the labels to match.
		if ( keyPressed ) {			
            keyCode = e.getKeyCode();
            if ( keyCode == KeyEvent.VK_ENTER ) {
                ActionEvent AE = new ActionEvent( e.getSource(), ActionEvent.ACTION_PERFORMED,rm.getString("ok"));
                actionPerformed(AE);
            } else if ( e.getSource() == buttonListBox && ((keyCode == KeyEvent.VK_UP) || (keyCode == KeyEvent.VK_DOWN) ||
                        (keyCode == KeyEvent.VK_LEFT) || (keyCode == KeyEvent.VK_RIGHT) )) {
                setButtons();
            }
        }
		keyPressed = false;
    }

    public void mouseClicked(MouseEvent event) {
    }
                                                                                
    public void mouseEntered(MouseEvent event){
    }

    public void mouseExited(MouseEvent event){
    }
                                                                                
    public void mousePressed(MouseEvent event) {
    }

    /**
     * A mouse selection in the list is picked up on release, which relabels the action buttons for
     * the newly selected row.
     */
    public void mouseReleased(MouseEvent e) {
        //change button labels for disable & hidden
        setButtons();
    }

    /**
     * With a row selected, a hidden button cannot have its disabled state toggled, and the labels
     * show the action that would apply. Up and Down are enabled even at the list ends, because
     * actionPerformed checks the bounds.
     */
    private void setButtons() {	
        int i;
        String text = "";
            
        i = buttonListBox.getSelectedIndex();
        if ( i >= 0 ) {
            i = buttonList[i];
            text = (toolbar.isButtonDisabled(i))?rm.getString("enable"):rm.getString("disable.server");
            disableButton.setLabel(text);
            if ( toolbar.isButtonHidden(i) ) {
                disableButton.setEnabled(false);
            } else {
                disableButton.setEnabled(true);
            }
            text = (toolbar.isButtonHidden(i))?rm.getString("unhide"):rm.getString("hide");
            hideButton.setLabel(text);
            hideButton.setEnabled(true);
            changeButton.setEnabled(true);
            upButton.setEnabled(true);
            downButton.setEnabled(true);
        } else {
            upButton.setEnabled(false);
            downButton.setEnabled(false);
            disableButton.setEnabled(false);
            hideButton.setEnabled(false);
            changeButton.setEnabled(false);
        }
    }

    /**
     * Override processWindowEvent so that the Close icon on the window
	 * disposes the dialog.
     */
     public void processWindowEvent( WindowEvent e) {
          if (e.getID() == WindowEvent.WINDOW_CLOSING) {
               dispose();     
          } else {
               super.processWindowEvent(e);
          }
     }

	/**
	 * The list gets only mouse and key listeners, so list selection changes reach this dialog
	 * through mouseReleased and keyReleased.
	 */
	private void initListeners(){
		upButton.addActionListener(this);
		upButton.addKeyListener(this);
		downButton.addActionListener(this);
		downButton.addKeyListener(this);
		disableButton.addActionListener(this);
		disableButton.addKeyListener(this);
		hideButton.addActionListener(this);
		hideButton.addKeyListener(this);
		changeButton.addActionListener(this);
		changeButton.addKeyListener(this);
		defaultButton.addActionListener(this);
		defaultButton.addKeyListener(this);
		closeButton.addActionListener(this);
		closeButton.addKeyListener(this);
		buttonListBox.addMouseListener(this);
		buttonListBox.addKeyListener(this);
        buttonBorder.addItemListener(this);
        mouseBorder.addItemListener(this);
        lastBorder.addItemListener(this);
		allowMove.addItemListener(this);
 		helpEnabled.addItemListener(this);
   }
}
