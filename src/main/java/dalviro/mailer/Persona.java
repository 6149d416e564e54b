/*
 * Holds the settings of one named sender identity within an account and copies them to and from
 * AccountSettings. The constructor normalises the name, and init then reads every field from the
 * profile under that name. Setters change only this in-memory copy until savePersona writes all
 * fields back in a single call. The static lookups scan profile.getPersonas() and build a Persona
 * for each candidate, matching by name, by the default flag, or by From address. formatName turns
 * a name and address pair into the display strings for From, Reply-To and Bcc.
 */
package dalviro.mailer;

import java.util.StringTokenizer;

import org.dratedor.mail.EMailAddress;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.ResourceManager;

public class Persona {
	private static final ResourceManager rm = ResourceManager.current();
	/**
	 * Filing modes read by getFolder: FILE_HERE files into filefolder, FILE_NONE files nowhere,
	 * and FILE_MONTH shows as a per-month folder.
	 */
	public static final int FILE_HERE = 0;
	public static final int FILE_NONE = 1;
	public static final int FILE_MONTH = 2;

	/**
	 * Stored addressing mode: ADDRESS_GLOBAL defers to the account's setting, and higher values
	 * are offset by one in getMultipleAddressing.
	 */
	public static final int ADDRESS_GLOBAL = 0,
							ADDRESS_OFFSET = 1;

	private AccountSettings profile;

	/**
	 * Only held in memory; savePersona does not write it.
	 */
	private boolean deleted;
	private boolean quoteEverything;
	private boolean defaultper,
					includeJavaVM,
					includePlatform,
					signmail,
					encryptmail,
					useListSig,
					useSigSep,
					signBeforeQuote;
	private int filetype;
	private int addressingApproach;
	private String bccaddr,
				   bccname,
				   composepref,
				   filefolder,
				   forwardpref,
				   fromaddr,
				   fromname,
				   name,
				   quotechars,
				   repaddr,
				   replypref,
				   repname,
				   signature,
				   taglinefile,
				   taglineprefix,
				   xheaders;

	public Persona(AccountSettings profile,String name) {
		this.profile = profile;
		setName(name) ;
		init();
	}

	/**
	 * name must already be set, because every setting is read from the profile under the
	 * normalised name.
	 */
	private void init() {
		defaultper = profile.isDefaultPersona(name);
		fromname = profile.getFromName(name);
		fromaddr = profile.getFromAddress(name);
		repname = profile.getReplyName(name);
		repaddr = profile.getReplyAddress(name);
		bccname = profile.getBccName(name);
		bccaddr = profile.getBccAddress(name);
		useListSig = profile.isListSig(name);
		useSigSep = profile.isSigSep(name);
		signBeforeQuote = profile.isSignBeforeQuote(name);
		signature = profile.getSignature(name);
		taglinefile = profile.getTaglineFile(name);
		taglineprefix = profile.getTaglinePrefix(name);
		quotechars = profile.getQuoteChars(name);
		replypref = profile.getReplyPreference(name);
		forwardpref = profile.getForwardPreference(name);
		composepref = profile.getComposePreference(name);
		filetype = profile.getFileType(name);
		filefolder = profile.getFileFolder(name);
		quoteEverything = profile.isQuoteEverything(name);
		includeJavaVM = profile.isIncludeJavaVM(name);
		includePlatform = profile.isIncludePlatform(name);
		xheaders = profile.getXHeaders(name);
		addressingApproach = profile.getAddressMode(name);
		signmail = profile.isSignMail(name);
		encryptmail = profile.isEncryptMail(name);
	}

	/**
	 * A persona mode of ADDRESS_GLOBAL returns the account-wide approach; any other mode n returns
	 * n - 1, so mode 1 gives 0 and mode 3 gives 2.
	 */
	public int getMultipleAddressing() {
		int approach = profile.getMultipleAddressing();
		if (addressingApproach != ADDRESS_GLOBAL) {
			approach = addressingApproach - 1;
		}
		return approach;
	}

	public int getAddressMode() {
		return addressingApproach;
	}

	public void setAddressMode(int m) {
		addressingApproach = m;
	}

	public String getBcc() {
		return formatName(bccname, bccaddr);
	}

	public String getBccaddr() {
		return bccaddr;
	}

	public void setBccaddr(String s) {
		bccaddr = s;
	}

	public String getBccname() {
		return bccname;
	}

	public void setBccname(String s) {
		bccname = s.trim();
	}

	public String getComposePref() {
		return composepref;
	}

	public void setComposePref(String s) {
		composepref = s;
	}

	public void setDefault(boolean val) {
		defaultper = val;
	}

	public boolean isDefault() {
		return getDefault();
	}

	public boolean getDefault() {
		return defaultper;
	}

	public void setDeleted(boolean deleteEntry) {
		deleted = deleteEntry;
	}

	public boolean isDeleted() {
		return deleted;
	}

	/**
	 * Stored headers end in a NUL each, so the result has one newline per header, including a
	 * trailing one.
	 */
	public String getXHeaders() {
		return xheaders.replace('\0', '\n');
	}

	/** New line is stored as a NULL char */
	public void setXHeaders(String h) {
		// Splits on newlines, trims each line and drops blank ones, then stores each with a NUL
		// terminator. For example, "A: 1", an empty line and " B: 2 " become "A: 1\0B: 2\0", and
		// getXHeaders then returns "A: 1\nB: 2\n". Trimming also strips a trailing carriage
		// return.
		StringBuffer b = new StringBuffer(h.length());
		StringTokenizer tok = new StringTokenizer(h,"\n");
		while (tok.hasMoreTokens()) {
			String t = tok.nextToken().trim();
			if (t.length() > 0) {
				b.append(t).append('\0');
			}
		}
		xheaders = b.toString();
	}

	public int getFileType() {
		return filetype;
	}

	public void setFileType(int t) {
		filetype = t;
	}

	public void setFileFolder(String f) {
		// A folder under the system directory is stored relative to it, with the prefix matched
		// without regard to case. With a system directory of /data/, the folder /DATA/sent is
		// stored as sent, and any other path is kept whole.
		String sysDir = jstreet.getInstance().getSystemDir();
		if (f.toLowerCase().startsWith(sysDir.toLowerCase())) {
			filefolder = f.substring(sysDir.length());
		} else {
			filefolder=f;
		}
	}

	public String getFileFolder() {
		return filefolder;
	}

	/**
	 * A filetype other than the three constants gives an empty string.
	 */
	public String getFolder() {
		String fldr="";
		switch (filetype) {
		case FILE_NONE:
			fldr = "<none>";
			break;
		case FILE_HERE:
		fldr=filefolder;
			break;
		case FILE_MONTH:
		fldr="<Month>";
			break;
		}
		return fldr;
	}

	public String getForwardPref() {
		return forwardpref;
	}

	public void setForwardPref(String s) {
		forwardpref = s;
	}

	public String getFrom() {
		return formatName(fromname, fromaddr);
	}

	public String getFromaddr() {
		return fromaddr;
	}

	public void setFromaddr(String s) {
		fromaddr = s;
	}

	public String getFromname() {
		return fromname;
	}

	public void setFromname(String s) {
		fromname = s.trim();
	}

	public boolean isIncludeJavaVM() {
		return getIncludeJavaVM();
	}

	public boolean getIncludeJavaVM() {
		return includeJavaVM;
	}

	public void setIncludeJavaVM(boolean b) {
		includeJavaVM = b;
	}

	public boolean isIncludePlatform() {
		return getIncludePlatform();
	}

	public boolean getIncludePlatform() {
		return includePlatform;
	}

	public void setIncludePlatform(boolean b) {
		includePlatform = b;
	}

	public boolean isListSig() {
		return getListSig();
	}

	public boolean getListSig() {
		return useListSig;
	}

	public void setListSig(boolean val) {
		useListSig = val;
	}

	public String getName() {
		return name;
	}

	public void setName(String n) {
		// Spaces become underscores, so "My Work" is stored as My_Work; a null name leaves the
		// field unchanged.
		if (n!=null) {
			name=n.replace(' ','_');
		}
	}

	public String getQuoteChars() {
		return quotechars;
	}

	public void setQuoteChars(String s) {
		quotechars = s;
	}

	public boolean isQuoteEverything() {
		return getQuoteEverything();
	}

	public boolean getQuoteEverything() {
		return quoteEverything;
	}

	public void setQuoteEverything(boolean b) {
		quoteEverything = b;
	}

	public String getReply() {
		return formatName(repname, repaddr);
	}

	public String getReplytoaddr() {
		return repaddr;
	}

	public void setReplytoaddr(String s) {
		repaddr = s;
	}

	public String getReplyPref() {
		return replypref;
	}

	public void setReplyPref(String s) {
		replypref = s;
	}

	public String getReplytoname() {
		return repname;
	}

	public void setReplytoname(String s) {
		repname = s.trim();
	}

	public boolean isSigSep() {
		return getSigSep();
	}

	public boolean getSigSep() {
		return useSigSep;
	}

	public void setSigSep(boolean val) {
		useSigSep = val;
	}

	public boolean isSignBeforeQuote() {
		return getSignBeforeQuote();
	}

	public boolean getSignBeforeQuote() {
		return signBeforeQuote;
	}

	public void setSignBeforeQuote(boolean val) {
		signBeforeQuote = val;
	}

	public String getSignature(){
		return signature;
	}

	public void setSignature(String signature) {
		// Carriage returns are stripped, so CRLF line endings are kept as bare newlines.
		this.signature = removeChar(signature, '\r');
	}

	public String getTaglineFilename(){
		return taglinefile;
	}

	public void setTaglineFilename(String s) {
		taglinefile = s;
	}

	public String getTaglinePrefix() {
		return taglineprefix;
	}

	public void setTaglinePrefix(String s) {
		taglineprefix = s;
	}

	public boolean isSignMail() {
		return getSignMail();
	}

	public boolean getSignMail() {
		return signmail;
	}

	public void setSignMail(boolean val){
		signmail = val;
	}

	public boolean isEncryptMail() {
		return getEncryptMail();
	}

	public boolean getEncryptMail() {
		return encryptmail;
	}

	public void setEncryptMail(boolean val){
		encryptmail=val;
	}

	/**
	 * Null parts count as empty. A name with no double quote is wrapped in quotes, and a non-empty
	 * address gets whichever of the opening or closing angle bracket it lacks. A space separates
	 * the two only when both are present. For example, the name Sales with an address already in
	 * angle brackets gives "Sales", a space, then the address unchanged. The result is normalised
	 * through EMailAddress, except that an empty result is returned as an empty string.
	 */
	private static String formatName(String name, String address) {
		name = (name == null ? "" : name.trim());
		address = (address == null ? "" : address.trim());
		StringBuffer buf = new StringBuffer(name.length()+address.length()+3);
		if(name.length()>0) {
			if(name.indexOf('"')==-1) {
				buf.append('"');
			}
			buf.append(name);
			if(name.indexOf('"')==-1) {
				buf.append('"');
			}
			if(address.length()>0) {
				buf.append(' ');
			}
		}
		if(address.length()>0) {
			if(address.charAt(0)!='<') {
				buf.append('<');
			}
			buf.append(address);
			if(address.charAt(address.length()-1)!='>') {
				buf.append('>');
			}
		}
		address = buf.toString();
		if(address.length()>0) {
			address = new EMailAddress(buf.toString()).toString();
		}
		return address;
	}

	/**
	 * Builds each persona in turn and returns the first whose default flag is set, or null if none
	 * is set.
	 */
	public static Persona getDefaultPersona(AccountSettings profile) {
		String[] personas = profile.getPersonas();
		for (int i = 0; i < personas.length; i++) {
			Persona persona = new Persona(profile, personas[i]);
			if (persona.isDefault()) {
				return persona;
			}
		}
		return null;
	}

	/**
	 * The name matches without regard to case, and the Persona is built with the spelling stored
	 * in the profile.
	 */
	public static Persona getPersona(AccountSettings profile,String name){
		String[] personas = profile.getPersonas();
		for (int i = 0; i < personas.length; i++) {
			if (personas[i].equalsIgnoreCase(name)) {
				return new Persona(profile, personas[i]);
			}
		}
		return null;
	}

	/**
	 * Compares each persona's raw From address, parsed as an EMailAddress, to mail and returns the
	 * first match, or null.
	 */
	public static Persona lookupPersona(AccountSettings profile, EMailAddress mail){
		String[] personas = profile.getPersonas();
		for (int i = 0; i < personas.length; i++) {
			Persona persona = new Persona(profile, personas[i]);
			if(new EMailAddress(persona.fromaddr).equals(mail)) {
				return persona; //found
			}
		}
		return null; //could not find
	}

	public void deletePersona() {
		profile.deletePersona(name);
	}

	public void savePersona(){
		profile.setPersona(name,
						   defaultper,
						   fromname,
						   fromaddr,
						   repname,
						   repaddr,
						   signature,
						   taglinefile,
						   replypref,
						   forwardpref,
						   composepref,
						   filetype,
						   filefolder,
						   quoteEverything,
						   quotechars,
						   useListSig,
						   useSigSep,
						   signBeforeQuote,
						   taglineprefix,
						   includePlatform,
						   includeJavaVM,
						   addressingApproach,
						   bccname,
						   bccaddr,
						   signmail,
						   encryptmail,
						   xheaders);
	}

	/**
	 * Copies every character except tchar toward the front of the array, so only the first cnt
	 * characters form the result.
	 */
	private static String removeChar(String text, char tchar){
		int cnt;
		char[] ttext;
		ttext=text.toCharArray();
		cnt=0;
		for(int i=0;i<ttext.length;i++){
			if(ttext[i]!=tchar){
				ttext[cnt]=ttext[i];
				cnt++;
			}
		}
		return new String(ttext,0,cnt);
	}

	/**
	 * Two personas are equal when they are of the same class and have the same normalised name,
	 * with case significant.
	 */
	public boolean equals(Object o) {
		if(o.getClass()==getClass()) {
			return name.equals(((Persona)o).name);
		} else {
			return false;
		}
	}
}
