/*
 * Defines a settings item that runs a no-argument method instead of holding a value. Every
 * constructor sets bit 0x8000 in the flags it passes to SettingItem. The longer forms also keep a
 * data object that a handler can fetch with getActionData. invokeAction builds a method name by
 * prefixing "action" to the item's attribute and calls that method by reflection, first on the
 * bean and otherwise on the settings bean.
 */
package org.dratedor.settings;

import java.awt.GridBagConstraints;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public class SettingItemAction extends SettingItem {

    private static Logger log = Logger.getLogger(SettingItemAction.class.getName());

    /**
     * Set only by the constructors that take a data argument; the two short forms leave it null.
     */
    private Object actionData;

    public SettingItemAction(String action, SettingsPanel bean) {
        super(bean, action, null, null, 0x8000);
    }

    public SettingItemAction(String action, int flags, SettingsPanel bean) {
        super(bean, action, null, null, flags | 0x8000);
    }

    public SettingItemAction(SettingsPanel bean, String action, String caption, Object data, Object value, int flags) {
        super(bean, action, caption, value, flags | 0x8000, 0, SettingsPanel.GBC_StandardInput);
        this.actionData = data;
    }

    public SettingItemAction(SettingsPanel bean, String action, String caption, Object data, Object value, int flags, GridBagConstraints gbc) {
        super(bean, action, caption, value, flags | 0x8000, 0, gbc);
        this.actionData = data;
    }

    public SettingItemAction(SettingsPanel bean, String action, String caption, Object data, Object value, int flags, GridBagConstraints inputGBC, GridBagConstraints captionGBC) {
        super(bean, action, caption, value, flags | 0x8000, 0, inputGBC, captionGBC);
        this.actionData = data;
    }

    public SettingItemAction(SettingsPanel bean, String action, String caption, Object data, Object value, int flags, int size) {
        super(bean, action, caption, value, flags | 0x8000, size);
        this.actionData = data;
    }

    public SettingItemAction(SettingsPanel bean, String action, String caption, Object data, Object value, int flags, int rows, int cols) {
        super(bean, action, caption, value, flags | 0x8000, rows, cols);
        this.actionData = data;
    }

    public SettingItemAction(SettingsPanel bean, String action, String caption, Object data, Object value, int flags, int size, GridBagConstraints gbc) {
        super(bean, action, caption, value, flags | 0x8000, size, gbc);
        this.actionData = data;
    }

    public SettingItemAction(SettingsPanel bean, String action, String caption, Object data, Object value, int flags, int rows, int cols, GridBagConstraints gbc) {
        super(bean, action, caption, value, flags | 0x8000, rows, cols, gbc, null);
        this.actionData = data;
    }

    public final Object getActionData() {
        return actionData;
    }

    /**
     * E.g. the attribute "MoveUp" resolves to a public actionMoveUp(), and getMethod also finds
     * inherited public methods. Only a NoSuchMethodException on the bean's class falls through to
     * the settings bean. Any other lookup failure, or a miss on both classes, is logged and the
     * call is skipped.
     */
    public final void invokeAction() {
        Method        m = null;
        String        actionName =  "action" + getAttribute();
        Class         actionClass = getBean().getClass();
        Class         settingsClass = getSettingsBean().getClass();
        boolean       onSettings = false;

        try {
            m = actionClass.getMethod(actionName, (Class[]) null);
        } catch (NoSuchMethodException nsme) {
            try {
                m = settingsClass.getMethod(actionName, (Class[]) null);
                onSettings = true;
            } catch (Throwable t) {
                log.error("Error in invokeAction '" + getAttribute() + "', error is: " + t, t);
                return;
            }
        } catch (Throwable t) {
            log.error("Error in invokeAction '" + getAttribute() + "', error is: " + t, t);
            return;
        }

        try {
            // The method runs on the object whose class supplied it. Exceptions it throws arrive
            // wrapped in InvocationTargetException, and their cause is logged separately.
            m.invoke((onSettings) ? getSettingsBean() : getBean(), (Object[]) null);
        } catch (InvocationTargetException ex) {
            log.error("invokeAction error " + ex, ex);
            log.error("invokeAction real error at:", ex.getTargetException());
        } catch (Throwable t) {
            log.error("unknown error for " + getAttribute() + " : " + t, t);
        }
    }
}
