package org.dratedor.mail;

import dalviro.mailer.FolderItem;
import dalviro.mailer.NoteList;
import dalviro.mailer.jstreet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dratedor.MailerFrame;
import org.dratedor.io.PBMDataInputStream;
import org.dratedor.util.FileUtil;
import org.dratedor.util.Numbers;
import org.dratedor.util.TokenizeFile;

/**
a class to define methods to manage Bayesian statistics for junk mail filtering purposes
 */
public class BayesianFilter {
  /** log4j logger */
  private static Logger log = Logger.getLogger(BayesianFilter.class.getName());

  /**
  BAD constant to mark a bad (spam) message during processing.
   */
  public static final boolean BAD = false;
  /**
  CASE_SENSITIVE constant to control the case sensitivity of stored tokens.
   */
  public static final boolean CASE_SENSITIVE = true;
  /**
  DECODED_MESSAGES constant to control the source of tokenized messages.
   */
  public static final boolean DECODED_MESSAGES = true;
  /**
  GOOD constant to mark a good (not spam) message during processing.
   */
  public static final boolean GOOD = true;
  /**
  NOT_CASE_SENSITIVE constant to control the case sensitivity of stored tokens.
   */
  public static final boolean NOT_CASE_SENSITIVE = false;
  /**
  RAW_MESSAGES  constant to control the source of tokenized messages.
   */
  public static final boolean RAW_MESSAGES = false;
  /**
  indicator for runtime behavior
   */
  private static boolean runningAsMain = false;

  /**
  ADD constant to control the processing mode of processFile() for Bayesian token storage.
   */
  public static final int ADD = 0;
  /**
  CHANGE constant to control the processing mode of processFile() for Bayesian token storage.
   */
  public static final int CHANGE = 1;
  /**
  REMOVE  constant to control the processing mode of processFile() for Bayesian token storage.
   */
  public static final int REMOVE = 2;

  /**
  the buffer size for corpus file reading and writing
   */
  private static final int BAYESIAN_BUFFER_SIZE = 65536;
  /**
  identification marker for corpus serialization file
   */
  private static final short BAYESIAN_FILE_MARKER = -17684;
  /**
  the version of the corpus serialization file
   */
  private static final short BAYESIAN_FILE_VERSION = 2;
  /**
  the maximum allowed length for token
   */
  private static final short MAX_TOKEN_LEN = 255;
  /**
  the default file name for the message corpus serialization file
   */
  private static final String BAYESIAN_CORPUS_FILE_NAME = "BAYESIAN.DAT";
  /**
  the "to be replaced" Bayesian properties filename extension
   */
  private static final String NEW_EXT = ".NEW";

  /** internal variable - the corpus file */
  private File corpus;
  /** internal variable - the Bayesian statistics keyed by token */
  private Hashtable tokens = new Hashtable();
  /** internal variable - the most interesting tokens of the most recently analyzed email */
  private Vector top15 = new Vector(16);

  /** internal variable - defines what type of Message should be used in processing */
  private boolean messageType = DECODED_MESSAGES;
  /** internal variable - determines if the stored tokens should be case sensitive */
  private boolean caseSensitive = NOT_CASE_SENSITIVE;
  /** internal variable - the minimum bad "spam" cut-off value */
  private double minSpamValue = 0.6d;
  /** internal variable - the number of bad emails */
  private int badEmails;
  /** internal variable - the number of good emails */
  private int goodEmails;
  /** internal variable - the maximum read size */
  private int maxReadSize;
  /** internal variable (set at time of object creation) - the largest acceptable token size */
  private short maxBound;
  /** internal variable (set at time of object creation) - the smallest acceptable token size */
  private short minBound;


  /**
  create an empty "do-nothing" Bayesian object.
   */
  public BayesianFilter() {
  }


  /**
  create a default (i.e. case insensitive, DECODED_MESSAGES, and no token length restrictions) Bayesian object, with the specified corpus file.
   */
  public BayesianFilter(File corpus) {
    this.corpus = corpus;
  }

  /**
  create a partially defaulted Bayesian object, with the specified message type, case sensitivity setting, and lower and upper token length bounds.
   */
  public BayesianFilter(boolean messageType, boolean caseSensitive, int min, int max) {
    // No corpus file is set. store(MailerFrame) writes to the corpus field, which stays null until
    // load(File) sets it.
    this(null, messageType, caseSensitive, min, max);
  }

  /**
  create a Bayesian object, with the specified corpus file, message type, case sensitivity setting, and token length restrictions.
  @param min   the smallest acceptable token size
  @param max   the largest acceptable token size
   */
  public BayesianFilter(File corpus, boolean messageType, boolean caseSensitive, int min, int max) {
    this.corpus = corpus;

    this.messageType = messageType;
    this.caseSensitive = caseSensitive;
        // minBound is raised to 0 and maxBound capped at Short.MAX_VALUE before narrowing to
        // short; a max of 40000 becomes 32767.
        minBound = (short)Math.max(0, min);
        maxBound = (short)Math.min(max, Short.MAX_VALUE);
  }

  /**
  add the specified token to the bad Bayesian table
   */
  private void addBad(String token) {
    token = preProcess(token);
    Bayesian bayes = (Bayesian)tokens.get(token);
    if (bayes == null) {
      tokens.put(token, new Bayesian(BAD));
    }
    else
      bayes.incrementBad();
  }


  /**
  add the specified token to the good Bayesian table
   */
  private void addGood(String token) {
    token = preProcess(token);
    Bayesian bayes = (Bayesian)tokens.get(token);
    if (bayes == null) {
      tokens.put(token, new Bayesian(GOOD));
    }
    else
      bayes.incrementGood();
  }


  /**
  iterate over the saved bayesian tokens by calling the callback methods of the IBayesianIterator interface
  @param iter   an object that that implements the Bayesian callback methods
   */
  public void iterateKeys(IBayesianIterator iter) {
    // When bayesianStart returns false nothing else is called, not even bayesianEnd.
    if (iter.bayesianStart(tokens.size(), badEmails, goodEmails, minBound, maxBound, caseSensitive)) {
      int count = 0;
      for (Enumeration my_enum = tokens.keys(); my_enum.hasMoreElements();) {
        String token = (String)my_enum.nextElement();
        Bayesian bayes = (Bayesian)tokens.get(token);
        
        // Returning false from bayesianNext stops the walk, and count then holds only the tokens
        // accepted before it. The order follows Hashtable enumeration and is unspecified.
        if (iter.bayesianNext(token, bayes.getProbability(badEmails, goodEmails), bayes))
          ++count;
        else
          break;
      }
      iter.bayesianEnd(count);
    }
  }

  /**
  report the extremes of the stored token statistics (printed only when running as main)
   */
  public void analyze() {
    // ADD is 0 and serves here, as throughout the class, as a plain zero for counters and indexes.
    int equallyBad = ADD;
    int equallyBaddest = ADD;
    int equallyBest = ADD;
    int equallyGood = ADD;
    int mostBad = ADD;
    int mostGood = ADD;
    // The extremes start at 0.99 and 0.01, so a token must be more extreme than those to be named;
    // if none is, best or baddest stays empty.
    double minProb = 0.99d;
    double maxProb = 0.01d;
    String baddest = "";
    String best = "";
    String firstBad = "";
    String firstGood = "";
    
    for (Enumeration keys = tokens.keys(); keys.hasMoreElements();) {
      String token = (String)keys.nextElement();
      Bayesian bayes = (Bayesian)tokens.get(token);
      
      // Ignored tokens count toward neither the frequency nor the probability extremes.
      if (bayes.isIgnored())
        continue;
      
      int bad = bayes.getBad();
      int good = bayes.getGood();
      double prob = bayes.getProbability(badEmails, goodEmails);

      if (bad > mostBad) {
        firstBad = token;
        mostBad = bad;
        // The "equally" counters count other tokens tying the current leader and restart when a
        // new leader appears.
        equallyBad = ADD;
      }
      else if (bad == mostBad)
        equallyBad++;
      
      if (good > mostGood) {
        firstGood = token;
        mostGood = good;
        equallyGood = ADD;
      }
      else if (good == mostGood)
        equallyGood++;
      
      // Tokens scoring below 0.005 still count for frequency but are left out of the probability
      // extremes.
      if (prob < 0.005d)
        continue;
      
      if (prob > maxProb) {
        baddest = token;
        maxProb = prob;
        equallyBaddest = ADD;
      }
      else if (prob == maxProb)
        equallyBaddest++;
      
      if (prob < minProb) {
        best = token;
        minProb = prob;
        equallyBest = ADD;
      }
      else if (prob == minProb)
        equallyBest++;
    }
    if (runningAsMain) {
    System.out.println("Out of a sample of " + tokens.size() + " tokens from " + badEmails + " bad");
    System.out.println("emails and " + goodEmails + " good emails, the extremes are as follows:");
    System.out.println();
    System.out.println("Most frequent bad: " + firstBad + " (" + mostBad + ")" + " and " + equallyBad + " others.");
    System.out.println("Baddest: " + baddest + " (" + maxProb + ")" + " and " + equallyBaddest + " others.");
    System.out.println("Most frequent good: " + firstGood + " (" + mostGood + ")" + " and " + equallyGood + " others.");
    System.out.println("Best: " + best + " (" + minProb + ")" + " and " + equallyBest + " others.");
    }
  }

  
  public void checkFolderMessages(final MailerFrame parent) {
    final NoteList currentNotelist = parent.notelist;
    final FolderItem folderitem = jstreet.folderlist.getCurrent();
    final Message messages[] = currentNotelist.getSelectedItems();
    
    checkMessages(parent, folderitem, currentNotelist, messages);
  }
  

  /**
   * No frame, folder or list is passed, so classification runs with no status messages and no
   * display updates.
   */
  public void checkFilterMessages(Message messages[]) {
    checkMessages(null, null, null, messages);
  }
  

  private void checkMessages(final MailerFrame parent, final FolderItem folderitem, final NoteList notelist, final Message[] msgs) {
    if (msgs == null || msgs.length == ADD) {
      if (parent != null)
        parent.showStatus("No messages were selected for Bayesian processing.");
    }
    else if (msgs.length == 1) {
      // A single message is checked on the calling thread, with a status message and an immediate
      // display refresh.
      checkMessage(parent, msgs[ADD], true);
      if (folderitem != null) {
        folderitem.updateMessage(msgs[ADD]);
        notelist.repaint();
      }
    }
    else {
      // Several messages are checked on a background thread without per-message status. List
      // entries are refreshed one by one for fewer than 20 messages, else all at the end.
      new Thread("BayesianFilter.checkMessages thread") {
        @Override
        public void run() {
          if (parent != null)
            parent.showStatus("Checking " + msgs.length + " messages against the Bayesian message corpus.");
          
          for (int i = ADD; i < msgs.length; i++) {
            checkMessage(parent, msgs[i], false);
            if (folderitem != null && msgs.length < 20)
              folderitem.updateMessage(msgs[i]);
          }

          if (parent != null && folderitem == jstreet.folderlist.getCurrent() && msgs.length >= 20) {
            for (int i = ADD; i < msgs.length; i++)
              folderitem.updateMessage(msgs[i]);
          }

          if (parent != null)
            parent.showStatus(msgs.length + " messages checked against the Bayesian message corpus.");
        }
      }.start();
    }
  }
  

  /**
   * Messages already trained into either corpus keep their flag; only untrained ones get a spam or
   * not-spam flag from the current probabilities.
   */
  private void checkMessage(MailerFrame parent, Message msg, boolean logStatus) {
    if (msg.isBadCorpus()) {
      if (logStatus && parent != null)
        parent.showStatus("The " + msg.getFile().getPath() + " message file is in the Bayesian bad message corpus.");
    }
    else if (msg.isGoodCorpus()) {
      if (logStatus && parent != null)
        parent.showStatus("The " + msg.getFile().getPath() + " message file is in the Bayesian good message corpus.");
    }
    else {
      boolean flag = isEmailSpam(msg.getFile());

      if (flag)
        msg.setSpamCorpus();
      else
        msg.setNotSpamCorpus();

      if (logStatus && parent != null)
        parent.showStatus("Based on the Bayesian message corpus, the " + msg.getFile().getPath() + " message file is " + ((flag) ? "" : "un") + "likely to be spam.");
    }
  }
  

  /**
  move all tokens associated with the specified email file from the bad corpus to the good
  @param emailFile  the already formatted and stored email file
   */
  public boolean convertBadFileToGood(File emailFile) {
    // CHANGE moves one message count from bad to good and, per qualifying token occurrence, one
    // count from the bad side to the good. The file should already have been trained as bad for
    // the counts to stay consistent.
    return processFile(emailFile, GOOD, CHANGE);
  }
  

  /**
  move all tokens associated with the specified email file from the good corpus to the bad
  @param emailFile  the already formatted and stored email file
   */
  public boolean convertGoodFileToBad(File emailFile) {
    // This mirrors convertBadFileToGood; the file should already have been trained as good.
    return processFile(emailFile, BAD, CHANGE);
  }
  
  
  /**
  return the spam probability for the given email file.
   */
  public double computeSpamProbability(File emailFile) {
    // This stays -1 when the file cannot be opened or reading fails. isEmailSpam then treats the
    // message as not spam, because -1 never exceeds the cut-off.
    double combined = -1.0f;
    Hashtable hash = new Hashtable(15);
    // This is replaced on every call, so getMostInteresting reflects only the latest message.
    top15 = new Vector(16);

    TokenizeFile tf = null;
    try {
      tf = new TokenizeFile(emailFile, messageType, caseSensitive, minBound, maxBound, maxReadSize); 

      while (tf.hasMoreTokens()) {
        String token = tf.getNextToken();

        if (token != null) {
          // Token lengths are bounded exclusively. With bounds 2 and 28 only lengths 3 through 27
          // count, and a maxBound of 0 lifts the upper limit. processFile applies the same test,
          // so training and scoring see the same tokens.
          if (token.length() > minBound) {
            if ((maxBound == ADD) || (token.length() < maxBound)) {
              // Each distinct token is scored once per message; hash remembers tokens already
              // seen, so repeats do not enter top15 again.
              if (hash.get(token) == null) {
                Bayesian bayes = (Bayesian)tokens.get(token);
                // A token never seen in training, or one whose stored probability is not above
                // zero, is scored as 0.4, slightly on the good side of neutral.
                double prob = 0.4d;
                // Ignored tokens are skipped without being recorded in hash, so each later
                // occurrence is looked up and skipped again.
                if ((bayes != null) && bayes.isIgnored())
                  continue;

                if (bayes != null && (bayes.getProbability(badEmails, goodEmails) > 0.0f))
                  prob = bayes.getProbability(badEmails, goodEmails);
                // Interest is the distance from the neutral 0.5; 0.95 and 0.05 are equally
                // interesting at 0.45.
                double interesting = Math.abs(prob - 0.5d);
                BayesianToken bt = new BayesianToken(token, prob);

                // top15 is kept in ascending order of interest, so index 0 always holds the least
                // interesting token. The scan finds the first entry more interesting than the new
                // token and inserts before it, so a token tying an existing entry goes after it.
                boolean add = false;
                int i = ADD;
                if (top15.size() == ADD)
                  add = true;
                else {
                  BayesianToken btc = (BayesianToken)top15.elementAt(i);
                  // A token less interesting than every stored one is only taken while fewer than
                  // 15 are held.
                  if ((Math.abs(btc.getProbability() - 0.5d)) > interesting) {
                    if (top15.size() < 15)
                      add = true;
                  }
                  else {
                    while (!add && i < top15.size() - 1) {
                      i++;
                      btc = (BayesianToken)top15.elementAt(i);
                      if ((Math.abs(btc.getProbability() - 0.5d)) > interesting)
                        add = true;
                    }
                    // Nothing more interesting was found, so the new token goes at the end as the
                    // most interesting.
                    if (!add) {
                      i = top15.size();
                      add = true;
                    }
                  }
                }
                if (add) {
                  top15.insertElementAt(bt, i);
                  // Dropping index 0 discards the least interesting entry, so at most 15 tokens
                  // are kept.
                  if (top15.size() > 15)
                    top15.removeElementAt(ADD);
                }
                hash.put(token, bt);
              }
            }
          }
        }
      }

      // The result is product / (product + product of complements). Example: probabilities 0.9 and
      // 0.2 give 0.18 / (0.18 + 0.1 * 0.8) = 0.18 / 0.26, about 0.69. With no tokens both products
      // stay 1 and the result is 0.5.
      double product = 1.0f;
      double lambda = 1.0f;
      for (int i = ADD; i < top15.size(); i++) {
        BayesianToken bt = (BayesianToken)top15.elementAt(i);
        product *= bt.getProbability();
        lambda *= 1.0f - bt.getProbability();
      }
      combined = product / (product + lambda);
    }
    catch (FileNotFoundException e) {}
    catch (IOException x) {
      log.error("For " + emailFile.getPath() + ":", x);
    }
    finally {
      if (tf != null) {
        try {
          tf.close();
        }
        catch (IOException e) {}
      }
    }
    
    return combined;
  }



  /**
  returns the number of bad emails this bayesian record adheres to.
  @return          number of bad emails
   */
  public int getBadMessageCount() {
    return badEmails;
  }

  /**
  returns the number of good emails this bayesian record adheres to.
  @return          number of good emails
   */
  public int getGoodMessageCount() {
    return goodEmails;
  }

  
  /**
  returns the (up to) 15 most interesting and significant tokens for the most recently analyzed email.
   */
  public BayesianToken[] getMostInteresting() {
    BayesianToken[] top = new BayesianToken[top15.size()];
    top15.copyInto(top);
    
    return top;
  }


  /**
  calculates and returns the probability that a given token represents a junk email
  @return          the probability, or 0 for an unknown or ignored token
   */
  public double getProbability(String token) {
    // The token is lowercased first unless the filter is case-sensitive, matching how addBad and
    // addGood key the table.
    token = preProcess(token);
    Bayesian bayes = (Bayesian)tokens.get(token);
    
    // An unknown or ignored token yields 0 here, not the 0.4 used when scoring a message.
    return ((bayes != null && !bayes.isIgnored()) ? bayes.getProbability(badEmails, goodEmails) : 0.0f);
  }

  
  /**
  return the spam value above which it is more likely than not that a message would be considered spam.
   */
  public double getSpamCutoffValue() {
    return minSpamValue;
  }
  

  public boolean isEmailSpam(File emailFile) {
    double spam = computeSpamProbability(emailFile);
    
    // The test is strictly above the cut-off, 0.6 by default, so a message scoring exactly 0.6 is
    // not spam.
    return (spam > minSpamValue);
  }
  
  
  public static BayesianFilter load(jstreet parent) {
    BayesianFilter bayesian = null;

    File corpus = new File(jstreet.getAccountDir(), BAYESIAN_CORPUS_FILE_NAME);
    
    // store writes to the NEW_EXT file before replacing the corpus, so recovery runs before the
    // existence check below.
    FileUtil.recoverBackup(corpus, NEW_EXT);

    if (corpus.exists()) {
      parent.showStatus("Loading the Bayesian message corpus.");
      bayesian = new BayesianFilter(corpus);
      int count = bayesian.load(corpus);
      parent.showStatus("The current Bayesian message corpus has been loaded (" + count + " tokens).");
    }
    else {
      // A new corpus uses decoded messages, case-insensitive tokens and bounds 2 and 28, which
      // admit lengths 3 to 27. It is written out at once so the file exists on the next start.
      bayesian = new BayesianFilter(corpus, BayesianFilter.DECODED_MESSAGES, BayesianFilter.NOT_CASE_SENSITIVE, 2, 28);
      bayesian.store(corpus);
      parent.showStatus("A new Bayesian message corpus was created.");
    }
    
    return bayesian;
  }
  

  /**
   * The binary format is tried first, and the file is re-read as text when the marker or version
   * does not match. Returns the number of tokens read from binary, or the number of record lines
   * read as text; a missing file gives 0.
   */
  public int load(File propFile) {
    int counter = ADD;
    corpus = propFile;

    PBMDataInputStream in = null;

    try {
      in = new PBMDataInputStream(new BufferedInputStream(new FileInputStream(propFile), BAYESIAN_BUFFER_SIZE));
      
      // The binary layout, as written by store(File), is: marker, version, case flag, min and max
      // bound as shorts, and bad and good message counts as ints. Then come records of token
      // (UTF), bad count and good count (shorts), ended by an empty token.
      short marker = in.readShort();
      short version = in.readShort();
      
      if (marker == BAYESIAN_FILE_MARKER && version == BAYESIAN_FILE_VERSION) {
        caseSensitive = in.readBoolean();
        minBound = in.readShort();
        maxBound = in.readShort();

        // Message counts are added to the current totals, while each token entry replaces any
        // entry with the same key.
        badEmails += in.readInt();
        goodEmails += in.readInt();
        
        // available() also ends the loop at the end of the data, in case the empty end token is
        // absent.
        while ((in.available() > 0)) {
          String token = in.readUTF();
          // an empty token marks the end of the token list
          if (token.length() == 0)
            break;
          
          short bad = in.readShort();
          short good = in.readShort();

          Bayesian bayes = new Bayesian(bad, good);

          tokens.put(token, bayes);

          counter++;
        }
      }
      else
        counter = -1;
    }
    catch (FileNotFoundException e) { }
    catch (IOException x) {
      log.error("For " + propFile.getPath() + ":", x);
      // Only a failure before the first token sends the file to the text reader below; a later
      // failure keeps the tokens already read.
      if (counter == ADD)
        counter = -1;
    }
    finally {
      if (in != null) {
        try {
          in.close();
        }
        catch (IOException e) {}
      }
    }
    
    // fall back to the text format: settings lines, then "token,bad,good;" records
    if (counter == -1) {
      counter = ADD;
      
      BufferedReader reader = null;

      try {
        reader = new BufferedReader(new FileReader(propFile), BAYESIAN_BUFFER_SIZE);

        String s;
        // The text layout is five lines holding the case flag, min bound, max bound, bad count and
        // good count. Then come lines of records in the form token,bad,good; with any number of
        // records per line.
        s = reader.readLine();
        if (s != null)
          caseSensitive = Boolean.valueOf(s).booleanValue();

        s = reader.readLine();
        if (s != null)
          minBound = (short)Numbers.intValue(s);

        s = reader.readLine();
        if (s != null)
          maxBound = (short)Numbers.intValue(s);

        s = reader.readLine();
        if (s != null)
          badEmails += Numbers.intValue(s);

        s = reader.readLine();
        if (s != null)
          goodEmails += Numbers.intValue(s);
        
        s = reader.readLine();
        while (s != null) {
          String token;
          int nextPos;
          int recordPos = ADD;
          // Example: "free,12,3;cash,4,0;" yields free with 12 bad and 3 good, and cash with 4 bad
          // and 0 good. A record with no comma before its semicolon, or one starting with a comma,
          // is skipped. A record with a single comma is stored with both counts 0, and text after
          // the last semicolon is ignored.
          for (nextPos = s.indexOf(';'); nextPos != -1; nextPos = s.indexOf(';', recordPos)) {
            int tokenPos = s.indexOf(',', recordPos);
            if (tokenPos > recordPos && tokenPos < nextPos) {
              token = s.substring(recordPos, tokenPos);
              
              short bad = ADD;
              short good = ADD;

              int commaPos = s.indexOf(',', tokenPos + 1);
              if (commaPos > tokenPos && commaPos < nextPos) {
                bad = Numbers.shortValue(s.substring(tokenPos + 1, commaPos));
                good = Numbers.shortValue(s.substring(commaPos + 1, nextPos));
              }
              Bayesian bayes = new Bayesian(bad, good);
              tokens.put(token, bayes);
            }
            
            recordPos = nextPos + 1;
          }
          
          s = reader.readLine();
          // In the text format the counter counts record lines, not tokens.
          counter++;
        }
      }
      catch (FileNotFoundException e) { }
      catch (IOException x) {
        log.error("For " + propFile.getPath() + ":", x);
      }
      finally {
        if (reader != null) {
          try {
            reader.close();
          }
          catch (IOException e) {}
        }
      }
    }
    
    return counter;
  }
  
  
  /**
  processes the selected messages for removal from the Bayesian good message corpus and addition to the bad.
   */
  public void markAsBad(final MailerFrame parent) {
    final NoteList currentNotelist = parent.notelist;
    // folderitem is used below without a null check, so a folder must be current.
    final FolderItem folderitem = jstreet.folderlist.getCurrent();
    final Message messages[] = currentNotelist.getSelectedItems();
    
    if (messages == null || messages.length == ADD) {
      parent.showStatus("No messages were selected for Bayesian processing.");
    }
    else if (messages.length == 1) {
      // A single message is handled on the calling thread and the corpus is stored at once.
      markAsBadMsg(parent, messages[ADD], true);
      folderitem.updateMessage(messages[ADD]);
      currentNotelist.repaint();
      store(parent);
    }
    else {
      // Several messages are handled on a background thread and the corpus is stored once at the
      // end.
      new Thread("BayesianFilter.markAsBad thread") {
        @Override
        public void run() {
          parent.showStatus("Processing " + messages.length + " messages for the Bayesian bad message corpus.");
          
          for (int i = ADD; i < messages.length; i++) {
            markAsBadMsg(parent, messages[i], false);
            if (messages.length < 20)
              folderitem.updateMessage(messages[i]);
          }

          if (folderitem == jstreet.folderlist.getCurrent() && messages.length >= 20) {
            for (int i = ADD; i < messages.length; i++)
              folderitem.updateMessage(messages[i]);
          }
          
          store(parent);
          parent.showStatus(messages.length + " messages processed for the Bayesian bad message corpus.");
        }
      }.start();
    }
  }


  /**
   * A message already in the bad corpus is left alone, a good one is converted, and any other is
   * added. The flag is set whether or not the file could be read.
   */
  private void markAsBadMsg(MailerFrame parent, Message msg, boolean logStatus) {
    if (msg.isBadCorpus()) {
      if (logStatus)
        parent.showStatus("The " + msg.getFile().getPath() + " message file is already in the Bayesian bad message corpus.");
    }
    else if (msg.isGoodCorpus()) {
      convertGoodFileToBad(msg.getFile());
      msg.setBadCorpus();
      if (logStatus)
        parent.showStatus("Converted the " + msg.getFile().getPath() + " message file from the Bayesian good message corpus to the bad.");
    }
    else {
      processBadFile(msg.getFile());
      msg.setBadCorpus();
      if (logStatus)
        parent.showStatus("Added the " + msg.getFile().getPath() + " message file to the Bayesian bad message corpus.");
    }
  }


  /**
  processes the selected messages for removal from the Bayesian bad message corpus and addition to the good.
   */
  public void markAsGood(final MailerFrame parent) {
    final NoteList currentNotelist = parent.notelist;
    final FolderItem folderitem = jstreet.folderlist.getCurrent();
    final Message messages[] = currentNotelist.getSelectedItems();

    if (messages == null || messages.length == ADD) {
      parent.showStatus("No messages were selected for Bayesian processing.");
    }
    else if (messages.length == 1) {
      markAsGoodMsg(parent, messages[ADD], true);
      folderitem.updateMessage(messages[ADD]);
      currentNotelist.repaint();
      store(parent);
    }
    else {
      new Thread("BayesianFilter.markAsGood thread") {
        @Override
        public void run() {
          parent.showStatus("Processing " + messages.length + " messages for the Bayesian good message corpus.");
          
          for (int i = ADD; i < messages.length; i++) {
            markAsGoodMsg(parent, messages[i], false);
            if (messages.length < 20)
              folderitem.updateMessage(messages[i]);
          }

          if (folderitem == jstreet.folderlist.getCurrent() && messages.length >= 20) {
            for (int i = ADD; i < messages.length; i++)
              folderitem.updateMessage(messages[i]);
          }
          
          store(parent);
          parent.showStatus(messages.length + " messages processed for the Bayesian good message corpus.");
        }
      }.start();
    }
  }


  /**
   * A bad message is converted, one already in the good corpus is left alone, and any other is
   * added.
   */
  private void markAsGoodMsg(MailerFrame parent, Message msg, boolean logStatus) {
    if (msg.isBadCorpus()) {
      convertBadFileToGood(msg.getFile());
      msg.setGoodCorpus();
      if (logStatus)
        parent.showStatus("Converted the " + msg.getFile().getPath() + " message file from the Bayesian bad message corpus to the good.");
    }
    else if (msg.isGoodCorpus()) {
      if (logStatus)
        parent.showStatus("The " + msg.getFile().getPath() + " message file is already in the Bayesian good message corpus.");
    }
    else {
      processGoodFile(msg.getFile());
      msg.setGoodCorpus();
      if (logStatus)
        parent.showStatus("Added the " + msg.getFile().getPath() + " message file to the Bayesian good message corpus.");
    }
  }

  
  /**
   * With case sensitivity off, tokens are lowercased by String.toLowerCase(), which follows the
   * default locale.
   */
  public String preProcess(String token) {
    if (!caseSensitive)
      token = token.toLowerCase();

    return token;
  }
  
  
  /**
  add all tokens associated with the specified email file to the bad corpus
  @param emailFile  the already formatted and stored email file
   */
  public boolean processBadFile(File emailFile) {
    return processFile(emailFile, BAD, ADD);
  }
  

  /**
  add all tokens associated with the specified email file to the good corpus
  @param emailFile  the already formatted and stored email file
   */
  public boolean processGoodFile(File emailFile) {
    return processFile(emailFile, GOOD, ADD);
  }
  
  
  /**
   * good selects the side (GOOD or BAD) and process selects ADD, CHANGE or REMOVE. Message counts
   * change once per file, before any token is read, and success is true only when the whole file
   * was tokenized.
   */
  private boolean processFile(File emailFile, boolean good, int process) {
    boolean success = false;
    
    TokenizeFile tf = null;

    try {
      tf = new TokenizeFile(emailFile, messageType, caseSensitive, minBound, maxBound, maxReadSize);

      if (process == CHANGE) {
        if (good) {
          badEmails--;
          goodEmails++;
        }
        else {
          badEmails++;
          goodEmails--;
        }
      }
      else if (process == REMOVE) {
        if (good) {
          goodEmails--;
        }
        else {
          badEmails--;
        }
      }
      else {
        if (good) {
          goodEmails++;
        }
        else {
          badEmails++;
        }
      }

      // Unlike scoring, every occurrence is counted, not each distinct token once.
      while (tf.hasMoreTokens()) {
        String token = tf.getNextToken();
          
        if (token != null) {
          if (token.length() > minBound) {
            if ((maxBound == ADD) || (token.length() < maxBound)) {
              // For CHANGE the opposite side is decremented before this side is incremented.
              if (process == CHANGE) {
                if (good)
                  removeBad(token);
                else
                  removeGood(token);
              }
              else if (process == REMOVE) {
                if (good)
                  removeGood(token);
                else
                  removeBad(token);
              }
              if (process != REMOVE) {
                if (good)
                  addGood(token);
                else
                  addBad(token);
              }
            }
          }
        }
      }
      success = true;
    }
    catch (FileNotFoundException e) {}
    catch (IOException x) {
      log.error("For " + emailFile.getPath() + ":", x);
    }
    finally {
      if (tf != null) {
        try {
          tf.close();
        }
        catch (IOException e) {}
      }
    }

    return success;
  }
  

  /**
  completely removes the specified token from this Bayesian record.
  @param token  the token to remove
   */
  public void removeToken(String token) {
    // The key is removed as given, without preProcess, so it must match the stored form.
    tokens.remove(token);
  }

  
  /**
  remove the specified token from the bad Bayesian table
   */
  private void removeBad(String token) {
    token = preProcess(token);
    Bayesian bayes = (Bayesian)tokens.get(token);
    
    // A token with no entry is left alone; an entry is dropped once both of its counts reach zero.
    if (bayes != null) {
      bayes.decrementBad();
      if (bayes.getBad() == ADD && bayes.getGood() == ADD)
        tokens.remove(token);
    }
  }

  
  /**
  remove all tokens associated with the specified email file from the bad corpus
  @param emailFile  the already formatted and stored email file
   */
  public boolean removeBadFile(File emailFile) {
    return processFile(emailFile, BAD, REMOVE);
  }
  

  /**
  remove the specified token from the good Bayesian table
   */
  private void removeGood(String token) {
    token = preProcess(token);
    Bayesian bayes = (Bayesian)tokens.get(token);
    
    if (bayes != null) {
      bayes.decrementGood();
      if (bayes.getBad() == ADD && bayes.getGood() == ADD)
        tokens.remove(token);
    }
  }

  
  /**
  remove all tokens associated with the specified email file from the good corpus
  @param emailFile  the already formatted and stored email file
   */
  public boolean removeGoodFile(File emailFile) {
    return processFile(emailFile, GOOD, REMOVE);
  }

  
  /**
  set the maximum message size to process for Bayesian corpus additions
   */
  public void setMaxReadSize(int maxSize) {
    this.maxReadSize = maxSize;
  }
  

  public void store(MailerFrame parent) {
    parent.showStatus("Storing the current Bayesian message corpus.");
    int count = store(corpus);
    parent.showStatus("The current Bayesian message corpus has been stored (" + count + " tokens).");
  }
  

  public int store(File propFile) {
    Enumeration i = tokens.keys();

    // Data go to the NEW_EXT file first; the live corpus is deleted and replaced by it only in
    // finally, after the stream is closed.
    File newFile = FileUtil.getBackup(propFile, NEW_EXT);
    DataOutputStream out = null;
    
    int counter = ADD;
    boolean written = false;
    try
    {
      out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(newFile), BAYESIAN_BUFFER_SIZE));
      
      out.writeShort(BAYESIAN_FILE_MARKER);
      out.writeShort(BAYESIAN_FILE_VERSION);
      
      out.writeBoolean(caseSensitive);
      
      out.writeShort(minBound);
      out.writeShort(maxBound);
      
      out.writeInt(badEmails);
      out.writeInt(goodEmails);
      
      while (i.hasMoreElements()) {
        String token = (String)i.nextElement();

        Bayesian bayes = (Bayesian)tokens.get(token);

        out.writeUTF(token);
        // writeShort keeps only the low 16 bits, so counts must stay within short range to read
        // back unchanged.
        out.writeShort(bayes.getBad());
        out.writeShort(bayes.getGood());

        counter++;
      }

      // The empty token ends the list, matching the end test in load(File).
      out.writeUTF("");
      written = true;
    }
    catch (FileNotFoundException e) { }
    catch (IOException x) {
      log.error("For " + propFile.getPath() + ":", x);
    }
    finally {
      if (out != null) {
        try {
          out.close();
          if (written) {
            propFile.delete();
            newFile.renameTo(propFile);
          }
          else
            newFile.delete();
        }
        catch (IOException e) {}
      }
    }

    return counter;
  }
  
  
  /**
  processes the selected messages for removal from both Bayesian message corpora.
   */
  public void unmarkMessages(final MailerFrame parent) {
    final NoteList currentNotelist = parent.notelist;
    final FolderItem folderitem = jstreet.folderlist.getCurrent();
    final Message messages[] = currentNotelist.getSelectedItems();
    
    if (messages == null || messages.length == ADD) {
      parent.showStatus("No messages were selected for Bayesian processing.");
    }
    else if (messages.length == 1) {
      unmarkMsg(parent, messages[ADD], true);
      folderitem.updateMessage(messages[ADD]);
      currentNotelist.repaint();
      store(parent);
    }
    else {
      new Thread("BayesianFilter.unmarkMessages thread") {
        @Override
        public void run() {
          parent.showStatus("Processing " + messages.length + " messages for removal from the Bayesian message corpus.");

          for (int i = ADD; i < messages.length; i++) {
            unmarkMsg(parent, messages[i], false);
            if (messages.length < 20)
            folderitem.updateMessage(messages[i]);
          }

          if (folderitem == jstreet.folderlist.getCurrent() && messages.length >= 20) {
            for (int i = ADD; i < messages.length; i++)
              folderitem.updateMessage(messages[i]);
          }
          
          store(parent);
          parent.showStatus(messages.length + " messages processed for removal from the Bayesian message corpus.");
        }
      }.start();
    }
  }


  /**
   * Spam and not-spam flags come only from checkMessage and were never trained, so clearing them
   * touches no counts.
   */
  private void unmarkMsg(MailerFrame parent, Message msg, boolean logStatus) {
    if (msg.isBadCorpus()) {
      removeBadFile(msg.getFile());
      msg.setUnknownCorpus();
      if (logStatus)
        parent.showStatus("Removed the " + msg.getFile().getPath() + " message file from the Bayesian bad message corpus.");
    }
    else if (msg.isGoodCorpus()) {
      removeGoodFile(msg.getFile());
      msg.setUnknownCorpus();
      if (logStatus)
        parent.showStatus("Removed the " + msg.getFile().getPath() + " message file from the Bayesian good message corpus.");
    }
    else if (msg.isSpamCorpus() || msg.isNotSpamCorpus()) {
      msg.setUnknownCorpus();
      if (logStatus)
        parent.showStatus("Removed the " + msg.getFile().getPath() + " message file from the Bayesian " + ((msg.isNotSpamCorpus()) ? "not" : "") + " spam message corpus.");
    }
  }


    /**
  a token together with its spam probability
   */
  private class BayesianToken {
    String token = null;
    double probability = 0.0f;

    /**
     * The probability is fixed when the token is scored, so later training does not change entries
     * already held in top15.
     */
    public BayesianToken(String token, double probability) {
      this.token = token;
      this.probability = probability;
    }

    /**
    returns the probability for this object.
    @return          probability
     */
    public double getProbability() {
      return probability;
    }

    /**
    returns the token for this object.
    @return          token
     */
    public String getToken() {
      return token;
    }
  }


  /**
  this "main" method is for command-line filter training.
   */
  public static void main(String arg[]) {
    System.out.println();
    System.out.println("net.netfang.util.BayesianFilter");
    System.out.println();
    System.out.println("Copyright 2002 by Acme Widgets, Inc.,");
    System.out.println("Anytown, Somestate, USA. All rights reserved.");

    // This enables the printed report in analyze().
    runningAsMain = true;
    BayesianFilter bf = new BayesianFilter();
    // The command-line tools work on the corpus file in the current directory.
    File propFile = new File(BAYESIAN_CORPUS_FILE_NAME);
    ArrayList subdirs = new ArrayList();
    
    // With one argument, "+" reports the extremes and anything else is looked up as a single
    // token.
    if (arg.length == 1) {
      bf.load(propFile);
      if (arg[0].equals("+"))
        bf.analyze();
      else
        System.out.println("Spam probability for " + arg[0] + " is " + bf.getProbability(arg[0]));
    }
    else if ((arg.length == 3 || arg.length == 2) && arg[0].equals("?")) {
      bf.load(propFile);

      File[] files = { new File("") };
      File dir = null;
      String filter = "";
      if (arg.length == 3) {
        dir = new File(arg[1]);
        files = dir.listFiles();
        filter = arg[2].toLowerCase();
      }
      else {
        files = new File[] { new File(arg[1]) };
      }

      for (int i = ADD; i < files.length; i++) {
        File emailFile = files[i];

        if (emailFile.isFile() && emailFile.canRead()) {
          if (arg.length == 2 || emailFile.getName().toLowerCase().endsWith(filter)) {
            double prob = bf.computeSpamProbability(emailFile);
            System.out.println("The spam probability for " + emailFile.getName() + " is " + prob);
            BayesianToken[] top = bf.getMostInteresting();
            // Per-token detail is printed only when a single file is named.
            if (dir == null) {
              for (int j = ADD; j < top.length; j++) {
                System.out.println("    " + j + ": " + top[j].getToken() + ", " + top[j].getProbability());
              }
            }
            if (prob > bf.getSpamCutoffValue())
              System.out.println("    Spam!");
            else
              System.out.println("    Not spam.");
          }
        }
      }
    }
    else if (arg.length == 3 && arg[0].equals("=")) {
      int min = Numbers.intValue(arg[1]);
      int max = Numbers.intValue(arg[2]);
      
      // "=" starts an empty corpus with the given bounds and writes it over any existing file.
      bf = new BayesianFilter(BayesianFilter.DECODED_MESSAGES, BayesianFilter.NOT_CASE_SENSITIVE, min, max);
      bf.store(propFile);
    }
    else if (arg.length == 2 || arg.length == 3 || arg.length == 4) {
      // Only the first letter of the code matters: b adds as bad, g as good, c converts bad to
      // good, h converts good to bad. Other letters train nothing, but the corpus is still stored.
      char work = arg[0].toLowerCase().charAt(ADD);
      // A trailing "+" walks subdirectories breadth-first, skipping any whose path contains
      // "trash" in any case.
      boolean recurse = (arg.length == 4 && arg[3].equals("+"));
      
      File[] files = { new File("") };
      File dir = null;
      String filter = "";
      if (arg.length == 3 || arg.length == 4) {
        dir = new File(arg[1]);
        files = dir.listFiles();
        filter = arg[2].toLowerCase();
      }
      else {
        files = new File[] { new File(arg[1]) };
      }

      bf.load(propFile);
      while (files != null) {
        System.out.println();
        if (dir != null)
          System.out.print(dir.getPath());

        for (int i = ADD; i < files.length; i++) {
          File emailFile = files[i];

          if (recurse && emailFile.isDirectory() && emailFile.getPath().toLowerCase().indexOf("trash") == -1) {
            subdirs.add(emailFile);
          }
          else if (emailFile.isFile() && emailFile.canRead()) {
            if (arg.length == 2 || emailFile.getName().toLowerCase().endsWith(filter)) {
              System.out.print('.');
              
              switch (work) {
                case 'b':
                  bf.processBadFile(emailFile);
                  break;
  
                case 'c':
                  bf.convertBadFileToGood(emailFile);
                  break;
  
                case 'g':
                  bf.processGoodFile(emailFile);
                  break;
  
                case 'h':
                  bf.convertGoodFileToBad(emailFile);
                  break;
              }
            }
          }
        }
        // The corpus is stored after each directory, so an interrupted run keeps the work from
        // earlier directories.
        bf.store(propFile);
        
        if (subdirs.size() == ADD)
          files = null;
        else {
          dir = (File)subdirs.remove(ADD);
          files = dir.listFiles();
          // An unreadable directory becomes an empty list so the walk goes on.
          if (files == null)
            files = new File[ADD];
        }
      }
    }
    else {
      System.out.println();
      System.out.println("Syntax and usage instructions:");
      System.out.println();
      System.out.println("java -jar filter.jar = {min} {max}");
      System.out.println("     Create " + BAYESIAN_CORPUS_FILE_NAME + " with the specified, non-inclusive token size range.");
      System.out.println("     This syntax is only needed if you don't want the default, which is to");
      System.out.println("     create " + BAYESIAN_CORPUS_FILE_NAME + " with no token size limits.");
      System.out.println("java -jar filter.jar +");
      System.out.println("     Analyze the " + BAYESIAN_CORPUS_FILE_NAME + " file and report on the extremes.");
      System.out.println("java -jar filter.jar ? {email file name}");
      System.out.println("     Analyze the specified email file and report its spam probability.");
      System.out.println("java -jar filter.jar ? {email file directory} {file ending}");
      System.out.println("     Analyze all files, in the specified email directory, that end with the");
      System.out.println("     specified file ending and report the probability that each is spam.");
      System.out.println("java -jar filter.jar {code} {email file name}");
      System.out.println("     Analyze the specified email file and add its tokens to " + BAYESIAN_CORPUS_FILE_NAME + ".");
      System.out.println("java -jar filter.jar {code} {email file directory} {file ending}");
      System.out.println("     Analyze all files, in the specified email directory, that end with the");
      System.out.println("     specified file ending and add their tokens to " + BAYESIAN_CORPUS_FILE_NAME + ".");
      System.out.println("java -jar filter.jar {code} {email file directory} {file ending} +");
      System.out.println("     Analyze all files, in the specified email directory and all of its");
      System.out.println("     subdirectories, that end with the specified file ending and add their");
      System.out.println("     tokens to " + BAYESIAN_CORPUS_FILE_NAME + ".");
      System.out.println();
    }
  }
}
