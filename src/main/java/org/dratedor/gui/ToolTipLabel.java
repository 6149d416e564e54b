package org.dratedor.gui;

import SolvaRex.ToolTip;

import java.awt.Font;
import java.awt.Label;

import org.dratedor.font.FontManager;
import org.dratedor.settings.FontColorListener;

/**
 * This label (<code>ToolTipLabel</code>) is identical to the 
 * <code>java.awt.Label</code> except that it has the added capability 
 * of associating the label with a <code>SolvaRex.ToolTip</code>.
 */
public class ToolTipLabel extends Label implements FontColorListener {
	
	private ToolTip toolTip;
	
	/**
	* Constructor for ToolTipLabel
	*/
	public ToolTipLabel() {
		super();
		init();
	}

	/**
	* Constructor for ToolTipLabel
	* @param	text	the text to display on the label
	*/
	public ToolTipLabel(String text) {
		super(text);
		init();
	}

	/**
	* Constructor for ToolTipLabel
	* @param	text	the text to display on the label
	* @param	alignment	the alignment of the label
	*/
	public ToolTipLabel(String text, int alignment) {
		super(text, alignment);
		init();
	}

	/**
	* Initializes the widget.
	*/
	private void init() {
		// Each label owns its tooltip and registers with FontManager so its style follows font and
		// colour changes.
		toolTip = new ToolTip(this);
		toolTip.setKeepVisibleDelay(1);
		// Called once here so the tooltip starts with the current settings, before any change
		// notification arrives.
		fontColorChanged();
		FontManager.addListener(this);
	}

	/**
	 * @see org.dratedor.settings.FontColorListener#fontColorChanged()
	 */
	public void fontColorChanged() {
		// Slot 14 of the FontManager settings supplies the bubble colours and font.
		FontManager fontManager = FontManager.getInstance();
		toolTip.setBubbleHelpBackgroundColor(fontManager.getColors(14).getBackground());
		toolTip.setBubbleHelpForegroundColor(fontManager.getColors(14).getForeground());
		toolTip.setBubbleHelpFont(fontManager.getFont(14));
	}

	/**
	 * Get the object of the associated tooltip
	 * @return ToolTip
	 */
	public final ToolTip getToolTip() {
	  return toolTip;
	}
	
	/**
	 * Set the font used to display the bubble help
	 * @param	newFont	the font to use for the bubble help
	 */
	public final void setTextFont(Font newFont) {
	  if(null != toolTip) toolTip.setBubbleHelpFont(newFont);
	}
}
