package org.dratedor.settings;

import dalviro.mailer.Persona;

import java.awt.Checkbox;
import java.awt.GridBagConstraints;
import java.beans.PropertyVetoException;

import org.apache.log4j.Logger;
import org.dratedor.gui.PBMTextField;

/**
 * Root settings node for one persona. The constructor hangs the signing, compose and send
 * sub-panels beneath it. The panel itself holds the name, the default flag and the From, Reply-To
 * and BCC fields, and validates them before the dialog leaves it.
 */
public class PersonaMainSettings extends PersonaSettingsPanel
{
    /**
     * LogCat for Logging (i.e. tracing or debugging)
     */
    private static Logger log = Logger.getLogger(PersonaMainSettings.class.getName());

    /**
     * references to the items of this panel
     */
    private SettingItem defaultItem, nameItem, fromName, fromAddr, replyToName, replyToAddr, bccName, bccAddr;

    /**
     * Reference to the persona this node represents
     */
    private Persona persona;

    /**
     * Reference to the parent node
     */
    private PersonaSettings ourParent;

    // ----------------------------------------------------------------------
    /**
     * Create the GUI node, using the given name, and also create the sub-nodes
     */
    // ----------------------------------------------------------------------
    public PersonaMainSettings(PersonaSettings parent, Persona persona)
    {
        // Relate this node to the parent, which is the Persona Settings node
        super("main", parent.getDialog(), parent);

        // Kept with its concrete type so redoTree, checkForDuplicate, removePersona and
        // setDefaultPersona can be called without a cast.
        this.ourParent = parent;
        this.persona = persona;
        // The tree label starts as the stored name; the Name item's setValue keeps it in step
        // after that.
        setName(persona.getName());

        // Now build up all subnodes, and then let this node serve as the
        // root of the whole personas section
        new PersonaSigningSettings(this, persona);
        // The sub-panels are built with this panel as parent before this panel is handed to the
        // dialog, so the subtree already exists when it is registered.
        new PersonaComposeSettings(this, persona);
        new PersonaSendSettings(this, persona);
        dialog.addSettingsPanel(this);
    }

    // ----------------------------------------------------------------------
    public void initPanel()
    {
        // Cloned so that setting fill does not change the shared GBC_StandardInput template used
        // by other panels.
        GridBagConstraints myGbc = (GridBagConstraints) GBC_StandardInput.clone();
        myGbc.fill = GridBagConstraints.HORIZONTAL;

        // The Name item is subclassed so that a changed name also renames the tree node and the
        // persona, then rebuilds the tree. The new value is assumed to be a String.
        nameItem = new SettingItem("Name", 4, this)
        {
            public SettingItem setValue(Object newValue)
            {
                // The item stores its own value first; the side effects below follow from it.
                super.setValue(newValue);

                // Update the panel name
                PersonaMainSettings.this.name = (String) newValue;
                // The persona is renamed at once, not at commit, so duplicate checks run from
                // other persona panels compare against the new name.
                PersonaMainSettings.this.persona.setName(PersonaMainSettings.this.name);

                // and recreate the node tree to show the change
                ourParent.redoTree();

                // Returning this keeps the item usable in the setBean/setCaption chain below.
                return this;
            }
        };

        // Items are laid out in array order. defaultItem, fromAddr, replyToAddr and the other
        // fields are assigned inside the array because the validation and default-switching
        // methods read their input fields later.
        optionSettings = new SettingItem[]{

                // ----------------------------------------------------------
                // Persona name string
                // ----------------------------------------------------------

                nameItem.setBean(persona).setCaption(rm.getString("persona.name"))
                        .setInputColumns(15).setInputConstraints(myGbc),

                defaultItem = new SettingItem("Default", 40, this)
                        .setBean(persona).setCaption(rm.getString("set.as.default.persona")),

                // ----------------------------------------------------------
                // caption separator
                // ----------------------------------------------------------
                new SettingItemCaption(this, rm.getString("from.caption"), 8388736),

                // ----------------------------------------------------------
                // Fromaddr
                // ----------------------------------------------------------
                fromName = new SettingItem("Fromname", 4, this)
                        .setBean(persona).setCaption(rm.getString("name"))
                        .setInputColumns(25).setInputConstraints(myGbc).setInputWidth(2),

                fromAddr = new SettingItem("Fromaddr", 4, this)
                        .setBean(persona).setCaption(rm.getString("email"))
                        .setInputColumns(25).setInputConstraints(myGbc).setInputWidth(2),

                // ----------------------------------------------------------
                // caption separator
                // ----------------------------------------------------------
                new SettingItemCaption(this, rm.getString("reply.to"), 8388608),

                // ----------------------------------------------------------
                // Replyto
                // ----------------------------------------------------------
                replyToName = new SettingItem("Replytoname", 4, this)
                        .setBean(persona).setCaption(rm.getString("name"))
                        .setInputColumns(25).setInputConstraints(myGbc).setInputWidth(2),

                replyToAddr = new SettingItem("Replytoaddr", 4, this)
                        .setBean(persona).setCaption(rm.getString("email"))
                        .setInputColumns(25).setInputConstraints(myGbc).setInputWidth(2),

                // ----------------------------------------------------------
                // caption separator
                // ----------------------------------------------------------
                new SettingItemCaption(this, rm.getString("automatic.bcc"), 8388608),

                // ----------------------------------------------------------
                // copy myself via BCC
                // ----------------------------------------------------------
                bccName = new SettingItem("Bccname", 4, this)
                        .setBean(persona).setCaption(rm.getString("name"))
                        .setInputColumns(25).setInputConstraints(myGbc).setInputWidth(2),

                bccAddr = new SettingItem("Bccaddr", 260, this)
                        .setBean(persona).setCaption(rm.getString("email"))
                        .setInputColumns(25).setInputConstraints(myGbc).setInputWidth(2),

                // ----------------------------------------------------------
                // Box to group the items
                // ----------------------------------------------------------

                new SettingItemBox(this, 0, 1, 3, 9),
                new SettingItemCaption(this, ""),

                // ----------------------------------------------------------
                // Buttons to define and delete persona
                // ----------------------------------------------------------
                new SettingItemAction(this, "AddPersona", rm.getString("create"), null, this, 2),
                new SettingItemAction(this, "DelPersona", rm.getString("delete"), null, this, 34)

        };
        // validatePanel, validateProperty and setPersonaDefault all depend on the items assigned
        // above, so they need initPanel to have run first.
        dialog.setupSettings(this, optionSettings);
    }

    // ----------------------------------------------------------------------
    /**
     * Returns the current persona.
     */
    // ----------------------------------------------------------------------
    public Persona getPersona()
    {
        return persona;
    }

    // ----------------------------------------------------------------------
    /**
     * Called by the automatic button mechanism
     */
    // ----------------------------------------------------------------------
    public void actionAddPersona()
    {
        // The parent creates the persona so that numbering and the shared persona map stay in one
        // place.
        ourParent.actionAddPersona();
    }

    // ----------------------------------------------------------------------
    /**
     * Called by the automatic button mechanism
     */
    // ----------------------------------------------------------------------
    public void actionDelPersona()
    {
        // Yank the Persona out of the settings, which essentially marks it
        // for deletion.  It also removes the panel from the tree.
        ourParent.removePersona(this, persona);
    }

    // ----------------------------------------------------------------------
    /**
     * Method triggered by the default checkbox item
     */
    // ----------------------------------------------------------------------
    public void stateChangeDefault()
    {
        if (log.isDebugEnabled()) log.debug("Changing default persona to " + persona.getName());
        // The parent clears the previous default's flag and checkbox before setting this one.
        ourParent.setDefaultPersona(this, persona);
    }

    // ----------------------------------------------------------------------
    /**
     * Called to programatically set the default (from another personas settings panel)
     */
    // ----------------------------------------------------------------------
    public void setPersonaDefault(boolean flag)
    {
        // We only do this if this panel has been initialized and shown, otherwise
        // we'll get a NullPointerException later on in the routine
        if (isInitialized())
        {
            // Assumes the Default item is shown as an AWT Checkbox.
            Checkbox cb = (Checkbox) defaultItem.getInputField();
            // Setting the state in code does not fire an ItemEvent, so stateChangeDefault is not
            // entered again from here.
            cb.setState(flag);
        }
    }

    // ----------------------------------------------------------------------
    /**
     * Method called by the ChangeSettingsDialog, just before switching
     * panels. We'll do a validation pass on the persona properties.
     */
    // ----------------------------------------------------------------------
    protected void switchToPanel(SettingsPanel panel) throws PropertyVetoException
    {
        // Do a validation pass on this panel
        validatePanel();
    }

    // ----------------------------------------------------------------------
    /**
     * Make a pass over this panel to validate all data.
     */
    // ----------------------------------------------------------------------
    protected void validatePanel() throws PropertyVetoException
    {
        // if the persona is being deleted, don't validate
        if (persona.isDeleted() == false)
        {
            // The current text is passed as both old and new value; validateProperty only reads
            // the new one and checks it against the Reply-To field.
            PBMTextField fromaddr = (PBMTextField) fromAddr.getInputField();
            validateProperty("Fromaddr", fromaddr.getText(), fromaddr.getText());

            // The name is read from the field rather than the persona, so an edit that has not
            // been applied yet is still checked.
            PBMTextField name = (PBMTextField) nameItem.getInputField();

            // The duplicate check runs before the empty check. If another persona also has an
            // empty name, the duplicate message is shown.
            if (ourParent.checkForDuplicate(persona, name.getText()))
                throw new PropertyVetoException(rm.getString("duplicate.persona"), null);

            // Only a zero-length name is refused here; unlike the address checks, no trim is
            // applied.
            if (name.getText().length() == 0)
                throw new PropertyVetoException(rm.getString("enter.persona.name.value"), null);
        }
    }

    // ----------------------------------------------------------------------
    /**
     * Validation method for Fromaddr/Reply-To. Since the two are really
     * mutually dependant, we can warn the user if both are blank.
     */
    // ----------------------------------------------------------------------
    protected void validateProperty(String property, Object oldValue, Object newValue) throws PropertyVetoException
    {
        // We do this check only if the values have been read in and
        // displayed

        if (isInitialized())
        {
            // Check the From: address
            if (property.equals("Fromaddr"))
            {
                // Rule shared with the Replytoaddr branch: after trimming, at least one of From
                // and Reply-To must be non-blank. A null new value counts as blank.
                PBMTextField replyAddr = (PBMTextField) replyToAddr.getInputField();

                String newAddr = (String) newValue;

                if (((newAddr == null) || (newAddr.trim().length() == 0))
                        &&
                        (replyAddr.getText().trim().length() == 0)
                )
                    throw new PropertyVetoException(rm.getString("from.to.must.be.given"), null);
            }

            // Check the Reply-To: address
            else if (property.equals("Replytoaddr"))
            {
                // Mirror of the Fromaddr branch, with the roles swapped.
                PBMTextField from = (PBMTextField) fromAddr.getInputField();

                String newAddr = (String) newValue;

                if (((newAddr == null) || (newAddr.trim().length() == 0))
                        &&
                        (from.getText().trim().length() == 0)
                )
                    throw new PropertyVetoException(rm.getString("from.to.must.be.given"), null);
            }

            // Check to ensure there is no duplicate name
            else if (property.equals("Name"))
            {
                // Only duplicates are refused here; an empty name is caught by validatePanel.
                String tName = (String) newValue;

                if (ourParent.checkForDuplicate(persona, tName))
                    throw new PropertyVetoException(rm.getString("duplicate.persona"), null);
            }
        }
    }

    // ----------------------------------------------------------------------
    /**
     * Tag this with the default style when it is the default persona
     */
    // ----------------------------------------------------------------------
    public int getStyle()
    {
        // Style 2 marks the default persona and 0 any other. The tree picks up the change when
        // setDefaultPersona calls redoTree.
        return ((persona.isDefault()) ? 2 : 0);
    }

}
