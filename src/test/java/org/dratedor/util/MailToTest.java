package org.dratedor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The mailto: URLs given with -mailto or clicked in the browser, parsed as RFC 6068 says.
 */
public class MailToTest {

    @Test
    void mailtoLinkGivesAddressesSubjectAndBody() {
        MailTo m = new MailTo("mailto:alice@example.org,bob@example.org"
            + "?cc=carol@example.org&bcc=dave@example.org&subject=Hello%20World&body=Line%201%0D%0ALine+2");
        // The two addresses of the path come back joined with ", ".
        assertEquals("alice@example.org, bob@example.org", m.getTo());
        assertEquals("carol@example.org", m.getCc());
        assertEquals("dave@example.org", m.getBcc());
        assertEquals("Hello World", m.getSubject());
        // CRLF becomes a plain line end; a '+' is not a blank in a mailto URL
        assertEquals("Line 1\nLine+2", m.getBody());
    }

    @Test
    void decodingAndFieldRules() {
        // UTF-8 escapes, field names in any case, "to" fields joined to the path
        MailTo m = new MailTo("MAILTO:a+tag@example.org?To=b%40example.org&SUBJECT=%C3%A9t%C3%A9&x-y=1");
        // The '+' in the path stays, and %40 in the to field decodes to '@'.
        assertEquals("a+tag@example.org, b@example.org", m.getTo());
        assertEquals("\u00e9t\u00e9", m.getSubject());
        // The unknown field x-y is dropped, and absent fields give "" rather than null.
        assertEquals("", m.getCc());
        assertEquals("", m.getBody());

        // a URL without the scheme and with an empty path, and a broken escape kept as it is
        MailTo n = new MailTo("?to=c@example.org&subject=100%ZZ");
        assertEquals("c@example.org", n.getTo());
        // "%ZZ" is not two hex digits, so it is kept as typed instead of failing the parse.
        assertEquals("100%ZZ", n.getSubject());
    }
}
