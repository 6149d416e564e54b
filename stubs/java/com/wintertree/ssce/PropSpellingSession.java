// Stand-in for the commercial spelling engine (com.wintertree, not in any public registry): a small
// working replacement written from its callers; the class comment says what this part does.
package com.wintertree.ssce;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.ToIntBiFunction;

import org.apache.log4j.Logger;

/**
 * A spelling session set up from properties. It reads the options IGNORE_ALL_CAPS_WORD_OPT,
 * IGNORE_CAPPED_WORD_OPT, IGNORE_MIXED_DIGITS_OPT, IGNORE_DOMAIN_NAMES_OPT, STRIP_POSSESSIVES_OPT,
 * CASE_SENSITIVE_OPT, REPORT_DOUBLED_WORD_OPT and SPLIT_HYPHENATED_WORDS_OPT, loads the lexicons
 * named by MainLexicon1, MainLexicon2 and UserLexicon1, 2, ... and ignores the other keys. A
 * lexicon that cannot be read is left out.
 */
public class PropSpellingSession extends SpellingSession {

    private static Logger log = Logger.getLogger(PropSpellingSession.class.getName());

    /**
     * Distance of two words, used to rank suggestions; the only comparator is typographical.
     */
    public ToIntBiFunction<String, String> comparator = SpellingSession::typographicalDistance;
    public FileTextLexicon[] userLexicons;

    public PropSpellingSession(Properties props) {
        ignoreAllCaps = option(props, "IGNORE_ALL_CAPS_WORD_OPT");
        ignoreCappedWord = option(props, "IGNORE_CAPPED_WORD_OPT");
        ignoreMixedDigits = option(props, "IGNORE_MIXED_DIGITS_OPT");
        ignoreDomainNames = option(props, "IGNORE_DOMAIN_NAMES_OPT");
        stripPossessives = option(props, "STRIP_POSSESSIVES_OPT");
        caseSensitive = option(props, "CASE_SENSITIVE_OPT");
        reportDoubledWord = option(props, "REPORT_DOUBLED_WORD_OPT");
        splitHyphenatedWords = option(props, "SPLIT_HYPHENATED_WORDS_OPT");
        for (String key : new String[] {"MainLexicon1", "MainLexicon2"}) {
            FileTextLexicon lex = load(props.getProperty(key));
            if (lex != null) {
                mainLexicons.add(lex);
            }
        }
        List<FileTextLexicon> user = new ArrayList<>();
        for (int i = 1; props.getProperty("UserLexicon" + i) != null; i++) {
            FileTextLexicon lex = load(props.getProperty("UserLexicon" + i));
            if (lex != null) {
                user.add(lex);
            }
        }
        userLexicons = user.toArray(new FileTextLexicon[0]);
    }

    private static boolean option(Properties props, String key) {
        return Boolean.parseBoolean(props.getProperty(key));
    }

    private static FileTextLexicon load(String path) {
        if (path == null || path.trim().length() == 0) {
            return null;
        }
        try {
            return new FileTextLexicon(path.trim());
        } catch (Exception x) {
            log.error("lexicon " + path + " left out: " + x);
            return null;
        }
    }
}
