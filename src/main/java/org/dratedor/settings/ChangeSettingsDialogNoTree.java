package org.dratedor.settings;

/**
 * Marker interface for the settings dialog without the tree settings.
 */
public
interface ChangeSettingsDialogNoTree {
}
