/*
 * A menu bar that hands all menu, shortcut, key command and toolbar work to one AppMenu built with
 * this bar and a fixed identifier. Action and item events that reach the bar are stored in the
 * public fields first and then forwarded to the AppMenu, so the latest event stays readable after
 * it is handled.
 */
package org.dratedor.gui;

import SolvaRex.InnoBar;

import java.awt.Font;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

/**
 * This is a wrapper class for AppMenu used as a main window menu bar. Menu and key
 * events are forwarded to the AppMenu handler; the last action or item event is kept
 * in the public fields.
 *
 * @see AppMenu
 */
public class MainMenu extends MenuBar implements ActionListener, ItemListener {
    /**
     * Only the most recent event is kept: each action clears itemEvent and each item change clears
     * actionEvent, so at most one of the two is non-null at any time.
     */
    public ActionEvent actionEvent;
    public ItemEvent itemEvent;
    private AppMenu appMenu;

    /**
     * Fixed identifier handed unchanged to every AppMenu this class creates.
     */
    private static final String UIDNAME = "M@M@";

    public MainMenu(String[] menuTree, Object implementor) {
        // Every later call goes through this single AppMenu, which is assigned only here and never
        // replaced.
        appMenu = new AppMenu(menuTree, implementor, UIDNAME, this);
    }

    public final void addShortcutKey(String label, int key) {
        appMenu.addShortcutKey(label, key);
    }

    public final Vector getShortcutKeys() {
        return appMenu.getShortcutKeys();
    }

    public final void removeShortcut(int key) {
        appMenu.removeShortcut(key);
    }

    public final void addKeyCommand(int key, Object cmdHandler, String method) {
        appMenu.addKeyCommand(key, cmdHandler, method);
    }

    public final void disableKeyCommand(int key) {
        appMenu.disableKeyCommand(key);
    }

    public final void enableKeyCommand(int key, Object cmdHandler) {
        appMenu.enableKeyCommand(key, cmdHandler);
    }

    public final boolean isKeyCommand(int key) {
        return appMenu.isKeyCommand(key);
    }

    public final void removeKeyCommand(int key) {
        appMenu.removeKeyCommand(key);
    }

    public final void addToolbar(String cmdName, InnoBar toolbar) {
        appMenu.addToolbar(cmdName, toolbar);
    }

    public final MenuItem getMenuItem(String label) {
        return appMenu.getMenuItem(label);
    }

    public final Menu getMenu(String label) {
        return appMenu.getMenu(label);
    }

    public final boolean getState(String menuLabel) {
        return appMenu.getState(menuLabel);
    }

    public final void setEnabled(String menuLabel, boolean state) {
        appMenu.setEnabled(menuLabel, state);
    }

    public final void setState(String menuLabel, boolean state) {
        appMenu.setState(menuLabel, state);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // The field is set before forwarding, so it already holds evt while AppMenu handles the
        // event.
        actionEvent = evt;
        itemEvent = null;
        appMenu.actionPerformed(evt);
    }

    /**
     * checkKeyEvent and processKeyEvent return AppMenu's answer unchanged and add no handling of
     * their own.
     */
    public boolean checkKeyEvent(KeyEvent evt) {
        return appMenu.checkKeyEvent(evt);
    }

    @Override
    public void itemStateChanged(ItemEvent evt) {
        itemEvent = evt;
        actionEvent = null;
        appMenu.itemStateChanged(evt);
    }

    public boolean processKeyEvent(KeyEvent evt) {
        return appMenu.processKeyEvent(evt);
    }

    public void setAllFonts(Font f) {
        appMenu.setAllFonts(f);
    }

}
