/*
 * Holds the header block of one mail message or MIME part and answers questions about it. Headers
 * come in through read, which unfolds continuation lines, or through put, and each becomes a Tag.
 * addTag keeps the first Tag per lower-case name in hash for lookups and appends kept Tags to
 * lines, which keeps their order for output, rendering and repeated-field queries. Callers must
 * run parseForMime before any MIME getter, since those read the mime map it builds. It also maps
 * content types to dispositions and file extensions, and renders headers as plain text or HTML.
 */
package dalviro.mailer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dratedor.io.MessageOutputStream;
import org.dratedor.io.MimeInputStream;
import org.dratedor.mail.EMailAddress;

public class Headers {
	private static Logger log = Logger.getLogger(Headers.class.getName());
	
	/**
	 * Maps a lower-cased tag including its colon, such as "subject:", to the first Tag seen with
	 * that name; get, getTag, contains and the MIME parse look only here, so a later repeat of a
	 * field is never returned by them.
	 */
	private Hashtable hash = new Hashtable( 37 );	// Just a few tags
	/**
	 * Stays null until parseForMime fills it; getMimeSpec answers "" for every key while it is
	 * null.
	 */
	private Hashtable mime; // MIME specific data
	private File file;
	/**
	 * Every stored Tag in arrival order, repeats of multi-valued fields included; the write
	 * methods, getMultiple and full rendering walk this list rather than the map.
	 */
	private ArrayList lines = new ArrayList();

	/**
	 * Three views of one header: tag is the name with its colon, raw is the text after the colon
	 * with original folding, and decoded is the unfolded, trimmed value.
	 */
	public static class Tag {
		/**
		 * Shared by all instances, so each header line without a colon gets a distinct made-up
		 * name such as "NoTag3:" and never collides with another in the map.
		 */
		private static int invalidTag=0;
		String tag;
		String raw;
		String decoded;
	
		/**
		 * formatted is the unfolded header and header is the raw one; both are cut at their own
		 * first colon, because folding can change the offset in the raw text.
		 */
		Tag(String formatted, String header) {
			int index = header.indexOf(':');
			if (index!=-1) {
				// The colon stays in tag, so getRawHeader can rebuild the line as tag+raw, and map
				// keys look like "from:".
				tag = header.substring(0,index+1);
				raw = header.substring(index+1);
			
				index = formatted.indexOf(':');
				decoded = formatted.substring(index+1).trim();	
			} else {
				// A PGP armor line gets an empty tag so getRawHeader writes it back unchanged; any
				// other colon-less line gets a unique numbered name.
				if (header.startsWith("-----BEGIN PGP"))
					tag="";
				else
				tag = "NoTag"+ (++invalidTag) + ":";
				raw = header;
				decoded = formatted;
			}
		
			// "=?" starts an RFC 2047 encoded word, so only values holding one go through
			// CharacterSets.isoTranslate; raw is left as read.
			if (decoded.indexOf("=?")>=0) {
				decoded = CharacterSets.getInstance().isoTranslate(decoded);
			}
		}
	
		/**
		 * Raw and decoded are both set to value, so getRawHeader yields tag immediately followed
		 * by value with no space; the strip flag is not read.
		 */
		Tag(String tag, String value, boolean strip) {
			this.tag = tag;
			decoded = value;
			raw = value;
		}
	
		/**
		 * Rebuilds the header as it was read, including line breaks of folded continuations,
		 * because raw keeps them.
		 */
		public String getRawHeader() {
			return this.tag+this.raw;
		}
		
		/**
		 * Both parts are trimmed and joined by one space, so "Subject:" and "  Hello " give
		 * "Subject: Hello".
		 */
		public String toString() {
			return tag.trim() + " " + decoded.trim();
		}
	}
	
	public Headers() {	
	}
	
	/**
	 * Reads only the header block: read stops at the first empty line, so the body is not consumed
	 * before the stream is closed.
	 */
	public Headers(File messageFile) {
		this();

		this.file = messageFile;
	
		try {
			FileInputStream in = new FileInputStream( messageFile );
			try {		
				read( new MimeInputStream( in ) );
			} finally {
				in.close();
			}
		} catch( IOException x ) {
			log.error( "<init> error "+x, x );
			// On a read failure the map is replaced, so every lookup then answers "" or null;
			// lines is left as it was.
			this.hash = new Hashtable( 37 );
		}
	}

	public void setFile( File f ) {
		this.file = f;
	}

	public File getFile() {
		return this.file;
	}

	/**
	 * Each element becomes one whole header with formatted and raw the same, so no unfolding of
	 * continuation lines happens here; the count is the number of elements.
	 */
	public int read( Enumeration<String> in ) {
		int count = 0;
		while( in.hasMoreElements() ) {
			String headerLine = in.nextElement();
			String headerRaw = headerLine;
			
			this.putRaw( headerLine, headerRaw );
			count++;
		}

		return count;
	}
	
	/**
		Read the headers and return the number of lines read.
	
		@param in MIME aware reader to use
		@return number of lines read
	*/	
	public int read( MimeInputStream in ) throws IOException {
		// headerLine gathers the unfolded text and headerRaw the original folded text of the
		// header being read; each is flushed when the next header, the blank line or the end
		// arrives.
		StringBuffer headerLine = new StringBuffer();
		StringBuffer headerRaw = new StringBuffer();
		
		int count=0;
		
		while( true ) {
			String line = in.readLine();
		
			// At end of stream, a blank line or the start of a new header, the header pending in
			// the buffers is stored.
			if( line == null ) {
				if (headerLine.length()>0)
					putRaw( headerLine.toString(), headerRaw.toString() );
				return count;
			}
		
			int len = line.length();
		
			// The count includes the terminating blank line, so a block of three headers ended by
			// an empty line returns 4.
			count++;
			if (len==0) {
				if (headerLine.length()>0) {
					putRaw( headerLine.toString(), headerRaw.toString() );
				}
				return count;
			}

			switch (line.charAt(0)) {
			case '\t' : 
			case ' ' :
				// ...append to previous line, interpreting as single space
				headerRaw.append('\n').append(line);
				// The leading tab goes before the trim, so "Subject: Hello" followed by "\tworld"
				// gives formatted "Subject: Hello world" and raw "Subject: Hello\n\tworld".
				if (line.charAt(0)=='\t')
					line = line.substring(1);
				headerLine.append(' ').append(line.trim());
				break;
				
			default:
				// add previous line and start new one
				if (headerLine.length()>0)
					putRaw( headerLine.toString(), headerRaw.toString() );
				// Both buffers are cleared only after the previous header has been stored, so the
				// new line starts a fresh header.
				headerLine.setLength(0);
				headerRaw.setLength(0);
				headerRaw.append(line);
				headerLine.append(line.trim());
				break;
			}
		}
	}
	
	/**
		Write headers to stream, one per line with a newline separating.	

		@param out to write to
	*/
	public void write( OutputStream out )
		throws IOException
	{
		StringBuffer buf = new StringBuffer( 120 );	
		for (int i=0; i<lines.size(); i++) {
			Tag t = (Tag)lines.get(i);
			buf.setLength(0);
			// Emits raw headers with folding kept; getBytes uses the platform default charset.
			out.write( buf.append( t.getRawHeader() ).append( '\n' ).toString().getBytes() );
		}
	}

	/**
		Writes the encoded headers to the given output stream, folding long lines
		at the first space or comma after column 78.
		
		@param out stream on which to write the encoding headers
		@throws IOException if anything goes wrong
	*/
	public void write( MessageOutputStream out )
		throws IOException
	{
		// Writes Tag.toString, the unfolded decoded form, not the raw text, so any folding here is
		// produced fresh.
		for (int i=0; i<lines.size(); i++) {
			String s = lines.get(i).toString();
						
			// The Autocrypt specification disallows adding whitespace with the
			// sole exception of NL at the end of the Autocrypt header
			if (!s.startsWith("Autocrypt")) {
				// Folds at the first space at or past column 78, else the first comma there, else
				// writes the rest. Example: a 100-char line with its first space at 85 writes
				// chars 0 to 85, a newline and a tab, then the other 14 chars.
				while (true) {
					// indexOf from 78 returns -1 on any line shorter than 79 chars, so short lines
					// fall through to the whole-line case.
					int brk = s.indexOf(' ', 78);
					if (brk==-1)
						brk = s.indexOf(',', 78);
					// With brk set to the last index, substring(brk+1) is empty and the loop ends
					// after one write.
					if (brk==-1)
						brk = s.length()-1;
				
					out.write(s.substring(0,brk+1));
					s = s.substring(brk+1);
					out.write('\n');
				
					if (s.length()==0)
						break;
				
					// The tab is written only when text remains, so it marks the next segment as a
					// continuation.
					out.write('\t');
				}
			} else {
				out.write(s);
				out.write('\n');
			}
		}
	}

	public int size() {
		return lines.size();
	}

	public String get(int n) {
		Tag t = (Tag)lines.get(n);
		return t.toString();
	}

	public void setAutocrypt(String val) {
		// hash keys are lower case; the old header must leave the line list too
		Tag old = (Tag)hash.remove(autocrypt_tag.toLowerCase());
		if (old != null) {
			lines.remove(old);
		}
		// Autocrypt is not a repeatable field, so addTag would drop the new value while the old
		// Tag was still stored; after the removal it becomes the first Autocrypt header.
		put( "Autocrypt:", val );
	}
	
	/**
		Add only if it does not already exist. That way we
		can keep all important headers together if we scan
		them before the rest.
	
		@param header Name:\x20value (no line separator)
	*/
	public void put( String header )
	{
		this.putRaw( header, header );
	}

	/**
	 * Every added header goes through here, so each one is parsed by the colon-splitting Tag
	 * constructor.
	 */
	private void putRaw( String formatted, String raw )
	{
		addTag(new Tag(formatted, raw));
	}
	
	/**
	 * Keeps the first header per name in the map. Later repeats are added to lines only for names
	 * in multipleTag and are otherwise dropped, so a second "Subject:" vanishes while a second
	 * "To:" is kept.
	 */
	private void addTag(Tag t) {
		/*
			Individual headers are expected to be low case in
			the hash, but values can be in any mix case.
		*/
		String key = t.tag.toLowerCase().intern();
		// The key is lower-case with its colon, so "From:" and "FROM:" count as one field.
		if (hash.get(key)==null) {
			hash.put(key, t);
		} else {
			// Repeatable fields.
			if (!isMultiple(key))
				return;
		}
		lines.add(t);
	}
	
	/**
	 * token goes in as the tag unchanged, so callers pass the name with its colon, such as
	 * "Autocrypt:".
	 */
	void put( String token, String value ) {
		addTag(new Tag(token, value, true));
	}
	
	/**
		Display all headers, one per line, with a newline separating
	
		@param decoded if true, render the fully translated value; otherwise just the raw value text 
	*/
	public String getAllHeaders(boolean decoded) {
		// Walks lines, not the map, so repeated fields appear once each in arrival order.
		StringBuffer buf = new StringBuffer();	

		int c = lines.size();
		for (int i=0; i<c; i++) {
			Tag t = (Tag)lines.get(i);
			buf.append(decoded ? t.toString() : t.getRawHeader()).append('\n');
		}
		
		return buf.toString();
	}
	
	/**
	 * The name must include the colon, since keys are stored that way; "from:" matches, "from"
	 * does not. Absent fields give "".
	 */
	public String get( String tag ) {
		Tag t = (Tag)hash.get( tag.toLowerCase() );

		if (t == null) {
			return "";
		}
			
		return t.decoded;
	}
	
	/**
		Return the value of all tags - (allows for multi occurrence
		of tags).
	 
		@param tag - The tag in question "To:" for instance.
		@param separator - The character to use to separate the
		                   values.
	
		@return the decoded and concatenated words or empty string
	*/
	public String getMultiple( String tag, String separator ) {
		// sep starts empty and becomes separator after the first match, so two To lines "a@x" and
		// "b@y" with "," give "a@x,b@y".
		StringBuffer buf = new StringBuffer();
		
		String sep = "";
		int c = lines.size();
		
		for (int i=0; i<c; i++) {
			Tag t = (Tag)lines.get(i);
			// Compares the whole tag including its colon, ignoring case, so the argument must end
			// with ":".
			if (t.tag.equalsIgnoreCase(tag)) {
				buf.append(sep).append(t.decoded);
				sep = separator;
			}
		}
		return buf.toString();
	}
	
	public Headers.Tag getTag( String tag ) {
		return (Tag)hash.get( tag.toLowerCase() );
	}
	
	public String getFrom() {
		return get( "from:" );
	}

	/**
	 * Addresses.parseAddresses may return null; exactly one address is returned, while zero or
	 * several give null, and several are also logged.
	 */
	public EMailAddress getFromAddress() {
		EMailAddress[] res = Addresses.parseAddresses( from_tag,
			CharacterSets.getInstance().isoTranslate( getFrom() ) );
		// The else binds to the inner if, so it runs only for a non-null array whose length is not
		// 1.
		if( res != null ) if( res.length == 1 ) {
			return res[0];
		} else if( res.length > 1 ) {
			log.error( "From address ["+getFrom()+"] parses as multiple addresses" );
		}
		return null;
	}

	public String getTo() {
		return getMultiple( to_tag, "," );
	}
	
	public EMailAddress[] getToAddresses() {
		return Addresses.parseAddresses( to_tag,
			CharacterSets.getInstance().isoTranslate( getTo() ) );
	}
		
	public String getSubject() {
		return get( "subject:" );
	}
		
	public String getDate() {
		return get( "date:" );
	}
	
	public String getDateReceived() {
		return get( "x-datereceived:" );
	}
	
	public String getCC() {
		return get( "cc:" );
	}

	public EMailAddress[] getCCAddresses() {
		return Addresses.parseAddresses( cc_tag,
			CharacterSets.getInstance().isoTranslate( getCC() ) );
	}
		
	public String getBCC() {
		return get( "bcc:" );
	}

	public EMailAddress[] getBCCAddresses() {
		return Addresses.parseAddresses( bcc_tag,
			CharacterSets.getInstance().isoTranslate( getBCC() ) );
	}
		
	public String getReplyTo() {
		return get( "reply-to:" );
	}

	/**
	 * Unlike getFromAddress, several Reply-To addresses give null without logging.
	 */
	public EMailAddress getReplyToAddress() {
		EMailAddress[] res = Addresses.parseAddresses( reply_to_tag,
			CharacterSets.getInstance().isoTranslate( getReplyTo() ) );
		if( res != null ) if( res.length == 1 ) {
			return res[0];
		}
		return null;
	}
		
	public String getReceived() {
		return getMultiple( received_tag, ";" );
	}
		
	public String getPersona() {
		return get( x_persona_tag );
	}
		
	public String getTagline() {
		return get( x_tagline_tag );
	}
	
	public String getAttachments() {
		return get( x_attachments_tag );
	}

	public String getInReplyTo() {
		return get( in_reply_to_tag );
	}

	public String getFileTo() {
		return get( x_file_to_tag );
	}

	/**
	 * The value is lower-cased first. Empty gives NO_APPROACH_HEADER; "multiple", "single" and
	 * "undisclosed" map to their constants; any other text, "bcc-multiple" included, gives
	 * APPROACH_BCCMULTIPLE.
	 */
	public int getSendApproach() {
		String approach = get( x_send_approach_tag ).toLowerCase();

		if( approach.length() == 0 )
			return NO_APPROACH_HEADER;
		if( approach.equals( x_send_multiple ) )
			return APPROACH_MULTIPLE;
		if( approach.equals( x_send_single ) )
			return APPROACH_SINGLE;
		if( approach.equals( x_send_undisclosed ) )
			return APPROACH_UNDISCLOSED;
		
		// default is bcc-multiple
		return APPROACH_BCCMULTIPLE;
	}

	public String getNewsgroups() {
		return get( newsgroups_tag );
	}

	public EMailAddress[] getNewsAddresses() {
		return Addresses.parseAddresses( newsgroups_tag, getNewsgroups() );
	}
	
	public String getTextEncoding() {
		return get( x_text_encoding_tag ).toLowerCase();
	}
	
	/**
	 * The match is case-sensitive, so "uuencode" does not count.
	 */
	public boolean isUUEncodingStyle() {
		return get( x_encoding_style_tag ).equals( "UUENCODE" );
	}
	
	public String getCharacterSet() {
		return get( x_charset_tag );
	}
	
	public String getPriority() {
		return get( priority_tag );
	}
	
	public String getMessageID() {
		return get( "message-id:" );
	}
	
	public String getReferences() {
		return get( "references:" );
	}
	
	/**
	 * The match is case-sensitive, so only the exact value "Yes" counts.
	 */
	public boolean isBounce() {
		return get( x_bounce_tag ).equals( "Yes" );
	}
	
	/**
	 * The tag is not lower-cased here, so callers must pass the stored form, such as date_tag.
	 */
	public boolean contains( String tag ) {
		return hash.containsKey( tag );
	}
	
	/**
	 * null gives ""; strings under two chars come back as they are. A leading quote is removed and
	 * a trailing one only when the first was present: "\"a.txt\"" gives "a.txt", "\"abc" gives
	 * "abc".
	 */
	private static String stripQuotes(String s) {
		if (s==null) return("");
		
		int len = s.length();
		if (len<2) return s;

		if (s.charAt(0)=='"') {
			if (s.charAt(len-1)=='"')
				len--;
			return s.substring(1,len);
		}
		return s;
	}
	
	/**
		Return the raw line for the given tag and decode encoded words
		if parameter is true.
	
		@param tag to look for
		@param decode if true then decode contained encoded words
		@return raw line or empty string
	*/
	public String getLine( String tag, boolean decode ) {
		// Like get, this returns only the first stored occurrence of a repeated field.
		Tag t = (Tag)hash.get( tag.toLowerCase() );
		if (t==null) {
			return "";
		}
		
		return decode ? t.toString() : t.getRawHeader();
	}

	/**
	 * Returns "" while parseForMime has not run or the key is absent, so callers never see null.
	 */
	private String getMimeSpec( String key ) {
		if ( mime == null) return "";
		String res = (String)mime.get( key );
		if ( res == null) return "";
		return res;
	}
	
	public String getMimeVersion() {
		return getMimeSpec( mime_version_tag );
	}
	
	public String getMimeContentType() {
		return getMimeSpec( content_type_tag );
	}
	
	public String getBoundary() {	
		if (log.isDebugEnabled())
			log.debug("getBoundary(): "+getMimeSpec( boundary_param ));
			
		return getMimeSpec( boundary_param );
	}
	
	public String getContentDescription() {
		return getMimeSpec( content_description_tag );
	}
	
	public String getContentDisposition() {
		return getMimeSpec( content_disposition_tag );
	}
	
	public String getMimeFile() {
		return getMimeSpec( file_name );
	}
	
	public String getContentTransferEncoding() {
		return getMimeSpec( content_transfer_encoding_tag );
	}
	
	public String getFileExtension() {
		return getMimeSpec( file_extension );
	}
	
	public String getContentID() {
		return getMimeSpec( content_id_tag );
	}

	/**
	 * X-Charset wins. Otherwise the charset parameter is pulled from the Content-Type, then
	 * US-ASCII is used as fallback, then the profile flags may widen the name before lookup.
	 */
	public CharacterSet getMimeCharacterSet() {
		String name = get( x_charset_tag );

		if (name==null || name.length()==0) {
			String content = getMimeContentType();
			content = content.toLowerCase();
			// Finds the first "charset" anywhere in the lower-cased type, so the name after it is
			// lower case too.
			int spot = content.indexOf( charset_param );
			if (spot >= 0) {
				// For "text/plain; charset=\"UTF-8\"" the remainder is "=\"utf-8\""; whitespace
				// goes, and the tokenizer on ; = " : yields "utf-8".
				name = content.substring(spot+charset_param.length());
				name = name.replaceAll("\\s","");
								
				StringTokenizer tok = new StringTokenizer( name, ";=\":" );
				
				if (tok.hasMoreTokens()) {
					name = tok.nextToken();
				}
			}

			// An absent or one-char name becomes "US-ASCII".
			if (name==null || name.length()<2) {
				if (log.isDebugEnabled()) log.debug("nothing => US_ASCII");
				name = "US-ASCII";
			}
		}
	
		// Without a profile the named set is never looked up and the 8-bit default is returned.
		if (name!=null && name.length()>0 && jstreet.profile!=null) {
			if (jstreet.profile.isConvertAsciiToLatin()) {
				if (name.equalsIgnoreCase("US-ASCII")) {
					if (log.isDebugEnabled()) log.debug("US-ASCII => ISO-8859-1");
					name = "ISO8859-1"; // Assume the best
				}
			}
			
			// This check sees the result of the one before it, so with both flags on, US-ASCII
			// ends as CP1252; only the spelling "ISO8859-1" matches here.
			if (jstreet.profile.isConvertLatinToWindows()) {
				if (name.equalsIgnoreCase("ISO8859-1")) {
					if (log.isDebugEnabled()) log.debug("ISO-8859-1 => CP1252");
					name = "CP1252"; // Assume the best
				}
			}
			
			CharacterSet res = CharacterSets.findSet(name);
			if (res!=null)
				return res;
		}
		
		// Reached when there is no profile or findSet does not know the name.
		return CharacterSets.getDefault8bit();
	}
	
	/**
	 * Content-Transfer-Encoding must match exactly, ignoring case, while X-Text-Encoding need only
	 * contain the word; getTextEncoding is already lower-cased.
	 */
	public boolean isQuotedPrintable() {
		return getContentTransferEncoding().equalsIgnoreCase( quoted_printable_param ) ||
			getTextEncoding().indexOf( quoted_printable_param ) >=0 ;
	}

	public boolean isMimeMultiPart() {
		return getMimeContentType().toLowerCase().indexOf( multipart_prefix ) >= 0;
	}

	public boolean isBase64() {
		return getContentTransferEncoding().equalsIgnoreCase( base64_param );
	}
	
	/**
	 * Checks the map with both lower-case spellings, so either header marks the message as sent.
	 */
	public boolean isSentMessage() {
		return hash.containsKey( x_$sent_message_tag ) ||
			hash.containsKey( x_sent_message_tag );
	}
	
	/**
		Check whether the headers indicate it is text that can be viewed.

		@return true if a text format
	*/
	public boolean isText() {
		// Needs parseForMime to have run for the content-type test; the X-Text-Encoding test reads
		// the header map and does not need it.
		return ( getMimeContentType().toLowerCase().indexOf( text_prefix ) >= 0 ||
			hash.containsKey( x_text_encoding_tag ) );
	}
	
	public boolean isUUEncoded() {
		return getContentTransferEncoding().equalsIgnoreCase( "x-uuencode" );
	}

	///////////////////////////////////////////////////////////////////////////
	// MIME content type table
	//
	private  static final Hashtable contentTypeDetail = new Hashtable();
	/**
	 * Names of fields whose repeats addTag keeps; filled by the later static block, and only the
	 * keys matter.
	 */
	private  static final Hashtable multipleTag;

	static {
		// Each inner table maps a subtype to a string whose first char is the disposition, chars 1
		// to 4 the short extension and the rest the long one. "I.htm.html" gives disposition "I",
		// ".htm" and ".html"; "A     " gives empty extensions.
		Hashtable hash = new Hashtable(7);
		contentTypeDetail.put( "text", hash );
		hash.put( "html", "I.htm.html" );
		hash.put( "richtext", "A.rtf.rtf" );
		hash.put( "rich", ".Artf.rtf" );
		hash.put( "default", "I.txt.txt" );
		
		hash = new Hashtable(7);
		contentTypeDetail.put( "audio", hash );
		hash.put( "aiff", "A.aif.aiff" );
		hash.put( "basic", "A.au .au " );
		hash.put( "midi", "A.mid.midi" );
		hash.put( "mpeg", "A.mp2.mp2" );
		hash.put( "wav", "A.wav.wav" );
		
		hash = new Hashtable(7);
		contentTypeDetail.put( "video", hash );
		hash.put( "mpeg", "A.mpg.mpg" );
		hash.put( "msvideo", "A.avi.avi" );
		
		hash = new Hashtable(11);
		contentTypeDetail.put( "image", hash );
		hash.put( "bmp", "A.bmp.bmp" );
		hash.put( "gif", "A.gif.gif" );
		hash.put( "png", "A.png.png" );
		hash.put( "tiff", "A.tif.tiff" );
		hash.put( "jpeg", "A.jpg.jpg" );
		hash.put( "xbitmap", "A.xbm.xbm" );
		
		hash = new Hashtable(11);
		contentTypeDetail.put( "application", hash );
		hash.put( "zip", "A.zip.zip" );
		hash.put( "postscript", "A.eps.eps" );
		hash.put( "excel", "A.xls.xls" );
		hash.put( "msword", "A.doc.doc" );
		hash.put( "applefile", "A.arf.arf" );
		
		hash = new Hashtable(11);
		contentTypeDetail.put( "message", hash );
		hash.put( "partial", "A     " );
		hash.put( "default", "I     " );
		
		hash = new Hashtable(11);
		contentTypeDetail.put( "multipart", hash );
		hash.put( "digest", "I     " );
		hash.put( "default", "A     " );
	}

	/**
		Look up the file extension or the disposition for a content type.
	
		@param contentType content type header value
		@param part MEDIAFILETYPE for the file extension, otherwise the disposition
		@return file extension or disposition
	*/
	public String getContentTypeDetail( String contentType, int part ) {
		// Splits "type/subtype; params" by the first slash and first semicolon; with no semicolon
		// the subtype runs to the end.
		contentType = contentType.toLowerCase();
	
		int offSlash = contentType.indexOf( '/' );
		int offSemi = contentType.indexOf( ';' );
		if (offSemi < 0)
			offSemi = contentType.length();
	
		String disposition = "A";
		String fileExt = ".bin";
	
		String mediaType = "";
		String mediaSubType = "";
		
		if (log.isDebugEnabled()) log.debug("getContentTypeDetail: ");
	
		// With no slash, an empty type (semicolon at 0, or an empty string) is taken as
		// text/plain; otherwise the part before any semicolon is the media type, and offSemi
		// becomes -1 so no subtype is read.
		if (offSlash <= 0) {
			if (offSemi == 0) {
				mediaType = "text";
				mediaSubType = "plain";
				
				if (log.isDebugEnabled()) log.debug("default");
				
			} else {
				mediaType = stripQuotes( contentType.substring( 0, offSemi ).trim() );
				offSemi = -1;
				
				if (log.isDebugEnabled()) log.debug(mediaType);		
			}
		} else {
			mediaType = contentType.substring( 0, offSlash ).trim();
			if (mediaType.charAt(0)=='"') {
				mediaType = mediaType.substring(1);
			}		
			if (log.isDebugEnabled()) log.debug(mediaType);		
		}
		
		// For "text/html; charset=x" the slash is at 4 and the semicolon at 9, giving subtype
		// "html"; a closing quote on it is dropped.
		if (offSemi > 0) {
			mediaSubType = contentType.substring(offSlash+1,offSemi).trim();
			if (mediaSubType.length()>0 && mediaSubType.charAt(mediaSubType.length()-1)=='"') {
				mediaSubType = mediaSubType.substring(0,mediaSubType.length()-1);
			}
			if (log.isDebugEnabled()) log.debug("/"+mediaSubType);		
		}
		
		String detail = "";
	
		if (log.isDebugEnabled()) log.debug("getContentTypeDetail:  in->"+contentType+" ==> "+mediaType+", "+mediaSubType+", "+disposition);
		
		Hashtable hash = (Hashtable)contentTypeDetail.get( mediaType );
		if (hash != null) {
			detail = (String)hash.get( mediaSubType );
			if (detail==null) {
				detail = (String)hash.get( "default" );
			}
			if (detail!=null) {
				// jstreet.longFileNames picks the long extension after char 5 over the 4-char
				// short one. "text/html" gives ".html" or ".htm"; "text/foo" uses the text default
				// ".txt"; an unknown type keeps "A" and ".bin".
				disposition = detail.substring( 0, 1 );
				if (jstreet.longFileNames)
					fileExt = detail.substring( 5 ).trim();
				else
					fileExt = detail.substring( 1, 5 ).trim();
			}
		}
		
		if (log.isDebugEnabled()) log.debug("getContentTypeDetail: out->"+detail+" ==> "+fileExt+", "+disposition);
	
		// Any part value other than MEDIAFILETYPE returns the disposition.
		return ( part == MEDIAFILETYPE ? fileExt : disposition );
	}

	/**
	 * Selectors for the part argument of getContentTypeDetail.
	 */
	public static final int MEDIAFILETYPE = 0;
	public static final int MEDIADISPOSITION = 1;

	public static final String TEXT_X_ATTACHMENT = " <TEXT>";
	public static final String UNDISCLOSED = "Undisclosed Recipients <list@localhost>";
	
	/**
	 * Each field comes as a display name and a lower-case key; lookups must use the key form,
	 * which matches how addTag stores names.
	 */
	public static final String Acknowledge_To_header = "Acknowledge-To:";
	public static final String acknowledge_to_tag = "acknowledge-to:";
	public static final String Apparently_To_header = "Apparently-To:";
	public static final String apparently_to_tag = "apparently-to:";
	public static final String autocrypt_tag = "Autocrypt:";
	public static final String Bcc_header = "Bcc:";
	public static final String bcc_tag = "bcc:";
	public static final String Cc_header = "Cc:";
	public static final String cc_tag = "cc:";
	public static final String Content_Description_header = "Content-Description:";
	public static final String content_description_tag = "content-description:";
	public static final String Content_Disposition_header = "Content-Disposition:";
	public static final String content_disposition_tag = "content-disposition:";
	public static final String Content_ID_header = "Content-ID:";
	public static final String content_id_tag = "content-id:";
	public static final String Content_Transfer_Encoding_header = "Content-Transfer-Encoding:";
	public static final String content_transfer_encoding_tag = "content-transfer-encoding:";
	public static final String Content_Type_header = "Content-Type:";
	public static final String content_type_tag = "content-type:";
	public static final String Date_header = "Date:";
	public static final String date_tag = "date:";
	public static final String From_header = "From:";
	public static final String from_tag = "from:";
	public static final String In_Reply_To_header = "In-Reply-To:";
	public static final String in_reply_to_tag = "in-reply-to:";
	public static final String Message_ID_header = "Message-ID:";
	public static final String message_id_tag = "message-id:";
	public static final String MIME_Version_header = "MIME-Version:";
	public static final String mime_version_tag = "mime-version:";
	public static final String News_header = "News:";
	public static final String news_tag = "news:";
	public static final String Newsgroups_header = "Newsgroups:";
	public static final String newsgroups_tag = "newsgroups:";
	public static final String Priority_header = "Priority:";
	public static final String priority_tag = "priority:";
	public static final String Received_header = "Received:";
	public static final String received_tag = "received:";
	public static final String References_header = "References:";
	public static final String references_tag = "references:";
	public static final String Reply_To_header = "Reply-To:";
	public static final String reply_to_tag = "reply-to:";
	public static final String Resent_Bcc_header = "Resent-Bcc:";
	public static final String resent_bcc_tag = "resent-bcc:";
	public static final String Resent_Cc_header = "Resent-Cc:";
	public static final String resent_cc_tag = "resent-cc:";
	public static final String Resent_Date_header = "Resent-Date:";
	public static final String resent_date_tag = "resent-date:";
	public static final String Resent_From_header = "Resent-From:";
	public static final String resent_from_tag = "resent-from:";
	public static final String Resent_Reply_To_header = "Resent-Reply-To:";
	public static final String resent_reply_to_tag = "resent-reply-to:";
	public static final String Resent_Sender_header = "Resent-Sender:";
	public static final String resent_sender_tag = "resent-sender:";
	public static final String Resent_To_header = "Resent-To:";
	public static final String resent_to_tag = "resent-to:";
	public static final String Return_Path_header = "Return-Path:";
	public static final String return_path_tag = "return-path:";
	public static final String Return_Receipt_To_header = "Return-Receipt-To:";
	public static final String return_receipt_to_tag = "return-receipt-to:";
	public static final String Sender_header = "Sender:";
	public static final String sender_tag = "sender:";
	public static final String Status = "Status:";
	public static final String status_tag = "status:";
	public static final String Subject_header = "Subject:";
	public static final String subject_tag = "subject:";
	public static final String To_header = "To:";
	public static final String to_tag = "to:";
	public static final String X_Attachments_header = "X-Attachments:";
	public static final String x_attachments_tag = "x-attachments:";
	public static final String X_Bounce_header = "X-Bounce:";
	public static final String x_bounce_tag = "x-bounce:";
	public static final String X_Charset_header = "X-Charset:";
	public static final String x_charset_tag = "x-charset:";
	public static final String X_DateReceived_header = "X-DateReceived:";
	public static final String x_datereceived_tag = "x-datereceived:";
	public static final String X_Encoding_Style_header = "X-Encoding-Style:";
	public static final String x_encoding_style_tag = "x-encoding-style:";
	public static final String X_File_To_header = "X-File-To:";
	public static final String x_file_to_tag = "x-file-to:";
	public static final String X_Mailer_Java_VM_header = "X-Mailer-Java-VM:";
	public static final String x_mailer_java_vm_tag = "x-mailer-java-vm:";
	public static final String X_Mailer_Platform_header = "X-Mailer-Platform:";
	public static final String x_mailer_platform_tag = "x-mailer-platform:";
	public static final String X_Mailer_header = "X-Mailer:";
	public static final String x_mailer_tag = "x-mailer:";
	public static final String X_Persona_header = "X-Persona:";
	public static final String x_persona_tag = "x-persona:";
	public static final String X_Send_Approach_header = "X-Send-Approach:";
	public static final String x_send_approach_tag = "x-send-approach:";
	public static final String X_Sent_Message_header = "X-Sent-Message:";
	public static final String x_sent_message_tag = "x-sent-message:";
	public static final String X_$Sent_Message_header = "X-$Sent-Message:";
	public static final String x_$sent_message_tag = "x-$sent-message:";
	public static final String X_Tagline_header = "X-Tagline:";
	public static final String x_tagline_tag = "x-tagline:";
	public static final String X_Text_Encoding_header = "X-Text-Encoding:";
	public static final String x_text_encoding_tag = "x-text-encoding:";
	
	public static final String delivered_to_tag = "delivered-to:";
	public static final String list_subscribe_tag = "list-subscribe:";
	public static final String list_unsubscribe_tag = "list-unsubscribe:";
	public static final String mailing_list_tag = "mailing-list:";
	public static final String mailto_tag = "mailto:";
	public static final String x_mailing_list_tag = "x-mailing-list:";

	public static final String alternative_suffix = "/alternative";
	public static final String application_octet_stream_param = "application/octet-stream";
	public static final String application_pgp_encrypted_param = "application/pgp-encrypted";
	public static final String architecture_param = "architecture";
	public static final String attachment_param = "attachment";
	public static final String base64_param = "base64";
	public static final String boundary_param = "boundary";
	public static final String build_param = "build";
	public static final String charset_param = "charset";
	public static final String compiler_param = "compiler";
	public static final String filename_param = "filename";
	public static final String inline_param = "inline";
	public static final String message_rfc822_param = "message/rfc822";
	public static final String multipart_prefix = "multipart/";
	public static final String multipart_mixed_param = "multipart/mixed";
	public static final String multipart_encrypted_param = "multipart/encrypted";
	public static final String name_param = "name";
	public static final String quoted_printable_param = "quoted-printable";
	public static final String text_param = "text";
	public static final String text_prefix = "text/";
	public static final String text_html_param = "text/html";
	public static final String text_plain_param = "text/plain";
	public static final String version_param = "version";

	public static final String x_send_bcc_multiple = "bcc-multiple";
	public static final String x_send_multiple = "multiple";
	public static final String x_send_undisclosed = "undisclosed";
	public static final String x_send_single = "single";

	public static final String paramSeparator = "; ";
	public static final String paramValueFollows = "=";
	
	public static final String mime_version = "1.0";
	
	private static final String file_name = "file-name";
	private static final String file_extension = "file-extension";
	
	/**
	 * The MIME fields parseForMime copies from the header map into the mime map.
	 */
	public final static String[] mimeTags = {
		mime_version_tag, 
		content_type_tag,
		content_description_tag,
		content_disposition_tag,
		content_transfer_encoding_tag,
		content_id_tag
	};
	
	static {
		// Address and trace fields that may legitimately repeat in a message.
		multipleTag = new Hashtable(19);
		multipleTag.put(to_tag,"");
		multipleTag.put(cc_tag,"");
		multipleTag.put(bcc_tag,"");
		multipleTag.put(received_tag,"");
		multipleTag.put(news_tag,"");
		multipleTag.put(newsgroups_tag,"");
	}
	
	/**
	 * Results of getSendApproach; no X-Send-Approach header gives 0.
	 */
	public static final int NO_APPROACH_HEADER = 0;
	public static final int APPROACH_MULTIPLE = 1;
	public static final int APPROACH_SINGLE = 2;
	public static final int APPROACH_UNDISCLOSED = 3;
	public static final int APPROACH_BCCMULTIPLE = 4;

	///////////////////////////////////////////////
	// MIME stuff
	
	/**
		Parse headers for MIME.
	*/
	public void parseForMime() {
		// Runs once; later header changes are not seen by the MIME getters because the cached map
		// is kept.
		if (mime != null) return;
		
		if (log.isDebugEnabled()) log.debug("parseForMime()");
	
		if (log.isDebugEnabled()) log.debug("Looking for mime-version:");
		
		mime = new Hashtable(17);
		
		// Copies decoded values only for the MIME fields present; missing version, type and
		// transfer encoding then get RFC 2045 defaults below.
		for (int i=0; i<mimeTags.length; i++) {
			Tag t = (Tag)hash.get( mimeTags[i] );
			if (t != null) {
				mime.put(mimeTags[i], t.decoded);
			}
		}

		if (mime.get(mime_version_tag)==null) {
			mime.put(mime_version_tag, mime_version);
			if (log.isDebugEnabled()) log.debug("default mime version");
		}
		
		if (mime.get(content_type_tag)==null) {
			mime.put(content_type_tag, "text/plain; charset=us-ascii" );
			if (log.isDebugEnabled()) log.debug("default content type");
		}
		
		if (mime.get(content_transfer_encoding_tag)==null) {
			mime.put(content_transfer_encoding_tag, "7bit" );
			if (log.isDebugEnabled()) log.debug("default content transfer encoding");
		}
		
		String fileName = "";
		String contentType = (String)mime.get(content_type_tag);
		if (contentType != null) {
			if (log.isDebugEnabled()) log.debug( "Content type: " + contentType );
	
			// A multipart type yields only a boundary; a single part yields a file-name candidate
			// from its name parameter and an extension from the type table.
			if (contentType.toLowerCase().indexOf( multipart_prefix )>=0) {
				if (log.isDebugEnabled()) log.debug("Multipart attachment!");
				String bound = TextMisc.getParameterValue( boundary_param, contentType );
				mime.put(boundary_param, stripQuotes(bound));
			} else {
				// The file name is taken from the first source that gives one: Content-Type name,
				// then Content-Description filename, then Content-Disposition filename.
				if (fileName.length()==0)
					fileName = TextMisc.getParameterValue( name_param, contentType );
				String fileExt = getContentTypeDetail( contentType, MEDIAFILETYPE );
				mime.put(file_extension,stripQuotes(fileExt));
			}
		}

		String contentDescription = (String)mime.get(content_description_tag);
		if (contentDescription != null) {
			if (fileName.length()==0)
				fileName = TextMisc.getParameterValue( filename_param, contentDescription );
		}

		String contentDisposition = (String)mime.get(content_disposition_tag);
		if (contentDisposition != null) {
			if (fileName.length()==0)
				fileName = TextMisc.getParameterValue( filename_param, contentDisposition );
			if (log.isDebugEnabled()) log.debug("Found content disposition");
		}
		
		// Always stored, quotes stripped, so getMimeFile gives "" rather than null when no name
		// was found.
		mime.put(file_name,stripQuotes(fileName));
	}

	/**
	 * Builds header text line by line; the anonymous subclass in getHeaderText swaps the plain
	 * newlines for HTML markup.
	 */
	class Renderer {
		boolean decoded;
		StringBuffer buf = new StringBuffer(200);

		Renderer(boolean decode) {
			this.decoded = decode;
		}
		
		/**
		 * Decoded mode shows the given name with the decoded value; raw mode ignores the name and
		 * writes the original header. A null tag adds nothing.
		 */
		public void add( String name, Headers.Tag tag ) {
			if( tag != null ) {
				if (decoded) {
					buf.append(name.trim()).append(' ').append(tag.decoded.trim());
				} else {
					buf.append(tag.getRawHeader());
				}
				buf.append('\n');
			}
		}

		/**
		 * Drops the last newline so the next text joins the same line; on an empty buffer it does
		 * nothing.
		 */
		public void removeLastCR() {
			if (buf.length()>0)
				buf.setLength(buf.length()-1);
		}

		public void addBreak() {
			buf.append('\n');
		}

		public String toString() {
			return buf.toString();
		}
	}

	/**
	 * Always builds plain text, then splits on newlines; text after the last newline is dropped,
	 * and the trailing break gives a final empty entry.
	 */
	public Vector getHeaderLines(int detail, boolean decoded) {
		String headers = getHeaderText( detail, false, decoded );
	
		Vector lines = new Vector();
	
		int startPos = 0;
		// For "A\nB\n\n" the loop yields "A", "B" and "", then indexOf from 5 finds nothing and
		// stops.
		while( startPos >= 0 ) {
			int endPos = headers.indexOf( '\n', startPos );
			if( endPos >= 0 ) {
				lines.addElement(headers.substring(startPos, endPos));
				startPos = endPos + 1;
				if( startPos > headers.length() )
					startPos = -1;
			} else
				startPos = -1;
		}
		return lines;
	}

	/**
	 * Only the low two bits of detail count: 0 gives an empty result, 1 a brief From/Date/Subject
	 * view, 2 the main fields, 3 every stored header.
	 */
	public String getHeaderText( int detail, boolean html, boolean decoded ) {
		if (log.isDebugEnabled()) log.debug("getHeaderText("+detail+","+html+")");
		
		detail &= 0x03;
		
		Renderer renderer;
		
		if (html) {
			// Escapes names and values and bolds the name; each entry ends with "<BR>\n", which is
			// why removeLastCR here cuts five chars.
			renderer = new Renderer(decoded) {
				public void add( String name, Headers.Tag tag ) {
					if( tag != null ) {
						buf.append( "<B>");
						if (decoded) {
							addHtmlLine(buf, name);
							addHtmlLine(buf.append("</B>&nbsp;"), tag.decoded);
						} else {
							addHtmlLine(buf, tag.tag);
							addHtmlLine(buf.append("</B>"), tag.raw);
						}
					
						buf.append( "<BR>\n" );
					}
				}

				public void removeLastCR() {
					if (buf.length()>4)
						buf.setLength(buf.length()-5);
				}

				public void addBreak() {
					buf.append("&nbsp;<BR>\n");
				}
			};
		} else {
			renderer = new Renderer(decoded);
		}
	
		// Case 1 has no break and runs on into case 2, so From ends up on the Date line: "From: x
		// -- Date: y".
		switch( detail ) {
			
			case 1 :
				renderer.add( "From:", getTag( from_tag ) );
				renderer.removeLastCR();
				renderer.buf.append( " -- " );
				
			// Date comes from Date when present, else X-DateReceived.
			case 2 :
				if( contains( date_tag ) )
					renderer.add( "Date:", getTag( date_tag ) );
				else
					renderer.add( "Date:", getTag( x_datereceived_tag ) );
	
				// From, To and Cc are added only at level 2; level 1 already put From on the first
				// line.
				if ( detail == 2 ) {
					renderer.add( "From:", getTag( from_tag ) );
					renderer.add( "To:", getTag( to_tag ) );
					renderer.add( "Cc:", getTag( cc_tag ) );
				}
				
				renderer.add( "Subject:", getTag( subject_tag ) );
				
				if( contains( x_attachments_tag ) )
					renderer.add( "X-Attachments:", getTag( x_attachments_tag ) );
		
				renderer.addBreak();
				break;
				
			// Uses each Tag's own name with a space, which the plain renderer trims in decoded
			// mode.
			case 3 :
				int c = lines.size();
				
				for (int i=0; i<c; i++) {
					Tag t = (Tag)lines.get(i);
					renderer.add( t.tag+" ", t );
				}
				renderer.addBreak();
				break;
		}

		if (log.isDebugEnabled()) log.debug( renderer.toString() );
		return renderer.toString();
	}

	/**
		Fix up html so that characters are encoded that may not work in
		the context in which it is used.
	
		@param text source text
		@return HTML safe string
	*/
	public static String fixHtmlLine( String text ) {
		StringBuffer buf = new StringBuffer( text.length() * 2 );
		addHtmlLine( buf, text );
		return buf.toString();
	}
	
	/**
	 * Replaces only &, < and >; every other char, quotes included, is copied as is.
	 */
	private static void addHtmlLine( StringBuffer buf, String text ) {
		int length = text.length();
		for (int i=0; i<length; i++) {
			char c = text.charAt( i );
			switch( c ) {
				case '&' :
					buf.append( "&amp;" );
				break;
				
				case '<' :
					buf.append( "&lt;" );
				break;
				
				case '>' :
					buf.append( "&gt;" );
				break;
				
				default :
					buf.append( c );
				break;
			}
		}
	}

	/**
	 * Expects the lower-case key with its colon, as addTag passes it.
	 */
	private static boolean isMultiple(String tag) {
		return multipleTag.containsKey(tag);
	}
	

}
