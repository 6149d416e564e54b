package org.dratedor.gui;

import SolvaRex.InnoBar;

import java.awt.CheckboxMenuItem;
import java.awt.Font;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dratedor.font.FontManager;
import org.dratedor.util.Numbers;

/**
 * This class creates, manages and runs AWT menus.
 *
 */
public class AppMenu implements ActionListener,ItemListener
{
   private static Logger      log          = Logger.getLogger(AppMenu.class.getName());

   // menu tree token representations
   /** menu creation separator token */
   public static final String SEPARATOR    = "_";
   /** menu creation submenu start token */
   public static final String CHILDMENU    = "{";
   /** menu creation checkbox token*/
   public static final String CHECKBOX     = "*";
   /** menu creation menu end token */
   public static final String ENDMENU      = "}";
   /** menu creation process in a new thread token */
   public static final String THREADED     = "&";
   /** menu creation group of radio buttons start name*/
   public static final String GROUPBEG     = "|";
   /** menu creation group of radio buttons end token */
   public static final String GROUPEND     = "`";
   /** the stack of menus used for parsing the menu tree */
   protected Vector           menuStack;
   /**
    * Menu picks keyed by trimmed label; a repeated label is stored under its generated unique name
    * instead.
    */
   protected Hashtable        menuPicks;
   /** An array of menuItems for managing the menus */
   protected Vector           menuItems;

   /** A hash table of menus by name */
   protected Hashtable        menus;

   /** the top level menus */
   protected Vector           topMenus;
   
   /** the sub menus */
   protected Vector           subMenus;
   
   /** A vector of key commands */
   protected Vector           keyCommands;

   /**
    * Menu commands are looked up on this object's class as public methods with no parameters.
    */
   protected Object           menuHandler;
   protected Class            menuHandlerClass;
   
   /** A reference to any toolbar associated with menu commands */
   protected InnoBar          toolbar;
   
   /** Associate a toolbar event with a menu item */
   protected String           toolbarCmdName;
   
   /**
    * A repeated label gets uniqueName plus a counter, e.g. prefix "mp" yields "mp1", then "mp2".
    */
   private   String           uniqueName;
   private   long             uniqueId;
   private   MenuBar          menuParent;
   private   PopupMenu        popUpParent;

   /**
    * Create a new AppMenu with the data in menuTree. 
    * @param String menuTree defines the menus command handler and shortcut keys<br>
    * @param Object menu command implementing object
    * @param String prefix for the names of duplicated menu items
    * @param MenuBar is the parent menu to hang menu items from
    * The data in menuTree is organised like this: <br>
    * menu "{" item-1 handler-1 key-1 item-2 handler-2 key-2 etc 
    * "}"<br>
    * handlerI is the name of a public method of the implementing object
    * that has no parameters.  The result of choosing itemI is calling its
    * handler. "_" inserts a separator line in the menu.  keyI may be empty,
    * otherwise it is used as the key code of a MenuShortcut.<br><br>
    * A simple menu:<br>
    * <pre>String[] menuTree = {
    *    "File", "{",
    *       "Open", "openAProcess", "101",
    *       "_",
    *       "Exit", "editExitUtility", "919",
    *    "}",
    *    <i>**other menus follow**</i> }
    * </pre>
    */
   public AppMenu(String[] menuTree,Object implementor,String uniqueKey,MenuBar mParent)
   {
      menuHandler = implementor;
      uniqueName = uniqueKey;
      uniqueId = 1;
      menuParent = mParent;
      keyCommands = new Vector(100);
      if (menuHandler != null)
      {
         menuHandlerClass = menuHandler.getClass();
      }
      setupMenuTree(menuTree);
   }   
   

   /**
    * With this constructor menuParent stays null, so shortcut, key event and setAllFonts calls
    * need the MenuBar constructor instead.
    */
   public AppMenu(String[] menuTree,Object implementor,String uniqueKey,PopupMenu mParent)
   {
      menuHandler = implementor;
      uniqueName = uniqueKey;
      uniqueId = 1;
      popUpParent = mParent;
      keyCommands = new Vector(100);
      if (menuHandler != null)
      {
         menuHandlerClass = menuHandler.getClass();
      }
      setupMenuTree(menuTree);
   }   
  

   /**
    * Does nothing for an unknown label; any item already holding this shortcut loses it first.
    */
   public final void addShortcutKey(String label,int key)
   {
      // have a good menu item?
      MenuPick mbp = (MenuPick) menuPicks.get(label.trim());
      if (mbp == null)
         return;

      // is the shortcut being used already?
      MenuShortcut msc = new MenuShortcut(key);
      MenuItem mi = menuParent.getShortcutMenuItem(msc);
      if (mi != null)
         removeShortcut(msc);

      // add that baby!
      if (mbp.menu != null)
         mbp.menu.setShortcut(msc);
      mbp.shortCut = msc;
   }


   /**
    * Returns null, not an empty vector, when there are no keys; key commands with key 0 are left
    * out.
    */
   public final Vector getShortcutKeys()
   {
      // get all the shortcut keys from the key commands
      Enumeration my_enum = keyCommands.elements();
      Vector keys = new Vector();
      while (my_enum.hasMoreElements())
      {
         KeyCommand keycmd = (KeyCommand) my_enum.nextElement();
         if (keycmd.key != 0)
            keys.addElement(keycmd);
      }
      // get all the shortcuts from the menu items
      my_enum = menuItems.elements();
      while (my_enum.hasMoreElements())
      {
         MenuPick mp = (MenuPick) my_enum.nextElement();
         if (mp.shortCut != null)
         {
            KeyCommand keycmd = new KeyCommand(mp.method,mp.shortCut.getKey(),null); 
            keys.addElement(keycmd);
         }
      }
      return (keys.size() == 0) ? null : keys;
   }


   public final void removeShortcut(int key)
   {
      removeShortcut(new MenuShortcut(key));
   }
   
   
   /**
    * Clears the shortcut from the menu bar and from every pick whose shortcut is equal to msc.
    */
   public final void removeShortcut(MenuShortcut msc)
   {   
      // delete a shortcut from all menu items
      menuParent.deleteShortcut(msc);
      Enumeration my_enum = menuItems.elements();
      while (my_enum.hasMoreElements())
      {
         MenuPick mp = (MenuPick) my_enum.nextElement();
         if (mp.shortCut != null)
         {
            if (mp.shortCut.equals(msc))
            {
               if (mp.menu != null)
                  mp.menu.deleteShortcut();
               mp.shortCut = null;
            }
         }
      }
   }

   
   /**
    * A key command takes the key away from any menu shortcut; an existing command on the same key
    * is updated in place, so each key has at most one.
    */
   public final void addKeyCommand(int key,Object cmdHandler,String method)
   {
      // remove any previous shortcuts
      removeShortcut(key);
      
      // save a reference to a key command
      KeyCommand keycmd = getKeyCommand(key);
      if (keycmd != null)
      {
         keycmd.method = method;
         keycmd.cmdHandler = cmdHandler;
         return;
      }
      keycmd = new KeyCommand(method,key,cmdHandler);
      keyCommands.addElement(keycmd);
   }


   /**
    * The entry is kept with no handler, so processKeyEvent ignores the key until enableKeyCommand
    * sets one.
    */
   public final void disableKeyCommand(int key)
   {
      KeyCommand keycmd = getKeyCommand(key);
      if (keycmd != null)
         keycmd.cmdHandler = null;
   }


   public final void enableKeyCommand(int key,Object cmdHandler)
   {
      KeyCommand keycmd = getKeyCommand(key);
      if (keycmd != null)
         keycmd.cmdHandler = cmdHandler;
   }


   public final KeyCommand getKeyCommand(int key)
   {   
      // find key Command corresponding to key
      Enumeration my_enum = keyCommands.elements();
      while (my_enum.hasMoreElements())
      {
         KeyCommand keycmd = (KeyCommand) my_enum.nextElement();
         if (keycmd.key == key)
            return keycmd;
      }
      return null;
   }
   

   public final boolean isKeyCommand(int key)
   {
      KeyCommand keycmd = getKeyCommand(key);
      return keycmd != null;
   }
   
   
   /**
    * Only the first match is removed, which is enough since addKeyCommand keeps one command per
    * key.
    */
   public final void removeKeyCommand(int key)     
   {
      Enumeration my_enum = keyCommands.elements();
      int whichOne = 0;
      while (my_enum.hasMoreElements())
      {
         KeyCommand keycmd = (KeyCommand) my_enum.nextElement();
         if (keycmd.key == key)
         {
            keyCommands.removeElementAt(whichOne);
            break;
         }
         whichOne++;
      }
   }


   public final void addToolbar(String cmdName,InnoBar toolBar)
   {
      toolbar = toolBar;
      toolbarCmdName = cmdName;
   }

   
   public final MenuItem getMenuItem(String label)
   {
      MenuPick mbp = (MenuPick) menuPicks.get(label.trim());
      if (mbp != null)
         return mbp.menu;
      return null;
   }
   

   public final Menu getMenu(String label)
   {
      // Only top-level menus are put in menus, so submenus cannot be found here.
      return (Menu) menus.get(label);
   }
   
   public final boolean getState(String menuLabel) 
   {
      MenuPick mbp = (MenuPick) menuPicks.get(menuLabel.trim());
      if (mbp == null)
         return false;
      if (log.isDebugEnabled())
         log.debug("getState for '"+menuLabel+"' : "+mbp.menu);
      if (mbp.menu instanceof CheckboxMenuItem)
         return(((CheckboxMenuItem)(mbp.menu)).getState());
      return false;
   }
   

   /**
    * enable or disable a menu item
    */
   public final void setEnabled(String menuLabel,boolean state)
   {
      MenuPick mbp = (MenuPick) menuPicks.get(menuLabel.trim());
      if (mbp == null)
         return;
      String method = mbp.method;
      mbp.menu.setEnabled(state);
      // Duplicates follow the first pick only when they share its method, or when both have none.
      while (mbp.dupe != null)
      {
         mbp = mbp.dupe;
         // handle dupes including those not refering to a cmd handler
         if (method == null && mbp.method == null)
            mbp.menu.setEnabled(state);
         else if (method != null && mbp.method != null)
            if (method.equals(mbp.method))
               mbp.menu.setEnabled(state);
      }
   }

   
   /**
    * toggle a menu item
    */
   public final void setState(String menuLabel,boolean state)
   {
      MenuPick mbp = (MenuPick) menuPicks.get(menuLabel.trim());
      if (mbp == null)
         return;
      String method = mbp.method;
      if (mbp.menu instanceof CheckboxMenuItem)
         ((CheckboxMenuItem)(mbp.menu)).setState(state);
      if (log.isDebugEnabled())
         log.debug("setState for '"+menuLabel+"' : "+mbp.menu);
      while (mbp.dupe != null)
      {
         mbp = mbp.dupe;
         // handle dupes including those not refering to a cmd handler
         if (method == null && mbp.method == null)
         {
            if (mbp.menu instanceof CheckboxMenuItem)
               ((CheckboxMenuItem)(mbp.menu)).setState(state);
            if (log.isDebugEnabled())
               log.debug("setState for '"+menuLabel+"' : "+mbp.menu);
         }
         else if (method != null && mbp.method != null)
         {
            if (method.equals(mbp.method))
            {
               if (mbp.menu instanceof CheckboxMenuItem)
                  ((CheckboxMenuItem)(mbp.menu)).setState(state);
               if (log.isDebugEnabled())
                  log.debug("setState for '"+menuLabel+"' : "+mbp.menu);
            }
         }
      }
   }

   
   public void actionPerformed(ActionEvent evt)
   {
      String name = evt.getActionCommand();
      Object source = evt.getSource();
      
      // Checkbox items are handled through itemStateChanged, so their action events are dropped to
      // avoid running the command twice.
      if (source instanceof CheckboxMenuItem)
         return;

      if (source instanceof MenuItem)
      {
         MenuItem mi = (MenuItem) source;
         String uName = mi.getName();
         // Duplicate items carry a generated name starting with uniqueName; that name is their key
         // in menuPicks.
         if (uName.startsWith(uniqueName))
         {
            // duplicated menu items are identified by their unique name
            name = uName;
         }
         if (name == null)
            name = ((MenuItem)source).getLabel();
      }
      if (name == null)
      {
         // events without a name are ignored
         if (log.isDebugEnabled())
         {
            log.debug("null name: "+evt);
            log.debug("param    : "+evt.paramString());
            log.debug("getID    : "+evt.getID());
            log.debug("modifiers: "+evt.getModifiers());
            log.debug("source   : "+evt.getSource());
         }
         return;
      }
      runMenuPick(menuHandlerClass,menuHandler,name);
   }
   
   /**
    * determine who should receive this key event
    * @param KeyEvent that caused this to be called
    * @return true if event should be discarded
    */
   public boolean checkKeyEvent(KeyEvent evt)
   {
      // search the menu first
      // is there a menu shortcut?
      MenuShortcut msc = new MenuShortcut(evt.getKeyCode());
      MenuItem mi = menuParent.getShortcutMenuItem(msc);
      if (mi != null)
      {
         return true;
      }
      // search for key command.
      KeyCommand keycmd = getKeyCommand(evt.getKeyCode());
      if (keycmd != null && keycmd.cmdHandler != null)
         return true;
      return false;
   }
   
   public void itemStateChanged(ItemEvent evt)
   {
      if (log.isDebugEnabled())
         log.debug("itemStateChanged("+evt+")");
      // The item of a checkbox event is its label, so a duplicate checkbox resolves to the first
      // pick with that label.
      runMenuPick(menuHandlerClass,menuHandler,evt.getItem().toString());
   }


   /**
    * A menu shortcut is left to the menu itself; a key command runs on its own handler object, not
    * menuHandler.
    */
   public boolean processKeyEvent(KeyEvent evt)
   {
      // search the menu first
      // is there a menu shortcut?
      MenuShortcut msc = new MenuShortcut(evt.getKeyCode());
      MenuItem mi = menuParent.getShortcutMenuItem(msc);
      if (mi != null)
      {
         return true;
      }
      // search for key command.
      KeyCommand keycmd = getKeyCommand(evt.getKeyCode());
      if (keycmd != null && keycmd.cmdHandler != null)
      {
         doRunMenuPick(keycmd.cmdHandler.getClass(), keycmd.cmdHandler,
            new MenuPick(keycmd.method, keycmd.method, null, null));
         return true;
      }
      return false;
   }


   void runMenuPick(Class menuHandlerClass, Object menuHandler, String name)
   {
      if (log.isDebugEnabled())
         log.debug("runMenuPick():");
      if (toolbarCmdName != null)
      {
         // The toolbar command is replaced by the clicked button's tag, which is then looked up as
         // a menu pick.
         if (name.equals(toolbarCmdName))
         {
            // get the tool bar button's tag
            name = toolbar.getButtonClickedTag();
         }
      }
      
      if (log.isDebugEnabled())
         log.debug(name);

      // make the correct menu call
      MenuPick mbp = (MenuPick) menuPicks.get(name.trim());
      if (mbp != null)
      {
         if (mbp.method != null)
         {
            if (log.isDebugEnabled())
               log.debug("picked "+mbp.method);
            // A "&" after the first character marks the method as threaded, e.g. "save&"; a "&" at
            // index 0 does not count.
            int threaded = mbp.method.indexOf(THREADED);
            if (threaded > 0)
            {
               if (log.isDebugEnabled())
                  log.debug("fire thread");
               // run it in its own thread of control
               new Thread("Async menu pick "+name)
               {
                  public void run()
                  {
                     doRunMenuPick(menuHandlerClass,menuHandler,mbp);
                  }
               }.start();
            }
            else
               doRunMenuPick(menuHandlerClass,menuHandler,mbp);
         }
      }
      else
      {
         if (log.isDebugEnabled())
            log.debug("menuitem '"+name+"' not found.");
      }
   }
   
   
   void doRunMenuPick(Class menuHandlerClass,Object menuHandler,MenuPick mbp)
   {
      // Without an implementor there is no class to search, so the pick does nothing.
      if (menuHandlerClass == null)
         return;
      
      if (mbp.method != null)
      {
         // find and call the handler for this menu pick
         String method = mbp.method;
         int threaded = method.indexOf(THREADED);
         // Everything from "&" on is dropped, e.g. "save&" calls save().
         if (threaded > 0)
            method = method.substring(0,threaded);
         try
         {
            // getMethod finds only public methods, inherited ones included, taking no parameters.
            Method menuCmd = menuHandlerClass.getMethod(method,(Class[])null);
            try
            {
               menuCmd.invoke(menuHandler,(Object[])null);
            }
            catch (InvocationTargetException ex)
            {
               // Exceptions thrown by the handler are logged and not rethrown, so one failing
               // command does not stop event dispatch.
               log.error(
                  "method: "
                  +menuHandlerClass+"."+method
                  +"("+menuHandler.getClass()
                  +") failed ",ex);                  
            }
            catch(Exception e)
            {
               log.error("unknown error for "+method+" : "+e);
            }
         }
         catch (NoSuchMethodException ex)
         {
            log.error("no method '"+method+"' in class "+menuHandlerClass.getName());
         }
         catch (Exception ex)
         {
            log.error("failed locating method: "+method+"\ndue to "+ex);
         }
      }
      else
      {
         log.error("no handler for method: "+mbp.menu.getLabel());
      }
   }
   
   
   /**
    * State 1 reads a top-level menu name and ignores "}"; state 2 reads entries of the current
    * menu. A popup starts in state 2 with the popup as the current menu.
    */
   private void setupMenuTree(String[] menuTree)
   {
      /** The number of tokens in the tree */
      int items = menuTree.length;
      /** The array index of the current state */
      int item = 0;
      /** The level of nesting submenus */
      int nestLevel = 0;
      /** The current state of menu tree parsing */
      int state;
      /** remember the current menu as we progress through the menu lines */
      Menu menu = null;
      if (menuParent != null)
         state = 1;
      else
      {
         state = 2;
         menu = popUpParent;
      }
      // set instance variables
      // the menu stack is used for parsing submenus
      menuStack = new Vector();
      // a map of menu picks by menu label
      menuPicks = new Hashtable(179);
      // collect all menu items for manipulation
      menuItems = new Vector(50);
      // collect all menus in the structure
      menus = new Hashtable(37);
      // top level menus
      topMenus = new Vector();
      // sub menus
      subMenus = new Vector();

      while (item < items)
      {
         String token = menuTree[item++].trim();
         if (log.isDebugEnabled())
            log.debug("Token: '"+token+"', state: "+state);
         switch(state)
         {
            // main menu
            case 1:
               if (token.equals(ENDMENU))
                  continue;
               menu = new PolarMenu(token);
               // Slot 0 of the stack holds the current top-level menu and is overwritten by each
               // new one.
               if (nestLevel < menuStack.size())
                  menuStack.setElementAt(menu,nestLevel);
               else
                  menuStack.addElement(menu);
               menus.put(token,menu);
               topMenus.addElement(menu);
               menuParent.add(menu);
               ++state;
               ++nestLevel;
               continue;
               
            // sub menu
            case 2:
               if (token.equals(SEPARATOR))
               {
                  menu.addSeparator();
                  continue;
               }
               if (token.equals(GROUPEND))
                  // the group end token needs no action
                  continue;
               if (token.equals(ENDMENU))
               {
                  // Extra "}" tokens below level 0 are ignored.
                  if (--nestLevel < 0)
                     continue;
                  // Closing back to level 0 returns to reading top-level names only for a menu
                  // bar; a popup stays in state 2.
                  if (nestLevel == 0)
                     if (menuParent != null)
                        --state;
                  menu = (Menu) menuStack.elementAt(nestLevel);
                  continue;
               }
               String nextToken = menuTree[item];
               // A label followed by "{" opens a submenu; the parent is saved at the current level
               // so the matching "}" restores it.
               if (nextToken != null && nextToken.equals(CHILDMENU))
               {
                  item++;
                  Menu subMenu = new PolarMenu(token);
                  menu.add(subMenu);
                  if (nestLevel < menuStack.size())
                     menuStack.setElementAt(menu,nestLevel);
                  else
                     menuStack.addElement(menu);
                  subMenus.addElement(subMenu);
                  ++nestLevel;
                  menu = subMenu;
                  continue;
               }
               MenuPick mbp = null;
               CheckboxMenuItem cbmi;
               boolean isCB = false;
               boolean onOff = false;
               boolean dupe = false;
               MenuItem mi = null;
               // Checkbox entries are "*", label, method, key, initial state; a radio group entry
               // puts "|" after the "*".
               if (token.equals(CHECKBOX))
               {
                  isCB = true;
                  token = nextToken;
                  item++;
                  nextToken = menuTree[item];
                  if (!token.equals(GROUPBEG))
                     onOff = Boolean.valueOf(menuTree[item+2]).booleanValue();
               }
               if (token.equals(GROUPBEG))
               {
                  token = nextToken;
                  item++;
                  nextToken = menuTree[item];
                  // onOff is read two slots ahead, from the initial state token that follows the
                  // key.
                  onOff = (Boolean.valueOf(menuTree[item+2])).booleanValue();
               }
               String method = nextToken;
               item++;
               String sKey = menuTree[item];
               MenuShortcut msc = null;
               // An empty key slot means no shortcut; otherwise it is parsed as the shortcut key
               // code.
               if (sKey != null && sKey.length() > 0)
               {
              	  msc = new MenuShortcut(Numbers.intValue(sKey));
               }

               mbp = (MenuPick) menuPicks.get(token);
               if (mbp != null)
                  dupe = true;
               if (isCB)
               {
                  cbmi = new PolarCheckboxMenuItem(token);
                  cbmi.addItemListener(this);
                  cbmi.setState(onOff);
                  if (msc != null)
                     cbmi.setShortcut(msc);
                  mi = cbmi;
                  // Skips the initial state token that only checkbox entries have.
                  item++;
               }
               else
               {
                  mi = new PolarMenuItem(token,msc);
               }
               if (!dupe)
               {
                  mi.setActionCommand(token);
                  mbp = new MenuPick(method,token,msc,mi);
                  if (log.isDebugEnabled())
                     log.debug("Menu pick token is '"+token+"'");
                  menuPicks.put(token,mbp);
                  menuItems.addElement(mbp);
                  // A null method slot leaves the item disabled.
                  if (method == null)
                     mi.setEnabled(false);
               }
               else
               {
                  // A repeated label gets a unique name, used as both component name and action
                  // command, and is appended to the end of the first pick's dupe chain.
                  String uName = uniqueName + uniqueId++;
                  mi.setName(uName);
                  mi.setActionCommand(uName);
                  while (mbp.dupe != null)
                     mbp = mbp.dupe;
                  MenuPick lastUnique = mbp;
                  mbp = new MenuPick(method,uName,msc,mi);
                  lastUnique.dupe = mbp;
                  if (log.isDebugEnabled())
                     log.debug("Menu pick token '"+token+"' saved as '"+uName+"'");
                  menuPicks.put(uName,mbp);
                  menuItems.addElement(mbp);
               }
               mi.addActionListener(this);
               menu.add(mi);
               item++;
               continue;
         }
      }      
      // Only the menu current when parsing ends is registered: the last top-level menu, or the
      // popup.
      FontManager.getInstance().registerMenu(menu);
   }


   public void setAllFonts(Font f)
   { 
      Enumeration my_enum = menuItems.elements();
      MenuPick mp;
      Menu m;
      while (my_enum.hasMoreElements())
      {
         if (log.isDebugEnabled())
            log.debug(".");
         mp = (MenuPick) my_enum.nextElement();
         mp.menu.setFont(f);
      }
      my_enum = subMenus.elements();
      while (my_enum.hasMoreElements())
      {
         if (log.isDebugEnabled())
            log.debug("!");
         m = (Menu) my_enum.nextElement();
         m.setFont(f);
      }
      my_enum = topMenus.elements();
      while (my_enum.hasMoreElements())
      {
         if (log.isDebugEnabled())
            log.debug("-");
         m = (Menu) my_enum.nextElement();
         m.setFont(f);
         // The last top-level menu is removed and added back, which leaves the order of menus in
         // the bar unchanged.
         if (!my_enum.hasMoreElements())
         {
            // last one
            menuParent.remove(m);
            menuParent.add(m);
         }
      }
      if (log.isDebugEnabled())
         log.debug("");
   }
}
