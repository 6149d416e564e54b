/*
 * Keeps the spell-checking options for the current mail account in a SPELLER.INI file and turns
 * them into a spelling session. getInstance keeps one settings object and replaces it when jstreet
 * reports a different account. getSpellingSession copies the stored options into a Properties
 * object, passes it to SpellingDialog and caches the returned session in a static field. The
 * getters and setters each read or write one key through the methods inherited from Profile. The
 * setters change only the stored values. The cached session is dropped only by save or by building
 * a new instance, so a change reaches the session only after one of those.
 */
package org.dratedor.util;

import com.wintertree.SpellingDialog;
import com.wintertree.ssce.PropSpellingSession;

import dalviro.mailer.jstreet;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class SpellCheckerSettings extends Profile {

  private static Logger log  = Logger.getLogger(SpellCheckerSettings.class.getName());

  /**
   * The constructor resolves this name against the current account's directory, so each account
   * keeps its own copy of the file.
   */
  private static final String SPELLCHECKFILE    = "SPELLER.INI";
  /**
   * Every getter and setter passes this as the section argument, so all options share one section.
   */
  private static final String SPELLKEY          = "Default";
  private static final String SYREVO_ENABLED    = "SYREVO_ENABLED";
  /**
   * This key and the send-related and subject keys below it are stored in the file but are never
   * copied into the session properties.
   */
  private static final String EXTERNAL_SPELLER  = "EXTERNAL_SPELLER";
  private static final String AUTOSPELLB4SEND   = "AUTOSPELLB4SEND";
  private static final String NOPROMPTB4SEND    = "NOPROMPTB4SEND";
  private static final String CHECKSUBJECT      = "CHECKSUBJECT";

  /**
   * Each of these strings serves both as the key in the settings file and as the property name
   * handed to SpellingDialog, so renaming one changes both the stored key and what the session
   * receives.
   */
  private static final String REPORT_UNCAPPED         = "REPORT_UNCAPPED_OPT";
  private static final String IGNORE_CAPPED_WORD      = "IGNORE_CAPPED_WORD_OPT";
  private static final String SPLIT_WORDS             = "SPLIT_WORDS_OPT";
  private static final String IGNORE_NON_ALPHA_WORD   = "IGNORE_NON_ALPHA_WORD_OPT";
  private static final String REPORT_MIXED_CASE       = "REPORT_MIXED_CASE_OPT";
  private static final String REPORT_DOUBLED_WORD     = "REPORT_DOUBLED_WORD_OPT";
  private static final String IGNORE_ALL_CAPS_WORD    = "IGNORE_ALL_CAPS_WORD_OPT";
  private static final String ALLOW_ACCENTED_CAPS     = "ALLOW_ACCENTED_CAPS_OPT";
  private static final String MINSUGGESTDEPTH         = "MinSuggestDepth";
  private static final String SPLIT_HYPHENATED_WORDS  = "SPLIT_HYPHENATED_WORDS_OPT";
  private static final String SUGGESTIONS             = "Suggestions";
  private static final String IGNORE_MIXED_CASE       = "IGNORE_MIXED_CASE_OPT";
  private static final String STRIP_POSSESSIVES       = "STRIP_POSSESSIVES_OPT";
  private static final String REPORT_MIXED_DIGITS     = "REPORT_MIXED_DIGITS_OPT";
  private static final String SUGGEST_SPLIT_WORDS     = "SUGGEST_SPLIT_WORDS_OPT";
  private static final String IGNORE_DOMAIN_NAMES     = "IGNORE_DOMAIN_NAMES_OPT";
  private static final String IGNORE_MIXED_DIGITS     = "IGNORE_MIXED_DIGITS_OPT";
  /**
   * This key is not put into the session properties; only getIgnoreQuotedText and
   * setIgnoreQuotedText use it.
   */
  private static final String IGNORE_QUOTED_TEXT      = "IGNORE_QUOTED_TEXT";
  private static final String SPLIT_CONTRACTED_WORDS  = "SPLIT_CONTRACTED_WORDS_OPT";
  private static final String COMPARATOR              = "Comparator";
  private static final String CASE_SENSITIVE          = "CASE_SENSITIVE_OPT";
  /**
   * The main lexicons reach the session under these same names, while the user lexicon keys are
   * renumbered when the session is built.
   */
  private static final String MAINLEXICON1            = "MainLexicon1";
  private static final String MAINLEXICON2            = "MainLexicon2";
  private static final String USERLEXICON1            = "UserLexicon1";
  private static final String USERLEXICON2            = "UserLexicon2";
  private static final String USERLEXICON3            = "UserLexicon3";
  private static final String USERLEXICON4            = "UserLexicon4";
  private static final String USERLEXICON5            = "UserLexicon5";

  /**
   * A null value means the next getSpellingSession call must build the session again; the
   * constructor and save both reset it.
   */
  private static PropSpellingSession ssce;
  /**
   * Replaced whenever getInstance sees that the current account differs from the stored one.
   */
  private static SpellCheckerSettings instance;
  /**
   * The account name captured when instance was constructed; getInstance compares it on each call.
   */
  private static String account;

  private SpellCheckerSettings() throws IOException {
    super(new File(jstreet.getInstance().getAccountDir(), SPELLCHECKFILE));
    account = jstreet.getInstance().getAccount();
    // Because the session is shared in a static field, clearing it here makes a switch of account
    // force a fresh session built from the new account's file.
    ssce = null;
  }

  /**
   * Returns the cached object while the account is unchanged and constructs a new one otherwise.
   * Any Throwable from construction is swallowed, and the earlier value of instance is returned
   * instead; that value may be null or may belong to the previous account.
   */
  public static final SpellCheckerSettings getInstance() {
    // instance is tested first, so account is read only after some constructor has completed and
    // set it.
    if (instance != null && account.equals(jstreet.getInstance().getAccount())) {
      return instance;
    }
    try {
      instance = new SpellCheckerSettings( );
    } catch (Throwable thr ) { ; }
    return instance;
  }

  /**
   * getInstance runs first, so that an account change resets ssce through the constructor; a
   * cached session is then returned as it is. Otherwise every option is read once, turned into
   * text and passed on. Any failure is logged, and it leaves the result null if no session was
   * cached. This includes a NullPointerException when no instance could be created.
   */
  public static PropSpellingSession getSpellingSession() {
    getInstance();
	if (ssce != null) {
      return ssce;
    }
    try {
      Properties props = new Properties();
      // String concatenation turns each boolean into "true" or "false" and the int depth into
      // decimal text, so the default depth 10 becomes "10".
      props.put(SYREVO_ENABLED, "" + instance.getSyreVoEnabled());
      props.put(REPORT_UNCAPPED, "" + instance.getReportUncapped());
      props.put(IGNORE_CAPPED_WORD, "" + instance.getIgnoreCappedWord());
      props.put(SPLIT_WORDS, "" + instance.getSplitWords());
      props.put(IGNORE_NON_ALPHA_WORD, "" + instance.getNonAlphaWord());
      props.put(REPORT_MIXED_CASE, "" + instance.getReportMixedCase());
      props.put(REPORT_DOUBLED_WORD, "" + instance.getReportDoubledWord());
      props.put(IGNORE_ALL_CAPS_WORD, "" + instance.getIgnoreAllCaps());
      props.put(ALLOW_ACCENTED_CAPS, "" + instance.getAllowAccentedCaps());
      props.put(ALLOW_ACCENTED_CAPS, "" + instance.getAllowAccentedCaps());
      props.put(MINSUGGESTDEPTH, "" + instance.getMinSuggestDepth());
      props.put(SPLIT_HYPHENATED_WORDS, "" + instance.getSplitHyphenatedWords());
      props.put(SUGGESTIONS, "" + instance.getSuggestions());
      props.put(IGNORE_MIXED_CASE, "" + instance.getMixedCase());
      props.put(STRIP_POSSESSIVES, "" + instance.getStripPossessives());
      props.put(REPORT_MIXED_DIGITS, "" + instance.getReportMixedDigits());
      props.put(SUGGEST_SPLIT_WORDS, "" + instance.getSuggestSplitWords());
      props.put(IGNORE_DOMAIN_NAMES, "" + instance.getIgnoreDomainNames());
      props.put(IGNORE_MIXED_DIGITS, "" + instance.getIgnoreMixedDigits());
      props.put(SPLIT_CONTRACTED_WORDS, "" + instance.getSplitContractedWords());
      props.put(COMPARATOR, instance.getComparator());
      props.put(CASE_SENSITIVE, "" + instance.getCaseSensitive());
      props.put(MAINLEXICON1, instance.getMainLexicon1());
      props.put(MAINLEXICON2, instance.getMainLexicon2());
      // non-empty user lexicons are renumbered consecutively from 1
      String lex = "UserLexicon";
      int lexCount = 1;
      // The slots are looked up in the order 3, 4, 5, 2, 1, and that order sets the new numbers.
      // For example, if only UserLexicon4 and UserLexicon1 are set, they are passed as
      // UserLexicon1 and UserLexicon2. A null or empty slot is skipped and takes no number.
      String userLex = instance.getUserLexicon3();
      if (userLex != null && userLex.length() > 0) {
        props.put(lex + (lexCount++), userLex);
      }
      userLex = instance.getUserLexicon4();
      if (userLex != null && userLex.length() > 0) {
        props.put(lex + (lexCount++), userLex);
      }
      userLex = instance.getUserLexicon5();
      if (userLex != null && userLex.length() > 0) {
        props.put(lex + (lexCount++), userLex);
      }
      userLex = instance.getUserLexicon2();
      if (userLex != null && userLex.length() > 0) {
        props.put(lex + (lexCount++), userLex);
      }
      userLex = instance.getUserLexicon1();
      if (userLex != null && userLex.length() > 0) {
        props.put(lex + (lexCount++), userLex);
      }

      // Only a successful return is cached; if this call throws, ssce stays null and the next call
      // tries again.
      ssce = SpellingDialog.getSpellingSession(props);

    } catch (Throwable th) {
      log.error("getSpellingSession caused: " + th, th);
    }
    return ssce;
  }

  /* (non-Javadoc)
   * @see org.dratedor.util.Profile#save()
   */
  public boolean save() {
    // The cached session is dropped after saving, so the next getSpellingSession call rebuilds it
    // from the saved values. It is cleared even when super.save returns false.
    boolean rValue = super.save();
    ssce = null;
    return rValue;
  }

  /**
   * Each getter returns the stored value for its key, or the third argument as the default. The
   * defaults differ from option to option; accented caps, for instance, default to true.
   */
  public boolean getAllowAccentedCaps() {
    return readBool(SPELLKEY, ALLOW_ACCENTED_CAPS, true);
  }

  public boolean getCaseSensitive() {
    return readBool(SPELLKEY, CASE_SENSITIVE, true);
  }

  /**
   * getSpellingSession does not use the before-send and subject options read here and in the
   * getters nearby.
   */
  public boolean getCheckBeforeSend() {
    return readBool(SPELLKEY, AUTOSPELLB4SEND, false);
  }

  public boolean getCheckSubject() {
    return readBool(SPELLKEY, CHECKSUBJECT, false);
  }

  /**
   * The default is "Typographical" with a capital T, while getSuggestions defaults to
   * "typographical" in lower case; each value is passed to the session as it is stored.
   */
  public String getComparator() {
     return readString(SPELLKEY, COMPARATOR, "Typographical");
  }

  public String getExternalSpeller() {
     return readString(SPELLKEY, EXTERNAL_SPELLER, "");
  }

  public boolean getIgnoreAllCaps() {
    return readBool(SPELLKEY, IGNORE_ALL_CAPS_WORD, false);

  }

  public boolean getIgnoreCappedWord() {
    return readBool(SPELLKEY, IGNORE_CAPPED_WORD, false);
  }

  public boolean getIgnoreDomainNames() {
    return readBool(SPELLKEY, IGNORE_DOMAIN_NAMES, false);
  }

  public boolean getIgnoreMixedDigits() {
    return readBool(SPELLKEY, IGNORE_MIXED_DIGITS, false);
  }

  public boolean getIgnoreQuotedText() {
    return readBool(SPELLKEY, IGNORE_QUOTED_TEXT, false);
  }

  public boolean getSyreVoEnabled() {
    return readBool(SPELLKEY, SYREVO_ENABLED, true);
  }

  /**
   * Read through readInt with a default of 10, and passed to the session as decimal text.
   */
  public int getMinSuggestDepth() {
    return readInt(SPELLKEY, MINSUGGESTDEPTH, 10);
  }

  public boolean getMixedCase() {
    return readBool(SPELLKEY, IGNORE_MIXED_CASE, false);
  }

  public boolean getNonAlphaWord() {
    return readBool(SPELLKEY, IGNORE_NON_ALPHA_WORD, true);
  }

  public boolean getNoPromptBeforeSend() {
    return readBool(SPELLKEY, NOPROMPTB4SEND, false);
  }

  public boolean getReportDoubledWord() {
    return readBool(SPELLKEY, REPORT_DOUBLED_WORD, true);
  }

  public boolean getReportMixedCase() {
    return readBool(SPELLKEY, REPORT_MIXED_CASE, true);
  }

  public boolean getReportMixedDigits() {
    return readBool(SPELLKEY, REPORT_MIXED_DIGITS, true);
  }

  public boolean getReportUncapped() {
    return readBool(SPELLKEY, REPORT_UNCAPPED, false);
  }

  /**
   * The lexicon getters default to the empty string. getSpellingSession skips empty user lexicons
   * but puts both main lexicon values without that check.
   */
  public String getMainLexicon1() {
    return readString(SPELLKEY, MAINLEXICON1, "");
  }

  public void setMainLexicon1(String lexicon) {
    writeString(SPELLKEY, MAINLEXICON1, lexicon);
  }

  public String getMainLexicon2() {
    return readString(SPELLKEY, MAINLEXICON2, "");
  }

  public void setMainLexicon2(String lexicon) {
    writeString(SPELLKEY, MAINLEXICON2, lexicon);
  }

  public String getUserLexicon1() {
    return readString(SPELLKEY, USERLEXICON1, "");
  }

  /**
   * Storing an empty string in a user lexicon slot removes it from the session's numbering at the
   * next rebuild, which can shift the numbers the other slots receive.
   */
  public void setUserLexicon1(String lexicon) {
    writeString(SPELLKEY, USERLEXICON1, lexicon);
  }

  public String getUserLexicon2() {
    return readString(SPELLKEY, USERLEXICON2, "");
  }

  public void setUserLexicon2(String lexicon) {
    writeString(SPELLKEY, USERLEXICON2, lexicon);
  }

  public String getUserLexicon3() {
    return readString(SPELLKEY, USERLEXICON3, "");
  }

  public void setUserLexicon3(String lexicon) {
    writeString(SPELLKEY, USERLEXICON3, lexicon);
  }

  public String getUserLexicon4() {
    return readString(SPELLKEY, USERLEXICON4, "");
  }

  public void setUserLexicon4(String lexicon) {
    writeString(SPELLKEY, USERLEXICON4, lexicon);
  }

  public String getUserLexicon5() {
    return readString(SPELLKEY, USERLEXICON5, "");
  }

  public void setUserLexicon5(String lexicon) {
    writeString(SPELLKEY, USERLEXICON5, lexicon);
  }

  public boolean getSplitContractedWords() {
    return readBool(SPELLKEY, SPLIT_CONTRACTED_WORDS, false);

  }

  public boolean getSplitHyphenatedWords() {
    return  readBool(SPELLKEY, SPLIT_HYPHENATED_WORDS, true);
  }

  public boolean getSplitWords() {
    return readBool(SPELLKEY, SPLIT_WORDS, false);

  }

  public boolean getStripPossessives() {
    return  readBool(SPELLKEY, STRIP_POSSESSIVES, true);
  }

  public String getSuggestions() {
    return readString(SPELLKEY, SUGGESTIONS, "typographical");
  }

  public boolean getSuggestSplitWords() {
    return readBool(SPELLKEY, SUGGEST_SPLIT_WORDS, true);
  }

  public void setAllowAccentedCaps(boolean accentCaps) {
    writeBool(SPELLKEY, ALLOW_ACCENTED_CAPS, accentCaps);
  }

  public void setCheckBeforeSend(boolean autob4send) {
    writeBool(SPELLKEY, AUTOSPELLB4SEND, autob4send);
  }

  public void setCaseSensitive(boolean caseSensitive) {
    writeBool(SPELLKEY, CASE_SENSITIVE, caseSensitive);
  }

  public void setCheckSubject(boolean checksubj) {
    writeBool(SPELLKEY, CHECKSUBJECT, checksubj);
  }

  public void setComparator(String comparator) {
    writeString(SPELLKEY, COMPARATOR, comparator);
  }

  public void setExternalSpeller(String speller) {
    writeString(SPELLKEY, EXTERNAL_SPELLER, speller);
  }

  public void setIgnoreAllCaps(boolean ignoreCaps) {
    writeBool(SPELLKEY, IGNORE_ALL_CAPS_WORD, ignoreCaps);
  }

  public void setIgnoreCappedWord(boolean cappedWord) {
    writeBool(SPELLKEY, IGNORE_CAPPED_WORD, cappedWord);
  }

  public void setIgnoreDomainNames(boolean ignoreNames) {
    writeBool(SPELLKEY, IGNORE_DOMAIN_NAMES, ignoreNames);
  }

  public void setIgnoreMixedDigits(boolean ignoreDigits) {
    writeBool(SPELLKEY, IGNORE_MIXED_DIGITS, ignoreDigits);
  }

  public void setIgnoreQuotedText(boolean ignoreQuotedText) {
    writeBool(SPELLKEY, IGNORE_QUOTED_TEXT, ignoreQuotedText);
  }

  public void setSyreVoEnabled(boolean enabled) {
    writeBool(SPELLKEY, SYREVO_ENABLED, enabled);
  }

  public void setMinSuggestDepth(int depth) {
    writeInt(SPELLKEY, MINSUGGESTDEPTH, depth);
  }

  /**
   * This setter writes IGNORE_MIXED_CASE, the key that getMixedCase reads; getReportMixedCase and
   * setReportMixedCase use a separate key.
   */
  public void setMixedCase(boolean mixedCase) {
    writeBool(SPELLKEY, IGNORE_MIXED_CASE, mixedCase);
  }

  public void setNonAlphaWord(boolean alphaWord) {
    writeBool(SPELLKEY, IGNORE_NON_ALPHA_WORD, alphaWord);
  }

  public void setNoPromptBeforeSend(boolean noPromptb4send) {
    writeBool(SPELLKEY, NOPROMPTB4SEND, noPromptb4send);
  }

  public void setReportDoubledWord(boolean doubleWord) {
    writeBool(SPELLKEY, REPORT_DOUBLED_WORD, doubleWord);
  }

  public void setReportMixedCase(boolean mixedCase) {
    writeBool(SPELLKEY, REPORT_MIXED_CASE, mixedCase);
  }

  public void setReportMixedDigits(boolean mixedDigits) {
    writeBool(SPELLKEY, REPORT_MIXED_DIGITS, mixedDigits);
  }

  public void setReportUncapped(boolean uncapped) {
    writeBool(SPELLKEY, REPORT_UNCAPPED, uncapped);
  }

  public void setSplitContractedWords(boolean contractedWords) {
    writeBool(SPELLKEY, SPLIT_CONTRACTED_WORDS, contractedWords);

  }

  public void setSplitHyphenatedWords(boolean hypenWord) {
    writeBool(SPELLKEY, SPLIT_HYPHENATED_WORDS, hypenWord);
  }

  public void setSplitWords(boolean splitWord) {
    writeBool(SPELLKEY, SPLIT_WORDS, splitWord);
  }

  public void setStripPossessives(boolean possesses) {
    writeBool(SPELLKEY, STRIP_POSSESSIVES, possesses);
  }

  public void setSuggestions(String suggestions) {
    writeString(SPELLKEY, SUGGESTIONS, suggestions);
  }

  public void setSuggestSplitWords(boolean splitWords) {
    writeBool(SPELLKEY, SUGGEST_SPLIT_WORDS, splitWords);
  }

}
