/*
 * Settings panel for picking two main and five user lexicon files for the spell checker, each
 * shown as a caption, a filename field and an edit button. The constructor seeds default files
 * when both main lexicon paths are empty. initPanel, run once through checkPanel, builds the items
 * in a fixed order that the index constants and the actionLexiconEdit methods depend on. Each edit
 * method reads one filename field and opens it in an EditLexiconDialog through editLexiconFile,
 * while setSpellOptions and setEditOptions decide which items are enabled.
 */
package org.dratedor.settings;

import com.wintertree.ssce.FileFormatException;
import com.wintertree.ssce.FileTextLexicon;
import com.wintertree.ssce.LexiconUpdateException;

import dalviro.mailer.jstreet;

import java.awt.GridBagConstraints;
import java.io.File;
import java.io.IOException;

import org.dratedor.InstallValidation;
import org.dratedor.dialogs.OKDialog;
import org.dratedor.gui.PBMTextField;
import org.dratedor.spell.EditLexiconDialog;
import org.dratedor.util.SpellCheckerSettings;

/**
 * Options for the spell checker that control custom or alternate
 * lexicon files the user wants to use.
 */
public class SpellCheckFileSettings extends SettingsPanel {
  /**
   * Default file names installed from the jar; the first two become the main lexicons and the last
   * three the first three user lexicons.
   */
  private static final String mainLex1File = "ssceam.tlx";
  private static final String mainLex2File = "ssceam2.clx";
  private static final String accentFile   = "accent.tlx";
  private static final String correctFile  = "correct.tlx";
  private static final String userdictFile = "userdic.tlx";

  /*
   * Various item indices
   */
  private static final int MAINLEXICON1  = 1;
  private static final int LEXICONEDIT1  = 2;
  private static final int MAINLEXICON2  = 4;
  private static final int LEXICONEDIT2  = 5;
  private static final int USERLEXICON1  = 7;
  private static final int LEXICONEDIT3  = 8;
  private static final int USERLEXICON2  = 10;
  private static final int LEXICONEDIT4  = 11;
  private static final int USERLEXICON3  = 13;
  private static final int LEXICONEDIT5  = 14;
  private static final int USERLEXICON4  = 16;
  private static final int LEXICONEDIT6  = 17;
  private static final int USERLEXICON5  = 19;
  private static final int LEXICONEDIT7  = 20;

  /**
   * Parallel arrays: entry i of editFiles is a filename item and entry i of editButtons is the
   * edit button one index after it, so both arrays must keep the same order and length.
   */
  private static int[] editFiles   = { MAINLEXICON1, MAINLEXICON2, USERLEXICON1, USERLEXICON2, USERLEXICON3, USERLEXICON4, USERLEXICON5 };
  // indices to edit buttons corresponding to each file field above
  private static int[] editButtons = { LEXICONEDIT1, LEXICONEDIT2, LEXICONEDIT3, LEXICONEDIT4, LEXICONEDIT5, LEXICONEDIT6, LEXICONEDIT7 };

  private SpellCheckerSettings spellCheckerSettings;
  private SpellCheckSettings   spellCheckSettings;

  public SpellCheckFileSettings(SpellCheckSettings spellSettings, SpellCheckerSettings settings) {
    super("spellchecker.files", spellSettings.getDialog(), spellSettings);
    spellCheckerSettings = settings;
    spellCheckSettings   = spellSettings;

    // if the lexicons are brand new and need default lexicons, set them up with the new values
    if("".equals(spellCheckerSettings.getMainLexicon1()) && "".equals(spellCheckerSettings.getMainLexicon2())) {
      // if the lexicon file does not exist try and install it
      InstallValidation.instantiateJarSystemFile(mainLex1File);
      InstallValidation.instantiateJarSystemFile(mainLex2File);
      InstallValidation.instantiateJarSystemFile(accentFile);
      InstallValidation.instantiateJarSystemFile(correctFile);
      InstallValidation.instantiateJarSystemFile(userdictFile);

      // set new lexicon values based on the defaults
      String baseDir = jstreet.SystemDirectory;
      // Only the first three user lexicons get defaults, so UserLexicon4 and UserLexicon5 keep
      // their previous values. Each path is the jstreet.SystemDirectory value, the platform
      // separator and the file name.
      spellCheckerSettings.setMainLexicon1( baseDir + File.separator + mainLex1File );
      spellCheckerSettings.setMainLexicon2( baseDir + File.separator + mainLex2File );
      spellCheckerSettings.setUserLexicon1( baseDir + File.separator + accentFile   );
      spellCheckerSettings.setUserLexicon2( baseDir + File.separator + correctFile  );
      spellCheckerSettings.setUserLexicon3( baseDir + File.separator + userdictFile );
    } //if
  }

  public void initPanel() {
    // Cloned so that setting fill leaves the shared static GBC_StandardInput unchanged; the base
    // constructor creates that object only when a dialog is given, so it must exist before this
    // runs.
    GridBagConstraints myGbc = (GridBagConstraints) GBC_StandardInput.clone();
    myGbc.fill = GridBagConstraints.HORIZONTAL;

    // Seven triples of caption, filename field and edit action give 21 items, with filename fields
    // at 1, 4, ..., 19 and edit actions at 2, 5, ..., 20. The constants and the actionLexiconEdit
    // methods hard-code these positions, so inserting or reordering items shifts every index.
    optionSettings = new SettingItem[] {
      // Main lexicon fields
      new SettingItemCaption(this, rm.getString("spell.check.mainlex1"), 8388608),
      new SettingItemFilename(this, "MainLexicon1", rm.getString("find"), "SpellChecker", rm.getString("spell.check.select.mainlex1"), spellCheckerSettings, 65544, 30, myGbc),
      new SettingItemAction(this, "LexiconEdit1", rm.getString("edit"), null, this, 42),

      new SettingItemCaption(this, rm.getString("spell.check.mainlex2"), 8388608),
      new SettingItemFilename(this, "MainLexicon2", rm.getString("find"), "SpellChecker", rm.getString("spell.check.select.mainlex2"), spellCheckerSettings, 65544, 30, myGbc),
      new SettingItemAction(this, "LexiconEdit2", rm.getString("edit"), null, this, 42),

      // User lexicon fields
      new SettingItemCaption(this, rm.getString("spell.check.userlex1"), 8388608),
      new SettingItemFilename(this, "UserLexicon1", rm.getString("find"), "SpellChecker", rm.getString("spell.check.select.userlex1"), spellCheckerSettings, 8, 30, myGbc),
      new SettingItemAction(this, "LexiconEdit3", rm.getString("edit"), null, this, 42),
      new SettingItemCaption(this, rm.getString("spell.check.userlex2"), 8388608),
      new SettingItemFilename(this, "UserLexicon2", rm.getString("find"), "SpellChecker", rm.getString("spell.check.select.userlex2"), spellCheckerSettings, 8, 30, myGbc),
      new SettingItemAction(this, "LexiconEdit4", rm.getString("edit"), null, this, 42),
      new SettingItemCaption(this, rm.getString("spell.check.userlex3"), 8388608),
      new SettingItemFilename(this, "UserLexicon3", rm.getString("find"), "SpellChecker", rm.getString("spell.check.select.userlex3"), spellCheckerSettings, 8, 30, myGbc),
      new SettingItemAction(this, "LexiconEdit5", rm.getString("edit"), null, this, 42),
      new SettingItemCaption(this, rm.getString("spell.check.userlex4"), 8388608),
      new SettingItemFilename(this, "UserLexicon4", rm.getString("find"), "SpellChecker", rm.getString("spell.check.select.userlex4"), spellCheckerSettings, 8, 30, myGbc),
      new SettingItemAction(this, "LexiconEdit6", rm.getString("edit"), null, this, 42),
      new SettingItemCaption(this, rm.getString("spell.check.userlex5"), 8388608),
      new SettingItemFilename(this, "UserLexicon5", rm.getString("find"), "SpellChecker", rm.getString("spell.check.select.userlex5"), spellCheckerSettings, 8, 30, myGbc),
      new SettingItemAction(this, "LexiconEdit7", rm.getString("edit"), null, this, 42)
    };

    // The items must be set up in the dialog before the enable calls below act on them.
    dialog.setupSettings(this, optionSettings);

    // disable/enable on startup based on the current settings
    setSpellOptions(spellCheckSettings.isSentryEnabled());
    // Runs after setSpellOptions, so for the seven edit buttons its per-file result replaces the
    // blanket state just applied.
    setEditOptions();
  }

  /* Edit a custom dictionary file */
  public void actionLexiconEdit1() {
    // Index 1 is the MainLexicon1 field; the other six methods differ only in the index, which
    // follows editFiles in the same order.
    PBMTextField fileTextField = (PBMTextField)optionSettings[ 1].getInputField();
    editLexiconFile(fileTextField.getText());
  }

  public void actionLexiconEdit2() {
    PBMTextField fileTextField = (PBMTextField)optionSettings[ 4].getInputField();
    editLexiconFile(fileTextField.getText());
  }

  public void actionLexiconEdit3() {
    PBMTextField fileTextField = (PBMTextField)optionSettings[ 7].getInputField();
    editLexiconFile(fileTextField.getText());
  }

  public void actionLexiconEdit4() {
    PBMTextField fileTextField = (PBMTextField)optionSettings[10].getInputField();
    editLexiconFile(fileTextField.getText());
  }

  public void actionLexiconEdit5() {
    PBMTextField fileTextField = (PBMTextField)optionSettings[13].getInputField();
    editLexiconFile(fileTextField.getText());
  }

  public void actionLexiconEdit6() {
    PBMTextField fileTextField = (PBMTextField)optionSettings[16].getInputField();
    editLexiconFile(fileTextField.getText());
  }

  public void actionLexiconEdit7() {
    PBMTextField fileTextField = (PBMTextField)optionSettings[19].getInputField();
    editLexiconFile(fileTextField.getText());
  }

  /*
   * Edit the given lexicon file
   */
  private void editLexiconFile(String fileName) {
    // FileTextLexicon is built from the file named in the field; if this or the editor fails with
    // one of the three caught exceptions, a message dialog is built instead of the editor.
    try {
      // Parse the custom lexicon.
      FileTextLexicon customLexicon = new FileTextLexicon(fileName);

      // Open the dialog to edit the custom lexicon.
      EditLexiconDialog editLexiconDialog = new EditLexiconDialog(dialog.getFrame(), customLexicon);
      editLexiconDialog.show();
    }
    // The selected file must be a valid custom lexicon.
    catch (IOException ioe) {
      // The message is the resource text followed by the file name, a closing bracket and a
      // period; an empty field leaves the name part blank.
      OKDialog okDialog = new OKDialog(dialog.getFrame(), rm.getString("input.not.open") + fileName + "].");
    }
    catch (FileFormatException ffe) {
      OKDialog okDialog = new OKDialog(dialog.getFrame(), rm.getString("invalid.lexicon.file") + fileName);
    }
    catch (LexiconUpdateException lue) {
      OKDialog okDialog = new OKDialog(dialog.getFrame(), rm.getString("file.in.use"));
    }
    // Reached after success or after any of the caught errors, returning focus to this panel.
    requestFocus();
  }

  /*
   * Disable/enable edit buttons
   */
  private void setEditOptions() {
    for(int i = 0; i < editFiles.length; i++) {
      SettingItem si = optionSettings[editFiles[i]];
      PBMTextField fileTextField = (PBMTextField)si.getInputField();
      // A lexicon must have been selected and it must have the ".tlx" extension.
      // accent.tlx is not a valid custom lexicon, so don't activate the edit button.
      if((fileTextField != null) && (fileTextField.getText() != null) &&
         (fileTextField.getText().toLowerCase().indexOf(".tlx") >= 1) && 
         (fileTextField.getText().toLowerCase().indexOf(accentFile) < 0)) {
        // The edit button is enabled only if the lowercased path contains .tlx at position 1 or
        // later and does not contain accent.tlx. For example, /dir/userdic.tlx enables the button,
        // /dir/ssceam2.clx and /dir/accent.tlx disable it, and a bare .tlx, found at position 0,
        // disables it.
        dialog.enableDisableItem(optionSettings[editButtons[i]], true);
      } //if
      else {
        // Also reached when the field or its text is null.
        dialog.enableDisableItem(optionSettings[editButtons[i]], false);
      } //else
    } //for
  }

  /**
   * Sets every item, edit buttons included, to the same state without the per-file check of
   * setEditOptions; before initPanel the array is null and nothing changes.
   */
  public void setSpellOptions(boolean enable) {
    if(optionSettings != null) {
      for(int i = 0; i < optionSettings.length; i++) {
        dialog.enableDisableItem(optionSettings[i], enable);
      } //for
    } //if
  }
}
