/*
 * Builds the PGP settings panel, whose items are bound to the account settings: keyring file
 * paths, key ID, passphrase, key server and an autocrypt header flag. initPanel creates the item
 * array and passes it to the dialog. The two action methods run from the ID and passphrase
 * buttons. Each looks up the dialog's live input fields by item key and reads their current text.
 * It then opens the key ID list dialog or runs a passphrase test.
 */
package org.dratedor.settings;

import java.awt.GridBagConstraints;

import org.apache.log4j.Logger;
import org.dratedor.dialogs.PgpIDListDialog;
import org.dratedor.gui.PBMTextField;
import org.dratedor.pgp.Pgp;

/**
 * PGP settings menu choice.
 */
public class PgpSettings extends SettingsPanel
{
    private static Logger log = Logger.getLogger(PgpSettings.class.getName());

    // ----------------------------------------------------------------------
    public PgpSettings(ChangeSettingsDialog dialog)
    {
        super("pgp", dialog);
    }

    // ----------------------------------------------------------------------
    public void initPanel()
    {
        // A clone is changed so that setting fill does not alter the shared GBC_StandardInput
        // constraints used by other panels.
        GridBagConstraints myGbc = (GridBagConstraints) GBC_StandardInput.clone();
        myGbc.fill = GridBagConstraints.HORIZONTAL;

        // Every item here is bound to accountSettings. The PGP values are therefore stored per
        // account, not per persona.
        optionSettings = new SettingItem[]{
            // pgp keyring
            new SettingItemCaption(this, rm.getString("pgp.keyring"), 8388608),
            new SettingItemFilename(this,
                                    "PublicKeyring",
                                    rm.getString("find.keyring"),
                                    "PublicKeyring",
                                    rm.getString("select.keyring.file"),
                                    accountSettings,
                                    8,
                                    30,
                                    myGbc),

            // pgp secring
            new SettingItemCaption(this, rm.getString("pgp.secret"), 8388608),
            new SettingItemFilename(this,
                                    "SecretKeyring",
                                    rm.getString("find.secret"),
                                    "SecretKeyring",
                                    rm.getString("select.secret.file"),
                                    accountSettings,
                                    8,
                                    30,
                                    myGbc),

            // pgp select id
            new SettingItemCaption(this, rm.getString("pgp.id"), 8388608),
            new SettingItemAction("PgpID", 8, this)
                .setBean(accountSettings)
                .setCaption(rm.getString("find.id"))
                .setInputColumns(30)
                .setInputConstraints(myGbc),

            // pgp text password
            new SettingItemCaption(this, rm.getString("pgp.store_phrase"), 8388608),
            new SettingItemAction("PgpTextPassphrase",
                                  16392,
                                  this)
                .setBean(accountSettings)
                .setCaption(rm.getString("test.pgp"))
                .setInputColumns(30)
                .setInputConstraints(myGbc),

            // pgp key server
            new SettingItemCaption(this, rm.getString("pgp.key.server"), 8388608),
            new SettingItem("PgpKeyServer", this)
                .setBean(accountSettings)
                .setInputColumns(30)
                .setInputWidth(2),

            // pgp use autocrypt header
            new SettingItem("PgpAutocryptHeader", 8, this)
              .setBean(accountSettings)
              .setCaption(rm.getString("pgp.autocrypt.header"))
        };
        dialog.setupSettings(this, optionSettings);
    }

    /**
     * Called when the ID search button is pushed
     */
    public void actionPgpID()
    {
        // The method name pairs "action" with the item key "PgpID", the same pattern the persona
        // panels use for their buttons.
        try
        {
            // get the ID field AND the SecretKeyRing
            PBMTextField pgpID = (PBMTextField) dialog.getInputComponent("PgpID");
            // The current text of the secret keyring field is read, so an edited path is used even
            // before the settings are committed.
            PBMTextField pgpSecRing = (PBMTextField) dialog.getInputComponent("SecretKeyring");
            // The ID field component itself is passed, not its text, together with the secret
            // keyring path.
            new PgpIDListDialog(dialog.getFrame(), pgpID, pgpSecRing.getText());
        } catch (NoClassDefFoundError ex)
        {
            // NoClassDefFoundError is an Error, not an Exception. It is raised when a class the
            // PGP code links to cannot be loaded. Catching it keeps the button click from
            // propagating the failure, and only a debug message is logged.
            if (log.isDebugEnabled()) log.debug("actionPgpID failed for no BouncyCastle?");
        }
    }

    public void actionPgpTextPassphrase()
    {
        try
        {
            // All four values come from the on-screen fields by key, so the test uses whatever is
            // typed now rather than saved settings.
            PBMTextField pgpID = (PBMTextField) dialog.getInputComponent("PgpID");
            PBMTextField keyring = (PBMTextField) dialog.getInputComponent("PublicKeyring");
            PBMTextField secring = (PBMTextField) dialog.getInputComponent("SecretKeyring");
            PBMTextField phrase = (PBMTextField) dialog.getInputComponent("PgpTextPassphrase");

            // The key ID, public keyring, secret keyring and passphrase texts are passed in that
            // order, with the dialog as the first argument.
            Pgp.testPassphrase(dialog,
                               pgpID.getText(),
                               keyring.getText(),
                               secring.getText(),
                               phrase.getText());

        } catch (NoClassDefFoundError ex)
        {
            // As in actionPgpID, a class that cannot be loaded only produces a debug log entry,
            // and any other error still propagates.
            if (log.isDebugEnabled()) log.debug("actionPgpTextPassphrase failed for no BouncyCastle?");
        }
    }

}
