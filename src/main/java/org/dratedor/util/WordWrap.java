package org.dratedor.util;

/**
 * Used to word wrap a string, preserving the original line structure.
 *
 *
 */
public class WordWrap {

  /**
   * The first piece of an original line may be up to leeway characters long when leeway is
   * positive; every later piece is measured against wrap.
   */
  private static boolean wrapCheck(int start, int stop, int wrap, int leeway, boolean new_line)
    {
      if (new_line && leeway > 0)
        return (stop-start) > leeway;
      else
        return (stop-start) > wrap;
    }

  /**
   * A String containing the current buffer wrapped at the specified column.
   *
   * @param original the original string
   * @param wrap maximum number of characters before a break is introduced
   * @param quotechars Character string used for quoting (e.g. "> ") quoted replies are not wrapped
   * @param leeway allows for some leeway at the start of a line (values of 0 or less are ignored)
   */
  public static StringBuffer getStringBuffer(String original, int wrap, String quotechars, int leeway)
    {
      int curPos = 0;
      boolean newline = true;
      boolean done = original.length() == 0;

      StringBuffer wrapped = new StringBuffer(original.length()+1);
      while( ! done ) {
        // first find the next line break
        int linePos = original.indexOf( '\n', curPos );
        // may be last line, avoid return of -1
        if( linePos == -1 ) {
          linePos = original.length();
        }
        int breakPos;
        // A line that starts with quotechars is copied whole, however long it is.
        if( newline && quotechars.length() > 0 && original.length() - curPos >= quotechars.length()
            && original.length() - quotechars.length() >= quotechars.length()
            && quotechars.equals( original.substring(curPos, curPos+quotechars.length()) ) )
        {
          // do not wrap quoted lines.
          breakPos = linePos;
        }
        else if( wrapCheck(curPos, linePos, wrap, leeway, newline) ) {
          String working = original.substring( curPos, Math.min( curPos + wrap, linePos ) );
          int spacePos = working.lastIndexOf( ' ' );
          int tabPos = working.lastIndexOf( '\t' );
          // Breaks at the last blank within the first wrap characters, and the blank itself is
          // dropped; with wrap 10, "aaa bbb ccc ddd" gives "aaa bbb" and "ccc ddd".
          breakPos = Math.max( spacePos, tabPos );
          if( breakPos >= 0 ) {
            breakPos += curPos;
          }
          else {
            // we have to search for the next place here.
            breakPos = linePos;
            spacePos = original.indexOf( ' ', curPos + wrap  );
            tabPos = original.indexOf( '\t', curPos + wrap );
            if( spacePos > 0 && spacePos < breakPos ) {
              breakPos = spacePos;
            }
            if( tabPos > 0 && tabPos < breakPos ) {
              breakPos = tabPos;
            }
          }
        }
        else {
          breakPos = linePos;
        }

        newline = false;
        wrapped.append( original.substring(curPos, breakPos) );
        if( breakPos < original.length() ) {
          wrapped.append( '\n' );
          if( original.charAt(breakPos) == '\n' ) {
            newline = true; // means we have reached the next line...
          }
        }

        // skip extra spaces unless a new line starts here
        curPos = breakPos + 1;
        // Spaces at the start of a continuation piece are dropped, while indentation at the start
        // of an original line is kept.
        while( ! newline && curPos < original.length()
          && original.charAt(curPos) == ' ' )
        {
          curPos++;
        }

        // check for end of buffer
        done = ( curPos >= original.length() );
      }

      return wrapped;
    }

} // end WordWrap
