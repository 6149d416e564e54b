package dalviro.mailer;

import java.awt.Label;

import org.dratedor.util.ResourceManager;

public class NotesLabel extends Label
{
	/**
	 * Construct a NotesLabel object.
	 */
	NotesLabel( int align )
	{
		super( "0 " + ResourceManager.current().getString( "messages" ), align );
	}

	/**
	 * Set the text label for this component.
	 */
	 public void setText( int val )
	 {
		// Singular only for exactly 1; 0 and every other value use the plural.
		super.setText(
						val + " " +
				 		ResourceManager.current().getString(
				 					val == 1 ? "message" :
				 							   "messages" ) );
	 }
}
