package syrevo.spellchecker;

import org.apache.log4j.Logger;

/**
 * Word helpers of the SyreVo checker: the soundex code that keys the index, and the similarity
 * score that decides which dictionary words are offered as suggestions.
 */
final class j_util {

    private static Logger log = Logger.getLogger(j_util.class.getName());

    /**
     * Soundex digit of each letter A to Z; '0' marks the vowels and Y, which separate codes, and
     * '-' marks H and W, which neither count nor separate.
     */
    private static final String CODES = "0123012-02245501262301-202";

    private j_util() {
    }

    /**
     * The soundex code of a word: its first letter A to Z in upper case and three digits 1 to 6,
     * padded with '0'. Characters other than A to Z (in either case) are skipped. A word with no
     * such letter gives "".
     */
    static String soundex(String word) {
        StringBuilder code = new StringBuilder(4);
        // The code of the previous counted letter. Vowels set it to '0', so a repeated code after
        // a vowel is written again. H and W leave it as it is, so equal codes on either side of
        // them merge.
        char last = 0;
        // Stops as soon as the letter and three digits are in.
        for (int i = 0; i < word.length() && code.length() < 4; i++) {
            char ch = Character.toUpperCase(word.charAt(i));
            if (ch < 'A' || ch > 'Z') {
                continue;
            }
            char digit = CODES.charAt(ch - 'A');
            if (code.length() == 0) {
                code.append(ch);
                // The first letter's own code is kept, so a following letter with the same code is
                // dropped.
                last = digit;
            } else if (digit != '-') {
                // A letter with the same code as the one before it adds nothing.
                if (digit != '0' && digit != last) {
                    code.append(digit);
                }
                last = digit;
            }
        }
        if (code.length() == 0) {
            return "";
        }
        while (code.length() < 4) {
            code.append('0');
        }
        return code.toString();
    }

    /**
     * Similarity of two words from 0 to 1, ignoring case: 1 less the edit distance (insertions,
     * deletions, changes and swaps of two neighbouring letters) divided by the longer length.
     */
    static double eqscore(String a, String b) {
        a = a.toUpperCase();
        b = b.toUpperCase();
        int n = a.length();
        int m = b.length();
        // Two empty words are equal; this also avoids 0 / 0. When only one is empty, the distance
        // is the other's length and the score is 0.
        if (n == 0 && m == 0) {
            return 1.0;
        }
        int[][] d = new int[n + 1][m + 1];
        for (int i = 0; i <= n; i++) {
            d[i][0] = i;
        }
        for (int j = 0; j <= m; j++) {
            d[0][j] = j;
        }
        for (int i = 1; i <= n; i++) {
            for (int j = 1; j <= m; j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                d[i][j] = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1] + cost);
                // A swap of two neighbours costs 1, not 2: "ab" against "ba" has distance 1 and
                // length 2, so the score is 0.5.
                if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2) && a.charAt(i - 2) == b.charAt(j - 1)) {
                    d[i][j] = Math.min(d[i][j], d[i - 2][j - 2] + 1);
                }
            }
        }
        // "speling" against "spelling": distance 1, longer length 8, score 0.875.
        return 1.0 - (double) d[n][m] / Math.max(n, m);
    }
}
