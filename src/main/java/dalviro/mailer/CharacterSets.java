/*
 * Keeps a registry of character sets and uses it to decode MIME encoded-words in header text. The
 * registry is built once from the setNames table into a Hashtable keyed by a normalized name, plus
 * a parallel list of display names. getInstance must run before the static lookups, because the
 * private constructor is what creates and fills the shared static table and list. findSet resolves
 * names through nameToJava, registers any extra name the JVM can decode, and otherwise falls back
 * to the account's 8-bit default and then to US-ASCII. isoTranslate scans text for
 * =?charset?X?payload?= segments and hands each to doIsoTrans, which picks Base64 or Q decoding,
 * while loadCharSetChoice and parseCharSetChoice fill a choice list from the registered names and
 * pull a name back out of a braced selection.
 */
package dalviro.mailer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.dratedor.gui.ChoiceList;
import org.dratedor.util.AccountSettings;

/**
 * Character Sets utility class.
 */
public class CharacterSets
{
  private static Logger log = Logger.getLogger( CharacterSets.class.getName() );

  static final String ISO8859_1 = "ISO8859-1";
  static final String US_ASCII = "US-ASCII";
  /**
   * nameToJava turns CP1252 into Cp1252 through the CP12 rule, matching the key of the Cp1252
   * entry.
   */
  static final String WINDOWS = "CP1252";

  /**
   * US-ASCII normalizes to the key ASCII, which the US-ASCII entry in setNames also produces.
   */
  static final String DEFAULT7BIT = US_ASCII;
  static final String DEFAULT8BIT = ISO8859_1;

  /**
   * Maps the nameToJava form of each set name to its CharacterSet; it is static so findSet and
   * dropSet can use it without an instance, but it stays null until the first getInstance call.
   */
  private static Hashtable set;

  /**
   * Display names in registration order; loadCharSetChoice uses positions in this list as choice
   * indexes.
   */
  private static ArrayList arrayList;

  private static CharacterSets instance;

  /**
   * Creates the single instance lazily under a lock on the US_ASCII constant, so concurrent first
   * calls build the static tables only once.
   */
  public static CharacterSets getInstance() {
    synchronized (US_ASCII) {
      if (instance == null) {
	instance = new CharacterSets();
      }
      return instance;
    }
  }

  private CharacterSets() {
    // Initial capacities only; both collections grow as findSet registers further sets.
    set = new Hashtable( 189 );
    arrayList = new ArrayList( 200 );
    for (int i = 0; i < setNames.length; ++i) {
      // Each entry is the set name, a space, then a description, and an entry with no space uses
      // the name as its own description; for Cp424 IBM Hebrew the name is Cp424 and the
      // description IBM Hebrew.
      int pos = setNames[ i ].indexOf( ' ' );
      String name, description;
      if (pos == -1) {
	name = setNames[ i ];
	description = setNames[ i ];
      }
      else {
	name = setNames[ i ].substring( 0, pos );
	description = setNames[ i ].substring( pos + 1 );
      }
      CharacterSet cs = createSet( name, description );
      // The description decides the Base64 flag: IBM Hebrew contains hebrew, so Cp424 is marked,
      // while Windows Latin-1 leaves Cp1252 unmarked.
      if (requiresBase64( description )) {
	cs.setEncodeBase64( true );
      }
    }
  }

  /**
   * Case-insensitive substring test against needsBase64 that stops at the first hit; an empty
   * description never matches.
   */
  private boolean requiresBase64( String description ) {
    boolean base64 = false;
    for (int i = 0; !base64 && i < needsBase64.length; ++i) {
      if (description.toLowerCase().indexOf( needsBase64[ i ] ) >= 0) {
        base64 = true;
      }
    }
    return base64;
  }

  /**
   * Normalizes a set name, or a name followed by a space and a description, into the spelling used
   * as the table key and handed to String's charset-name constructor. Example: ISO-8859-15 becomes
   * ISO_8859_15, then ISO8859_15, then ISO8859_15_FDIS; Mac-Roman becomes MAC_ROMAN, then
   * MacRoman; UTF-8 becomes UTF8.
   */
  public static String nameToJava( String description )
  {
    String javaName;
    int pos = description.indexOf( ' ' );
    switch (pos) {
    case -1:
      javaName = description;
      break;
    // A leading space leaves no name, so the result is an empty string.
    case 0:
      javaName = "";
      break;
    default:
      javaName = description.substring( 0, pos );
    }

    // Uppercasing and turning hyphens into underscores make lookups case-insensitive for names
    // that no later rule rewrites, so cp437 and Cp437 both give CP437.
    javaName = javaName.trim().replace( '-', '_' ).toUpperCase();

    // Only the first matching prefix rule applies, so ISO_8859_ and ISO_2022_ must stay ahead of
    // the general ISO_ rule; for example, Windows-1252 becomes WINDOWS_1252 and then Cp1252.
    if (javaName.equals( "US_ASCII" )) javaName = "ASCII";
    else if (javaName.startsWith("ISO_8859_"))
    {
      javaName = "ISO8859_" + javaName.substring( 9 );
      if (javaName.endsWith( "_15" )) javaName += "_FDIS";
    }
    else if (javaName.startsWith( "ISO_2022_" ))
      javaName = "ISO2022" + javaName.substring( 9 );
    else if (javaName.startsWith( "ISO_" ))
      javaName = "ISO" + javaName.substring( 3 );
    else if (javaName.startsWith( "CP_" ))
      javaName = "Cp" + javaName.substring( 3 );
    else if (javaName.startsWith( "MS_" ))
      javaName = "MS" + javaName.substring( 3 );
    else if (javaName.startsWith( "JIS_" ))
      javaName = "JIS" + javaName.substring( 4 );
    else if (javaName.startsWith( "UTF_" ))
      javaName = "UTF" + javaName.substring( 4 );
    else if (javaName.startsWith( "BIG_" ))
      javaName = "Big" + javaName.substring( 4 );
    else if (javaName.startsWith( "MAC_" ))
      javaName = "Mac" + javaName.substring( 4, 5 ).toUpperCase() + javaName.substring( 5 ).toLowerCase();
    else if (javaName.startsWith( "SHIFT_" ))
      javaName = "S" + javaName.substring( 6 );
    else if (javaName.startsWith( "TIS_" ))
      javaName = "TIS" + javaName.substring( 4 );
    else if (javaName.startsWith( "WINDOWS_" ))
      javaName = "Cp" + javaName.substring( 8 );

    // A second pass on the rewritten name, so a bare CP1252 that no prefix rule touched still
    // becomes Cp1252.
    if (javaName.startsWith( "CP12" ))        javaName = "Cp" + javaName.substring(2);
    else if (javaName.equals( "JOHAB" ))            javaName = "Johab";
    else if (javaName.equals( "MACCENTRALEUROPE" )) javaName = "MacCentralEurope";
    return javaName;
  }



  /**
   * Returns the shared list itself, so later createSet and dropSet calls show up in it.
   */
  public final ArrayList getNames() {
    return arrayList;
  }

  /**
   * Registers the set under its normalized key and appends its display name; if that key is
   * already present, the table entry is replaced while the list gains a second name.
   */
  private static CharacterSet createSet( String name, String descr )
  {
    CharacterSet cset = new CharacterSet( name );
    cset.setDesc( descr );
    set.put( nameToJava( cset.getSet() ), cset );
    arrayList.add( cset.getListName() );
    return cset;
  }

  /**
   * Removes by the same normalized key and by the first equal display name, undoing createSet.
   */
  public static void dropSet( CharacterSet cs )
  {
    set.remove( nameToJava( cs.getSet() ) );
    arrayList.remove( cs.getListName() );
  }

  /**
   * Set while findSet falls back to the default set, so a default that itself fails to resolve
   * returns null instead of recursing again.
   */
  private static boolean findSetRecursion = false;

  public static CharacterSet findSet( String name )
  {
    if (log.isDebugEnabled()) {
      log.debug( "findSet(" + name + ")" );
    }
    // The table is tried first. On a miss, decoding a short byte array with the normalized name
    // tests whether the JVM supports it, and a supported name is registered with itself as
    // description so later lookups hit the table.
    CharacterSet cset = (CharacterSet) set.get( nameToJava( name ) );
    if (cset == null)
    {
      try
      {
        new String( "bar".getBytes(), nameToJava( name ) );
        return createSet( name, name );
      }
      catch (IllegalArgumentException x) {
	log.error( "findSet( " + name + " ): IllegalArgument, " + nameToJava( name ), x );
        // For an unknown name the guard is clear, so getDefault8bit runs. If the account default
        // also fails, the inner findSet sees the guard set and returns null, and getDefault8bit
        // then falls back to US-ASCII.
        if (!findSetRecursion) {
	  findSetRecursion = true;
          cset = getDefault8bit();
	  findSetRecursion = false;
        }
        return cset;
      }
      catch (UnsupportedEncodingException xx) {
	log.error( "findSet( " + name + " ): UnsupportedEncoding, " + nameToJava( name ), xx );
        if (!findSetRecursion) {
	  findSetRecursion = true;
          cset = getDefault8bit();
	  findSetRecursion = false;
        }
        return cset;
      }
    }
    return cset;
  }

  public static CharacterSet getDefault7bit() {
    if (log.isDebugEnabled()) {
      log.debug( "getDefault7bit()" );
    }
    // Resolves from the table while the built-in US-ASCII entry is registered.
    return findSet( DEFAULT7BIT );
  }

  public static CharacterSet getDefault8bit()
  {
    if (log.isDebugEnabled()) {
      log.debug( "getDefault8bit()" );
    }

    // Without a current account the built-in ISO8859-1 default is used.
    String name = DEFAULT8BIT;
    if (AccountSettings.getCurrentInstance() != null) {
      name = AccountSettings.getCurrentInstance().getDefaultCharset();
      // An account set to US-ASCII, in any letter case, is swapped for ISO8859-1, so that setting
      // alone cannot make the 8-bit default ASCII.
      if (name.equalsIgnoreCase( DEFAULT7BIT )) {
	name = DEFAULT8BIT;
      }
    }
    CharacterSet set = findSet( name );
    // findSet gives null only during its guarded fallback, when the default name failed to
    // resolve; US-ASCII is used then.
    if (set == null) {
      set = getDefault7bit();
    }

    return set;
  }

  /**
   * Decodes encoded-words of the form =?charset?B?payload?= or =?charset?Q?payload?= and copies
   * the text around them unchanged; null, empty text, or text lacking both markers is returned as
   * is.
   */
  public String isoTranslate( String text )
  {
    if (text == null || text.length() == 0) {
      return text;
    }
    int nstart = text.indexOf( "=?" );
    if (nstart == -1 || text.indexOf( "?=", nstart + 2 ) == -1) {
      return text;
    }
    try {
      StringBuffer res = new StringBuffer( text.length() );
      char[] data = text.toCharArray();
      int start = 0, end;
      while (nstart >= 0)
      {
        int spot = text.indexOf( '?', nstart + 2 );
        // Searching from spot + 3 skips the encoding letter and its closing question mark, so a Q
        // payload that starts with = is not taken for the terminator. For a=?X?Q?b?=c, nstart is
        // 1, spot 4 and end 8.
        end = text.indexOf( "?=", spot + 3);
        // A missing terminator gives -1, which stops the loop and leaves the rest to be copied as
        // plain text.
        if  (end <= start) break;

        if (nstart - start > 0) {
          res.append( data, start, nstart - start );
        }
        // doIsoTrans gets the span between =? and ?=, indexes 3 to 8 in the example.
        res.append( doIsoTrans( data, nstart + 2, end ) );
        // Resumes after ?=, at index 10 in the example, so the trailing c is appended after the
        // loop.
        start = end + 2;
        nstart = text.indexOf( "=?", start );
      }

      res.append( data, start, data.length - start );
      return res.toString();
    }
    catch (UnsupportedEncodingException x) {
      // An unsupported charset in any encoded-word drops all decoding and returns the original
      // text.
      log.error( "isoTranslate( " + text + " ): Unsupported Encoding.", x );
      return text;
    }
  }

  /**
   * Splits the span at its first question mark into the charset and the encoding letter; the
   * payload starts three characters after that mark. If there is no mark or the charset cannot be
   * resolved, the span is returned undecoded, without its =? and ?=.
   */
  private String doIsoTrans( char[] data, int start, int end )
    throws UnsupportedEncodingException
  {
    int i = start;
    while (data[ i ] != '?' && i < end) ++i;
    if (i < end)
    {
      String isoCode = new String( data, start, i - start );
      CharacterSet set = findSet( isoCode );
      if (set != null)
      {
        // B or b selects Base64; any other letter is decoded as Q encoding.
        if (data[ i + 1 ] == 'B' || data[ i + 1 ] == 'b')
        {
	  // The payload length is end minus the mark minus three; in the example i is 4 and end 8,
	  // giving one byte, the b at index 7. Each char is narrowed to a byte, which keeps ASCII
	  // Base64 characters intact.
	  byte[] src = new byte[end - i - 3];
	  for (int j = 0; j < src.length; ++j) {
	    src[j] = (byte) data[j + i + 3];
	  }
          src = Base64.decode( src, src.length );
          if (log.isDebugEnabled()) {
	    log.debug( new String(src) );
	  }
          // Bytes are decoded with the normalized charset name; an unknown name throws
          // UnsupportedEncodingException up to isoTranslate.
          return new String( src, nameToJava( isoCode ) );
        }
        return QuotedPrintable.decodeQ( new String( data, i + 3, end - i - 3 ), set );
      }
    }
    return new String( data, start, end - start );
  }

  // Description words that mark a set as needing Base64 encoding.
  private static final String[] needsBase64 =
  {
    "arabic",
    "chinese",
    "hebrew",
    "japanese",
    "korean",
    "turkish"
  };

  /**
   * The order here fixes the order of getNames and so the indexes in the choice list.
   */
  private static final String[] setNames =
  {
    "Big5 Traditional Chinese",
    "Big5-HKSCS Traditional Chinese with Hong Kong extensions",
    "Cp037 USA, Canada, Netherlands, Portugal, Brazil, Australia",
    "Cp273 IBM Austria, Germany",
    "Cp277 IBM Denmark, Norway",
    "Cp278 IBM Finland, Sweden",
    "Cp280 IBM Italy",
    "Cp284 IBM Catalan/Spain, Spanish Latin America",
    "Cp285 IBM United Kingdom, Ireland",
    "Cp297 IBM France",
    "Cp420 IBM Arabic",
    "Cp424 IBM Hebrew",
    "Cp437 MS-DOS United States, Australia, New Zealand, South Africa",
    "Cp500 EBCDIC 500V1",
    "Cp737 PC Greek",
    "Cp775 PC Baltic",
    "Cp838 IBM Thailand extended SBCS",
    "Cp850 MS-DOS Latin-1",
    "Cp852 MS-DOS Latin-2",
    "Cp855 IBM Cyrillic",
    "Cp856 IBM Hebrew",
    "Cp857 IBM Turkish",
    "Cp858 Variant of Cp850 with Euro character",
    "Cp860 MS-DOS Portuguese",
    "Cp861 MS-DOS Icelandic",
    "Cp862 PC Hebrew",
    "Cp863 MS-DOS Canadian French",
    "Cp864 PC Arabic",
    "Cp865 MS-DOS Nordic",
    "Cp866 MS-DOS Russian",
    "Cp868 MS-DOS Pakistan",
    "Cp869 IBM Modern Greek",
    "Cp870 IBM Multilingual Latin-2",
    "Cp871 IBM Iceland",
    "Cp874 IBM Thai",
    "Cp875 IBM Greek",
    "Cp918 IBM Pakistan (Urdu)",
    "Cp921 IBM Latvia, Lithuania (AIX, DOS)",
    "Cp922 IBM Estonia (AIX, DOS)",
    "Cp930 Japanese Katakana-Kanji mixed with 4370 UDC",
    "Cp933 Korean Mixed with 1880 UDC, superset of 5029",
    "Cp935 Simplified Chinese Host mixed with 1880 UDC",
    "Cp937 Traditional Chinese Host miexed with 6204 UDC",
    "Cp939 Japanese Latin Kanji mixed with 4370 UDC",
    "Cp942 IBM OS/2 Japanese, superset of Cp932",
    "Cp942C Variant of Cp942",
    "Cp943 IBM OS/2 Japanese, superset of Cp932 and Shift-JIS",
    "Cp943C Variant of Cp943",
    "Cp948 OS/2 Chinese (Taiwan) superset of 938",
    "Cp949 PC Korean",
    "Cp949C Variant of Cp949",
    "Cp950 PC Chinese (Hong Kong, Taiwan)",
    "Cp964 AIX Chinese (Taiwan)",
    "Cp970 AIX Korean",
    "Cp1006 IBM AIX Pakistan (Urdu)",
    "Cp1025 IBM Multilingual Cyrillic",
    "Cp1026 IBM Latin-5, Turkey",
    "Cp1046 IBM Arabic - Windows",
    "Cp1097 IBM Iran (Farsi)/Persian",
    "Cp1098 IBM Iran (Farsi)/Persian (PC)",
    "Cp1112 IBM Latvia, Lithuania",
    "Cp1122 IBM Estonia",
    "Cp1123 IBM Ukraine",
    "Cp1124 IBM AIX Ukraine",
    "Cp1140 Variant of Cp037 with Euro character",
    "Cp1141 Variant of Cp273 with Euro character",
    "Cp1142 Variant of Cp277 with Euro character",
    "Cp1143 Variant of Cp278 with Euro character",
    "Cp1144 Variant of Cp280 with Euro character",
    "Cp1145 Variant of Cp284 with Euro character",
    "Cp1146 Variant of Cp285 with Euro character",
    "Cp1147 Variant of Cp297 with Euro character",
    "Cp1148 Variant of Cp500 with Euro character",
    "Cp1149 Variant of Cp871 with Euro character",
    "Cp1250 Windows Eastern European",
    "Cp1251 Windows Cyrillic",
    "Cp1252 Windows Latin-1",
    "Cp1253 Windows Greek",
    "Cp1254 Windows Turkish",
    "Cp1255 Windows Hebrew",
    "Cp1256 Windows Arabic",
    "Cp1257 Windows Baltic",
    "Cp1258 Windows Vietnamese",
    "Cp1381 IBM OS/2, DOS People's Republic of China (PRC)",
    "Cp1383 IBM AIX People's Republic of China (PRC)",
    "Cp33722 IBM-eucJP - Japanese (superset of 5050)",
    "EUC-CN GB2312, EUC encoding, Simplified Chinese",
    "EUC-JP JIS X 0201, 0208, 0212, EUC encoding, Japanese",
    "EUC-JP-LINUX JIS X 0201, 0208, EUC encoding, Japanese",
    "EUC-KR KS C 5601, EUC encoding, Korean",
    "EUC-TW CNS11643 (Plane 1-3), EUC encoding, Traditional Chinese",
    "GB18030 ",
    "GBK Simplified Chinese",
    "ISO-2022-CN Chinese (conversion to Unicode only)",
    "ISO-2022-CN_CNS CNS 11643 in ISO 2022 CN form, Traditional Chinese",
    "ISO-2022-CN_GB GB 2312 in ISO 2022 CN form, Simplified Chinese",
    "ISO-2022-JP JIS X 0201, 0208 in ISO 2022 form, Japanese",
    "ISO-2022-KR Korean",
    "ISO-8859-1 Latin alphabet No. 1",
    "ISO-8859-2 Latin alphabet No. 2",
    "ISO-8859-3 Latin alphabet No. 3",
    "ISO-8859-4 Latin alphabet No. 4",
    "ISO-8859-5 Latin/Cyrillic alphabet",
    "ISO-8859-6 Latin/Arabic alphabet",
    "ISO-8859-7 Latin/Greek alphabet",
    "ISO-8859-8 Latin/Hebrew alphabet",
    "ISO-8859-9 Latin alphabet No. 5",
    "ISO-8859-12 Latin alphabet No. 6",
    "ISO-8859-13 Latin alphabet No. 7",
    "ISO-8859-14 Latin alphabet No. 8",
    "ISO-8859-15 Latin alphabet No. 9",
    "JIS-0201 Japanese",
    "JIS-0208 Japanese",
    "JIS-0212 Japanese",
    "JIS-AutoDetect Shift-JIS, EUC-JP, or ISO 2022 JP to Unicode",
    "Johab Korean",
    "KOI8-R Russian",
    "Mac-Arabic Macintosh Arabic",
    "Mac-CentralEurope Macintosh Latin-2",
    "Mac-Croatian Macintosh Croatian",
    "Mac-Cyrillic Macintosh Cyrillic",
    "Mac-Dingbat Macintosh Dingbat",
    "Mac-Greek Macintosh Greek",
    "Mac-Hebrew Macintosh Hebrew",
    "Mac-Iceland Macintosh Iceland",
    "Mac-Roman Macintosh Roman",
    "Mac-Romania Macintosh Romania",
    "Mac-Symbol Macintosh Symbol",
    "Mac-Thai Macintosh Thai",
    "Mac-Turkish Macintosh Turkish",
    "Mac-Ukraine Macintosh Ukraine",
    "MS-874 Windows Thai",
    "MS-932 Windows Japanese",
    "MS-936 Windows Simplified Chinese",
    "MS-949 Windows Korean",
    "MS-950 Windows Traditional Chinese",
    "Shift-JIS, Japanese",
    "TIS-620 Thai",
    "UnicodeBig Sixteen-bit Unicode Transformation Format",
    "UnicodeBigUnmarked Sixteen-bit Unicode Transformation Format",
    "UnicodeLittle Sixteen-bit Unicode Transformation Format",
    "UnicodeLittleUnmarked Sixteen-bit Unicode Transformation Format",
    "US-ASCII 7bit US ASCII",
    "UTF-8 Eight-bit Unicode Transformation Format",
    "UTF-16 Sixteen-bit Unicode Transformation Format with Byte Order mark",
    "UTF-16BE Sixteen-bit Unicode Big Endian Transformation Format",
    "UTF-16LE Sixteen-bit Unicode Little Endian Transformation Format",
  };

  /**
   * Adds every registered name to the list. It selects the last entry whose uppercased text starts
   * with def plus a colon; failing that, the first entry starting with ISO-8859-1:, and otherwise
   * -1. The colon keeps ISO-8859-12: from matching a request for ISO-8859-1.
   */
  public void loadCharSetChoice( ChoiceList list, String def )
  {
    int select = -1;
    int i = 0;
    String comp = def.toUpperCase() + ':';
    ArrayList setNames = CharacterSets.getInstance().getNames();
    for (Iterator iterate = setNames.iterator(); iterate.hasNext(); ++i)
    {
      String key = (String) iterate.next();
      String keyUpper = key.toUpperCase();
      if (keyUpper.startsWith( comp )) select = i;
      if (select == -1 && keyUpper.startsWith( "ISO-8859-1:" )) select = i;
      list.add(key);
    }
    list.select(select);
  }

  /**
   * Returns the trimmed text between the first { and the next }, so Latin 1 {ISO-8859-1} gives
   * ISO-8859-1. Without { the text comes back unchanged, and with { but no } the rest after { is
   * returned untrimmed.
   */
  public static String parseCharSetChoice( String text )
  {
    if (text == null) return null;
    int spot = text.indexOf( '{' );
    if (spot >= 0) {
      text = text.substring( spot + 1 );
      spot = text.indexOf( '}');
      if (spot >= 0) {
        text = text.substring( 0, spot ).trim();
      }
    }
    return text;
  }
}
