/*
 * Selects messages whose received date falls on or between two chosen days, optionally only among
 * sent or only among received messages. Each end is kept as an RFC822Date and as a Julian day
 * number for comparison, and setDate keeps the two in step with the editor labels. The editor's
 * two buttons open a DateSelectDialog that calls setDate back on OK. Serialization stores each end
 * as a day offset from the day of writing, so a restored range keeps its place relative to the day
 * it is read.
 */
package org.dratedor.virtual;

import dalviro.mailer.jstreet;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.dratedor.gui.ChoiceList;
import org.dratedor.gui.Gui;
import org.dratedor.gui.PBMDialog;
import org.dratedor.mail.Message;
import org.dratedor.util.Numbers;
import org.dratedor.util.RFC822Date;
import org.dratedor.util.ResourceManager;

public class DateRangeFilter implements VirtualFilter {
 private static final ResourceManager rm =
  ResourceManager.current();

 /**
  * Bit flags: BOTH is SENT | RECEIVED, so filterMessage tests one bit per message kind.
  */
 private static final int SENT = 1;
 private static final int RECEIVED = 2;
 private static final int BOTH = 3;

 private int mode;
 /**
  * Julian days of fromDate and toDate, recomputed by setDate and readExternal instead of being
  * serialized.
  */
 private transient int from;
 private transient int to;

 private RFC822Date fromDate;
 private RFC822Date toDate;

 private transient Label fromDateLabel;
 private transient Label toDateLabel;
 /**
  * Weekday initials written twice, so first-day offset plus column, at most 6 + 6, stays inside
  * the string.
  */
 private static final String dowText = "SMTWTFSSMTWTFS";
 private static final String[] monthNames;
 private static final String[] yearNames;
 /**
  * First year in the year list; year choice index plus startYear gives the calendar year.
  */
 private static int startYear;

 static final int FROM = 1;
 static final int TO = 2;

 public DateRangeFilter() {
  mode = BOTH;
  // Both ends start at today, which readExternal uses as its base date.
  RFC822Date today = new RFC822Date();
  fromDate = toDate = today;
  from = to = today.toJulian();
 }

 public void clear() {
  mode = BOTH;
  RFC822Date today = new RFC822Date();
  setDate(FROM, today);
  setDate(TO, today);
 }

 public boolean filterMessage(Message item) {
  if (item.isSent()) {
   if ((mode & SENT) == 0) {
    return false;
   }
  } else {
   if ((mode & RECEIVED) == 0) {
    return false;
   }
  }
  RFC822Date dateReceived = item.getDateReceived();
  if (dateReceived == null) {
   return false;
  }
  int moment = dateReceived.toJulian();
  // Inclusive at day resolution: a range from today to today keeps every message received today.
  return ((moment >= from) && (moment <= to));
 }

 public void editFilter(final Panel container) {
  GridBagLayout grid = new GridBagLayout();
  // Odd rows and columns hold components and even ones are 5-pixel gaps; only the last row and
  // column take weight, absorbing extra space.
  int[] rowHeights = { 5, 20,  5, 20, 5, 20, 5 };
  int[] columnWidths = { 5, 20,  5, 40, 5, 40, 5 };
  double[] rowWeights = { 0.0, 0.0,  0.0, 0.0,  0.0, 0.0,  10.0 };
  double[] columnWeights={ 0.0, 0.0,  0.0, 0.0,  0.0, 0.0,  10.0 };
  grid.rowHeights = rowHeights;
  grid.columnWidths = columnWidths;
  grid.rowWeights = rowWeights;
  grid.columnWeights = columnWeights;
  GridBagConstraints con = new GridBagConstraints(); 
  GridBagConstraints con2 = new GridBagConstraints();
  con2.anchor = GridBagConstraints.WEST; 
  container.setLayout(grid);

  // One radio group, so at most one mode checkbox is on; the initial selection follows mode.
  final CheckboxGroup group = new CheckboxGroup();
  final Checkbox checkboxReceived = new Checkbox(
   rm.getString("received"), 
   group,
   mode == RECEIVED);
  container.add(checkboxReceived);
  con2.gridx = 1; con2.gridy = 1;
  grid.setConstraints(checkboxReceived, con2);

  final Button setFromDateButton = new Button(
   rm.getString("set.from.date"));
  container.add(setFromDateButton);
  jstreet.reset(con);
  con.gridx = 3; con.gridy = 1;
  grid.setConstraints(setFromDateButton, con);

  final Button setToDateButton = new Button(
   rm.getString("set.to.date"));
  container.add(setToDateButton);
  con.gridx = 5;
  grid.setConstraints(setToDateButton, con);

  final Checkbox checkboxSent = new Checkbox(
   rm.getString("sent"),
   group,
   mode == SENT);
  container.add(checkboxSent);
  con2.gridy = 3;
  grid.setConstraints(checkboxSent, con2);

  fromDateLabel = new Label();
  container.add(fromDateLabel);
  con.gridx = 3; con.gridy = 3;
  grid.setConstraints(fromDateLabel, con);

  toDateLabel = new Label();
  container.add(toDateLabel);
  con.gridx = 5;
  grid.setConstraints(toDateLabel, con);

  final Checkbox checkboxBoth = new Checkbox(
   rm.getString("both"),
   group,
   mode == BOTH);
  container.add(checkboxBoth);
  con2.gridy = 5;
  grid.setConstraints(checkboxBoth, con2);
 
  ItemListener checkboxListener = new ItemListener() {
   public void itemStateChanged(ItemEvent evt) {
    Checkbox checked = group.getSelectedCheckbox();
    if (checked == checkboxReceived) {
     mode = RECEIVED;
    } else if (checked == checkboxSent) {
     mode = SENT;
    } else {
     mode = BOTH;
    }
   }
  };
  checkboxReceived.addItemListener(checkboxListener);
  checkboxSent.addItemListener(checkboxListener);
  checkboxBoth.addItemListener(checkboxListener);

  setLabelText(fromDateLabel, fromDate);
  setLabelText(toDateLabel, toDate);

  ActionListener buttonListener = new ActionListener() {
   public void actionPerformed(ActionEvent evt) {
    Button source = (Button)evt.getSource();
    source.setEnabled(false);
    // This local mode is FROM or TO and shadows the filter's sent/received mode.
    int mode = (source == setToDateButton) ? TO : FROM;
    Point p = source.getLocationOnScreen();
    DateSelectDialog dlg = new DateSelectDialog(
	mode,
	Gui.getFrame(container),
	(mode == FROM) ? fromDate : toDate);
    Dimension size = dlg.getSize();
    // Puts the dialog's horizontal centre on the button's left edge and its bottom 10 pixels above
    // the button.
    dlg.setLocation(p.x - size.width/2, p.y - size.height - 10);
    dlg.show();
    source.setEnabled(true);
   }
  };
  setFromDateButton.addActionListener(buttonListener);
  setToDateButton.addActionListener(buttonListener);
 }

 /**
  * Only path for changing a range end: keeps the date, its Julian day and the label in step; FROM
  * selects the start, any other value the end.
  */
 void setDate(int which, RFC822Date date) {
  if (which == FROM) {
   fromDate = date;
   from = date.toJulian();
   setLabelText(fromDateLabel, date);
  } else {
   toDate = date;
   to = date.toJulian();
   setLabelText(toDateLabel, date);
  }
 }

 /**
  * Month-calendar picker working on a copy of one range end in cal; OK hands cal back through
  * setDate, while the other buttons and lists only change cal and redraw.
  */
 class DateSelectDialog extends PBMDialog
  implements ItemListener, ActionListener {
  private int which;
  private Calendar cal;
  /**
   * Six weeks cover any month: at most 6 leading blanks plus 31 days is 37 buttons.
   */
  private Button[] dayButton = new Button[6 * 7];
  private ChoiceList monthChoice;
  private ChoiceList yearChoice;
  private Button okButton;
  private Button todayButton;

  DateSelectDialog(int mode, Frame f, RFC822Date date) {
   super(f, rm.getString("select.date"), true);
   which = mode;
   cal = date.toCalendar();
   // setupWindow must run before setFields, which reads the lists and day buttons it creates.
   setupWindow();
   pack();
   setFields();
   addWindowListener(new myWindowListener());
  }

  class myWindowListener extends WindowAdapter {
   public void windowClosing(WindowEvent evt) {
    dispose();
   }  
  }

  public void itemStateChanged(ItemEvent evt) {
   // Sets the month, clamps the day to that month's length under the current year, then sets the
   // year: moving from the 31st to a 30-day month leaves the 30th.
   int dom = cal.get(Calendar.DAY_OF_MONTH);
   int month = monthChoice.getSelectedIndex();
   cal.set(Calendar.MONTH, month);
   // verify day of month
   int daysInMonth = getDaysInMonth(cal);
   if (dom > daysInMonth) {
    cal.set(Calendar.DAY_OF_MONTH, dom = daysInMonth);
   }
   cal.set(Calendar.YEAR, 
    yearChoice.getSelectedIndex() + startYear);
   setFields();
  }
  
  public void actionPerformed(ActionEvent evt) {
   // OK commits the working date to the outer filter and closes; Today and day buttons only update
   // cal and redraw.
   if (evt.getSource() == okButton) {
    DateRangeFilter.this.setDate(which,
     new RFC822Date(cal.getTime()));
    dispose();
    return;
   } else if (evt.getSource() == todayButton) {
    cal = (new RFC822Date()).toCalendar();
   } else {
    cal.set(Calendar.DAY_OF_MONTH, 
     Numbers.intValue( ((Button)evt.getSource()).getLabel()) );
   }
   setFields();
  }
  
  private void setupWindow() {
   GridBagLayout gbl = new GridBagLayout();
   setLayout(gbl);
   GridBagConstraints gbc = new GridBagConstraints();
   gbc.gridwidth = 4;
   monthChoice = new ChoiceList();
   gbl.setConstraints(monthChoice.getComponent(), gbc);
   add(monthChoice.getComponent());

   yearChoice = new ChoiceList();
   gbc.gridwidth = 3;
   gbc.gridwidth = GridBagConstraints.REMAINDER;
   gbl.setConstraints(yearChoice.getComponent(), gbc);
   add(yearChoice.getComponent());

   gbc.weightx = 1.0;
   // Calendar numbers Sunday as 1, so base is the offset into dowText: a Monday-first calendar
   // gives base 1 and headers starting at M.
   int base = cal.getFirstDayOfWeek() - 1;
   gbc.fill = GridBagConstraints.HORIZONTAL;
   for (int i=0; i < 7; ++i) {
    gbc.gridwidth = (i == 6) ? 
			GridBagConstraints.REMAINDER : 1;
    Label l = new Label(
     String.valueOf(DateRangeFilter.dowText.charAt(base + i)),
     Label.CENTER);
    gbl.setConstraints(l, gbc);
    add(l);
   }

   for (int i=0; i < dayButton.length; ++i) {
    gbc.gridwidth = 
	(i % 7 == 6) ? GridBagConstraints.REMAINDER : 1;
    dayButton[i] = new Button();
    dayButton[i].addActionListener(this);
    gbl.setConstraints(dayButton[i], gbc);
    add(dayButton[i]);
   }

   okButton = new Button(rm.getString("ok"));
   gbc.fill = GridBagConstraints.NONE;
   gbc.gridwidth = 3;
   gbl.setConstraints(okButton, gbc);
   add(okButton);
   okButton.addActionListener(this);

   todayButton = new Button(rm.getString("today"));
   gbc.fill = GridBagConstraints.NONE;
   gbc.gridwidth = 4;
   gbl.setConstraints(todayButton, gbc);
   add(todayButton);
   todayButton.addActionListener(this);

   for (int i=0; i < monthNames.length; ++i) {
    monthChoice.add(monthNames[i]);
   }

   for (int i=0; i < yearNames.length; ++i) {
    yearChoice.add(yearNames[i]);
   }
   
   monthChoice.addItemListener(this);
   yearChoice.addItemListener(this);
  }

  private void setFields() {
   // The last button is never highlighted, since the highlighted index is at most 6 + 31 - 1 = 36,
   // so its colour serves as the default to restore.
   Color defaultButtonBackground =
    dayButton[dayButton.length-1].getBackground();
   monthChoice.select(cal.get(Calendar.MONTH));
   yearChoice.select(cal.get(Calendar.YEAR) - startYear);
   int b = 0;
   int base = cal.getFirstDayOfWeek();
   Calendar fdom = new GregorianCalendar(cal.get(Calendar.YEAR),
					 cal.get(Calendar.MONTH),
					 1);
   int firstDayOfWeek = fdom.get(Calendar.DAY_OF_WEEK);
   // Blanks the buttons before the first of the month: with Sunday-first weeks (base 1) and a
   // month starting Wednesday (DAY_OF_WEEK 4) the loop stops at b = 3, leaving three blanks.
   while ((b + base - 1) % 7 != firstDayOfWeek - 1) {
    dayButton[b].setBackground(defaultButtonBackground);
    dayButton[b++].setLabel("");
   }
   int dayOneButton = b;
   int daysInMonth = getDaysInMonth(fdom);
   for (int i=0; i < daysInMonth; ++i) {
    dayButton[b].setBackground(defaultButtonBackground);
    dayButton[b++].setLabel(String.valueOf(i+1));
   }
   dayButton[dayOneButton + cal.get(Calendar.DAY_OF_MONTH) - 1].
     setBackground(Color.yellow);
   while (b < dayButton.length) {
    dayButton[b].setBackground(defaultButtonBackground);
    dayButton[b++].setLabel("");
   }
  }

  private int getDaysInMonth(Calendar cal) {
   cal = (Calendar)cal.clone();
   cal.set(Calendar.DAY_OF_MONTH, 1);
   int doy = cal.get(Calendar.DAY_OF_YEAR);
   cal.add(Calendar.MONTH, 1);
   // Day-of-year gap between the first of this month and of the next: February of a leap year
   // gives 61 - 32 = 29.
   int diff = cal.get(Calendar.DAY_OF_YEAR) - doy;
   if (diff < 0) {
    // December: the next month wraps into the next year
    return 31;
   }
   return diff;
  }
 }

 private static void setLabelText(Label l, RFC822Date date) {
  String s = date.toString();
  // Needs at least four spaces in the date text; the label shows the first four space-separated
  // fields.
  int prev = -1;
  // Keep the text up to the fourth space
  for (int i=0; i < 4; ++i) {
   prev = s.indexOf(' ', prev+1);
  }
  l.setText(s.substring(0, prev));
 }

 static {
  ResourceManager rm = ResourceManager.current();
  monthNames = new String[12];
  monthNames[0] = rm.getString("january");
  monthNames[1] = rm.getString("february");
  monthNames[2] = rm.getString("march");
  monthNames[3] = rm.getString("april");
  monthNames[4] = rm.getString("may");
  monthNames[5] = rm.getString("june");
  monthNames[6] = rm.getString("july");
  monthNames[7] = rm.getString("august");
  monthNames[8] = rm.getString("september");
  monthNames[9] = rm.getString("october");
  monthNames[10] = rm.getString("november");
  monthNames[11] = rm.getString("december");
  yearNames = new String[12];
  // Date.getYear counts from 1900, so the list runs from nine years before the current year to two
  // years after.
  startYear = new Date().getYear()-9 + 1900;
  for (int i=0; i < yearNames.length; ++i) {
   yearNames[i] = String.valueOf(startYear+i);
  }
 }

 public String getDescriptionID() {
  return "vf.was.sent.recd";
 }

 /**
  * Added to each stored day offset so it stays non-negative within 16 bits for dates up to 3000
  * days before the day of writing.
  */
 private static final int bias = 3000;

 public void readExternal(ObjectInput in) 
       throws IOException, ClassNotFoundException {
  // Format: short mode, a long marker, then a long with two offsets; a marker of 0 means the
  // offsets apply, any other leaves the dates as they were.
  mode = in.readShort();
  long encoded = in.readLong();
  if (encoded == 0L) {
   encoded = in.readLong();
   // Low 16 bits hold the from offset and the next 16 the to offset; each, minus bias, is added to
   // the date already held, today on a freshly constructed filter.
   int fromDiff = (int)(encoded & 0xFFFF);
   int toDiff = (int)((encoded >> 16) & 0xFFFF);	  
   Calendar cal = fromDate.toCalendar();
   cal.add(Calendar.DAY_OF_MONTH, fromDiff - bias);
   fromDate = new RFC822Date(cal.getTime());
   from = fromDate.toJulian();
   cal = toDate.toCalendar();
   cal.add(Calendar.DAY_OF_MONTH, toDiff - bias);
   toDate = new RFC822Date(cal.getTime());
   to = toDate.toJulian();
  } else {
   // skip the following long, which is ignored
   in.readLong();
  }
 }

 public void writeExternal(ObjectOutput out) throws IOException {
  out.writeShort(mode);
  out.writeLong(0);

  int julianToday = new RFC822Date().toJulian();
  // A range covering the last 7 days gives fromDiff 2993 and toDiff 3000, packed as 2993 | 3000 <<
  // 16.
  int fromDiff = bias + (fromDate.toJulian() - julianToday);
  int toDiff = bias + (toDate.toJulian() - julianToday);
  out.writeLong(fromDiff | (toDiff << 16));
 }

 public int getComplexity() { return 30; }

	static final long serialVersionUID = 3857452463653453777L;
}
