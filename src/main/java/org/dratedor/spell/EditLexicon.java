/*
 * Edits a user spelling lexicon file in a settings panel that shows a sorted word list, the
 * selected word, an optional second word and an action chosen from a fixed list. The constructor
 * loads the lexicon's words into wordList before the panel is checked, and initPanel binds the
 * items and selects the first word. Choosing a word runs stateChangeWordList, which fills the
 * fields and looks up the word's action and second word in the lexicon. Adding or deleting a word
 * writes to the lexicon file, reloads the whole sorted list and selects the first word again, so
 * the user's previous selection is not kept across edits.
 */
package org.dratedor.spell;

import com.wintertree.ssce.FileTextLexicon;
import com.wintertree.ssce.SpellingSession;
import com.wintertree.util.Sort;

import java.util.Enumeration;

import org.apache.log4j.Logger;
import org.dratedor.dialogs.OKDialog;
import org.dratedor.gui.ChoiceList;
import org.dratedor.gui.PBMTextField;
import org.dratedor.settings.SettingItem;
import org.dratedor.settings.SettingItemAction;
import org.dratedor.settings.SettingItemCaption;
import org.dratedor.settings.SettingsPanel;
import org.dratedor.util.ResourceManager;

//=========================================
public class EditLexicon extends SettingsPanel
//=========================================
{
    private static Logger log = Logger.getLogger(EditLexicon.class.getName());
        /**
         * Items kept from initPanel so their input fields and choice lists can be fetched once
         * setupSettings has run.
         */
        private SettingItem currentItem,
                            otherItem,
                            wordItem,
                            actionListItem;
    
        private ChoiceList wordChoices,
                            actionChoices;
        
        private PBMTextField currentWord, otherWord;
                            
        /**
         * Text of the selected word and its second word, returned by the bean getters; both are
         * reset to empty before each lookup.
         */
        private String spellWord="",
                        alternateWord="";
                
        private FileTextLexicon lexiconFile;
        private String wordList[];
        private EditLexiconDialog parent;
    
        /**
         * Built once when the class loads, from the resource set current at that time; its
         * positions pair one to one with the codes in actions, so both arrays must keep the same
         * length and order.
         */
        private static String[] actionList = 
        {
            ResourceManager.current().getString("lex.action1"),
            ResourceManager.current().getString("lex.action2"),
            ResourceManager.current().getString("lex.action3"),
            ResourceManager.current().getString("lex.action4"),
            ResourceManager.current().getString("lex.action5"),
            ResourceManager.current().getString("lex.action6")
        };
        
        // lexicon action codes, in the order of actionList
        protected int actions[] = 
        {
            105,
            65,
            97,
            67,
            99,
            101
        };
            
        //-------------------------------------------------
        public EditLexicon( EditLexiconDialog dialog, FileTextLexicon lexiconFile ) 
        //-------------------------------------------------
        {
            // wordList is loaded before checkPanel because initPanel reads wordList.length.
            super( "main", dialog );
            this.lexiconFile = lexiconFile;
            this.parent = dialog;
            loadLexicon();
            checkPanel();
         }
     
        //-------------------------------------------------
        public void initPanel() 
        //-------------------------------------------------
        {
            optionSettings = new SettingItem[]
            {
                new SettingItemCaption( this, rm.getString("word"), 8388608 )
            ,   new SettingItemCaption( this, rm.getString("other.word"), 8388640 )
            ,   currentItem = new SettingItem( "CurrentWord", this ).setBean( this ).setInputColumns( 15 )
            ,   otherItem = new SettingItem( "OtherWord", 32, this ).setBean( this ).setInputColumns( 20 ).setInputWidth( 2 )
            ,   wordItem = new SettingItem( "WordList", 512, this ).setBean( this ).setInputColumns( 15 ).setInputRows( 7 )
            ,   new SettingItemAction( "AddWord", 34, this ).setBean( this ).setCaption( rm.getString( "add.word" ) )
            ,   new SettingItemAction( "DelWord", 34, this ).setBean( this ).setCaption( rm.getString( "delete.word" ) )
            ,   new SettingItemCaption( this, rm.getString("action"), 8388736 )
            ,   new SettingItemCaption( this, rm.getString("add.word.2chg"), 2097312 ).setCaptionWidth( 2 )
            ,   actionListItem = new SettingItem( "ActionList", 4194304, this ).setBean( this ).setInputWidth( 3 )
            };
            dialog.setupSettings( this, optionSettings );
            
            // The handlers below work on these controls directly, so they are fetched once after
            // setupSettings.
            wordChoices = wordItem.getChoiceList();
            actionChoices = actionListItem.getChoiceList();
    
            currentWord = (PBMTextField) currentItem.getInputField();
            otherWord = (PBMTextField) otherItem.getInputField();
            
            // The first word is selected so the fields are filled as soon as the panel opens. When
            // the list is empty nothing is selected (selecting index 0 of an empty list makes
            // getSelectedItem throw), and stateChangeWordList leaves the fields blank.
            if ( wordList.length > 0 )
                wordChoices.select( 0 );
            stateChangeWordList();
        }
         
        //-------------------------------------------------
        public String getCurrentWord()
        //-------------------------------------------------
        {
            return spellWord;
        }
        
        //-------------------------------------------------
        public void setCurrentWord( String newWord )
        //-------------------------------------------------
        {
            // Ignores the value; spellWord changes only when a word is selected in the list, and
            // the other bean setters below ignore their values in the same way.
            return;
        }
            
        //-------------------------------------------------
        public String getOtherWord()
        //-------------------------------------------------
        {
            return alternateWord;
        }
        
        //-------------------------------------------------
        public void setOtherWord( String newWord )
        //-------------------------------------------------
        {
            return;
        }
        
        //-------------------------------------------------
        public String[] getWordList()
        //-------------------------------------------------
        {
            return wordList;
        }
        
        //-------------------------------------------------
        public void setWordList( int selection )
        //-------------------------------------------------
        {
            return;
        }
            
        //-------------------------------------------------
        public String[] getActionList()
        //-------------------------------------------------
        {
            return actionList;
        }
       
        //-------------------------------------------------
        public void setActionList( int selection )
        //-------------------------------------------------
        {
            return;
        }
            
        //-------------------------------------------------
        public void actionAddWord()
        //-------------------------------------------------
        {
            try
            {
              // Both words have possessives stripped before they are stored, and the action code
              // is taken from actions at the selected action position; with no action selected the
              // index is -1, the array lookup throws and the catch reports it.
              lexiconFile.addWord(
                SpellingSession.stripPossessives(
                  currentWord.getText() ),
                actions[ actionChoices.getSelectedIndex() ],
                  SpellingSession.stripPossessives(
                    otherWord.getText() ) );

              // Reloads from the lexicon so the list shows the new word in sorted order; the
              // selection returns to the first word.
              reloadLexicon();
            }
            catch( Exception e )
            {
              // Any failure is shown in a dialog with the exception text appended, and the list is
              // not reloaded.
              new OKDialog(
							     dialog.getFrame(),
									 rm.getString( "edit.dictionary" ),
									 rm.getString( "error.adding_dictionary_word" ) + e );
            }
        }
      
        //-------------------------------------------------
        public void actionDelWord()
        //-------------------------------------------------
        {
            try
            {
              // Deletes the word exactly as typed in the current-word field; unlike actionAddWord,
              // it does not strip possessives first.
              lexiconFile.deleteWord( currentWord.getText() );
              reloadLexicon();
            }
            catch( Exception e )
            {
              new OKDialog(
							     dialog.getFrame(),
									 rm.getString( "edit.dictionary" ),
									 rm.getString( "error.deleting_dictionary_word" ) + e );
            }
        }
      
        //-------------------------------------------------
        public void stateChangeWordList()
        //-------------------------------------------------
        {
            // Clears both fields and both cached words first so that, when nothing is selected,
            // the panel shows blanks rather than the previous word.
            currentWord.setText("");
            otherWord.setText("");
            spellWord = "";
            alternateWord = "";
            String word = wordChoices.getSelectedItem();
    
            if ( word != null
                 && lexiconFile != null )
            {
                spellWord = word;
                currentWord.setText( word );
    
                StringBuffer secondWord = new StringBuffer();
                // findWord fills secondWord with the word's second word, if any, and returns its
                // action code.
                int action = lexiconFile.findWord( word, true, secondWord );

                int i;
                // Linear search for the returned code in actions, whose body is the if below; for
                // example a code of 97 selects position 2, and if no entry matches, the action
                // list keeps whatever selection it had.
                for ( i = 0; i < actions.length; ++i )

                    if ( actions[i] == action )
                    {
                        actionChoices.select( i );
                        break;
                    }
    
                alternateWord = secondWord.toString();
                otherWord.setText( alternateWord );

                if(log.isDebugEnabled()){
                    log.debug("stateChangeWordList word: " + word);
                }
            }
            else
                if(log.isDebugEnabled()){
                    log.debug("stateChangeWordList has null word!");
                }
        }
      
        private void reloadLexicon()
        {
            loadLexicon();
            int i;
    
            // Empties the list first, otherwise the reloaded words would be appended after the old
            // ones.
            wordChoices.removeAll();
    
            for( i=0; i<wordList.length; ++i )
                wordChoices.addItem( wordList[i] );
    
            if ( wordList.length > 0 )
                wordChoices.select( 0 );
            stateChangeWordList();
        }

        private void loadLexicon()
        {
            // Sizes the array from size() and fills it from words(), so it relies on the two
            // agreeing; the result is sorted ascending, which is the order the list displays.
            int count = 0;
            wordList = null;
            wordList = new String[ lexiconFile.size() ];
    
            for ( Enumeration e = lexiconFile.words(); e.hasMoreElements(); )
            {
                wordList[ count++ ] = (String) e.nextElement();
            } // for each word
    
            Sort.ascending(wordList);
        } // loadLexicon
       
} // EditLexicon
