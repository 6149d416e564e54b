package com.wintertree.util;

import java.util.Arrays;

/**
 * Stand-in for the commercial spelling engine's sort helper (com.wintertree, not in any public
 * registry): sorts words into ascending order, ignoring case.
 */
public class Sort {

    public static void ascending(Object[] a) {
        Arrays.sort(a, (x, y) -> x.toString().compareToIgnoreCase(y.toString()));
    }
}
