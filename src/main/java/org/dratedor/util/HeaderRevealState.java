package org.dratedor.util;

import org.apache.log4j.Logger;

/**
 * Reveal state of a message. Defined as a combination of the flags below.
 */
public class HeaderRevealState
{
  private static Logger log =
    Logger .getLogger(HeaderRevealState.class.getName());
  
  /**
   * Bits 0-1 hold the header level (NO, BRIEF, NORMAL, ALL = 0..3). Bits 2-3 hold the PGP flags,
   * which the level setters and rollHeaders keep.
   */
  private int headerState;
  private String name;
  private String address;
  
  /** All headers hidden */
  public static final int NO_HEADERS = 0;
  /** Brief headers */
  public static final int BRIEF_HEADERS = 1;
  /** Show normal headers */
  public static final int NORMAL_HEADERS = 2;
  /** Show all headers */
  public static final int ALL_HEADERS = BRIEF_HEADERS | NORMAL_HEADERS;
  
  /** Flag for PGP encrypted/signed headers */
  public static final int PGP_HEADERS = 4;
  /** Flag for PGP keyblocks */
  public static final int PGP_KEYBLOCK = 8;
  /**
   * Mask of both PGP flags, used to keep them while the level is replaced.
   */
  private static final int PGP_ALL = PGP_HEADERS | PGP_KEYBLOCK;
  
  /**
   * Any int is stored as given; no bits are checked.
   */
  public HeaderRevealState(int state)
  {
    this.headerState = state;
    if( log.isDebugEnabled() )
      log.debug("initialized to " + state );
  }
  /** Create a HeaderRevealState with no headers shown. */
  public HeaderRevealState() { this.headerState = NO_HEADERS; }
  
  public void setHeaderRevealState(int state)
  {
    this.headerState = state;
    if( log.isDebugEnabled() )
      log.debug("setHeaderRevealState = " + state );
  }
  
  /**
   * Clears the PGP flags: 6 (NORMAL plus PGP_HEADERS) gives 2.
   */
  public int getHeaderStateWithoutPgp()
  { return (headerState & ~HeaderRevealState.PGP_ALL); }
  
  public int getHeaderState()
  {
    if( log.isDebugEnabled() )
      log.debug("getHeaderState = " + this.headerState );
    return this.headerState;
  }

  /** Headers all off */
  public void setHeadersNone()
  {
    headerState = (headerState&PGP_ALL); 
    if( log.isDebugEnabled() )
      log.debug("setHeadersNone = " + this.headerState );
  }
  /** Headers set to brief */
  public void setHeadersBrief()
  {
    headerState = (headerState&PGP_ALL)|HeaderRevealState.BRIEF_HEADERS;
    if( log.isDebugEnabled() )
      log.debug("setHeadersBrief = " + this.headerState );
  }
  /** Headers set to normal */
  public void setHeadersNormal()
  {
    headerState = (headerState&PGP_ALL)|HeaderRevealState.NORMAL_HEADERS;
    if( log.isDebugEnabled() )
      log.debug("setHeadersNormal = " + this.headerState );
  }
  /** Headers all on */
  public void setHeadersAll()
  { headerState |= HeaderRevealState.ALL_HEADERS; 
    if( log.isDebugEnabled() )
      log.debug("setHeadersAll = " + this.headerState ); }

  /** Turn the pgp headers flag on (true) or off (false) */
  public void setPgpHeaders(boolean tf)
  {
    headerState = tf?headerState|PGP_HEADERS:headerState&(~PGP_HEADERS);
    if( log.isDebugEnabled() )
      log.debug("setPgpHeaders = " + this.headerState + " input= " + tf);
  }
  
  /** Turn the pgp keyblock flag on (true) or off (false) */
  public void setPgpKeyblock(boolean tf)
  {
    headerState = tf?headerState|PGP_KEYBLOCK:headerState&(~PGP_KEYBLOCK);
    if( log.isDebugEnabled() )
      log.debug("setPgpKeyblock = " + this.headerState + " input= " + tf);
  }

  /** Toggle the pgp headers flag */
  public void toggleHidePgpHeaders()
  {
    if( log.isDebugEnabled() )
      log.debug("togglePgpKeyblock before= " + this.headerState);
    // Flips only PGP_HEADERS; the level and keyblock bits stay unchanged.
    headerState = ((headerState&PGP_HEADERS)==PGP_HEADERS)?headerState&(~PGP_HEADERS):headerState|PGP_HEADERS;
    if( log.isDebugEnabled() )
      log.debug("togglePgpKeyblock after= " + this.headerState);
  }

  /** Toggle the pgp keyblock flag */
  public void toggleHidePgpKeyblock()
  {
    if( log.isDebugEnabled() )
      log.debug("togglePgpKeyblock before= " + this.headerState);
    headerState = ((headerState&PGP_KEYBLOCK)==PGP_KEYBLOCK)?headerState&(~PGP_KEYBLOCK):headerState|PGP_KEYBLOCK;
    if( log.isDebugEnabled() )
      log.debug("togglePgpKeyblock after= " + this.headerState);
  }
  
  /** Iterate through the non-pgp header states */
  public void rollHeaders()
  {
    if( log.isDebugEnabled() )
      log.debug("rollHeaders before= " + this.headerState);
    // Cycles NONE, BRIEF, NORMAL, ALL, then back to NONE. The increment runs only when the level
    // is below 3, so it never carries into the PGP bits: 6 becomes 7, then 4.
    if( (headerState&ALL_HEADERS) == ALL_HEADERS )
      headerState = (headerState&~ALL_HEADERS);
    else
      ++headerState;
    if( log.isDebugEnabled() )
      log.debug("rollHeaders after = " + this.headerState);
  }
  
  /** Return <i>true</i> if the pgp headers flag is set. */
  public boolean isHidePgpHeaders() { return ((headerState&PGP_HEADERS)==PGP_HEADERS); }
  /** Return <i>true</i> if the pgp keyblock flag is set. */
  public boolean isHidePgpKeyblock() { return ((headerState&PGP_KEYBLOCK)==PGP_KEYBLOCK); }
  
  /** Return <i>true</i> if all normal headers are not visible. */
  public boolean isHeadersNone()
  { return (headerState&ALL_HEADERS) == NO_HEADERS; }
  /** Return <i>true</i> if the normal header is set to brief. */
  public boolean isHeadersBrief()
  { return (headerState&ALL_HEADERS) == BRIEF_HEADERS; }
  /** Return <i>true</i> if the normal header is set to normal. */
  public boolean isHeadersNormal()
  { return (headerState&ALL_HEADERS) == NORMAL_HEADERS; }
  /** Return <i>true</i> if all normal headers are visible. */
  public boolean isHeadersAll()
  { return (headerState&ALL_HEADERS) == ALL_HEADERS; }
}
