/*
 * Formats a Date as a "yyyy-MM-dd HH:mm:ss.SSS" string in local time.
 */
package org.dratedor.util;

import java.util.Date;

/**
 * ISO timestamp generation
 */
public class IsoTimeStamp
{
  private Date d;
  private int millis;

  public IsoTimeStamp() { this(new Date()); }
  
  public IsoTimeStamp(Date d)
  { 
    this.d = d;
    // The milliseconds come from the clock at construction, not from d.
    this.millis = (int)(System.currentTimeMillis()%1000l);
  }
  
  public String toString()
  {
    StringBuffer res = new StringBuffer(23);
    // Adding 101 or 100 gives each field a fixed width with a leading digit, which the calls below
    // overwrite with a separator. For example, March (month 2) becomes 103, then "-03".
    res.append(d.getYear()+1900)
      .append(d.getMonth()+101)
      .append(d.getDate()+100)
      .append(d.getHours()+100)
      .append(d.getMinutes()+100)
      .append(d.getSeconds()+100)
      .append(millis+1000);
    res.setCharAt(4, '-');
    res.setCharAt(7, '-');
    res.setCharAt(10, ' ');
    res.setCharAt(13, ':');
    res.setCharAt(16, ':');
    res.setCharAt(19, '.');
    return res.toString();
  }

}
