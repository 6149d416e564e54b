/*
 * Lets the user pick a font name, size, bold and italic, and optionally background and foreground
 * colors, with a preview panel showing the result. A change in the name list, or a key released in
 * the size field or check boxes, rebuilds a Font through FontFactory. It then hands it to
 * changeFont, which stores it, syncs the controls and updates the preview. The color buttons edit
 * a private copy of the ColorPair. The window-class constructor reads font and colors from
 * FontManager and passes them back on OK. With the other constructor nothing is passed back, and
 * the caller reads getValue and getColors.
 */
package org.dratedor.font;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;

import org.dratedor.dialogs.ColorChooser;
import org.dratedor.dialogs.StandardDialog;
import org.dratedor.gui.ChoiceList;
import org.dratedor.gui.Gui;
import org.dratedor.gui.TextFieldInt;
import org.dratedor.util.SystemSettings;
import org.dratedor.util.Util;

public class FontDialog extends StandardDialog implements ItemListener {
    /**
     * Current selection returned by getValue; it changes only through changeFont.
     */
    private Font     font;
    private boolean  changed;
    private ChoiceList nameList;
    private TextFieldInt sizeField;
    private FontPreviewPanel previewField;
    private Checkbox boldBox, italicBox;
    /**
     * Copy of the colors being edited, or null when no colors were given, in which case the color
     * buttons are disabled.
     */
    private ColorPair	colors;      
    private Font	initialValue;
    private Frame	parentFrame;
    
    /**
     * Initial font, used to seed the preview when the widgets are built.
     */
    protected Font	value;

    private FontFactory fontFactory;

    /**
     * -1 means no window class, so OK passes nothing to FontManager.
     */
    private int windowClass = -1;


    public FontDialog(Frame frame, String title, int winClass) {
        super(frame, true);
	this.windowClass = winClass;
        parentFrame = frame;
        if (title == null) {
            setTitle(rm.getString("select.font"));
        } else {
            setTitle(rm.getString("select.font") + " - " + title);
        }

        // Look up the current font and colors for this window class
	FontManager fm = FontManager.getInstance();
        // This local shadows the field; setFontValue below is what sets the field.
        Font font = fm.getFont(winClass);
        ColorPair originalColors = fm.getColors(winClass);
 
        initialValue = font;
        value = font;
        setFontValue(font);
        // Without colors all three color buttons are disabled; since colors is still null,
        // setBgColor and setFgColor only touch the preview.
        if (originalColors == null) {
            setUserButtonEnabled(0, false);
            setUserButtonEnabled(1, false);
            setUserButtonEnabled(2, false);
            setBgColor(SystemColor.control);
            setFgColor(SystemColor.controlText);
        } else {
            // Edits here change only this copy, and FontManager's pair is not modified by them;
            // the copy is handed to changeFontAndColors on OK.
            colors = new ColorPair(originalColors);
            // Passing the resolved color back through setBgColor also stores it, so a null current
            // color in the copy becomes an explicit copy of its default.
            setBgColor(colors.getBackground());
            setFgColor(colors.getForeground());
            // With no default background, the default-colors button (index 2) is disabled.
            if (colors.getDefaultBackground() == null) {
                setUserButtonEnabled(2, false);
            }
        }
        setResizable(true);
        // Centers over the parent only when no saved position is restored.
        if (! SystemSettings.getInstance().restoreFontPickerPosition(this)) {
            Gui.centerDialog(this, parentFrame);
        }
    }
    
    public FontDialog(Frame frame, String title, Font font, ColorPair originalColors) {
        super(frame, true);
        parentFrame = frame;
        if (title == null) {
            setTitle(rm.getString("select.font"));
        } else {
            setTitle(rm.getString("select.font") + " - " + title);
        }

        initialValue = font;
        value = font;
        setFontValue(font);
        if (originalColors == null) {
            setUserButtonEnabled(0, false);
            setUserButtonEnabled(1, false);
            setUserButtonEnabled(2, false);
            setBgColor(SystemColor.control);
            setFgColor(SystemColor.controlText);
        } else {
	    colors = new ColorPair(originalColors);
            setBgColor(colors.getBackground());
            setFgColor(colors.getForeground());
            if (colors.getDefaultBackground() == null) {
                setUserButtonEnabled(2, false);
            }
        }
        setResizable(true);
        if (! SystemSettings.getInstance().restoreFontPickerPosition(this)) {
            Gui.centerDialog(this, parentFrame);
        }
    }
    
    
    /**
     * This order fixes the user button indices handled in actionPerformed: 0 background, 1
     * foreground, 2 defaults.
     */
    protected String[] getUserButtons() {
        return new String [] {rm.getString("bg.color.button"),
                              rm.getString("fg.color.button"),
                              rm.getString("default.colors.button")};
    }
        
    
    protected void setupDialog(Panel upperPanel) {
	Label label = null;
        
 	upperPanel.setLayout(new BorderLayout());
	GridBagLayout widgetLayout = new GridBagLayout();

	GridBagConstraints constraints = new GridBagConstraints();
	GridBagConstraints con2        = new GridBagConstraints();
	con2.anchor                    = GridBagConstraints.WEST;
	
	// Widgets go in odd columns 1, 3, 5, 7, 9 of row 1, and even columns are spacers. Widget
	// columns have weight 0 and keep their preferred widths. Extra width goes to the spacers, five
	// times as much to the outer ones.
	int rowHeights[]    = new int[] {5, 20, 10};
	int columnWidths [] = new int[] {5, 20, 5, 20, 5, 20, 5, 20, 5, 20, 5};
	double rowWeights[] = new double[] {0.0, 0.0, 0.0};
	double columnWeights[] = new double[] {5.0, 0.0, 1.0, 0.0, 1.0, 0.0, 1.0, 0.0, 1.0, 0.0, 1.0, 5.0};

	widgetLayout.rowHeights    = rowHeights;
	widgetLayout.columnWidths  = columnWidths;
	widgetLayout.rowWeights    = rowWeights;
	widgetLayout.columnWeights = columnWeights;

	Panel widgetPanel = new Panel();
	widgetPanel.setLayout(widgetLayout);

	nameList = new ChoiceList();
	nameList.addItemListener(this);
	widgetPanel.add(nameList.getComponent());

	constraints.gridx = 1;
	constraints.gridy = 1;
	constraints.gridheight = 1;
	constraints.gridwidth = 1;
	constraints.anchor = GridBagConstraints.WEST;
	constraints.fill = GridBagConstraints.HORIZONTAL;

	// setConstraints keeps its own copy, so this one object is reused and changed for each widget;
	// only the name list gets the larger top inset.
	constraints.insets = new Insets(12, 7, 4, 7);
	widgetLayout.setConstraints(nameList.getComponent(), constraints);
	constraints.insets = new Insets(2, 7, 2, 7);

	// Each later widget moves two columns right and keeps its preferred size.
	constraints.fill = GridBagConstraints.NONE;
	constraints.gridx += 2;
	label = new Label(rm.getString("size"), Label.RIGHT);
 	widgetPanel.add(label); 	
 	widgetLayout.setConstraints(label, constraints); 
 	
	sizeField = new TextFieldInt(Integer.MIN_VALUE, 3);
	// Key releases here reach keyReleased, which rebuilds the font from the typed size.
	sizeField.addKeyListener(this);
	widgetPanel.add(sizeField);
	constraints.gridx += 2;
 	widgetLayout.setConstraints(sizeField, constraints);
        
	
	boldBox = new Checkbox(rm.getString("bold"), false);
	boldBox.addItemListener(this);
	boldBox.addKeyListener(this);
	widgetPanel.add(boldBox);
	constraints.gridx += 2;
	widgetLayout.setConstraints(boldBox, constraints);
        
	italicBox = new Checkbox(rm.getString("italic"), false);
	italicBox.addItemListener(this);
	italicBox.addKeyListener(this);
	widgetPanel.add(italicBox);
	constraints.gridx += 2;
	widgetLayout.setConstraints(italicBox, constraints);
        
        upperPanel.add(widgetPanel, BorderLayout.NORTH);

	previewField = new FontPreviewPanel(true);
        previewField.setPreviewFont(value);
	upperPanel.add(previewField, BorderLayout.CENTER);

	// Fills the name list with the names FontFactory reports for the running JDK.
	fontFactory = new FontFactory();
        String[] fontNames = fontFactory.getFontNames();
	for (int i = 0; i < fontNames.length; i++) {
	    nameList.addItem(fontNames[i]);
        }        

        createButtons(9);
    }

            
    
    public ColorPair getColors() {
        return colors;
    }

    /**
     * Returns the current font, not the initial value, and may be null.
     */
    public Font getValue() {
	return font;
    }
    
    /**
     * A null color leaves the preview unchanged but is still stored, making the pair fall back to
     * its default. On JDK 1.1 the preview shows a darker shade in three cases: the color is the
     * system control color, there is no pair, or the pair's default background is the control
     * color. The pair always stores the undarkened color.
     */
    private void setBgColor(Color c) {
        if (c != null) {
            if (Util.isJDK1dot1() &&
                (c == SystemColor.control ||
                 colors == null ||
                 colors.getDefaultBackground() == SystemColor.control)) {
                previewField.setPreviewBackground(c.darker());
            } else {
                previewField.setPreviewBackground(c);
            }
        }
        if (colors != null) {
            colors.setBackground(c);
        }
    }
    

    private void setFgColor(Color c) {
        if (c != null) {
            previewField.setPreviewForeground(c);
        }
        if (colors != null) {
            colors.setForeground(c);
        }
    }
            
    
    /**
     * For null, the size field shows 12, the name selection is cleared and size, bold and italic
     * are disabled. changeFont is not called, so the current font keeps its previous value.
     * changed is reset after changeFont has set it.
     */
    public void setFontValue(Font newFont) {
	if (newFont != null) {
            sizeField.setText(newFont.getSize());
	    changeFont(newFont);
	} else {
            sizeField.setText(12);
	    nameList.deselectAll();
	}
        sizeField.setEnabled(newFont != null);
	boldBox.setEnabled(newFont != null);
	italicBox.setEnabled(newFont != null);
	changed = false;
    } 
    
    
    protected void changeFont(Font newFont) {
        changeFont(newFont, false, false);
    }
        
        
    /**
     * Returns without any update when the font equals the current one; a null font clears the
     * current font but leaves the controls and preview untouched.
     */
    protected void changeFont(Font newFont, boolean sourceIsFontList, boolean force) {
        if ((newFont != null) && newFont.equals(font)) {
            return;
        }

	font = newFont;
	if (newFont == null) {
            return;
        }
	 
        // If the change came from the name list, don't worry about selecting it again
        if (!sourceIsFontList && nameList != null) {
	    // Selects the first entry matching the font name ignoring case; if none matches, the
	    // selection is left as it was.
	    String fontName = newFont.getName();
            for (int i = 0; i < nameList.getItemCount(); i++) {
	        if (fontName.equalsIgnoreCase(nameList.getItem(i))) {
		    nameList.select(i);
		    break;
		}
            }
        }
            
	// The check boxes follow the new font's own style flags.
	if (boldBox != null) {
            boldBox.setState(newFont.isBold());
        }
	if (italicBox != null) {
            italicBox.setState(newFont.isItalic());
        }

	previewField.setPreviewFont(newFont);
	changed = true;
    } 
    
    
    /**
     * Rebuilds the font on every key release in the size field or check boxes, passing a null
     * event.
     */
    public void keyReleased(KeyEvent e) {
	super.keyReleased(e);
	itemStateChanged(null);
    }
   
    
    /**
     * Rebuilds the font from all controls at once; e.g. name Serif, bold checked, size 14 gives
     * makeFont("Serif", true, false, 14). Controls are re-enabled because setFontValue(null)
     * disables them. With no selected name, the factory falls back to Dialog.
     */
    public void itemStateChanged(ItemEvent event) {
        String selected = nameList.getSelectedItem();
	sizeField.setEnabled(true);
        boldBox.setEnabled(true);
	italicBox.setEnabled(true);

	Font newFont = fontFactory.makeFont(selected,
                                            boldBox.getState(),
                                            italicBox.getState(),
                                            sizeField.getInt());
        // Only an event from a Choice or List counts as coming from the name list; the null event
        // from keyReleased makes changeFont resync the list selection.
        boolean sourceIsFontList = (event != null &&
                                    (event.getSource() instanceof Choice ||
                                     event.getSource() instanceof List));
	changeFont(newFont, sourceIsFontList, false);
    }

    
    public void actionPerformed(ActionEvent e) {
	super.actionPerformed(e);
	// Cancel drops the font and color edits and does not save the dialog position.
	if (isCanceled()) {
            dispose();
        } else if (isOK()) {
            // The dialog position is saved only on OK.
            SystemSettings.getInstance().storeFontPickerPosition(this);
            if (windowClass != -1) {
                FontManager.getInstance().changeFontAndColors(windowClass, getValue(), colors);
            }
	    dispose();
        } else if (colors != null) {
             switch (getUserButtonClick()) {
                 case 0:
                     ColorChooser cc = new ColorChooser(parentFrame, "Background", colors.getBackground());
                     // The chosen color is applied only when the chooser reports OK.
                     if (cc.isOK()) {
                         setBgColor(cc.getChosenColor());
                     }
                     break;
        
                 case 1:
                     cc = new ColorChooser(parentFrame, "Foreground", colors.getForeground());
                     if (cc.isOK()) {
                         setFgColor(cc.getChosenColor());
                     }
                     break;
        
                 // Index 2, and any other index, restores both default colors.
                 default:
                     setBgColor(colors.getDefaultBackground());
                     setFgColor(colors.getDefaultForeground());
                     break;
            }
	}
    }    
}
