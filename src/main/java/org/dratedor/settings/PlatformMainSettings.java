/*
 * Edits the OS and JVM conditions of one PlatformElement through choice lists and text fields.
 * initPanel builds the setting items, fills both comparison lists, then getElement loads the
 * element's conditions into the condition list and shows the first one. The field condition is
 * shared state: each load path points it at the condition being shown, and the save helpers write
 * the widgets back into it, so a save has to run before the selection moves or the edits land in
 * the wrong entry. Handlers change the element directly; commitPanel writes the whole
 * PlatformCollection to PLATFORM.INI and cancelPanel reads that file back.
 */
package org.dratedor.settings;

import dalviro.mailer.jstreet;

import java.awt.Label;
import java.beans.PropertyVetoException;
import java.io.File;

import org.apache.log4j.Logger;
import org.dratedor.dialogs.YesNoDialog;
import org.dratedor.gui.ChoiceList;
import org.dratedor.gui.PBMTextField;
import org.dratedor.util.PlatformCollection;
import org.dratedor.util.PlatformCondition;
import org.dratedor.util.PlatformElement;

/**
 * Settings panel for editing the OS and JVM conditions of one platform element.
 */
public class PlatformMainSettings extends PlatformSettingsPanel {
    private static Logger log = Logger.getLogger(PlatformMainSettings.class.getName());
    /**
     * commitPanel builds its own File from the same directory and name, so both methods work on
     * one file.
     */
    private final static File platformFile = new File(jstreet.SystemDirectory, "PLATFORM.INI");
    /**
     * The condition last loaded into the widgets and the target of saveOsCondition and
     * saveJvmCondition. It stays null until a condition with index 0 or above has been loaded.
     */
    private PlatformCondition condition;
    private PlatformElement element;
    private static String[] choices;
    private static String[] conditions;
    private static String[] comparisons;
    private SettingItem conditionChoiceItem;
    private SettingItem jvmCompareChoiceItem;
    private SettingItem jvmCompareTextItem;
    private SettingItem osCompareChoiceItem;
    private SettingItem osCompareTextItem;
    private ChoiceList conditionChoice;
    private ChoiceList jvmCompareChoice;
    private PBMTextField jvmCompareText;
    private ChoiceList osCompareChoice;
    private PBMTextField osCompareText;
    private boolean changed;
    private PlatformSettings ourParent;
    
    /**
     * The panel registers with the dialog here, but its widget fields stay null until initPanel
     * runs.
     */
    public PlatformMainSettings(PlatformSettings parent, PlatformElement platformElement) {
        super("main", parent.getDialog(), parent);
        ourParent = parent;
        element = platformElement;
        setName(platformElement.getName());
        dialog.addSettingsPanel(this);
    }
    
    /**
     * init the panel
     */
    @Override
    public void initPanel() {
        // Built from the running JVM's os.name, java.vendor and java.version properties, with
        // resource text around each value.
        String osLabelText = rm.getString("os.name.pt.1") + System.getProperty("os.name")
                + rm.getString("os.name.pt.2");
        String jvmLabelText = rm.getString("jvm.pt.1") + System.getProperty("java.vendor") 
                + rm.getString("jvm.pt.2") + System.getProperty("java.version") 
                + rm.getString("jvm.pt.3");
        // The names of the five assigned items match this class's getX/setX, stateChangeX and
        // actionX method names. The items are kept in fields so their widgets can be fetched after
        // setupSettings.
        this.optionSettings = new SettingItem[] {
            conditionChoiceItem = 
                    new SettingItem("Conditions", 4194304, this).setBean(this)
                    .setCaption(rm.getString("unless")),
            osCompareChoiceItem = 
                    new SettingItem(
                    "OsCompareChoice", 4194308, this).setBean(this)
                    .setCaption(rm.getString("os.name")),
            osCompareTextItem = 
                    new SettingItem("CompareText",this).setBean(this).setCaption("").setInputColumns(20),
            jvmCompareChoiceItem = 
                    new SettingItem(
                    "JvmCompareChoice",
                    4194308, this).setBean(this)
                    .setCaption(rm.getString("jvm.condition")),
            jvmCompareTextItem = 
                    new SettingItem("JvmCompareText",this).setBean(this)
                    .setCaption("").setInputColumns(20),
            new SettingItemCaption(
                    this, ""),
            new SettingItemCaption(
                    this, osLabelText, 0)
                    .setCaptionWidth(2),
            new SettingItemCaption(
                    this, jvmLabelText, 0)
                    .setCaptionWidth(2),
            new SettingItemCaption(
                    this, ""),
            new SettingItemCaption(
                    this, ""),
            new SettingItemAction(
                    this, "AddCondition", 
                    rm.getString("add.condition"),
                    null,
                    this, 2),
            new SettingItemAction(
                this, "DelCondition", 
                rm.getString("delete.condition"),
                null,
                this, 34)
        };
        
        dialog.setupSettings(this, optionSettings);        
        
        // The widgets exist only after setupSettings, so they are fetched here. The casts assume
        // the two text items produce PBMTextField inputs.
        conditionChoice = conditionChoiceItem.getChoiceList();
        jvmCompareChoice = jvmCompareChoiceItem.getChoiceList();
        jvmCompareText = (PBMTextField)jvmCompareTextItem.getInputField();
        osCompareChoice = osCompareChoiceItem.getChoiceList();
        osCompareText = (PBMTextField)osCompareTextItem.getInputField();
        
        // Position matters: the selected index is stored as the JVM or OS type. validatePanel
        // reads 0 as not tested and 1 to 3 as a comparison that needs text.
        this.jvmCompareChoice.addItem(rm.getString("not.tested"));
        this.jvmCompareChoice.addItem(rm.getString("starts.with"));
        this.jvmCompareChoice.addItem(rm.getString("contains"));
        this.jvmCompareChoice.addItem(rm.getString("ends.with"));
        
        this.osCompareChoice.addItem(rm.getString("not.tested"));
        this.osCompareChoice.addItem(rm.getString("starts.with"));
        this.osCompareChoice.addItem(rm.getString("contains"));
        this.osCompareChoice.addItem(rm.getString("ends.with"));
        
        getElement();
    }
    
    /**
     * Rebuilds the condition list from the element. Every entry after the first gets the "or"
     * prefix, so three conditions give "condition 1", "or condition 2" and "or condition 3" in
     * resource text. The caption reads "unless" or "if" according to element.getValue(). The first
     * entry is then selected, or -1 when there are none, and the widgets are loaded.
     */
    private void getElement() {
        int count = element.numberOfConditions();
        Label logicLabel = (Label) conditionChoiceItem.getCaptionLabel();
        conditionChoice.removeAll();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                conditionChoice.addItem(rm.getString("platform.settings.or") +
                    rm.getString("platform.settings.condition") + (i + 1));
            } else {
                conditionChoice.addItem(rm.getString("platform.settings.condition") + (i + 1));
            }
        }
        if (element.getValue()) {
            logicLabel.setText(rm.getString("unless"));
        } else {
            logicLabel.setText(rm.getString("if"));
        }
        if (count > 0) {
            conditionChoice.select(0);
        } else {
            conditionChoice.select(-1);
        }
        
        // Get OS condition:
        
        this.getOsCondition();

        // Get JVM condition:
        
        this.getJvmCondition();        
    }

    /**
     * Shows the selected condition in the JVM widgets and returns its JVM text. With no selection
     * it clears and disables them. Before initPanel, when conditionChoice is null, it only reads
     * condition 0 and leaves the widgets alone.
     */
    private String getJvmCondition() {
        String jvmCondition = "";
        
        if (this.conditionChoice != null) {
            int index = this.conditionChoice.getSelectedIndex();
            jvmCondition = this.getJvmCondition( index );
            if (index >= 0)  {
                condition = element.getCondition(index);
                this.jvmCompareChoice.select(condition.getJvmType());
                this.jvmCompareText.setText(condition.getJvmText());
            } else {
                this.jvmCompareChoice.select(-1);
                this.jvmCompareText.setText("");
                // Only actionAddCondition enables these again, when the list goes from empty to
                // one entry.
                this.jvmCompareChoice.setEnabled(false);
                this.jvmCompareText.setEnabled(false);
            }
        } else {
            jvmCondition = this.getJvmCondition( 0 );
        }
        
        return jvmCondition;
    }

    /**
     * As a side effect this moves condition to the given index; -1 gives "" and leaves condition
     * unchanged.
     */
    private String getJvmCondition(int index) {
        String jvmCondition = "";
        
        if (index >= 0) {
            condition = element.getCondition(index);
            jvmCondition = condition.getJvmText();
        } else {
            jvmCondition = "";
        }
        return jvmCondition;
    }
    /**
     * Needs at least one condition. It points condition at the last entry, so later saves write
     * into that entry.
     */
    private void getLastCondition () {
        condition = element.getCondition(
                element.numberOfConditions() - 1);
        this.osCompareChoice.select(condition.getOsType());
        this.osCompareText.setText(condition.getOsText());
        this.jvmCompareChoice.select(condition.getJvmType());
        this.jvmCompareText.setText(condition.getJvmText());
    }

    /**
     * Mirrors getJvmCondition for the OS widgets, with the same side effects on condition and on
     * the enabled state.
     */
    private String getOsCondition() {
         String osCondition = "";
        
        if (this.conditionChoice != null) {
            int index = this.conditionChoice.getSelectedIndex();
            osCondition = this.getOsCondition( index );
            if (index >= 0)  {
                condition = element.getCondition(index);
                this.osCompareChoice.select(condition.getOsType());
                this.osCompareText.setText(condition.getOsText());
            } else {
                this.osCompareChoice.select(-1);
                this.osCompareText.setText("");
                this.osCompareChoice.setEnabled(false);
                this.osCompareText.setEnabled(false);
            }
        } else {
            osCondition = this.getOsCondition( 0 );
        }
        
        return osCondition;
    }

    private String getOsCondition(int index) {
        String osCondition = "";
        
        if (index >= 0) {
            condition = element.getCondition(index);
            osCondition = condition.getOsText();
        } else {
            osCondition = "";
        }
        return osCondition;
    }

    /**
     * Stores the selected index (0 to 3, or -1 when nothing is selected) and the raw text.
     * condition must be non-null and must already refer to the entry shown.
     */
    private void saveJvmCondition () {
        this.condition.setJvmType(this.jvmCompareChoice.getSelectedIndex());
        this.condition.setJvmText(this.jvmCompareText.getText());
    }
    private void saveOsCondition () {
        this.condition.setOsType(this.osCompareChoice.getSelectedIndex());
        this.condition.setOsText(this.osCompareText.getText());
    }    

    /**
     * Returns choices for field.
     */
    public String[] getDependencyChoice() {
        return choices;
    }
    
    public void setDependencyChoice( int choice ) {
    }
    
    /**
     * Returns choices for field.
     */
    public String[] getConditions() {
        return conditions;
    }
    
    public void setConditions( int condition ) {
    }
    
    /**
     * Returns choices for field.
     */
    public String[] getOsCompareChoice() {
        return comparisons;
    }    

    /**
     * @return the OS text of the selected condition.
     */
    public String getCompareText() {
        // Calling this getter also reloads the OS widgets and moves condition to the selected
        // entry.
        return getOsCondition();
    }
    
    public void setCompareText( String newText ) {
    }
    
    /**
     * Returns choices for field.
     */
    public String[] getJvmCompareChoice() {
        return comparisons;
    }
    
    /**
     * @return the JVM text of the selected condition.
     */
    public String getJvmCompareText() {
        // Like getCompareText, this reloads the JVM widgets and moves condition.
        return getJvmCondition();
    }
    
    public void setJvmCompareText( String newText ) {
    }
    
    /**
     * Action AddCondition
     */
    public void actionAddCondition() {
        // The number comes from the element's count before the add. With two conditions the new
        // entry is "or condition 3".
        this.changed = true;
        int index = this.conditionChoice.getSelectedIndex();
        if (this.conditionChoice.getItemCount() > 0) {
            conditionChoice.addItem(rm.getString("platform.settings.or") +
                    rm.getString("platform.settings.condition") + (element.numberOfConditions() + 1));
        } else {
            conditionChoice.addItem(rm.getString("platform.settings.condition") + 
                    (element.numberOfConditions() + 1));
        }
        // Writes the widget edits into the previously selected condition before the widgets are
        // blanked for the new one.
        if (index >= 0) {
            this.saveOsCondition();
            this.saveJvmCondition();
        }
        // A count of one means the list was empty, so the widgets had been disabled by a load or a
        // delete.
        if (this.conditionChoice.getItemCount() == 1) {
            this.osCompareChoice.setEnabled(true);
            this.osCompareText.setEnabled(true);
            this.jvmCompareChoice.setEnabled(true);
            this.jvmCompareText.setEnabled(true);
        }
        conditionChoice.select(conditionChoice.getItemCount() - 1);
        this.osCompareChoice.select(0);
        this.osCompareText.setText("");
        this.jvmCompareChoice.select(0);
        this.jvmCompareText.setText("");
        // The new condition has both types 0, which validatePanel rejects until the user picks a
        // comparison for it.
        element.addCondition(0, "", 0, "");
        this.getLastCondition();
    }
    
    /**
     * Action DelCondition
     */
    public void actionDelCondition() {
        // The confirmation text repeats the selected entry's label and both comparisons. Nothing
        // happens unless the user answers yes.
        int index = this.conditionChoice.getSelectedIndex();
        if (this.conditionChoice.getItemCount() > 0) {
            YesNoDialog msg = 
                    new YesNoDialog(dialog.getFrame(), 
                    rm.getString("delete") + " " + 
                    conditionChoice.getSelectedItem() + " " +
                    osCompareChoice.getSelectedItem() + " " +
                    osCompareText.getText() + " " +
                    jvmCompareChoice.getSelectedItem() + " " +
                    jvmCompareText.getText() + "?", false);
            if (msg.isYes()) {
                this.changed = true;
                // The same index is removed from the element and from the list, which keeps them
                // aligned.
                element.removeCondition(index);
                conditionChoice.remove(index);
                if(this.conditionChoice.getItemCount() <=0) {
                    this.osCompareChoice.select(-1);
                    this.osCompareText.setText("");
                    this.osCompareChoice.setEnabled(false);
                    this.osCompareText.setEnabled(false);
                    this.jvmCompareChoice.select(-1);
                    this.jvmCompareText.setText("");
                    this.jvmCompareChoice.setEnabled(false);
                    this.jvmCompareText.setEnabled(false);
                } else {
                    // Deleting entry 2 selects entry 1. The reloads below then move condition to
                    // whatever entry is now selected.
                    if (index > 0) {
                        conditionChoice.select(--index);
                    }
                    this.getOsCondition();
                    this.getJvmCondition();
                }
            }
        }
        
    }
    
    /**
     * StateChange Conditions.
     */
    public void stateChangeConditions() {
        
        // condition still refers to the entry shown before the selection changed, so saving first
        // keeps those edits. The reload then moves condition to the new selection. The null check
        // covers the case where nothing has been loaded yet.
        if (this.condition != null) {
            this.saveOsCondition();
            this.saveJvmCondition();
        }
        this.getOsCondition();
        
        this.getJvmCondition();
        
    }

    /**
     * StateChange JvmCompareChoice.
     */
    public void stateChangeJvmCompareChoice() {
        // The reload brings condition back to the selected entry after the save.
        this.changed = true;
        this.saveJvmCondition();
        this.getJvmCondition();
    }

    /**
     * StateChange OsCompareChoice.
     */
    public void stateChangeOsCompareChoice() {
        this.changed = true;
        this.saveOsCondition();
        this.getOsCondition();
    }

    /**
     * Cancel any changes made in the panel.
     */
    @Override
    protected void cancelPanel() {
        // Drops the edits held in memory by reading the file into the shared singleton again.
        PlatformCollection pc = PlatformCollection.getInstance();
        pc.readCollection(platformFile);
        pc.updateDefaultCollection();
    }
    
    /**
     * This commits any changes made in the panel.
     * @throws PropertyVetoException if the platform collection could not be saved.
     */
    @Override
    protected void commitPanel() throws PropertyVetoException {
        boolean saveOk;
        
        // Saves the whole collection, with every platform element and not only this panel's
        // element.
        saveOk = PlatformCollection.getInstance().saveCollection(new File(jstreet.SystemDirectory, "PLATFORM.INI"));

        if ( !saveOk ) {
            throw new PropertyVetoException(rm.getString("platform.settings.not.saved"), null);
        }
    }
    
    /**
     * Validates the panel data.
     */
    @Override
    protected void validatePanel() throws java.beans.PropertyVetoException {
        // Any one bad condition vetoes the panel. A condition is bad if either type is negative,
        // if a type above 0 has blank trimmed text, or if both types are 0. For example OS type 1
        // with text "  " fails, while OS 0 with JVM 2 and "1.8" passes. An element with no
        // conditions passes.
        boolean valid = true;
        int osType, jvmType;
        String osText, jvmText;
        PlatformElement testElement = element;
        PlatformCondition testCondition;

        // Flushes the widgets first so that unsaved edits are validated too.
        if (this.condition != null) {
            this.saveOsCondition();
            this.saveJvmCondition();
        }
        if (log.isDebugEnabled()) {
            log.debug(testElement.getName() + ": " + testElement.numberOfConditions());
        }
        for (int j = 0; j < testElement.numberOfConditions(); j++) {
            testCondition = testElement.getCondition(j);
            osType = testCondition.getOsType();
            osText = testCondition.getOsText();
            jvmType = testCondition.getJvmType();
            jvmText = testCondition.getJvmText();
            if (log.isDebugEnabled()) {
                log.debug(osType + ", \"" + osText + "\", " + jvmType + ", \"" + jvmText + "\".");
            }
            if (osType < 0 ||
                (osType > 0 && osText.trim().length() == 0) ||
                jvmType < 0 ||
                (jvmType > 0 && jvmText.trim().length() == 0) ||
                osType == 0 && jvmType == 0) {
                valid = false;
            }
        }
        if (!valid) {
            throw new PropertyVetoException(rm.getString("platform.settings.bad.condition"), null);
        }
    }
    
    @Override
    public PlatformElement getPlatformElement() {
        return this.element;
    }
}
