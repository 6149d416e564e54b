/*
 * Runs the spelling dialog over a compose window's text. For a text area it skips quoted lines
 * marked by a constant and a reply prefix; for a single text field it goes through a word parser.
 * Each constructor saves the original text, builds the dialog from the session given by
 * SpellCheckerSettings and shows it through doSpellCheck. On cancel the saved text is put back and
 * a compose window is told to stop checking; otherwise the dialog's position is stored and the
 * outcome handled. The whole check happens inside the constructor, which records the outcome in
 * errorFree and cancelled.
 */
package org.dratedor.spell;

import com.wintertree.SpellingDialog;
import com.wintertree.ssce.PropSpellingSession;
import com.wintertree.ssce.StringWordParser;

import java.awt.Frame;
import java.awt.TextArea;
import java.awt.TextField;

import org.apache.log4j.Logger;
import org.dratedor.dialogs.OKDialog;
import org.dratedor.gui.Compose;
import org.dratedor.gui.Gui;
import org.dratedor.gui.ICompose;
import org.dratedor.util.ResourceManager;
import org.dratedor.util.SpellCheckerSettings;
import org.dratedor.util.SystemSettings;

/** SpellSentry runs the spelling dialog over a text area or text field
 *  of a compose window.
 **/
public class SpellSentry {
    private static Logger log = Logger.getLogger(SpellSentry.class.getName());
    private boolean errorFree;
    private boolean cancelled;
    private String saveText;
    private ResourceManager rm;
    private PropSpellingSession ssce;
    private Compose parentFrame;

    /**
     * Parse TextArea, check for errors, skipping quoted lines.
     *<p>
     * @param  frame         - parent
     * @param  textArea      - TextArea
     * @param  quoteConstant - constant marker for quoted lines
     */

    public SpellSentry(Compose frame,
                       TextArea textArea,
                       String quoteConstant) {
        // Uses the fixed prefix "** Reply to" as the reply marker when the caller gives none.
        this(frame, textArea, quoteConstant, "** Reply to");
    }

    public SpellSentry(Compose frame,
                       TextArea textArea,
                       String quoteConstant,
                       String replyToPrefix) {
        // Kept so the text can be restored if the user cancels the dialog.
        saveText = textArea.getText();
        textArea.getParent();
        parentFrame = frame;
        if(log.isDebugEnabled()){
          log.debug("Parent of TextArea is " + parentFrame + "\n" +
                parentFrame.getClass().getName());
        }
        rm = ResourceManager.current();
        ssce = SpellCheckerSettings.getSpellingSession();
        SpellingDialog spellDialog = null;
        // check if in sendmail check
        boolean prompt = true;
        // Completion messages are suppressed while the compose window is processing a send, so a
        // check made during sending shows no prompt.
        if(((parentFrame instanceof ICompose) && parentFrame.isProcessingSend())==true){
            prompt =false;
        }
        // show the spelling dialog
        try{
            spellDialog =
            new SpellingDialog( frame,
                                ssce,
                                textArea,
                                quoteConstant,
                                replyToPrefix,
                                ssce.comparator,
                                ssce.userLexicons );
            doSpellCheck(frame, spellDialog);
        } catch (Throwable e) {
            log.error("SpellSentry( Frame, TextArea ) had unexpected error: " + e, e);
            new OKDialog(frame, rm.getString( "spell.check.failed" ) + e.getLocalizedMessage());
        }
        if(spellDialog != null){
            if(spellDialog.userCanceled()){
                cancelled = true;
                if(parentFrame instanceof ICompose){
                    parentFrame.stopSpellChecking();
                }
                textArea.setText(saveText);
            }else{
                SystemSettings.getInstance().storeSpellCheckerPosition(spellDialog);
                // Only text with no remaining errors sets errorFree and calls
                // spellCheckComplete(0); text that still has errors gets just the done message,
                // and only when prompting.
                if(spellDialog.spellingPerfect()){
                    errorFree = true;
                    if(parentFrame instanceof ICompose){
                        parentFrame.spellCheckComplete(0);
                    }
                    if(prompt){
                        new OKDialog(frame, rm.getString("spell.check.completed"));
                    }
                }
                else{
                    if(prompt){
                        new OKDialog(frame, rm.getString("spell.check.done"));
                    }
                }
            }
        }
    }

    /**
     * Parse a TextField, check for errors.
     *<p>
     * @param frame      - parent
     * @param textField  - TextField
     */

    public SpellSentry(Compose frame, TextField textField)
    {
        saveText = textField.getText();
        textField.getParent();
        parentFrame = frame;
        if(log.isDebugEnabled()){
          log.debug("Parent of TextField is " + parentFrame + "\n" +
              parentFrame.getClass().getName());
        }
        // The dialog works on this parser rather than on the field, so the checked text is read
        // back from the parser afterwards.
        StringWordParser parser = new StringWordParser( textField.getText(), false );
        rm = ResourceManager.current();
        ssce = SpellCheckerSettings.getSpellingSession();
        SpellingDialog spellDialog = null;
        // show the spelling dialog
        try{
            spellDialog =
            new SpellingDialog( frame,
                                ssce,
                                parser,
                                ssce.comparator,
                                ssce.userLexicons );
            doSpellCheck(frame, spellDialog);
        } catch (Throwable e) {
            // Unlike the text-area form, a failure here is only logged and no message dialog is
            // shown.
            log.error("<init>( Frame, String ) had unexpected error: " + e, e);
        }
        if(spellDialog == null){
            return;
        }
        if(spellDialog.userCanceled()){
            cancelled = true;
            if(parentFrame instanceof ICompose){
                parentFrame.stopSpellChecking();
            }
            textField.setText(saveText);
        }
        else{
            if(!spellDialog.userCanceled()){
                SystemSettings.getInstance().storeSpellCheckerPosition(spellDialog);
            }
            // Writes the checked text held by the parser back into the field.
            textField.setText( parser.toString() );
        }
    }
    
    private void doSpellCheck(Frame frame, SpellingDialog spellDialog) {
        try{
            // Uses the stored position when restoreSpellCheckerPosition succeeds, otherwise
            // centres the dialog on its own frame; failures here are only logged, and both
            // constructors read the dialog's result once this returns.
            if(!SystemSettings.getInstance().restoreSpellCheckerPosition(spellDialog)){
                Gui.centerDialog( spellDialog, spellDialog.getFrame() );
            }
            spellDialog.setVisible( true );
        } catch (Throwable e) {
            log.error("doSpellCheck had unexpected error: " + e, e);
      }
    }
}
