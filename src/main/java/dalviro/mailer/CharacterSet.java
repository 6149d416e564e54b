package dalviro.mailer;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

public class CharacterSet {
	//--- Log4J
	private static Logger log = Logger.getLogger( CharacterSet.class.getName() );

	//--- Constants
    private static final String delim = " \"<>\n\t";

    //--- Variables
    private String name;
    private String javaName;
    private String desc;

    private String map;
    private String revmap;

    private boolean encodeBase64;

    public CharacterSet( String name ) {
	    // The name is trimmed once so later comparisons and the encoded-word header carry no stray
	    // whitespace.
	    this.name = name.trim(); // prevent having to check for whitespace later
	    desc = this.name;
	    javaName = CharacterSets.nameToJava( this.name );
    }

    public void setDesc( String desc ) {
        this.desc = desc;
    }

    public String getListName() {
        return name + ": " + desc;
    }

    /**
     * Return the MIME name of the character set.
     *
     * @return The MIME name.
     */
    public String getSet() {
        return this.name;
    }

    /**
     * Return the MIME name prepended with an available description if available. It will be followed
     * also by the Java name in parentheses.
     *
     * @return The full name to be presented in the update character set dialog.
     */
    public String getFullName() {
        // For example "Western {ISO-8859-1} (ISO8859_1)" when the description differs from the
        // name.
        return getSetName() + " (" + javaName + ")";
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Return the MIME name prepended with an available description if available.
     *
     * @return The full name to be presented in the update character set dialog.
     */
    public String getSetName() {
        if( desc.length() > 0 && !desc.equalsIgnoreCase(name) ) {
            return desc + " {" + name + "}";
        } else {
            return name;
        }
    }

    public String translateString( byte[] text ) throws UnsupportedEncodingException {
        try {
            return new String( text, javaName );
        } catch( UnsupportedEncodingException ex ) {
            // A set the JVM cannot encode is removed from the global list before the exception is
            // rethrown.
            CharacterSets.dropSet( this );
            throw ex;			
        }
    }
    
    public byte[] untranslateString( String text ) throws UnsupportedEncodingException {
        try {
            return text.getBytes( javaName );
        } catch( UnsupportedEncodingException ex ) {
            CharacterSets.dropSet( this );
            throw ex;			
        }
    }
    
    public byte[] createIsoString( String s ) {
        return createIsoString( s, 0 );
    }

    private byte[] createIsoString( String s, int from ) {
        try {
            int len = s.length();
            for( int i = 0; i < len; i++ ) {
                char ch = s.charAt( i );
                // Any character outside printable ASCII, other than tab and line feed, triggers
                // encoding.
                if( ch > 0x7E || ( ch < 0x20 && ch > 0x0A ) || ch < 0x09 ) {
                    // not printable also in US ASCII 7 bit
                    // then search for a word edge leftwards
                    int start;
                    // Walks left to a delimiter so the whole word is encoded; without one the scan
                    // stops with start at 0.
                    for( start = i; start > 0; start-- ) {
                        if( delim.indexOf( s.charAt( start - 1 ) ) >= 0 ) {
                            break;
                        }
					}
                    // and a word edge rightwards
                    int end;
                    for( end = i + 1; end < len; end++ ) {
                        char c = s.charAt( end );
                        // Spaces do not end the right-hand scan, so a run of words up to the next
                        // other delimiter is encoded as one piece.
                        if( c != ' ' && delim.indexOf( c ) >= 0 ) {
                            break;
                        }
					}

                    // And construct ISO localized string
                    StringBuffer buf = new StringBuffer();
                    if( start > 0 ) {
                        buf.append( s.substring( 0, start ) );
					}

                    buf.append( "=?" ).append(
                            name ).append( encodeBase64 ? "?B?" : "?Q?" );

                    // The bytes of the chosen span in this character set become the payload of an
                    // RFC 2047 encoded word.
                    byte[] trans = untranslateString( s.substring( start, end ) );

                    // Encode the bytestream and insert to the buffer as hex values
                    boolean appendSpace = false;
                    String bytes = null;
                    if( encodeBase64 ) {
                        bytes = new String( trans, 0 );
                        buf.append( Base64.encode( bytes ) );
                    } else {
                        for( int j = 0; j < trans.length; j++ ) {
                            int c = trans[j] & 0xFF;
							// When appending encoded-word to unstructured
							// headers, strip out newlines...
                            if( c == '\n' ) {
                                continue;
                            }

                            // In Q encoding control bytes, bytes above 0x7E and '?' become =XX in
                            // lowercase hex, padded to two digits, e.g. 0x0A becomes "=0a".
                            if( c < 0x20 || c > 0x7E || c == '?' ) {
                                buf.append( '=' );
                                if( c < 0x10 ) {
                                    buf.append( '0' );
								}
								
                                buf.append( Integer.toHexString( c ) );
                            } else if( c == ' ' ) {
								// A trailing space is moved outside the encoded word instead of
								// being written as '_'.
								if( j >= trans.length - 1 ) {
								    appendSpace = true;
								    break;
								}

								buf.append( '_' );
                            } else {
                                buf.append( (char)c );
                            }
                        }
                    }

                    // End the ISO token
                    buf.append( "?=" );

                    if( appendSpace ) {
                        buf.append( ' ' );
					}

                    buf.append( s.substring( end ) );

                    if( log.isDebugEnabled() ) {
                        log.debug( buf.toString() );
					}

                    // Do recursive ISO parsing
                    return createIsoString( buf.toString(), end );
                }
            }

            return untranslateString( s );
        } catch( UnsupportedEncodingException x ) {
            if( log.isDebugEnabled() ) {
		        log.debug( "CreateIsoString( " + s + "): Unsupported Encoding " + getSetName() + " (" + javaName + ")." );
			}
			
			// Off the list it goes!
			CharacterSets.dropSet( this );
            // Falls back to the platform's default encoding once the set has been dropped.
            return s.getBytes();
        }
    }

    public boolean isEncodeBase64() {
        return encodeBase64;
    }

    public void setEncodeBase64( boolean b ) {
        encodeBase64 = b;
    }
}
