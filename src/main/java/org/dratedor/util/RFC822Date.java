package org.dratedor.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Date format that parses and creates data and string
 * in RFC822 formats. Only a subset of date formats is
 * supported for parsing.
 *
 * The object internally keeps track of time zones for sorting purposes.
 * In the case of toString(), the time zone information is inserted as suffix.
 *
 * This is a very packed format:
 *<pre>
 * All i/o uses a long to store the entire mess.
 * 63: YEAR is the top 16 bits, down to 48
 * 47: MONTH is 4 bits 
 * 43: DAY is 8 bits 
 * 35: HOUR is 8 bits 
 * 27: MINUTE is 8 bits 
 * 19: SECOND is 8 bits 
 * 11: TimeZone is next 12 bits
 * 00:
 *</pre>
 * A notable feature is that the packed dates are naturally sorted by year, month, date,
 * hour, minute, second, without any TimeZone correction term.
 * If the timezone components are *different* then a time-zone corrected sort is used.
 *
 */

public class RFC822Date {
  private final long value;

  private static final int NOW = 0;
  public static final int START_OF_DAY = 1;
  public static final int END_OF_DAY = 2;
  
  public RFC822Date() { this(new Date()); }
  
  public RFC822Date(Date d) {
    this(d,NOW);
  }
  
  public RFC822Date(Date d,int timeOfDayMode) {
    long s=0,m=0,h=0;
    
    switch(timeOfDayMode) {
      case NOW: {
	h = d.getHours();
	m = d.getMinutes();
	s = d.getSeconds();
      }
      	break;
      case END_OF_DAY: {
	h=23;
	m=59;
	s=59;
      }
      	break;
      default:
    }
      
    PBMTimeZone zone = PBMTimeZone.getInstance();
    if (zone.isDefaultTimeZone()) {
	long v =  ((long)(d.getYear()+1900)<<48) | (((long)(d.getMonth()+1))<<44) | ((long)d.getDate()) << 36| 
	(h << 28) | (m << 20) | (s << 12) | (-(long)d.getTimezoneOffset() & 0xFFF);
	value = v;
    } else { // TZ is not default 
	Calendar c = zone.getCalendar();
	
	c.setTime(d);
	value = calendarToLong(c);
    }
  }

  public RFC822Date(long d) { value=d; }
  
  private long calendarToLong(Calendar c) {
    return ((long)c.get(Calendar.YEAR)<<48)
    | (((long)(c.get(Calendar.MONTH)+1))<<44)
    | ((long)(c.get(Calendar.DAY_OF_MONTH))) << 36
    | ((long)(c.get(Calendar.HOUR_OF_DAY))) << 28
    | ((long)(c.get(Calendar.MINUTE))) << 20 
    | ((long)(c.get(Calendar.SECOND))) << 12 
    |  (getZoneOffset(c)/60000L ) & 0xFFF; 
  }

  private long getZoneOffset(Calendar c) { 
	return c.get(Calendar.ZONE_OFFSET) 
	  + (c.getTimeZone().inDaylightTime(c.getTime()) ? c.get(Calendar.DST_OFFSET) : 0); 
  }
  
  
  /*
   * Formats of input date parameters handled here
   * d-mmm-yyyy hh:mm(:ss) (time zone)
   *   3-Apr-1997 14:36:57
   * d mmm yyyy hh:mm(:ss) (time zone)
   * MM/DD/YY(YY) hh:mm(:ss)(am/pm)
   * 04/03/06 9:45, 04/03/2006 9:45:20pm
   */
  


  public RFC822Date(String date) throws IllegalArgumentException {
    Parser parser = new Parser(date.toCharArray());
    long d,m,y,h,min,sec,tz;

    try {
	boolean isUsDate=false;
	// We don't really have any restrictions as to the date string.
	// We just pick through it for numbers.
	parser.skipUntilNumber();

	// The first number we find is the day,
	d = parser.parseNumber();
	if (parser.skipIfChar('-')) {
	    // 03-Apr-2006 style
	} else if (parser.skipIfChar('/')) { // US date style
	    isUsDate=true;
	} else
	    parser.skipWhiteSpace();
	if (isUsDate) { // Parse M/D/Y
	    m = d;
	    if (m<1||m>12)  throw new IllegalArgumentException("Month invalid");
	    d = parser.parseNumber();
	} else {
	    // Parsing  D-MMM-Y
	    m = parser.parseMonth();
	}
	if (parser.skipIfChar('-') || (isUsDate && parser.skipIfChar('/')));
	else parser.skipWhiteSpace();
	y = parser.parseNumber();
	if (y < 50) { y += 2000; } else if (y < 200) { y+= 1900; }
	
	parser.skipWhiteSpace();
	h = parser.parseNumber();
	parser.skipChar(':');
	min = parser.parseNumber();
	sec=0;
	if (parser.skipIfChar(':')) {
	    sec = parser.parseNumber();
	}
	parser.skipWhiteSpace();
	tz=0;
	if (isUsDate) {
	    // Will ignore timezones for this type of parse.
	    // 12am is midnight; a pm hour below 12 moves to the afternoon.
	    if (h == 12 && (parser.skipIfChar('a') || parser.skipIfChar('A')))
		h = 0;
	    else if (parser.parseAMPM() && h < 12)
		h += 12;
	} else {
	    try {
		tz=parser.parseTimeZone();
	    } catch (ParseException ex) {
		// Time zone portion of date is optional
	    }
	}
    } catch (ParseException ex) { throw new IllegalArgumentException("Date parsing failed for "+date+" cause "+ex); }
    
    long v = (y << 48) | (m << 44) | (d << 36) | (h << 28) | (min << 20)
      | (sec << 12) | (tz&0xfff);
    value = v;
  }
  
  public boolean equalOrBefore(RFC822Date d) {
    return value <= d.value;
  }
  
  public boolean equalOrAfter(RFC822Date d) { 
    return value >= d.value; 
  }

  public Calendar toCalendar() {
    Calendar cal = Calendar.getInstance();
    cal.setTimeZone(PBMTimeZone.getTimeZoneForOffset(getTimeZone()));
    cal.set(getYear(), getMonth()-1, getDay(), getHours(), getMinutes(), getSeconds());
    
    return cal;
  }
  /**
   * Month offsets for the day-of-week calculation:
   * 
   * sum = year + year/4 - year/100 + year/400 + (offset for the month) + date
   * day of week = sum % 7, with 0 being Sunday
   * 
   * January and February are counted as part of the previous year.
   */
  private static final int tDaysOfWeek[] = { 0,3,2,5,0,3,5,1,4,6,2,4 };
  public String toString() {
    StringBuffer buf = new StringBuffer(60);
    
    int dow;
    int y = getYear();
    int m = getMonth();
    if (m<3)
      y--;
    
    dow = 
    (y + (y/4) - (y/100) + y/400 + tDaysOfWeek[m-1] + getDay()) % 7;

    buf.append(getWeekDayName(dow)).append(", ");
    iAppend(buf, getDay());
    buf.append(' ').append(getMonthCode(getMonth()-1)).append(' ');
    iAppend(buf,getYear());
    buf.append(' ');
    zAppend(buf, getHours());
    buf.append(':');
    zAppend(buf, getMinutes());
    buf.append(':');
    zAppend(buf, getSeconds());
    buf.append(' ');
    int tz = getTimeZone();
    if (tz==0)
      buf.append("GMT");
    else {
      if (tz>=0) buf.append('+');
      else { buf.append('-'); tz=-tz; }
      zAppend(buf, tz/60);
      zAppend(buf, tz%60);
    }
    return buf.toString();
  }
  
  public String toIsoString() {
    StringBuffer buf = new StringBuffer(20);
    iAppend(buf, getYear());
    buf.append('-');
    zAppend(buf, getMonth());
    buf.append('-');
    zAppend(buf, getDay());
    buf.append(' ');
    zAppend(buf,getHours());
    buf.append(':');
    zAppend(buf,getMinutes());
    buf.append(':');
    zAppend(buf,getSeconds());
    return buf.toString();
  }
  
  /**
   * Not full decimal, values are restricted.
   */
  private static final void iAppend(StringBuffer buf,int val) {
    int off=buf.length();
    do {
      buf.insert(off,(char)((val%10)+'0'));
      val = val / 10;
    } while (val > 0);
  }
  
  private static final void zAppend(StringBuffer buf,int val) {
    buf.append((char)(val/10+'0')).append((char)(val%10+'0'));
  }

  public long toLong() { return value; }
  
  /**
   * Compare, signal sign of (this - o).
   * Results are sortable in terms of hour, minute, date values
   * but not TimeZone.
   * If the time zones of the two are not the same,
   * TimeZone rectification is used.
   */
  public int compareTo(RFC822Date d) {
    long diff = value - d.value;
    if ((value & 0xFFF) != (d.value & 0xFFF))
      diff = toSortableLong() - d.toSortableLong();
    
    return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
  }

  
  private long toSortableLong() {
    int v=getHours()*3600+getMinutes()*60+getSeconds()
    - getTimeZone()*60;
    
    return ((long)toJulian()) * (long)86400 + v;
  }

  /**
   * Get the Julian day number associated with the date.
   * @return day.
   */
  public int toJulian() {
    int year = getYear(), month = getMonth(), day = getDay();
    return  (367*year) 
    - (7*(year + ((month+9)/12))/4) 
    - (3*(((year + ((month-9)/7))/100)+1)/4) 
    + ((275*month)/9) + day + 1721029;
  }
  
  private final int getYear() {
    return (int)((value & 0xFFFF000000000000L) >>> 48);
  }
  
  private final int getMonth() {
    return (int)((value & 0x0000F00000000000L) >>> 44);
  }
  
  private final int getDay() {
    return (int)((value & 0x00000FF000000000L) >>> 36);
  }
  
  private final int getHours() {
    return (int)((value & 0x0000000FF0000000L) >>> 28);
  }
  
  private final int getMinutes() {
    return (int)((value & 0x000000000FF00000L) >>> 20);
  }
  
  private final int getSeconds() {
    return (int)((value & 0x00000000000FF000L) >>> 12);
  }
  
  private final int getTimeZone() {
    int res = (int)(value & 0x0000000000000FFFL);
    if (res > 2000) return res-0x1000;
    else return res;
  }
  
  private static final String weekDays[] = {
    "Sun","Mon","Tue","Wed","Thu","Fri","Sat"
  };
  
  private static final String getWeekDayName(int dow) { return weekDays[dow]; }
  
  private static final String monthCodes[] = {
    "Jan","Feb", "Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"
  };
  
  private static final String getMonthCode(int m) {
    return monthCodes[m];
  }
}
