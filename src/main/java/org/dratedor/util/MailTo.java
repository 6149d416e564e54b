package org.dratedor.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * A parsed mailto: URL (RFC 6068), as passed with the -mailto argument or clicked in the
 * browser: "mailto:a@b.example,c@d.example?cc=e@f.example&amp;subject=Hi%20there&amp;body=...".
 * The parts are percent-decoded as UTF-8. Addresses from the path and from "to" fields are
 * joined with ", "; a part that is not given is an empty string.
 */
public class MailTo {
    private static Logger log = Logger.getLogger(MailTo.class.getName());

    private final StringBuilder to = new StringBuilder();
    private final StringBuilder cc = new StringBuilder();
    private final StringBuilder bcc = new StringBuilder();
    private String subject = "";
    private String body = "";

    public MailTo(String url) {
        String s = url.trim();
        // The scheme is matched ignoring case, so "MAILTO:" is stripped too. Text without the
        // scheme is taken as it stands.
        if (s.regionMatches(true, 0, "mailto:", 0, 7)) {
            s = s.substring(7);
        }
        // Only the first '?' splits path from query. Any later '?' stays inside a field value.
        int query = s.indexOf('?');
        // The path is decoded before it is split on commas, so an encoded "%2C" also separates
        // addresses.
        addAddresses(to, decode(query < 0 ? s : s.substring(0, query)));
        if (query >= 0) {
            for (String field : s.substring(query + 1).split("&")) {
                int eq = field.indexOf('=');
                // A field without '=' or with an empty name, such as "=x", is skipped.
                if (eq <= 0) {
                    continue;
                }
                // Names are decoded and lower-cased, so "Subject" and "SUBJECT" both match.
                String name = decode(field.substring(0, eq)).toLowerCase();
                String value = decode(field.substring(eq + 1));
                if (name.equals("to")) {
                    // Repeated to, cc and bcc fields add to the list. For subject and body the
                    // last field wins.
                    addAddresses(to, value);
                } else if (name.equals("cc")) {
                    addAddresses(cc, value);
                } else if (name.equals("bcc")) {
                    addAddresses(bcc, value);
                } else if (name.equals("subject")) {
                    subject = value;
                } else if (name.equals("body")) {
                    // CR LF pairs from the URL become single line feeds.
                    body = value.replace("\r\n", "\n");
                } else if (log.isDebugEnabled()) {
                    log.debug("Ignored mailto field " + name);
                }
            }
        }
    }

    public String getTo() {
        return to.toString();
    }

    public String getCc() {
        return cc.toString();
    }

    public String getBcc() {
        return bcc.toString();
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    private static void addAddresses(StringBuilder list, String addresses) {
        for (String address : addresses.split(",")) {
            if (!address.trim().isEmpty()) {
                if (list.length() > 0) {
                    list.append(", ");
                }
                list.append(address.trim());
            }
        }
    }

    /** Percent-decoding; unlike form data, a '+' stays a plus sign in a mailto URL. */
    private static String decode(String s) {
        try {
            // Escaping '+' as "%2B" first keeps URLDecoder from turning it into a space.
            return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            log.warn("Bad escape in mailto part '" + s + "'");
            // With a bad escape the part is kept as it stands, undecoded.
            return s;
        }
    }
}
