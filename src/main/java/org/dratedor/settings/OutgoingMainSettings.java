/*
 * Builds and validates the settings page for one outbound mail driver, choosing one of three item
 * layouts from the DriverState type: login-based SMTP variants and JavaMail SMTP, plain SMTP and
 * news post, or a PPO outbox directory. initPanel fills optionSettings, and the index constants
 * below read values back from those arrays by position, so the constants and the array order must
 * change together. The SSL and TLS checkboxes are kept mutually exclusive through the stateChange
 * methods, which also reset the port field and its hint. actionConnectionTest builds a driver from
 * the unsaved form values and logs on, and validatePanel writes the host or directory and the user
 * into the DriverState.
 */
package org.dratedor.settings;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.GridBagConstraints;
import java.awt.Label;
import java.beans.PropertyVetoException;
import java.io.File;

import org.apache.log4j.Logger;
import org.dratedor.dialogs.OKDialog;
import org.dratedor.gui.PBMTextField;
import org.dratedor.server.AuthSMTPDriver;
import org.dratedor.server.DriverState;
import org.dratedor.server.JavaMailSMTPDriver;
import org.dratedor.server.MailTransferException;
import org.dratedor.server.NewsPostDriver;
import org.dratedor.server.OutgoingDriver;
import org.dratedor.server.POP3BeforeSMTPDriver;
import org.dratedor.server.Pop3OutDriver;
import org.dratedor.server.SMTPDriver;

/**
 *  This panel manages the settings for outbound mail drivers.
 *
 */
public class OutgoingMainSettings extends MailServerMainSettingsPanel
{
	private static Logger log = Logger.getLogger( OutgoingMainSettings.class.getName() ) ;

	/**
	 * Positions in the array built by the first initPanel branch; e.g. CONNECTIONTEST is 15
	 * because host, user, password, caption, SSL, TLS, caption, disable, debug, timeout, attempts,
	 * port, port hint and two captions come before it.
	 */
	private static final int HOST = 0 ;
	private static final int USERID = 1 ;
	private static final int PASSWORD = 2 ;
	private static final int DISABLESERVER = 7 ;
	private static final int CONNECTIONTIMEOUT = 9 ;
	private static final int ATTEMPTS = 10 ;
	private static final int PORT = 11 ;
	private static final int CONNECTIONTEST = 15 ;
	private static final int MOVEUP = 18 ;
	private static final int REMOVE = 19 ;
	private static final int MOVEDOWN = 20 ;

	/**
	 * Positions in the SMTP and news post array, which has no user, password, SSL, TLS or debug
	 * items, so the port sits at 5 and the test button at 9.
	 */
	private static final int SMTP_HOST = 0 ;
	private static final int SMTP_DISABLESERVER = 2 ;
	private static final int SMTP_CONNECTIONTIMEOUT = 3 ;
	private static final int SMTP_ATTEMPTS = 4 ;
	private static final int SMTP_PORT = 5 ;
	private static final int SMTP_CONNECTIONTEST = 9 ;
	private static final int SMTP_MOVEUP = 12 ;
	private static final int SMTP_REMOVE = 13 ;
	private static final int SMTP_MOVEDOWN = 14 ;

	/**
	 * Positions in the PPO array; ACTIVATEPPO is the Active checkbox that validateProperty enables
	 * or disables.
	 */
	private static final int DIRECTORY = 0 ;
	private static final int ACTIVATEPPO = 2 ;
	private static final int PPO_MOVEUP = 5 ;
	private static final int PPO_REMOVE = 6 ;
	private static final int PPO_MOVEDOWN = 7 ;

	private SettingItem hostItem ;
	private SettingItem userItem ;
	/**
	 * Set only in the first initPanel branch and null for the other layouts; stateChangeSecureTLS
	 * returns early on a null sslItem, and makeTempCopy needs all three set.
	 */
	private SettingItem sslItem ;
	private SettingItem tlsItem ;
	private SettingItem debugItem ;
	private SettingItem portItem ;
	private SettingItem portCaption ;
	/**
	 * Static, so the debug warning is shown at most once per run across every instance of this
	 * panel.
	 */
	private static boolean warnedAboutDebugLogging ;
	/**
	 * True while stateChangeSecureTLS runs, so any state-change call arriving meanwhile returns at
	 * once instead of toggling again.
	 */
	private boolean inStateChange ;

	
	public OutgoingMainSettings(
		ServerDriverSettingsPanel parent,
		DriverState driverState )
	{
		super( parent, driverState ) ;

		// add the IP Range sub panel for all drivers except PPO.

		if( !driverState.isPPOOut() )
			new OutgoingIPSettings( this, driverState ) ;

		// Registration and checkPanel come after the IP sub-panel, if any, has been built with
		// this panel as its parent.
		dialog.addSettingsPanel( this ) ;
		checkPanel() ;
	}

	public void initPanel()
	{
		GridBagConstraints myGbc = ( GridBagConstraints ) GBC_StandardInput.clone() ;
		myGbc.fill = GridBagConstraints.HORIZONTAL ;
		GridBagConstraints centerGbc = ( GridBagConstraints ) GBC_StandardInput.clone() ;
		centerGbc.anchor = GridBagConstraints.CENTER ;
		GridBagConstraints rightGbc = ( GridBagConstraints ) GBC_StandardInput.clone() ;
		rightGbc.anchor = GridBagConstraints.WEST ;

		hostItem =
			new SettingItem( this, "Host", rm.getString( "mail.server" ), driverState, 4, 25 ).setInputWidth( 3 ) ;
		userItem =
			new SettingItem( this, "User", rm.getString( "userid" ), driverState, 4, 25 ).setInputWidth( 3 ) ;
		SettingItem disableItem =
			new SettingItem( this, "DisableServer", rm.getString( "disable.server" ), driverState, 40 ) ;
		SettingItem connItem =
			new SettingItem( this, "ConnectionTimeout", "Connect Timeout", driverState, 4, 3 ) ;
		SettingItem attemptItem =
			new SettingItem( this, "Attempts", rm.getString( "attempts" ), driverState, 32, 3 ) ;
		portItem =
			new SettingItem( this, "Port", rm.getString( "port" ), driverState, 4, 3 ) ;
		// The hint shows the secure default port when the driver is secure, and otherwise the
		// plain default, followed by the padding; a TLS driver gets 587 instead further down.
		portCaption =
			new SettingItemCaption( this, rm.getString( "usually" ) + ( driverState.isSecure() ?
				driverState.getDefaultPortSecure() : driverState.getDefaultPort() ) + "\u007f\u007f", 2097192 ) ;

		// AUTHENTICATED SMTP, POP3-BEFORE-SMTP, POP3 AS SMTP
		// AND JAVAMAIL

		if( driverState.isAuthSMTP()
			|| driverState.isPOP3BeforeSMTP()
			|| driverState.isPOP3Out()
			|| "JavaMail SMTP".equals( driverState.getType() ) )
		{
			// OR-ed into the SSL, TLS and debug checkbox flags; each stays 65536 unless the type
			// is JavaMail SMTP, where it becomes 0 and the box keeps only the flags 40.
			int disableSSL = 65536 ;
			int disableTLS = 65536 ;
			int disableDebug = 65536 ;
			
			if( "JavaMail SMTP".equals( driverState.getType() ) )
			{
				disableSSL = 0 ;

				if( "JavaMail SMTP".equals( driverState.getType() ) )
					disableDebug = 0 ;
			}
			
			if( "JavaMail SMTP".equals( driverState.getType() ) )
				disableTLS = 0 ;

			sslItem = new SettingItem(
				this,
				"Secure",
				rm.getString( "use.ssl.connection" ),
				driverState,
				40 | disableSSL ) ;

			tlsItem = new SettingItem(
				this,
				"TLS",
				rm.getString( "use.tls" ),
				driverState,
				40 | disableTLS ) ;
				
			debugItem = new SettingItem(
				this,
				"Debug",
				rm.getString( "debug.mode" ),
				driverState,
				40 | disableDebug ) ;

			// This order fixes the HOST to CONNECTIONTEST index constants; inserting or removing
			// an item shifts them.
			optionSettings = new SettingItem[]
			{
				hostItem,
				userItem,
				new SettingItem( this, "Password", rm.getString( "password" ), driverState, 16388, 25 ).setInputWidth( 3 ),
				new SettingItemCaption( this, "" ),
				sslItem,
				tlsItem,
				new SettingItemCaption( this, "" ),
				disableItem,
				debugItem,
				connItem,
				attemptItem,
				portItem,
				portCaption,
				new SettingItemCaption( this, "" ),
				new SettingItemCaption( this, "" ),
				new SettingItemAction( this, "ConnectionTest", rm.getString( "connection.test" ), null, this, 42 ),
				new SettingItemCaption( this, "" ),
				new SettingItemCaption( this, "" )
			} ;

			// A saved TLS setting replaces the port hint built above with 587.
			if( driverState.isTLS() )
				portCaption.setCaption( rm.getString( "usually" ) + "587" ) ;
		}
		
		// SMTP AND NEWS POST
		
		else if( driverState.isSMTP() || driverState.isNewsPost() )
		{
			// SMTP and news post build the hint only from getDefaultPort, never from the secure
			// port.
			String usually = rm.getString( "usually" ) + driverState.getDefaultPort() ;
			
			// Order must match the SMTP_ index constants read by actionConnectionTest.
			optionSettings = new SettingItem[]
			{
				hostItem,
				new SettingItemCaption( this, "" ),
				disableItem,
				connItem,
				attemptItem,
				portItem,
				new SettingItemCaption( this, usually, 2097192 ),
				new SettingItemCaption( this, "" ),
				new SettingItemCaption( this, "" ),
				new SettingItemAction( this, "ConnectionTest", rm.getString( "connection.test" ), null, this,
					42 ).setCaptionWidth( 2 ),
				new SettingItemCaption( this, "" ),
				new SettingItemCaption( this, "" ),
			} ;

			hostItem.setInputWidth( 3 ) ;
			// Index 2 is disableItem in this layout, so it gets the same three-column width as the
			// host field.
			optionSettings[ 2 ].setInputWidth( 3 ) ;
		}

		// PPO OUTBOX

		else if( driverState.isPPOOut() )
		{
			// hostItem is replaced by the directory input, so validatePanel's empty-field check
			// and its write-back act on the outbox directory for PPO.
			hostItem = new SettingItem( this, "DirectoryPath", rm.getString( "directory" ), driverState, 4, 30 ) ;
			optionSettings = new SettingItem[]
			{
				hostItem,
				new SettingItemCaption( this, rm.getString( "options" ), 4 ),
				new SettingItem( this, "Active", rm.getString( "activate.ppo.outbox" ), driverState, 40 ),
				new SettingItemCaption( this, "" ),
				new SettingItemCaption( this, "" )
			} ;
		}
		
		dialog.setupSettings( this, optionSettings ) ;
	} // end initPanel()

	// warn once about Java Mail debug logging

	public void stateChangeDebug()
	{
		if( !warnedAboutDebugLogging )
		{
			new OKDialog( this, rm.getString( "java.mail.debug.warning" ) ) ;
			warnedAboutDebugLogging = true ;
		}
	} 

	// check for TLS to SSL - these are mutually exclusive

	public void stateChangeTLS()
	{
		if( inStateChange )
			return ; // ignore changes made while toggling the other box
			
		inStateChange = true ;
		stateChangeSecureTLS( true ) ;
		inStateChange = false ;
	} 

	public void stateChangeSecure()
	{
		if( inStateChange )
			return ; // ignore changes made while toggling the other box
			
		inStateChange = true ;
		stateChangeSecureTLS( false ) ;
		inStateChange = false ;
	} 

	public void stateChangeSecureTLS( boolean isTLS )
	{
		if( sslItem == null ) // may not be an SSL SMTP
			return ;
			
		// Both states are read after the user's click and before either box is changed here.
		boolean sslFlag = dialog.isChecked( sslItem ) ;
		boolean tlsFlag = dialog.isChecked( tlsItem ) ;
		Checkbox sslCB = ( Checkbox )sslItem.getInputField() ;
		Checkbox tlsCB = ( Checkbox )tlsItem.getInputField() ;
		PBMTextField input = ( PBMTextField )portItem.getInputField() ;
		// The port first resets from the SSL state; the TLS branch below overwrites it with 587.
		input.setText( "" + ( sslFlag ? driverState.getDefaultPortSecure() : driverState.getDefaultPort() ) ) ;
		
		// Trace: with SSL ticked, the user ticks TLS, so isTLS and tlsFlag are true; SSL is
		// unticked and the port and hint become 587. Ticking SSL while TLS is on takes the else
		// branch and unticks TLS.
		if( isTLS && tlsFlag )
		{
			if( sslFlag )
				sslCB.setState( false ) ;

			input.setText( "587" ) ;
			( ( Label )portCaption.getCaptionLabel() ).setText( rm.getString( "usually" ) + "587" ) ;
		}
		else 
		{
			if( sslFlag )
				tlsCB.setState( false ) ;

			// A default port such as 25 is below 100 and gets the padding, while 465 would not,
			// matching the form of the hint built in initPanel.
			int port = sslFlag ? driverState.getDefaultPortSecure() : driverState.getDefaultPort() ;
			String padding = "" + port ;
			
			if( port < 100 )
				padding += ( "\u007f\u007f" ) ;
				
			( ( Label )portCaption.getCaptionLabel() ).setText( rm.getString( "usually" ) + padding ) ;
		}
	} 
	 
	public void actionConnectionTest()
	{
		Button b = null ;
		// Values come from the form fields, not from driverState, so the test uses what is typed
		// even before it is saved.
		String host = ( String )hostItem.getValue() ;
		int port = 0 ;

		// initPanel creates userItem for every layout, so the null check matters only before
		// initPanel has run.
		String user = userItem == null ? null : ( String )userItem.getValue() ;
		// The SMTP and news post branch never reads a password; those drivers log on without one.
		String pwd = null ;
		int attempts = 0 ;
		int timeout = 0 ;
		OutgoingDriver tServer = null ;
		
		// Chooses the index set: the SMTP_ positions for plain SMTP and news post, and otherwise
		// those of the first initPanel layout, which also holds the password.
		if( ( driverState.isSMTP() || driverState.isNewsPost() )
			&& !"JavaMail SMTP".equals( driverState.getType() ) )
		{
			b = ( Button )optionSettings[ SMTP_CONNECTIONTEST ].getCaptionLabel() ;
			port = ( ( Integer )optionSettings[ SMTP_PORT ].getValue() ).intValue() ;
			attempts = ( ( Integer )optionSettings[ SMTP_ATTEMPTS ].getValue() ).intValue() ;
			timeout = ( ( Integer )optionSettings[ SMTP_CONNECTIONTIMEOUT ].getValue() ).intValue() ;

			if( driverState.isSMTP() )
			{
				if( "JavaMail SMTP".equals( driverState.getType() ) )
				{
					DriverState temp = makeTempCopy( driverState, host, user, pwd, port ) ;
					tServer = new JavaMailSMTPDriver( temp ) ;
				}
				else
				{
					tServer = new SMTPDriver( host, port ) ;
				}
			}
			else
			{
				tServer = new NewsPostDriver( host, port ) ;
			}
		}
		else
		{
			b = ( Button )optionSettings[ CONNECTIONTEST ].getCaptionLabel() ;
			port = ( ( Integer )optionSettings[ PORT ].getValue() ).intValue() ;
			pwd = ( String )optionSettings[ PASSWORD ].getValue() ;
			attempts = ( ( Integer )optionSettings[ ATTEMPTS ].getValue() ).intValue() ;
			timeout = ( ( Integer )optionSettings[ CONNECTIONTIMEOUT ].getValue() ).intValue() ;

			if( driverState.isAuthSMTP() )
			{
				tServer = new AuthSMTPDriver( host, port, user, pwd ) ;
			}
			else if( driverState.isPOP3BeforeSMTP() )
			{
				tServer = new POP3BeforeSMTPDriver( host, port, user, pwd ) ;
			}
			else if( "JavaMail SMTP".equals( driverState.getType() ) )
			{
				tServer = new JavaMailSMTPDriver( makeTempCopy( driverState, host, user, pwd, port ) ) ;
			}
			else
			{
				tServer = new Pop3OutDriver( host, port, user, pwd ) ;
			}
		}                     
		// The form's attempts and timeout go onto the new driver's state before logon uses them.
		tServer.state().setAttempts( attempts ) ;
		tServer.state().setConnectionTimeout( timeout ) ;

		try
		{
			// Success or a MailTransferException only changes the button label; no setting is
			// changed.
			tServer.logon() ;
			b.setLabel( rm.getString( "connection.ok" ) ) ;
		}
		catch( MailTransferException x )
		{
			b.setLabel( rm.getString( "connection.failed" ) ) ;
		}

		// Logoff follows either outcome of logon.
		tServer.logoff() ;
	}

	private DriverState makeTempCopy( 
		DriverState template,
		String host,
		String user,
		String pwd,
		int port )
	{
		// The form values are set on the result of template.copy() rather than on template, so
		// driverState is changed here only through that copy.
		DriverState temp = template.copy() ;
		temp.setHost( host ) ;
		temp.setUser( user ) ;
		temp.setPassword( pwd ) ;
		temp.setPort( port ) ;
		// debugItem, sslItem and tlsItem are set here because only the JavaMail SMTP paths call
		// this method, and that type always takes the first initPanel branch.
		temp.setDebug( ( ( Boolean )debugItem.getValue() ).booleanValue() ) ;
		temp.setSecure( ( ( Boolean )sslItem.getValue() ).booleanValue() ) ;
		temp.setTLS( ( ( Boolean )tlsItem.getValue() ).booleanValue() ) ;
		return temp ;
	} 
	
	protected void validatePanel()
		throws PropertyVetoException
	{
		// A deleted driver skips every check and is not updated.
		if( !driverState.isDeleted() )
		{
			PBMTextField host = ( PBMTextField )hostItem.getInputField() ;

			// A missing field, null text or text of only whitespace counts as empty, so "  " is
			// rejected.
			if( host == null
				|| host.getText() == null
				|| host.getText().trim().length() == 0 )
			{
				// a mail server (or the outbox directory for PPO) must be given
				
				if( driverState.isPPOOut() )
					throw new PropertyVetoException( rm.getString( "specify.outbox.dir" ), null ) ;
					
				throw new PropertyVetoException( rm.getString( "specify.mail.server" ), null ) ;
			}

			// The untrimmed text is stored, so leading or trailing spaces are kept.
			if( driverState.isPPOOut() )
				driverState.setDirectoryPath( host.getText() ) ;
			else
				driverState.setHost( host.getText() ) ;

			if( userItem != null )
			{
				PBMTextField fld = ( PBMTextField )userItem.getInputField() ;

				if( fld != null )
					driverState.setUser( fld.getText() ) ;
			}

			// Runs after the host or directory is stored, so the parent sees the new value.
			ourParent.refreshDriverName( this ) ;
		} // end if not deleted
	} // end validatePanel()

	// This property only happens for PPO
	// The logic is to see if the outbox path is a valid directory.
	// If not we disable the activate option

	protected void validateProperty(
		String property,
		Object oldValue,
		Object newValue )
		throws PropertyVetoException
	{
		if( driverState.isPPOOut() && property.equals( "DirectoryPath" ) )
		{
			if( log.isDebugEnabled() )
				log.debug( "validating '" + newValue + "'" ) ;

			// newValue must be a String; an empty or nonexistent path is not a directory, so
			// Active stays disabled until the path names an existing directory.
			File file = new File( ( String )newValue ) ;

			// enable the activate option only if the outbox directory exists
			
			if( file.isDirectory() )
			{
				dialog.enableDisableItem( optionSettings[ ACTIVATEPPO ], true ) ;
			}
			else
			{
				dialog.enableDisableItem( optionSettings[ ACTIVATEPPO ], false ) ;
			}
		}
	} // end method validateProperty
} // end class OutgoingMainSettings
