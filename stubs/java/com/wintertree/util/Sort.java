// Stand-in for the commercial spelling engine (com.wintertree, not in any public registry): a small
// working replacement written from its callers; the class comment says what this part does.
package com.wintertree.util;

import java.util.Arrays;

/**
 * The engine's sort helper: sorts words into ascending order, ignoring case.
 */
public class Sort {

    public static void ascending(Object[] a) {
        Arrays.sort(a, (x, y) -> x.toString().compareToIgnoreCase(y.toString()));
    }
}
