/*
 * A settings panel that lets the user choose one of three spellers (SyreVo, Sentry, or an external
 * class typed by name) and set the spell-check options stored in the shared SpellCheckerSettings
 * instance. Once initPanel has built the items, the speller choice is read from the live radio
 * buttons; before that it comes from the stored values. Every radio setter and state-change
 * handler goes through checkSpellCheckerState. That method updates the cached isSentry flag,
 * enables the class-name field and the Sentry-only options, and builds the two nested Sentry
 * panels the first time Sentry is chosen. commitPanel turns the radio choice into the stored
 * SyreVo flag and external-speller string, then saves.
 */
package org.dratedor.settings;

import java.awt.Checkbox;
import java.awt.GridBagConstraints;
import java.awt.TextField;
import java.beans.PropertyVetoException;

import org.apache.log4j.Logger;
import org.dratedor.dialogs.OKDialog;
import org.dratedor.util.SpellCheckerSettings;

public class SpellCheckSettings extends SettingsPanel{
    private static Logger log = Logger.getLogger(SpellCheckSettings.class.getName());

    /**
     * Stored as the external speller when Sentry is committed, and matched exactly in
     * validateProperty. initPanel compares against the same literal written out inline, so both
     * must change together.
     */
    private static final String SentryClassName = "org.dratedor.spell.SpellSentry";

    /**
     * These items are assigned only in initPanel, so methods that read their checkboxes depend on
     * initPanel having run.
     */
    private SettingItem syreVoEnabled;
    private SettingItem sentryEnabled;
    private SettingItem otherEnabled;
    private SettingItem externalSpellerClass;
    private SettingItem checkBeforeSend;
    private SettingItem noPromptBeforeSend;

    // Wintertree Sentry options
    private SettingItem checkSubject;
    /**
     * Together with checkSubject, these options are enabled or disabled as one block by
     * setSpellOptions, following isSentry.
     */
    private SettingItem allowAccentedCaps;
    private SettingItem ignoreQuotedText;
    private SettingItem ignoreAllCaps;
    private SettingItem ignoreMixedCase;
    private SettingItem ignoreCappedWord;
    private SettingItem ignoreDomainNames;
    private SettingItem ignoreMixedDigits;
    private SettingItem nonAlphaWord;
    private SettingItem minSuggestDepth;

    /**
     * Holds the stored spell settings; the option items bind to it directly, and it is handed to
     * both nested panels.
     */
    private SpellCheckerSettings spellCheckerSettings = SpellCheckerSettings.getInstance();

    // Settings panels - initialized if required
    private SpellCheck2Settings spellCheck2Settings;
    /**
     * The pair is built together in addNestedNodes. checkSpellCheckerState uses
     * spellCheck2Settings being non-null as the sign that both exist.
     */
    private SpellCheckFileSettings spellCheckFileSettings;

    /**
     * Cached Sentry choice. initPanel seeds it from the stored settings, and
     * checkSpellCheckerState refreshes it from the Sentry radio on each change.
     */
    private boolean isSentry;

	public SpellCheckSettings(ChangeSettingsDialog dialog){
		super("spellchecker", dialog);
	    checkPanel();
	}

	/**
	 * Builds the nested panels at most once, only while Sentry is selected. Any Throwable,
	 * including a NoClassDefFoundError, is caught, logged and reported, so a failure leaves the
	 * main panel usable.
	 */
	private void addNestedNodes(){
		if(isSentryEnabled() && spellCheck2Settings == null){

			boolean isOK = false;

			try{
				// initialize sub-panels
				spellCheck2Settings = new SpellCheck2Settings(this, spellCheckerSettings);
				// Built second, so if this constructor throws, the first panel already exists and
				// has to be removed in the catch block.
				spellCheckFileSettings = new SpellCheckFileSettings(this, spellCheckerSettings);

				isOK = true;
			}catch(Throwable t){
				// the half-built pair is taken out of the tree, so a retry adds no second node
				if(spellCheck2Settings != null){
					dialog.removePanel(spellCheck2Settings);
				}
				// A null here lets a later Sentry selection call this method again.
				spellCheck2Settings = null;
				// the Sentry support jar may be missing from the classpath
				if(t instanceof NoClassDefFoundError){
					log.error("Wintertree Sentry support jar not found!", t);
				}else{
					log.error("An unknown error occurred setting up the external spell checker panels!", t);
				}

				// The message text comes from the resource key; the panel stays open with the
				// current radio choice.
				new OKDialog(dialog.getFrame(), rm.getString("spell.check.notfound"));
			}

		}
	}

	 /*
	  * need to get this value from currently selected checkboxes, not from
	  * spell checker settings bean
	  */
    public boolean isSyreVoEnabled(){
		// Once initPanel has assigned optionSettings, the checkbox holds the user's unsaved
		// choice, so it takes precedence over the stored value.
		if(optionSettings != null){
			return dialog.isChecked(syreVoEnabled);
		}

		return spellCheckerSettings.getSyreVoEnabled();
	}

    /**
     * Returns the cached flag, not the checkbox; callers see the radio state as of the last
     * checkSpellCheckerState or validateProperty.
     */
    public boolean isSentryEnabled(){
        return isSentry;
    }

	/**
	 *  Initialize checkboxes
	 */
	public void initPanel(){

		// radio button group for the speller choice
		final int spellGroup = dialog.getGroupKey();

		// indent the class name text field
		GridBagConstraints extSpellGbc = (GridBagConstraints)GBC_StandardInput.clone();
		extSpellGbc.fill = GridBagConstraints.HORIZONTAL;
		// A 35-pixel left inset shifts the class-name field to the right of the radio captions.
		extSpellGbc.insets.left = 35;

	    // determine which radio button should be selected
	    String externalSpeller = spellCheckerSettings.getExternalSpeller();

	    // Sentry is chosen only when the SyreVo radio is off and the stored external speller is
	    // exactly the Sentry class name; any other non-blank class name leaves the "other" radio
	    // selected.
	    isSentry = !isSyreVoEnabled() &&
	            externalSpeller.equals("org.dratedor.spell.SpellSentry");

        // The first four items use this panel as their bean, so their values pass through the
        // getters and setters below. The rest bind straight to spellCheckerSettings.
        optionSettings = new SettingItem[]{

            (syreVoEnabled = new SettingItem("SyreVoEnabled", 136, this)
			.setBean(this).setCaption(rm.getString("spell.check.syrevo"))
			.setGroupNumber(spellGroup).setInputWidth(2)),

            (sentryEnabled = new SettingItem("SentryEnabled", 8, this)
              .setBean(this).setCaption(rm.getString("spell.check.sentry"))
              .setGroupNumber(spellGroup).setInputWidth(2)),

            (otherEnabled = new SettingItem("OtherSpeller", 8, this)
             .setBean(this).setCaption(rm.getString("spell.check.ext.class"))
             .setGroupNumber(spellGroup).setInputWidth(2)),

            (externalSpellerClass = new SettingItem("ExternalSpeller", 256, this)
		         .setBean(this).setInputColumns(20).setInputConstraints(extSpellGbc)
                    .setInputWidth(2)),

            new SettingItemBox(this, 0, 0, 2, 4),

            (checkBeforeSend = new SettingItem("CheckBeforeSend", 8, this)
			.setBean(spellCheckerSettings).setCaption(rm.getString("spell.check.before.send"))
            .setInputWidth(2)),

            (noPromptBeforeSend = new SettingItem("NoPromptBeforeSend", 8, this)
			.setBean(spellCheckerSettings).setCaption(rm.getString("spell.check.noprompt.send"))),

            (checkSubject = new SettingItem("CheckSubject", 8, this)
			.setBean(spellCheckerSettings).setCaption(rm.getString("spell.check.subject"))
            .setInputWidth(2)),

             (ignoreQuotedText = new SettingItem("IgnoreQuotedText", 8, this)
            .setBean(spellCheckerSettings).setCaption(rm.getString("spell.check.IgnoreQuotedText"))
            .setInputWidth(2)),

             (allowAccentedCaps = new SettingItem("AllowAccentedCaps", 8, this)
             .setBean(spellCheckerSettings).setCaption(rm.getString("spell.check.AllowAccentedCaps"))
             .setInputWidth(2)),

             (ignoreAllCaps = new SettingItem("IgnoreAllCaps", 8, this)
             .setBean(spellCheckerSettings).setCaption(rm.getString("spell.check.IgnoreAllCaps"))
             .setInputWidth(2)),

            (ignoreMixedCase = new SettingItem("MixedCase", 8, this)
             .setBean(spellCheckerSettings).setCaption(rm.getString("spell.check.MixedCase"))
             .setInputWidth(2)),

            (ignoreCappedWord = new SettingItem("IgnoreCappedWord", 8, this)
             .setBean(spellCheckerSettings).setCaption(rm.getString("spell.check.IgnoreCappedWord"))
             .setInputWidth(2)),

            (ignoreDomainNames = new SettingItem("IgnoreDomainNames", 8, this)
             .setBean(spellCheckerSettings).setCaption(rm.getString("spell.check.IgnoreDomainNames"))
             .setInputWidth(2)),

            (ignoreMixedDigits = new SettingItem("IgnoreMixedDigits", 8, this)
             .setBean(spellCheckerSettings).setCaption(rm.getString("spell.check.IgnoreMixedDigits"))
             .setInputWidth(2)),

             (nonAlphaWord = new SettingItem("NonAlphaWord", 8, this)
             .setBean(spellCheckerSettings).setCaption(rm.getString("spell.check.NonAlphaWord"))
             .setInputWidth(2)),

             (minSuggestDepth = new SettingItem("MinSuggestDepth", 4, this)
             .setBean(spellCheckerSettings).setCaption(rm.getString("spell.check.MinSuggestDepth"))
               .setInputColumns(5))
			
		};

		// initialize settings
		dialog.setupSettings(this, optionSettings);
				
		// The SyreVo radio is forced from the stored bean value after setup, because the bean
		// getter reads the live checkbox once optionSettings exists.
		Checkbox syreVo = (Checkbox)syreVoEnabled.getInputField();
		syreVo.setState(spellCheckerSettings.getSyreVoEnabled());

        // Applies the initial enabling and, when Sentry is the stored choice, builds the nested
        // panels.
        checkSpellCheckerState();		
	}


    public String getExternalSpeller(){
        // With Sentry chosen, the class-name field shows empty; the Sentry class name is supplied
        // only on commit.
        if(isSentryEnabled()){
            return "";
        }

		if(optionSettings != null){
			TextField tf = (TextField)externalSpellerClass.getInputField();
			if(tf != null){
				return tf.getText();
			}
		}

        // Used before the items exist.
        return spellCheckerSettings.getExternalSpeller();
    }

	/**
	 * Whatever is written here is replaced on commit, because commitPanel always sets the external
	 * speller from the radios.
	 */
	public void setExternalSpeller(String newValue){
        spellCheckerSettings.setExternalSpeller(newValue);
	}

    // SyreVoEnabled radio button
    public boolean getSyreVoEnabled(){
        // Sentry wins over the SyreVo checkbox, so at most one of the SyreVo and Sentry getters
        // reports true.
        if(isSentryEnabled()){
            return false;
        }

        return isSyreVoEnabled();
    }

    /**
     * The argument is not stored. The radio's own state is read later, so this setter and the
     * other two radio setters only re-run checkSpellCheckerState.
     */
    public void setSyreVoEnabled(boolean enabled){
        checkSpellCheckerState();
    }


    public boolean getSentryEnabled(){
        return isSentryEnabled();
    }

    public void setSentryEnabled(boolean enabled){
        checkSpellCheckerState();
    }

    // OtherSpeller radio button
    public boolean getOtherSpeller(){
        // "Other" is implied whenever neither SyreVo nor Sentry is selected, so exactly one of the
        // three getters returns true.
        if(!isSyreVoEnabled() && !isSentryEnabled()){
            return true;
        }

        return false;
    }

    public void setOtherSpeller(boolean enabled){
        checkSpellCheckerState();
    }

    public void stateChangeSyreVoEnabled(){
        checkSpellCheckerState();
    }

    public void stateChangeCheckBeforeSend(){
      // The no-prompt option can be edited only while check-before-send is ticked.
      if(dialog.getState(checkBeforeSend)){
          dialog.enableDisableItem(noPromptBeforeSend, true);
      }else{
          dialog.enableDisableItem(noPromptBeforeSend, false);
      }
	}

    public void stateChangeSentryEnabled(){
        checkSpellCheckerState();
    }

    public void stateChangeOtherSpeller(){
        checkSpellCheckerState();
    }

    /**
     * The order matters: isSentry must be updated before the nested-panel step, because
     * addNestedNodes tests isSentryEnabled.
     */
    private void checkSpellCheckerState(){
        if(dialog.getState(otherEnabled)){
            // enable class name textfield
            dialog.enableDisableItem(externalSpellerClass, true);
        }else{
            dialog.enableDisableItem(externalSpellerClass, false);
        }

        // initialize wintertree sentry-specific settings options

        if(dialog.getState(sentryEnabled)){
            isSentry = true;
        }else{
            isSentry = false;
        }

        // Existing panels only receive the new flag; the first build happens only when Sentry has
        // just been turned on.
        if(spellCheck2Settings != null){
            spellCheck2Settings.setSpellOptions(isSentry);
            spellCheckFileSettings.setSpellOptions(isSentry);
        }else if(isSentry){
            // if spell panels have not been loaded, now is a good time!

            addNestedNodes();
        }

        setSpellOptions(isSentry);
	}


    /**
     * Toggles nine Sentry-only options; ignoreQuotedText is not in this list.
     */
    private void setSpellOptions(boolean enabled){
        dialog.enableDisableItem(checkSubject, enabled);
        dialog.enableDisableItem(allowAccentedCaps, enabled);
        dialog.enableDisableItem(ignoreAllCaps, enabled);
        dialog.enableDisableItem(ignoreMixedCase, enabled);
        dialog.enableDisableItem(ignoreCappedWord, enabled);
        dialog.enableDisableItem(ignoreDomainNames, enabled);
        dialog.enableDisableItem(ignoreMixedDigits, enabled);
        dialog.enableDisableItem(nonAlphaWord, enabled);
        dialog.enableDisableItem(minSuggestDepth, enabled);
    }

    protected void cancelPanel(){
    	// nothing to do
    }


	 /**
	  * The SyreVo flag is saved first; then the external speller string is chosen by radio, with
	  * Sentry taking precedence, then SyreVo (empty), then the trimmed text field.
	  */
	 protected void commitPanel() throws PropertyVetoException{

        // Read from the live checkbox, not the cached field.
        spellCheckerSettings.setSyreVoEnabled(isSyreVoEnabled());

        // use radio buttons to determine which should be selected
        TextField tf = (TextField)externalSpellerClass.getInputField();

        if(isSentryEnabled()){

            // The three branches are exclusive: for example, with the other radio on and "
            // com.x.Speller " typed in the field, the stored value is "com.x.Speller".
            spellCheckerSettings.setExternalSpeller(SentryClassName);

        }else if(isSyreVoEnabled()){
            spellCheckerSettings.setExternalSpeller("");
        }else{
            spellCheckerSettings.setExternalSpeller(tf.getText().trim());
        }

        // Persists the stored settings, including the option items bound directly to
        // spellCheckerSettings.
        spellCheckerSettings.save();
	 }


    /**
     * Runs only after initialization, and only the ExternalSpeller property is handled.
     */
    protected void validateProperty(String property, Object oldValue, Object newValue) throws PropertyVetoException{
        if(isInitialized()){
            if(property.equals("ExternalSpeller")){
                String className = (String)newValue;

                // A null or blank class name leaves isSentry as it was.
                if(className != null && className.trim().length() > 0){
                    // The match is exact and case-sensitive, so a value with surrounding spaces
                    // counts as some other speller.
                    if(className.equals(SentryClassName)){
                        if(log.isDebugEnabled()){
                            log.debug("Enabling isSentry");
                        }

                        isSentry = true;
                    }else{
                        isSentry = false;
                        if(log.isDebugEnabled()){
                            log.debug("Disabling isSentry");
                        }
                    }
                }

                checkSpellCheckerState();
            }
        }
    }

}
