/*
 * Keeps one shared table of fifteen UI item classes (setting name, resource title key, default
 * colour mode) and applies the current account's fonts and colours to registered windows and
 * components. Each registration wraps its component in a WindowInfo, which walks the component
 * tree, picks a palette for each child from its type and sets font and colours. Windows drop their
 * entry when closed. changeAccount reapplies every class to all registered entries and then
 * notifies listeners, while changeFontAndColors saves one class to the profile and refreshes only
 * components of that palette. Until changeAccount supplies a profile, getFont returns null and
 * WindowInfo.update does nothing.
 */
package org.dratedor.font;

import dalviro.mailer.FolderList;
import dalviro.mailer.NoteList;
import dalviro.mailer.NoteWinBase;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.List;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Iterator;

import org.dratedor.gui.ChoiceControl;
import org.dratedor.gui.Gui;
import org.dratedor.gui.ICompose;
import org.dratedor.gui.ListControl;
import org.dratedor.gui.PBMButton;
import org.dratedor.gui.PBMCustomGui;
import org.dratedor.gui.StatusDisplay;
import org.dratedor.gui.TitleBevelPanel;
import org.dratedor.gui.Tree;
import org.dratedor.settings.FontColorListener;
import org.dratedor.settings.SettingsButton;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.ResourceManager;

/**
 * Manages fonts and colour schemes for the parts of the UI.
 */
public class FontManager {
	// default modes used by items so that a control without its own colour
	// takes the system window/control colour or the colour of the main item
	private static final int DEFAULT_WINDOW = 0;
	private static final int DEFAULT_CONTROL = 1;
	private static final int DEFAULT_MAIN = 2;
	
	/**
	 * Indexed by the class constants below, so the order of entries in the static block must match
	 * them; for example items[MAIN] is the "MainFont" entry at index 8.
	 */
	private static final FontInfo[] items;
	
	/**
	 * Passed as winclass to mean every palette rather than one; -1 can never equal a palette
	 * index.
	 */
	private static final int ALL = -1;
	
	public static final int BUTTONS = 0;
	public static final int COMPOSE = 1;
	public static final int DIALOG = 2;
	public static final int FOLDERLIST = 3;
	public static final int HEADING = 4;
	public static final int HELP = 5;
	public static final int LED = 6;
	public static final int LISTFIELD = 7;
	public static final int MAIN = 8;
	public static final int MENU = 9;
	public static final int MESSAGE = 10;
	public static final int NOTELIST = 11;
	public static final int TEXTFIELD = 12;
	public static final int TITLE = 13;
	public static final int TOOLTIPS = 14;
	
	public static class FontInfo {
		private String settingName, title;
		private Font defaultFont;
		private int defaultMode;
		
		public FontInfo(String name, String title, Font defFont, int defMode) {
			this.settingName = name;
			this.title = title;
			this.defaultFont = defFont;
			this.defaultMode = defMode;
		}
		
		public String getTitle() { return ResourceManager.current().getString(title); }
		
		/**
		 * A non-null colour is returned unchanged; a null one is replaced according to
		 * defaultMode. DEFAULT_MAIN defers to the MAIN item, which uses DEFAULT_CONTROL, so a
		 * DIALOG with no stored background gets SystemColor.control.
		 */
		public Color getBackground(Color c) {
			if(c == null) {
				switch(defaultMode) {
					case DEFAULT_WINDOW: return SystemColor.window;
					case DEFAULT_CONTROL: return SystemColor.control;
					case DEFAULT_MAIN: return items[FontManager.MAIN].getBackground(c);
				}
			}
			return c;
		}
		
		public Color getForeground(Color c) {
			if(c == null) {
				switch(defaultMode) {
					case DEFAULT_WINDOW: return SystemColor.windowText;
					case DEFAULT_CONTROL: return SystemColor.controlText;
					case DEFAULT_MAIN: return items[FontManager.MAIN].getForeground(c);
				}
			}
			return c;
		}
	}
	
	/**
	 * One registered root component with the class it was registered under; for a Window it also
	 * listens for the close event so the entry can be removed.
	 */
	private class WindowInfo implements WindowListener {
		Component comp;
		int winClass;
		
		WindowInfo(Component comp, int winClass) {
			this.comp = comp;
			this.winClass = winClass;
			register();
		}
		
		/**
		 * ALL reapplies every palette; any other value sets only components whose resolved palette
		 * equals it. The root starts with its registered class as palette. A frame's MenuBar is
		 * not a child Component, so the tree walk never reaches it and it is set here.
		 */
		public void update(int winclass) {
			if(profile != null) {
				update(comp, winClass, winclass);
				if(comp instanceof Frame) {
					if(winclass == ALL || winclass == MENU) {
						Frame frame = (Frame)comp;
						MenuBar menu = frame.getMenuBar();
						if(menu != null)
							menu.setFont(getFont(MENU));
					}
				}
			}
		}
		
		// Recursively updates all children of a container.
		private void updateContainer(Container ctr, int palette, int winclass) {
			int c = ctr.getComponentCount();
			for(int i = 0; i < c; i ++)
				update(ctr.getComponent(i), palette, winclass);
		}
		
		/**
		 * The palette starts as the parent's and is replaced when the component's type maps to an
		 * item, and the result is passed down. For example, a Panel inside a Dialog takes DIALOG,
		 * while a Button in that panel takes BUTTONS.
		 */
		private void update(Component comp, int palette, int winclass) {
			if( comp instanceof FolderList ) {
				updateContainer((Container)comp, FOLDERLIST, winclass);
			} else if(comp instanceof Button || comp instanceof PBMButton || comp instanceof SettingsButton) {
				palette = BUTTONS;
			} else if(comp instanceof ICompose) {
				palette = COMPOSE;
			} else if(comp instanceof NoteList) {
				palette = NOTELIST;
			} else if(comp instanceof Tree) {
				palette = FOLDERLIST;
			} else if(comp instanceof NoteWinBase) {
				palette = MESSAGE;
			} else if(comp instanceof Dialog) {
				palette = DIALOG;
			} else if(comp instanceof TitleBevelPanel) {
				// Only the title strip is set: it uses the TITLE font but the inherited palette's
				// colours, and the palette itself is left unchanged for the panel's body.
				if(winclass == ALL || palette == winclass) { // allow panel to be updated!
					TitleBevelPanel panel = (TitleBevelPanel)comp;
					panel.setTitleFont(getFont(TITLE));
					ColorPair pair = getColors(palette);
					panel.setTitleBackground(pair.getBackground());
					panel.setTitleForeground(pair.getForeground());
				}
			} else if(comp instanceof List || comp instanceof ListControl) {
				palette = LISTFIELD;
			} else if(comp instanceof Choice || comp instanceof ChoiceControl) {
				palette = MENU;
			} else if(comp instanceof StatusDisplay) {
				palette = LED;
			}
			// Children are walked below whether or not this component matched, so matching
			// components nested under a non-matching parent are still reached.
			if(winclass == ALL || palette == winclass) {
				final ColorPair pair = getColors(palette);
				final Component component = comp;
				final Font f = getFont(palette);
				// The values are looked up on the calling thread, while the AWT setters run on the
				// event dispatch thread. A window not shown yet gets them at once: a TextArea whose
				// container's font changes after its X11 peer is made revalidates itself in setFont
				// until the stack overflows, leaving its text locked.
				Runnable set = new Runnable() {
					public void run() {
						// Custom components that report their own colour or font keep it, and only
						// the parts they have not customised are replaced.
						if(component instanceof PBMCustomGui) {
							if(!((PBMCustomGui)component).isCustomColor()) {
								component.setBackground(pair.getBackground());
								component.setForeground(pair.getForeground());
							}
							if(!((PBMCustomGui)component).isCustomFont())
								component.setFont(f);
						} else {
							component.setFont(f);
							component.setBackground(pair.getBackground());
							component.setForeground(pair.getForeground());
						}
					}
				};
				if(component.isDisplayable())
					EventQueue.invokeLater(set);
				else
					set.run();
			}
			if(comp instanceof Container)
				updateContainer((Container)comp, palette, winclass);
		}
		
		private void register() {
			// windows deregister themselves when closed
			if(comp instanceof Window) {
				Window win = (Window)comp;
				win.addWindowListener(this);
			}
		}
		
		public void windowActivated(WindowEvent e) { }
		/**
		 * Only windows are given this listener by register, so the cast holds; after removal,
		 * closed windows no longer receive updates.
		 */
		public void windowClosed(WindowEvent e) {
			((Window)comp).removeWindowListener(this);
			deregister(this);
		}
		public void windowClosing(WindowEvent e) { }
		public void windowDeactivated(WindowEvent e) { }
		public void windowDeiconified(WindowEvent e) { }
		public void windowIconified(WindowEvent e) { }
		public void windowOpened(WindowEvent e) { }
	}
	
	/**
	 * Raw list of WindowInfo entries, one per registration, so registering the same component
	 * twice gives two entries.
	 */
	private ArrayList windows;
	/**
	 * Null until changeAccount is called; most lookups check it first.
	 */
	private AccountSettings profile;
	private static final FontManager instance;
	
	private ArrayList<FontColorListener> fontColorListeners;
	
	static {
		FontFactory factory = new FontFactory();
		
		// One 12-point plain Dialog font is shared by every item except TITLE, which gets
		// SansSerif.
		Font defFont = factory.makeFont("Dialog", false, false, 12);
		
		items = new FontInfo[] {
			new FontInfo("ButtonFont", "main.button.font", defFont, DEFAULT_WINDOW),
			new FontInfo("ComposeWindow", "main.compose.font", defFont, DEFAULT_WINDOW),
			new FontInfo("DialogFont", "dialog.font", defFont, DEFAULT_MAIN),
			new FontInfo("FolderlistFont", "foldertree.font", defFont, DEFAULT_WINDOW),
			new FontInfo("HeadingFont", "heading.font", defFont, DEFAULT_MAIN),
			new FontInfo("HelpFont", "help.font", defFont, DEFAULT_CONTROL),
			new FontInfo("LedFont", "led.font", defFont, DEFAULT_CONTROL),
			new FontInfo("ListFieldFont", "list.field.font", defFont, DEFAULT_CONTROL),
			new FontInfo("MainFont", "main.tool.font", defFont, DEFAULT_CONTROL),
			new FontInfo("MenuFont", "main.menu.font", defFont, DEFAULT_WINDOW),
			new FontInfo("MessageFont", "message.font", defFont, DEFAULT_WINDOW),
			new FontInfo("NotelistFont", "messagelist.font", defFont, DEFAULT_WINDOW),
			new FontInfo("TextFieldFont", "text.field.font", defFont, DEFAULT_CONTROL),
			new FontInfo("TitleFont", "title.font", factory.makeFont("SansSerif", false, false, 12), DEFAULT_MAIN),
			new FontInfo("ToolTipsFont", "tooltips.font", defFont, DEFAULT_CONTROL),
		};
		
		// Created after items is filled, since the static block sets both and getInstance returns
		// this value.
		instance = new FontManager();
	}
	
	public static FontManager getInstance() { return instance; }
	
	public FontManager() {
		this.windows = new ArrayList();
		fontColorListeners = new ArrayList<FontColorListener>();
	}

	/**
	 * Every registered entry is refreshed with ALL, then listeners are told. With a null profile
	 * the entries' updates do nothing, but listeners are still notified.
	 */
	public void changeAccount(AccountSettings profile) {
		this.profile = profile;
		
		// now change all fonts!
		Iterator i = windows.iterator();
		WindowInfo wi;
		while(i.hasNext()) {
			wi = (WindowInfo)i.next();
			wi.update(ALL);
		}
		notifyListeners();
	}
	
	public synchronized void doRegister(Window win, int winClass) {
		doRegister((Component)win, winClass);
	}
	
	/**
	 * Registration applies nothing by itself; the component is styled at the next changeAccount,
	 * changeFontAndColors or updateWindow.
	 */
	public synchronized void doRegister(Component comp, int winClass) {
		if(comp == null)
			throw new NullPointerException("Attempt to register null window/component.");
		WindowInfo info = new WindowInfo(comp, winClass);
		windows.add(info);
	}
	
	public static void register(Window win, int winClass) {
		getInstance().doRegister(win, winClass);
	}
	
	public static void register(Component comp, int winClass) {
		getInstance().doRegister(comp, winClass);
	}
	
	public static void addListener(FontColorListener listener) { 
		getInstance().fontColorListeners.add(listener);
	}
	/**
	 * In this class only changeAccount calls this; changeFontAndColors refreshes windows without
	 * notifying listeners.
	 */
	public static void notifyListeners() {
		for(FontColorListener listener : getInstance().fontColorListeners) {
			listener.fontColorChanged();
		}
	}
	public void removeListener(FontColorListener listener) { 
		fontColorListeners.remove(listener);
	}
	
	/**
	 * This method <b>must</b> be called for any Menu added to a frame loaded into FontManager.
	 * Whilst the typical MenuBar is handled fine as it is a child component of the frame this
	 * is not the case for popup menus.
	 */
	public void registerMenu(Menu menu) {
		// With no profile yet, the menu keeps whatever font it already has.
		if(profile != null) {
			menu.setFont(getFont(MENU));
		}
	}
	
	private void deregister(WindowInfo info) { windows.remove(info); }
	
	public Font getFont(int winClass) { return getFont(winClass, this.profile); }
	
	public Font getFont(int winClass, AccountSettings profile) {
		// The winClass must be 0 to 14, otherwise the array lookup throws; ALL is not accepted
		// here.
		return profile != null ? profile.getFont(items[winClass].settingName) : null;
	}
	
	public static FontInfo getFontInfo(int winClass) { return items[winClass]; }
	
	public static String getWindowClassName(int winClass) {
		// Returns null for ALL or any index outside the table. MAIN maps to "Default", so 8 gives
		// "Default" and not "MainFont".
		if(winClass < 0 || winClass > items.length - 1)
			return null;
		String setting = items[winClass].settingName;
		// the main class is stored under "Default"
		if(winClass == MAIN)
			setting = "Default";
		return setting;
	}
	
	public static int getWindowClass(String name) {
		// Only setting names match, so "MainFont" gives 8, while "Default" gives -1.
		for(int i = 0; i < items.length; i++)
			if(items[i].settingName.equals(name))
				return i;
		return -1;
	}
	
	/**
	 * Stored colours are looked up under the same name getWindowClassName returns, and any null
	 * half is filled from the item's default mode. Without a profile, the plain system window
	 * colours are returned.
	 */
	public ColorPair getColors(int winClass) {
		String setting = items[winClass].settingName;
		// the main class colours are stored under "Default"
		if(winClass == MAIN)
			setting = "Default";
		if(profile != null) {
			ColorPair pair = profile.getColors(setting);
			return new ColorPair(items[winClass].getBackground(pair.getBackground()), items[winClass].getForeground(pair.getForeground()));
		}
		return new ColorPair(SystemColor.window, SystemColor.windowText);
	}
	
	/**
	 * The font is saved under the item's own name even for MAIN, but MAIN's colours go under
	 * "Default". Null colours leave the stored colours as they are. The profile is saved before
	 * the windows are refreshed. With no profile, nothing at all happens.
	 */
	public void changeFontAndColors(int winClass, Font font, ColorPair colors) {
		if(this.profile != null) {
			String setting = items[winClass].settingName;
			profile.setFont(setting, font);
			if(winClass == MAIN) // main class colours are stored under "Default"
				setting = "Default";
			if(colors != null)
				profile.setColors(setting, colors.getBackground(), colors.getForeground());
			profile.save();
			
			Iterator i = windows.iterator();
			WindowInfo wi;
			while(i.hasNext()) {
				wi = (WindowInfo)i.next();
				wi.update(winClass);
			}
		}
	}
	
	/**
	 * Matching uses setting names, so passing "Default" ends in the Error.
	 */
	public void changeFontAndColors(String winClassName, Font font, ColorPair colors) {
		for(int i = 0; i < items.length; i++)
			if(winClassName.equals(items[i].settingName)) {
				changeFontAndColors(i, font ,colors);
				return;
			}
		throw new Error("Invalid window class name supplied: " + winClassName);
	}
	
	/**
	 * Only the entry registered for the component's frame is used, and the frame's class serves as
	 * both palette and filter. So only subcomponents resolving to that class are set; a Button
	 * under a frame registered as MAIN resolves to BUTTONS and is left untouched.
	 */
	private void doUpdateComponent(Component comp) {
		Frame f = Gui.getFrame(comp);
		if(f != null) {
			Iterator i = windows.iterator();
			WindowInfo wi;
			while(i.hasNext()) {
				wi = (WindowInfo)i.next();
				if(wi.comp == f) {
					wi.update(comp, wi.winClass, wi.winClass);
					return;
				}
			}
		}
	}
	
	/**
	 * A window that was never registered is ignored; a registered one gets every palette reapplied
	 * across its tree.
	 */
	private void doUpdateWindow(Window win) {
		Iterator i = windows.iterator();
		WindowInfo wi;
		while(i.hasNext()) {
			wi = (WindowInfo)i.next();
			if(wi.comp == win) {
				wi.update(win, wi.winClass, ALL);
				return;
			}
		}
	}

	public static void updateComponent(Component comp) { getInstance().doUpdateComponent(comp); }
	
	public static void updateWindow(Window win) { getInstance().doUpdateWindow(win); }
	
	/**
	 * The dialog is titled with the item's localised title, and the result is whatever isOK
	 * reports after show returns.
	 */
	public static boolean fontDialog(Frame parent, int winClass) {
		FontDialog fontdialog = new FontDialog(parent, ResourceManager.current().getString(items[winClass].title), winClass);
		fontdialog.show();
		return fontdialog.isOK();
	}
}
