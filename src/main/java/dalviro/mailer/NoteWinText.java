/*
 * Plain-text message view built on a read-only PBMTextArea that fills the panel. loadText, setText
 * and resetText replace the text and return the caret to the start. getSelectedText widens a
 * double-click selection to whole whitespace-delimited words and moves to the next line for links
 * wrapped across lines. goToNextPage posts a page-down and waits on a monitor that keyReleased
 * signals. find searches forward from the last hit and wraps to the start.
 */
package dalviro.mailer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.IllegalComponentStateException;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;

import org.apache.log4j.Logger;
import org.dratedor.gui.PBMTextArea;
import org.dratedor.mail.Message;
import org.dratedor.util.TextFindInfo;
import org.dratedor.util.Util;

public class NoteWinText extends NoteWinBase
{
    private static Logger log = Logger.getLogger( NoteWinText.class.getName() );

    private PBMTextArea text;
    /**
     * Zero-length array used only as the monitor shared by goToNextPage and keyReleased.
     */
    private byte[] semaphore = new byte[0];

    NoteWinText(
        NoteContainer frame
    ) {
        this( frame, false );
    }

    NoteWinText(
        NoteContainer frame,
        boolean       formatState
    ) {
        super( frame, formatState );

        // The format state is passed as the last PBMTextArea argument, 1 when true and 0 when
        // false.
        if (formatState)
        {
            text = new PBMTextArea( "", 1, 1, 1 );
        }
        else
        {
            text = new PBMTextArea( "", 1, 1, 0 );
        }

        // The window listens to its own text area, so the base-class focus, key and mouse handlers
        // get the area's events.
        text.addFocusListener( this );
        text.addKeyListener( this );
        text.addMouseListener( this );
        text.setReadOnly( true );

		setLayout( new GridLayout( 1, 1 ) );
        add( text );
    }

    @Override
    public void addCustomKeyListener( KeyListener listener )
    {
        super.addCustomKeyListener( listener );

        if (text != null)
        {
            text.addKeyListener( listener );
        }
    }

    @Override
    public String getSelectedText(
        MouseEvent
            evt
    ) {
        // Because && binds before ||, the widening is skipped, and the area's own selection
        // returned, when evt is null or when the JDK is below 1.4 without the double-click fix
        // flag.
        if (Util.getJdkVersion() < 1.4 && !jstreet.sysprofile.isDoubleClickFix() ||
            evt == null
        ) {
            return text.getSelectedText();
        }

        int
            caret = text.getCaretPosition(),
            start = text.getSelectionStart(),
            end = text.getSelectionEnd();

        if (log.isDebugEnabled())
        {
            log.debug( "Work around for bad double-click text selection:" );
            log.debug( "start is " + start + ", caret is " + caret + ", and end is " + end );
        }

        String
            fullText = text.getText();

        // Empty text returns "" here, so the charAt calls below always see at least one character.
        if (fullText.length() == 0)
        {
            return "";
        }
        else if (end > fullText.length())
        {
            end = fullText.length();

            if (log.isDebugEnabled())
            {
                log.debug( "end is " + end + " after text extraction" );
            }
        }

        int
            pos = start;

        while (pos >= 0 && pos < fullText.length() && !Character.isWhitespace( fullText.charAt( pos ) ))
        {
            pos--;
        }
            
        start = pos+1;

        if (log.isDebugEnabled())
        {
            log.debug( "start is " + start + " after compensating" );
        }

        pos = start;

		//URL Checks

		int
			pos1,
			pos2,
			pos3;			

        // A newline inside the selection, with a link marker after the selection's first newline,
        // moves pos to the start of the second line. This lets a link wrapped onto the next line
        // be taken from there.
        pos1 = fullText.indexOf( '\n', start );

        if (pos1 >= start && pos1 < end)
        {
            String
                searchText = fullText.substring( start, end ).toLowerCase();

            pos2 = searchText.indexOf( '\n' );
            pos3 = searchText.indexOf( "href=" );
            if (pos3 >= 0 && pos3 > pos2)
            {
                pos = pos1+1;
                if (log.isDebugEnabled())
                {
                    log.debug( "href=" );
                }
            }
			pos3 = searchText.indexOf( "http://" );
            if (pos3 >= 0 && pos3 > pos2)
            {
                pos = pos1+1;
                if (log.isDebugEnabled())
                {
                    log.debug( "http://" );
                }
            }
			pos3 = searchText.indexOf( "ftp://" );
            if (pos3 >= 0 && pos3 > pos2)
            {
                pos = pos1+1;
                if (log.isDebugEnabled())
                {
                    log.debug( "ftp://" );
                }
            }
			pos3 = searchText.indexOf( "url:" );
            if (pos3 >= 0 && pos3 > pos2)
            {
                pos = pos1+1;
                if (log.isDebugEnabled())
                {
                    log.debug( "url:" );
                }
            }
			pos3 = searchText.indexOf( "www." );
            if (pos3 >= 0 && pos3 > pos2)
            {
                pos = pos1+1;
                if (log.isDebugEnabled())
                {
                    log.debug( "www." );
                }
            }
			pos3 = searchText.indexOf( "ftp." );
            if (pos3 >= 0 && pos3 > pos2)
            {
                pos = pos1+1;
                if (log.isDebugEnabled())
                {
                    log.debug( "ftp." );
                }
            }
			pos3 = searchText.indexOf( "mailto:" );
            if (pos3 >= 0 && pos3 > pos2)
            {
                pos = pos1+1;
                if (log.isDebugEnabled())
                {
                    log.debug( "mailto:" );
                }
            }
            if (log.isDebugEnabled())
            {
                log.debug( "moved pos to second of two lines" );
            }
        }

        if (log.isDebugEnabled())
        {
            log.debug( "pos is " + pos );
        }

        // When a character remains before end, whitespace is skipped forward to find the start;
        // otherwise the scan goes back from pos, kept within the text, to the start of its word.
        if (pos+1 < end)
        {
            while (pos < end && (Character.isWhitespace( fullText.charAt( pos ) )))
            {
                pos++;
            }
            start = pos;

            if (log.isDebugEnabled())
            {
                log.debug( "start is " + start + " after adjusting" );
            }
        }
        else
        {
            // Keeps pos on the last character when it has reached the end of the text.
            pos = Math.min( pos, fullText.length() - 1 );
            while (pos >= 0 && !Character.isWhitespace( fullText.charAt( pos ) ))
            {
                pos--;
            }
            start = pos+1;

            if (log.isDebugEnabled())
            {
                log.debug( "start is " + start + " after adjusting" );
            }
        }

        pos = start;

        while (pos < fullText.length() && !Character.isWhitespace( fullText.charAt( pos ) ))
        {
            pos++;
        }
        end = pos;

        if (log.isDebugEnabled())
        {
            log.debug( "end is " + end + " after compensating" );
        }

        // The widened range is also selected, so the highlight matches the returned text.
        text.setSelectionStart( start );
        text.setSelectionEnd( end );

        return fullText.substring( start, end );
    }

    @Override
    public void setBackground(
        Color
            c
    ) {
        super.setBackground( c );
        if (text != null)
        {
            text.setBackground( c );
            repaint();
        }
    }

    @Override
    public void setForeground(
        Color
            c
    ) {
        super.setForeground( c );
        if (text != null)
        {
            text.setForeground( c );
            repaint();
        }
    }

    @Override
    public void setFont(
        Font
            f
    ) {
        if (text != null)
        {
            Dimension
                d = text.getSize();
            // The area's size is saved here and restored after the font change.
            text.setSize( 0, 0 );

            // The X11 text area's hidden pane keeps this panel's font from when its peer was
            // made; changing it later makes the pane revalidate itself until the stack overflows.
            if (!isDisplayable())
            {
                super.setFont( f );
            }
            text.setFont( f );

            text.setSize( d );
        }
    }

    @Override
    public Font getFont()
    {
        // Reads from the text area because, once displayable, only the area's font is updated by
        // setFont.
        return text == null ? super.getFont() : text.getFont();
    }

    @Override
    public boolean goToNextPage()
    {
        int
            caretPosition = text.getCaretPosition();

        // Posted to the event queue, so the scroll happens later on the event thread and not
        // inside this call.
        text.getToolkit()
            .getSystemEventQueue().postEvent(
                new KeyEvent( text,
                              KeyEvent.KEY_PRESSED,
                              System.currentTimeMillis(),
                              0,
                              KeyEvent.VK_PAGE_DOWN
                            )
            );

        // Waits until keyReleased sees VK_PAGE_DOWN and notifies, or for 300 ms at most; an
        // interrupt just ends the wait early.
        synchronized (semaphore)
        {
            try
            {
                semaphore.wait( 300 );
            }
            catch (InterruptedException ie)
            { }
        }

        // Reports a next page only when the caret moved, so at the last page it returns false.
        return (caretPosition != text.getCaretPosition());
    }

    /**
     * Wakes up goToNextPage() once the page-down key has been handled.
     */
    @Override
    public void keyReleased(
        KeyEvent
            keyevent
    ) {
        super.keyReleased( keyevent );
        // Only page-down releases notify; the call is made under the same monitor that
        // goToNextPage waits on.
        if (keyevent.getKeyCode() == KeyEvent.VK_PAGE_DOWN)
        {
            synchronized (semaphore)
            {
                semaphore.notify();
            }
        }
    }

    @Override
    public void keyTyped(
        KeyEvent
            e
    ) {
        // Typed keys are passed to the area's own keyTyped.
        text.keyTyped( e );
    }

    /* **************************************************************** */
    /*                      Text state changers                         */
    /* **************************************************************** */

    @Override
    public void setText(
        String
            s
    ) {
        text.setText( s );
        text.setCursor( Cursor.getPredefinedCursor( Cursor.TEXT_CURSOR ) );
        try
        {
            // An IllegalComponentStateException from placing the caret is ignored, so the new text
            // still stays in place.
            text.setCaretPosition( 0 );
        }
		catch (IllegalComponentStateException e)
		{}
    }

    @Override
    void clearText()
    {
        text.setText( "" );
    }

    @Override
    protected void updateSticky(
        Message
            message
    ) {
        /*
         * Plain text has no sticky-note marker to update.
         */
    }

    @Override
    void resetText()
    {
        text.setText( "" );
        text.setCursor( Cursor.getPredefinedCursor( Cursor.TEXT_CURSOR ) );
        try
        {
            text.setCaretPosition( 0 );
        }
		catch (IllegalComponentStateException e)
		{}
    }

    @Override
    void loadText(
        PopFileProcedure
            pop
    ) {
        // The plain-text form of the message is used; the HTML form is only used by the web view.
        text.setText( pop.getPopText() );
        text.setCursor( Cursor.getPredefinedCursor( Cursor.TEXT_CURSOR ) );
        try
        {
            text.setCaretPosition( 0 );
        }
		catch (IllegalComponentStateException e)
		{}
    }

    @Override
    public void getFocusBack()
    {
        text.requestFocus();
        text.setCursor( Cursor.getPredefinedCursor( Cursor.TEXT_CURSOR ) );
    }

    /* **************************************************************** */
    /*                      Information methods                         */
    /* **************************************************************** */

    @Override
    boolean getHtmlState()
    {
        return false;
    }

    /* **************************************************************** */
    /*                      Miscellaneous methods                       */
    /* **************************************************************** */

    /**
     * Find something and update the find info accordingly if found.
     */
    @Override
    int find(
        TextFindInfo
            findInfo,
        boolean
            again
    ) {
        String
            txt = null;
        boolean
            found;

        if (again)
        {
            try
            {
                // The pre-increment starts the search one character past the last hit. If location
                // is past the end, the catch searches the whole text from 0.
                txt = text.getText().substring( ++findInfo.location );
            }
            catch (Exception e)
            {
                txt = text.getText();
                findInfo.location = 0;
            }

            int newLocation = 0;
            if (findInfo.ignoreCase)
                newLocation = txt.toLowerCase()
                                 .indexOf( findInfo.findString.toLowerCase() );
            else
                newLocation = txt.indexOf( findInfo.findString );

            found = (newLocation >= 0);

            // A miss in the rest of the text wraps to a fresh search from the start, which leaves
            // location at -1 when the string is absent.
            if (!found)
            {
                return find( findInfo, false );
            }
            else
            {
                // Turns the offset within the substring into an absolute one. Example: "abcabc"
                // with "abc" at 0 gives location 1, substring "bcabc", hit 2, location 3.
                findInfo.location += newLocation;
            }
        }
        else
        {
			txt = text.getText();
            if (findInfo.ignoreCase)
                findInfo.location = txt.toLowerCase()
                                   .indexOf( findInfo.findString.toLowerCase() );
            else
                findInfo.location = txt.indexOf( findInfo.findString );
            found =  (findInfo.location >= 0);
        }

        if (found)
        {
            text.setCaretPosition( findInfo.location );
			text.setSelectionStart( findInfo.location );
			text.setSelectionEnd( findInfo.location + findInfo.findString.length() );
        }

        // Returns 1 for a match and 0 otherwise; when a match is found it is selected and the
        // caret is placed at it.
        return found ? 1 : 0;
    }

    @Override
    public String toString()
    {
        // The whole text shown in the area.
        return text.getText();
    }

	/**
	 * Set the location of the caret within the text area.
	 * @param position the offset from the start of the document to where the caret should be placed.
	 */
    public void setCaretPosition( int position )
    {
    	text.setCaretPosition( position );
    }
}
