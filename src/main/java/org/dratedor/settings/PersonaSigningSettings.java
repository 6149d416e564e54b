/*
 * Builds the settings panel for one persona's signature, PGP sign and encrypt flags, and tagline
 * options. The constructor stores the persona and attaches this panel under its parent node.
 * initPanel then creates the item array, binding most items to that persona as their bean, and
 * hands the array to the dialog. getPersona returns the persona the items read and write.
 */
package org.dratedor.settings;

import dalviro.mailer.Persona;

public class PersonaSigningSettings extends PersonaSettingsPanel
{
    /**
     * Reference to the persona being tracked
     */
    private Persona persona;

    // ----------------------------------------------------------------------
    /**
     * Constructor
     */
    // ----------------------------------------------------------------------
    public PersonaSigningSettings(SettingsPanel parent, Persona persona)
    {
        // The dialog is taken from the parent, so this panel joins the same dialog as the parent
        // node it is attached under.
        super("signature.word", parent.getDialog(), parent);
        // initPanel binds items to this field with setBean, so it must hold the persona before
        // initPanel runs.
        this.persona = persona;
    }

    // ----------------------------------------------------------------------
    public void initPanel()
    {
        // Items given setBean(persona) use their key strings, such as "Signature" or
        // "TaglinePrefix", as the property names on the persona. The tagline filename item
        // receives the persona directly as a constructor argument instead.
        optionSettings = new SettingItem[]{

            // ----------------------------------------------------------
            // Signature group
            // ----------------------------------------------------------
            new SettingItemCaption(this, rm.getString("signature"), 8388608),

            // Signature
            new SettingItem("Signature", 131072, this)
                .setBean(persona)
                .setInputColumns(40)
                .setInputRows(8)
                .setInputWidth(3),

            // Signature before quote
            new SettingItem("SignBeforeQuote", 136, this)
                .setBean(persona)
                .setCaption(rm.getString("signb4quote"))
                .setInputColumns(40)
                .setInputRows(8)
                .setInputWidth(2),

            // The signature separator
            new SettingItem("SigSep", 8, this)
                .setBean(persona)
                .setCaption(rm.getString("sig.sep"))
                .setInputColumns(40)
                .setInputRows(8)
                .setInputWidth(2),

            // List-style signature
            new SettingItem("ListSig", 8, this)
                .setBean(persona)
                .setCaption(rm.getString("list.style.sig"))
                .setInputWidth(2),

            // Sign email
            new SettingItem("SignMail", 8, this)
                .setBean(persona)
                .setCaption(rm.getString("pgp.sign.email")),

            // Encrypt email
            new SettingItem("EncryptMail", 264, this)
                .setBean(persona)
                .setCaption(rm.getString("pgp.encrypt.email")),

            // ==============================================================
            // box for sig option group
            // ==============================================================
            new SettingItemBox(this, 0, 2, 4, 5),
            new SettingItem(this, ""),

            // ----------------------------------------------------------
            // Tagline settings
            // ----------------------------------------------------------

            // Tagline prefix
            new SettingItem("TaglinePrefix", 4, this)
                .setBean(persona)
                .setCaption(rm.getString("tagline.prefix"))
                .setInputColumns(15),

            new SettingItemCaption(this, rm.getString("tagline.file"), 4),
            new SettingItemFilename(this,
                                    "TaglineFilename",
                                    rm.getString("find"),
                                    "TagDir",
                                    rm.getString("select.tagline.file"),
                                    persona,
                                    40,
                                    15)
        };
        // optionSettings is an inherited field, so it has to be filled before this call hands it
        // to the dialog together with the panel.
        dialog.setupSettings(this, optionSettings);
    }

    // ----------------------------------------------------------------------
    /**
     * Returns the current persona.
     */
    // ----------------------------------------------------------------------
    public Persona getPersona()
    {
        // Returns the same persona the constructor received, meeting PersonaSettingsPanel's
        // abstract contract.
        return persona;
    }
}
