/*
 * Shared colors for bevels and selection highlights, mostly taken from the desktop's SystemColor
 * values; the fields are static and not final, so reassigning one changes it for every user.
 */
package org.dratedor.gui;

import java.awt.Color;
import java.awt.SystemColor;

class Palette {
	public static Color threedRaised				= SystemColor.controlShadow;
	public static Color threedSunken				= SystemColor.controlDkShadow;
	/**
	 * Active and inactive selections use the same colors.
	 */
	public static Color activeSelectionBackground	= SystemColor.textHighlight;
	public static Color inactiveSelectionBackground	= SystemColor.textHighlight;
	public static Color activeSelectionBorder		= Color.darkGray.darker();
	public static Color activeSelectionForeground	= SystemColor.textHighlightText;
	public static Color inactiveSelectionForeground	= SystemColor.textHighlightText;
}
