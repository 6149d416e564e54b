package org.dratedor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The string rules the log view, the header code and the attachment code rest on.
 */
public class StringUtilTest {

    @Test
    void trimmingAndQuotingRules() {
        // A tab counts as blank, like a space.
        assertTrue(StringUtil.isBlankOrNull(" \t"));
        assertFalse(StringUtil.isBlankOrNull(" x "));
        // a formatted log line loses only its line end
        assertEquals(" INFO started ", StringUtil.trimCR(" INFO started \r\n"));
        // a header keeps everything after its first colon, so a URL in it stays whole
        assertEquals("<a@b> <http://x/y>", StringUtil.trimColonText("References:  <a@b> <http://x/y> "));
        // Only the outer quote marks go; backslashes and the inner space stay.
        assertEquals("C:\\My Files\\a.txt", StringUtil.unQuote("\"C:\\My Files\\a.txt\""));
        // A lone quote mark is not a pair, so it is returned unchanged.
        assertEquals("\"", StringUtil.unQuote("\""));
        // Every space goes, a run of two as well.
        assertEquals("JohnSmith", StringUtil.removeSpaces("John  Smith"));
    }
}
