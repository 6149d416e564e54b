package org.dratedor.gui;

import dalviro.mailer.CharacterSet;
import dalviro.mailer.FolderItem;

import java.awt.Component;
import java.awt.Frame;
import java.awt.PopupMenu;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.dratedor.mail.EMailAddress;
import org.dratedor.mail.Message;

/**
 * Contract for a message compose window; constants select the action and the persona state.
 */
public interface ICompose
{ 
   /** Regular message */
   public static final int REGMSG       = 0;

   /** Create message */
   public static final int CREATEMSG     = 0;

   /** Reply to currently selected message */
   public static final int REPLYMSG      = 45;

   /** Forward currently selected message */
   public static final int FORWARDMSG    = 46;

   /** Bounce currently selected message */
   public static final int BOUNCEMSG     = 47;

   /** Edit currently selected message */
   public static final int EDITMSG       = 48;
   
   /** Send currently selected message to support */
   public static final int SUPPORTMSG    = 49;

   /** Persona init state code */
   public static final int P_INIT        = 0;

   /** Persona user selected state */
   public static final int P_USERSELECT  = 1;

   /** Persona setting addressee at end of message */
   public static final int P_ATEND       = 2;

   /** Persona shown in window title */
   public static final int P_SHOWWIN     = 3;

   /** Persona from the 'From' address */
   public static final int P_FROMADDR    = 4;
   
   /** Persona while reading messages */
   public static final int P_READMSG     = 5;
   
   /** Persona from settings */
   public static final int P_SETTINGS    = 6;
   
   public abstract Component add(Component component);

   public abstract void add(PopupMenu menu);

   /**
    * Assigns a selected addressee to 'To' field.
    * @param name to be assigned.
    */
   public abstract void addAddress(String name);

   /**
    * Assigns the user selected addressee to 'To' field.
    * @param address to be used.
    */
   public abstract void addAddress(EMailAddress address);
   
   /**
    * Returns character set associated with this edit window.
    * @return the character set
    */
   public CharacterSet getCharSet();

   /**
    * Sets character set to be used for encoding message.
    * @param charSet the character set to use.
    */
   public void setCharSet(CharacterSet charSet);
   
   /**
    * Returns the encoded text of the sent message.
    * @return the encoded text
    */
   public String getEncodedSentText();
   
   /**
    * Sets the encoded text of the sent message.
    * @param txt the encoded message text.
    */
   public void setEncodedSentText(String txt);

   /**
    * Returns the Frame instance of this ICompose window.
    * @return Frame window of edit window.
    */
   public Frame getFrame();

   /**
    * Closes the window.
    */
   public abstract void closeWindow();

   /**
    * Object that callers can synchronise on to wait for the window to finish; pairs with isDone
    * and setDone.
    */
   public Object getDoneSemaphore();

   /**
    * Returns whether the persona was applied for the given state code.
    */
   public abstract boolean setPersona(int intended, String personaName, EMailAddress emailAddress);
   
   public abstract PBMTextArea getTextArea();

   /**
    * bBind is passed through to the implementation unchanged.
    */
   public abstract void setText(String text, boolean bBind);
   
   public abstract PBMTextField getSubject();
   
   /**
    * Assigns subject to this item.
    * @param txt the subject text.
    */
   public abstract void setSubject(String txt); 
   
   /**
    * forceSecondary is passed through to the implementation unchanged.
    */
   public abstract void addAttachment(String path, boolean forceSecondary);
   
   /**
    * Copies text area to system clipboard.
    */
   public abstract void copy();

   /**
    * Cuts text area contents to system clipboard
    */
   public abstract void cut();

   /** Pastes from clipboard to compose textarea.
    */
   public abstract void paste();
   
   /**
    * Sends message now.
    */
   public abstract void sendMessageNow();
   
   /**
    * Send message later.
    */
   public abstract void sendMessageLater();
   
   /**
    * Perform spell checker on editor.
    */
   public abstract void spell();
   
   public PBMTextField getToField();

   public boolean importTextFile(File ptr, boolean b);
   
   public boolean isDone();
   public boolean autoSaveMessage(Message msg);   
   
   public abstract int getAction();
   public abstract void setAction(int newval);

   public abstract void showWindow();
   public abstract void openDraftMessage(Message msg) throws IOException;

   public abstract Message getItem();
   public abstract void setFolderItem(FolderItem item);
   public abstract void setItem(Message message);
   
   public void setContent(InputStream data) throws IOException;
   
   void setDone(boolean b);
   boolean isProcessingSend();

   void stopSpellChecking();
   /**
    * Callback from the spell checker with the number of misspelt words found.
    */
   void spellCheckComplete(int incorrectWords);

}
