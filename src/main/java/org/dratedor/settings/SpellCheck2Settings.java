/*
 * Child settings panel that shows ten spell-checker options, each tied by property name to the
 * shared SpellCheckerSettings bean. The constructor hangs it under a SpellCheckSettings panel and
 * reuses that panel's dialog. initPanel, run once through checkPanel, builds the items and hands
 * them to the dialog. It then enables or disables all of them from the parent's sentry flag, which
 * setSpellOptions can also apply later.
 */
package org.dratedor.settings;

import org.dratedor.util.SpellCheckerSettings;

/**
 * Spelling options settings panel.
 */
public class SpellCheck2Settings extends SettingsPanel {
  /**
   * The bean the items read and write, and the parent panel whose sentry flag gates them.
   */
  private SpellCheckerSettings spellCheckerSettings;
  private SpellCheckSettings   spellCheckSettings;

  public SpellCheck2Settings(SpellCheckSettings spellSettings, SpellCheckerSettings settings) {
    // The resource id gives both the panel's name and its title; passing spellSettings as parent
    // adds this panel to that panel's children.
    super("spellchecker2", spellSettings.getDialog(), spellSettings);
    spellCheckerSettings = settings;
    spellCheckSettings   = spellSettings;
  }

  public void initPanel() {
    optionSettings = new SettingItem[] {
      new SettingItem("SuggestSplitWords", 8, this).setBean(spellCheckerSettings).setCaption(rm.getString("spell.check.SuggestSplitWords")),
      new SettingItem("CaseSensitive", 8, this).setBean(spellCheckerSettings).setCaption(rm.getString("spell.check.CaseSensitive")),
      new SettingItem("SplitContractedWords", 8, this).setBean(spellCheckerSettings).setCaption(rm.getString("spell.check.SplitContractedWords")),
      new SettingItem("SplitHyphenatedWords", 8, this).setBean(spellCheckerSettings).setCaption(rm.getString("spell.check.SplitHyphenatedWords")),
      new SettingItem("SplitWords", 8, this).setBean(spellCheckerSettings).setCaption(rm.getString("spell.check.SplitWords")),
      new SettingItem("StripPossessives", 8, this).setBean(spellCheckerSettings).setCaption(rm.getString("spell.check.StripPossessives")),
      new SettingItem("ReportDoubledWord", 8, this).setBean(spellCheckerSettings).setCaption(rm.getString("spell.check.ReportDoubledWord")),
      new SettingItem("ReportMixedDigits", 8, this).setBean(spellCheckerSettings).setCaption(rm.getString("spell.check.ReportMixedDigits")),
      new SettingItem("ReportMixedCase", 8, this).setBean(spellCheckerSettings).setCaption(rm.getString("spell.check.ReportMixedCase")),
      new SettingItem("ReportUncapped", 8, this).setBean(spellCheckerSettings).setCaption(rm.getString("spell.check.ReportUncapped"))
    };

    dialog.setupSettings(this, optionSettings);

    // Runs after setupSettings, so the items already exist in the dialog when their enabled state
    // is set.
    setSpellOptions(spellCheckSettings.isSentryEnabled());
  }

  public void setSpellOptions(boolean enable) {
    // Before initPanel the array is null, so a call at that point changes nothing.
    if(optionSettings != null) {
      for(int i = 0; i < optionSettings.length; i++) {
        dialog.enableDisableItem(optionSettings[i], enable);
      } //for
    } //if
  }
}
