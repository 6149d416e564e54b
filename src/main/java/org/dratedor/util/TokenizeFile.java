/*
 * Splits a plain file, or an email decoded by PopFileProcedure, into lowercased word tokens within
 * length bounds. The constructor fills either the lines vector or the reader. hasMoreTokens and
 * getNextToken then share buf, chars, start and stop. Each getNextToken call takes one word from
 * the current line and fetches a new line only once that one is used up.
 */
package org.dratedor.util;

import dalviro.mailer.PopFileProcedure;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

public class TokenizeFile {


    private boolean caseSensitive = false;

    /**
     * Set while runs of lines with no space or tab are being skipped.
     */
    private boolean lastLong = false;
    private byte[] buf = null;
    private char[] chars = null;
    private int maxBound = 0;
    private int minBound = 0;
    private int start = 0;
    private int stop = 0;

    /**
     * Bytes of accepted lines so far; skipped long lines add nothing.
     */
    private long length = 0;
    private long maxReadSize = 0;
    private BufferedReader in = null;
    private Vector lines;
    private int lineCounter = 0;

    /*=====================================================================*/

    public TokenizeFile( File emailFile, boolean decode, boolean caseSensitive, int minBound, int maxBound, long maxReadSize ) throws IOException, FileNotFoundException
    {
        this.caseSensitive = caseSensitive;
        this.minBound = minBound;
        this.maxBound = maxBound;
        this.maxReadSize = maxReadSize;
        if( decode ) {
            lines = new Vector();
            PopFileProcedure pop = new PopFileProcedure();
            pop.setAttachment( true );
            pop.setDecode( true );
            pop.setHandleAttachments( true );
            pop.setHeaderState( 3 );
            pop.setHtml( false );
            pop.setLineVector( lines );
            pop.readFile( emailFile, true );
            // Each header's lines are inserted at index 0 from last to first, which keeps their
            // order, so all headers end up ahead of the body with the last header first.
            for( int index = 0; index < pop.getHeaderCount(); index++ ) {
                Vector headerLines = pop.getHeaders(index).getHeaderLines( 3, true );
                for( int i = headerLines.size() -1; i >= 0 ; i-- ) {
                    lines.insertElementAt( headerLines.elementAt(i), 0 );
                }
            }
            pop.close();
        }
        else {
            in = new BufferedReader( new FileReader( emailFile ) );
        }
    }

    /*=====================================================================*/

    public boolean hasMoreTokens() throws IOException {
        if( in == null ) {
            // The words left in buf from the last line still count.
            return lineCounter < lines.size() || buf != null;
        }
        // A maxReadSize of 0 means no limit; otherwise reading stops once length reaches it.
        return in.ready() && (maxReadSize == 0L || length < maxReadSize)  || buf != null;
    }

    /*=====================================================================*/

    public String getLine() throws IOException {
        if( in == null ) {
            return (String) lines.elementAt( lineCounter++ );
        }
        return in.readLine();
    }

    /*=====================================================================*/

    public String getNextToken() throws IOException {
        // An empty string means this call gave no token, not that the input is over.
        String token = "";
        if( buf == null && hasMoreTokens() ) {
            String line = getLine();

            // A space-free line over 40 characters starts a skipped run, and every space-free line
            // after it is skipped too, whatever its length, until a line with a space or tab
            // comes.
            if( line.indexOf( ' ' ) == -1 && line.indexOf('\t') == -1  && (line.length() > 40 || lastLong) ) {
                lastLong = true; // ignore this long line...
            }
            else {
                lastLong = false;
                buf = line.getBytes();
                chars = line.toCharArray();
                length += buf.length;
                start = 0;
                stop  = 0;
            }
        }
        if( buf != null ) {
            while( start < chars.length && chars[start] != '=' && !Character.isLetter(chars[start]) ) {
                start++;
            }

            // Starting stop one past start puts the first character, letter or '=', in the word
            // even though the loop below accepts no '='.
            if( start < chars.length - 1 ) {
                stop = start + 1;
            }
            else {
                stop = start;
            }

            while( stop < chars.length && (chars[stop] == '-' || chars[stop] == '\'' || Character.isLetterOrDigit(chars[stop])) ) {
                stop++;
            }
            // E.g. "don't--" grows to seven characters and is trimmed back to "don't".
            while( stop > start && (chars[stop-1] == '-' || chars[stop-1] == '\'') ) {
                stop--;
            }

            String word = new String( chars, start, stop - start );

            if( ! caseSensitive ) {
                word = word.toLowerCase();
            }
            start = stop + 1;

            // Both bounds are exclusive: with minBound 2 and maxBound 20, "an" is dropped and
            // "the" kept.
            if( word.length() > minBound && ( maxBound == 0 || word.length() < maxBound )) {
                token = word;
            }
            if( start >= chars.length ) {
                buf = null;
            }
        }
        return token;
    }

    /*=====================================================================*/

    public void close() throws IOException {
        if( in != null ) {
            in.close();
        }
    }

} /* end TokenizeFile */
