/*
 * Opens a dialog holding a single EditLexicon panel for the given lexicon file, with buttons from
 * createButtons(1). Its size and position come from the stored lexicon position when
 * restoreLexiconPosition succeeds; otherwise it is sized 550 by 375 and centred on the parent. On
 * OK it commits the panel and, only if commitSettings succeeds, stores the position and disposes
 * of itself.
 */
package org.dratedor.spell;

import com.wintertree.ssce.FileTextLexicon;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import org.dratedor.gui.Gui;
import org.dratedor.settings.ChangeSettingsDialog;
import org.dratedor.settings.ChangeSettingsDialogNoTree;
import org.dratedor.util.SystemSettings;

//=============================================================
public class EditLexiconDialog
//=============================================================
  extends ChangeSettingsDialog
  implements ChangeSettingsDialogNoTree
{
     private EditLexicon editLexicon;
    //-------------------------------------------------
  public EditLexiconDialog( Frame parent, FileTextLexicon lexiconFile )
  //-------------------------------------------------
  {
    super( parent, rm.getString("edit.lexicon.file"), true );
      editLexicon = new EditLexicon( this, lexiconFile);
      switchToPanel(editLexicon);
      createButtons( 1 );
      
      if ( !SystemSettings.getInstance().restoreLexiconPosition( this ) )
		  {
		      setSize( 550, 375 );
		      Gui.centerDialog( this, parent );
		  } // if no stored lexicon position
  }
  
  //-----------------------------------------------
  public void actionPerformed( ActionEvent event )
  //------------------------------------------------
  {
    super.actionPerformed( event );
    
    if( isOK() )
    {
      debug();
      // When commitSettings returns false the dialog stays open and its position is not stored.
      boolean okToSave = commitSettings();
      if( okToSave )
      {
          SystemSettings.getInstance().storeLexiconPosition( this );
        dispose();
      } // if ok to save
      
    } // if ok
    actionPerformed();
  } // actionPerformed( ActionEvent )
  
       
}
