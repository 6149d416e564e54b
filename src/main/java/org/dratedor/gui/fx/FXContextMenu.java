package org.dratedor.gui.fx;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javafx.event.ActionEvent;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;

import org.apache.log4j.Logger;

/**
 *  This class provides a facility for defining a menu
 *  that can be shared amongst "panels". The method named by
 *  a menu pick is invoked on the implementation object whose
 *  reference is passed to the contructor.
 *
 */

public class FXContextMenu extends ContextMenu implements MenuHandler {

	private static Logger log = Logger.getLogger(FXContextMenu.class.getName());

	private Object implementation;
	private Class implementationClass;

	/**
	 *
	 * @param	menuTree	the menu definition string array
	 * @param	implementor	the object containing methods referenced in the menuTree
	 */
	public FXContextMenu(String[] menuTree, Object implementor) {

		super();

		implementation = implementor;
		// Method lookup uses the runtime class, so public methods declared on subclasses of the
		// implementor can be reached.
		implementationClass = implementor.getClass();

		// The menu is its own handler, so every pick returns here through handleAction or
		// handleCheckbox.
		FXUtils.buildContextMenu(this, menuTree, this);
	}

	/**
	 *	React to a menu pick by calling the specified method
	 *
	 * @param	evt	the event that caused this callback
	 */
	@Override
	public void handleAction(ActionEvent evt) {
		invokeAction(evt, false);
	}

	/**
	 * React to a checkbox change by calling the specified method
	 * @param evt
	 */
	@Override
	public void handleCheckbox(ActionEvent evt) {
		invokeAction(evt, true);
	}

	/**
	 * The source is always a MenuItem that carries an FXMenuData as user data, because
	 * buildContextMenu sets both on every item it creates.
	 */
	private void invokeAction(ActionEvent evt, boolean isCheckbox) {
		MenuItem menuItem = (MenuItem) evt.getSource();
		FXMenuData menuData = (FXMenuData) menuItem.getUserData();

		// A threaded pick runs off the JavaFX application thread, so the invoked method must not
		// touch the scene graph directly.
		if (menuData.isThreaded()) {
			new Thread("Async menu pick " + menuItem.getText()) {
				@Override
				public void run() {
					runMenuPick(implementationClass, implementation, menuData);
				}
			}.start();
		} else {
			runMenuPick(implementationClass, implementation, menuData);
		}
	}

	/**
	 * Failures are logged and never thrown, so a bad method name leaves the menu working.
	 */
	private void runMenuPick(Class implClass, Object impl, FXMenuData menuData) {
		if (implClass == null) {
			return;
		}

		if (menuData.getMethod() != null) {
			String method = menuData.getMethod();

			try {

				// A null parameter-type array means the lookup finds only the public no-argument
				// overload.
				Method menuCmd = implClass.getMethod(method, (Class[]) null);

				try {

					menuCmd.invoke(impl, (Object[]) null);

				} catch (InvocationTargetException ex) {
					log.error("method: " + implClass + "." + method + "(" + impl.getClass() + ") failed ", ex);
				} catch (Exception e) {
					log.error("unknown error for " + method + " : " + e);
				}
			} catch (NoSuchMethodException ex) {
				log.error("no method '" + method + "' in class " + implClass.getName());
			} catch (Exception ex) {
				log.error("failed locating method: " + method + "\ndue to " + ex);
			}
		} else {
			log.error("no handler for method: " + menuData.getMenuItem().getText());
		}
	}

	/**
	 *	Get a particular menu item
	 *
	 * @param	label	menu item's label
	 * @return	the menu item
	 */
	public final MenuItem getMenuItem(String label) {
		return FXUtils.getMenuItem(getItems(), label);
	}

	/**
	 *	Get a sub menu
	 *
	 * @param	label	menu's label
	 * @return	the menu
	 */
	public final Menu getMenu(String label) {
		return FXUtils.getMenu(getItems(), label);
	}

	/**
	 *	Enable/disable a menu item
	 *
	 * @param	menuLabel	the name of the menu item to enable
	 * @param	state		the state of the menu item (true = enable)
	 */
	public final void setEnabled(String menuLabel, boolean state) {
		MenuItem menuItem = FXUtils.getMenuItem(getItems(), menuLabel);

		if (menuItem != null) {
			menuItem.setDisable(!state);
		}
	}
}
