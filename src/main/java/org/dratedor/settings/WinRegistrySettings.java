/*
 * Lays out a panel of eight localized caption lines plus further items, and offers two actions
 * that call the Windows helper with jstreet.SystemDirectory. actionAddPBM runs the registry setup
 * and then enables the set-default item. actionRegPBM tries to make the program the default and
 * re-enables the add item if that fails, so the two are meant to run in that order. Both find
 * their items by the fixed positions REGADD and REGDEFAULT in optionSettings.
 */
package org.dratedor.settings;

import dalviro.mailer.jstreet;

import java.awt.Button;

import org.apache.log4j.Logger;
import org.dratedor.windows.Windows;

//============================================================
public class WinRegistrySettings extends SettingsPanel
//============================================================
{
    private static Logger log = Logger.getLogger(WinRegistrySettings.class.getName() );
//-------------------------------------------------
  public WinRegistrySettings( ChangeSettingsDialog dialog )
//-------------------------------------------------
  {
    super( "win.reg", dialog );
  } // WinRegistrySettings( ChangeSettingsDialog )
  
  //-------------------------------------------------
  public void initPanel()
  //-------------------------------------------------
  {
    optionSettings = new SettingItem[]
    {
        new SettingItemCaption( this, rm.getString( "win.reg.1" ), 2097152 )
    ,   new SettingItemCaption( this, rm.getString( "win.reg.2" ), 2097152 )
    ,   new SettingItemCaption( this, rm.getString( "win.reg.3" ), 2097152 )
    ,   new SettingItemCaption( this, rm.getString( "win.reg.4" ), 2097152 )
    ,   new SettingItemCaption( this, rm.getString( "win.reg.5" ), 2097152 )
    ,   new SettingItemCaption( this, rm.getString( "win.reg.6" ), 2097152 )
    ,   new SettingItemCaption( this, rm.getString( "win.reg.7" ), 2097152 )
    ,   new SettingItemCaption( this, rm.getString( "win.reg.8" ), 2097152 )
    ,   new SettingItem( this, "" )
    ,   new SettingItemCaption( this, "Use the pbmreg.rex exec for this", 2097152 ) 
    };
    
    
    // Only the first eight entries, the win.reg.1 to win.reg.8 captions, get a caption width of 2;
    // the later items keep their own width.
    for( int index = 0; index < 8; index ++ )
    {
      SettingItem item = optionSettings[ index ];
      item.setCaptionWidth( 2 );
    } // for each item
    
    dialog.setupSettings( this, optionSettings );
    
  } // initPanel
  
  // REGADD
//-------------------------------------------------
// register Dratedor with the PBM directory as arg
public void actionAddPBM()
//-------------------------------------------------
{
    try {
        Windows.setupRegistry(jstreet.SystemDirectory);
        // After setupRegistry returns, this disables the add item, relabels the set-default item's
        // caption button and enables it, leaving making the program the default as the next step.
        dialog.enableDisableItem( optionSettings[ REGADD ], false );
        Button setDefaultButton = (Button)optionSettings[REGDEFAULT].getCaptionLabel();
        setDefaultButton.setLabel( rm.getString( "win.reg.mkdef" ) );
        dialog.enableDisableItem( optionSettings[ REGDEFAULT ], true );
    } catch ( RuntimeException t ) {
         log.error("actionAddPBM error " + t, t );
    } // catch
    
} // actionAddPBM
  
  // REGDEFAULT
//-------------------------------------------------
public void actionRegPBM()
//-------------------------------------------------
{
    // The default-setting call reports success as a boolean rather than throwing; on failure the
    // set-default label shows the error text and the add item is enabled again so the setup can be
    // repeated.
    boolean ok = Windows.setDratedorAsDefault(jstreet.SystemDirectory);
    if (!ok){
        Button setDefaultButton = (Button)optionSettings[REGDEFAULT].getCaptionLabel();
        setDefaultButton.setLabel( rm.getString( "win.reg.err" ) );
            dialog.enableDisableItem( optionSettings[ REGADD ], true );
    }else{
        dialog.enableDisableItem( optionSettings[ REGDEFAULT ], false );
    }
} // actionRegPBM
  
  
  /**
   * Positions in optionSettings of the add and set-default items, used by both actions.
   */
  private static final int REGADD = 10;
  private static final int REGDEFAULT = 11;    
  
} // WinRegistrySettings
