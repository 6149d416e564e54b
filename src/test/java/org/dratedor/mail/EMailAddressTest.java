package org.dratedor.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalviro.mailer.Addresses;

import org.junit.jupiter.api.Test;

/**
 * Addresses as the address fields and headers give them: parsed by Addresses into EMailAddress,
 * written back in the form the Last15.List file keeps, compared the way duplicates are found.
 */
public class EMailAddressTest {

    @Test
    void addressListParsesRoundTripsAndComparesOnTheBareAddress() {
        // "to:" is the starting mode. The typed "Cc:" switches the mode for what follows, and the
        // comma inside the quotes does not split.
        EMailAddress[] a = Addresses.parseAddresses("to:",
            "\"Ann, Example\" <ann@x.org>, bob@y.org (Bob), Cc: carl");
        assertEquals(3, a.length);
        assertEquals("Ann, Example", a[0].getName());
        assertEquals("ann@x.org", a[0].getAddress());
        assertEquals("<ann@x.org>", a[0].getBracketedAddress());
        // The name is written back in quotes because it contains a comma.
        assertEquals("\"Ann, Example\" <ann@x.org>", a[0].toString());
        assertTrue(a[0].isTo());
        assertEquals("Bob", a[1].getName());
        assertEquals("bob@y.org", a[1].getAddress());
        // a tag typed in the field sets the mode; a nickname stays as typed
        assertTrue(a[2].isCc());
        assertEquals("carl", a[2].getAddress());
        assertEquals("carl", a[2].toString());
        // a blank typed after the last address keeps that address
        assertEquals(2, Addresses.parseAddresses("to:", "ann@x.org, bob@y.org ").length);

        // Last15 writes toString and reads it back with the one-argument constructor
        EMailAddress back = new EMailAddress(a[0].toString());
        // The round trip must keep the name and the address apart.
        assertEquals(a[0].getName(), back.getName());
        assertEquals(a[0].getAddress(), back.getAddress());
        // A name that contains quotes must also survive the round trip.
        EMailAddress quoted = new EMailAddress("To:", "Ann \"Q\" X", "<q@x.org>");
        EMailAddress quotedBack = new EMailAddress(quoted.toString());
        assertEquals("Ann \"Q\" X", quotedBack.getName());
        assertEquals("q@x.org", quotedBack.getAddress());
        assertEquals("", new EMailAddress(new EMailAddress().toString()).getAddress());
        // a message's whole To line (the list's To column) stays as it is
        assertEquals("a@b.c, \"D\" <d@e.f>", new EMailAddress("a@b.c, \"D\" <d@e.f>").toString());

        // equal whatever the mode, name and case of the address
        EMailAddress from = new EMailAddress("from:", "Someone <ANN@X.ORG>");
        // Equality ignores the mode, the name and the case. The hash codes must match too, or
        // hash-based duplicate lookups miss.
        assertEquals(a[0], from);
        assertEquals(a[0].hashCode(), from.hashCode());
        assertNotEquals(a[0], a[1]);

        // a newsgroup is written as its bare name
        EMailAddress news = new EMailAddress("To:", "Group", "comp.lang.java").copy("Newsgroups:");
        // The copy with "Newsgroups:" changes the mode, so the address is no longer a To address.
        assertTrue(news.isNews());
        assertFalse(news.isTo());
        assertEquals("comp.lang.java", news.toString());
    }

    @Test
    void messageIdIsNewEachTimeInTheSendersDomain() {
        String id = MailUtil.genMessageId("\"Ann\" <ann@x.org>");
        // The ID is bracketed and takes the domain of the sender's address.
        assertTrue(id.startsWith("<") && id.endsWith("@x.org>"), id);
        assertNotEquals(id, MailUtil.genMessageId("\"Ann\" <ann@x.org>"));
        // A bare bracketed address with a leading blank still gives its domain.
        assertTrue(MailUtil.genMessageId(" <b@y.org>").endsWith("@y.org>"));
    }
}
