package syrevo.spellchecker;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.TextArea;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.dratedor.InstallValidation;
import org.dratedor.MailerFrame;

/**
This toolkit adds a spell checker to a Java applet/application.
<p>
There are two main modes of spell checking. check(TextArea) and
goodCheck(TextArea) check a text area (only the selection if there
is one, otherwise the whole text) and show their own dialogs.
initRawCheck(String) together with rawCheck() only finds the errors
and leaves the user interface to the caller:
<pre>
SyreVoToolkit jsp = new SyreVoToolkit();
jsp.buildIndex(); builds the dict from "dict.txt"
jsp.initRawCheck(myBigString); // inits the textInfo object from the string
SyreVoErrorInfo errInfo;
errInfo = jsp.rawCheck(); // look for the next error
if (errInfo != null)
  {
  // error was found!
  }
</pre>
And to repair and continue (for example):
<pre>
jsp.replaceAll(orig, repl);
errInfo = jsp.rawCheck(); // look for more errors
</pre>
*/

public class SyreVoToolkit
implements SyreVoChecker, SyreVoMessageInt, SyreVoProgressInt
  {

  private static Logger log = Logger.getLogger(SyreVoToolkit.class.getName()) ;

  private static final String INDEX_FILE = "SNDSPELL.JDX";
  private static final String DICTIONARY_FILE = "dict.txt";

  private SpellIndex index;
  private String[] suggestions;
  private Hashtable ignoreWords, validWords;
  private Container container;

  private Runnable errorRunnable;
  private Runnable progressRunnable;
  private Thread errorThread = null;
  private Thread progressThread;

  private TextArea userTextArea;
  private int errxPos, erryPos;
  private int progxPos, progyPos;
  private boolean ignoreUpper;
  private boolean showProgress;
  private TextInfo textInfo;

  /**
   * Offset of the checked text within the text area, used to translate textInfo positions into
   * text area positions.
   */
  private int start;
  /**
   * Text area content before and after the selection being checked. Both are empty when the whole
   * text is checked.
   */
  private String before;
  private String after;
  /**
   * Checked by rawCheck and cleanCheck before each word.
   */
  private boolean stopped;

  private String nextWord;
  private String nextWordUpper;
  /**
   * The word currently being checked. It still holds the misspelled word after a check method
   * returns with an error.
   */
  private WordBundle checkWord;

  /**
   * Number of loop passes between progress updates in cleanCheck.
   */
  private int progressFreq;
  private int progressCounter;


  /** Default constructor initializes internals and adds the list of
    frequent words that are always accepted. */
  public SyreVoToolkit()
    {
    // Defaults: progress dialog on, upper-case handling on, progress updated roughly every 27
    // words.
    index = new SpellIndex(dataFile(INDEX_FILE).getPath());
    ignoreWords = new Hashtable();
    validWords = new Hashtable();
    addFrequentWords();
    // init the toolkit.
    setProgress(true);
    setIgnoreUpperCase(true);
    progressRunnable = null;
    progressCounter = 0;
    // The update fires when the counter's value before the increment exceeds 25, so with a
    // frequency of 25 the progress bar moves once every 27 loop passes.
    progressFreq = 25;
    // The first use builds the index from the word list that ships in the jar.
    if (!index.isIndexReady() && installDictionary())
      buildIndex();
    }

  /**
   * SNDSPELL.JDX and dict.txt are kept in the program's data directory, or in the working
   * directory when there is none.
   */
  private static File dataFile(String name)
    {
    String dir = MailerFrame.SystemDirectory;
    return dir == null ? new File(name) : new File(dir, name);
    }

  /**
   * Copies the jar's dict.txt into place unless it is there already.
   * @return whether the word list is there
   */
  private static boolean installDictionary()
    {
    File dict = dataFile(DICTIONARY_FILE);
    return dict.exists() || InstallValidation.copyJarFile(DICTIONARY_FILE, dict);
    }

  /**
   * False until buildIndex has loaded a dictionary into the index.
   */
  public final boolean isToolkitReady()
    {
    // check to see if the index is ready
    return index.isIndexReady();
    }

  @Override
  public final void setErrPos(Point p)
    {errxPos = p.x; erryPos = p.y;}

  /**
   * The word is added to the in-memory index under the soundex of the word as given. Searches use
   * the upper-case form and its soundex.
   */
  @Override
  public final void addLearned(String word)
    {index.add(word, j_util.soundex(word), index.root);}

  /**
   * Ignored words are kept in a table that only the constructor creates, so they stay ignored
   * across later checks by this toolkit. They are matched with exact case.
   */
  @Override
  public final void addIgnore(String word)
    {ignoreWords.put(word, (Object)"");}

  @Override
  public final void setProgPos(Point p)
    {progxPos = p.x; progyPos = p.y;}

  @Override
  public final void setStopped(boolean stopValue) 
    {stopped = stopValue;}

  public final void setProgress (boolean progValue)
    {showProgress = progValue;}

  public final boolean getShowProgValue()
    {return showProgress;}

  public final void setIgnoreUpperCase(boolean ignoreValue)
    {ignoreUpper = ignoreValue;}

  // builds the index from the default dictionary file
  public final void buildIndex()
    {buildIndex(dataFile(DICTIONARY_FILE).getPath());}

  /**
   * The index is built from the named file. The no-argument form uses dict.txt in the data
   * directory.
   */
  public final void buildIndex(java.lang.String dictFile)
    {
    index.build(dictFile);
    }

  /** This will reset the checker with the new string. It counts
    * as a new check, so remember to intitialize or call this
    * every time you need to spotcheck a new string.
    */
  public final void initRawCheck(String data)
    {
    // A stop left over from an earlier check would make rawCheck return null at once, so the flag
    // is cleared for the new string.
    setStopped(false);
    textInfo = new TextInfo(data);
    textInfo.setIgnore(ignoreUpper);
    // Ten slots, matching the clearing loops in the check methods.
    suggestions = new String[10];
    }

  /**
    Pass it the text and get the cotents in a form
    set for doing anything you want, including highlighting text etc.
    \param ta The text from a text area object. Checks the
    entire field if you cursor is in it and there are no selections.
    If it finds selections, that is what is checked.
    */
  public final void check (TextArea ta)
  throws IOException
    {
    // init the string for spotcheck
    setStopped(false);
    textInfo = new TextInfo(getTextToSpell(ta));
    textInfo.setIgnore(ignoreUpper);
    // userTextArea has to be assigned before initContainer, which walks up from it to find the
    // parent Frame.
    userTextArea = ta;
    // create a good container for the dialog
    initContainer();
    // activate the progress bar
    if (showProgress)
      {
      // The progress dialog is created before cleanCheck runs, because cleanCheck casts
      // progressRunnable to SyreVoProgress whenever showProgress is on.
      progressRunnable = new SyreVoProgress((Frame)container, 
      "Checking", 100, progxPos, progyPos, this);
      progressThread = new Thread (progressRunnable, "Speller");
      progressThread.start();
      }
    // create the array to store suggestions for errors
    suggestions = new String[10];
    // start the main() spell checking loop
    cleanCheck();
    }

  /** gets the actual text (!) that needs to be checked
  * (since there may be serections, etc.
  *  Also sets "start", "before" and "after". */
  private String getTextToSpell(TextArea ta)
    {
    String res;
    // start is the selection start. When the selection is empty it is reset to 0 in the else
    // branch below, because the whole text is checked and there is nothing before it.
    start = ta.getSelectionStart();
    // by default, if there is no range of the text, check the whole thing
    res = ta.getText();
    // see if there are some selections. check if the start and end of the
    // selection are ident
    if (start != ta.getSelectionEnd()) // there is a selection!
      {
      // Example: text "hello wrld" with the selection 6..10 gives before = "hello ", after = ""
      // and a checked string of "wrld", with start staying 6.
      int end;
      // grab the user selection only
      end = ta.getSelectionEnd();
      // grab the stuff before and after the string
      before = res.substring(0, start);
      after = res.substring(end);
      res = res.substring(start, end);
      }
    else // no selection: nothing before or after the checked text
      {
      after = "";
      before = "";
      // With no selection the checked string is the whole text, so its positions need no offset.
      start = 0;
      }
    return res;
    }

  /**
    Checks the text of the text area (or its selection) through
    a SyreVoCheck dialog. */
  public final void goodCheck(TextArea ta)
    {
    // init the string for spotcheck
    textInfo = new TextInfo(getTextToSpell(ta));
    textInfo.setIgnore(ignoreUpper);
    userTextArea = ta;
    // create a good container for the dialog
    initContainer();
    // create the array to store suggestions for errors
    suggestions = new String[10];
    // hand the checking over to the check dialog
    new SyreVoCheck((Frame)container, this);
    }

  /** gets the CheckWord */
  public String getCheckWord()
    {
    // checkWord is null until a check method has read at least one word.
    return checkWord.word;
    }
  /** gets the array of Suggestions for the user */
  public String[] getSuggestions()
    {return suggestions;}

  public void updateUserTextArea(String word)
    {
    // reinsert new text from the check
    int spot = textInfo.getCurPos();
    int len = word.length();
    // The whole text area is rebuilt from before + checked text + after, because replacements can
    // change the checked string's length. The new word is then selected at the current position,
    // offset by start.
    userTextArea.setText(before + textInfo.getTextString() + after);
    // and then select range again
    userTextArea.select(start + spot, start + spot + len);
    }

  public TextArea getUserTextArea()
    {return userTextArea;}

  public TextInfo getTextInfo()
    {return textInfo;}

  public void selectCurrent()
    {
    // highlight the word that has been found
    int spot = checkWord.position;
    int len = getCheckWord().length();
    // Word positions from textInfo are relative to the checked string, so start is added to map
    // them back into the text area. A word at position 0 of the selection "wrld" selects 6..10 in
    // "hello wrld".
    userTextArea.select(start + spot, start + spot + len);
    }

  /**
   * Position relative to the checked string, not to the whole text area.
   */
  public int getErrPos()
    {return checkWord.position;}

  /**
    Main spelling loop. Reads words from TextInfo and
    spells them with the SpellIndex.
    Returns true at the first misspelled word, false if there is none.
    */
  public boolean checkWords()
  throws IOException
    {
    boolean keepchecking = true;
    boolean oops;
    int z;
    // Unlike rawCheck and cleanCheck, this loop does not look at the stopped flag. It needs
    // textInfo to have been set by initRawCheck, check or goodCheck.
    keepchecking = textInfo.isWordsToCheck();
    while (keepchecking)
      {
      // get the next word
      checkWord = textInfo.getNextWord();
      nextWord = checkWord.getWord();
      // Empty words are skipped. Both tables are Hashtables keyed by the word exactly as written,
      // so the lookup is case-sensitive: "The" does not match the "the" entry and goes on to the
      // index search.
      if (!nextWord.equals("") &&
      !ignoreWords.containsKey(nextWord) &&
      !validWords.containsKey(nextWord))
        {
        keepchecking = false;
        // see that the word is right
        nextWordUpper = checkWord.getUpperWord();
        // The same suggestions array is reused for every word. The bound of 10 has to match the
        // length allocated in initRawCheck, check and goodCheck. An array obtained earlier from
        // getSuggestions is cleared here by the next search.
        for (z = 0; z < 10; z++) suggestions[z] = null;
        // The index is searched with the upper-case form and its soundex code, unlike the
        // exact-case table lookups above. A false result means the word is misspelled. Any
        // suggestions found are written into the ten slots just cleared.
        oops = !index.search(j_util.soundex(nextWordUpper), nextWordUpper, suggestions);
        if (oops)
          {
          // Returns with checkWord and suggestions still describing the misspelled word, for
          // getCheckWord, getErrPos and getSuggestions.
          return true;
          }
        }
      // see if there are words to check still
      keepchecking = textInfo.isWordsToCheck();
      } // end while
    return false;
    }

  /**
    Main spelling loop. Reads words from TextInfo and spells them with the
    SpellIndex. Returns the information on the first misspelled word,
    or null if there is none or checking was stopped.
    */
  public final SyreVoErrorInfo rawCheck()
  throws IOException
    {
    boolean keepchecking;
    boolean oops;
    int z;
    keepchecking = textInfo.isWordsToCheck();
    // A stop (setStopped(true) or an error message dialog) ends the loop before the next word, and
    // the method then returns null, the same result as having no errors left.
    while (keepchecking && !stopped)
      {
      // get the next word
      checkWord = textInfo.getNextWord();
      nextWord = checkWord.getWord();
      if (!nextWord.equals("") &&
      !ignoreWords.containsKey(nextWord) &&
      !validWords.containsKey(nextWord))
        {
        keepchecking = false;
        // see that the word is right
        nextWordUpper = checkWord.getUpperWord();
        for (z = 0; z < 10; z++) suggestions[z] = null;
        oops = !index.search(j_util.soundex(nextWordUpper), nextWordUpper, suggestions);
        if (oops)
          {
          // The error info gets the current word, the shared suggestions array and textInfo. The
          // next call carries on with textInfo.getNextWord() rather than starting over.
          SyreVoErrorInfo jspellerrorinfo = 
            new SyreVoErrorInfo(checkWord, suggestions, textInfo);
          return jspellerrorinfo;
          }
        }
      // see if there are words to check still
      keepchecking = textInfo.isWordsToCheck();
      } // end while
    return null;
    }

  /**
    Main spelling loop. Reads words from TextInfo and spells them with the
    SpellIndex. Shows the error dialog at the first misspelled word and
    updates the progress dialog while checking.
    */
  private final void cleanCheck()
  throws IOException
    {
    boolean keepchecking = true;
    boolean oops;
    int z;

    keepchecking = textInfo.isWordsToCheck();
    while (keepchecking && !stopped)
      {
      // get the next word
      checkWord = textInfo.getNextWord();
      nextWord = checkWord.getWord();
      if (!nextWord.equals("") &&
      !ignoreWords.containsKey(nextWord) &&
      !validWords.containsKey(nextWord))
        {
        keepchecking = false; // turned on or off right after
        // see that the word is right
        nextWordUpper = checkWord.getUpperWord();
        for (z = 0; z < 10; z++) suggestions[z] = null;
        oops = !index.search(j_util.soundex(nextWordUpper), nextWordUpper, suggestions);
        if (oops)
          {
          // show the error dialog
          errorRunnable = new SyreVoError((Frame)container, 
            userTextArea, checkWord, suggestions, textInfo,
            errxPos, erryPos, this);
          // The error dialog runs on its own thread so that this method can return right away.
          errorThread = new Thread(errorRunnable, "Spell Error");
          errorThread.start();
          // Checking pauses here while the error dialog runs on its own thread. It continues only
          // when resumeChecking calls cleanCheck again on the same textInfo, so for this pass
          // nothing after the loop runs, including the final 100% progress update.
          return;
          } // end if on word check
        } // end if
      // see if there are words to check still
      keepchecking = textInfo.isWordsToCheck();
      // see if the progress timer needs to be updated
      if (showProgress && progressCounter++ > progressFreq)
        {
        // Update progress state of the checking
        ((SyreVoProgress)progressRunnable)
          .setProgress((int)(textInfo.getCurPos() * 100.0 / textInfo.getTextLength()));
        // The percentage is the integer part of curPos * 100 / textLength. For example, position
        // 250 in a 1000-character text shows 25. Resetting the counter here starts the next
        // 27-pass interval.
        progressCounter = 0; // counter back to 0
        }
      } // end while
    if (getShowProgValue())
      ((SyreVoProgress)progressRunnable).setProgress(100);

    if (!stopped)
      {
      }
    }

  @Override
  public final void killErrorDialog(Dialog d)
    {
    // Focus goes back to the enclosing Frame once the dialog is gone.
    d.dispose();
    container.requestFocus();
    }

  private final void showErrorDialog(String title, String message)
    {
    Runnable jsm = new SyreVoMessage(title, message, (Frame)container, this);
    Thread dialogThread = new Thread (jsm, "Spell error dialog");
    dialogThread.start();
    // Setting stopped makes the running loop in cleanCheck or rawCheck end before its next word.
    stopped = true;
    if (getShowProgValue()) // kill the progress dialog
      {
      // is there a timer?
      if (progressThread != null)
        {
        // The progress thread is stopped and the dialog disposed only when one was started by
        // check.
        progressThread.stop();
        progressThread = null;
        ((SyreVoProgress)progressRunnable).dispose();
        }
      }
    }

  @Override
  public final void resumeChecking()
    {
    ((SyreVoError)errorRunnable).dispose();
    // reinsert new text from the check
    userTextArea.setText(before + textInfo.getTextString() + after);
    // Writes the corrected text back between the untouched before and after parts. It then
    // collapses the selection to a caret at the current check position, offset by start into text
    // area coordinates.
    userTextArea.select(start + textInfo.getCurPos(), start + textInfo.getCurPos());
    container.requestFocus();
    try
      {
      // The error thread is stopped and dropped once its dialog has been disposed. Any exception
      // is only logged, so checking still resumes.
      errorThread.stop();
      errorThread = null;
      }
    catch (Exception ie) { log.error("Trying to Stop Thread: " + ie, ie) ; }
    // Re-entering cleanCheck continues the same pass. Any exception it throws is reported in a
    // message dialog, which also sets stopped and closes the progress dialog.
    try // restore the checker
      {cleanCheck();}
    catch (Exception e)
      {showErrorDialog("Warning", "ERROR: " + e);}
    }

  // replace the original occurrence with the new value
  @Override
  public final void replaceSingle(String orig, String repl)
    {
    // Splices repl in at getCurPos(), replacing orig.length() characters there, which assumes orig
    // starts at that position. Example: "a teh b" at position 2 with "teh" -> "the" gives "a the
    // b". If curPos + orig.length() runs past the end of the text, substring throws
    // StringIndexOutOfBoundsException.
    textInfo.setText(
      (new StringBuffer(textInfo.getTextString().substring(0, textInfo.getCurPos())))
        .append(repl).append(textInfo.getTextString().substring(textInfo.getCurPos() + orig.length())));
    }

  @Override
  public final void replaceAll(String orig, String repl)
    {
    int lastpos, pos;
    // lastpos starts at 0, so newText starts empty and the text is rebuilt from the start.
    lastpos = 0;
    StringBuffer newText = 
      new StringBuffer(textInfo.getTextString().substring(0, lastpos));
    // Matching uses indexOf, so it is case-sensitive and also matches inside longer words.
    // Example: "teh cat teh" with "teh" -> "the" appends "", "the", " cat ", "the", "" for "the
    // cat the".
    pos = textInfo.getTextString().indexOf(orig);
    // an empty original would never advance
    while (pos >= 0 && orig.length() > 0)
      {
      newText.append(textInfo.getTextString().substring(lastpos, pos)).append(repl);
      lastpos = pos + orig.length();
      // The search for the next match begins after the end of the match just replaced, so the
      // inserted repl text is never matched again.
      pos = textInfo.getTextString().indexOf(orig, lastpos + 1);
      }
    newText.append(textInfo.getTextString().substring(lastpos));
    // The rebuilt text replaces the whole checked string.
    textInfo.setText(newText);
    }

  // find the enclosing Frame to use as parent of the dialogs
  private final void initContainer()
    {
    // Climbs the parent chain to the nearest Frame, which becomes the parent of every dialog. With
    // no Frame ancestor, container stays null and only an error is logged.
    container = userTextArea.getParent();
    while (container != null && !(container instanceof Frame))
      {container = container.getParent();}
    // The dialog constructors then receive a null Frame.
    if (container == null)
      {log.error("No Frame Container parent could be found.");}
    }


  // some of the most used words for english (by word frequency)
  private final void addFrequentWords()
    {
    // Every word here is accepted without consulting the index. The value is only a placeholder,
    // because just the key is looked up.
    validWords.put("able", "");
    validWords.put("about", "");
    validWords.put("above", "");
    validWords.put("according", "");
    validWords.put("across", "");
    validWords.put("act", "");
    validWords.put("added", "");
    validWords.put("after", "");
    validWords.put("again", "");
    validWords.put("against", "");
    validWords.put("age", "");
    validWords.put("agency", "");
    validWords.put("ago", "");
    validWords.put("agreed", "");
    validWords.put("agreement", "");
    validWords.put("air", "");
    validWords.put("all", "");
    validWords.put("almost", "");
    validWords.put("alone", "");
    validWords.put("along", "");
    validWords.put("already", "");
    validWords.put("also", "");
    validWords.put("although", "");
    validWords.put("always", "");
    validWords.put("am", "");
    validWords.put("among", "");
    validWords.put("an", "");
    validWords.put("analyst", "");
    validWords.put("and", "");
    validWords.put("announced", "");
    validWords.put("annual", "");
    validWords.put("another", "");
    validWords.put("any", "");
    validWords.put("anything", "");
    validWords.put("are", "");
    validWords.put("area", "");
    validWords.put("around", "");
    validWords.put("art", "");
    validWords.put("as", "");
    validWords.put("asked", "");
    validWords.put("assets", "");
    validWords.put("at", "");
    validWords.put("august", "");
    validWords.put("average", "");
    validWords.put("away", "");
    validWords.put("back", "");
    validWords.put("bank", "");
    validWords.put("banks", "");
    validWords.put("based", "");
    validWords.put("be", "");
    validWords.put("became", "");
    validWords.put("because", "");
    validWords.put("become", "");
    validWords.put("been", "");
    validWords.put("before", "");
    validWords.put("began", "");
    validWords.put("behind", "");
    validWords.put("being", "");
    validWords.put("best", "");
    validWords.put("better", "");
    validWords.put("between", "");
    validWords.put("bid", "");
    validWords.put("big", "");
    validWords.put("bill", "");
    validWords.put("billion", "");
    validWords.put("board", "");
    validWords.put("body", "");
    validWords.put("bond", "");
    validWords.put("bonds", "");
    validWords.put("book", "");
    validWords.put("both", "");
    validWords.put("brought", "");
    validWords.put("business", "");
    validWords.put("but", "");
    validWords.put("buy", "");
    validWords.put("buying", "");
    validWords.put("by", "");
    validWords.put("called", "");
    validWords.put("came", "");
    validWords.put("camera", "");
    validWords.put("can", "");
    validWords.put("capital", "");
    validWords.put("car", "");
    validWords.put("case", "");
    validWords.put("cases", "");
    validWords.put("cash", "");
    validWords.put("cent", "");
    validWords.put("cents", "");
    validWords.put("century", "");
    validWords.put("certain", "");
    validWords.put("certainly", "");
    validWords.put("chairman", "");
    validWords.put("change", "");
    validWords.put("chief", "");
    validWords.put("child", "");
    validWords.put("children", "");
    validWords.put("clear", "");
    validWords.put("client", "");
    validWords.put("close", "");
    validWords.put("closed", "");
    validWords.put("come", "");
    validWords.put("comment", "");
    validWords.put("committee", "");
    validWords.put("common", "");
    validWords.put("companies", "");
    validWords.put("company", "");
    validWords.put("compared", "");
    validWords.put("computer", "");
    validWords.put("concern", "");
    validWords.put("concerned", "");
    validWords.put("congress", "");
    validWords.put("continue", "");
    validWords.put("contract", "");
    validWords.put("control", "");
    validWords.put("corp", "");
    validWords.put("corporate", "");
    validWords.put("cost", "");
    validWords.put("costs", "");
    validWords.put("could", "");
    validWords.put("council", "");
    validWords.put("countries", "");
    validWords.put("country", "");
    validWords.put("course", "");
    validWords.put("court", "");
    validWords.put("credit", "");
    validWords.put("current", "");
    validWords.put("cut", "");
    validWords.put("day", "");
    validWords.put("days", "");
    validWords.put("death", "");
    validWords.put("debt", "");
    validWords.put("debug", "");
    validWords.put("declined", "");
    validWords.put("demand", "");
    validWords.put("department", "");
    validWords.put("development", "");
    validWords.put("did", "");
    validWords.put("different", "");
    validWords.put("difficult", "");
    validWords.put("director", "");
    validWords.put("disk", "");
    validWords.put("diskette", "");
    validWords.put("do", "");
    validWords.put("does", "");
    validWords.put("doing", "");
    validWords.put("dollar", "");
    validWords.put("done", "");
    validWords.put("door", "");
    validWords.put("doubt", "");
    validWords.put("dow", "");
    validWords.put("down", "");
    validWords.put("dr", "");
    validWords.put("drive", "");
    validWords.put("drug", "");
    validWords.put("due", "");
    validWords.put("during", "");
    validWords.put("each", "");
    validWords.put("earlier", "");
    validWords.put("early", "");
    validWords.put("earnings", "");
    validWords.put("economic", "");
    validWords.put("economy", "");
    validWords.put("education", "");
    validWords.put("effect", "");
    validWords.put("either", "");
    validWords.put("employees", "");
    validWords.put("end", "");
    validWords.put("ended", "");
    validWords.put("england", "");
    validWords.put("english", "");
    validWords.put("enough", "");
    validWords.put("european", "");
    validWords.put("even", "");
    validWords.put("ever", "");
    validWords.put("every", "");
    validWords.put("example", "");
    validWords.put("except", "");
    validWords.put("exchange", "");
    validWords.put("executive", "");
    validWords.put("expected", "");
    validWords.put("expects", "");
    validWords.put("experience", "");
    validWords.put("eyes", "");
    validWords.put("face", "");
    validWords.put("fact", "");
    validWords.put("family", "");
    validWords.put("far", "");
    validWords.put("father", "");
    validWords.put("federal", "");
    validWords.put("feet", "");
    validWords.put("fell", "");
    validWords.put("felt", "");
    validWords.put("few", "");
    validWords.put("field", "");
    validWords.put("financial", "");
    validWords.put("find", "");
    validWords.put("firm", "");
    validWords.put("firms", "");
    validWords.put("first", "");
    validWords.put("fiscal", "");
    validWords.put("five", "");
    validWords.put("floppy", "");
    validWords.put("following", "");
    validWords.put("food", "");
    validWords.put("for", "");
    validWords.put("foreign", "");
    validWords.put("form", "");
    validWords.put("former", "");
    validWords.put("forward", "");
    validWords.put("found", "");
    validWords.put("four", "");
    validWords.put("free", "");
    validWords.put("french", "");
    validWords.put("friday", "");
    validWords.put("from", "");
    validWords.put("full", "");
    validWords.put("funds", "");
    validWords.put("further", "");
    validWords.put("futures", "");
    validWords.put("gains", "");
    validWords.put("gave", "");
    validWords.put("general", "");
    validWords.put("get", "");
    validWords.put("girl", "");
    validWords.put("give", "");
    validWords.put("given", "");
    validWords.put("go", "");
    validWords.put("going", "");
    validWords.put("gone", "");
    validWords.put("good", "");
    validWords.put("got", "");
    validWords.put("government", "");
    validWords.put("great", "");
    validWords.put("group", "");
    validWords.put("growth", "");
    validWords.put("had", "");
    validWords.put("half", "");
    validWords.put("hand", "");
    validWords.put("hands", "");
    validWords.put("hard", "");
    validWords.put("has", "");
    validWords.put("have", "");
    validWords.put("having", "");
    validWords.put("he", "");
    validWords.put("head", "");
    validWords.put("heard", "");
    validWords.put("held", "");
    validWords.put("help", "");
    validWords.put("her", "");
    validWords.put("here", "");
    validWords.put("herself", "");
    validWords.put("high", "");
    validWords.put("higher", "");
    validWords.put("him", "");
    validWords.put("himself", "");
    validWords.put("his", "");
    validWords.put("home", "");
    validWords.put("hope", "");
    validWords.put("house", "");
    validWords.put("how", "");
    validWords.put("however", "");
    validWords.put("human", "");
    validWords.put("idea", "");
    validWords.put("if", "");
    validWords.put("important", "");
    validWords.put("in", "");
    // Entries with capitals match only that exact spelling, since lookups in this table are
    // case-sensitive.
    validWords.put("Inc", "");
    validWords.put("including", "");
    validWords.put("income", "");
    validWords.put("increase", "");
    validWords.put("increased", "");
    validWords.put("indeed", "");
    validWords.put("index", "");
    validWords.put("industry", "");
    validWords.put("information", "");
    validWords.put("insurance", "");
    validWords.put("interest", "");
    validWords.put("International", "");
    validWords.put("internet", "");
    validWords.put("into", "");
    validWords.put("intranet", "");
    validWords.put("investment", "");
    validWords.put("investors", "");
    validWords.put("is", "");
    validWords.put("issue", "");
    validWords.put("issues", "");
    validWords.put("it", "");
    validWords.put("its", "");
    validWords.put("itself", "");
    validWords.put("japan", "");
    validWords.put("japanese", "");
    validWords.put("java", "");
    validWords.put("john", "");
    validWords.put("july", "");
    validWords.put("june", "");
    validWords.put("just", "");
    validWords.put("keep", "");
    validWords.put("kind", "");
    validWords.put("knew", "");
    validWords.put("know", "");
    validWords.put("knowledge", "");
    validWords.put("known", "");
    validWords.put("labour", "");
    validWords.put("land", "");
    validWords.put("large", "");
    validWords.put("largest", "");
    validWords.put("last", "");
    validWords.put("late", "");
    validWords.put("later", "");
    validWords.put("law", "");
    validWords.put("least", "");
    validWords.put("leave", "");
    validWords.put("left", "");
    validWords.put("less", "");
    validWords.put("let", "");
    validWords.put("level", "");
    validWords.put("life", "");
    validWords.put("light", "");
    validWords.put("like", "");
    validWords.put("likely", "");
    validWords.put("line", "");
    validWords.put("little", "");
    validWords.put("living", "");
    validWords.put("loans", "");
    validWords.put("local", "");
    validWords.put("London", "");
    validWords.put("long", "");
    validWords.put("look", "");
    validWords.put("looked", "");
    validWords.put("looking", "");
    validWords.put("Lord", "");
    validWords.put("loss", "");
    validWords.put("love", "");
    validWords.put("lower", "");
    validWords.put("ltd", "");
    validWords.put("made", "");
    validWords.put("main", "");
    validWords.put("major", "");
    validWords.put("make", "");
    validWords.put("maker", "");
    validWords.put("making", "");
    validWords.put("man", "");
    validWords.put("management", "");
    validWords.put("many", "");
    validWords.put("market", "");
    validWords.put("markets", "");
    validWords.put("matter", "");
    validWords.put("may", "");
    validWords.put("me", "");
    validWords.put("mean", "");
    validWords.put("means", "");
    validWords.put("meeting", "");
    validWords.put("members", "");
    validWords.put("men", "");
    validWords.put("might", "");
    validWords.put("million", "");
    validWords.put("mind", "");
    validWords.put("miss", "");
    validWords.put("modern", "");
    validWords.put("moment", "");
    validWords.put("money", "");
    validWords.put("monitor", "");
    validWords.put("month", "");
    validWords.put("months", "");
    validWords.put("more", "");
    validWords.put("morning", "");
    validWords.put("most", "");
    validWords.put("mother", "");
    validWords.put("move", "");
    validWords.put("mr", "");
    validWords.put("mrs", "");
    validWords.put("ms", "");
    validWords.put("much", "");
    validWords.put("music", "");
    validWords.put("must", "");
    validWords.put("my", "");
    validWords.put("name", "");
    validWords.put("named", "");
    validWords.put("national", "");
    validWords.put("near", "");
    validWords.put("necessary", "");
    validWords.put("need", "");
    validWords.put("net", "");
    validWords.put("never", "");
    validWords.put("new", "");
    validWords.put("news", "");
    validWords.put("next", "");
    validWords.put("night", "");
    validWords.put("no", "");
    validWords.put("nor", "");
    validWords.put("not", "");
    validWords.put("notes", "");
    validWords.put("nothing", "");
    validWords.put("now", "");
    validWords.put("number", "");
    validWords.put("oct", "");
    validWords.put("october", "");
    validWords.put("of", "");
    validWords.put("off", "");
    validWords.put("offer", "");
    validWords.put("offering", "");
    validWords.put("office", "");
    validWords.put("officer", "");
    validWords.put("official", "");
    validWords.put("officials", "");
    validWords.put("often", "");
    validWords.put("oil", "");
    validWords.put("old", "");
    validWords.put("on", "");
    validWords.put("once", "");
    validWords.put("one", "");
    validWords.put("only", "");
    validWords.put("open", "");
    validWords.put("operating", "");
    validWords.put("operations", "");
    validWords.put("or", "");
    validWords.put("order", "");
    validWords.put("other", "");
    validWords.put("others", "");
    validWords.put("our", "");
    validWords.put("out", "");
    validWords.put("outside", "");
    validWords.put("over", "");
    validWords.put("own", "");
    validWords.put("own", "");
    validWords.put("part", "");
    validWords.put("particular", "");
    validWords.put("particularly", "");
    validWords.put("party", "");
    validWords.put("past", "");
    validWords.put("pay", "");
    validWords.put("people", "");
    validWords.put("per", "");
    validWords.put("perhaps", "");
    validWords.put("period", "");
    validWords.put("place", "");
    validWords.put("plan", "");
    validWords.put("plans", "");
    validWords.put("plant", "");
    validWords.put("point", "");
    validWords.put("points", "");
    validWords.put("policy", "");
    validWords.put("political", "");
    validWords.put("position", "");
    validWords.put("possible", "");
    validWords.put("power", "");
    validWords.put("present", "");
    validWords.put("president", "");
    validWords.put("price", "");
    validWords.put("prices", "");
    validWords.put("probably", "");
    validWords.put("problem", "");
    validWords.put("problems", "");
    validWords.put("product", "");
    validWords.put("production", "");
    validWords.put("products", "");
    validWords.put("profit", "");
    validWords.put("program", "");
    validWords.put("programming", "");
    validWords.put("proposed", "");
    validWords.put("public", "");
    validWords.put("purchase", "");
    validWords.put("put", "");
    validWords.put("quarter", "");
    validWords.put("question", "");
    validWords.put("quite", "");
    validWords.put("rate", "");
    validWords.put("rates", "");
    validWords.put("rather", "");
    validWords.put("read", "");
    validWords.put("real", "");
    validWords.put("really", "");
    validWords.put("reason", "");
    validWords.put("recent", "");
    validWords.put("recently", "");
    validWords.put("record", "");
    validWords.put("report", "");
    validWords.put("reported", "");
    validWords.put("research", "");
    validWords.put("result", "");
    validWords.put("results", "");
    validWords.put("revenue", "");
    validWords.put("right", "");
    validWords.put("rise", "");
    validWords.put("robert", "");
    validWords.put("room", "");
    validWords.put("rose", "");
    validWords.put("round", "");
    validWords.put("said", "");
    validWords.put("sale", "");
    validWords.put("sales", "");
    validWords.put("same", "");
    validWords.put("saw", "");
    validWords.put("say", "");
    validWords.put("says", "");
    validWords.put("school", "");
    validWords.put("second", "");
    validWords.put("securities", "");
    validWords.put("see", "");
    validWords.put("seem", "");
    validWords.put("seemed", "");
    validWords.put("seems", "");
    validWords.put("seen", "");
    validWords.put("sell", "");
    validWords.put("selling", "");
    validWords.put("senior", "");
    validWords.put("sense", "");
    validWords.put("sept", "");
    validWords.put("server", "");
    validWords.put("service", "");
    validWords.put("services", "");
    validWords.put("set", "");
    validWords.put("several", "");
    validWords.put("shall", "");
    validWords.put("share", "");
    validWords.put("shares", "");
    validWords.put("she", "");
    validWords.put("short", "");
    validWords.put("should", "");
    validWords.put("show", "");
    validWords.put("shown", "");
    validWords.put("side", "");
    validWords.put("since", "");
    validWords.put("sir", "");
    validWords.put("six", "");
    validWords.put("small", "");
    validWords.put("so", "");
    validWords.put("social", "");
    validWords.put("society", "");
    validWords.put("sold", "");
    validWords.put("some", "");
    validWords.put("something", "");
    validWords.put("sometimes", "");
    validWords.put("soon", "");
    validWords.put("source", "");
    validWords.put("special", "");
    validWords.put("spokesman", "");
    validWords.put("stage", "");
    validWords.put("stake", "");
    validWords.put("state", "");
    validWords.put("still", "");
    validWords.put("stock", "");
    validWords.put("stocks", "");
    validWords.put("story", "");
    validWords.put("strong", "");
    validWords.put("such", "");
    validWords.put("support", "");
    validWords.put("sure", "");
    validWords.put("system", "");
    validWords.put("table", "");
    validWords.put("take", "");
    validWords.put("taken", "");
    validWords.put("takeover", "");
    validWords.put("taking", "");
    validWords.put("talk", "");
    validWords.put("tax", "");
    validWords.put("tell", "");
    validWords.put("terms", "");
    validWords.put("text", "");
    validWords.put("than", "");
    validWords.put("that", "");
    validWords.put("the", "");
    validWords.put("their", "");
    validWords.put("them", "");
    validWords.put("themselves", "");
    validWords.put("then", "");
    validWords.put("there", "");
    validWords.put("therefore", "");
    validWords.put("these", "");
    validWords.put("they", "");
    validWords.put("thing", "");
    validWords.put("things", "");
    validWords.put("think", "");
    validWords.put("third", "");
    validWords.put("this", "");
    validWords.put("those", "");
    validWords.put("though", "");
    validWords.put("thought", "");
    validWords.put("three", "");
    validWords.put("through", "");
    validWords.put("thus", "");
    validWords.put("time", "");
    validWords.put("times", "");
    validWords.put("to", "");
    validWords.put("today", "");
    validWords.put("together", "");
    validWords.put("told", "");
    validWords.put("too", "");
    validWords.put("took", "");
    validWords.put("top", "");
    validWords.put("total", "");
    validWords.put("towards", "");
    validWords.put("town", "");
    validWords.put("trade", "");
    validWords.put("trading", "");
    validWords.put("true", "");
    validWords.put("turn", "");
    validWords.put("turned", "");
    validWords.put("two", "");
    validWords.put("type", "");
    validWords.put("under", "");
    validWords.put("unit", "");
    validWords.put("until", "");
    validWords.put("up", "");
    validWords.put("upon", "");
    validWords.put("us", "");
    validWords.put("use", "");
    validWords.put("used", "");
    validWords.put("usually", "");
    validWords.put("value", "");
    validWords.put("very", "");
    validWords.put("vice", "");
    validWords.put("view", "");
    validWords.put("voice", "");
    validWords.put("wall", "");
    validWords.put("want", "");
    validWords.put("wanted", "");
    validWords.put("war", "");
    validWords.put("was", "");
    validWords.put("washington", "");
    validWords.put("water", "");
    validWords.put("way", "");
    validWords.put("we", "");
    validWords.put("week", "");
    validWords.put("weeks", "");
    validWords.put("well", "");
    validWords.put("went", "");
    validWords.put("were", "");
    validWords.put("west", "");
    validWords.put("what", "");
    validWords.put("when", "");
    validWords.put("where", "");
    validWords.put("whether", "");
    validWords.put("which", "");
    validWords.put("while", "");
    validWords.put("white", "");
    validWords.put("who", "");
    validWords.put("whole", "");
    validWords.put("whom", "");
    validWords.put("whose", "");
    validWords.put("why", "");
    validWords.put("wife", "");
    validWords.put("will", "");
    validWords.put("with", "");
    validWords.put("within", "");
    validWords.put("without", "");
    validWords.put("without", "");
    validWords.put("woman", "");
    validWords.put("word", "");
    validWords.put("words", "");
    validWords.put("work", "");
    validWords.put("working", "");
    validWords.put("world", "");
    validWords.put("would", "");
    validWords.put("year", "");
    validWords.put("years", "");
    validWords.put("yen", "");
    validWords.put("yes", "");
    validWords.put("yesterday", "");
    validWords.put("yet", "");
    validWords.put("yield", "");
    validWords.put("york", "");
    validWords.put("you", "");
    validWords.put("young", "");
    validWords.put("your", "");
    validWords.put("yours", "");
  }
}
