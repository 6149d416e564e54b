package dalviro.mailer;

/**
 * The message as a user-written Java filter sees it: its class has a method
 * getResult(FilterMessage) whose result is a match when its text is "true". The header fields
 * are decoded; DATE is the raw Date header.
 */
public class FilterMessage {
	/**
	 * Filters read these public fields directly, so renaming one breaks every filter that uses it.
	 */
	public String FROM;
	public String REPLY_TO;
	public String TO;
	public String CC;
	public String BCC;
	public String DATE;
	public String SUBJECT;
	public String RECEIVED;
	public String PRIORITY;
	/** The decoded body text. */
	public String BODY;
	/** All header lines, unfolded. */
	public String ALLHEADERS;
	/** ALLHEADERS, a blank line and BODY. */
	public String ENTIREMSG;
	/** Absolute path of the message file. */
	public String MSG_FULLPATH;
	/** The filter's comma-separated arguments; one null slot when it has none. */
	public String[] parameterValues;

	/**
	 * Every field stays null until it is assigned.
	 */
	public FilterMessage() {
	}
}
