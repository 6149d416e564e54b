/*
 * Builds the compose page for one persona, binding every input to that Persona through setBean and
 * placing a caption above each of the reply, forward and new-message preface text areas. initPanel
 * fills optionSettings and hands it to the dialog, and getPersona lets
 * PersonaDialog2.switchToPanel record which persona is current.
 */
package org.dratedor.settings;

import dalviro.mailer.Persona;

/**
 *  This panel manages the compose preferences for a persona.
 *
 */
public class PersonaComposeSettings extends PersonaSettingsPanel
{
	private Persona persona ;

	public PersonaComposeSettings(
		SettingsPanel parent,
		Persona persona )
	{
		super( "compose", parent.getDialog(), parent ) ;
		this.persona = persona ;
	}
	
	public void initPanel()
	{
		// Array order is screen order: each three-row, 40-column preface area follows its caption,
		// and QuoteChars comes last.
		optionSettings = new SettingItem[]
		{
			new SettingItemCaption( this, rm.getString( "reply.preface" ), 8388608 ),
			new SettingItem( "QuoteEverything", 40, this ).setBean( persona )
				.setCaption( rm.getString( "quote.everything" ) ),
			new SettingItem( "ReplyPref", 131072, this ).setBean( persona )
				.setInputColumns( 40 ).setInputRows( 3 ).setInputWidth( 2 ),

			new SettingItemCaption( this, rm.getString( "fwd.preface" ), 8388608 ),
			new SettingItem( "ForwardPref", 131072, this ).setBean( persona )
				.setInputColumns( 40 ).setInputRows( 3 ).setInputWidth( 2 ),

			new SettingItemCaption( this, rm.getString( "new.msg.preface" ), 8388608 ),
			new SettingItem( "ComposePref", 131072, this ).setBean( persona )
				.setInputColumns( 40 ).setInputRows( 3 ).setInputWidth( 2 ),
			new SettingItem( "QuoteChars", 4, this ).setBean( persona )
				.setCaption( rm.getString( "quote.chars" ) ).setInputColumns( 15 ).setInputWidth( 2 )
		} ;

		dialog.setupSettings( this, optionSettings ) ;
	}

	public Persona getPersona()	{ return persona ; }
} // end class PersonaComposeSettings
