package org.dratedor.settings;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.SystemColor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;
import org.dratedor.dialogs.StandardDialog;
import org.dratedor.font.ColorPair;
import org.dratedor.gui.ChoiceList;
import org.dratedor.util.Version;

/** This class/bean conveys information about a specific setting
 *  or attribute.  It is used in the SettingsPanel class to store
 *  the details (caption, layout constraints, flags and values)
 *  of each entry shown on the panel.
 *  <p>
 *  A SettingItem keeps its starting value, the previous and the new
 *  value set on it, and writes the new value back to its bean (or to
 *  the settings bean) through the matching setter in commitValue().
 *  </p>
 */
public class SettingItem extends Object
{
   /**
    * Shared logger for all items; getter, setter and state-change lookup failures are logged here
    * and never thrown to the caller.
    */
   private static Logger log = Logger.getLogger(SettingItem.class.getName());
   
   /**
    * Type names as reported by Class.getName(), so they can be compared directly with a data type
    * taken from a reflected getter.
    */
   public static final String BOOLEAN_TYPE = "boolean";
   public static final String INTEGER_TYPE = "int";
   public static final String STRING_TYPE  = "java.lang.String";
   /**
    * The JVM class name of String[], not a source-style name such as "String[]".
    */
   public static final String STRING_ARRAY = "[Ljava.lang.String;";
   public static final String FONT_TYPE    = "java.awt.Font";
   /**
    * Taken from the runtime class of a ColorPair instance, so it stays equal to whatever
    * ColorPair's class name is.
    */
   public static final String COLOR_TYPE =
      new ColorPair(SystemColor.black, SystemColor.black).getClass().getName();
   
   /**
    * Each flag is a distinct power of two, so flags combine with | and are tested with &; for
    * example SPACER | SAMEROW is 33. A new flag must use the next unused bit, 67108864.
    */
   public static final int SPACER             = 1;
   public static final int CAPTIONONLY        = 2;
   public static final int RIGHTALIGNCAPTION  = 4;
   public static final int RIGHTCAPTION       = 8;
   public static final int MERGECAPTION       = 16;
   public static final int SAMEROW            = 32;
   public static final int SAMECELL           = 64;
   public static final int GROUPSTART         = 128;
   public static final int GROUPEND           = 256;
   public static final int LISTSELECTION      = 512;
   public static final int FILESELECTION      = 1024;
   public static final int DIRSELECTION       = 2048;
   public static final int FONTSELECTION      = 4096;
   public static final int BOXONLY            = 8192;
   public static final int PASSWORD           = 16384;
   public static final int ACTION             = 32768;
   public static final int READONLY           = 65536;
   public static final int TEXTAREA           = 131072;
   public static final int FOLDERSELECTION    = 262144;
   public static final int COLORSELECTION     = 524288;
   public static final int BOLDFONT           = 1048576;
   public static final int ITALICFONT         = 2097152;
   public static final int CHOICESELECTION    = 4194304;
   public static final int HEADINGFONT        = 8388608;
   public static final int FONTPREVIEW        = 16777216;
   public static final int OVERRIDEGRID       = 33554432;
   
   /**
    * Shared spacer items built by the private caption-only constructor, which also adds
    * CAPTIONONLY; SAMECELL variants get zero caption and input width.
    */
   public static final SettingItem SpacerItem = 
   new SettingItem(SettingItem.SPACER, "");
   public static final SettingItem SpacerItemSameCell = 
   new SettingItem(SettingItem.SPACER | SettingItem.SAMECELL, "");
   public static final SettingItem SpacerItemSameRow = 
   new SettingItem(SettingItem.SPACER | SettingItem.SAMEROW, "");
   public static final SettingItem SpacerItemSameRowCell = 
   new SettingItem(SettingItem.SPACER | SettingItem.SAMEROW | SettingItem.SAMECELL, "");
   /**
    * Sentinel stored in newValue when setValue(null) is called. It separates "explicitly set to
    * null" from "never set" (newValue == null); getValue() and commitValue() turn it back into a
    * real null.
    */
   private static final Object NULL_VALUE = new Object();
   /**
    * Marker meant to record that the state-change lookup found nothing.
    */
   private static final Method NULL_METHOD = null;
   
   
   /**
    * Built lazily by setupDefaultConstraints() and shared by every item. Items clone them before
    * changing anything, so the shared copies keep their defaults.
    */
   private static GridBagConstraints defaultConstraints;
   /**
    * Same as defaultConstraints but anchored EAST; used for right-aligned captions.
    */
   private static GridBagConstraints defaultConstraints2;
   private static Insets groupStartInsets;
   private static Insets groupEndInsets;
   
   // These flags describe how the SettingsPanel lays out and
   // handles the input for this SettingItem.
   private transient int     settingFlags;
   
   // Normally, the getXXXX method comes from the bean.  But, sometimes
   // we need to have a getXXXX on the settingsBean, because this
   // setting does not directly correspond to some data item.
   private transient boolean getOnSettingsBean;
   private transient Method getMethod;
   
   // Same thing goes for the setXXX method in the rare cases when it's
   // not on the standard bean.
   private transient boolean setOnSettingsBean;
   private transient Method  setMethod;
   
   // The starting, previous and changed values of this item. The
   // changed value is written to the bean by commitValue().
   private transient Object startingValue;
   /**
    * Holds whatever newValue was before the latest setValue() call; isModified() compares against
    * it.
    */
   private transient Object previousValue;
   private transient Object newValue;

   /**
    * The constructors that take a panel set both settingsPanel and settingsBean to it, so by
    * default the panel is the fallback object for getters, setters and stateChange methods.
    */
   private transient SettingsPanel settingsPanel;
   /**
    * Kept two-way: setChainedItem() also sets the child's chainedParent.
    */
   private transient SettingItem    chainedItem;
   private transient SettingItem    chainedParent;
   private transient String attribute;
   private transient int    groupNumber;
   private transient String caption;
   private transient int    captionWidth;
   private transient int    inputColumns;
   private transient int    inputRows;
   private transient int    inputHeight;
   private transient int    inputWidth;
   
   private transient GridBagConstraints captionConstraints;
   private transient GridBagConstraints inputConstraints;
   private transient Component captionLabel;
   private transient Component inputField;
   private transient ChoiceList choiceList;
   private transient String dataType;
   private transient Object bean;
   private transient Object settingsBean;
   private transient Method stateChangeMethod;
   
   
   /** Construct a new SettingItem for the given attribute and flags
    *  on the given settings panel.
    */
   public SettingItem(String anAttribute, int theSettingFlags, SettingsPanel aSettingsPanel)
   {
      settingFlags = theSettingFlags;
      settingsPanel = aSettingsPanel;
      settingsBean = aSettingsPanel;
      setAttribute(anAttribute);
      inputHeight = 1;
      // A SAMECELL item shares a grid cell with the item before it, so neither its caption nor its
      // input takes any grid width of its own.
      if (isSameCell())
      {
         captionWidth = 0;
         inputWidth = 0;
      }
      else
      {
         captionWidth = 1;
         inputWidth = 1;
      }
      // Must run after settingFlags is set, because the group and caption-alignment flags decide
      // which constraints are chosen.
      checkConstraints();
   }

   /** Construct a new SettingItem for the given attribute and flags.
    */
   public SettingItem(String anAttribute, int theSettingFlags)
   {
      settingFlags = theSettingFlags;
      setAttribute(anAttribute);
      inputHeight = 1;
      if (isSameCell())
      {
         captionWidth = 0;
         inputWidth = 0;
      }
      else
      {
         captionWidth = 1;
         inputWidth = 1;
      }
      checkConstraints();
   }

   /** Construct a new SettingItem for the given attribute whose
    *  settings bean is the settings-panel.
    */
   public SettingItem(String anAttribute, SettingsPanel aSettingsPanel)
   {
      settingsPanel = aSettingsPanel;
      settingsBean = aSettingsPanel;
      setAttribute(anAttribute);
      captionWidth = 1;
      inputHeight = 1;
      inputWidth = 1;
      checkConstraints();
   }

   /** Construct a new SettingItem for the given attribute.
    */
   public SettingItem(String anAttribute)
   {
      setAttribute(anAttribute);
      captionWidth = 1;
      inputHeight = 1;
      inputWidth = 1;
      checkConstraints();
   }

   /** Construct a caption-only SettingItem without a panel
    *  (used for the spacer items).
    */
   private SettingItem(int theSettingFlags, String aCaption)
   {
      // Called before anything else so the static defaults exist when checkConstraints() clones
      // them.
      setupDefaultConstraints();
      caption = aCaption;
      // CAPTIONONLY is always added here, so these items never take input, whatever flags are
      // passed.
      settingFlags = theSettingFlags | CAPTIONONLY;
      inputHeight = 1;
      if (isSameCell())
      {
         captionWidth = 0;
         inputWidth = 0;
      }
      else
      {
         captionWidth = 1;
         inputWidth = 1;
      }
      checkConstraints();
   }

   /** Convenience constructor which allows specifying settingFlags only.
    */
   protected SettingItem(int theSettingFlags)
   {
      // captionWidth, inputWidth and inputHeight stay 0 here, unlike in the other constructors.
      settingFlags = theSettingFlags;
      checkConstraints();
   }
   
   /** Convenience constructor which allows specifying settingFlags only.
    */
   public SettingItem(SettingsPanel aSettingPanel, int theSettingFlags)
   {
      settingsPanel = aSettingPanel;
      settingsBean = aSettingPanel;
      settingFlags = theSettingFlags;
      checkConstraints();
   }

   /** Convenience constructor which allows specifying caption only.
    */
   public SettingItem(SettingsPanel aSettingPanel, String aCaption)
   {
      this(aSettingPanel, aCaption, CAPTIONONLY, null);
   }

   /** Convenience constructor which allows specifying caption and
    *  settingFlags only.
    */
   public SettingItem(SettingsPanel aSettingPanel, String aCaption, int theSettingFlags)
   {
      // CAPTIONONLY is added to the given flags, so the item is always a plain label.
      this(aSettingPanel, aCaption, theSettingFlags | CAPTIONONLY, null);
   }

   /** Convenience constructor for a constant label.
    *  The given constraints are not used.
    */
   public SettingItem(SettingsPanel aSettingsPanel, String aCaption,
   int theSettingFlags, GridBagConstraints theConstraints)
   {
      // theConstraints is ignored; checkConstraints() fills both constraint sets from the
      // defaults.
      setupDefaultConstraints();
      settingsPanel = aSettingsPanel;
      settingsBean = aSettingsPanel;
      caption = aCaption;
      settingFlags = theSettingFlags | CAPTIONONLY;
      inputHeight = 1;
      if (isSameCell())
      {
         captionWidth = 0;
         inputWidth = 0;
      }
      else
      {
         captionWidth = 1;
         inputWidth = 1;
      }
      checkConstraints();
   }

   /** Convenience constructor when making a default item.
    */
   public SettingItem(SettingsPanel aSettingPanel, String anAttribute,
   String aCaption, Object aBean)
   {
      this(aSettingPanel, 0, anAttribute, aCaption, aBean, 
         0, 0, 0, null, null);
   }

   /** Convenience constructor when making a default item.
    */
   public SettingItem(SettingsPanel aSettingPanel, String anAttribute,
   String aCaption, Object aBean, int theSettingFlags)
   {
      this(aSettingPanel, 0, anAttribute, aCaption, aBean, 
         theSettingFlags, 0, 0, null, null);
   }

   /** Convenience constructor when making an item with a
    *  given number of input columns.
    */
   public SettingItem(SettingsPanel aSettingPanel, String anAttribute,
   String aCaption, Object aBean, int theSettingFlags,
   int theWidth)
   {
      this(aSettingPanel, 0, anAttribute, aCaption, aBean, 
         theSettingFlags, 0, theWidth, null, null);
   }

   /** Convenience constructor when making an item with a
    *  given number of input rows and columns.
    */
   public SettingItem(SettingsPanel aSettingPanel, String anAttribute,
   String aCaption, Object aBean, int theSettingFlags,
   int theHeight, int theWidth)
   {
      this(aSettingPanel, 0, anAttribute, aCaption, aBean, 
         theSettingFlags, theHeight, theWidth, null, null);
   }

   /** Convenience constructor when making an item with a
    *  given number of input columns and input constraints.
    */
   public SettingItem(SettingsPanel aSettingPanel, String anAttribute,
   String aCaption, Object aBean, int theSettingFlags,
   int theWidth, GridBagConstraints theInputConstraints)
   {
      this(aSettingPanel, 0, anAttribute, aCaption, aBean, 
         theSettingFlags, 0, theWidth, theInputConstraints, null);
   }

   /** Convenience constructor when making an item with
    *  given input constraints.
    */
   public SettingItem(SettingsPanel aSettingPanel, String anAttribute,
   String aCaption, Object aBean, int theSettingFlags,
   GridBagConstraints theInputConstraints)
   {
      this(aSettingPanel, 0, anAttribute, aCaption, aBean, 
         theSettingFlags, 0, 0, theInputConstraints, null);
   }
   
   /** Convenience constructor when making an item with caption
    *  using given column width.
    */
   public SettingItem(SettingsPanel aSettingPanel, String anAttribute,
   String aCaption, Object aBean, int theSettingFlags,
   int theWidth, GridBagConstraints theInputConstraints,
   GridBagConstraints theCaptionConstraints)
   {
      this(aSettingPanel, 0, anAttribute, aCaption, aBean, 
         theSettingFlags, 0, theWidth, theInputConstraints,
         theCaptionConstraints);
   }

   /** Convenience constructor when making an item with caption
    *  using given column width and rows.
    */
   public SettingItem(SettingsPanel aSettingPanel, String anAttribute,
   String aCaption, Object aBean, int theSettingFlags,
   int theHeight, int theWidth, GridBagConstraints theInputConstraints,
   GridBagConstraints theCaptionConstraints)
   {
      this(aSettingPanel, 0, anAttribute, aCaption, aBean, 
         theSettingFlags, theHeight, theWidth, theInputConstraints,
         theCaptionConstraints);
   }

   /** Convenience constructor when making an item with
    *  given input and caption constraints.
    */
   public SettingItem(SettingsPanel aSettingPanel, String anAttribute,
   String aCaption, Object aBean, int theSettingFlags,
   GridBagConstraints theInputConstraints, GridBagConstraints theCaptionConstraints)
   {
      this(aSettingPanel, 0, anAttribute, aCaption, aBean, 
         theSettingFlags, 0, 0, theInputConstraints, theCaptionConstraints);
   }

   /** Convenience constructor for a default group.
    */
   public SettingItem(SettingsPanel aSettingPanel, int theGroupNumber,
   String anAttribute, String aCaption, Object aBean)
   {
      this(aSettingPanel, theGroupNumber, anAttribute, aCaption, aBean, 
         0, 0, 0, null, null);
   }

   /** Convenience constructor for a group.
    */
   public SettingItem(SettingsPanel aSettingPanel, int theGroupNumber,
   String anAttribute, String aCaption, Object aBean, int theSettingFlags)
   {
      this(aSettingPanel, theGroupNumber, anAttribute, aCaption, aBean, 
         theSettingFlags, 0, 0, null, null);
   }
   
   
   /** Convenience constructor for a group with input columns.
    */
   public SettingItem(SettingsPanel aSettingPanel, int theGroupNumber,
   String anAttribute, String aCaption, Object aBean, int theSettingFlags,
   int theWidth)
   {
      this(aSettingPanel, theGroupNumber, anAttribute, aCaption, aBean, 
         theSettingFlags, 0, theWidth, null, null);
   }
   
   
   /** Convenience constructor for a group with input columns
    *  and input constraints.
    */
   public SettingItem(SettingsPanel aSettingPanel, int theGroupNumber,
   String anAttribute, String aCaption, Object aBean, int theSettingFlags,
   int theWidth, GridBagConstraints theInputConstraints)
   {
      this(aSettingPanel, theGroupNumber, anAttribute, aCaption, aBean, 
         theSettingFlags, 0, theWidth, theInputConstraints, null);
   }
   
   /** Convenience constructor for a group with input constraints.
    */
   public SettingItem(SettingsPanel aSettingPanel, int theGroupNumber,
   String anAttribute, String aCaption, Object aBean, int theSettingFlags,
   GridBagConstraints theInputConstraints)
   {
      this(aSettingPanel, theGroupNumber, anAttribute, aCaption, aBean, 
         theSettingFlags, 0, 0, theInputConstraints, null);
   }
   
   /** Constructs a new setting item.
    */
   public SettingItem(SettingsPanel aSettingPanel, int theGroupNumber,
   String anAttribute, String aCaption, Object aBean, int theSettingFlags,
   int theHeight, int theWidth, GridBagConstraints theInputConstraints,
   GridBagConstraints theCaptionConstraints)
   {
      settingsPanel = aSettingPanel;
      groupNumber = theGroupNumber;
      // The attribute is the suffix of the bean's accessor names: attribute "Name" looks up
      // isName/getName and setName.
      attribute = anAttribute;
      caption = aCaption;
      bean = aBean;
      settingsBean = aSettingPanel;
      settingFlags = theSettingFlags;
      // A height or width of 0 is passed by the shorter constructors.
      inputRows = theHeight;
      inputColumns = theWidth;
      inputConstraints = theInputConstraints;
      captionConstraints = theCaptionConstraints;
      inputHeight = 1;
      if (isSameCell())
      {
         captionWidth = 0;
         inputWidth = 0;
      }
      else
      {
         captionWidth = 1;
         inputWidth = 1;
      }
      checkConstraints();
   }
   
   
   /**
    * Fills any missing constraints from the shared defaults, then applies group spacing. Each
    * constraints object is cloned before it is changed, so neither the shared defaults nor
    * constraints passed in by the caller are altered.
    */
   private void checkConstraints()
   {
      setupDefaultConstraints();
      if (inputConstraints == null)
      {
         inputConstraints = (GridBagConstraints)defaultConstraints.clone();
      }
      if (captionConstraints == null)
      {
         // Only a caption that is right-aligned and not RIGHTCAPTION gets the EAST-anchored
         // defaults; every other caption is anchored WEST.
         if (!isRightCaption() && isRightAlignCaption())
         {
            captionConstraints = (GridBagConstraints)defaultConstraints2.clone();
         }
         else
         {
            captionConstraints = (GridBagConstraints)defaultConstraints.clone();
         }
      }
      // A group start takes its top and bottom insets from groupStartInsets (10 and 0) but keeps
      // its own left and right insets, which gives extra space above the item.
      if (isGroupStart())
      {
         // Cloned again because inputConstraints may be a caller's object or the result of an
         // earlier run of this method.
         inputConstraints = (GridBagConstraints)inputConstraints.clone();
         Insets newInsets = (Insets)SettingItem.groupStartInsets.clone();
         newInsets.left = inputConstraints.insets.left;
         newInsets.right = inputConstraints.insets.right;
         inputConstraints.insets = newInsets;
         captionConstraints = (GridBagConstraints)captionConstraints.clone();
         newInsets = (Insets)SettingItem.groupStartInsets.clone();
         newInsets.left = captionConstraints.insets.left;
         newInsets.right = captionConstraints.insets.right;
         captionConstraints.insets = newInsets;
      }
      // Checked after the start case, so an item flagged as both start and end ends up with top 0
      // and bottom 10; the end insets replace the start insets.
      if (isGroupEnd())
      {
         inputConstraints = (GridBagConstraints)inputConstraints.clone();
         Insets newInsets = (Insets)SettingItem.groupEndInsets.clone();
         newInsets.left = inputConstraints.insets.left;
         newInsets.right = inputConstraints.insets.right;
         inputConstraints.insets = newInsets;
         captionConstraints = (GridBagConstraints)captionConstraints.clone();
         newInsets = (Insets)SettingItem.groupEndInsets.clone();
         newInsets.left = captionConstraints.insets.left;
         newInsets.right = captionConstraints.insets.right;
         captionConstraints.insets = newInsets;
      }
   }
   
   
   /** This item has the BOLDFONT flag.
    */
   public final boolean isBold()
   {
      return ((settingFlags & BOLDFONT) != 0);
   }

   /** This item has the BOXONLY flag.
    */
   public final boolean isBoxItem()
   {
      return ((settingFlags & BOXONLY) != 0);
   }

   /** This item is strictly for display -- it does NOT correspond
    *  to any data and will not allow input.
    */
   public final boolean isCaptionOnly()
   {
      // Caption-only items have no input; every caption-only constructor sets this flag itself.
      return ((settingFlags & CAPTIONONLY) != 0);
   }

   /** This item is the chained item of another item.
    */
   public final boolean isChainedItem()
   {
      return (chainedParent != null);
   }

   /** TRUE if this item has the CHOICESELECTION flag.
    */
   public final boolean isChoiceSelection()
   {
      return ((settingFlags & CHOICESELECTION) != 0);
   }

   /** TRUE if this item has the COLORSELECTION flag.
    */
   public final boolean isColorSelection()
   {
      return ((settingFlags & COLORSELECTION) != 0);
   }

   /** TRUE if this item has the DIRSELECTION flag.
    */
   public final boolean isDirSelection()
   {
      return ((settingFlags & DIRSELECTION) != 0);
   }

   /** TRUE if this item has the FILESELECTION flag.
    */
   public final boolean isFileSelection()
   {
      return ((settingFlags & FILESELECTION) != 0);
   }

   /** TRUE if this item has the FOLDERSELECTION flag.
    */
   public final boolean isFolderSelection()
   {
      return ((settingFlags & FOLDERSELECTION) != 0);
   }

   /** TRUE if this item has the FONTSELECTION flag.
    */
   public final boolean isFontSelection()
   {
      return ((settingFlags & FONTSELECTION) != 0);
   }

   /** If this setting-item is first in a group (section of settings
    *  more related to each other than items outside the group),
    *  then there will be extra space above this item.
    */
   public final boolean isGroupStart()
   {
      return ((settingFlags & SettingItem.GROUPSTART) != 0);
   }

   /** If this setting-item is last in a group (section of settings
    *  more related to each other than items outside the group),
    *  then there will be extra space below this item.
    */
   public final boolean isGroupEnd()
   {
      return ((settingFlags & SettingItem.GROUPEND) != 0);
   }

   /** This item has the ITALICFONT flag.
    */
   public final boolean isItalic()
   {
      return ((settingFlags & ITALICFONT) != 0);
   }

   /** This item has the HEADINGFONT flag.
    */
   public final boolean isHeading()
   {
      return ((settingFlags & HEADINGFONT) != 0);
   }
   
   /** TRUE if this item has the LISTSELECTION flag.
    */
   public final boolean isListSelection()
   {
      return ((settingFlags & LISTSELECTION) != 0);
   }

   /** This item has the MERGECAPTION flag.
    */
   public final boolean isMergeCaption()
   {
      return ((settingFlags & MERGECAPTION) != 0);
   }
   
   /** This item has a new value that differs from its
    *  starting value or its previous value, or a new value
    *  where there was no starting value.
    */
   public final boolean isModified()
   {
      // Example: starting "a", previous "a", new "b" counts as modified, and new "a" does not. If
      // setValue() was called only once, previousValue is null, so newValue.equals(previousValue)
      // is false and any non-null new value counts as modified. The NULL_VALUE sentinel also
      // counts as a new value here.
      if (startingValue != null 
      && newValue != null
      && (!newValue.equals(startingValue)
         || !newValue.equals(previousValue)))
      {
         return true;
      }
      // When there was no starting value, any call to setValue(), including setValue(null), marks
      // the item as modified.
      if (startingValue == null && newValue != null)
      {
         return true;
      }
      return false;
   }
   
   /** TRUE if this item has the OVERRIDEGRID flag.
    */
   public final boolean isOverrideGrid()
   {
      return ((settingFlags & OVERRIDEGRID) != 0);
   }

   /** TRUE if this item has the PASSWORD flag.
    */
   public final boolean isPassword()
   {
      return ((settingFlags & PASSWORD) != 0);
   }

   /** TRUE if this item has the READONLY flag.
    */
   public final boolean isReadOnly()
   {
      return ((settingFlags & READONLY) != 0);
   }

   /** The caption on this item will be right-aligned.
    */
   public final boolean isRightAlignCaption()
   {
      return ((settingFlags & RIGHTALIGNCAPTION) != 0);
   }

   /** This item has the RIGHTCAPTION flag.
    */
   public final boolean isRightCaption()
   {
      return ((settingFlags & RIGHTCAPTION) != 0);
   }

   /** This item shares a cell with another item; its caption
    *  and input get no grid width of their own.
    */
   public final boolean isSameCell()
   {
      return ((settingFlags & SAMECELL) != 0);
   }

   /** This item has the SAMEROW flag.
    */
   public final boolean isSameRow()
   {
      return ((settingFlags & SAMEROW) != 0);
   }
   
   /** This item is a spacer item for formatting and location
    *  and does not have any bean-specific behavior.
    */
   public final boolean isSpacerItem()
   {
      return ((settingFlags & SPACER) != 0);
   }

   /** TRUE if this item has the TEXTAREA flag.
    */
   public final boolean isTextArea()
   {
      return ((settingFlags & TEXTAREA) != 0);
   }

   /** Specifies the settingFlags on this SettingItem.
    */
   public final SettingItem setSettingFlags(int newSettingFlags)
   {
      // Replaces every flag, including CAPTIONONLY. The constraints and widths chosen from the old
      // flags are not recomputed.
      settingFlags = newSettingFlags;
      return this;
   }

   public final String getAttribute()
   {
      return attribute;
   }

   public final Object getBean()
   {
      return bean;
   }

   public final String getCaption()
   {
      return caption;
   }

   public final GridBagConstraints getCaptionConstraints()
   {
      // captionWidth is written into the stored constraints on each call, so setCaptionWidth()
      // takes effect without rebuilding the constraints; the returned object is the item's own,
      // not a copy.
      if (captionConstraints != null)
      {
         captionConstraints.gridwidth = captionWidth;
      }
      return captionConstraints;
   }

   public final Component getCaptionLabel()
   {
      return captionLabel;
   }

   public final int getCaptionWidth()
   {
      return captionWidth;
   }

   /** Returns the item chained to this one, if any.
    */
   public final SettingItem getChainedItem()
   {
      return chainedItem;
   }

   public final ChoiceList getChoiceList()
   {
      return choiceList;
   }
   
   public final SettingItem setChoiceList(ChoiceList theGivenChoiceList)
   {
      choiceList = theGivenChoiceList;
      return this;
   }

   public final String getDataType()
   {
      return dataType;
   }

   public final GridBagConstraints getInputConstraints()
   {
      // inputHeight and inputWidth are copied into the stored constraints on each call, the same
      // way as the caption width.
      if (inputConstraints != null)
      {
         inputConstraints.gridheight = inputHeight;
         inputConstraints.gridwidth = inputWidth;
      }
      return inputConstraints;
   }

   public final Component getInputField()
   {
      return inputField;
   }

   public final int getInputColumns()
   {
      return inputColumns;
   }

   public final int getInputRows()
   {
      return inputRows;
   }

   public final int getInputHeight()
   {
      return inputHeight;
   }

   public final int getInputWidth()
   {
      return inputWidth;
   }

   /** Returns the object (normally the settings-panel) that is
    *  searched for getters and setters not found on the bean.
    */
   public final Object getSettingsBean()
   {
      return settingsBean;
   }
   
   /** Looks up the "stateChange" + attribute method on the settings
    *  bean, taking either no parameters or a SettingItem, and keeps
    *  it once found.
    */
   public final Method getStateChangeMethod()
   {
      // Once a method has been found, later calls return it without a new reflective lookup.
      if (stateChangeMethod != null)
      {
         if (stateChangeMethod == NULL_METHOD)
         {
            return null;
         }
         return stateChangeMethod;
      }
      // For example, attribute "Font" looks for stateChangeFont() and then
      // stateChangeFont(SettingItem) on the settings bean, never on the bean.
      String scName = "stateChange" + attribute;
      Class panelBean = settingsBean.getClass();
      Method scMethod = null;
      try
      {
         // The no-argument form is tried first, so it wins when both forms exist.
         scMethod = panelBean.getMethod(scName, (Class[]) null);
         setStateChangeMethod(scMethod);
      }
      catch (NoSuchMethodException noMethod)
      {
         try
         {
            Class[] parms = new Class[1];
            parms[0] = SettingItem.class;
            scMethod = panelBean.getMethod(scName, parms);
            setStateChangeMethod(scMethod);
         }
         catch (NoSuchMethodException nofail)
         {
            // A missing stateChange method is normal, so it is only reported in development
            // builds.
            if (Version.isDevelopment())
            {
               log.warn("cannot find method " + scName);
            }
         }
      }
      catch (Throwable tossed)
      {
         log.error("Error reflecting getStateChangeMethod '" 
            + attribute  + "', error is: " + tossed, tossed);
      }
      if (scMethod == null)
      {
         stateChangeMethod = NULL_METHOD;
      }
      return scMethod;
   }

   public final SettingsPanel getSettingsPanel()
   {
      return settingsPanel;
   }

   public final SettingItem setAttribute(String newAttribute)
   {
      attribute = newAttribute;
      return this;
   }

   public final SettingItem setBean(Object newBean)
   {
      bean = newBean;
      return this;
   }

   public final SettingItem setCaption(String newCaption)
   {
      caption = newCaption;
      return this;
   }

   public final SettingItem setCaptionConstraints(
   GridBagConstraints newCaptionConstraints)
   {
      captionConstraints = newCaptionConstraints;
      checkConstraints();
      return this;
   }

   public final SettingItem setCaptionLabel(Component newLabel)
   {
      captionLabel = newLabel;
      return this;
   }

   public final SettingItem setCaptionWidth(int newWidth)
   {
      captionWidth = newWidth;
      return this;
   }

   public final SettingItem setChainedItem(SettingItem newItem)
   {
      // Clears the back link on the old child before linking the new one, so an item is never
      // listed as the child of two parents.
      if (chainedItem != null)
      {
         chainedItem.chainedParent = null;
      }
      chainedItem = newItem;
      if (chainedItem != null)
      {
         chainedItem.chainedParent = this;
      }
      return this;
   }
   
   
   public final SettingItem setDataType(String newDataType)
   {
      dataType = newDataType;
      return this;
   }

   public final SettingItem setInputField(Component newComponent)
   {
      inputField = newComponent;
      return this;
   }

   public final SettingItem setInputConstraints(
   GridBagConstraints newInputConstraints)
   {
      // A null argument falls back to the shared defaults; checkConstraints() then runs on them.
      if (newInputConstraints == null)
      {
         inputConstraints = defaultConstraints;
      }
      else
      {
         inputConstraints = newInputConstraints;
      }
      checkConstraints();
      return this;
   }

   public final SettingItem setInputColumns(int newWidth)
   {
      inputColumns = newWidth;
      return this;
   }

   public final SettingItem setInputRows(int newHeight)
   {
      inputRows = newHeight;
      return this;
   }

   public final SettingItem setInputHeight(int newHeight)
   {
      inputHeight = newHeight;
      return this;
   }

   public final SettingItem setInputWidth(int newWidth)
   {
      inputWidth = newWidth;
      return this;
   }

   public final SettingItem setSettingsBean(Object newBean)
   {
      settingsBean = newBean;
      return this;
   }

   public final SettingItem setStateChangeMethod(Method newMethod)
   {
      stateChangeMethod = newMethod;
      return this;
   }

   public final SettingItem setSettingsPanel(SettingsPanel newPanel)
   {
      settingsPanel = newPanel;
      settingsBean = newPanel;
      return this;
   }
   
   public final int getGroupNumber()
   {
      return groupNumber;
   }
   
   public final SettingItem setGroupNumber(int newGroupNumber)
   {
      groupNumber = newGroupNumber;
      return this;
   }
   
   public final Object getPreviousValue()
   {
      return previousValue;
   }
   
   public final Object getStartingValue()
   {
      return startingValue;
   }
   
   /** Sets the starting value for this setting.
    */
   public final SettingItem setStartingValue(Object startingValue)
   {
      this.startingValue = startingValue;
      return this;
   }
   
   /** Sets the starting value for this setting, when the
    *  setting is a ChoiceList setting. This selects the given
    *  index in the ChoiceList and saves it as an Integer object;
    *  without a ChoiceList nothing is changed.
    */
   public final SettingItem setStartingValue(int startingValue)
   {
      // Without a ChoiceList, both the selection and the stored starting value are left unchanged.
      ChoiceList choices = getChoiceList();
      if (choices != null)
      {
         choices.select(startingValue);
         // Stored as an Integer, so a later commit looks for a setter that takes an int.
         this.startingValue = Integer.valueOf(startingValue);
      }
      return this;
   }

   /** Gets the new value, if one was set, otherwise the value
    *  read from the bean (or the settings bean).  If nothing can
    *  be read, an empty string is returned, except for choice,
    *  font and color settings, which return null.
    */
   public Object getValue()
   {
      // A pending value set by setValue() takes priority over the bean, so the panel shows unsaved
      // edits.
      if (newValue != null)
      {
         if (newValue == NULL_VALUE)
         {
            return null;
         }
         return newValue;
      }
      // The getter is looked up only once, but the lookup is repeated while none is found, for
      // example when there is no bean.
      if (getMethod == null)
      {
         getMethod = getValueMethod();
      }
      // getOnSettingsBean is set during the getter lookup, so it must be read after
      // getValueMethod() has run.
      Object rValue = getValueViaMethod(
         (getOnSettingsBean
         ? settingsBean
         : bean), getMethod);
      if (rValue != null)
      {
         return rValue;
      }
      // A missing value becomes "" so text fields always get a string. Choice, font and color
      // settings get null, so callers can tell that nothing was selected.
      return (choiceList == null && !this.isFontSelection()
         && !this.isColorSelection())
         ? ""
         : null;
   }
   
   /**
    * Reflection and getter exceptions are logged and give null, so getValue() goes on to its
    * fallback value.
    */
   private Object getValueViaMethod(Object bean, Method getterMethod)
   {
      Object returnValue = null;
      if (getterMethod != null)
      {
         try
         {
            returnValue = getterMethod.invoke(bean, (Object[]) null);
         }
         catch (InvocationTargetException ex)
         {
            log.error("getValueViaMethod error " + ex, ex);
            log.error("getValueViaMethod real error at:",
               ex.getTargetException());
         }
         catch (Throwable t)
         {
            log.error("getValueViaMethod unexpected error for "
               + attribute + " : " + t, t);
         }
      }
      return returnValue;
   }


   /** Sets the value, which is the UPDATED setting, not
    *  the bean-stored value.  It is written to the bean
    *  by commitValue().
    *  @param newValue the new value; font settings only take a
    *     Font and color settings only take a ColorPair. A null
    *     value is kept as an explicit null.
    */
   public SettingItem setValue(Object newValue)
   {
      // Recorded before the type check, so a font or color setting given a value of the wrong type
      // keeps its newValue, but previousValue still becomes that value.
      previousValue = this.newValue;
      if (newValue != null)
      {
         if (isFontSelection())
         {
            if (newValue instanceof Font)
            {
               this.newValue = newValue;
            }
         }
         else if (isColorSelection())
         {
            if (newValue instanceof ColorPair)
            {
               this.newValue = newValue;
            }
         }
         else
         {
            this.newValue = newValue;
         }
      }
      else
      {
         // Stored as the sentinel so the item is marked as set, and commitValue() will write a
         // null to the bean.
         this.newValue = NULL_VALUE;
      }
      return this;
   }

/** *******************************************************************
 *                      BEAN INTERFACE
 ********************************************************************* */
   public final void commitValue()
   {
      // Nothing is written when setValue() was never called; the bean keeps its own value.
      if (newValue != null)
      {
         Method setMethod = getValueMethodSet();
         if (setMethod != null)
         {
            // The sentinel is turned back into a real null before it is passed to the setter.
            Object[] arg = {(newValue == NULL_VALUE ? null : newValue)};
            try
            {
               // Invokes on the same object where getValueMethodSet() found the setter.
               setMethod.invoke(setOnSettingsBean
                  ? settingsBean
                  : bean, arg);
            }
            catch (InvocationTargetException ex)
            {
               // Failures are logged and not rethrown, so committing one item cannot stop the
               // others from being committed.
               log.error("commitValue invocation error updating "
                  + attribute + " : " + ex, ex);
               log.error("commitValue real error at:",
                  ex.getTargetException());
            }
            catch (Throwable t)
            {
               log.error("commitValue unexpected error updating " 
                  + attribute + " : " + t, t);
            }
         }
      }
   }

   /** @return the "is" or "get" method that is used to retrieve
    *  the value for this attribute from the bean.
    */
   public final Method getValueMethod()
   {
      return getValueMethod(null, false);
   }

   /** @return the method that is used to retrieve the value
    *  for this attribute (plus the optional suffix) from the bean.
    */
   public final Method getValueMethod(String nameSuffix, boolean isOptional)
   {
      // Without a bean there is no lookup at all, even if the settings bean has the getter.
      if (this.bean == null)
      {
         return null;
      }
      // The "is" lookup is always optional, so a missing isX is silent and "get" is tried next;
      // only a missing getX is logged, unless isOptional is set.
      Method result = getValueMethod("is", nameSuffix, true);
      if (result == null)
      {
         result = getValueMethod("get", nameSuffix, isOptional);
      }
      if (result == null && Version.isDevelopment())
      {
         log.warn("Failed to get method for " + nameSuffix);
      }
      return result;
   }
   private final Method getValueMethod(String prefix,
   String nameSuffix, boolean isOptional)
   {
      // Assigns the getMethod field as a side effect, as well as returning the method.
      Class beanClass = this.bean.getClass();
      String getName = prefix + this.attribute;
      if (nameSuffix != null)
      {
         getName += nameSuffix;
      }
      if (log.isDebugEnabled())
      {
         log.debug("getValueMethod looking up the method named " + getName);
      }
      try
      {
         getMethod = beanClass.getMethod(getName, (Class[]) null);
      }
      catch (NoSuchMethodException nsme)
      {
         try
         {
            // Falls back to the settings bean when the bean has no such method. getOnSettingsBean
            // is set but never cleared, so later getValue() calls invoke the getter on the
            // settings bean.
            Class panelBean = settingsBean.getClass();
            getMethod = panelBean.getMethod(getName, (Class[]) null);
            getOnSettingsBean = true;
         }
         catch (Throwable t)
         {
            if (!isOptional)
            {
               log.error("Error in getValueMethod/onSettingsBean '" + getName 
                  + "', error is: " + t, t);
            }
            return null;
         }
      }
      catch (Throwable tossed)
      {
         if (!isOptional)
         {
            log.error("Error in getValueMethod '" + getName 
               + "', error is: " + tossed, tossed);
         }
         return null;
      }
      return getMethod;
   }

   /** @return the method that is used to save the value for this
    *  attribute back to the bean.
    */
   public final Method getValueMethodSet()
   {
      // With no new value there is nothing to commit, and no parameter type to search for.
      if (this.bean == null || newValue == null)
      {
         return null;
      }
      // The setter is cached from the first lookup. Its parameter type comes from the first
      // committed value's class (or the getter's return type for a null), so a later value of
      // another class reuses the same method.
      if (setMethod != null)
      {
         return setMethod;
      }
      Class beanClass = this.bean.getClass();
      String setName = "set" + this.attribute;
      Class[] parms = new Class[1];
      // The exact runtime class is used: a setter declared with a supertype or an interface
      // parameter is not found.
      parms[0] = newValue.getClass();
      // Boolean and Integer values are matched to setters taking boolean and int, for example
      // setVisible(boolean) rather than setVisible(Boolean).
      if (newValue instanceof Boolean)
      {
         parms[0] = boolean.class;
      }
      else if (newValue instanceof Integer)
      {
         parms[0] = int.class;
      }
      else if (newValue == NULL_VALUE)
      {
         // A null has no class of its own, so the getter's return type is used instead.
         Method getter = getValueMethod();
         if (getter != null)
         {
            parms[0] = getter.getReturnType();
         }
      }
      try
      {
         setMethod = beanClass.getMethod(setName, parms);
      }
      catch (NoSuchMethodException nsme)
      {
         try
         {
            // Same fallback as for getters: setOnSettingsBean then sends commitValue() to the
            // settings bean.
            Class panelBean = settingsBean.getClass();
            setMethod = panelBean.getMethod(setName, parms);
            setOnSettingsBean = true;
         }
         catch (Throwable t)
         {
            log.error("Error in getValueMethodSet/onSettingsBean '" + setName 
               + "', error is: " + t, t);
            return null;
         }
      }
      catch (Throwable tossed)
      {
         log.error("Error in getValueMethodSet '" + setName 
            + "', error is: " + tossed, tossed);
         return null;
      }
      return setMethod;
   }
   
   
   private void setupDefaultConstraints()
   {
      // Runs once; the first caller builds the shared defaults from StandardDialog's defaults.
      // Both constraint sets are taken from separate getDefaultConstraints() calls before their
      // anchors are changed to WEST and EAST.
      if (defaultConstraints == null)
      {
         defaultConstraints = StandardDialog.getDefaultConstraints();
         defaultConstraints.anchor = GridBagConstraints.WEST;
         defaultConstraints.fill = GridBagConstraints.NONE;
         defaultConstraints2 = StandardDialog.getDefaultConstraints();
         defaultConstraints2.anchor = GridBagConstraints.EAST;
         defaultConstraints2.fill = GridBagConstraints.NONE;
         // Group spacing of 10 goes only above a group start and only below a group end; the left
         // and right insets match the defaults.
         groupStartInsets = new Insets(10,
            defaultConstraints.insets.left, 0, defaultConstraints.insets.right);
         groupEndInsets = new Insets(0,
            defaultConstraints.insets.left, 10, defaultConstraints.insets.right);
      }
   }

}
