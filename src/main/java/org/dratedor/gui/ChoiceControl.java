/*
 * An AWT Choice that takes its colors and font from FontManager style 9 and adds type-ahead: a
 * typed character selects the next item whose first letter matches, ignoring case. The search
 * starts after the current selection and wraps round, and a match is followed by a SELECTED item
 * event.
 */
package org.dratedor.gui;

import dalviro.mailer.jstreet;

import java.awt.Choice;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import org.dratedor.font.ColorPair;
import org.dratedor.font.FontManager;

public class ChoiceControl extends Choice
{
	public ChoiceControl()
	{
		super();
		addKeyListener(new KeyAdapter()
		{				
			public void keyTyped(KeyEvent evt)
			{
				keyTypedHandler(evt);
			}
		});
		FontManager fm = FontManager.getInstance();
		ColorPair fgbg = fm.getColors(9);
		setBackground(fgbg.getBackground());
		setForeground(fgbg.getForeground());
		Font f = fm.getFont(9, jstreet.profile);
		setFont(f);
	}
	private void keyTypedHandler(KeyEvent evt)
	{
		int size = getItemCount();
		if (size > 0)
		{
			int count = size;
			int currentIndex = getSelectedIndex();
			// With no selection, starting at count-1 makes the search begin at index 0.
			if (currentIndex < 0) currentIndex = count - 1;
			char c = evt.getKeyChar();
			c = Character.toUpperCase(c);
			boolean found = false;
			// For example, with 3 items and index 1 selected, the loop checks 2, then 0, then 1.
			int i = (currentIndex + 1) % size;
			while (count-- > 0)
			{
				String s = getItem(i);
				// An empty item is treated as a space so that charAt(0) cannot throw.
				if (s.length() == 0) s = " ";
				if (Character.toUpperCase(s.charAt(0)) == c)
				{
					select(i);
					evt.consume();
					found = true;
					break;
				}
				i = (i + 1) % size;
			}
			if (found)
			{
				processItemEvent(new ItemEvent(this,
					1, getSelectedItem(),
					ItemEvent.SELECTED));
			}
		}
	}
	public void setItems(String[] items)
	{
		removeAll();
		for (int i=0; i < items.length; ++i)
		{
			addItem(items[i]);
		}
	}
}
