/*
 * Builds a settings dialog out of SettingItem descriptions: setupSettings walks an item array,
 * creates a checkbox, text field, integer field, font preview or choice list for each item from
 * the return type of its value method, and places caption and input in a GridBagLayout through the
 * shared constraints cursor. SettingsPanel cards are registered by addSettingsPanel and shown
 * through a CardLayout; in the tree form they are selected from a Tree whose hidden root is
 * rootNode. Edits arrive through itemStateChanged and textValueChanged and pass through
 * setNewValue, so validation listeners can veto before change listeners are told. commitSettings
 * validates every panel before anything is written to the beans and then calls each panel's
 * commitPanel, while cancelSettings tells each panel to cancel. panels, inputFields and groups
 * stay null until setupDialog runs, so it must come before any panel or item is added.
 */
package org.dratedor.settings;

import dalviro.mailer.FolderItem;
import dalviro.mailer.FolderList;
import dalviro.mailer.SelectFolder;
import dalviro.mailer.jstreet;

import java.awt.CardLayout;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.ScrollPane;
import java.awt.TextComponent;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.dratedor.dialogs.OKDialog;
import org.dratedor.dialogs.PersistentDialog;
import org.dratedor.dialogs.StandardDialog;
import org.dratedor.font.ColorPair;
import org.dratedor.font.FontDialog;
import org.dratedor.font.FontManager;
import org.dratedor.font.FontPreviewPanel;
import org.dratedor.gui.BevelPanel;
import org.dratedor.gui.ChoiceControl;
import org.dratedor.gui.ChoiceList;
import org.dratedor.gui.GroupBox;
import org.dratedor.gui.INode;
import org.dratedor.gui.ListControl;
import org.dratedor.gui.PBMTextArea;
import org.dratedor.gui.PBMTextField;
import org.dratedor.gui.SplitterPanel;
import org.dratedor.gui.TextFieldInt;
import org.dratedor.gui.TitleBevelPanel;
import org.dratedor.gui.Tree;

/**
 * Acts as item and text listener for its own checkboxes, choice lists and text fields, and through
 * actionPerformed receives the SettingsButton captions, so every control's events come back into
 * this dialog.
 */
public class ChangeSettingsDialog extends StandardDialog implements ItemListener, TextListener {

	static private Logger log = Logger.getLogger(ChangeSettingsDialog.class.getName());
	/**
	 * Shared by every dialog: created once by resetConstraints and given only to constraints that
	 * had no insets, so several constraints can hold the same Insets object.
	 */
	static private Insets defaultInsets;
	/**
	 * Maps a panel id to its SettingsPanel; the same id names the card in upperPanel's CardLayout,
	 * so switchToPanel can show a card by id.
	 */
	private Hashtable panels;
	/**
	 * Maps each created input component to its SettingItem; the event handlers look up the event
	 * source here, and getInputComponent scans it by attribute name.
	 */
	private Hashtable inputFields;
	/**
	 * Maps a non-zero group number, as an Integer, to the CheckboxGroup shared by all checkboxes
	 * carrying that number.
	 */
	private Hashtable groups;
	/**
	 * Counter behind getGroupKey; it is pre-incremented, so handed-out keys start at 1 and never
	 * equal the 0 that means no group.
	 */
	private int groupKey;
	/**
	 * Layout cursor shared by setupSettings and the add helpers: gridx and gridy advance as
	 * captions and inputs are placed, and mergeConstraints writes item values into it, so
	 * addOptionSetting resets fields after each item.
	 */
	private GridBagConstraints constraints;
	/**
	 * Card now on show; null until the first switchToPanel.
	 */
	private SettingsPanel currentPanel;
	private SplitterPanel splitter;
	private CardLayout cardLayout;
	private Image image;
	private Tree tree;
	private INode rootNode;
	private boolean treeBased;
	/**
	 * The BevelPanel built in setupDialog that replaces the upper panel and holds the cards.
	 */
	private BevelPanel settingsPanel;
	/**
	 * True while commitSettings or cancelSettings runs; setNewValue then throws a veto back
	 * instead of showing it in a dialog.
	 */
	private boolean inCommit;
	/**
	 * True while setupSettings builds controls, so setNewValue stores values without asking
	 * validation or change listeners.
	 */
	private boolean inSetup;
	/**
	 * Veto messages collected during one commit; reset to null at the start of commitSettings and
	 * filled by handlePropertyVeto.
	 */
	private StringBuffer errorMessages;
	/**
	 * Last non-empty size from getPreferredSize or setSize; the card panel's preferred size is
	 * derived from it.
	 */
	private Dimension dialogDimension;
	/**
	 * Change listeners are told after a value has passed validation; validation listeners below
	 * may veto it first.
	 */
	private Vector<PropertyChangeListener> changeListeners = new Vector<PropertyChangeListener>();
	private Vector<VetoableChangeListener> validationListeners = new Vector<VetoableChangeListener>();
	/**
	 * Width and height of the scroll pane that holds the tree.
	 */
	static final private int splitterSize = 250;
	/**
	 * Value stored when an integer field is emptied, and shown when a vetoed number has no
	 * previous value.
	 */
	private static final Integer integerZero = 0;
	
	/**
	 * Built once from the first dialog's font and reused by later dialogs for bold and italic
	 * captions.
	 */
	private static Font boldFont, boldItalicFont, italicFont;

	public ChangeSettingsDialog(Frame parent, String title, boolean modal) {
		super(false, parent,title,modal);
		// The style fonts are made only while boldFont is still null, so they follow the font of
		// the first dialog created.
		if (boldFont == null) {
			Font dlgFont = getFont();
			boldFont = new Font(dlgFont.getName(),Font.BOLD,dlgFont.getSize());
			boldItalicFont = new Font(dlgFont.getName(),Font.BOLD+Font.ITALIC,dlgFont.getSize());
			italicFont = new Font(dlgFont.getName(),Font.ITALIC,dlgFont.getSize());
		}
	}

	/** Add a caption only
	 */
	private void addCaptionSetting(Panel panel, SettingItem si) {

		// A failure while building or placing the caption is logged and swallowed, so the
		// remaining items of the panel are still laid out. Passing true lets a same-cell item
		// leave gridx where it is.
		GridBagLayout layout = (GridBagLayout)panel.getLayout();

		try {
			setupItemCaption(si);
			addCaptionToPanel(panel,layout,si,constraints,true);

		} catch (Throwable e) {
			log.error("Error in addCaptionSetting '" + si.getCaption() + "', error is: " + e, e);
		}

	}

	/** Add a caption and input field to the dialog.
	 */
	private void addOptionSetting(Panel panel, SettingItem si) {

		// The getter's return type selects the control in createDialogFields; for an unsupported
		// type it returns false and the item is left out entirely, not even registered in
		// inputFields.
		GridBagLayout layout = (GridBagLayout)panel.getLayout();
		Method getMethod = si.getValueMethod();

		try {
			Class rType = getMethod.getReturnType();
			
			if (!createDialogFields(si, getMethod, rType)) {
				return;
			}
			
			// hack --- should add a "onTop" or "first" attribute to SettingItem and figure this out with a method call
			if ((constraints.gridy == 0) && (si.getInputConstraints().insets.top == 0)) {
				si.getInputConstraints().insets.top = 2;
				si.getCaptionConstraints().insets.top = 2;
			}

			// Registered before the control is placed, so later item and text events from it find
			// this SettingItem.
			inputFields.put(si.getInputField(),si);
			// The order decides the side of the caption: with a right caption the input goes
			// first. The first placement passes true, so a same-cell item keeps both in one
			// column; the second always moves gridx past its own width.
			if (si.isRightCaption()) {
				addInputFieldToPanel(panel,layout,si,constraints,true);	// increment the interior grid field position
				addCaptionToPanel(panel,layout,si,constraints,false);	// increment the outside grid position
			} else {
				addCaptionToPanel(panel,layout,si,constraints,true);
				addInputFieldToPanel(panel,layout,si,constraints,false);
			}

			// mergeConstraints hands the item's Insets object to the shared constraints, so these
			// writes reach the item's insets as well; the resets keep one item's values from
			// leaking into the next.
			si.getInputConstraints().insets.top = 0;		// restore
			si.getCaptionConstraints().insets.top = 0;		// restore
			constraints.insets.top = 0;						// restore
			constraints.insets.bottom = 0;					// restore
			constraints.anchor = GridBagConstraints.WEST;	// restore
			constraints.gridwidth = GridBagConstraints.RELATIVE;

		} catch (Throwable e) {
			// Any error is logged with the attribute name and only this item is skipped.
			log.error("Error in addOptionSetting '" + si.getAttribute() + "', error is: " + e, e);
		}

	}

	/**
	 * Builds a checkbox for a boolean setting. Items with the same non-zero group number share one
	 * CheckboxGroup from groups, so three items with group 4 act as radio buttons where checking
	 * one clears the others; group 0 gives an independent checkbox.
	 */
	private void addCheckboxOption(SettingItem si, Method getMethod) {

		CheckboxGroup group = null;

		if (si.getGroupNumber() != 0) {
			Integer intKey = Integer.valueOf(si.getGroupNumber());
			Object isDefined = groups.get(intKey);
			if (isDefined == null) {
				group = new CheckboxGroup();
				groups.put(intKey,group);
			} else {
				group = (CheckboxGroup)isDefined;
			}
		}

		// A right-caption item shows its caption as the checkbox's own text; otherwise the text
		// stays empty and setupItemCaption makes a separate label or button that is placed beside
		// it.
		String caption = "";
		if (si.isRightCaption()) {
			caption = si.getCaption();
		} else {
			setupItemCaption(si);
		}

		// The getter's value is kept as the starting value, which debug reports as the old value;
		// a null value is shown unchecked.
		Object startValue = si.getValue();
		si.setStartingValue(startValue);

		if (startValue == null) {
			startValue = Boolean.FALSE;
		}

		Checkbox newCheckbox = null;

		if (group != null) {

			newCheckbox = new Checkbox(caption, group, ((Boolean)startValue).booleanValue());

		} else {

			newCheckbox = new Checkbox(caption, ((Boolean)startValue).booleanValue());

		}
		si.setInputField(newCheckbox);

		// A read-only checkbox is disabled but still gets the listeners.
		if (si.isReadOnly()) {
			newCheckbox.setEnabled(false);
		}
		((Checkbox)si.getInputField()).addItemListener(this);
		((Checkbox)si.getInputField()).addKeyListener(this);

	}

	/**
	 * Places the caption only when the item has both caption text and a caption component. A
	 * right-aligned button caption moves one column right and is anchored east, though the item's
	 * own caption constraints, when present, replace that anchor in mergeConstraints. adjustX true
	 * skips the advance for same-cell items; false always advances by the caption width.
	 */
	private void addCaptionToPanel(Panel panel, GridBagLayout layout,
									SettingItem si, GridBagConstraints constraints,
									boolean adjustX) {

		Component label = si.getCaptionLabel();
		if ((si.getCaption() != null) && (label != null)) {
			if (label instanceof SettingsButton) {
				if (si.isRightAlignCaption()) {
					constraints.gridx++;
					constraints.anchor = GridBagConstraints.EAST;
				}
			}
			// GridBagLayout keeps its own copy of the constraints, so the shared cursor can move
			// afterwards without moving this caption.
			layout.setConstraints(label, mergeConstraints(si.getCaptionConstraints(),constraints,si.isOverrideGrid()));
			panel.add(si.getCaptionLabel());
			if (adjustX) {
				if (!si.isSameCell()) {
					constraints.gridx += si.getCaptionWidth();
				}
			} else {
				constraints.gridx += si.getCaptionWidth();
			}
		}

	}

	/**
	 * Same placement rules as addCaptionToPanel, using the input constraints and the input width.
	 */
	private void addInputFieldToPanel(Panel panel, GridBagLayout layout,
										SettingItem si, GridBagConstraints constraints,
										boolean adjustX) {

		Component inputField = si.getInputField();
		layout.setConstraints(inputField,mergeConstraints(si.getInputConstraints(),constraints,si.isOverrideGrid()));
		panel.add(inputField);

		if (adjustX) {
			if (!si.isSameCell()) {
				constraints.gridx += si.getInputWidth();
			}
		} else {
			constraints.gridx += si.getInputWidth();
		}
	}

	/** Notifies the tree that a panel node has been added.
	  */
	void notifyAdd(SettingsPanel panel) {
		// Only the tree form has a tree to notify; otherwise this does nothing.
		if (treeBased) {
			tree.notifyAddNode(panel);
		}
	}

	/** Add a new SettingsPanel to the list of available panels.
	 */
	public SettingsPanel addSettingsPanel(SettingsPanel panel) {
		// The panel id keys both the table and the card. A panel whose id is already registered is
		// not added again, yet the argument is returned rather than the registered panel. The
		// first panel added is shown at once, unless this is a ChangeSettingsDialogNoTree.
		getUniqueNodeID(panel);
		String name = panel.getId();
		SettingsPanel newPanel = (SettingsPanel)panels.get(name);
		if (newPanel == null) {
			panels.put(name,panel);
			upperPanel.add(name,panel);
			if (treeBased) {
				tree.notifyAddNode(panel);
			}
			if ((panels.size() == 1) && !(this instanceof ChangeSettingsDialogNoTree)) {
				if (log.isDebugEnabled()) {
					log.debug("addSettingsPanel calling switchToPanel for " + panel.getName() + "/" + name + " panel size is " + panels.size());
				}
				switchToPanel(panel);
			}
		}
		return(panel);
	}

	public void cancelSettings() {

		// Nothing to cancel before setupDialog has created the panel table.
		if (panels == null) {
			return;
		}

		// setNewValue reads inCommit, so changes made while panels cancel are handled as in a
		// commit.
		inCommit = true;

		Enumeration panelEnum = panels.elements();
		while (panelEnum != null && panelEnum.hasMoreElements()) {
			SettingsPanel panel = (SettingsPanel)panelEnum.nextElement();
			panel.cancelPanel();
		}
		inCommit = false;
	}

	/**
	 * Pass one validates every panel and resubmits its modified values; any veto stops all saving,
	 * shows the first vetoing panel and one dialog with every message. Otherwise pass two calls
	 * commitValue on modified items, and pass three calls commitPanel on each panel until a veto.
	 */
	public boolean commitSettings() {

		// Before setupDialog there is nothing to save, which counts as success.
		if (panels == null) {
			return(true);
		}

		inCommit = true;
		boolean saveSuccess = true;

		Enumeration panelEnum = panels.elements();
		// Cleared so messages from an earlier failed commit are not shown again, and so
		// handlePropertyVeto can mark the first veto of this commit.
		errorMessages = null;
		SettingsPanel firstBadPanel = null;
		while (panelEnum != null && panelEnum.hasMoreElements()) {
			// validate the panel and its modified settings
			SettingsPanel panel = (SettingsPanel)panelEnum.nextElement();
			SettingsPanel badPanel = commitSettingsPanel(panel, false);
			// Only the first non-null result is kept; since handlePropertyVeto returns a panel
			// only when it creates errorMessages, only the panel holding the first veto of this
			// commit gives non-null.
			if (firstBadPanel == null) {
				firstBadPanel = badPanel;
			}
		}

		if (firstBadPanel != null) {
			saveSuccess = false;
			// there is an invalid setting - switch to the panel and return false
			switchToPanel(firstBadPanel);
			// The shown text is every collected veto line followed by the not-saved notice.
			new OKDialog(getFrame(), errorMessages.append("\nErrors encountered - settings were not saved.").toString());
		} else {

			// all panels passed phase one - now commit to beans
			panelEnum = panels.elements();
			// With commitToBean true commitSettingsPanel runs no validation and returns null, so
			// this loop visits every panel.
			while (firstBadPanel == null && panelEnum != null && panelEnum.hasMoreElements()) {
				// commit the settings to the bean
				SettingsPanel panel = (SettingsPanel)panelEnum.nextElement();
				firstBadPanel = commitSettingsPanel(panel, true);
			}

			panelEnum = panels.elements();
			panelEnum = panels.elements();

			// errorMessages is still null here, so a veto starts a new buffer and
			// handlePropertyVeto returns this panel, ending the loop; items written to beans in
			// pass two stay written.
			while (firstBadPanel == null && panelEnum != null && panelEnum.hasMoreElements()) {
				SettingsPanel panel = (SettingsPanel)panelEnum.nextElement();
				try {
					if (log.isDebugEnabled()) {
						log.debug("commitSettings " + panel.getName() + " (" + getFullNodeName(panel) + " ).");
					}
					panel.commitPanel();
				} catch (java.beans.PropertyVetoException pve) {
					// A veto from commitPanel fails the save, and the remaining panels are not
					// committed.
					firstBadPanel = handlePropertyVeto(panel, pve);
					saveSuccess = false;
					switchToPanel(panel);
					new OKDialog(getFrame(), errorMessages.toString());
				}
			}

		}

		// Cleared on both outcomes, so later edits again show their vetoes in dialogs.
		inCommit = false;
		return(saveSuccess);
	}

	/**
	 * Panels never initialized are only logged and skipped. With commitToBean false it runs
	 * validatePanel and resubmits every modified item's value through setNewValue; because
	 * inCommit is set, a veto comes back here and is recorded. With commitToBean true each
	 * modified item is written with commitValue. Returns the panel only if it recorded the first
	 * veto of the commit.
	 */
	private SettingsPanel commitSettingsPanel(SettingsPanel panel, boolean commitToBean) {
		SettingsPanel badPanel = null;
		SettingsPanel tPanel = null;
		SettingItem items[];
		SettingItem item;

		if (panel.isInitialized()) {
			items = panel.getOptionSettings();

			if (!commitToBean) {

				// call the validatePanel method
				try {
					panel.validatePanel();   /// throws PropertyVetoException
				} catch (java.beans.PropertyVetoException pve) {
					tPanel = handlePropertyVeto(panel, pve);
					if (badPanel == null) {
						badPanel = tPanel;
					}
				}
			}

			// commit the values
			for (int index = 0; index < items.length; index++) {
				item = items[index];
				if (item.isModified()) {
					if (commitToBean) {
						item.commitValue();
					} else {
						try {
							setNewValue(item, item.getValue());
						} catch (java.beans.PropertyVetoException pve) {
							tPanel = handlePropertyVeto(panel, pve);
							if (badPanel == null) {
								badPanel = tPanel;
							}
						}
					}
				}
			}

		} else {
			if (log.isDebugEnabled()) {
				log.debug("commitSettingsPanel skipping " + panel.getName() + " (" + getFullNodeName(panel) + " ) as it was never initialized.");
			}
		}

		return(badPanel);

	}

	/**
	 * Adds '(panel name) message' to errorMessages, on a new line after the first entry. Returns
	 * the panel only when this call created the buffer; vetoes on panels A then B give '(A) msgA',
	 * a newline, '(B) msgB', and return A, then null.
	 */
	private SettingsPanel handlePropertyVeto(SettingsPanel panel, java.beans.PropertyVetoException pve) {
		SettingsPanel rPanel = null;

		if (errorMessages == null) {
			errorMessages = new StringBuffer();
			rPanel = panel;
		} else {
			errorMessages.append('\n');
		}
		errorMessages.append('(').append(panel.getName()).append(") ").append(pve.getMessage());
		return(rPanel);
	}

	/**
	 * Logs each modified item's starting and current value, with a header once per panel that has
	 * modified items; null values print as a marker and password values as '*'.
	 */
	public void debug() {
		if (panels == null) {
			return;
		}
		Enumeration panelEnum = panels.elements();
		while (panelEnum != null && panelEnum.hasMoreElements()) {
			SettingsPanel panel = (SettingsPanel)panelEnum.nextElement();
			SettingItem items[] = panel.getOptionSettings();
			if (items == null) {
				continue;
			}
			SettingItem item;
			String oldValue, newValue;
			boolean firstItem;
			firstItem = true;
			for (int index = 0; index < items.length; index++) {
				item = items[index];
				if (item.isModified()) {
					if (firstItem) {
						firstItem = false;
						if (log.isDebugEnabled()) {
							log.debug("Attributes found modified in panel " + panel.getName() + " (" + getFullNodeName(panel) + ")");
						}
					}
					oldValue = item.getStartingValue() == null ? "[null value]" : item.getStartingValue().toString();
					newValue = item.getValue() == null ? "[null value]" : item.getValue().toString();
					if (item.isPassword()) {
						oldValue = "*"; newValue = oldValue;
					}
					if (log.isDebugEnabled()) {
						log.debug(item.getAttribute() + " old value '" + oldValue + "' new value '" + newValue + "'");
					}
				}
			}
		}

	}

	/**
	 * Pre-increments, so successive calls return 1, 2, 3 and so on.
	 */
	public int getGroupKey() {
		return ++groupKey;
	}

	/**
	 * Scans all items and returns the control of the first whose attribute matches; Hashtable
	 * order is unspecified, so with duplicate attribute names which one wins is not defined.
	 * Returns null before setupDialog or when nothing matches.
	 */
	public final Component getInputComponent(String attributeName) {
		if (inputFields == null) {
			return (null);
		}
		Enumeration my_enum = inputFields.elements();
		SettingItem si;
		while (my_enum != null && my_enum.hasMoreElements()) {
			si = (SettingItem)my_enum.nextElement();
			if (si.getAttribute().equals(attributeName)) {
				return (si.getInputField());
			}
		}
		return (null);
	}

	/**
	 * Integer fields are PBMTextFields and return their text here too; checkboxes, font previews,
	 * choice lists and unknown attributes give null.
	 */
	public final String getInputText(String attributeName) {
		Component component = getInputComponent(attributeName);
		if (component instanceof PBMTextField) {
			PBMTextField field = (PBMTextField)component;
			if (field != null) {
				return (field.getText());
			}
		} else if (component instanceof PBMTextArea) {
			PBMTextArea field = (PBMTextArea)component;
			if (field != null) {
				return (field.getText());
			}
		}
		return(null);
	}

	public INode getRootNode() {
		return(rootNode);
	}

	public SplitterPanel getSplitter() {
		return splitter;
	}

	/**
	 * Flips input and caption separately, so if they were out of step they stay out of step.
	 */
	public void enableDisableItem(SettingItem si) {
		Component comp = si.getInputField();
		if (comp != null) {
			comp.setEnabled(!comp.isEnabled());
		}
		comp = si.getCaptionLabel();
		if (comp != null) {
			comp.setEnabled(!comp.isEnabled());
		}
	}

	/**
	 * Sets input and caption to the same state, whatever each was before.
	 */
	public void enableDisableItem(SettingItem si, boolean flag) {
		Component comp = si.getInputField();
		if (comp != null) {
			comp.setEnabled(flag);
		}
		comp = si.getCaptionLabel();
		if (comp != null) {
			comp.setEnabled(flag);
		}
	}

	/**
	 * False when the item has no control or its control is not a checkbox.
	 */
	public boolean isChecked(SettingItem si) {
		Component comp = si.getInputField();
		if (comp != null && comp instanceof Checkbox) {
			return(((Checkbox)comp).getState());
		} else {
			return(false);
		}
	}

	/**
	 * False when no control has been built for the item.
	 */
	public boolean isEnabled(SettingItem si) {
		Component comp = si.getInputField();
		if (comp != null) {
			return(comp.isEnabled());
		} else {
			return(false);
		}
	}

	/**
	 * Lets panels tell a change made during commit or cancel from one made by the user.
	 */
	public final boolean isInCommit() {
		return(inCommit);
	}

	/**
	 * Style 2 gives a titled bevel, 3 and 4 group boxes, anything else a plain bevel. The box
	 * rectangle is read in grid cells: x and y are the start column and row, width and height the
	 * spans, so box (0,2,3,4) covers columns 0 to 2 and rows 2 to 5. It uses its own constraints,
	 * so the shared cursor does not move.
	 */
	private void createDialogBox(Panel panel, GridBagLayout layout, SettingItemBox si) {
		Panel rect;

		switch(si.getStyle()) {
			case 2:
				rect = new TitleBevelPanel(si.getCaption());
				break;

			case 3:
				rect = new GroupBox(si.getCaption(),1);
				break;

			case 4:
				rect = new GroupBox(si.getCaption(),2);
				break;

			default:
				rect = new BevelPanel(false,2);
				break;
		}

		Rectangle box = si.getBox();
		si.setUIPanel(rect);
		GridBagConstraints rConstraints = new GridBagConstraints();
		jstreet.reset(rConstraints);

		rConstraints.insets.top = 4;
		rConstraints.insets.bottom = 4;
		rConstraints.anchor = GridBagConstraints.WEST;
		rConstraints.gridx = box.x;
		rConstraints.gridy = box.y;
		rConstraints.gridwidth = box.width;
		rConstraints.gridheight = box.height;
			
		layout.setConstraints(rect,rConstraints);
		panel.add(rect);

	}

	/**
	 * Create the respective input/caption field types.
	 */
	private boolean createDialogFields(SettingItem si, Method getMethod, Class returnType) {

		// The data type name is stored on the item first. 'boolean' gives a checkbox; String, int,
		// Font and the colour type go to createDialogFieldInput; '[Ljava.lang.String;', the JVM
		// name of a String array, gives a ChoiceList. Other types are logged and return false.
		String rType = returnType.getName();
		si.setDataType(rType);

		if (rType.equals("boolean")) {
			addCheckboxOption(si,getMethod);
		} else if (rType.equals("java.lang.String") ||
				rType.equals("int") ||
				rType.equals("java.awt.Font") ||
				rType.equals(SettingItem.COLOR_TYPE)) {
			createDialogFieldInput(si,getMethod,rType);
		} else if (rType.equals("[Ljava.lang.String;")) {

			ChoiceList choices;

			setupItemCaption(si);
			// List selection gives ChoiceList mode 2, choice selection mode 1, anything else mode
			// 0; fewer than 2 rows falls back to 3, so 1 row becomes 3 and 5 stays 5.
			if (si.isListSelection()) {
				if (si.getInputRows() < 2) {
					choices = new ChoiceList(3,2);	// default height
				} else {
					choices = new ChoiceList(si.getInputRows(),2);
				}
			} else if (si.isChoiceSelection()) {
				if (si.getInputRows() < 2) {
					choices = new ChoiceList(3,1);	// default height
				} else {
					choices = new ChoiceList(si.getInputRows(),1);
				}
			} else {
				if (si.getInputRows() < 2) {
					choices = new ChoiceList(3,0);	// default height
				} else {
					choices = new ChoiceList(si.getInputRows(),0);
				}
			}
			si.setChoiceList(choices);
			si.setInputField(choices.getComponent());
			// The array entries are added in order; a null array leaves the list empty.
			Object result = si.getValue();
			if (result != null) {
				String[] items = (String[])result;
				for (int i = 0; i < items.length; i++) {
					choices.add(items[i]);
				}
			}
			choices.addItemListener(this);
			choices.addKeyListener(this);
		} else {
			log.error("createDialogFields has unknown/unsupported data type: " + rType);
			return(false);
		}
		return(true);
	}

	/**
	 * Builds the control for String, colour, int and Font settings. The start value is shown by
	 * toString, or for a font selection as name-size, so a 12-point font named Dialog shows
	 * 'Dialog-12'. Fonts get a FontPreviewPanel, strings and colours a text area or text field,
	 * everything else a TextFieldInt. Text fields become the item's input only at the end, after
	 * styling, and the caption is built last.
	 */
	private void createDialogFieldInput(SettingItem si, Method getMethod, String rType) {
		PBMTextField inputField = null;
		Object startValue = si.getValue();
		si.setStartingValue(startValue);
		String displayValue = "";
		Component inputComponent = null;

		Font font = null;
		if (startValue != null) {
			if (si.isFontSelection()) {
				font = (Font)startValue;
				displayValue = font.getName() + '-' + font.getSize();
			} else {
				displayValue = startValue.toString();
			}
		}

		if (rType.equals("java.awt.Font")) {
			FontPreviewPanel preview = new FontPreviewPanel(displayValue, false);
			inputComponent = preview;
			si.setInputField(preview);
		} else if (rType.equals("java.lang.String") || rType.equals(SettingItem.COLOR_TYPE)) {
			// The text area is an anonymous PBMTextArea that is only focus traversable while editable.
			int columns = si.getInputColumns();
			if (si.isTextArea()) {
				int rows = si.getInputRows();
				// Zero or negative rows become one row.
				rows = rows > 0 ? rows : 1;
				PBMTextArea textAreaField = new PBMTextArea(displayValue, rows, columns) {
					public boolean isFocusTraversable() {
						return isEditable();
					}
				};
				inputComponent = textAreaField;
				si.setInputField(textAreaField);
				if (si.isReadOnly()) {
					textAreaField.setEditable(false);
				}
				textAreaField.addTextListener(this);
			} else {
				// A positive column count fixes the width, so the item gets its own copy of its
				// input constraints with ipadx cleared; without the clone the change would land in
				// the constraints object the item was given.
				if (columns > 0) {
					si.setInputConstraints((GridBagConstraints)si.getInputConstraints().clone());
					si.getInputConstraints().ipadx = 0;
					inputField = new PBMTextField(displayValue,columns);
				} else {
					inputField = new PBMTextField(displayValue);
				}
				if (si.isPassword()) {
					// Password fields echo '*' for every typed character.
					inputField.setEchoChar('*');
				}
				inputComponent = inputField;
				inputField.addKeyListener(this);
			}
		} else {	// must be an int
			int columns = si.getInputColumns();
			if (columns > 0) {
				inputField = new TextFieldInt(displayValue, columns);
			} else {
				inputField = new TextFieldInt(displayValue);
			}
			inputField.addKeyListener(this);
			inputComponent = inputField;
		}
		// The start font is applied to the preview panel, or to the component itself otherwise.
		if (si.isFontSelection() && (font != null)) {
			if (inputComponent instanceof FontPreviewPanel) {
				((FontPreviewPanel)inputComponent).setPreviewFont(font);
			} else {
				inputComponent.setFont(font);
			}
		}
		// A chained item holds the partner value: a font item's chain holds the ColorPair for the
		// preview colours, a colour item's chain holds the font for its text. A null chained value
		// leaves the defaults.
		SettingItem child = si.getChainedItem();
		ColorPair color;
		if (child != null) {
			if (si.isFontSelection()) {
				color = (ColorPair)child.getValue();
				if (color != null) {
					if (inputComponent instanceof FontPreviewPanel) {
						((FontPreviewPanel)inputComponent).setPreviewBackground(color.getBackground());
						((FontPreviewPanel)inputComponent).setPreviewForeground(color.getForeground());
					} else {
						inputComponent.setBackground(color.getBackground());
						inputComponent.setForeground(color.getForeground());
					}
				}
			} else if (si.isColorSelection()) {
				font = (Font)child.getValue();
				if (font != null) {
					if (inputComponent instanceof FontPreviewPanel) {
						((FontPreviewPanel)inputComponent).setPreviewFont(font);
					} else {
						inputComponent.setFont(font);
					}
				}
			}
		}
		// Only text fields and integer fields reach here; text areas were registered above and the
		// font preview gets no text listener.
		if (inputField != null) {
			si.setInputField(inputField);
			if (si.isReadOnly()) {
				inputField.setEditable(false);
			}
			inputField.addTextListener(this);
		}
		setupItemCaption(si);
	}

	private void actionFileSelectionButton(ActionEvent e, SettingsButton siButton) {
		// Opens a PersistentDialog under the item's persist id and prompt title, handing it the
		// item's text field.
		SettingItemFilename siFilename = (SettingItemFilename)siButton.getSettingItem();
		new PersistentDialog(siFilename.getPersistId(), getFrame(),
								siFilename.getPromptTitle(),
								(TextComponent)siFilename.getInputField());
	}

	private void actionDirSelectionButton(ActionEvent e, SettingsButton siButton) {
		SettingItemDirectory siDirectory = (SettingItemDirectory)siButton.getSettingItem();
		TextComponent tComp = (TextComponent)siDirectory.getInputField();
		// Starts from the field's trimmed text; when a file comes back its parent directory is
		// written into the field, so a/b/c gives a/b. A null result leaves the field unchanged.
		File tfile = PersistentDialog.saveDialog(tComp.getText().trim(), getFrame(),
										siDirectory.getPromptTitle(),
										new File("\u007f"));
		if (tfile != null) {
			tComp.setText(tfile.getParent());
		}
	}

	private void actionFolderSelectionButton(ActionEvent e, SettingsButton siButton) {

		// On OK, paths under the system directory are stored relative to it, compared
		// case-insensitively: with system dir C:\App and folder C:\app\inbox the field gets
		// \inbox. Other paths are stored in full; cancelling leaves the field unchanged.
		SelectFolder selectfolder = SelectFolder.getInstance(getFrame(), null, false, false);
		selectfolder.show();
		if (selectfolder.isOK()) {
			SettingItem siFoldername = siButton.getSettingItem();
			PBMTextField inputField = (PBMTextField)siFoldername.getInputField();

			FolderItem folder = selectfolder.getSelectedFolder();
			String sysDir = jstreet.getInstance().getSystemDir();

			if (folder.getPath().getAbsolutePath().toLowerCase().startsWith(sysDir.toLowerCase())) {
				inputField.setText(folder.getPath().getAbsolutePath().substring(sysDir.length()));
			} else {
				inputField.setText(folder.getPath().getAbsolutePath());
			}
		}
	}

	/**
	 * Opens a FontDialog seeded with the item's font and, when chained, its ColorPair. On OK the
	 * new font is shown as 'name-size' text or in the preview, and new colours go to the chained
	 * item and the preview. Values are set on the items directly, not through setNewValue, so no
	 * listener is asked here.
	 */
	private void actionFontSelectionButton(ActionEvent e, SettingsButton siButton) {
		SettingItem siFont = siButton.getSettingItem();
		Font font = (Font)siFont.getValue();
		ColorPair color = null;
		SettingItem siColor = siFont.getChainedItem();
		if (siColor != null) {
			color = (ColorPair)siColor.getValue();
		}
		FontDialog fontdlg = new FontDialog(getFrame(), siFont.getAttribute(), font, color);
		fontdlg.show();
		// Focus is asked back to this dialog once the font dialog has closed.
		requestFocus();
		if (fontdlg.isOK()) {
			Component input = siFont.getInputField();
			Font newFont = fontdlg.getValue();
			if (newFont != null) {
				siFont.setValue(newFont);
				if (input != null) {
					if (input instanceof PBMTextField) {
						input.setFont(newFont);
						((PBMTextField)input).setText(new StringBuffer(newFont.getName()).append('-').append(newFont.getSize()).toString());
					} else if (input instanceof FontPreviewPanel) {
						((FontPreviewPanel)input).setPreviewFont(newFont);
						((FontPreviewPanel)input).setHeading(new StringBuffer(newFont.getName()).append('-').append(newFont.getSize()).toString());
					}
				}
			}
			ColorPair cp = fontdlg.getColors();
			if (cp != null) {
				siColor.setValue(cp);
				if (input != null) {
					FontPreviewPanel preview = (FontPreviewPanel)input;
					preview.setPreviewBackground(cp.getBackground());
					preview.setPreviewForeground(cp.getForeground());
				}
			}
		}
	}

	/**
	 * Buttons are dispatched by kind; action items run their action. Any other source goes to
	 * StandardDialog, and when that leaves the dialog cancelled every panel is told to cancel.
	 */
	public void actionPerformed (ActionEvent e) {
		if (e.getSource() instanceof SettingsButton) {
			SettingsButton siButton = (SettingsButton)e.getSource();
			if (siButton.isFileSelectionButton()) {
				actionFileSelectionButton(e, siButton);
			} else if (siButton.isDirSelectionButton()) {
				actionDirSelectionButton(e, siButton);
			} else if (siButton.isFolderSelectionButton()) {
				actionFolderSelectionButton(e, siButton);
			} else if (siButton.isFontSelectionButton()) {
				actionFontSelectionButton(e, siButton);
			} else if (siButton.isActionButton()) {
				SettingItemAction siAction = (SettingItemAction)siButton.getSettingItem();
				siAction.invokeAction();
			}
		} else {
			super.actionPerformed(e);
			if (isCanceled()) {
				cancelSettings();
			}
		}
	}

	/**
	 * Default close handling for subclasses: a cancelled (or window-closed) dialog is disposed.
	 */
	public void actionPerformed() {
		// Only a cancelled dialog is disposed; otherwise it stays open.
		if (isCanceled()) {
			dispose();
		}
	}

	/** Registers a panel to be told of every setting change. */
	public void addChangeListener(PropertyChangeListener listener) {
		changeListeners.addElement(listener);
	}

	/** Registers a panel that may veto any setting change. */
	public void addValidationListener(VetoableChangeListener listener) {
		validationListeners.addElement(listener);
	}

	/**
	 * Tells every registered panel that the attribute changed. Unlike PropertyChangeSupport, the
	 * event is sent even when the old and new values are equal.
	 */
	public void propertyChange(String attribute, Object oldValue, Object newValue) {
		// Listeners are called over a copy of the vector, so one that adds or removes listeners
		// meanwhile does not disturb the loop; an exception from any listener stops the rest.
		PropertyChangeEvent evt = new PropertyChangeEvent(this, attribute, oldValue, newValue);
		for (PropertyChangeListener listener : new Vector<PropertyChangeListener>(changeListeners)) {
			listener.propertyChange(evt);
		}
	}

	/**
	 * Asks every registered panel to validate the change; the first veto is thrown to the
	 * caller. The event is sent even when the old and new values are equal, so a commit always
	 * validates.
	 */
	public void vetoChange(String attribute, Object oldValue, Object newValue) throws PropertyVetoException {
		// Iterates a copy as propertyChange does; the first veto ends the loop, so later listeners
		// are not asked.
		PropertyChangeEvent evt = new PropertyChangeEvent(this, attribute, oldValue, newValue);
		for (VetoableChangeListener listener : new Vector<VetoableChangeListener>(validationListeners)) {
			listener.vetoableChange(evt);
		}
	}

	/**
	 * Sources not found in inputFields are ignored. Choice and list controls submit their selected
	 * index, checkboxes a Boolean. Outside a commit setNewValue shows a veto itself, so the catch
	 * here is empty. The item's state-change method, if any, is then invoked on its settings bean
	 * with no arguments whether or not the value passed; its errors are logged.
	 */
	public void itemStateChanged(ItemEvent e) {
		Object component = e.getSource();
		SettingItem si;
		if (component != null) {
			si = (SettingItem)inputFields.get(component);
			if (si != null) {
				Checkbox inputField;
				ChoiceControl choice;
				ListControl list;
				try {
					if (component instanceof ChoiceControl) {
						choice = (ChoiceControl)component;
						setNewValue(si, choice.getSelectedIndex());
					} else if (component instanceof ListControl) {
						list = (ListControl)component;
						setNewValue(si, list.getSelectedIndex());
					} else if (component instanceof Checkbox) {
						inputField = (Checkbox)component;
						setNewValue(si, inputField.getState() ? Boolean.TRUE : Boolean.FALSE);
					}
				} catch (java.beans.PropertyVetoException pve) {
				}
				Method getMethod = si.getStateChangeMethod();
				if (getMethod != null) {
					try {
						getMethod.invoke(si.getSettingsBean(),(Object[])null);
					} catch (Throwable t) {
						log.error("error: " + t,t);
					}
				}
			}
		}
	}

	/**
	 * Text fields and areas submit their text as is. An integer field's number goes through
	 * setNewValue with the veto thrown back; a vetoed negative number is replaced by its absolute
	 * value, so -5 becomes 5, and any other vetoed number by the previous value or 0. Text that
	 * does not parse is cut to its first run of digits: '12a4' becomes '12', 'abc' becomes '0'.
	 * Blank text stores 0 without changing the field.
	 */
	public void textValueChanged(TextEvent e) {
		Object component = e.getSource();
		SettingItem si;
		if (component != null) {
			si = (SettingItem)inputFields.get(component);
			if (si != null) {
				try {
					if (component instanceof TextFieldInt) {
						TextFieldInt inputField = (TextFieldInt)component;
						String text = inputField.getText();
						if (text.trim().length() > 0) {	// empty text sets the value to zero
							try {
								Integer newValue = Integer.valueOf(text);
								try {
									setNewValue(si, newValue, true);
								} catch (java.beans.PropertyVetoException pve) {
									if (newValue.intValue() < 0) {
										inputField.setText(newValue.intValue() * -1);
									} else {
										Object oldValue = si.getPreviousValue();
										inputField.setText(oldValue == null ? integerZero.intValue() : ((Integer)oldValue).intValue());
									}
								}
							} catch (NumberFormatException nfe) {
								// the text must not be a clean int - keep the first run of digits in it

								Pattern pattern = Pattern.compile("[0-9]+");
								Matcher matcher = pattern.matcher(text);

								if (matcher.find()) {
									inputField.setText(matcher.group());
								} else {
									inputField.setText("0");
								}
							}
						} else {
							setNewValue(si,integerZero);
						}
					} else if (component instanceof PBMTextField) {
						PBMTextField inputField = (PBMTextField)component;
						setNewValue(si, inputField.getText());
					} else if (component instanceof PBMTextArea) {
						PBMTextArea inputField = (PBMTextArea)component;
						setNewValue(si, inputField.getText());
					} else {
						log.error("textValueChange encountered non-supported component: " + component);
					}
				} catch (java.beans.PropertyVetoException pve) {
				}
			}
		}
	}

	/**
	 * Removes the node's direct children, last to first, then the node itself, from the panel
	 * table and in tree form from the tree; grandchildren are not visited.
	 */
	public void removePanel(SettingsPanel node) {
		int children = node.getChildCount();
		INode childNode;
		if (log.isDebugEnabled()) {
			log.debug("Removing panel: " + node.getName() + '/' + node.getId() + " fullname is " + getFullNodeName(node));
		}
		while (children > 0) {
			--children;
			childNode = node.getChild(children);
			if (log.isDebugEnabled()) {
				log.debug("Removing child panel: " + childNode.getName() + '/' + childNode.getId() + " fullname is " + getFullNodeName(childNode));
			}
			panels.remove(childNode.getId());
			if (treeBased) {
				tree.remove(childNode);
			}
		}
		panels.remove(node.getId());
		if (treeBased) {
			tree.remove(node);
		}
	}

	/**
	 * Does nothing without a tree; otherwise both panels are swapped within the first one's parent
	 * and the tree is redrawn.
	 */
	public void swapPanels(SettingsPanel first, SettingsPanel second) {
		if (!treeBased) {
			return;
		}
		((SettingsPanel)first.getParentNode()).swapChildren(first,second);
		redoTree();
	}

	public void redoTree() {
		// Acts only in tree form and once the tree exists.
		if (treeBased && (tree != null)) {
			tree.notifyNodeChange(null);
		}
	}

	/** A method to consistently reset a constraints object.
	  * @param constraints The GridBagConstraints to reset.
	  */
	public void resetConstraints(GridBagConstraints constraints) {
		// gridx, gridy, gridwidth, weights and padding keep their values. Insets already present
		// are kept; only missing ones get the shared default of 0 top and bottom and 6 left and
		// right.
		if (defaultInsets == null) {
			defaultInsets = new Insets(0,6,0,6);
		}
		constraints.gridheight = 1;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.NONE;
		if (constraints.insets == null) {
			constraints.insets = defaultInsets;
		}
	}

	/**
	  * This method encapsulates all changes made to settings which
	  * may alter the state of the controls.
	  */
	private void setNewValue(SettingItem si, Object newValue) throws PropertyVetoException {
		// Vetoes are handled inside unless a commit is running.
		setNewValue(si, newValue, false);
	}

	/**
	 * Outside setup, validation listeners are asked first and change listeners only when no veto
	 * came; during setup the value is stored with neither. On a veto, a commit or a caller that
	 * asks for it gets the exception and the value is not stored; otherwise the value is stored
	 * anyway, the message is shown and focus moves to the item's control. Any other exception is
	 * logged, and the value may then be left unstored.
	 */
	private void setNewValue(SettingItem si, Object newValue, boolean wantsVetoException) throws PropertyVetoException {

		String attribute = si.getAttribute();
		Object oldValue = si.getPreviousValue();

		// allows the setting's valuation to be pre-screened (and thus vetoed)
		// by a property change listener
		try {
			if (!inSetup) {
				vetoChange(attribute, oldValue, newValue);
				// allows this value to be tracked by a property change listener
				propertyChange(attribute, oldValue, newValue);
			}
			si.setValue(newValue);
		} catch (java.beans.PropertyVetoException pve) {
			if (inCommit || wantsVetoException) {
				throw(pve);
			}
			si.setValue(newValue);
			new OKDialog(getFrame(),pve.getMessage());
			setFocus(si);
		} catch (Exception e) {
			log.info("Change of '" + attribute + "' rejected due to: ", e);
		}
	}

	public void setFocus(SettingItem si) {
		Component comp = si.getInputField();
		if (comp != null) {
			comp.requestFocus();
		}
	}

	/**
	 * The tree form is used unless this is a ChangeSettingsDialogNoTree. The passed upper panel
	 * and the inherited lowerPanel are removed and re-added under a new GridBagLayout: the card
	 * panel, inside a SplitterPanel beside the scrolled tree or alone, fills the top and
	 * stretches, and the button row sits below without stretching vertically.
	 */
	protected void setupDialog(Panel upperPanel) {
		if (this instanceof ChangeSettingsDialogNoTree) {
			treeBased = false;
		} else {
			treeBased = true;
		}

		if (treeBased) {
			image = FolderList.getTreeImage();
		}

		panels = new Hashtable();
		inputFields = new Hashtable();
		groups = new Hashtable();

		setResizable(true);
		this.remove(upperPanel);
		this.remove(this.lowerPanel);

		// Once a size is known the card panel asks for the dialog size less 84 pixels of height,
		// and in tree form less 300 of width, so 800x600 gives 500x516.
		upperPanel = settingsPanel = new BevelPanel() {		// anonymous inner class
			public Dimension getPreferredSize() {
				if (dialogDimension == null) {
					return super.getPreferredSize();
				}
				Dimension newDim = new Dimension(dialogDimension.width, dialogDimension.height);

				if (log.isDebugEnabled()) {
					log.debug("newDim = " + newDim);
				}
				
				newDim.height -= 84;
				if (treeBased) {
					newDim.width -= 300;
				}

				return newDim;
			}
		};
		// The parameter was only reassigned locally; the field must point at the new panel because
		// addSettingsPanel and switchToPanel add and show cards through it.
		this.upperPanel = upperPanel;

		cardLayout = new CardLayout();
		upperPanel.setLayout(cardLayout);

		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints con = new GridBagConstraints();
		this.setLayout(layout);
		GridBagConstraints pConstraints = new GridBagConstraints();
		pConstraints.gridheight = 0;
		pConstraints.gridwidth = 0;
		pConstraints.anchor = GridBagConstraints.NORTHWEST;
		pConstraints.fill = GridBagConstraints.BOTH;

		if (treeBased) {
			tree = new Tree(image);
			tree.setAutoExpand(true);
			tree.setRootVisible(false);		// don't want our root showing
			tree.setShowIcons(false);
			FontManager fm = FontManager.getInstance();
			ColorPair fgbg = fm.getColors(3);
			tree.setBackground(fgbg.getBackground());
			tree.setForeground(fgbg.getForeground());
			tree.setFont(fm.getFont(3,jstreet.profile));
			tree.addKeyListener(this);
			// add the root node
			rootNode = new SettingsPanel("settings", null, null) {

				public void initPanel() {
				}

			};

			tree.addItemListener(new ItemListener() {

				public void itemStateChanged(ItemEvent evt) {

					// Deselection events and the hidden root are ignored, and selecting the panel
					// already shown does not switch again.
					if (evt.getStateChange() != ItemEvent.DESELECTED) {
						
						SettingsPanel selectedNode = (SettingsPanel)evt.getItem();
						if (selectedNode == rootNode) {
							return;
						}

						if (log.isDebugEnabled()) {
							log.debug("Selected node from tree is " + selectedNode);
						}
						
						if (!currentPanel.equals(selectedNode)) {
							if (log.isDebugEnabled()) {
								log.debug("Selected node name is " + selectedNode.getName() + '/' + selectedNode.getId());
							}						
							switchToPanel(selectedNode);
						}
					}
				}
			});

			ScrollPane sp = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
			sp.setSize(splitterSize,splitterSize);
			sp.add(tree);
			BevelPanel blPanel = new BevelPanel(false,2,sp);
			splitter = new SplitterPanel(true);
			splitter.add(blPanel);
			splitter.add(upperPanel);
			this.add(splitter);

			con.fill = GridBagConstraints.BOTH;
			con.gridwidth = GridBagConstraints.REMAINDER;
			con.gridheight = 4;
			con.weightx = 1.0;
			con.weighty = 1.0;
			layout.setConstraints(splitter,con);
		}

		if (!treeBased) {
			this.add(upperPanel);

			con.fill = GridBagConstraints.BOTH;
			con.gridwidth = GridBagConstraints.REMAINDER;
			con.gridheight = 4;
			con.weightx = 1.0;
			con.weighty = 1.0;
			layout.setConstraints(upperPanel,con);
		}

		this.add(lowerPanel);
		con.fill = GridBagConstraints.NONE;
		con.gridwidth = GridBagConstraints.REMAINDER;
		con.gridheight = 1;
		con.weightx = 1.0;
		con.weighty = 0.0;
		layout.setConstraints(lowerPanel,con);

		skipInitialPack = true;

		int buttons;
		// Only the tree form creates its buttons here.
		if (!(this instanceof ChangeSettingsDialogNoTree)) {
			buttons = 9;
			if (!isModal()) {	// if this is modeless then close vs. cancel should be used
				buttons |= 0x20;
			}
			createButtons(buttons);
		}
	}

	/**
	 * Climbs parents up to rootNode, putting each name in front with ' / ' between, so a panel
	 * Mail under Accounts gives 'Accounts / Mail'; the root's own name is left out and rootNode
	 * itself gives an empty string.
	 */
	protected String getFullNodeName(INode node) {
		StringBuffer buf = new StringBuffer();
		String sep = "";
		while (node != rootNode) {
			buf.insert(0,sep);
			buf.insert(0,node.getName());
			node = node.getParentNode();
			sep = " / ";
		}
		return buf.toString();
	}

	/**
	 * Appends '/' and the id while climbing, so the result runs from the node upward: node c under
	 * b gives '/c/b'.
	 */
	protected String getUniqueNodeID(INode node) {
		StringBuffer buf = new StringBuffer();
		while (node != rootNode) {
			buf.append('/').append(node.getId());
			node = node.getParentNode();
		}
		return buf.toString();
	}

	/**
	 * Filename, directory, folder, font and action items get a SettingsButton caption, tested in
	 * that order so the first match wins, whose clicks reach actionPerformed. Other items with
	 * caption text get a Label, right-aligned on request and set in the shared bold or italic
	 * fonts; items without caption text get no caption component.
	 */
	private void setupItemCaption(SettingItem si) {

		if (si instanceof SettingItemFilename) {
			SettingsButton button = new SettingsButton(si,si.getCaption(),2);
			button.addActionListener(this);
			button.addKeyListener(this);
			si.setCaptionLabel(button);
		} else if (si instanceof SettingItemDirectory) {
			SettingsButton button = new SettingsButton(si,si.getCaption(),5);
			button.addActionListener(this);
			button.addKeyListener(this);
			si.setCaptionLabel(button);
		} else if (si.isFolderSelection()) {
			SettingsButton button = new SettingsButton(si,si.getCaption(),3);
			button.addActionListener(this);
			button.addKeyListener(this);
			si.setCaptionLabel(button);
		} else if (si.isFontSelection()) {
			SettingsButton button = new SettingsButton(si,si.getCaption(),4);
			button.addActionListener(this);
			button.addKeyListener(this);
			si.setCaptionLabel(button);
		} else if (si instanceof SettingItemAction) {
			SettingsButton button = new SettingsButton(si,si.getCaption(),1);
			button.addActionListener(this);
			button.addKeyListener(this);
			si.setCaptionLabel(button);
		} else if (si.getCaption() != null) {
			Label newLabel = null;
			if (si.isRightAlignCaption()) {
				
				newLabel = new Label(si.getCaption(), Label.RIGHT);
				si.setCaptionLabel(newLabel);
			} else {
				
				newLabel = new Label(si.getCaption());
				si.setCaptionLabel(newLabel);
			}

			if (si.isBold() && si.isItalic()) {
				newLabel.setFont(boldItalicFont);
			} else if (si.isBold()) {
				newLabel.setFont(boldFont);
			} else if (si.isItalic()) {
				newLabel.setFont(italicFont);
			}
		}
	}

	/** Configure a list of Setting items.
	 *  @param settingsPanel The panel to receive the settings.
	 *  @param settingsToConfigure The array of SettingItem objects
	 *  @return the next y coordinate that can be used
	 */
	public int setupSettings(Panel settingsPanel, SettingItem[] settingsToConfigure) {
		// Starts at grid row 0.
		return(setupSettings(settingsPanel,settingsToConfigure,0));
	}

	/** Configure a list of Setting items.
	 *  @param settingsToConfigure The array of SettingItem objects
	 */
	public int setupSettings(Panel settingsPanel, SettingItem[] settingsToConfigure, int startY) {

		// A null array returns startY unchanged. Each item after the first starts a new row unless
		// marked same-row, and maxX keeps the widest row end seen so far. With startY 0 and three
		// single-row items, the items take rows 0 to 2, the filler row 3, and 3 is returned.
		if (settingsToConfigure == null) {
			return(startY);
		}

		inSetup = true;

		constraints = new GridBagConstraints();
		resetConstraints(constraints);

		constraints.gridx = 0;
		constraints.gridy = startY;

		Panel panel = settingsPanel;
		// For a SettingsPanel the registered panel with the same id is used; if none is
		// registered, panel becomes null.
		if (settingsPanel instanceof SettingsPanel) {
			panel = (Panel)panels.get(((SettingsPanel)settingsPanel).getId());
		}

		GridBagLayout layout = null;
		int maxX = 0;

		SettingItem si;
		int item = 0;
		for (int itemCount = 0; itemCount < settingsToConfigure.length; itemCount++) {
			si = settingsToConfigure[itemCount];
			// Chained items get no control; their values are read through the item they are
			// chained to.
			if (si.isChainedItem()) {
				// set the starting value in case it changes before it is used
				si.setStartingValue(si.getValue());
			} else {
				if (item > 0) {
					if (!si.isSameRow()) {
						constraints.gridy += 1;
						if (constraints.gridx > maxX) {
							maxX = constraints.gridx;
						}
						constraints.gridx = 0;
					}
				} else {
					// The hidden root is installed on the tree when the first non-chained item is
					// placed.
					if (treeBased) {
						tree.setRootNode(rootNode);
					}
				}
				item++;
				// A spacer only moves one column right.
				if (si.isSpacerItem()) {
					constraints.gridx +=1;
				} else {
					if (layout == null) {
						if (panel != null) {	// may be null
							layout = (GridBagLayout)panel.getLayout();
						}
					}
					if (si.isBoxItem()) {
						createDialogBox(panel, layout, (SettingItemBox)si);
					} else if (si.isCaptionOnly()) {
						addCaptionSetting(panel,si);
					} else {
						addOptionSetting(panel,si);
					}
				}
			}
		}

		// Cleared here, so from now on edits are validated and reported to listeners.
		inSetup = false;

		// adjust lower grid position - always leave one lower unused row
		if (settingsToConfigure.length > 0) {

			// The filler label, placed at maxX with weight 10 on both axes, takes the spare space
			// so the items stay packed at the top left.
			constraints.gridy += 1;
			Label filler = new Label();
			constraints.gridx = maxX;	// restore to max
			constraints.weightx = 10.0;

			constraints.weighty = 10.0;
			layout.setConstraints(filler,constraints);
			panel.add(filler);
		}

		return(constraints.gridy);
	}

	/**
	 * Switch the displayed panel to the passed node.
	 */
	protected SettingsPanel switchToPanel(SettingsPanel nextPanel) {
		// checkPanel runs on the target first. The current panel's switchToPanel may veto: then
		// the current card stays, the message is shown and the tree selection is forced back.
		// Otherwise the title becomes the full path and the card with the target's id is shown.
		// Returns whichever panel is current afterwards.
		if (log.isDebugEnabled()) {
			log.debug("Switching to panel '" + nextPanel.getName() + "', " + nextPanel.getId());
		}

		nextPanel.checkPanel();
		
		try {

			if (currentPanel != null) {
				currentPanel.switchToPanel(nextPanel);
			}
			currentPanel = nextPanel;
			nextPanel.setTitle(getFullNodeName(nextPanel));
			cardLayout.show(upperPanel, nextPanel.getId());			// change the panel
			if (treeBased) {
				tree.selectNode(currentPanel);
			}

		} catch (java.beans.PropertyVetoException pve) {
			// veto module prevented switch
			new OKDialog(getFrame(), pve.getMessage());
			if (treeBased) {
				tree.selectNode(currentPanel);	// prevent the switch by forcing the selection back to the current card
				tree.notifyNodeChange(null);
			}
		}
		return(currentPanel);
	}

	public Dimension getDialogDimension() {
		return dialogDimension;
	}

	/**
	 * Remembers only a non-empty preferred size, which the card panel's getPreferredSize builds
	 * on.
	 */
	public Dimension getPreferredSize() {
		Dimension newDim = super.getPreferredSize();
		if ((newDim.height > 0) && (newDim.width > 0)) {
			dialogDimension = newDim;
		}
		return newDim;
	}

	public void setSize(Dimension newDim) {
		// Routed through setSize(int, int) so both forms record dialogDimension.
		setSize(newDim.width, newDim.height);
	}

	public void setSize(int width, int height) {
		super.setSize(width, height);
		dialogDimension = new Dimension(width, height);
	}

	/**
	 * False when the item has no control or its control is not a checkbox, as in isChecked.
	 */
	public boolean getState(SettingItem si) {
		Component comp = si.getInputField();
		if (comp != null && comp instanceof Checkbox) {
			return(((Checkbox)comp).getState());
		} else {
			return(false);
		}
	}
	
	/**
	 * Copies spans, weights, anchor, fill, padding and the insets reference from the item's
	 * constraints into the shared target and returns the target; grid position is copied only with
	 * overrideGrid, and a null item returns the target unchanged. The insets object is shared
	 * rather than copied, so later edits to the target's insets change the item's too.
	 */
	private GridBagConstraints mergeConstraints(GridBagConstraints itemToMerge, GridBagConstraints targetItem, boolean overrideGrid) {
		if (itemToMerge == null) {
			return targetItem;
		}
		targetItem.gridwidth = itemToMerge.gridwidth;
		targetItem.gridheight = itemToMerge.gridheight;
		targetItem.weightx = itemToMerge.weightx;
		targetItem.weighty = itemToMerge.weighty;
		targetItem.anchor = itemToMerge.anchor;
		targetItem.fill = itemToMerge.fill;
		targetItem.ipadx = itemToMerge.ipadx;
		targetItem.ipady = itemToMerge.ipady;
		targetItem.insets = itemToMerge.insets;
		if (overrideGrid) {
			targetItem.gridx = itemToMerge.gridx;
			targetItem.gridy = itemToMerge.gridy;
		}
		return targetItem;
	}


}
