package dalviro.mail;

import java.io.IOException;

/**
 * This is thrown if a problem occurs when logging into the server or when
 * an IMAP4 command does not complete normally.
 */
public class Imap4Exception extends IOException
{
	/**
	 * Constructor -- only receives the message to be displayed.
	 */
	Imap4Exception(String text)
	{
		super(text);
	}
}
