package org.dratedor.settings;

import dalviro.mailer.Persona;
import dalviro.mailer.jstreet;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import org.apache.log4j.Logger;
import org.dratedor.dialogs.OKDialog;
import org.dratedor.gui.Gui;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.SystemSettings;

/**
 *  This is a special settings dialog for personas.  It notifies a PersonaChangeListener
 * when the changes are saved.  Only one non-modal instance is kept open at a time.
 *
 */
public class PersonaDialog2 extends ChangeSettingsDialog
{
	private static Logger log = Logger.getLogger( PersonaDialog2.class.getName() ) ;
	private PersonaSettings personaSettings ;
	private Persona currentPersona ;
	private Frame parentFrame ;
	private PersonaChangeListener personaListener ;
	private static PersonaDialog2 dialog ;

	/**
	 * Modal calls always get a new dialog, which is not stored in the shared field. A non-modal
	 * call reuses the single open instance; if the options dialog is open, its persona panel is
	 * shown instead and null is returned when no persona dialog exists.
	 */
	public static PersonaDialog2 getInstance(
		Frame parent,
		PersonaChangeListener listener,
		String caption,
		boolean modal )
	{
		if( modal )
		{
			PersonaDialog2 modalDialog = new PersonaDialog2( parent, caption, modal ) ;
			modalDialog.personaListener = listener ;
			return modalDialog ;
		}
		else if( OptionsDialog.isDialogActive() && dialog == null )
		{
			OptionsDialog.selectPersonaPanel() ;
			OptionsDialog.grabFocus() ;
		}
		else if( dialog == null )
			dialog = new PersonaDialog2( parent, caption, modal ) ;

		// now that we have our dialog - set the listener if we have one!
		// we do not allow changes to this dialog except through this method.

		if( dialog != null && listener != null )
			dialog.personaListener = listener ;

		return dialog ;
	}

	public static boolean isDialogActive()
	{
		return ( dialog != null ) ;
	}

	private PersonaDialog2(
		Frame parent,
		String title,
		boolean modal )
	{
		super( parent, title, modal ) ;
		parentFrame = parent ;
 		enableEvents( AWTEvent.WINDOW_EVENT_MASK ) ;

		personaSettings = new PersonaSettings( this ) ;

		// set dialog size to 30% of screen if we have no saved preferences

		if( SystemSettings.getInstance().restorePersonaPosition( this ) )
		{
			getSplitter().setSplitterPosition( SystemSettings.getInstance().getOptionsSplitterPos() ) ;
		}
		else
		{
			Dimension newSize = Gui.sizeToPercentage( 0.3d ) ;

			if( Gui.isMinimumResolution() )
				newSize = Gui.sizeToPercentage( 0.6d ) ;

			setSize( ( int )newSize.getWidth(), ( int )newSize.getHeight() ) ;
			getSplitter().setSplitterPosition( 20 ) ;
			Gui.centerDialog( this, parent ) ;
		} // end else we don't have prefs
	}

	// method used for adding a new persona 

	public void createNewPersona()
	{
		personaSettings.actionAddPersona() ;
	} 
	
	public void initDialog( Persona startingPersona )
	{
		personaSettings.switchToPersona( startingPersona ) ;
	}

	public Persona getCurrentPersona() { return currentPersona ; }

	protected SettingsPanel switchToPanel( SettingsPanel panel )
	{
		panel = super.switchToPanel( panel ) ;

		if( panel instanceof PersonaSettingsPanel )
		{
			PersonaSettingsPanel pPanel = ( PersonaSettingsPanel )panel ;
			// Tracks the persona of the panel shown, so getCurrentPersona follows navigation.
			currentPersona = pPanel.getPersona() ;
		}
		
		return panel ;
	} // end switchToPanel()

	// on OK the settings are saved and the listener is notified

	public void actionPerformed( ActionEvent e )
	{
		super.actionPerformed( e ) ;

		if( isOK() )
		{
			debug() ;
			// The position and account settings are saved only if the commit succeeds, and the
			// listener is notified only if the save succeeds; a failed save keeps the dialog open.
			boolean okToSave = commitSettings() ;

			if( okToSave )
			{
				SystemSettings.getInstance().storePersonaPosition( this ) ;
				okToSave = AccountSettings.getCurrentInstance().save() ;
	
				if( okToSave )
				{
					// notify the listener (if we have one)

					if( personaListener != null )
						personaListener.personaChanged() ;

					jstreet.getInstance().showStatus( rm.getString( "all.changes.saved" ) ) ;
					close() ;
				}
				else
					new OKDialog( getFrame(), rm.getString( "account.settings.not.saved" ) ) ;
			} // end if ok to save
		}
		else if( isCanceled() )
		{
			jstreet.getInstance().showStatus( rm.getString( "changes.cancelled" ) ) ;
			close() ;
		}
		else if( isHelp() )
		{
			jstreet.getInstance().showHelpWindow( "personas.htm#TOP" ) ;
		}
	} // end actionPerformed()

	public void close()
	{
		// Clearing the shared instance lets the next getInstance call create a new dialog.
		dialog = null ;
		parentFrame.requestFocus() ;
		dispose() ;
	}

	// close the dialog when the window is closing

	public void processWindowEvent( WindowEvent e )
	{
		switch( e.getID() )
		{
		case WindowEvent.WINDOW_CLOSING:
			if( log.isDebugEnabled() )
				log.debug( "Persona Window Closing" ) ;

			close() ;
			break ;
		default: 
			super.processWindowEvent( e ) ;
			break ;
		} // end switch
	} // end processWindowEvent()
} // end class PersonaDialog2
