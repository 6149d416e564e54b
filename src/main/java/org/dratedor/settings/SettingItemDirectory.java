/*
 * Builds SettingItem instances with bit 0x800 added to the caller's flags. Each also carries a
 * persistence ID and a prompt title, which the final getters return unchanged.
 */
package org.dratedor.settings;

import java.awt.GridBagConstraints;

public class SettingItemDirectory extends SettingItem {

    private String persistId;
    private String promptTitle;

    /**
     * Forms without a columns argument pass 0, and forms without a GridBagConstraints use
     * SettingsPanel.GBC_StandardInput. The id argument is stored as persistId.
     */
    public SettingItemDirectory(SettingsPanel bean, String attribute, String caption, String id, String promptTitle, Object value, int flags) {
		super(bean, attribute, caption, value, flags | 0x800, 0, SettingsPanel.GBC_StandardInput);
		this.persistId = id;
        this.promptTitle = promptTitle;
	}

	public SettingItemDirectory(SettingsPanel bean, String attribute, String caption, String id, String promptTitle, Object value, int flags, int columns) {
		super(bean, attribute, caption, value, flags | 0x800, columns, SettingsPanel.GBC_StandardInput);
		this.persistId = id;
        this.promptTitle = promptTitle;
	}

	public SettingItemDirectory(SettingsPanel bean, String attribute, String caption, String id, String promptTitle, Object value, int flags, int columns, GridBagConstraints gbc) {
		super(bean, attribute, caption, value, flags | 0x800, columns, gbc);
		this.persistId = id;
        this.promptTitle = promptTitle;
	}

	public SettingItemDirectory(SettingsPanel bean, String attribute, String caption, String id, String promptTitle, Object value, int flags, GridBagConstraints gbc) {
		super(bean, attribute, caption, value, flags | 0x800, 0, gbc);
		this.persistId = id;
        this.promptTitle = promptTitle;
	}

	public final String getPersistId() {
		return persistId;
	}

    public final String getPromptTitle() { return promptTitle; }
}
