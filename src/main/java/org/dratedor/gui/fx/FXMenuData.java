/*
 * Holds one menu entry's method name, threaded flag and menu item, and parses the threaded flag
 * out of the method string.
 */
package org.dratedor.gui.fx;

import javafx.scene.control.MenuItem;

public class FXMenuData {

	private String methodName;
	private boolean threaded;
	private MenuItem menuItem;

	public FXMenuData(String method, MenuItem menu) {
		// "save&" yields method "save" and threaded; null or a leading '&' keeps the string
		// unchanged and unthreaded.
		int index = method == null ? -1 : method.indexOf("&");
		if (index > 0) {
			methodName = method.substring(0, index);
			threaded = true;
		} else {
			methodName = method;
			threaded = false;
		}
		menuItem = menu;
	}

	public boolean isThreaded() {
		return threaded;
	}

	public void setThreaded(boolean isThreaded) {
		threaded = isThreaded;
	}

	public String getMethod() {
		return methodName;
	}

	public void setMethod(String method) {
		methodName = method;
	}

	public MenuItem getMenuItem() {
		return menuItem;
	}
}
