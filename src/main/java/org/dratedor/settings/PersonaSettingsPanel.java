package org.dratedor.settings;

import dalviro.mailer.Persona;

import org.dratedor.gui.INode;

/**
 * Common base for every panel that edits a single persona. getPersona lets code holding any of
 * them reach the persona being edited.
 */
public abstract class PersonaSettingsPanel extends SettingsPanel
{

    // ----------------------------------------------------------------------
    /**
     * Top level constructor for a PersonaSettingsPanels
     */
    // ----------------------------------------------------------------------
    public PersonaSettingsPanel(String ridName, ChangeSettingsDialog dialog)
    {
        super(ridName, dialog);
    }

    // ----------------------------------------------------------------------
    /**
     * Constructor to relate to a persona parent
     */
    // ----------------------------------------------------------------------
    public PersonaSettingsPanel(String ridName, ChangeSettingsDialog dialog, INode parent)
    {
        // Used by sub-panels to nest under a persona node rather than at the top of the tree.
        super(ridName, dialog, parent);
    }

    // ----------------------------------------------------------------------
    /**
     * The following method is the one abstract method that needs to be
     * implemented, to return the persona being setup by this panel
     */
    // ----------------------------------------------------------------------
    public abstract Persona getPersona();
}
