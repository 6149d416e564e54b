package org.dratedor.settings;

import dalviro.mailer.Persona;
import dalviro.mailer.jstreet;

import java.beans.PropertyVetoException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dratedor.dialogs.OKDialog;
import org.dratedor.util.Sort;

/**
 *
 * The Persona Settings node manages all the Persona settings.
 * It adds/removes/changes named Persona in the top of the tree,
 * then a Persona Subtree is also added.
 *
 */
public class PersonaSettings extends SettingsPanel
{
    /**
     * Logger for persona add, default and switch tracing.
     */
    private static Logger log = Logger.getLogger(PersonaSettings.class.getName());

    /**
     * Flag indicating if a new persona was created
     */
    private boolean didAdd;

    /**
     * Flag indicating that a persona was deleted (created then deleted
     * sets both flags)
     */
    private boolean didDelete;

    /**
     * An instance variable to keep track of all the persona created in the
     * settings system, generally.
     */
    private Map<Persona, PersonaMainSettings> personaMap;

    /**
     * References to the default persona when we started (and when changing)
     */
    private Persona originalDefault, currentDefault;

    // ----------------------------------------------------------------------
    /**
     * Constructor.
     */
    // ----------------------------------------------------------------------
    public PersonaSettings(ChangeSettingsDialog dialog)
    {
        // name of this panel
        super("personas", dialog);

        // Build up the list from what is stored in the settings
        String personas[] = accountSettings.getPersonas();
        Sort.sortArray(personas, new Sort.StringComparator());

        // Gather all the panels that contain the personas
        personaMap = new HashMap<>(27);

        if (personas != null)
        {
            // Create a set of personas based on the names found in the settings
            Persona pers;
            // Personas are created in sorted name order, and each main panel registers itself with
            // the dialog as it is built. The map itself is a HashMap and keeps no order.
            for (int index = 0; index < personas.length; index++)
            {
                // The Persona is loaded from the account settings under its stored name.
                pers = new Persona(accountSettings, personas[index]);
                addPersona(pers);
            }
        }

        // Check the panel
        checkPanel();
    }


    // ----------------------------------------------------------------------
    public void initPanel()
    {
        // The empty captions serve only as spacing around the two prompt lines.
        optionSettings = new SettingItem[]{

                new SettingItemCaption(this, "", 2097152),

                new SettingItemCaption(this, rm.getString("persona.setting.prompt1"), 2097152),
                new SettingItemCaption(this, rm.getString("persona.setting.prompt2"), 2097152),

                new SettingItemCaption(this, "", 2097152),
                new SettingItemCaption(this, "", 2097152),

                new SettingItemAction(this, "AddPersona", rm.getString("create"), null, this, 2)
                };
        dialog.setupSettings(this, optionSettings);
    }

    // ----------------------------------------------------------------------
    /**
     * Called by the automatic button mechanism
     */
    // ----------------------------------------------------------------------
    public void actionAddPersona()
    {
        // Pick a new name
        int number = personaMap.size() + 1;
        while (isNameTaken(rm.getString("persona") + "[" + number + "]"))
            number++;
        Persona pers = new Persona(accountSettings, rm.getString("persona") + "[" + number + "]");

        // and add it to the list
        SettingsPanel newPanel = addPersona(pers);

        // make sure that app knows we're making changes
        didAdd = true;

        // tell the dialog about the new panel
        dialog.notifyAdd(newPanel);

        // and switch to the new panel
        dialog.switchToPanel(newPanel);
    }

    // ----------------------------------------------------------------------
    /**
     * Cycles through all the given personas, to see if an existing one
     * matches the new name
     */
    // ----------------------------------------------------------------------
    public boolean checkForDuplicate(Persona persona, String nameToCheck)
    {
        // We report no duplicate if we're in the commit stage, so we don't
        // trigger the check when processing items and canceling
        if (!dialog.isInCommit())
        {
            // Returns false during commit, so processing items then raises no duplicate vetoes.
            Persona pers;
            for (Iterator<Persona> iter = personaMap.keySet().iterator(); iter.hasNext(); )
            {
                pers = iter.next();
                // Deleted personas and the persona being edited (compared by identity) never count
                // as duplicates.
                if (pers.isDeleted() || (pers == persona))
                    continue;

                // The comparison is case-sensitive: "Work" and "work" are not duplicates.
                if (pers.getName().equals(nameToCheck))
                    return true;
            }
        }

        // Didn't find, then false
        return false;
    }

    // ---------------------------------------------------------------------
    /**
     * We have to redo the tree, so tell the dialog to do it.
     */
    // ---------------------------------------------------------------------
    public final void redoTree()
    {
        dialog.redoTree();
    }

    // ----------------------------------------------------------------------
    /**
       Called to remove a persona. The GUI gives us both the SettingsPanel
       for the persona and the persona containing the data. We will do
       all of the dirty work here, including making sure we don't delete
       the last persona.
    */
    // ----------------------------------------------------------------------
    public void removePersona(SettingsPanel panel, Persona pers)
    {
        // Only remove if there are > 1
        if (getActivePersonas() > 1)
        {
            // mark the persona as deleted so later on it gets dumped
            pers.setDeleted(true);

            // remove the node from the tree
            dialog.removePanel(panel);

            // and also remember the deletion for the commit
            didDelete = true;

            // switch to first new panel
            SettingsPanel newPanel = getActivePersonaPanel();
            // At least one persona stays active after the count check above. Which one gets focus
            // depends on HashMap iteration order, not on names.
            if (newPanel != null)
                dialog.switchToPanel(newPanel);
        }

        // Nope we refuse to delete the last persona
        else
            new OKDialog(dialog.getFrame(), rm.getString("no.delete.last.persona"));
    }

    // ----------------------------------------------------------------------
    /**
       Called when setting the default persona
    */
    // ----------------------------------------------------------------------
    public void setDefaultPersona(SettingsPanel settingsPanel, Persona defaultPersona)
    {
        // Find the current default
        Persona pers;
        // Clears the first default found and returns, so at most one persona is expected to be
        // default at a time.
        for (Iterator<Persona> iter = personaMap.keySet().iterator(); iter.hasNext(); )
        {
            pers = iter.next();

            if (pers.isDefault())
            {
                // We save off the first original default, and only
                // that one
                if (originalDefault == null)
                    originalDefault = pers;

                // Set this persona not default
                pers.setDefault(false);

                // Now get the panel and switch off the checkbox
                PersonaMainSettings defPanel = personaMap.get(pers);
                // If that panel has never been initialised, its checkbox is left alone and only
                // the persona flag changes.
                defPanel.setPersonaDefault(false);

                // Switch on the new default
                currentDefault = defaultPersona;
                defaultPersona.setDefault(true);

                // Redo the tree so things update
                dialog.redoTree();

                // and quit
                return;
            }
        }

        // No current default was found
        currentDefault = defaultPersona;
        // Reached only when no persona was default. originalDefault then stays null, and
        // cancelPanel just clears the new default.
        defaultPersona.setDefault(true);
        dialog.redoTree();
    }

    // ---------------------------------------------------------------------
    /**
     * switch to the given Persona
     */
    // ---------------------------------------------------------------------
    public boolean switchToPersona(Persona persona)
    {
        // Go through all the persona panels and figure out which
        // one has our persona
        for (PersonaMainSettings panel : personaMap.values())
        {
            // Get the persona, and compare
            Persona pers = panel.getPersona();
            // Compared by identity; a different Persona object with the same name does not match.
            if (pers == persona)
            {
                if (log.isDebugEnabled()) log.debug("switchToPersona found node: " + panel.getName());
                dialog.switchToPanel(panel);
                return true;
            }
        }
        // the persona wasn't found
        if (log.isDebugEnabled()) log.debug("switchToPersona didn't find: " + persona.getName());
        return false;
    }

    /**
     * Building the main panel also builds and registers its sub-panels. The map is keyed by the
     * Persona object.
     */
    private PersonaMainSettings addPersona(Persona persona)
    {
        // Create the settings panels for the persona
        PersonaMainSettings newPanel = new PersonaMainSettings(this, persona);

        // and use the persona as the key
        personaMap.put(persona, newPanel);

        return newPanel;
    }

    /**
     * True if any persona in the map, deleted or not, already uses the name.
     */
    private boolean isNameTaken(String name)
    {
        for (Persona p : personaMap.keySet())
        {
            if (p.getName().equals(name))
                return true;
        }
        return false;
    }

    // ---------------------------------------------------------------------
    /**
       Get the first panel that belongs to a persona that is not deleted,
       basically to refocus the dialog when the current persona panel
       is deleted.
     */
    // ---------------------------------------------------------------------
    private PersonaMainSettings getActivePersonaPanel()
    {
        // "First" here means first in HashMap iteration order.
        int index = 0;
        Persona pers;
        for (Iterator<Persona> iter = personaMap.keySet().iterator(); iter.hasNext(); )
        {
            pers = iter.next();
            if (!pers.isDeleted())
                return personaMap.get(pers);
        }

        // Didn't find anything
        return null;
    }

    /**
     * Number of personas not marked deleted; removePersona requires more than one.
     */
    private int getActivePersonas()
    {
        int active = 0;
        Persona pers;
        for (Iterator<Persona> iter = personaMap.keySet().iterator(); iter.hasNext(); )
        {
            pers = iter.next();
            if (!pers.isDeleted())
                active++;
        }

        return active;
    }

    /**
     * Called to deal with pers being deleted or having their default
     * state changed.
     */
    // ----------------------------------------------------------------------
    protected void cancelPanel()
    {
        // Cancel undoes every pending deletion. The default flags are then restored: the current
        // default is cleared first, so the original can be set back even when both are the same
        // persona.
        Persona pers;
        for (Persona persona : personaMap.keySet())
        {
            pers = persona;
            if (pers.isDeleted())
                pers.setDeleted(false);
        }

        // So if there was a current default, unset it, and set back the
        // original default
        if (currentDefault != null)
            currentDefault.setDefault(false);
        // If the default was never changed in this session, both fields are null and the flags are
        // left as they are.
        if (originalDefault != null)
            originalDefault.setDefault(true);
    }

    // ----------------------------------------------------------------------
    /**
     * Store the persona names
     */
    // ----------------------------------------------------------------------
    protected void commitPanel() throws PropertyVetoException
    {
        // Kept personas are saved and marked ones are deleted. Kept names are joined with a
        // trailing comma in map order, for example "Home,Work,". The application is told only
        // after an add or delete, not after a rename.
        Persona pers;
        StringBuffer buf = new StringBuffer();
        for (Iterator<Persona> iter = personaMap.keySet().iterator(); iter.hasNext(); )
        {
            pers = iter.next();
            if (!pers.isDeleted())
            {
                // Append to the list
                buf.append(pers.getName()).append(',');

                if (log.isDebugEnabled())
                    log.debug("commitPanel.savePersona '" + pers.getName() + "' sig is '" + pers.getSignature() + "'");

                // invoke saving the persona
                pers.savePersona();
            } else
                // deleting the persona
                pers.deletePersona();
        }

        // and now save into the settings
        accountSettings.setPersonaList(buf.toString());

        // a reminder to let the application layer know that the personas
        // changed, so that it can update the GUI when needed
        if (didAdd || didDelete)
            jstreet.getInstance().updatePersonaList();

    }
}
