/*
 * Numbers gives 0 for null, empty or non-numeric text, and for values out of range, while
 * surrounding blanks are trimmed.
 */
package org.dratedor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The lenient number parse used for server replies, settings and typed fields.
 */
public class NumbersTest {

    @Test
    void textThatIsNoNumberGivesZero() {
        assertEquals(250, Numbers.intValue("250"));
        assertEquals(-7, Numbers.intValue(" -7 "));
        assertEquals(0, Numbers.intValue(null));
        assertEquals(0, Numbers.intValue(""));
        assertEquals(0, Numbers.intValue("25x"));
        // 99999999999 lies beyond int, and 40000 beyond short's limit of 32767, so both give 0
        // instead of a wrapped value.
        assertEquals(0, Numbers.intValue("99999999999"));
        assertEquals(12, Numbers.shortValue("12"));
        assertEquals(0, Numbers.shortValue("40000"));
    }
}
