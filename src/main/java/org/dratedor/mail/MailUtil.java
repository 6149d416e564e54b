package org.dratedor.mail;

import org.apache.log4j.Logger;

/**
 * Mail helpers that need no state: the generation of Message-ID values.
 */
public class MailUtil {
	/** log4j logger */
	private static Logger log = Logger.getLogger(MailUtil.class.getName());

	/** counter that keeps ids generated in the same millisecond apart */
	private static int counter = 0;

	private MailUtil() {}

	/**
	 * Makes a new, unique Message-ID in the domain of the sender.
	 *
	 * @param from the raw From value, e.g. <code>"Ann" &lt;a@b&gt;</code> or <code> &lt;a@b&gt;</code>
	 * @return <code>&lt;unique@domain&gt;</code>; "localhost" is the domain when from has none
	 */
	public static synchronized String genMessageId(String from) {
		String address = new EMailAddress(from).getAddress();
		int at = address.lastIndexOf('@');
		// With no '@', or with '@' as the last character (e.g. "a@"), the domain is "localhost".
		String domain = at >= 0 && at < address.length() - 1 ? address.substring(at + 1) : "localhost";
		// The counter wraps at 1296, which is 36 × 36, so its base-36 form has at most two digits
		// ("0" to "zz").
		counter = (counter + 1) % 1296;
		String id = "<" + Long.toString(System.currentTimeMillis(), 36) + "."
			+ Integer.toString(counter, 36) + "."
			+ Long.toString(Double.doubleToLongBits(Math.random()) & 0xffffffffL, 36)
			+ "@" + domain + ">";
		if (log.isDebugEnabled()) {
			log.debug("genMessageId(" + from + ") = " + id);
		}
		return id;
	}
}
