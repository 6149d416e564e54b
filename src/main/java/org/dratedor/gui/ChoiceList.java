/*
 * Wraps either a ChoiceControl drop-down or a ListControl scrolling list behind one API, fixed for
 * each instance when it is constructed. Each method branches on useChoice and forwards to
 * whichever control exists. Operations a Choice lacks, such as multiple selection, deselection, or
 * action and mouse listeners, do nothing or return null or false for a drop-down. Callers add the
 * real widget to a layout through getComponent.
 */
package org.dratedor.gui;

import java.awt.Component;
import java.awt.ItemSelectable;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;

import org.dratedor.util.PlatformCollection;
import org.dratedor.util.PlatformElement;
import org.dratedor.util.ResourceManager;

/**
 * Chooses between a Choice and a scrollable List.
 */
public class ChoiceList
{
	/**
	 * PLATFORM leaves the choice to platform element 104, DROP_DOWN forces a Choice and SCROLLABLE
	 * forces a list.
	 */
	public static final int PLATFORM = 0;
	public static final int DROP_DOWN = 1;
	public static final int SCROLLABLE = 2;
	/**
	 * Shared by all instances and looked up on the first setupChoice. A null lookup result is
	 * retried on each later construction.
	 */
	private static PlatformElement scrollableElement;
	private boolean useChoice;
	private ChoiceControl choiceObject;
	private ListControl listObject;
	public ChoiceList()
	{
		// The 2 visible lines matter only if a list is built, which DROP_DOWN rules out here.
		this(2, DROP_DOWN);
	}
	public ChoiceList(int visibleListLines, int type)
	{
		setupChoice(type);
		// Only one of choiceObject and listObject is ever created and the other stays null, so
		// every method must test useChoice before touching either.
		if (useChoice) choiceObject = new ChoiceControl();
		else listObject = new ListControl(visibleListLines);
	}
	private void setupChoice(int type)
	{
		if (scrollableElement == null)
		{
			PlatformCollection p = PlatformCollection.getInstance();
			scrollableElement = p.getElementID(104);
		}
		// With no element a drop-down is used; otherwise a platform that passes the element's test
		// gets a list.
		if (scrollableElement == null) useChoice = true;
		else useChoice = ! scrollableElement.test(ResourceManager.current());
		// An explicit DROP_DOWN or SCROLLABLE overrides the platform result, so only PLATFORM, or
		// any other value, keeps it.
		if (type == DROP_DOWN) useChoice = true;
		else if (type == SCROLLABLE) useChoice = false;
	}
	public synchronized void add(String item)
	{
		addItem(item);
	}
	public synchronized void addItem(String item)
	{
		if (useChoice) choiceObject.add(item);
		else listObject.add(item);
	}
	public synchronized void addActionListener(ActionListener listener)
	{
		// A drop-down silently ignores action listeners.
		if (! useChoice) listObject.addActionListener(listener);
	}
	public synchronized void addFocusListener(FocusListener listener)
	{ 
		if (useChoice) choiceObject.addFocusListener(listener);
		else listObject.addFocusListener(listener);
	}
	public synchronized void addItemListener(ItemListener listener)
	{
		if (useChoice) choiceObject.addItemListener(listener);
		else listObject.addItemListener(listener);
	}
	public synchronized void addKeyListener(KeyListener listener)
	{
		if (useChoice) choiceObject.addKeyListener(listener);
		else listObject.addKeyListener(listener);
	}
	public synchronized void addMouseListener(MouseListener listener)
	{
		if (! useChoice) listObject.addMouseListener(listener);
	}
	public synchronized void deselect(int index)
	{
		if (! useChoice) listObject.deselect(index);
	}
	/**
	 * For a drop-down, deselect does nothing, so this call leaves the selection unchanged.
	 */
	public void deselectAll()
	{
		for (int i = 0; i < getItemCount(); ++i)
			deselect(i);
	}
	public int find(String item)
	{
		// Returns the first exact match. item must not be null because equals is called on it.
		for (int i = 0; i < getItemCount(); ++i) 
			if (item.equals(getItem(i))) 
				return i;
		return -1;		
	}
	/**
	 * UI independent version of getItem();
	 */
	public String get(int index) { return getItem(index); }
	public Component getComponent()
	{
		if (useChoice) return choiceObject;
		else return listObject;
	}
	public String getItem(int index)
	{
		if (useChoice) return choiceObject.getItem(index);
		else return listObject.getItem(index);
	}
	public int getItemCount()
	{
		if (useChoice) return choiceObject.getItemCount();
		else return listObject.getItemCount();
	}
	public synchronized String[] getItems()
	{
		// A drop-down has no item array to return, so callers get null rather than an empty array.
		if (useChoice) return null;
		else return listObject.getItems();
	}
	public ItemSelectable getItemSelectable()
	{
		if (useChoice) return choiceObject;
		else return listObject;
	}
	public int getSelectedIndex()
	{
		if (useChoice) return choiceObject.getSelectedIndex();
		else return listObject.getSelectedIndex();
	}
	public int[] getSelectedIndexes()
	{
		if (useChoice) return null;
		else return listObject.getSelectedIndexes();
	}
	public synchronized String getSelectedItem()
	{
		if (useChoice) return choiceObject.getSelectedItem();
		else return listObject.getSelectedItem();
	}
	public synchronized String[] getSelectedItems()
	{
		if (useChoice) {
			Object[] strings = choiceObject.getSelectedObjects();
			// Choice.getSelectedObjects returns an Object array holding the selected String, or
			// null when nothing is selected, so its elements are copied into a String array.
			if (strings == null) return null;
			String[] result = new String[strings.length];
			for (int i = 0; i < strings.length; ++i) result[i] = (String)strings[i];
			return result;
		}
		else return listObject.getSelectedItems();
	}
	public synchronized int getSelectedCount()
	{
		// A drop-down gives 1 when an item is selected and 0 otherwise.
		String[] selected = getSelectedItems();
		if (selected != null) return selected.length;
		return 0;
	}
	public synchronized void insert(String item, int index)
	{
		if (useChoice) choiceObject.insert(item, index);
		else listObject.addItem(item, index);
	}
	public boolean isEnabled()
	{ 
		if (useChoice) return choiceObject.isEnabled();
		else return listObject.isEnabled();
	}
	public boolean isIndexSelected(int index)
	{
		if (useChoice) return false;
		else return listObject.isIndexSelected(index);
	}
	public boolean isMultipleMode()
	{
		if (useChoice) return false;
		else return listObject.isMultipleMode();
	}
	public boolean isVisible()
	{ 
		if (useChoice) return choiceObject.isVisible();
		else return listObject.isVisible();
	}
	public synchronized void makeVisible(int index)
	{
		// A Choice cannot scroll, so the item is selected instead, which changes the current
		// selection.
		if (useChoice) choiceObject.select(index);
		else listObject.makeVisible(index);
	}
	/**
	 * Removes only the first matching item; an absent item is a no-op.
	 */
	public synchronized void remove(String item)
	{
		int x = find(item);
		if (x >= 0) remove(x);
	}
	public synchronized void remove(int position)
	{
		if (useChoice) choiceObject.remove(position);
		else listObject.remove(position);
	}
	public synchronized void removeAll()
	{
		if (useChoice) choiceObject.removeAll();
		else listObject.removeAll();
	}
	public void replace(String newValue, int position)
	{
		replaceItem(newValue, position);
	}
	public synchronized void replaceItem(String newValue, int position)
	{
		// Choice has no replace operation, so the item is removed and a new one inserted at the
		// same index. For example, replacing index 2 of a, b, c, d with x gives a, b, x, d.
		if (useChoice) {
			choiceObject.remove(position);
			choiceObject.insert(newValue, position);
		}
		else listObject.replaceItem(newValue, position);
	}
	public void requestFocus()
	{
		if (useChoice) choiceObject.requestFocus();
		else listObject.requestFocus();
	}
	public synchronized void select(int pos)
	{
		// For a list, an index that is already selected is skipped; for a choice, -1 is.
		if (useChoice) { if (pos >= 0) choiceObject.select(pos); }
		else if (! isIndexSelected(pos)) listObject.select(pos);
	}
	public synchronized void select(String str)
	{
		int pos = find(str);
		if (pos >= 0) select(pos);
	}
	/**
	 * For a drop-down or a single-mode list, each select replaces the previous one, leaving only
	 * the last item selected. Only a list in multiple mode ends with all items selected.
	 */
	public void selectAll()
	{
		for (int i = 0; i < getItemCount(); ++i)
			select(i);
	}
	public void setEnabled(boolean status)
	{
		if (useChoice) choiceObject.setEnabled(status);
		else listObject.setEnabled(status);
	}
	public void setItems(String[] items)
	{
		// The old items are cleared first, so a null array throws only after the control is
		// already empty.
		removeAll();
		for (int i=0; i < items.length; ++i)
		{
			addItem(items[i]);
		}
	}
	public void setMultipleMode(boolean flag)
	{
		if (! useChoice) listObject.setMultipleMode(flag);
	}
	public void setVisible(boolean status)
	{
		if (useChoice) choiceObject.setVisible(status);
		else listObject.setVisible(status);
	}
}
