/*
 * Holds the parameters of one text search; the copy constructor copies all four fields, with
 * findString shared by reference.
 */
package org.dratedor.util;

public class TextFindInfo {

  public String   findString;
  public int      location;
  public int      direction;
  public boolean  ignoreCase;

  public TextFindInfo( TextFindInfo fi )  {
    this.findString = fi.findString;
    this.location   = fi.location;
    this.direction  = fi.direction;
    this.ignoreCase = fi.ignoreCase;
  }

  public TextFindInfo( ) {
  }
}
