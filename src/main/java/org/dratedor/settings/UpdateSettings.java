/*
 * Builds the settings panel for backup and update-check scheduling, binding its list and checkbox
 * items either to the SystemSettings store or to this panel's own bean methods. initPanel builds
 * the localized choice arrays, lays out the items and hands them to the dialog. It then sets each
 * frequency list's starting position from the stored interval. The setters turn a chosen list
 * position back into an UpdateCycles value, so the array order, the starting values and the
 * setters must stay in step. commitPanel then copies both stored intervals onto the object
 * returned by jstreet.getInstance().getCheck4Updates().
 */
package org.dratedor.settings;

import dalviro.mailer.jstreet;

import java.awt.GridBagConstraints;
import java.beans.PropertyVetoException;

import org.dratedor.util.SystemSettings;

//============================================================
public class UpdateSettings extends SettingsPanel
//============================================================
{
  // BackupFrequency
  private static String[] backupFreqs;
  /**
   * Kept so initPanel can set its starting value after the item list is built.
   */
  private SettingItem backupFrequency;
  
    // UpdateFrequency
    private static String[] updateFreqs;
    private SettingItem updateFrequency;

//-------------------------------------------------
  public UpdateSettings( ChangeSettingsDialog dialog )
//-------------------------------------------------
  {
    super( "auto.updates", dialog );
  } // UpdateSettings( ChangeSettingsDialog )
  
  //-------------------------------------------------
  public void initPanel()
  //-------------------------------------------------
  {
    dialog.getGroupKey();
    dialog.getGroupKey();
    backupFreqs =
      new String[]
      {
      rm.getString( "backup.never" ),
      rm.getString( "backup.every.hour" ),
      rm.getString( "backup.every.day" ),
      rm.getString( "backup.every.week" ),
      rm.getString( "backup.every.month" ),
      rm.getString( "backup.on.exit" )
    };
    
    updateFreqs = new String [] {
      rm.getString("update.never"),
      rm.getString("update.on.startup"),
      rm.getString("update.every.day"),
      rm.getString("update.every.week"),
      rm.getString("update.every.month")
     };
      
    // Clones the standard constraints so that setting fill to HORIZONTAL affects only the
    // directory item below and leaves GBC_StandardInput itself unchanged.
    GridBagConstraints myGbc = (GridBagConstraints)GBC_StandardInput.clone();
    myGbc.fill = GridBagConstraints.HORIZONTAL;

    // Items bound with setBean(this) go through this panel's getters and setters, while those
    // bound to systemSettings use the stored settings object directly.
    optionSettings = new SettingItem[]
    {
      // backup section
      new SettingItemCaption( this, rm.getString("backup.options"), 8388736 ),
      backupFrequency = new SettingItem( "BackupFrequency", 8, this ).setBean( this),
      
      new SettingItemCaption( this, rm.getString("backup.default.folder"), 8388608 ),
      
      new SettingItemDirectory(this,  "BackupFolder", rm.getString("select"), "BackupFolder", rm.getString("backup.default.folder"), systemSettings, 264, 30, myGbc ),

      new SettingItem( "BackupAllData", 8, this ).setBean( systemSettings ).setCaption( rm.getString( "backup.all.data" ) ),
      new SettingItem( "BackupUnique", 8, this ).setBean( this ).setCaption( rm.getString( "backup.same.file" ) ),
      
      new SettingItemBox( this, 0, 0, 2, 8 ),

      // update section
      new SettingItemCaption( this, "" ),
      new SettingItemCaption( this, rm.getString("check.updates"), 8388736 ),
      updateFrequency = new SettingItem( "UpdateFrequency", 8, this).setBean( this ),  
      new SettingItem( "UseCIBuilds", 8, this ).setBean( systemSettings ).setCaption( rm.getString( "use.dev.builds" ) ),
      new SettingItem( "BackupFirst", 264, this ).setBean( systemSettings ).setCaption( rm.getString("update.do.backup"))
    ,      new SettingItemBox( this, 0, 8, 1, 6 )
    ,      new SettingItemCaption( this, "" )
    };  
    
    dialog.setupSettings( this, optionSettings );
    
    
    // Maps the stored interval to its position in backupFreqs; for example EVERY_WEEK gives 3, the
    // fourth entry, and NEVER or any interval without a case of its own gives 0.
    switch (systemSettings.getBackupInterval())
    {
        case EVERY_HOUR:
            backupFrequency.setStartingValue(1);
            break;
        case EVERY_DAY:
            backupFrequency.setStartingValue(2);
            break;
        case EVERY_WEEK:
            backupFrequency.setStartingValue(3);
            break;
        case EVERY_MONTH:
            backupFrequency.setStartingValue(4);
            break;
        case ON_EXIT:
            backupFrequency.setStartingValue(5);
            break;
        default: //NEVER
            backupFrequency.setStartingValue(0);
    }
    // Same mapping for the update list, whose positions differ from the backup list because it has
    // no hourly entry: ON_STARTUP is 1 and EVERY_DAY is 2, and an interval this list cannot show,
    // such as EVERY_HOUR or ON_EXIT, falls to 0 like NEVER.
    switch(systemSettings.getCheckInterval())
    {
        case EVERY_DAY:
            updateFrequency.setStartingValue(2);
            break;
        case EVERY_WEEK:
            updateFrequency.setStartingValue(3);
            break;  
        case EVERY_MONTH:
            updateFrequency.setStartingValue(4);
            break;
        case ON_STARTUP:
            updateFrequency.setStartingValue(1);
            break;
        default: //NEVER
            updateFrequency.setStartingValue(0);
            break;
    }
  } // initPanel
  
  public String[] getBackupFrequency(){
      return backupFreqs;
  }
  /**
   * Receives a list position and stores the matching interval; any value outside 1 to 5, including
   * 0 or -1, stores NEVER.
   */
  public void setBackupFrequency( int value )
  {
    switch( value ){
        case 1:
            systemSettings.setBackupInterval(SystemSettings.UpdateCycles.EVERY_HOUR);
            break;
        case 2:
            systemSettings.setBackupInterval(SystemSettings.UpdateCycles.EVERY_DAY);
            break;
        case 3:
            systemSettings.setBackupInterval(SystemSettings.UpdateCycles.EVERY_WEEK);
            break;
        case 4:
            systemSettings.setBackupInterval(SystemSettings.UpdateCycles.EVERY_MONTH);
            break;
        case 5:
            systemSettings.setBackupInterval(SystemSettings.UpdateCycles.ON_EXIT);
            break;
        default:
            systemSettings.setBackupInterval(SystemSettings.UpdateCycles.NEVER);
    }
  }
  
  /**
   * The box shows the inverse of the stored backup-unique flag, and setBackupUnique stores the
   * inverse again, so ticking the box stores false and clearing it stores true.
   */
  public boolean getBackupUnique() {return(!systemSettings.getBackupUnique());}
  public void setBackupUnique( boolean newMode )
  {
    systemSettings.setBackupUnique( !newMode );
  }
  
  
  public String[] getUpdateFrequency()
  {
      return updateFreqs;
  }
  
  /**
   * Positions follow updateFreqs: 1 stores ON_STARTUP, 2 to 4 store the daily, weekly and monthly
   * cycles, and any other value stores NEVER.
   */
  public void setUpdateFrequency( int value )
  {
       switch (value){
           case 1:
               systemSettings.setCheckInterval(SystemSettings.UpdateCycles.ON_STARTUP);
               break;
           case 2:
               systemSettings.setCheckInterval(SystemSettings.UpdateCycles.EVERY_DAY);
               break;
           case 3:
               systemSettings.setCheckInterval(SystemSettings.UpdateCycles.EVERY_WEEK);
               break;
           case 4:
               systemSettings.setCheckInterval(SystemSettings.UpdateCycles.EVERY_MONTH);
               break;
           default:
               systemSettings.setCheckInterval(SystemSettings.UpdateCycles.NEVER);
               
       }
  }
  /**
   * Runs only when isInitialized() is true, and then copies both intervals, as the setters already
   * wrote them to systemSettings, onto the check-for-updates object.
   */
  protected void commitPanel() throws PropertyVetoException
  {
      if(isInitialized()){
          jstreet pbm = jstreet.getInstance();
          pbm.getCheck4Updates().setCheckInterval(systemSettings.getCheckInterval());
          pbm.getCheck4Updates().setBackupInterval(systemSettings.getBackupInterval());
      }
  } // commitPanel
      
  
} // UpdateSettings
