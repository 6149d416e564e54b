/*
 * Keeps the per-account settings of the mail program as named values in sections of the account's
 * profile file, with one typed getter and setter for each setting. The instances are cached in a
 * static table keyed by account folder path, and one instance at a time is marked as current.
 * Switching accounts through getInstance saves the outgoing current instance before the new one
 * replaces it. Getters read through the inherited readString, readInt, readBool, readIntArray,
 * readOsSpecific and readSplitterPos, each with a fallback default. Setters write through the
 * matching write methods. Persona settings use the persona's own name as the section, and the
 * persona list holds those names.
 */
package org.dratedor.util;

import dalviro.mailer.jstreet;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dratedor.InstallValidation;
import org.dratedor.font.ColorPair;

/**
 * Provides storage for account settings, profiles, 
 * preferences etc <br/>
 * This is separate from the general settings and is kept in the 
 * profile file of each account folder.
 */
@SuppressWarnings("HiddenField")
public class AccountSettings extends Profile
{
	/**
	 * Logger shared by all instances; in this class it is used only for the debug trace in
	 * setAutoSaveCount.
	 */
	private static Logger log = Logger.getLogger(AccountSettings.class.getName());

	/** Send each recipient an email separately */
	public static final int ADDRESS_SEND_SINGLE = 0;
	/** Send recipients an email with all other recipients on To: line, each recipient receives one email */
	public static final int ADDRESS_SEND_MULTIPLE = 1;
	/** Send recipients an email with all other recipients on Bcc: line, the From: name and address is set to that in the Bcc Name and Bcc Address fields */
	public static final int ADDRESS_SEND_BCC_MULTIPLE = 2;
	/** Recipients are not disclosed - Bcc:all recipients, the From: name and address is set to that in the Bcc Name and Bcc Address fields */
	public static final int ADDRESS_SEND_UNDISCLOSED = 3;

	/**
	 * Base64 Safe Encoding, Quoted Printable only when needed
	 */
	public static final int ENCODE_QUOTED_PRINTABLE_SOMETIMES = 0;

	/**
	 * Quoted Printable Always
	 */
	public static final int ENCODE_QUOTED_PRINTABLE_ALWAYS = 1;

	/**
	 * Check for 8bit content and remove if present
	 */
	public static final int ENCODE_CHECK8BIT = 2;

	/**
	 * These carry the same values, 0 to 3, as the ADDRESS_SEND_ constants above. getAddressMode
	 * uses SEND_SINGLE as its default, while getMultipleAddressing uses ADDRESS_SEND_BCC_MULTIPLE.
	 */
	public static final int SEND_SINGLE = 0;
	public static final int SEND_MULTIPLE = 1;
	public static final int SEND_BCC_MULTIPLE = 2;
	public static final int SEND_UNDISCLOSED = 3;

	/**
	 * Host returned by getPgpKeyServer when the profile has no key server stored.
	 */
	public static final String DEFAULT_PGP_KEY_SERVER = "keys.openpgp.org";

	/**
	 * Each constant from here on is the literal text used as a section name or key in the profile
	 * file. Changing a string value rather than the constant's name would leave settings already
	 * saved under the old text unread. Some serve as section names (SAVEGENERAL, SAVEADVANCED,
	 * COMPOSE, DOWNLOAD, PRINTER_SETTINGS, POPPER, VFOLDER), and TITLEFONT is used both as a key
	 * and as a section.
	 */
	private static final String ADDRAPPROACH = "AddressingApproach";
	private static final String ADDRESSBOOK = "AddressBook";
	private static final String ASKATTACHMODE = "AskAttachMode";
	private static final String ATTEMPTS = "Attempts";
	private static final String AUTOCOMPLETE = "AutoComplete";
	private static final String AUTOMINUTES = "AutoMinutes";
	private static final String AUTO_SAVE_COUNT = "AutoSaveCount";
	private static final String BACKGROUND_COLOR = "BackgroundColor";
	private static final String BAYESIAN_SPAM_CHECK = "BayesianSpamCheck";
	private static final String BCCNAME = "BccName";
	private static final String BCCADDR = "BccAddress";
	private static final String BOTMARGIN = "BottomMargin";
	private static final String BROWSER_ONE = "BrowserOne";
	private static final String BROWSER_THREE = "BrowserThree";
	private static final String BROWSER_TWO = "BrowserTwo";
	private static final String BROWSER_TYPE = "BrowserType";
	private static final String CHARSET = "CharacterSet";
	private static final String CHOICE = "Choice";
	private static final String CLEANLOGMAX = "CleanLogMax";
	private static final String CLEANLOGSTYLE = "CleanLogStyle";
	private static final String CLEANTRASHMAX = "CleanTrashMax";
	private static final String CLEANTRASHSTYLE = "CleanTrashStyle";
	private static final String COLORCODE = "ColorCode";
	private static final String COMPOSE = "ComposeWindow";
	private static final String COMPOSE_POS = "SplitterPos";
	private static final String COMPOSE_POS_PERC = "SplitterPosPerc";
	private static final String COMPOSE_SHORT_POS = "SplitterShortPos";
	private static final String COMPOSE_SHORT_POS_PERC = "SplitterShortPosPerc";
	private static final String COMPOSEEXIT = "ComposeExitProgram";
	private static final String COMPOSEPREF = "NewMessagePreface";
	private static final String COMPOSE_SHOWDETAILS = "ComposeShowDetails";
	private static final String CONNECTTIME = "ConnectTime";
	private static final String CONVERT_ASCII_TO_LATIN = "ConvertAsciiToLatin";
	private static final String CONVERT_LATIN_TO_WINDOWS = "ConvertLatinToWindows";
	/**
	 * Section holding per-window fonts, sort columns, remembered directories, the title font and
	 * the last mail time.
	 */
	private static final String DEFAULT = "Default";
	/**
	 * This is a value, not a key: getDefaultCharset and getImportCharset return it when nothing is
	 * stored.
	 */
	private static final String DEFAULTCHARSET = "ISO-8859-1";
	/**
	 * The format is name;size;style, the same layout that setFont writes and getFont splits on
	 * semicolons.
	 */
	private static final String DEFAULTFONT = "Helvetica;12;0";
	private static final String DEFAULTMENUFONT = "Helvetica;11;0";
	private static final String DEFAULTPERS = "DefaultPersona";
	private static final String DETACHWIN = "DetachWin";
	private static final String DOWNLOAD = "InternetDownload";
	private static final String DOWNLOADFOLDER = "DownloadFolder";
	private static final String ENCODESTYLE = "EncodingStyle";
	private static final String ENCODING = "AttachmentEncoding";
	private static final String EXCEPTUUEN = "ExceptUUEncode";
	private static final String FILETYPE = "FileType";
	private static final String FILEFOLDER = "FileFolder";
	private static final String FILTERING = "Filtering";
	private static final String FTPPORT = "FtpPort";
	private static final String FOREGROUND_COLOR = "ForegroundColor";
	private static final String FORWARDHDRS = "ForwardHeaders";
	private static final String FORWARDPREF = "ForwardPreface";
	private static final String FROMNAME = "FromName";
	private static final String FROMADDR = "FromAddress";
	private static final String HELPFONT = "HelpFont";
	private static final String HTTPPORT = "HttpPort";
	private static final String PGPAUTOCRYPTHEADER = "PgpAutocryptHeader";
	private static final String HIDEPGPHEADERS = "HidePgpHeaders";
	private static final String HIDEPGPPUBLICKEYBLOCK = "HidePgpPublicKeyblock";
	private static final String IDLETIME = "IdleTime";
	private static final String IMPORT_CHARSET = "ImportCharacterSet";
	private static final String INCHSIZE = "InchSize";
	private static final String INCLUDEJAVAVM = "IncludeJavaVMHeader";
	private static final String INCLUDEPLATFORM = "IncludePlatformHeader";
	private static final String KEEPSORTORDER = "KeepSortOrder";
	private static final String LASTBOOK = "LastAddressBookFile";
	private static final String LASTMAILTIME = "LastMailTime";
	private static final String LASTMESSAGE = "LastMessage";
	private static final String LEFTMARGIN = "LeftMargin";
	private static final String MAILBOXNAME = "MailBoxName";
	private static final String MAILFOLDER = "MailFolder";
	private static final String MAILSTYLE = "MailStyle";
	private static final String MAILTARGETS = "MailTargets";
	private static final String MAINFONT = "MainFont";
	private static final String MENUFONT = "MenuFont";
	private static final String MESSAGEFONT = "MessageFont";
	private static final String NEWS_GROUPS = "NewsGroups";
	private static final String NOTELISTFONT = "NotelistFont";
	private static final String NOTIFYBYTES = "NotifyBytes";
	private static final String NOTIFYLARGE = "NotifyLargeMessage";
	private static final String NUM_COPIES = "NumCopies";
	private static final String PAGE_ORIENTATION = "PageOrientation";
	private static final String PAGE_SIZE = "PageSize";
	private static final String PAGEEJECTS = "PageEjects";
	private static final String PASSWORD = "Password";
	private static final String PERSONA = "Persona";
	private static final String PERSONALIST = "PersonaList";
	private static final String PLAYTUNE = "PlayTune";
	private static final String POPPASSWORD = "Pop3Password";
	private static final String POPPER = "PopperAccount";
	private static final String POPPER_DESTINATION = "PopperDestination";
	private static final String POPPORT = "Pop3Port";
	private static final String POPSERVER = "Pop3Server";
	private static final String POPUSERID = "Pop3Userid";
	private static final String POPTIMEOUT = "Pop3TimeOut";
	private static final String PPOINACTIVE = "PPOInActive";
	private static final String PPOINBOX = "PPOInbox";
	private static final String PPOINEXTS = "PPOInExtensions";
	private static final String PPOINPROMPT = "PPOInPrompt";
	private static final String PPOOUTACTIVE = "PPOOutActive";
	private static final String PPOOUTBOX = "PPOOutbox";
	private static final String PPOOUTPROMPT = "PPOOutPrompt";
	private static final String PRINT_COMMAND = "PrintCommand";
	private static final String PRINT_FILE = "PrintFile";
	private static final String PRINT_OPTIONS = "PrintOptions";
	private static final String PRINT_TO = "PrintTo";
	private static final String PRINTER_SETTINGS = "PrinterSettings";
	private static final String PRINTFONT = "PrintingFont";
	private static final String PRINTFOOTER = "PrintFooter";
	private static final String PROMPTADDR = "PromptAddress";
	private static final String PROMPT_BODY = "PromptBody";
	private static final String PROMPTDELETE = "PromptDelete";
	private static final String PROMPT_PERSONA = "PromptPersona";
	private static final String PROMPT_SUBJECT = "PromptSubject";
	private static final String PROTOCOL = "Protocol";
	private static final String QUOTE_POS = "QuoteWindowPos";
	private static final String QUOTE_POS_PERC = "QuotePosPerc";
	private static final String QUOTEALL = "QuoteAll";
	private static final String QUOTECHARS = "QuoteChars";
	private static final String QUOTEONRIGHT = "QuoteOnRight";
	private static final String REFRESHEXIT = "RefreshExitProgram";
	private static final String REFRESHFEXIT = "RefreshFinishExitProgram";
	private static final String REMPASSWORD = "RememberPassword";
	private static final String REPADDR = "ReplytoAddress";
	private static final String REPLYPREF = "ReplyPreface";
	private static final String REPNAME = "ReplytoName";
	private static final String RETRAUTO = "RetrieveAuto";
	private static final String RETRDELETE = "DeleteRetrievedMail";
	private static final String RETRNEW = "RetrieveNewMail";
	private static final String RETR_STARTUP = "RetreiveAtStartup";
	private static final String RIGHTMARGIN = "RightMargin";
	private static final String SAVEADVANCED = "AdvancedSettings";
	private static final String SAVEDIR = "DirectoryName";
	private static final String SAVEGENERAL = "GeneralSettings";
	private static final String SAVEMSGDATE = "LastMessageFound";
	private static final String SAVENAME = "StoreAttachments";
	private static final String SELECTION = "Selection";
	private static final String SENDEXIT = "SendExitProgram";
	private static final String SENDFEXIT = "SendFinishExitProgram";
	private static final String SENDWHENRECEIVING = "SendWhenReceiving";
	private static final String SIGFORLIST = "ListSignature";
	private static final String SIGNATURE = "Signature";
	private static final String SIGSEP = "SignatureSeparator";
	private static final String SIGNB4QUOTE = "SignBeforeQuote";
	private static final String SMTPPORT1 = "SmtpPort";
	private static final String SMTPPORT2 = "SmtpPortAlt";
	private static final String SMTPSEND = "SmtpSend";
	private static final String SMTPSERVER1 = "SmtpServer";
	private static final String SMTPSERVER2 = "SmtpServerAlt";
	private static final String SMTPTIMEOUT = "SmtpTimeOut";
	private static final String SMTPAUTHLOGIN = "SmtpAuthLogin";
	private static final String SMTPAUTHLOGINUSER1 = "SmtpAuthLoginUser";
	private static final String SMTPAUTHLOGIN2 = "SmtpAuthLogin2";
	private static final String SMTPAUTHLOGINUSER2 = "SmtpAuthLoginUser2";
	private static final String SYSTEMSOUND = "SystemSound";
	private static final String TAGLINEFILE = "TagLineFile";
	private static final String TAGLINEPREFIX = "TagLinePrefix";
	private static final String TEXT_FONT = "TextAreaFont";
	private static final String TEXTATTACH = "TextAttach";
	private static final String TITLEFONT = "TitleFont";
	private static final String TOPMARGIN = "TopMargin";
	private static final String TUNEFILE = "TuneFile";
	private static final String UIDLCMD = "UIDLCommand";
	private static final String UNREADACROSS = "UnreadAcrossFolders";
	private static final String UNREAD_BLINK = "UnreadIconBlinks";
	private static final String UNREAD_ICON = "UnreadIconFile";
	private static final String UNREAD_TITLEBAR = "UnreadCountInTitlebar";
	private static final String USE_SETTINGS = "Use";
	private static final String USEINCHSIZE = "UseInchSize";
	private static final String USERID = "Userid";
	private static final String USETRASH = "UseTrashFolder";
	private static final String VFOLDER = "VFolder";
	private static final String WORDWRAP = "WordWrapSetting";
	private static final String WORDWRAP_VAL = "WordWrapValue";
	private static final String WRAPLINES = "WrapPrintLines";
	private static final String XHEADERS = "XHeaders";
	private static final String REVERSERETRIEVAL = "RevRetr";
	private static final String PUBLICKEYRING = "PublicKeyring";
	private static final String SECRETKEYRING = "SecretKeyring";
	private static final String PGPID = "PGPID";
	private static final String PGPPASSPHRASE = "PGPPassphrase";
	/**
	 * SIGNMAIL and ENCRYPTMAIL are read and written per persona, inside the section named after
	 * the persona.
	 */
	private static final String SIGNMAIL = "SignMail";
	private static final String ENCRYPTMAIL = "EncryptMail";
	private static final String PGPKEYSERVER = "PGPKeyServer";

	/* accounts holds all the known account profiles,
	 * keyed by the path of the account folder that holds the profile file */
	private static final Hashtable accounts = new Hashtable();
    
	// current is the current Account
	private static AccountSettings current;

	/**
	 * Returns null until some getInstance call with makeCurrent true has run. It can also return
	 * null after such a call if the profile failed to load.
	 */
	public static AccountSettings getCurrentInstance()
	{
		return current;
	}	

	/**
	 * Shortcut that loads or reuses the account and always makes it current.
	 */
	public static AccountSettings getInstance(String accountDir)
	{
		return getInstance(accountDir, true);
	}
    
	@SuppressWarnings("HidingField")
	public static AccountSettings getInstance(String accountDir, boolean makeCurrent)
	{
		// The lookup uses exact string equality on accountDir, so two spellings of the same folder
		// give two separate instances over the same file.
		AccountSettings prf = (AccountSettings) accounts.get(accountDir);
        	if(prf == null)
        	{
			// Look in the accountDir folder for the profile file
			File f = new File(accountDir, jstreet.PROFILENAME);
			// Both backup checks run on the profile file before it is read, and only on a cache
			// miss.
			InstallValidation.checkBackupFile(f);
			InstallValidation.versionBackup(f);
            		try
			{
				// If the constructor throws IOException, the empty catch leaves prf null and
				// caches nothing, so the next call for the same folder tries to load again.
				prf = new AccountSettings(f);
				accounts.put(accountDir, prf);
			}
            		catch (IOException e) 
			{
			}
		}
		// With makeCurrent false, the cached instance is returned without affecting the current
		// account.
		if(makeCurrent)
		{
			// The outgoing current account is saved before being replaced. This also happens when
			// prf is that same instance, so reselecting the current account still writes it out.
			if(current != null)
			{
				current.save();
			}
			// current may be set to null here when the load above failed.
			current = prf;
		}
		return prf;
	}

	/*
	 * Used for exporting and importing settings to and from a different account
	 */
	public static AccountSettings getInstance(File exportFile) throws IOException
	{
		// Builds a fresh instance on each call that is neither cached nor made current. Exporting
		// or importing therefore leaves the cache and the current account untouched. IOException
		// from loading reaches the caller instead of being swallowed.
		return new AccountSettings(exportFile);
	}
    
	/**
	 * Private, so instances come only from the getInstance factories; loading is left to the
	 * Profile constructor.
	 */
	private AccountSettings(File f) throws IOException
	{
		super(f);
	}

	/**
	 * Splits the comma-separated list in section Persona. For example, "Work,Home" gives
	 * {"Work","Home"}. An empty or missing list gives a zero-length array, never null.
	 * StringTokenizer skips empty tokens, so "Work,,Home" still yields two names. Each name is the
	 * section used by the persona getters further down.
	 */
	public String[] getPersonas()
	{
		StringTokenizer tok = new StringTokenizer(readString(PERSONA, PERSONALIST, ""), ",");
		Vector v = new Vector();
		while(tok.hasMoreTokens())
		{
			v.addElement(tok.nextToken());
		}
		String[] res = new String[v.size()];
		v.copyInto(res);
		return res;
	}

	/**
	 * Default character set, falling back to ISO-8859-1 when unset.
	 */
	public String getDefaultCharset()
	{
		return readString(SAVEADVANCED, CHARSET, DEFAULTCHARSET);
	}

	public void setDefaultCharset(String set)
	{
		writeString(SAVEADVANCED, CHARSET, set);
	}

	/**
	 * Stored under its own key, but with the same fallback as getDefaultCharset.
	 */
	public String getImportCharset()
	{
		return readString(SAVEADVANCED, IMPORT_CHARSET, DEFAULTCHARSET);
	}
	
	public void setImportCharset(String set)
	{
		writeString(SAVEADVANCED, IMPORT_CHARSET, set);
	}

	/**
	 * The key is chosen by the caller and stored in section Default. getCurrentDirectory reads the
	 * same slot, so the two method pairs can be used interchangeably.
	 */
	public String getDirectory(String id)
	{
		return readString(DEFAULT, id, "");
	}

	public void setDirectory(String id, String value)
	{
		writeString(DEFAULT, id, value);
	}
    
	/**
	 * Last address book file in section AddressBook, or the empty string when none is stored.
	 */
	public String getDefaultAddressBook()
	{
		return readString(ADDRESSBOOK, LASTBOOK, "");
	}
    
	public void setDefaultAddressBook(String b)
	{
		writeString(ADDRESSBOOK, LASTBOOK, b);
	}
    
///////////////////////////////////////////////////////////
	private Color getColor(final String app, final String name)
	{
		// The stored value must hold exactly three integers, used as red, green and blue. Any
		// other count, or a null array, makes this return null instead of a Color.
		int[] colorValues = readIntArray(app, name, "");
		if((colorValues != null) && (colorValues.length == 3))
		{
			return new Color(colorValues[0], colorValues[1], colorValues[2]);
		}
		return null;
	}

	/**
	 * Looks up a name;size;style string and builds a Font from it. When def is null, the built-in
	 * name;size;style default stands in for a missing value.
	 */
	private Font getFont(final String name, final String key, final String def)
	{
		// Because a default is always supplied, text is empty only when an empty string is
		// actually stored under this key.
		String text = readString(name, key, (def != null) ? def : DEFAULTFONT);
		int style = -1;
		int size = -1;
		// An empty stored value gives null. This is the only case in which getFont(windowName)
		// falls through to the compose text font.
		if(text.length() > 0)
		{
			StringTokenizer st = new StringTokenizer(text, ";");
			if(st.hasMoreTokens())
			{
				text = st.nextToken();
			}
			if(st.hasMoreTokens())
			{
				// The second token is the size. A stored value with only a name, such as
				// "Courier", leaves both size and style at -1.
				size = Numbers.intValue(st.nextToken());
			}
			if(st.hasMoreTokens())
			{
				style = Numbers.intValue(st.nextToken());
			}
			// For example, "Helvetica;12;0" gives name Helvetica, size 12 and style 0, which is
			// Font.PLAIN.
			return new Font(text, style, size);
		}
		return null;
	}

	private void setColor(final String app, final String name, final Color color)
	{
		// A null color writes nothing, so whatever color was stored before stays in the file.
		if(color != null) 
		{
			int[] colorValues = new int[3];
			colorValues[0] = color.getRed();
			colorValues[1] = color.getGreen();
			colorValues[2] = color.getBlue();
			writeIntArray(app, name, colorValues);
		}
	}

	private void setFont(final String app, final String name, final Font font)
	{
		// Writes the same name;size;style layout that getFont parses. For example, Font("Courier",
		// Font.BOLD, 14) becomes "Courier;14;1". font must be non-null, since its getters are
		// called directly.
		String text = font.getName() + ";" + font.getSize() + ";" + font.getStyle();
		writeString(app, name, text);
	}
    
	/**
	 * Window fonts are all kept in section Default under the window's name as the key.
	 */
	public void setFont(final String windowName, final Font font)
	{
		setFont(DEFAULT, windowName, font);
	}

	/**
	 * Tries Default/windowName first. Only for the compose window, and only when that slot holds
	 * an empty string, does it fall back to the TextAreaFont key in the compose section.
	 */
	public Font getFont(final String windowName)
	{
		Font myFont = getFont(DEFAULT, windowName, null);
		if(myFont == null)
		{
			if(COMPOSE.equals(windowName))
			{
				myFont = getFont(windowName, TEXT_FONT, null);
			}
		}
		return myFont;
	}

	/**
	 * Colors are kept in a section named after the window. A null argument leaves the stored color
	 * for that side unchanged.
	 */
	public void setColors(final String windowName, final Color bg, final Color fg)
	{
		setColor(windowName, BACKGROUND_COLOR, bg);
		setColor(windowName, FOREGROUND_COLOR, fg);
	}
        
    	/**
    	 * Either color in the pair may be null when nothing valid is stored for it.
    	 */
    	public ColorPair getColors(final String windowName)
	{
		Color bg = getColor(windowName, BACKGROUND_COLOR);
		Color fg = getColor(windowName, FOREGROUND_COLOR);
		return new ColorPair(bg, fg);
	}

	/**
	 * The external program hooks run around retrieval, sending and composing. They are read and
	 * written through the OS-specific helpers, and each defaults to the empty string.
	 */
	public String getBeforeRetrieveExit()
	{
		return readOsSpecific(SAVEADVANCED, REFRESHEXIT, "");
	}

	public void setBeforeRetrieveExit(String f)
	{
		writeOsSpecific(SAVEADVANCED, REFRESHEXIT, f);
	}

	public String getAfterRetrieveExit()
	{
		return readOsSpecific(SAVEADVANCED, REFRESHFEXIT, "");
	}

	public void setAfterRetrieveExit(String f)
	{
		writeOsSpecific(SAVEADVANCED, REFRESHFEXIT, f);
	}

	public String getBeforeSendExit()
	{
		return readOsSpecific(SAVEADVANCED, SENDEXIT, "");
	}

	public void setBeforeSendExit(String f)
	{
		writeOsSpecific(SAVEADVANCED, SENDEXIT, f);
	}
    
	public String getAfterSendExit()
	{
		return readOsSpecific(SAVEADVANCED, SENDFEXIT, "");
	}
    
	public void setAfterSendExit(String f)
	{
		writeOsSpecific(SAVEADVANCED, SENDFEXIT, f);
	}

	public String getComposeExit()
	{
		return readOsSpecific(SAVEADVANCED, COMPOSEEXIT, "");
	}
    
	public void setComposeExit(String f)
	{
		writeOsSpecific(SAVEADVANCED, COMPOSEEXIT, f);
	}

	/**
	 * Defaults to column 0. Use hasSortColumn to tell an explicit 0 from a missing entry.
	 */
	public int getSortColumn(String id)
	{
		return readInt(DEFAULT, id, 0);
	}

	/**
	 * -55 acts as an "absent" marker. A missing key reads back -55 and gives false. A value
	 * actually stored as -55 would also read as false.
	 */
	public boolean hasSortColumn(String id)
	{
		int col = readInt(DEFAULT, id, -55);
		return col != -55;
	}

	public void setSortColumn(String id, int v)
	{
		writeInt(DEFAULT, id, v);
	}

	/**
	 * Defaults to ENCODE_QUOTED_PRINTABLE_SOMETIMES (0); the values match the ENCODE_ constants.
	 */
	public int getEncodeStyle()
	{
		return readInt(SAVEADVANCED, ENCODESTYLE, ENCODE_QUOTED_PRINTABLE_SOMETIMES);
	}

	public void setEncodeStyle(int style)
	{
		writeInt(SAVEADVANCED, ENCODESTYLE, style);
	}

	/**
	 * Throughout this class, the get form of a boolean setting delegates to the is form, or the
	 * reverse. Both names therefore return the same stored value and default.
	 */
	public boolean isAutoAtStartup()
	{
		return readBool(SAVEGENERAL, RETR_STARTUP, false);
	}

	public boolean getAutoAtStartup()
	{
		return isAutoAtStartup();
	}

	public void setAutoAtStartup(boolean b)
	{
		writeBool(SAVEGENERAL, RETR_STARTUP, b);
	}

	public boolean isAutoComplete()
	{
		// Autocomplete is on unless turned off; this default is true, unlike the neighbouring
		// retrieval flags.
		return readBool(SAVEGENERAL, AUTOCOMPLETE, true);
	}

	public boolean getAutoComplete()
	{
		return isAutoComplete();
	}

	public void setAutoComplete(boolean b)
	{
		writeBool(SAVEGENERAL, AUTOCOMPLETE, b);
	}

	/**
	 * Automatic retrieval flag in GeneralSettings, off by default. The interval is kept separately
	 * by getAutoMinutes.
	 */
	public boolean isAutoRetrieve()
	{
		return readBool(SAVEGENERAL, RETRAUTO, false);
	}

	public boolean getAutoRetrieve()
	{
		return isAutoRetrieve();
	}

	public void setAutoRetrieve(boolean b)
	{
		writeBool(SAVEGENERAL, RETRAUTO, b);
	}

	/**
	 * The inbound and outbound PPO settings live in AdvancedSettings. Both box paths default to
	 * the empty string and all four flags default to false.
	 */
	public String getPPOInbox()
	{
		return readString(SAVEADVANCED, PPOINBOX, "");
	}

	public void setPPOInbox(String box)
	{
		writeString(SAVEADVANCED, PPOINBOX, box);
	}

	public boolean isPPOInActive()
	{
		return getPPOInActive();
	}

	public boolean getPPOInActive()
	{
		return readBool(SAVEADVANCED, PPOINACTIVE, false);
	}

	public void setPPOInActive(boolean b)
	{
		writeBool(SAVEADVANCED, PPOINACTIVE, b);
	}

	public boolean isPPOInPrompt()
	{
		return getPPOInPrompt();
	}

	public boolean getPPOInPrompt()
	{
		return readBool(SAVEADVANCED, PPOINPROMPT, false);
	}

	public void setPPOInPrompt(boolean b)
	{
		writeBool(SAVEADVANCED, PPOINPROMPT, b);
	}

	/**
	 * The inbound extension list defaults to the literal "pop".
	 */
	public String getPPOInExtensions()
	{
		return readString(SAVEADVANCED, PPOINEXTS, "pop");
	}

	public void setPPOInExtensions(String ext)
	{
		writeString(SAVEADVANCED, PPOINEXTS, ext);
	}

	public String getPPOOutbox()
	{
		return readString(SAVEADVANCED, PPOOUTBOX, "");
	}

	public void setPPOOutbox(String box)
	{
		writeString(SAVEADVANCED, PPOOUTBOX, box);
	}

	public boolean isPPOOutActive()
	{
		return getPPOOutActive();
	}

	public boolean getPPOOutActive()
	{
		return readBool(SAVEADVANCED, PPOOUTACTIVE, false);
	}

	public void setPPOOutActive(boolean b)
	{
		writeBool(SAVEADVANCED, PPOOUTACTIVE, b);
	}

	public boolean isPPOOutPrompt()
	{
		return getPPOOutPrompt();
	}

	public boolean getPPOOutPrompt()
	{
		return readBool(SAVEADVANCED, PPOOUTPROMPT, false);
	}

	public void setPPOOutPrompt(boolean b)
	{
		writeBool(SAVEADVANCED, PPOOUTPROMPT, b);
	}

	/**
	 * Mail style in GeneralSettings, defaulting to 0.
	 */
	public int getMailStyle()
	{
		return readInt(SAVEGENERAL, MAILSTYLE, 0);
	}

	public void setMailStyle(int style)
	{
		writeInt(SAVEGENERAL, MAILSTYLE, style);
	}

	/**
	 * Returns null, not the empty string, when no POP server is stored, so callers must check for
	 * null.
	 */
	public String getPopServer()
	{
		return readString(SAVEGENERAL, POPSERVER, null);
	}

	public void setPopServer(String srvr)
	{
		writeString(SAVEGENERAL, POPSERVER, srvr);
	}

	public String getMailFolder()
	{
		return readString(SAVEGENERAL, MAILFOLDER, "");
	}

	public void setMailFolder(String fldr)
	{
		writeString(SAVEGENERAL, MAILFOLDER, fldr);
	}

	/**
	 * Mailbox name defaults to INBOX when unset.
	 */
	public String getMailboxName()
	{
		return readString(SAVEGENERAL, MAILBOXNAME, "INBOX");
	}

	public void setMailboxName(String box)
	{
		writeString(SAVEGENERAL, MAILBOXNAME, box);
	}

	/**
	 * Asking about attachment mode is on by default.
	 */
	public boolean askAttachMode()
	{
		return readBool(SAVEGENERAL, ASKATTACHMODE, true);
	}

	public boolean getAskAttachMode()
	{
		return askAttachMode();
	}

	public void setAskAttachMode(boolean b)
	{
		writeBool(SAVEGENERAL, ASKATTACHMODE, b);
	}

	public boolean isTextAttachment()
	{
		return readBool(SAVEGENERAL, TEXTATTACH, false);
	}
    
	public void setTextAttachment(boolean b)
	{
		writeBool(SAVEGENERAL, TEXTATTACH, b);
	}

	/**
	 * Like getPopServer, this yields null when unset.
	 */
	public String getMailTargets()
	{
		return readString(SAVEGENERAL, MAILTARGETS, null);
	}

	public void setMailTargets(String s)
	{
		writeString(SAVEGENERAL, MAILTARGETS, s);        
	}
    
	public String getPopUserID()
	{
		return readString(SAVEGENERAL, POPUSERID, "");
	}

	public void setPopUserID(String id)
	{
		writeString(SAVEGENERAL, POPUSERID, id);
	}

	/**
	 * The read passes an extra argument of 1 and setPopPassword writes with 2, unlike the plain
	 * string settings. The download password and the PGP passphrase follow the same pattern.
	 */
	public String getPopPassword()
	{
		return readString(SAVEGENERAL, POPPASSWORD, "", 1);
	}

	public void setPopPassword(String pwd)
	{
		writeString(SAVEGENERAL, POPPASSWORD, pwd, 2);
	}

	/**
	 * Defaults to 60 when unset, the same value used for the SMTP timeout and the download times.
	 */
	public int getPopTimeout()
	{
		return readInt(SAVEGENERAL, POPTIMEOUT, 60);
	}

	public void setPopTimeout(int to)
	{
		writeInt(SAVEGENERAL, POPTIMEOUT, to);
	}

	/**
	 * 110 is the standard POP3 port.
	 */
	public int getPopPort()
	{
		return readInt(SAVEGENERAL, POPPORT, 110);
	}

	public void setPopPort(int port)
	{
		writeInt(SAVEGENERAL, POPPORT, port);
	}

	/**
	 * The SMTP settings have getters only in this class. dropOldOutgoingSettings passes null for
	 * the same keys.
	 */
	public boolean isSmtpSend()
	{
		return getSmtpSend();
	}

	public boolean getSmtpSend()
	{
		return readBool(SAVEGENERAL, SMTPSEND, true);
	}
    
	/**
	 * First SMTP login flag, off by default; the user name sits beside it under SmtpAuthLoginUser.
	 */
	public boolean useSmtpAuthLogin()
	{
		return getSmtpAuthLogin();
	}

	public boolean getSmtpAuthLogin()
	{
		return readBool(SAVEGENERAL, SMTPAUTHLOGIN, false);
	}

	public String getSmtpAuthLoginUser()
	{
		return readString(SAVEGENERAL, SMTPAUTHLOGINUSER1, "");
	}

	/**
	 * Second login flag and user pair, matching the alternate SMTP server below.
	 */
	public boolean useSmtpAuthLogin2()
	{
		return getSmtpAuthLogin2();
	}
    
	public boolean getSmtpAuthLogin2()
	{
		return readBool(SAVEGENERAL, SMTPAUTHLOGIN2, false);
	}
    
	public String getSmtpAuthLoginUser2()
	{
		return readString(SAVEGENERAL, SMTPAUTHLOGINUSER2, "");
	}

	public String getSmtpServer1()
	{
		return readString(SAVEGENERAL, SMTPSERVER1, "");
	}

	/**
	 * 25 is the standard SMTP port. The alternate server uses the same default.
	 */
	public int getSmtpPort1()
	{
		return readInt(SAVEGENERAL, SMTPPORT1, 25);
	}

	public String getSmtpServer2()
	{
		return readString(SAVEGENERAL, SMTPSERVER2, "");
	}

	public int getSmtpPort2()
	{
		return readInt(SAVEGENERAL, SMTPPORT2, 25);
	}

	/**
	 * SMTP timeout, 60 when unset.
	 */
	public int getSmtpTimeout()
	{
		return readInt(SAVEGENERAL, SMTPTIMEOUT, 60);
	}

	/**
	 * The four prompt flags (address, body, persona, subject) all default to true.
	 */
	public boolean isPromptAddress()
	{
		return readBool(SAVEGENERAL, PROMPTADDR, true);
	}

	public boolean getPromptAddress()
	{
		return isPromptAddress();
	}

	public void setPromptAddress(boolean b)
	{
		writeBool(SAVEGENERAL, PROMPTADDR, b);
	}

	public boolean isPromptBody()
	{
		return readBool(SAVEGENERAL, PROMPT_BODY, true);
	}

	public boolean getPromptBody()
	{
		return isPromptBody();
	}

	public void setPromptBody(boolean b)
	{
		writeBool(SAVEGENERAL, PROMPT_BODY, b);
	}

	public boolean isPromptPersona()
	{
		return readBool(SAVEGENERAL, PROMPT_PERSONA, true);
	}

	public boolean getPromptPersona()
	{
		return isPromptPersona();
	}

	public void setPromptPersona(boolean b)
	{
		writeBool(SAVEGENERAL, PROMPT_PERSONA, b);
	}

	public boolean isPromptSubject()
	{
		return readBool(SAVEGENERAL, PROMPT_SUBJECT, true);
	}

	public boolean getPromptSubject()
	{
		return isPromptSubject();
	}

	public void setPromptSubject(boolean b)
	{
		writeBool(SAVEGENERAL, PROMPT_SUBJECT, b);
	}

	/**
	 * Deleting retrieved mail is on by default.
	 */
	public boolean isRetrDelete()
	{
		return getRetrDelete();
	}

	public boolean getRetrDelete()
	{
		return readBool(SAVEGENERAL, RETRDELETE, true);
	}

	public void setRetrDelete(boolean b)
	{
		writeBool(SAVEGENERAL, RETRDELETE, b);
	}

	/**
	 * Retrieving only new mail is off by default.
	 */
	public boolean isRetrieveNewOnly()
	{
		return getRetrieveNewOnly();
	}

	public boolean getRetrieveNewOnly()
	{
		return readBool(SAVEGENERAL, RETRNEW, false);
	}

	public void setRetrieveNewOnly(boolean b)
	{
		writeBool(SAVEGENERAL, RETRNEW, b);
	}

	/**
	 * Last message number in GeneralSettings, 0 when unset.
	 */
	public int getLastMessage()
	{
		return readInt(SAVEGENERAL, LASTMESSAGE, 0);
	}

	public void setLastMessage(int msg)
	{
		// Passes an extra true to writeInt, as setAutoSaveCount and setMessageDate do.
		writeInt(SAVEGENERAL, LASTMESSAGE, msg, true);
	}

	public boolean isNotifyLarge()
	{
		return getNotifyLarge();
	}

	public boolean getNotifyLarge()
	{
		return readBool(SAVEGENERAL, NOTIFYLARGE, false);
	}

	public void setNotifyLarge(boolean b)
	{
		writeBool(SAVEGENERAL, NOTIFYLARGE, b);
	}

	/**
	 * Large-message threshold, 0 when unset. It is stored apart from the on/off flag read by
	 * getNotifyLarge.
	 */
	public int getNotifySize()
	{
		return readInt(SAVEGENERAL, NOTIFYBYTES, 0);
	}

	public void setNotifySize(int size)
	{
		writeInt(SAVEGENERAL, NOTIFYBYTES, size);
	}

	public boolean isPlayTune()
	{
		return getPlayTune();
	}

	public boolean getPlayTune()
	{
		return readBool(SAVEGENERAL, PLAYTUNE, false);
	}

	public void setPlayTune(boolean b)
	{
		writeBool(SAVEGENERAL, PLAYTUNE, b);
	}

	public boolean isSystemSound()
	{
		return getSystemSound();
	}

	/**
	 * The system sound is on by default, while the custom tune is off.
	 */
	public boolean getSystemSound()
	{
		return readBool(SAVEGENERAL, SYSTEMSOUND, true);
	}

	public void setSystemSound(boolean b)
	{
		writeBool(SAVEGENERAL, SYSTEMSOUND, b);
	}

	public String getTuneFile()
	{
		return readString(SAVEGENERAL, TUNEFILE, "");
	}

	public void setTuneFile(String f)
	{
		writeString(SAVEGENERAL, TUNEFILE, f);
	}

	/*
	 * where newsreaders used to track message-id this program
	 * uses an uidl id from a POP 3 account
	 */
	public String getMessageDate()
	{
		// Kept in section PopperAccount, apart from the general POP settings.
		return readString(POPPER, SAVEMSGDATE, "");
	}

	public void setMessageDate(String d)
	{
		// Written with the same extra true argument as setLastMessage.
		writeString(POPPER, SAVEMSGDATE, d, true);
	}

	public String getPopperDestination()
	{
		return readString(POPPER, POPPER_DESTINATION, "");
	}

	public void setPopperDestination(String a)
	{
		writeString(POPPER, POPPER_DESTINATION, a);
	}
    
	// A destination is in use when one is set
	public boolean getPopperDestinationFlag()
	{
		// No separate flag is stored. Any non-empty destination counts as on, for example "x"
		// gives true and "" gives false.
		return getPopperDestination().length() > 0;
	}

	public void setPopperDestinationFlag(boolean flag)
	{
		// Passing true changes nothing, because a destination must be set through
		// setPopperDestination. Only false clears the stored destination.
		if(!flag)
		{
			setPopperDestination("");
		}
	}
    
	/**
	 * Minutes between automatic retrievals, 0 when unset.
	 */
	public int getAutoMinutes()
	{
		return readInt(SAVEGENERAL, AUTOMINUTES, 0);
	}

	public void setAutoMinutes(int m)
	{
		writeInt(SAVEGENERAL, AUTOMINUTES, m);
	}

	public boolean isUIDLSupported()
	{
		return getUIDLSupported();
	}

	public boolean getUIDLSupported()
	{
		// The UIDL command is assumed supported unless stored otherwise.
		return readBool(SAVEGENERAL, UIDLCMD, true);
	}

	public void setUIDLSupported(boolean b)
	{
		writeBool(SAVEGENERAL, UIDLCMD, b);
	}

	public boolean isPromptDelete()
	{
		return getPromptDelete();
	}

	public boolean getPromptDelete()
	{
		// Confirming deletes is on by default.
		return readBool(SAVEGENERAL, PROMPTDELETE, true);
	}

	public void setPromptDelete(boolean b)
	{
		writeBool(SAVEGENERAL, PROMPTDELETE, b);
	}
    
	public boolean isForwardHeaders()
	{
		return getForwardHeaders();
	}

	public boolean getForwardHeaders()
	{
		return readBool(SAVEGENERAL, FORWARDHDRS, false);
	}

	public void setForwardHeaders(boolean b)
	{
		writeBool(SAVEGENERAL, FORWARDHDRS, b);
	}
    
	public boolean isUnreadAcross()
	{
		return getUnreadAcross();
	}

	public boolean getUnreadAcross()
	{
		return readBool(SAVEGENERAL, UNREADACROSS, false);
	}

	public void setUnreadAcross(boolean b)
	{
		writeBool(SAVEGENERAL, UNREADACROSS, b);
	}

	public boolean isKeepSortOrder()
	{
		return getKeepSortOrder();
	}

	public boolean getKeepSortOrder()
	{
		return readBool(SAVEGENERAL, KEEPSORTORDER, false);
	}

	public void setKeepSortOrder(boolean b)
	{
		writeBool(SAVEGENERAL, KEEPSORTORDER, b);
	}

	public boolean isWordWrap()
	{
		return getWordWrap();
	}

	/**
	 * Stored as an int, not a bool. Only the value 1 reads as true, so a stored 2 gives false. A
	 * missing key defaults to 1, which is on.
	 */
	public boolean getWordWrap()
	{
		return readInt(SAVEGENERAL, WORDWRAP, 1) == 1;
	}

	public void setWordWrap(boolean b)
	{
		// Writes 1 or 0 so the value stays readable by the int comparison in getWordWrap.
		writeInt(SAVEGENERAL, WORDWRAP, b ? 1 : 0);
	}

	public int getWordWrapOffset()
	{
		// The wrap column is kept in the compose section, not GeneralSettings, and defaults to 80.
		return readInt(COMPOSE, WORDWRAP_VAL, 80);
	}

	public void setWordWrapOffset(int v)
	{
		writeInt(COMPOSE, WORDWRAP_VAL, v);
	}

	public String getUnreadIcon()
	{
		// The default is a relative path to an image file.
		return readString(SAVEGENERAL, UNREAD_ICON, "../image/pbmunr.gif");
	}

	public void setUnreadIcon(String s)
	{
		writeString(SAVEGENERAL, UNREAD_ICON, s);
	}

	public boolean isUnreadIconBlink()
	{
		return getUnreadIconBlink();
	}

	public boolean getUnreadIconBlink()
	{
		return readBool(SAVEGENERAL, UNREAD_BLINK, false);
	}

	public void setUnreadIconBlink(boolean b)
	{
		writeBool(SAVEGENERAL, UNREAD_BLINK, b);
	}

	public boolean isUnreadTitlebar()
	{
		return getUnreadTitlebar();
	}

	public boolean getUnreadTitlebar()
	{
		// The unread count in the title bar is on by default, while blinking is off.
		return readBool(SAVEGENERAL, UNREAD_TITLEBAR, true);
	}

	public void setUnreadTitlebar(boolean b)
	{
		writeBool(SAVEGENERAL, UNREAD_TITLEBAR, b);
	}

	public boolean isExceptUUEncode()
	{
		return getExceptUUEncode();
	}

	public boolean getExceptUUEncode()
	{
		return readBool(SAVEADVANCED, EXCEPTUUEN, false);
	}

	public void setExceptUUEncode(boolean b)
	{
		writeBool(SAVEADVANCED, EXCEPTUUEN, b);
	}

	/**
	 * Account-level addressing approach in AdvancedSettings, defaulting to
	 * ADDRESS_SEND_BCC_MULTIPLE. This is separate from the per-persona value read by
	 * getAddressMode.
	 */
	public int getMultipleAddressing()
	{
		return readInt(SAVEADVANCED, ADDRAPPROACH, ADDRESS_SEND_BCC_MULTIPLE);
	}

	public void setMultipleAddressing(int i)
	{
		writeInt(SAVEADVANCED, ADDRAPPROACH, i);
	}

	public int getLastMailTime()
	{
		// When unset, the default comes from jstreet.getTime(), which is evaluated on every call.
		// Until a value is written, successive reads can return different results.
		return readInt(DEFAULT, LASTMAILTIME, jstreet.getTime());
	}    

	public void setLastMailTime(int time)
	{
		writeInt(DEFAULT, LASTMAILTIME, time);
	}

	public boolean isNewsGroup()
	{
		return getNewsGroup();
	}

	public boolean getNewsGroup()
	{
		return readBool(SAVEGENERAL, NEWS_GROUPS, false);
	}

	public void setNewsGroup(boolean b)
	{
		writeBool(SAVEGENERAL, NEWS_GROUPS, b);
	}

	/**
	 * Attachment encoding in GeneralSettings, defaulting to 1.
	 */
	public int getAttachmentEncoding()
	{
		return readInt(SAVEGENERAL, ENCODING, 1);
	}

	public void setAttachmentEncoding(int x)
	{
		writeInt(SAVEGENERAL, ENCODING, x);
	}

	public boolean isCleanLog()
	{
		return getCleanLog();
	}

	/**
	 * Log cleaning is on by default with a limit of 200, while trash cleaning is off with a limit
	 * of 100.
	 */
	public boolean getCleanLog()
	{
		return readBool(SAVEGENERAL, CLEANLOGSTYLE, true);
	}

	public void setCleanLog(boolean b)
	{
		writeBool(SAVEGENERAL, CLEANLOGSTYLE, b);
	}

	public boolean isCleanTrashStyle()
	{
		return getCleanTrashStyle();
	}
    
	public boolean getCleanTrashStyle()
	{
		return readBool(SAVEGENERAL, CLEANTRASHSTYLE, false);
	}

	public void setCleanTrashStyle(boolean b)
	{
		writeBool(SAVEGENERAL, CLEANTRASHSTYLE, b);
	}

	public int getCleanLogMax()
	{
		return readInt(SAVEGENERAL, CLEANLOGMAX, 200);
	}

	public void setCleanLogMax(int max)
	{
		writeInt(SAVEGENERAL, CLEANLOGMAX, max);
	}

	public int getCleanTrashMax()
	{
		return readInt(SAVEGENERAL, CLEANTRASHMAX, 100);
	}

	public void setCleanTrashMax(int max)
	{
		writeInt(SAVEGENERAL, CLEANTRASHMAX, max);
	}
    
	/**
	 * Converting ASCII to Latin is on by default, while converting Latin to Windows is off.
	 */
	public boolean isConvertAsciiToLatin()
	{
		return readBool(SAVEADVANCED, CONVERT_ASCII_TO_LATIN, true);
	}
    
	public boolean getConvertAsciiToLatin()
	{
		return isConvertAsciiToLatin();
	}

	public void setConvertAsciiToLatin(boolean convert)
	{
		writeBool(SAVEADVANCED, CONVERT_ASCII_TO_LATIN, convert);
	}
    
	public boolean isConvertLatinToWindows()
	{
		return readBool(SAVEADVANCED, CONVERT_LATIN_TO_WINDOWS, false);
	}
    
	public boolean getConvertLatinToWindows()
	{
		return isConvertLatinToWindows();
	}

	public void setConvertLatinToWindows(boolean convert)
	{
		writeBool(SAVEADVANCED, CONVERT_LATIN_TO_WINDOWS, convert);
	}
    
	public boolean isUseTrash()
	{
		return !getUseTrash();
	}
    
	/**
	 * Trash folder flag in GeneralSettings, defaulting to true.
	 */
	public boolean getUseTrash()
	{
		return readBool(SAVEGENERAL, USETRASH, true);
	}
	
	public void setUseTrash(boolean b)
	{
		writeBool(SAVEGENERAL, USETRASH, b);
	}
    
	/**
	 * Up to three browser commands, each stored through the OS-specific helpers. getBrowserType
	 * defaults to 1.
	 */
	public String getBrowserOne()
	{
		return readOsSpecific(SAVEADVANCED, BROWSER_ONE, "");
	}

	public void setBrowserOne(String s)
	{
		writeOsSpecific(SAVEADVANCED, BROWSER_ONE, s);
	}
    
	public String getBrowserTwo()
	{
		return readOsSpecific(SAVEADVANCED, BROWSER_TWO, "");
	}

	public void setBrowserTwo(String s)
	{
		writeOsSpecific(SAVEADVANCED, BROWSER_TWO, s);
	}
    
	public String getBrowserThree()
	{
		return readOsSpecific(SAVEADVANCED, BROWSER_THREE, "");
	}

	public void setBrowserThree(String s)
	{
		writeOsSpecific(SAVEADVANCED, BROWSER_THREE, s);
	}

	public int getBrowserType()
	{
		return readInt(SAVEADVANCED, BROWSER_TYPE, 1);
	}    

	public void setBrowserType(int t)
	{
		writeInt(SAVEADVANCED, BROWSER_TYPE, t);
	}    

	/**
	 * All four print margins default to 3.
	 */
	public int getTopMargin()
	{
		return readInt(SAVEADVANCED, TOPMARGIN, 3);
	}

	public void setTopMargin(int m)
	{
		writeInt(SAVEADVANCED, TOPMARGIN, m);
	}
    
	public int getBotMargin()
	{
		return readInt(SAVEADVANCED, BOTMARGIN, 3);
	}

	public void setBotMargin(int m)
	{
		writeInt(SAVEADVANCED, BOTMARGIN, m);
	}
    
	public int getLeftMargin()
	{
		return readInt(SAVEADVANCED, LEFTMARGIN, 3);
	}

	public void setLeftMargin(int m)
	{
		writeInt(SAVEADVANCED, LEFTMARGIN, m);
	}

	public int getRightMargin()
	{
		return readInt(SAVEADVANCED, RIGHTMARGIN, 3);
	}

	public void setRightMargin(int m)
	{
		writeInt(SAVEADVANCED, RIGHTMARGIN, m);
	}
 
	/**
	 * Print font in AdvancedSettings. getFont falls back to the built-in default font string when
	 * none is stored.
	 */
	public Font getPrintFont()
	{
		return getFont(SAVEADVANCED, PRINTFONT, null);
	}

	public void setPrintFont(Font font)
	{
		setFont(SAVEADVANCED, PRINTFONT, font);
	}

	public boolean isEject()
	{
		return getEject();
	}

	/**
	 * Page ejects, inch sizing, footers and line wrapping for printing all default to true.
	 */
	public boolean getEject()
	{
		return readBool(SAVEADVANCED, PAGEEJECTS, true);
	}

	public void setEject(boolean b)
	{
		writeBool(SAVEADVANCED, PAGEEJECTS, b);
	}

	public boolean isUseInchSize()
	{
		return getUseInchSize();
	}

	public boolean getUseInchSize()
	{
		return readBool(SAVEADVANCED, USEINCHSIZE, true);
	}
    
	public void setUseInchSize(boolean b)
	{
		writeBool(SAVEADVANCED, USEINCHSIZE, b);
	}
    
	public boolean isPrintFooter()
	{
		return getPrintFooter();
	}
    
	public boolean getPrintFooter()
	{
		return readBool(SAVEADVANCED, PRINTFOOTER, true);
	}
    
	public void setPrintFooter(boolean b)
	{
		writeBool(SAVEADVANCED, PRINTFOOTER, b);
	}
    
	/**
	 * Inch size in AdvancedSettings, 72 when unset.
	 */
	public int getInchSize()
	{
		return readInt(SAVEADVANCED, INCHSIZE, 72);
	}
    
	public void setInchSize(int size)
	{
		writeInt(SAVEADVANCED, INCHSIZE, size);
	}

	public boolean isWrapLines()
	{
		return getWrapLines();        
	}

	public boolean getWrapLines()
	{
		return readBool(SAVEADVANCED, WRAPLINES, true);
	}

	public void setWrapLines(boolean b)
	{
		writeBool(SAVEADVANCED, WRAPLINES, b);
	}
	/**
	 * readSplitterPos is given both a position key and a percentage key plus a default. The
	 * setters here write only the percentage key.
	 */
	public int getQuoteSliderPos()
	{
		return readSplitterPos(COMPOSE, QUOTE_POS, QUOTE_POS_PERC, 50);
	}

	public void setQuoteSliderPercentage(int pos)
	{
		writeInt(COMPOSE, QUOTE_POS_PERC, pos);
	}
	/**
	 * Compose splitter, default 25.
	 */
	public int getComposeSplitterPos()
	{
		return readSplitterPos(COMPOSE, COMPOSE_POS, COMPOSE_POS_PERC, 25);
	}
	public void setComposeSplitterPercentage(int pos)
	{
		writeInt(COMPOSE, COMPOSE_POS_PERC, pos);
	}
	/**
	 * Short compose splitter, default 12.
	 */
	public int getComposeSplitterShortPos()
	{
		return readSplitterPos(COMPOSE, COMPOSE_SHORT_POS, COMPOSE_SHORT_POS_PERC, 12); // half normal short size
	}
	public void setComposeSplitterShortPercentage(int pos)
	{
		writeInt(COMPOSE, COMPOSE_SHORT_POS_PERC, pos);
	}

	/**
	 * Reads the selected folder indexes in section VFolder. getColor guards against null from the
	 * same kind of read, so callers should be ready for null here too.
	 */
	public int[] getSelectedFolders()
	{
		return readIntArray(VFOLDER, SELECTION, "");
	}

	public void setSelectedFolders(int[] v)
	{
		writeIntArray(VFOLDER, SELECTION, v);
	}
    
	/**
	 * Title colors live in a section named TitleFont, while the title font itself is the TitleFont
	 * key inside section Default.
	 */
	public Color getTitleBgColor()
	{
		return getColor(TITLEFONT, BACKGROUND_COLOR);
	}

	public void setTitleBgColor(Color color)
	{
		setColor(TITLEFONT, BACKGROUND_COLOR, color);
	}

	public Color getTitleFgColor()
	{
		return getColor(TITLEFONT, FOREGROUND_COLOR);
	}

	public void setTitleFgColor(Color color)
	{
		setColor(TITLEFONT, FOREGROUND_COLOR, color);
	}

	public Font getTitleFont()
	{
		return getFont(DEFAULT, TITLEFONT, null);
	}

	public void setTitleFont(Font font)
	{
		setFont(DEFAULT, TITLEFONT, font);
	}

	/**
	 * Choice in section VFolder, 0 when unset.
	 */
	public int getVFolderChoice()
	{
		return readInt(VFOLDER, CHOICE, 0);
	}
    
	public void setVFolderChoice(int v)
	{
		writeInt(VFOLDER, CHOICE, v);
	}

	/**
	 * Attachment save directory in section StoreAttachments.
	 */
	public String getSaveDir()
	{
		return readString(SAVENAME, SAVEDIR, "");
	}

	public void setSaveDir(String dir)
	{
		writeString(SAVENAME, SAVEDIR, dir);
	}    
    
	public boolean isPgpEnabled()
	{
		// PGP counts as enabled when any one of the ID, secret keyring or public keyring is
		// non-blank. It is disabled only when all three are blank or null.
		if (StringUtil.isBlankOrNull(getPgpID()) && StringUtil.isBlankOrNull(getSecretKeyring()) && StringUtil.isBlankOrNull(getPublicKeyring()))
		{
			return false;
		}
		return true;
	}
    
	public String getPgpID()
	{
		return readString(SAVEGENERAL, PGPID, "");
	}

	public void setPgpID(String s)
	{
		writeString(SAVEGENERAL, PGPID, s);
	}

	/**
	 * Read with the same extra argument pattern as the POP password.
	 */
	public String getPgpTextPassphrase()
	{
		return readString(SAVEGENERAL, PGPPASSPHRASE, "", 1);
	}

	public void setPgpTextPassphrase(String s)
	{
		// s must be non-null, because trim is called on it. Surrounding whitespace is removed
		// before storing.
		writeString(SAVEGENERAL, PGPPASSPHRASE, s.trim(), 2);
	}
    
	/**
	 * Both keyring paths go through the OS-specific helpers and default to the empty string.
	 */
	public String getSecretKeyring()
	{
		return readOsSpecific(SAVEGENERAL, SECRETKEYRING, "");
	}

	public void setSecretKeyring(String s)
	{
		writeOsSpecific(SAVEGENERAL, SECRETKEYRING, s);
	}
    
	public String getPublicKeyring()
	{
		return readOsSpecific(SAVEGENERAL, PUBLICKEYRING, "");
	}

	public void setPublicKeyring(String s)
	{
		writeOsSpecific(SAVEGENERAL, PUBLICKEYRING, s);
	}
	
	public String getPgpKeyServer()
	{
		// Also OS-specific. It falls back to DEFAULT_PGP_KEY_SERVER when no value is stored.
		return readOsSpecific(SAVEGENERAL, PGPKEYSERVER, DEFAULT_PGP_KEY_SERVER);
	}
	
	public void setPgpKeyServer(String s)
	{
		writeOsSpecific(SAVEGENERAL, PGPKEYSERVER, s);
	}

	public boolean getPgpAutocryptHeader()
	{
		// The Autocrypt header is on by default.
		return readBool(SAVEGENERAL, PGPAUTOCRYPTHEADER, true);
	}

	public void setPgpAutocryptHeader(boolean b)
	{
		writeBool(SAVEGENERAL, PGPAUTOCRYPTHEADER, b);
	}

	/**
	 * Stores the comma-separated names that getPersonas splits. It does not create or delete any
	 * persona section.
	 */
	public void setPersonaList(String list)
	{
		writeString(PERSONA, PERSONALIST, list);
	}
    
	/**
	 * Passes null for the persona keys in the section named after the persona. The persona list is
	 * left as it is, so the caller also needs setPersonaList to drop the name.
	 */
	public void deletePersona(String name)
	{
		writeString(name, DEFAULTPERS, null);
		writeString(name, FROMNAME, null);
		writeString(name, FROMADDR, null);
		writeString(name, REPNAME, null);
		writeString(name, REPADDR, null);
		writeString(name, SIGNATURE, null);
		writeString(name, TAGLINEFILE, null);
		writeString(name, REPLYPREF, null);
		writeString(name, FORWARDPREF, null);
		writeString(name, COMPOSEPREF, null);
		writeString(name, FILETYPE, null);
		writeString(name, FILEFOLDER, null);
		writeString(name, QUOTEALL, null);
		writeString(name, QUOTECHARS, null);
		writeString(name, SIGFORLIST, null);
		writeString(name, SIGSEP, null);
		writeString(name, SIGNB4QUOTE, null);
		writeString(name, TAGLINEPREFIX, null);
		writeString(name, INCLUDEJAVAVM, null);
		writeString(name, INCLUDEPLATFORM, null);
		writeString(name, ADDRAPPROACH, null);
		writeString(name, BCCNAME, null);
		writeString(name, BCCADDR, null);
		writeString(name, XHEADERS, null);
	}
    
	@SuppressWarnings("HiddenField")
	public void setPersona(final String name, 
                           final boolean defaultper, 
                           final String fromname, final String fromaddr, 
                           final String repname, final String repaddr, 
                           final String signature, 
                           final String taglinefile, 
                           final String replypref, final String forwardpref, final String composepref, 
                           final int filetype, 
                           final String filefolder, 
                           final boolean quoteAll, 
                           final String quoteChars, 
                           final boolean useListSig, 
                           final boolean useSigSep, 
                           final boolean signBeforeQuote, 
                           final String taglinePrefix, 
                           final boolean includePlatform, 
                           final boolean includeJavaVM, 
                           final int addressingApproach, 
                           final String bccname, final String bccaddr,
						   final boolean signmail, final boolean encryptmail,
						   final String xheaders)
	{
		// Writes every persona field in one call, so a partial update means passing back the
		// current values read through the getters. The section is the persona name, which must
		// match an entry in the persona list for getPersonas to find it.
		writeBool(name, DEFAULTPERS, defaultper); 
		writeString(name, FROMNAME, fromname); 
		writeString(name, FROMADDR, fromaddr); 
		writeString(name, REPNAME, repname); 
		writeString(name, REPADDR, repaddr); 
		writeString(name, SIGNATURE, signature); 
		writeString(name, TAGLINEFILE, taglinefile); 
		writeString(name, REPLYPREF, replypref); 
		writeString(name, FORWARDPREF, forwardpref); 
		writeString(name, COMPOSEPREF, composepref); 
		writeInt(name, FILETYPE, filetype); 
		writeString(name, FILEFOLDER, filefolder); 
		writeBool(name, QUOTEALL, quoteAll); 
		writeString(name, QUOTECHARS, quoteChars); 
		writeBool(name, SIGFORLIST, useListSig); 
		writeBool(name, SIGSEP, useSigSep); 
		writeBool(name, SIGNB4QUOTE, signBeforeQuote); 
		writeString(name, TAGLINEPREFIX, taglinePrefix); 
		writeBool(name, INCLUDEPLATFORM, includePlatform); 
		writeBool(name, INCLUDEJAVAVM, includeJavaVM); 
		// Uses the same key name as the account-level addressing setting, but inside the persona
		// section. getAddressMode reads it back from here.
		writeInt(name, ADDRAPPROACH, addressingApproach);
		writeString(name, BCCNAME, bccname); 
		writeString(name, BCCADDR, bccaddr);
		writeBool(name, SIGNMAIL, signmail); 
		writeBool(name, ENCRYPTMAIL, encryptmail); 
		writeString(name, XHEADERS, xheaders); 
	}

	/**
	 * Persona getters take the persona name as the section. Each returns its default when the
	 * persona or key is missing.
	 */
	public boolean isDefaultPersona(String name)
	{
		return readBool(name, DEFAULTPERS, false);
	}
	
	public boolean isSignMail(String name)
	{
		return readBool(name, SIGNMAIL, false);
	}
	
	public boolean isEncryptMail(String name)
	{
		return readBool(name, ENCRYPTMAIL, false);
	}
	
	public String getBccName(String name)
	{
		return readString(name, BCCNAME, "");
	}
	
	public String getBccAddress(String name)
	{
		return readString(name, BCCADDR, "");
	}
	
	public String getFromName(String name)
	{
		return readString(name, FROMNAME, "");
	}
    
	public String getFromAddress(String name)
	{
		return readString(name, FROMADDR, "");
	}
 
	public String getReplyName(String name)
	{
		return readString(name, REPNAME, "");
	}
        
	public String getReplyAddress(String name)
	{
		return readString(name, REPADDR, "");
	}
    
	public boolean isListSig(String name)
	{
		return readBool(name, SIGFORLIST, false);
	}
        
	public boolean isSigSep(String name)
	{
		// The signature separator defaults to true, unlike the other persona flags.
		return readBool(name, SIGSEP, true);
	}
        
	public boolean isSignBeforeQuote(String name)
	{
		return readBool(name, SIGNB4QUOTE, false);
	}
    
	public String getSignature(String name)
	{
		return readString(name, SIGNATURE, "");
	}
        
	public String getTaglineFile(String name)
	{
		return readString(name, TAGLINEFILE, "");
	}
    
	public String getTaglinePrefix(String name)
	{
		return readString(name, TAGLINEPREFIX, "");
	}
    
	public String getReplyPreference(String name)
	{
		// The default is a literal preface containing {from} and {date} placeholders. The forward
		// preface has the same form.
		return readString(name, REPLYPREF, "** Reply to message from {from} on {date}\n");
	}
    
	public String getForwardPreference(String name)
	{
		return readString(name, FORWARDPREF, "** Forwarding message from {from} on {date}\n");
	}
    
	public String getComposePreference(String name)
	{
		return readString(name, COMPOSEPREF, "");
	}
    
	/**
	 * Defaults to SEND_SINGLE, unlike the account-level getMultipleAddressing default.
	 */
	public int getAddressMode(String name)
	{
		return readInt(name, ADDRAPPROACH, SEND_SINGLE);
	}

	public int getFileType(String name)
	{
		return readInt(name, FILETYPE, 0);
	}

	public String getFileFolder(String name)
	{
		// The default comes from jstreet.getInstance().getDefFileFolder(), which Java evaluates on
		// every call even when a value is stored.
		return readString(name, FILEFOLDER, jstreet.getInstance().getDefFileFolder());
	}
    
	public boolean isIncludeJavaVM(String name)
	{
		return readBool(name, INCLUDEJAVAVM, false);
	}
    
	public boolean isIncludePlatform(String name)
	{
		return readBool(name, INCLUDEPLATFORM, false);
	}

	public String getXHeaders(String name)
	{
		return readString(name, XHEADERS, "");
	}

	public String getQuoteChars(String name)
	{
		// Quote prefix defaults to "> ", a greater-than sign followed by a space.
		return readString(name, QUOTECHARS, "> ");
	}

	public boolean isQuoteEverything(String name)
	{
		return readBool(name, QUOTEALL, false);
	}
    
	/**
	 * The download settings live in section InternetDownload.
	 */
	public void setDownloadFolder(String s)
	{
		writeString(DOWNLOAD, DOWNLOADFOLDER, s);
	}

	public String getDownloadFolder()
	{
		return readString(DOWNLOAD, DOWNLOADFOLDER, "");
	}

	public void setDownloadUserid(String s)
	{
		writeString(DOWNLOAD, USERID, s);
	}

	public String getDownloadUserid()
	{
		return readString(DOWNLOAD, USERID, "");
	}

	public void setDownloadPassword(String s)
	{
		// The password is stored with the same extra argument of 2 used for the POP password, and
		// read back with 1.
		writeString(DOWNLOAD, PASSWORD, s, 2);
	}

	public String getDownloadPassword()
	{
		return readString(DOWNLOAD, PASSWORD, "", 1);
	}

	public void setDownloadRememberPassword(boolean b)
	{
		writeBool(DOWNLOAD, REMPASSWORD, b);
	}

	public boolean getDownloadRememberPassword()
	{
		return readBool(DOWNLOAD, REMPASSWORD, false);
	}

	public void setDownloadFtpPort(int p)
	{
		writeInt(DOWNLOAD, FTPPORT, p);
	}

	public int getDownloadFtpPort()
	{
		// 21 and 80 are the standard FTP and HTTP ports.
		return readInt(DOWNLOAD, FTPPORT, 21);
	}

	public void setDownloadHttpPort(int p)
	{
		writeInt(DOWNLOAD, HTTPPORT, p);
	}

	public int getDownloadHttpPort()
	{
		return readInt(DOWNLOAD, HTTPPORT, 80);
	}

	public void setDownloadConnectTime(int s)
	{
		writeInt(DOWNLOAD, CONNECTTIME, s);
	}

	public int getDownloadConnectTime()
	{
		// The connect and idle times both default to 60.
		return readInt(DOWNLOAD, CONNECTTIME, 60);
	}

	public void setDownloadIdleTime(int s)
	{
		writeInt(DOWNLOAD, IDLETIME, s);
	}

	public int getDownloadIdleTime()
	{
		return readInt(DOWNLOAD, IDLETIME, 60);
	}

	public void setDownloadProtocol(int s)
	{
		writeInt(DOWNLOAD, PROTOCOL, s);
	}

	public int getDownloadProtocol()
	{
		// Download protocol defaults to 1.
		return readInt(DOWNLOAD, PROTOCOL, 1);
	}

	public void setColorCodeDescription(int code, String descr)
	{
		// The key is built from the code, for example code 3 gives "Description[3]" in section
		// ColorCode. Any int code gets its own slot.
		writeString(COLORCODE, "Description[" + code + "]", descr);
	}

	public String getColorCodeDescription(int code)
	{
		return readString(COLORCODE, "Description[" + code + "]", "");
	}

	public boolean isQuoteOnRight()
	{
		return readBool(COMPOSE, QUOTEONRIGHT, false);
	}

	public boolean getQuoteOnRight()
	{
		return isQuoteOnRight();
	}

	public void setQuoteOnRight(boolean b)
	{
		writeBool(COMPOSE, QUOTEONRIGHT, b);
	}

	public boolean isComposeShowDetails()
	{
		return getComposeShowDetails();
	}

	public boolean getComposeShowDetails()
	{
		return readBool(COMPOSE, COMPOSE_SHOWDETAILS, false);
	}

	public void setComposeShowDetails(boolean b)
	{
		writeBool(COMPOSE, COMPOSE_SHOWDETAILS, b);
	}

	/**
	 * Same Default/id slot as getDirectory and setDirectory.
	 */
	public String getCurrentDirectory(final String id)
	{
		return readString(DEFAULT, id, "");
	}

	public void setCurrentDirectory(final String id, final String val)
	{
		writeString(DEFAULT, id, val);
	}
    
	public int getGetMailAttempts()
	{
		// Mail attempts default to 1 and are kept in the download section, not GeneralSettings.
		return readInt(DOWNLOAD, ATTEMPTS, 1);
	}
    
	public void setGetMailAttempts(int a)
	{
		writeInt(DOWNLOAD, ATTEMPTS, a);
	}

	public boolean isSendWhenReceiving()
	{
		return getSendWhenReceiving();
	}

	public boolean getSendWhenReceiving()
	{
		// Sending while receiving and reverse retrieval are also kept in the download section,
		// both off by default.
		return readBool(DOWNLOAD, SENDWHENRECEIVING, false);
	}
    
	public void setSendWhenReceiving(boolean b)
	{
		writeBool(DOWNLOAD, SENDWHENRECEIVING, b);
	}

	public boolean isReverseRetrieval()
	{
		return getReverseRetrieval();
	}

	public boolean getReverseRetrieval()
	{
		return readBool(DOWNLOAD, REVERSERETRIEVAL, false);
	}
    
	public void setReverseRetrieval(boolean b)
	{
		writeBool(DOWNLOAD, REVERSERETRIEVAL, b);
	}

	/**
	 * Printer settings
	 */

	public int getPrintPageOrientation()
	{
		// The printer values live in section PrinterSettings. The int ones default to 0.
		return readInt(PRINTER_SETTINGS, PAGE_ORIENTATION, 0);
	}
    
	public int getPrintPageSize()
	{
		return readInt(PRINTER_SETTINGS, PAGE_SIZE, 0);
	}
    
	public String getPrintCommand()
	{
		return readString(PRINTER_SETTINGS, PRINT_COMMAND, "");
	}
    
	public String getPrintCopies()
	{
		// The copy count is read as a string defaulting to "1", while setPrintCopies writes it
		// with writeInt.
		return readString(PRINTER_SETTINGS, NUM_COPIES, "1");
	}
    
	public String getPrintFile()
	{
		return readString(PRINTER_SETTINGS, PRINT_FILE, "");
	}
    
	public String getPrintOptions()
	{
		return readString(PRINTER_SETTINGS, PRINT_OPTIONS, "");
	}
    
	public int getPrintTo()
	{
		return readInt(PRINTER_SETTINGS, PRINT_TO, 0);
	}
	
	public boolean isUsePrinterSettings()
	{
		return getUsePrinterSettings();
	}

	public boolean getUsePrinterSettings()
	{
		// Whether the printer settings are used at all, false by default.
		return readBool(PRINTER_SETTINGS, USE_SETTINGS, false);
	}    
    
	public void setPrintPageOrientation(int i)
	{
		writeInt(PRINTER_SETTINGS, PAGE_ORIENTATION, i);
	}
    
	public void setPrintPageSize(int i)
	{
		writeInt(PRINTER_SETTINGS, PAGE_SIZE, i);
	}
    
	public void setPrintCommand(String s)
	{
		writeString(PRINTER_SETTINGS, PRINT_COMMAND, s);
	}
    
	public void setPrintCopies(int i)
	{
		writeInt(PRINTER_SETTINGS, NUM_COPIES, i);
	}
    
	public void setPrintFile(String s)
	{
		writeString(PRINTER_SETTINGS, PRINT_FILE, s);
	}
    
	public void setPrintOptions(String s)
	{
		writeString(PRINTER_SETTINGS, PRINT_OPTIONS, s);
	}
    
	public void setPrintTo(int i)
	{
		writeInt(PRINTER_SETTINGS, PRINT_TO, i);
	}
    
	public void setUsePrinterSettings(boolean b)
	{
		writeBool(PRINTER_SETTINGS, USE_SETTINGS, b);
	}
	
	public int getAutoSaveCount()
	{
		return readInt(COMPOSE, AUTO_SAVE_COUNT, 0);
	}
    
	public void setAutoSaveCount(int autoSaveCount)
	{
		// written with the flush flag set
		writeInt(COMPOSE, AUTO_SAVE_COUNT, autoSaveCount, true);
		// The guard skips building the message string when debug logging is off.
		if (log.isDebugEnabled())
		{
			log.debug("setAutoSaveCount( " + autoSaveCount + " )");
		}
	}

	public boolean isBayesianSpamCheck()
	{
		// Bayesian spam checking in section Filtering, off by default.
		return readBool(FILTERING, BAYESIAN_SPAM_CHECK, false);
	}

	public void setBayesianSpamCheck(boolean flag)
	{
		writeBool(FILTERING, BAYESIAN_SPAM_CHECK, flag);
	}

	public void dropOldOutgoingSettings()
	{
		// removes the outgoing mail settings from this profile
		writeString(SAVEGENERAL, SMTPSEND, null);
		// The keys cleared here are the SMTP server, port, timeout and login keys read by the
		// getters above. null is passed through writeString even for keys that are normally stored
		// as bool or int.
		writeString(SAVEGENERAL, SMTPSERVER1, null);
		writeString(SAVEGENERAL, SMTPPORT1, null);
		writeString(SAVEGENERAL, SMTPSERVER2, null);
		writeString(SAVEGENERAL, SMTPPORT2, null);
		writeString(SAVEGENERAL, SMTPTIMEOUT, null);

		writeString(SAVEGENERAL, SMTPAUTHLOGIN, null);
		writeString(SAVEGENERAL, SMTPAUTHLOGINUSER1, null);
		writeString(SAVEGENERAL, SMTPAUTHLOGIN2, null);
		writeString(SAVEGENERAL, SMTPAUTHLOGINUSER2, null);
		
		// The outbound PPO box and its two flags are cleared as well, while the inbound PPO
		// settings are left unchanged.
		writeString(SAVEADVANCED, PPOOUTBOX, null);
		writeString(SAVEADVANCED, PPOOUTACTIVE, null);
		writeString(SAVEADVANCED, PPOOUTPROMPT, null);
	}

	public boolean isDetachedMessageWindow()
	{
		// Detached message window flag in GeneralSettings, off by default.
		return readBool(SAVEGENERAL, DETACHWIN, false);
	}

	public boolean getDetachedMessageWindow()
	{
		return isDetachedMessageWindow();
	}

	public void setDetachedMessageWindow(boolean b)
	{
		writeBool(SAVEGENERAL, DETACHWIN, b);
	}
}
