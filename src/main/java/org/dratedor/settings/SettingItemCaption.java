/*
 * Creates caption-only settings items, passing each constructor's arguments unchanged to the
 * matching SettingItem constructor.
 */
package org.dratedor.settings;

import java.awt.GridBagConstraints;

public class SettingItemCaption extends SettingItem {

    public SettingItemCaption(SettingsPanel bean, String caption) {
        super(bean, caption);
    }

    public SettingItemCaption(SettingsPanel bean, String caption, int flags) {
        super(bean, caption, flags);
    }

    public SettingItemCaption(SettingsPanel bean, String caption, int flags, GridBagConstraints gbc) {
        super(bean, caption, flags, gbc);
    }
}
