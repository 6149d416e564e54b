/*
 * Builds the settings page where the user enters a driver's IP address range, with captions
 * showing the local computer's current IP addresses. initPanel reads
 * OutgoingDriver.getLocalIPAddresses, picks one of two caption layouts, and binds the IPRange
 * input to the DriverState kept by the constructor before passing the item array to the dialog.
 * validateProperty only logs a new ipRange value and never vetoes it.
 */
package org.dratedor.settings;

import java.awt.GridBagConstraints;
import java.beans.PropertyVetoException;

import org.apache.log4j.Logger;
import org.dratedor.server.DriverState;
import org.dratedor.server.OutgoingDriver;

/**
 *  This panel manages the IP address ranges for TCP/IP connections.
 *
 */
public class OutgoingIPSettings extends MailServerSettingsPanel
{
	private static Logger log = Logger.getLogger( OutgoingIPSettings.class.getName() ) ;
	private DriverState driverState ;

	public OutgoingIPSettings(
		SettingsPanel parent,
		DriverState driverState )
	{
		// The dialog comes from the parent panel, so the parent must already have one when this
		// runs.
		super( "ip.ranges", parent.getDialog(), parent, null ) ;
		this.driverState = driverState ;
	}
	
	public DriverState getDriverState()
	{
		
		return driverState ;
	}

	public void initPanel()
	{
		// Cloned so that setting fill to HORIZONTAL for the range input leaves the shared
		// GBC_StandardInput unchanged.
		GridBagConstraints myGbc = ( GridBagConstraints ) GBC_StandardInput.clone() ;
		myGbc.fill = GridBagConstraints.HORIZONTAL ;

		StringBuffer comment = new StringBuffer( 150 ) ;
		String [] localAddresses = OutgoingDriver.getLocalIPAddresses() ;
		// Set only when more than one local address exists; it switches to the layout that gives
		// the address list a caption of its own.
		boolean separateLine = false ;

		if( localAddresses.length == 0 )
		{
			// <caption>
			//   The IP address range <name> includes the local IP addresses for this local computer....
			//   The IP address range must be specified with the format <1st 3 octets>.<0 or 1>-<2 or 3>.<0 to 255> - [[ list of local IP addresses ]] <Not Connected>
			//        - example 192.168.0.0-1.0-255
			//
			// <Range>
			//
			comment.append( rm.getString( "ip.range.prompt3" ) ).append( rm.getString( "ip.not_connected" ) ) ;
		}
		else if( localAddresses.length == 1 )
		{
			// With one address the whole message fits in one caption: the prompt3 text, the 'is'
			// text, then an address such as 192.168.0.5.
			comment.append( rm.getString( "ip.range.prompt3" ) ).append( rm.getString( "ip.addr.is" ) ).append( localAddresses[ 0 ] ) ;
		}
		else
		{
			separateLine = true ;

			for( int i = 0 ; i < localAddresses.length ; i ++ )
			{
				if( i > 0 )
					comment.append( ", " ) ;

				comment.append( localAddresses[ i ] ) ;
			}
		}

		if( separateLine )
		{
			// Four captions and the input; the third pairs prompt3 with the plural 'are' text, so
			// the joined list below it reads as its continuation.
			optionSettings = new SettingItem[]
			{
				new SettingItemCaption( this, rm.getString( "ip.range.prompt1" ), 2097152 ).setCaptionWidth( 2 ),
				new SettingItemCaption( this, rm.getString( "ip.range.prompt2" ), 2097152 ).setCaptionWidth( 2 ),
				new SettingItemCaption( this, rm.getString( "ip.range.prompt3" ) + rm.getString( "ip.addr.are" ), 2097152 ).setCaptionWidth( 2 ),
				new SettingItemCaption( this, comment.toString(), 2097152 ).setCaptionWidth( 2 ),

				new SettingItem( "IPRange", 4, this )
					.setBean( driverState ).setCaption( rm.getString( "ip.ranges" ) ).setInputColumns( 30 )
					.setInputConstraints( myGbc )

			} ;
		}
		else
		{
			// Three captions and the input; here the comment buffer already holds the complete
			// prompt3 sentence.
			optionSettings = new SettingItem[]
			{
				new SettingItemCaption( this, rm.getString( "ip.range.prompt1" ), 2097152 ).setCaptionWidth( 2 ),
				new SettingItemCaption( this, rm.getString( "ip.range.prompt2" ), 2097152 ).setCaptionWidth( 2 ),
				new SettingItemCaption( this, comment.toString(), 2097152 ).setCaptionWidth( 2 ),

				new SettingItem( "IPRange", 4 )
					.setBean( driverState ).setCaption( rm.getString( "ip.ranges" ) ).setInputColumns( 30 )
					.setInputConstraints( myGbc ).setSettingsPanel( this )
			} ;
		}

		dialog.setupSettings( this, optionSettings ) ;
	}

	protected void validateProperty(
		String property,
		Object oldValue,
		Object newValue )
		throws PropertyVetoException
	{
		if( isInitialized() )
		{
			if( property.equals( "ipRange" ) )
			{
				if( log.isDebugEnabled() )
					log.debug( "validating '" + newValue + "'" ) ;
			}
		}
	}
} // end class OutgoingIPSettings
