package org.dratedor.settings;

import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.dratedor.gui.INode;
import org.dratedor.gui.TitleBevelPanel;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.ResourceManager;
import org.dratedor.util.SystemSettings;

/**
 * Base class that holds options for interacting with settings at specific categorized levels.
 * The option settings are handed to the ChangeSettingsDialog object for setting up the
 * screen. The panel itself is a titled bevel panel using a grid bag layout.
 */
abstract public class SettingsPanel extends TitleBevelPanel implements INode, PropertyChangeListener,
  VetoableChangeListener {
  static private Logger log = Logger.getLogger(SettingsPanel.class.getName());

  /**
   * Static reference to the resource manager shared by all settings panels.
   */
  protected static final ResourceManager rm = ResourceManager.current();
  /**
   * A grid bag constraints object that is often very useful when setting up panels.
   */
  public static GridBagConstraints GBC_StandardInput;

  public static GridBagConstraints GBC_StandardInt;

  /**
   * Name of this SettingsPanel
   */
  protected String name;

  /**
   * Id of this SettingsPanel
   */
  private String id;

  /**
   * Current settings.
   */
  protected AccountSettings accountSettings;
  protected SystemSettings  systemSettings;

  /**
   * Setting options that pertain to this element
   */
  protected SettingItem[] optionSettings;

  /**
   * Reference to the main settings dialog
   */
  protected ChangeSettingsDialog dialog;

  /**
   * List of children of this SettingsPanel
   */
  private ArrayList children;

  /**
   * Parent for this SettingsPanel
   */
  private INode parent;

  /**
   * Whether this SettingsPanel is expanded in the tree
   */
  private int expanded;

  private boolean panelInit;

  /**
   * Constructor. Places the panel under the root node of the dialog and uses the
   * given string resource id for both the name and the title of the panel.
   *
   * @param ridName reference ID for the resources "name" of this category - usually only a
   * few words - short title of it's setting panel.
   * @param dialog reference to the ChangeSettingsDialog object which is controlling all
   * settings panels. The dialog keeps this list for easy access.
   */
  public SettingsPanel(String ridName, ChangeSettingsDialog dialog) {
    // Uses the dialog's root node as parent, so the dialog must not be null here even though the
    // full constructor allows a null dialog.
    this(ridName, dialog, dialog.getRootNode());
  }

  public SettingsPanel(String ridName, ChangeSettingsDialog dialog, INode parent) {
    this(ridName, dialog, parent, null);
  }

  /**
   * A null id gives the panel a fresh random UUID, so getId never falls back to
   * the name for panels built here.
   */
  public SettingsPanel(String ridName, ChangeSettingsDialog dialog, INode parent, String id) {
    super(rm.getString(ridName));
    setLayout(new GridBagLayout());

    this.id      = (id != null) ? id : UUID.randomUUID().toString();
    name         = rm.getString(ridName);
    this.dialog  = dialog;

    children = new ArrayList();
    // register with the parent panel, if any
    this.parent = parent;
    if(parent != null) {
      // Any non-null parent must be a SettingsPanel, or this cast throws ClassCastException before
      // the panel is registered anywhere.
      SettingsPanel pparent = (SettingsPanel) parent;
      pparent.children.add(this);
    }

    // get references to the global settings
    this.accountSettings = AccountSettings.getCurrentInstance();
    this.systemSettings  = SystemSettings.getInstance();

    if(dialog != null) {
      dialog.addChangeListener(this);
      dialog.addValidationListener(this);
      // The shared constraints are built once, by the first panel created with a dialog, and stay
      // null until then. Subclasses that use them must have a non-null dialog.
      if(GBC_StandardInput == null) {
        GBC_StandardInput = new GridBagConstraints();
        GBC_StandardInput.anchor = GridBagConstraints.WEST;
        GBC_StandardInput.insets = new Insets(0, 7, 0, 7);
        // Both constraints keep 7 pixels on each side; the ipadx of 50 here and 30 for the integer
        // form sets how much wider than its preferred size an input is laid out.
        GBC_StandardInput.ipadx  = 50;

        GBC_StandardInt = new GridBagConstraints();
        GBC_StandardInt.anchor = GridBagConstraints.WEST;
        GBC_StandardInt.insets = new Insets(0, 7, 0, 7);
        GBC_StandardInt.ipadx  = 30;
      } //if

      // Add this panel to the "panels" list of the dialog.
      dialog.addSettingsPanel(this);
    } //if
  }

  /**
   * Cancel the changes in the panel. This method can be overridden by specific
   * settings panels if they have special requirements to cancel their settings.
   */
  protected void cancelPanel() {
    // nothing.
  }

  /**
   * This method is used to check if an initialization is needed in the panel.
   */
  public void checkPanel() {
    // Sets the flag before calling initPanel, so a reentrant checkPanel call from inside initPanel
    // does not initialize twice.
    if(!panelInit) {
      panelInit = true;
      initPanel();
    }
  }

  /**
   * Request to commit the panel's changes to the settings. This method can be vetoed if
   * the input in the panel is not acceptable. This method can be overridden by specific
   * settings panels if they have special requirements for committing.
   */
  protected void commitPanel() throws PropertyVetoException {
    // nothing.
  }

  /**
   * Initializes the panel with settings. Called once, lazily, by checkPanel.
   */
  public abstract void initPanel();

  final public boolean isInitialized() {
    return panelInit;
  }

  /**
   * Selects the choice that matches the given default value, if any.
   *
   * @param item the setting whose starting value is set
   * @param defaultValue the value to look for in the choices
   * @param choices the available choices
   */
  protected void setDefaultChoice(SettingItem item, String defaultValue, String[] choices) {
    int select = -1;

    // A null default, or one not found among the choices, leaves the item's starting value
    // untouched. The first match wins if choices repeat.
    for(int i = 0; defaultValue != null && select == -1 && i < choices.length; i++) {
      if(choices[i].equals(defaultValue)) {
        select = i;
      } //if
    } //for

    if(select > -1) {
      item.setStartingValue(select);
    } //if
  }

  /**
   * Hook called when switching to another panel; may veto the switch.
   */
  protected void switchToPanel(SettingsPanel panel) throws PropertyVetoException {
    // nothing by default.
  }

  /**
   * Returns the name of this node
   */
  public String getName(){
    return name;
  }

  /**
   * Returns the id of this node
   */
  public String getId(){
    // Falls back to the name only if id is null, which the constructors here never leave it as.
    if(id != null) return id;
    return getName();
  }

  /**
   * Returns the display style for this node. Subclasses
   * can override this for a non-normal style.
   */
  public int getStyle(){
    return 0;
  }

  /**
   * Change the name of this node
   */
  public void setName(String newName){
    name = newName;
  }

  /**
   * Return set of active options that either provide
   * or set the value for this option.
   */
  final public SettingItem[] getOptionSettings() {
    return optionSettings;
  }

  final public ChangeSettingsDialog getDialog() {
    return dialog;
  }

  /**
   * All setting panel changes funnel through this method so that the panel can handle them locally
   * if it needs to.
   *
   * @param pname Property name. actually the bean field name
   * @param oldValue previous value set
   * @param newValue new value to be commited (or was committed)
   */
  protected void propertyHasChanged(String pname, Object oldValue, Object newValue) {
    // Override this method if an onscreen item needs to be enabled/disabled on a change.
  }

  /**
   * Any exception a subclass throws from propertyHasChanged is swallowed, so one failing panel
   * cannot stop the change from reaching other listeners.
   */
  public void propertyChange(PropertyChangeEvent evt) {
    try {
      propertyHasChanged(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
    }
    catch(Exception ex) {
    }
  }

  /**
   * Validates the panel's input. This method can veto the change and can be overridden
   * by specific settings panels if they have special requirements.
   */
  protected void validatePanel() throws PropertyVetoException {
    // nothing.
  }

  /**
   * All setting panel changes funnel through this method so that the panel can handle the
   * veto if it needs to.
   *
   * @param name property name.
   * @param oldValue previous value set
   * @param newValue new value to be commited (or was committed)
   */
  protected void validateProperty(String name, Object oldValue, Object newValue) throws PropertyVetoException {
    // nothing.
  }

  /**
   * Unlike propertyChange, a veto from validateProperty is passed on to the dialog so it can
   * reject the change.
   */
  public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
    validateProperty(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
  }

  /**
   * Swaps only when both nodes are children; otherwise the list is left as is and the positions
   * (-1 for a missing node) are logged at debug level.
   */
  public void swapChildren(INode node1, INode node2) {
    if(children != null) {
      int pos1 = children.indexOf(node1);
      int pos2 = children.indexOf(node2);
      if(pos1 >= 0 && pos2 >= 0) {
        children.set(pos1, node2);
        children.set(pos2, node1);
      } //if
      else {
        if(log.isDebugEnabled()) {
          log.debug("Node.swap node1: " + pos1 + ", node2: " + pos2 + ", first: " + node1 + ", second: " + node2);
        } //if
      } //else
    } //if
  }

  /**
   * Throws IndexOutOfBoundsException for i outside 0 to getChildCount()-1.
   */
  public INode getChild(int i){
    return (INode)(children.get(i));
  }

  /**
   * Return the number of children associated with this object.
   *
   * @return number of elements in children node list
   */
  public int getChildCount(){
    return children.size();
  }

  public int getExpanded(){
    return expanded;
  }

  public int getNodeType(){
    return 0;
  }

  public void removeChild(INode node){
    children.remove(node);
  }

  public void setExpanded(int flags){
    expanded = flags;
  }

  public void setFont(Graphics g){
    // nothing, font is always normal for settings items (default)
  }

  public INode getParentNode() {
    return parent;
  }
}
