/*
 * Defines the integer symbols and choice lists behind the mail filter editor, and evaluates three
 * kinds of filter against one message. Regular filters read one or two fields, apply a test such
 * as contains or equals, and may join the two results with a localized and/or/xor word. List
 * filters count how many newline-separated values appear in a chosen field. Java filters load a
 * named class, cache its instance and getResult method on the Filter, and pass it a FilterMessage
 * snapshot of the message. The private choice table, indexed by the FILTER_ constants, lets
 * getFilterIndex and getFilterSymbol translate between stored symbols, combobox positions and
 * display text.
 */
package dalviro.mailer;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dratedor.util.ResourceManager;

public class FilterDefinitions {

	private static Logger log = Logger.getLogger(FilterDefinitions.class.getName());

	/**
	 * Must stay declared above the choice arrays, because static initializers run in text order
	 * and the arrays call getString on it; labels are resolved once, when the class initializes.
	 */
	private static final ResourceManager rm = ResourceManager.current();

	/*
	 * Various symbols used throughout.
	 */

	/* Regular filter symbols */
	static final int RFC_NONE = 0;
	/**
	 * Field selectors, mapped to a header or body string by the switch in the private
	 * runRegFilter; RFC_NONE and RFC_BAYESIAN have no case there, so they leave the compared
	 * string empty.
	 */
	static final int RFC_FROM = 101;
	static final int RFC_REPLYTO = 102;
	static final int RFC_TO = 103;
	static final int RFC_CC = 104;
	static final int RFC_SUBJECT = 105;
	static final int RFC_BODY = 106;
	static final int RFC_PRIORITY = 107;
	static final int RFC_RECEIVED = 108;
	static final int RFC_HEADERS = 109;
	static final int RFC_ALLTEXT = 110;
	static final int RFC_BAYESIAN = 111;

	/**
	 * A test symbol of RFT_NONE, or any value without a case in the test switch, makes that half
	 * of a regular filter evaluate to false.
	 */
	static final int RFT_NONE = 0;
	static final int RFT_CONTAIN = 131;
	static final int RFT_NOTCONTAIN = 132;
	static final int RFT_EQUAL = 133;
	static final int RFT_NOTEQUAL = 134;
	static final int RFT_STARTWITH = 135;
	static final int RFT_ENDWITH = 136;
	static final int RFT_EXIST = 137;
	static final int RFT_NOTEXIST = 138;

	/* List filter symbols */
	static final int LFT_NONE = 0;
	/**
	 * The two COMB types need at least listFilterComboValue distinct list lines to match; every
	 * other list type needs just one.
	 */
	static final int LFT_MSGBODY_COMB = 151;
	static final int LFT_ANYHDR_COMB = 152;
	static final int LFT_RECV_DOM = 153;
	static final int LFT_FROM_RPLY_DOM = 154;
	static final int LFT_ANYHDR_DOM = 155;
	static final int LFT_FROM_RPLY_USR = 156;
	static final int LFT_TO_CC_USR = 157;
	static final int LFT_ANYHDR_USR = 158;

	/* Filter Result symbols */
	static final int RESULT_NONE = 0;
	/**
	 * filterResult lists these in a different order from their numeric values, so a combobox
	 * position must be turned into a symbol through getFilterIndex or getFilterSymbol, never by
	 * arithmetic.
	 */
	static final int RESULT_FOLDER_MOVE = 171;
	static final int RESULT_FOLDER_COPY = 172;
	static final int RESULT_PLAY_SOUND = 173;
	static final int RESULT_SHOW_POP = 174;
	static final int RESULT_PRINT_MSG = 175;
	static final int RESULT_FORWD_NOW = 176;
	static final int RESULT_FORWD_LATER = 177;
	static final int RESULT_BOUNCE_NOW = 178;
	static final int RESULT_BOUNCE_LATER = 179;
	static final int RESULT_REPLY_NOW = 180;
	static final int RESULT_REPLY_LATER = 181;

	static final int RESULT_ACCT_MOVE = 182;
	static final int RESULT_ACCT_COPY = 183;

	static final int RESULT_NOTIFY_EMAIL = 184;
	static final int RESULT_STOP_FILTER = 185;
	static final int RESULT_DELETE_MSG = 186;

	static final int RESULT_DIR_MOVE = 187;
	static final int RESULT_DIR_COPY = 188;
	static final int RESULT_SET_COLORCODE = 189;
	static final int RESULT_SET_OPENED = 190;
	static final int RESULT_SET_UNOPENED = 191;

	static final int RESULT_ROUTE_NOW = 192;
	static final int RESULT_ROUTE_LATER = 193;
	static final int RESULT_SHOW_TXT = 194;

	/* Bayesian filter symbols */
	static final int BAYESIAN_BAD_MARK = 1001;
	/**
	 * These start at 1001, so they stay distinct from the RFT values, and the private runRegFilter
	 * accepts them in the same test-type switch.
	 */
	static final int BAYESIAN_GOOD_MARK = 1002;
	static final int BAYESIAN_NOT_MARKED = 1003;
	static final int BAYESIAN_NOT_SPAM_MARK = 1004;
	static final int BAYESIAN_SPAM_MARK = 1005;

	/* Filter type symbols */
	public static final int FILTER_REG_COMPARE = 0;
	/**
	 * Each value is a position in the choice table below, so the two orders must stay in step.
	 */
	public static final int FILTER_REG_TEST = 1;
	public static final int FILTER_LIST_TEST = 2;
	public static final int FILTER_RESULT = 3;
	public static final int FILTER_BAYESIAN_TEST = 4;

	// Order here is important. Choices from the GUI Filter editor Comboboxes choice-lists
	// are taken from this, and the value symbol is stored in the filter records.

	public static final FilterChoiceObject[] regFilterCompare = {
		new FilterChoiceObject(RFC_NONE, ""),
		new FilterChoiceObject(RFC_FROM, "From"),
		new FilterChoiceObject(RFC_REPLYTO, "Reply-To"),
		new FilterChoiceObject(RFC_TO, "To"),
		new FilterChoiceObject(RFC_CC, "Cc"),
		new FilterChoiceObject(RFC_SUBJECT, "Subject"),
		new FilterChoiceObject(RFC_PRIORITY, "Priority"),
		new FilterChoiceObject(RFC_RECEIVED, "Received"),
		new FilterChoiceObject(RFC_HEADERS, "Headers"),
		new FilterChoiceObject(RFC_BODY, "Body"),
		new FilterChoiceObject(RFC_ALLTEXT, "All Text"),
		new FilterChoiceObject(RFC_BAYESIAN, "Bayesian status is")
	};

	/**
	 * The RFT_NONE label here is a single space, not an empty string, which matters to
	 * getFilterSymbol because it matches text exactly.
	 */
	public static final FilterChoiceObject[] regFilterTest = {
		new FilterChoiceObject(RFT_NONE, " "),
		new FilterChoiceObject(RFT_CONTAIN, rm.getString("contains")),
		new FilterChoiceObject(RFT_NOTCONTAIN, rm.getString("contains.not")),
		new FilterChoiceObject(RFT_EQUAL, rm.getString("equals")),
		new FilterChoiceObject(RFT_NOTEQUAL, rm.getString("equals.not")),
		new FilterChoiceObject(RFT_STARTWITH, rm.getString("starts.with")),
		new FilterChoiceObject(RFT_ENDWITH, rm.getString("ends.with")),
		new FilterChoiceObject(RFT_EXIST, rm.getString("exists")),
		new FilterChoiceObject(RFT_NOTEXIST, rm.getString("exists.not"))
	};

	public static final FilterChoiceObject[] listFilterTest = {
		new FilterChoiceObject(LFT_NONE, ""),
		new FilterChoiceObject(LFT_MSGBODY_COMB, rm.getString("msg.body.contains")),
		new FilterChoiceObject(LFT_ANYHDR_COMB, rm.getString("hdr.contains")),
		new FilterChoiceObject(LFT_RECV_DOM, rm.getString("receive.hdr.contains")),
		new FilterChoiceObject(LFT_FROM_RPLY_DOM, rm.getString("from.contains.domain")),
		new FilterChoiceObject(LFT_ANYHDR_DOM, rm.getString("hdr.contains.domain")),
		new FilterChoiceObject(LFT_FROM_RPLY_USR, rm.getString("from.contains.user")),
		new FilterChoiceObject(LFT_TO_CC_USR, rm.getString("to.contains.user")),
		new FilterChoiceObject(LFT_ANYHDR_USR, rm.getString("hdr.contains.user"))
	};

	public static final FilterChoiceObject[] filterResult = {
		new FilterChoiceObject(RESULT_NONE, ""),
		new FilterChoiceObject(RESULT_DELETE_MSG, rm.getString("delete.msg")),
		new FilterChoiceObject(RESULT_FOLDER_COPY, rm.getString("copy2folder")),
		new FilterChoiceObject(RESULT_FOLDER_MOVE, rm.getString("move2folder")),
		new FilterChoiceObject(RESULT_DIR_COPY, rm.getString("copy2dir")),
		new FilterChoiceObject(RESULT_DIR_MOVE, rm.getString("move2dir")),
		new FilterChoiceObject(RESULT_REPLY_NOW, rm.getString("reply.now")),
		new FilterChoiceObject(RESULT_REPLY_LATER, rm.getString("reply.later")),
		new FilterChoiceObject(RESULT_FORWD_NOW, rm.getString("fwd.now")),
		new FilterChoiceObject(RESULT_FORWD_LATER, rm.getString("fwd.later")),
		new FilterChoiceObject(RESULT_BOUNCE_NOW, rm.getString("bounce.now")),
		new FilterChoiceObject(RESULT_BOUNCE_LATER, rm.getString("bounce.later")),
		new FilterChoiceObject(RESULT_ROUTE_NOW, rm.getString("route.now")),
		new FilterChoiceObject(RESULT_ROUTE_LATER, rm.getString("route.later")),
		new FilterChoiceObject(RESULT_ACCT_COPY, rm.getString("copy2account")),
		new FilterChoiceObject(RESULT_ACCT_MOVE, rm.getString("move2account")),
		new FilterChoiceObject(RESULT_SET_COLORCODE, rm.getString("set.color.code")),
		new FilterChoiceObject(RESULT_SET_OPENED, rm.getString("mark.opened")),
		new FilterChoiceObject(RESULT_SET_UNOPENED, rm.getString("mark.unopened")),
		new FilterChoiceObject(RESULT_PLAY_SOUND, rm.getString("play.sound")),
		new FilterChoiceObject(RESULT_SHOW_POP, rm.getString("show.msg.pop")),
		new FilterChoiceObject(RESULT_SHOW_TXT, rm.getString("show.msg.txt")),
		new FilterChoiceObject(RESULT_PRINT_MSG, rm.getString("print.msg")),
		new FilterChoiceObject(RESULT_NOTIFY_EMAIL, rm.getString("notify.email")),
		new FilterChoiceObject(RESULT_STOP_FILTER, rm.getString("stop.filter"))
	};

	/**
	 * There is no NONE entry, so index 0 stands for BAYESIAN_NOT_MARKED, and getFilterSymbol
	 * returns 0, which is none of these symbols, for unknown text.
	 */
	public static final FilterChoiceObject[] regBayesianTest = {
		new FilterChoiceObject(BAYESIAN_NOT_MARKED, "unknown"),
		new FilterChoiceObject(BAYESIAN_SPAM_MARK, "probably spam"),
		new FilterChoiceObject(BAYESIAN_NOT_SPAM_MARK, "probably not spam"),
		new FilterChoiceObject(BAYESIAN_BAD_MARK, "bad message corpus"),
		new FilterChoiceObject(BAYESIAN_GOOD_MARK, "good message corpus")
	};

	/*
	 * Choice objects used by the Filter editor screen. The Filter class fields
	 * contain integer symbols which point to these objects.
	 */

	private static final FilterChoiceObject[][] choice = {
		regFilterCompare,
		regFilterTest,
		listFilterTest,
		filterResult,
		regBayesianTest
	};

	/**
	 * Run a filter for a message.
	 *
	 * @param runFilter   The filter definition list to run on this message.
	 * @return  true=filter matched, false=no match
	 */
	public boolean runRegFilter(FilterWrapper msg, Filter runFilter) throws IOException {

		// Stays false when regFilterAndOr is non-empty but matches none of the three operator
		// words.
		boolean ret_code = false;

		boolean ret_code1 = false;
		boolean ret_code2 = false;

		// ----------------------------------------------------------------------
		// Regular filtering
		// ----------------------------------------------------------------------

		if (runFilter.regFilterAndOr.equals("")) {
			// no and/or/xor value set in the filter. ignore second filter.
			ret_code = runRegFilter(msg, runFilter.regFilterType1,
								  runFilter.regFilterField1,
								  runFilter.regFilterTestValue1,
								  runFilter.regFilterIgnoreCase1);
		} else {
			// process both filters using and/or/xor operator
			ret_code1 = runRegFilter(msg, runFilter.regFilterType1,
								   runFilter.regFilterField1,
								   runFilter.regFilterTestValue1,
								   runFilter.regFilterIgnoreCase1);
			// Both halves always run, with no short-circuit, so an IOException from either half
			// leaves this method.
			ret_code2 = runRegFilter(msg, runFilter.regFilterType2,
								   runFilter.regFilterField2,
								   runFilter.regFilterTestValue2,
								   runFilter.regFilterIgnoreCase2);

			// The stored operator is compared with the current resource strings, ignoring case, so
			// it must match whatever label the editor showed.
			if (runFilter.regFilterAndOr.equalsIgnoreCase(rm.getString("and"))) {
				ret_code = ret_code1 & ret_code2;
			} else if (runFilter.regFilterAndOr.equalsIgnoreCase(rm.getString("or"))) {
				ret_code = ret_code1 | ret_code2;
			} else if (runFilter.regFilterAndOr.equalsIgnoreCase(rm.getString("xor"))) {
				// Example: true and false give true & !false, which is true; true and true give
				// true & !true, which is false.
				ret_code = (ret_code1 | ret_code2) & !(ret_code1 & ret_code2);
			}
		}

		// ----------------------------------------------------------------------
		// return match/no-match for running a reg filter
		// ----------------------------------------------------------------------

		if (ret_code) {
			log.info("Matched on regular filter '" + runFilter.name + "'.");
		}

		return ret_code;

	}

	/**
	 * Picks the string for the field symbol, normalizes both sides, then applies the test; the
	 * Bayesian cases ignore the string and read flags on the message item.
	 */
	private boolean runRegFilter(FilterWrapper message, int regFilterType,
							 int regFilterField, String regFilterTestValue,
							 boolean regFilterIgnoreCase)
						throws IOException {

		boolean ret_code = false;
		// The empty default makes an unmapped field count as absent, so RFT_EXIST gives false and
		// RFT_NOTEXIST gives true.
		String testString = "";

		Headers h = message.getHeaders();

		// ----------------------------------------------------------------------
		// Determine comparison value string
		// ----------------------------------------------------------------------

		switch (regFilterField) {
			case RFC_FROM:
				testString = h.getFrom();
				break;
			case RFC_REPLYTO:
				testString = h.getReplyTo();
				break;
			case RFC_TO:
				testString = h.getTo();
				break;
			case RFC_CC:
				testString = h.getCC();
				break;
			case RFC_SUBJECT:
				testString = h.getSubject();
				break;
			case RFC_BODY:
				testString = message.getBody();
				break;
			case RFC_PRIORITY:
				testString = h.getPriority();
				break;
			case RFC_RECEIVED:
				testString = h.getReceived();
				break;
			case RFC_HEADERS:
				testString = h.getAllHeaders(true);		// expand wrapped lines
				break;
			case RFC_ALLTEXT:
				testString = message.getAllText();
				break;
		}

		// Both sides are always trimmed; case is folded only when asked. Example: a field of "
		// Hello " with ignore-case on equals a test value of "hello".
		if (regFilterIgnoreCase) {
			testString = testString.toLowerCase().trim();
			regFilterTestValue = regFilterTestValue.toLowerCase().trim();
		} else {
			testString = testString.trim();
			regFilterTestValue = regFilterTestValue.trim();
		}

		/*
		 * Determine test type
		 */

		switch (regFilterType) {
			case RFT_CONTAIN:		// testString contains regFilterTestValue
				// An empty test value gives indexOf 0, so CONTAIN with an empty value always
				// matches and NOTCONTAIN never does; startsWith and endsWith behave the same way.
				if (testString.indexOf(regFilterTestValue) >= 0)
					ret_code = true;
				break;
			case RFT_NOTCONTAIN:	// testString does not contain regFilterTestValue
				if (testString.indexOf(regFilterTestValue) < 0)
					ret_code = true;
				break;
			case RFT_EQUAL:			// testString equals regFilterTestValue
				ret_code = testString.equals(regFilterTestValue);
				break;
			case RFT_NOTEQUAL:		// testString does not equal regFilterTestValue
				ret_code = !testString.equals(regFilterTestValue);
				break;
			case RFT_STARTWITH:
				ret_code = testString.startsWith(regFilterTestValue);
				break;
			case RFT_ENDWITH:
				ret_code = testString.endsWith(regFilterTestValue);
				break;
			case RFT_EXIST:
				// Because of the trim above, a field holding only whitespace counts as not
				// existing.
				if (testString != null && testString.length() > 0)
					ret_code = true;
				break;
			case RFT_NOTEXIST:
				if (testString.length() == 0)
					ret_code = true;
				break;

			// Bayesian filters
			case BAYESIAN_BAD_MARK:
				ret_code = message.getItem().isBadCorpus();
				break;

			case BAYESIAN_GOOD_MARK:
				ret_code = message.getItem().isGoodCorpus();
				break;

			case BAYESIAN_NOT_MARKED:
				ret_code = message.getItem().isUnknownCorpus();
				break;

			case BAYESIAN_NOT_SPAM_MARK:
				ret_code = message.getItem().isNotSpamCorpus();
				break;

			case BAYESIAN_SPAM_MARK:
				ret_code = message.getItem().isSpamCorpus();
				break;
		}

		return ret_code;

	}

	/**
	 * Run a list filter test for a message.
	 *
	 * @param   runFilter     The list filter to test on this message.
	 * @return  true=filter match, false=no match
	 */
	public boolean runListFilter(FilterWrapper message, Filter runFilter) throws IOException {

		// Collects every value found in every field tried, for example From and then Reply-To, and
		// is used only for the match log.
		Vector matched = new Vector();
		boolean ret_code = false;
		// Defaults to one required match; the COMB types replace it with the filter's combo value,
		// which the final count is compared against.
		int test_count = 1;
		int cnt = 0;

		String testValues = runFilter.listFilterTestValues;
		Headers h = message.getHeaders();
		String testString = null;

		/*
		 * Determine header/body value for comparison
		 */

		switch (runFilter.listFilterType) {
			case LFT_MSGBODY_COMB:
				testString = message.getBody();
				test_count = runFilter.listFilterComboValue;
				break;

			case LFT_RECV_DOM:
				testString = h.getReceived();
				break;

			case LFT_FROM_RPLY_DOM:
				testString = h.getFrom();
				// From is tried first; on a miss testString switches to Reply-To, and the final
				// pass below scans it.
				cnt = runListFilter(testString, testValues, matched);
				if (cnt > 0) {
					ret_code = true;
				} else {
					testString = h.getReplyTo();
				}
				break;

			case LFT_FROM_RPLY_USR:
				testString = h.getFrom();
				cnt = runListFilter(testString, testValues, matched);
				if (cnt > 0) {
					ret_code = true;
				} else {
					testString = h.getReplyTo();
				}
				break;

			case LFT_ANYHDR_COMB:
				testString = h.getAllHeaders(true);
				test_count = runFilter.listFilterComboValue;
				break;

			case LFT_ANYHDR_DOM:
				testString = h.getAllHeaders(true);
				break;

			case LFT_ANYHDR_USR:
				testString = h.getAllHeaders(true);
				// ret_code stays false here, so the final pass scans the same headers again and
				// matched receives the hits from both scans.
				cnt = runListFilter(testString, testValues, matched);
				break;

			case LFT_TO_CC_USR:
				testString = h.getTo();
				cnt = runListFilter(testString, testValues, matched);
				if (cnt > 0) {
					ret_code = true;
				} else {
					testString = h.getCC();
					cnt = runListFilter(testString, testValues, matched);
					if (cnt > 0) {
						ret_code = true;
					} else {
						// Tries To, then Cc; only Bcc reaches the final pass, and a hit in To or
						// Cc skips it.
						testString = h.getBCC();
					}
				}
				break;
		}

		/*
		 * Run through the list of values looking for matches in the header
		 */

		if (!ret_code && testString != null) {
			// cnt is reassigned, so only this last string's count is compared, while matched keeps
			// values from every field scanned earlier.
			cnt = runListFilter(testString, testValues, matched);
			// Example: a combo value of 3 with list "cash\nfree\nwin" against a body containing
			// only "cash" and "win" gives 2, so no match.
			if (cnt >= test_count) {
				ret_code = true;
			}
		}

		/*
		 * return match/no-match for running a list filter
		 */

		if (ret_code) {
			log.info("Matched on list filter '" + runFilter.name + "':");

			for (int i=0; i<matched.size(); i++) {
				log.info("    " + (String)matched.elementAt(i));
			}
		}

		return ret_code;

	}

	private int runListFilter(String testString, String testValues, Vector matched) {

		// Values split on newlines only; StringTokenizer skips empty lines, and each line keeps
		// any surrounding spaces or carriage return.
		StringTokenizer tok = new StringTokenizer(testValues.toLowerCase(), "\n");

		testString = testString.toLowerCase();

		int match = 0;

		while (tok.hasMoreTokens()) {
			String value = tok.nextToken();
			if (testString.indexOf(value) >= 0) {
				match++;
				matched.addElement(value);
			}
		}

		return match;

	}

	/**
	 * Synchronized on this instance, so for one FilterDefinitions the loading, caching on the
	 * Filter and invocation run one call at a time.
	 */
	public synchronized boolean runJavaFilter(FilterWrapper message, Filter runFilter) throws IOException {

		boolean ret_code = false;

		/*
		 * Set up state parameters
		 */

		FilterMessage msg = new FilterMessage();

		Headers h = message.getHeaders();

		msg.FROM = h.getFrom();
		msg.REPLY_TO = h.getReplyTo();
		msg.TO = h.getTo();
		msg.CC = h.getCC();
		msg.BCC = h.getBCC();
		msg.DATE = h.getDate();
		msg.SUBJECT = h.getSubject();
		msg.RECEIVED = h.getReceived();
		msg.PRIORITY = h.getPriority();

		msg.BODY = message.getBody();
		msg.ALLHEADERS = h.getAllHeaders(true);
		// Headers, one blank line, then the body, for filters that want the whole message as one
		// string.
		msg.ENTIREMSG = msg.ALLHEADERS + "\n\n" + msg.BODY;

		msg.MSG_FULLPATH = message.getFile().getAbsolutePath();

		/*
		 * Set up any Java filter arguments
		 */

		int cnt = 0;
		int i = 0;
		int toIndex = -1;

		// Arguments are split on commas into parameterValues; only the whole string is trimmed.
		// Example: "a, b,c" gives three entries: "a", " b" and "c".
		if (runFilter.javaFilterClassArgs.trim().length() > 0) {
			String buffer = runFilter.javaFilterClassArgs.trim();

			cnt++;
			// toIndex starts at -1 so the first search begins at position 0; the count is the
			// number of commas plus one.
			while ((toIndex = buffer.indexOf(",", toIndex + 1)) >= 0)
				cnt++;

			msg.parameterValues = new String[cnt];

			// Each round cuts at the first remaining comma; the text after the last comma fills
			// the final slot, and adjacent commas give empty strings.
			for (i = 0; (toIndex = buffer.indexOf(",")) >= 0; i++) {
				msg.parameterValues[i] = buffer.substring(0, toIndex);
				buffer = buffer.substring(toIndex + 1);
			}
			msg.parameterValues[i] = buffer;
		} else {
			// With no arguments the array has one element, left null.
			msg.parameterValues = new String[1];
		}

		/*
		 * Try to identify Java class for this filter. If the first time
		 * then also make a "class method" for this class.
		 */

		if (runFilter.javaFilterObject == null) {
			// The instance and method are cached on the Filter, so loading happens only while
			// javaFilterObject is still null.
			try {
				Class paramtypes[] = new Class[1];		// this is the parameter type
				paramtypes[0] = msg.getClass();

				// User filter classes are also looked up in the FilterClasses directory.
				java.net.URL[] dirs = { new java.io.File(jstreet.SystemDirectory, jstreet.FILTERCLASSES).toURI().toURL() };
				// The new URLClassLoader delegates to this class's loader first, so a class of the
				// same name on the normal class path wins over one in the filter directory.
				Class javaClass = Class.forName(runFilter.javaFilterClassName, true,
						new java.net.URLClassLoader(dirs, FilterDefinitions.class.getClassLoader()));
				// Needs an accessible no-argument constructor; any failure here falls to the
				// general catch.
				runFilter.javaFilterObject = javaClass.newInstance();

				// getMethod finds only a public getResult that takes exactly a FilterMessage.
				runFilter.javaFilterMethod = javaClass.getMethod("getResult", paramtypes);

			} catch ( ClassNotFoundException cnfe ) {
				log.error("Can't load filter class named: " + runFilter.javaFilterClassName);
				// Nulling the local runFilter skips the invoke step; the Filter's cached object is
				// still null, so the next call tries loading again.
				runFilter = null;
			} catch ( NoSuchMethodException nsme ) {
				log.error("Class filter " + runFilter.javaFilterClassName + " missing method named 'getResult'.");
				// The instance was already cached before the method lookup failed, so it is
				// cleared to force a fresh load next time.
				runFilter.javaFilterObject = null;
				runFilter = null;
			} catch ( Exception e ) {
				// runFilter is left set here, so the invoke step still runs, and any exception it
				// throws is caught and logged there, giving false.
				log.error("runJavaFilter error " + e, e);
			}
		}

		/*
		 * Run the Java method for this object using the message object as the parameter.
		 */

		if (runFilter != null) {
			/* run the method */
			try
			{
				Object args[] = new Object[1];
				args[0] = msg;
				Object returnValue = runFilter.javaFilterMethod.invoke(runFilter.javaFilterObject, args);
				// Matches only when the result's toString is exactly "true", as for Boolean.TRUE;
				// "TRUE" does not match, and a null result throws and is caught below.
				ret_code = returnValue.toString().equals("true");
			} catch ( Exception x ) {
				log.error("runJavaFilter invoke error " + x, x);
			}

			if (ret_code) {
				log.info("Matched on Java filter '" + runFilter.name + "'.");
			}
		}

		return ret_code;

	}

	/**
	 * Utility to map a symbol onto the index of the choice
	 * object in this filter-type choice array.
	 */
	public static int getFilterIndex(int filter, int symbol) {

		// filter must be one of the FILTER_ constants (0 to 4). Example:
		// getFilterIndex(FILTER_RESULT, RESULT_FOLDER_COPY) returns 2; a symbol not in the array
		// gives -1.
		FilterChoiceObject[] array = choice[filter];

		for (int i=0; i<array.length; i++)
			if (array[i].getSymbol() == symbol)
				return i;

		return -1;

	}

	/**
	 * Utility to map text string onto the symbol
	 * in this filter-type choice array.
	 */
	public static int getFilterSymbol(int filter, String text) {

		// Matches the resolved label exactly and case-sensitively. Example:
		// getFilterSymbol(FILTER_REG_COMPARE, "Cc") returns 104; unknown text returns 0, the same
		// as each NONE symbol.
		FilterChoiceObject[] array = choice[filter];

		for (int i=0; i<array.length; i++)
			if (array[i].getText().equals(text))
				return array[i].getSymbol();

		return 0;	// not found

	}

}
